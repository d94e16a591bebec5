/*
 * Gives typed access to the views of the fragment_navigation_merkzettel layout: a RelativeLayout
 * root, a binding for the nested header and a FrameLayout container. Both inflate overloads end in
 * bind. bind looks up each required child by id in a fixed order and either returns a fully filled
 * instance or throws, naming the first view it could not find. All fields are final, so an
 * instance never changes after construction.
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

public final class FragmentNavigationMerkzettelBinding implements ViewBinding {

    @NonNull
    private final RelativeLayout rootView;

    /**
     * Not a plain view but a binding of its own, built by NavigationHeaderBinding.bind on the view
     * found under R.id.navigation_header, so the header's children are reached through it.
     */
    @NonNull
    public final NavigationHeaderBinding navigationHeader;

    @NonNull
    public final FrameLayout navigationMerkzettelContainer;

    private FragmentNavigationMerkzettelBinding(
            @NonNull RelativeLayout rootView,
            @NonNull NavigationHeaderBinding navigationHeader,
            @NonNull FrameLayout navigationMerkzettelContainer
    ) {
        this.rootView = rootView;
        this.navigationHeader = navigationHeader;
        this.navigationMerkzettelContainer = navigationMerkzettelContainer;
    }

    @NonNull
    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentNavigationMerkzettelBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and is
        // attached nowhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentNavigationMerkzettelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false lets the inflater size the root's layout params for parent
        // while leaving the attaching to the explicit addView below; attachToParent set to true
        // therefore requires a non-null parent.
        View root = inflater.inflate(R.layout.fragment_navigation_merkzettel, parent, false);

        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    @NonNull
    public static FragmentNavigationMerkzettelBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup first stores its id in id, so any failure reaches the throw with id naming
        // the missing view; for example, a header that is found with no container leaves id =
        // R.id.navigation_merkzettel_container.
        missingId:
        {
            id = R.id.navigation_header;

            View findChildViewById = ViewBindings.findChildViewById(rootView, id);
            if (findChildViewById != null) {
                NavigationHeaderBinding bindingNavigationHeader = NavigationHeaderBinding.bind(findChildViewById);
                id = R.id.navigation_merkzettel_container;

                FrameLayout navMerkzettelContainer = ViewBindings.findChildViewById(rootView, id);
                if (navMerkzettelContainer != null) {
                    // The cast requires the inflated root to be a RelativeLayout, otherwise a
                    // ClassCastException is thrown here.
                    return new FragmentNavigationMerkzettelBinding((RelativeLayout) rootView, bindingNavigationHeader, navMerkzettelContainer);
                }
            } else {
                break missingId;
            }
        }

        // getResourceName turns the numeric id into its readable resource name for the exception
        // message.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }
}
