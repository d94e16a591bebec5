/*
 * Gives typed access to the views of the fragment_navigation_themesuche layout: a RelativeLayout
 * root, a binding for the nested header and a FrameLayout container. Both inflate overloads hand
 * the inflated root to bind. bind resolves the header first and the container second, then either
 * builds an instance or throws a NullPointerException naming the first view it could not find. The
 * instance holds only final references, so it cannot change after construction.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentNavigationThemesucheBinding implements ViewBinding {

    @NonNull
    private final RelativeLayout rootView;

    /**
     * Built by NavigationHeaderBinding.bind from the view under R.id.navigation_header, so the
     * header's own views are reached through this nested binding.
     */
    @NonNull
    public final NavigationHeaderBinding navigationHeader;

    @NonNull
    public final FrameLayout navigationThemensucheContainer;

    private FragmentNavigationThemesucheBinding(
            @NonNull RelativeLayout rootView,
            @NonNull NavigationHeaderBinding navigationHeader,
            @NonNull FrameLayout navigationThemensucheContainer
    ) {
        this.rootView = rootView;
        this.navigationHeader = navigationHeader;
        this.navigationThemensucheContainer = navigationThemensucheContainer;
    }

    @NonNull
    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentNavigationThemesucheBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as the three-argument form with no parent: the root is neither given container
        // layout params nor attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentNavigationThemesucheBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The root is inflated against parent but not attached, so its layout params come from
        // parent; the addView below attaches it only on request and then needs parent to be
        // non-null.
        View root = inflater.inflate(R.layout.fragment_navigation_themesuche, parent, false);

        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    @NonNull
    public static FragmentNavigationThemesucheBinding bind(@NonNull View rootView) {
        int id;
        // id is reassigned just before each lookup, so when a lookup fails the throw reports that
        // view; a missing header breaks out at once, and a missing container falls out of the
        // block with id = R.id.navigation_themensuche_container.
        missingId:
        {
            id = R.id.navigation_header;

            View findChildViewById = ViewBindings.findChildViewById(rootView, id);
            if (findChildViewById != null) {
                NavigationHeaderBinding bindingNavigationHeader = NavigationHeaderBinding.bind(findChildViewById);
                id = R.id.navigation_themensuche_container;

                FrameLayout navThemensucheContainer = ViewBindings.findChildViewById(rootView, id);
                if (navThemensucheContainer != null) {
                    // The root must be a RelativeLayout, or this cast throws.
                    return new FragmentNavigationThemesucheBinding((RelativeLayout) rootView, bindingNavigationHeader, navThemensucheContainer);
                }
            } else {
                break missingId;
            }
        }

        // Converts the failing id to its resource name so the message identifies the view.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }
}
