/*
 * Binds the bookmarks layout under a RelativeLayout root using three kinds of lookup. Required
 * views abort binding when absent. Two included layouts are found by id and wrapped in their own
 * binding classes. Two more views may be missing and are then stored as null. Both inflate
 * overloads lead into bind, which returns a complete instance or throws an exception naming the
 * first missing required id.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.app.R;

public final class FragmentBookmarksBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;
    @NonNull
    public final CoordinatorLayout mainContent;
    /**
     * Holds a binding object for an included layout, not a view. Reach that layout's inner views
     * through this object.
     */
    @NonNull
    public final P4pTmgsItemEmptyBookmarksBinding p4pTmgsNoBookmarksText;
    @NonNull
    public final P4pTmgsItemNoBookmarksResultsBinding p4pTmgsNoResultsText;
    @NonNull
    public final FrameLayout p4pTmgsOptionsContainer;
    @NonNull
    public final TextView p4pTmgsSearchInfoText;
    /**
     * Nullable: this field stays null when the inflated layout has no view with this id, so every
     * use needs a null check.
     */
    @Nullable
    public final RelativeLayout p4pTmgsSearchSwitchBar;
    /**
     * Also nullable, and looked up independently of the bar above. This class accepts either one
     * being present without the other.
     */
    @Nullable
    public final SwitchCompat tmgsHeadersOnlySwitch;
    @NonNull
    public final AppBarLayout tmgsOptionsHeader;
    @NonNull
    public final RecyclerView tmgsRecyclerView;

    private FragmentBookmarksBinding(@NonNull RelativeLayout rootView,
            @NonNull CoordinatorLayout mainContent,
            @NonNull P4pTmgsItemEmptyBookmarksBinding p4pTmgsNoBookmarksText,
            @NonNull P4pTmgsItemNoBookmarksResultsBinding p4pTmgsNoResultsText,
            @NonNull FrameLayout p4pTmgsOptionsContainer, @NonNull TextView p4pTmgsSearchInfoText,
            @Nullable RelativeLayout p4pTmgsSearchSwitchBar,
            @Nullable SwitchCompat tmgsHeadersOnlySwitch, @NonNull AppBarLayout tmgsOptionsHeader,
            @NonNull RecyclerView tmgsRecyclerView) {
        this.rootView = rootView;
        this.mainContent = mainContent;
        this.p4pTmgsNoBookmarksText = p4pTmgsNoBookmarksText;
        this.p4pTmgsNoResultsText = p4pTmgsNoResultsText;
        this.p4pTmgsOptionsContainer = p4pTmgsOptionsContainer;
        this.p4pTmgsSearchInfoText = p4pTmgsSearchInfoText;
        this.p4pTmgsSearchSwitchBar = p4pTmgsSearchSwitchBar;
        this.tmgsHeadersOnlySwitch = tmgsHeadersOnlySwitch;
        this.tmgsOptionsHeader = tmgsOptionsHeader;
        this.tmgsRecyclerView = tmgsRecyclerView;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentBookmarksBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentBookmarksBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is used only for layout params. Attaching is handled below, so parent must
        // not be null when attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_bookmarks, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentBookmarksBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first missing required view.
        int id;
        missingId: {
            id = R.id.main_content;
            CoordinatorLayout mainContent = ViewBindings.findChildViewById(rootView, id);
            if (mainContent == null) {
                break missingId;
            }

            id = R.id.p4p_tmgs_no_bookmarks_text;
            View p4pTmgsNoBookmarksText = ViewBindings.findChildViewById(rootView, id);
            if (p4pTmgsNoBookmarksText == null) {
                break missingId;
            }
            // The included layout's root, found by the include's id, is handed to the nested
            // class's bind. Only the presence of that root is checked here, with id still set so
            // the error names the include.
            P4pTmgsItemEmptyBookmarksBinding binding_p4pTmgsNoBookmarksText = P4pTmgsItemEmptyBookmarksBinding.bind(p4pTmgsNoBookmarksText);

            id = R.id.p4p_tmgs_no_results_text;
            View p4pTmgsNoResultsText = ViewBindings.findChildViewById(rootView, id);
            if (p4pTmgsNoResultsText == null) {
                break missingId;
            }
            P4pTmgsItemNoBookmarksResultsBinding binding_p4pTmgsNoResultsText = P4pTmgsItemNoBookmarksResultsBinding.bind(p4pTmgsNoResultsText);

            id = R.id.p4p_tmgs_options_container;
            FrameLayout p4pTmgsOptionsContainer = ViewBindings.findChildViewById(rootView, id);
            if (p4pTmgsOptionsContainer == null) {
                break missingId;
            }

            id = R.id.p4p_tmgs_search_info_text;
            TextView p4pTmgsSearchInfoText = ViewBindings.findChildViewById(rootView, id);
            if (p4pTmgsSearchInfoText == null) {
                break missingId;
            }

            // This optional lookup passes its id directly and leaves id untouched, so a later
            // failure still reports a required id. A null result is stored instead of causing a
            // break.
            RelativeLayout p4pTmgsSearchSwitchBar = ViewBindings.findChildViewById(rootView, R.id.p4p_tmgs_search_switch_bar);

            SwitchCompat tmgsHeadersOnlySwitch = ViewBindings.findChildViewById(rootView, R.id.tmgsHeadersOnlySwitch);

            // If the switch bar and switch are both absent but tmgsOptionsHeader exists, binding
            // carries on. If tmgsOptionsHeader is absent, id holds R.id.tmgsOptionsHeader and the
            // error names it rather than an optional view.
            id = R.id.tmgsOptionsHeader;
            AppBarLayout tmgsOptionsHeader = ViewBindings.findChildViewById(rootView, id);
            if (tmgsOptionsHeader == null) {
                break missingId;
            }

            id = R.id.tmgsRecyclerView;
            RecyclerView tmgsRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (tmgsRecyclerView == null) {
                break missingId;
            }

            // The order of arguments must match the constructor's parameters. The nested bindings
            // follow mainContent, and the two nullable views sit between the TextView and the
            // AppBarLayout.
            return new FragmentBookmarksBinding((RelativeLayout) rootView, mainContent,
                    binding_p4pTmgsNoBookmarksText, binding_p4pTmgsNoResultsText,
                    p4pTmgsOptionsContainer, p4pTmgsSearchInfoText, p4pTmgsSearchSwitchBar,
                    tmgsHeadersOnlySwitch, tmgsOptionsHeader, tmgsRecyclerView);
        }
        // The resource name comes from the last required id that was assigned, which is the one
        // whose lookup failed.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
