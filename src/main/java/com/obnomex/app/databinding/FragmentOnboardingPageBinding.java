/*
 * Binds the fragment_onboarding_page layout, whose RelativeLayout root holds one required
 * ImageView. inflate builds the view tree and passes it to bind, which finds the image view by id
 * and either wraps both views in a new instance or throws, naming the missing id.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentOnboardingPageBinding implements ViewBinding {

    @NonNull
    private final RelativeLayout rootView;

    /**
     * The only required child; bind fails without it.
     */
    @NonNull
    public final ImageView onboardingPageImageView;

    private FragmentOnboardingPageBinding(
            @NonNull RelativeLayout rootView,
            @NonNull ImageView onboardingPageImageView
    ) {
        this.rootView = rootView;
        this.onboardingPageImageView = onboardingPageImageView;
    }

    @NonNull
    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentOnboardingPageBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is used, so the root receives no container layout params and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentOnboardingPageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against parent without attaching gives the root parent-based layout params;
        // attaching happens only through addView when attachToParent is true, which requires a
        // non-null parent.
        View root = inflater.inflate(R.layout.fragment_onboarding_page, parent, false);

        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    @NonNull
    public static FragmentOnboardingPageBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            // id is set before the lookup so that, if the image view is missing, the code after
            // the block reports R.id.onboarding_page_imageView.
            id = R.id.onboarding_page_imageView;

            ImageView onboardingImageView = ViewBindings.findChildViewById(rootView, id);
            if (onboardingImageView != null) {
                // Requires the root to be a RelativeLayout, or the cast throws.
                return new FragmentOnboardingPageBinding((RelativeLayout) rootView, onboardingImageView);
            }
        }

        // Resolves the id to its resource name for a readable error.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }
}
