/*
 * Gives typed access to the views of the fragment_search layout, whose root is a ConstraintLayout.
 * Thirteen child views must be present: the search field and its buttons, header and info views,
 * options, progress bar, recycler view, save button, and a no-results view wrapped in its own
 * binding. Five more are optional and stay null when the layout lacks them. Both inflate overloads
 * end in bind, which reads the optional views without checking them and checks each required view
 * in turn. The first required view that is missing aborts binding with an exception naming it.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.app.R;

public final class FragmentSearchBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Optional: bind reads it without a check, so it is null whenever the layout has no
     * R.id.main_content.
     */
    @Nullable
    public final CoordinatorLayout mainContent;

    @NonNull
    public final AppCompatImageView searchActionBtn;

    @NonNull
    public final AppCompatImageView searchClearBtn;

    @NonNull
    public final AppCompatEditText searchEditText;

    /**
     * A nested binding built from the view under R.id.search_empty, so the no-results layout's own
     * views are reached through it.
     */
    @NonNull
    public final P4pTmgsItemNoSearchResultsBinding searchEmpty;

    @NonNull
    public final RelativeLayout searchHeader;

    @NonNull
    public final FrameLayout searchInfoHeader;

    @NonNull
    public final TextView searchInfoText;

    /**
     * Typed as plain View, so any view type under R.id.search_options satisfies the lookup.
     */
    @NonNull
    public final View searchOptions;

    /**
     * This and the next three fields are optional in the same way as mainContent: looked up
     * without a null check, so callers must test them before use.
     */
    @Nullable
    public final RelativeLayout searchOptionsExpandContainer;

    @Nullable
    public final SwitchCompat searchOptionsExpandSwitch;

    @Nullable
    public final AppBarLayout searchOptionsExpandbar;

    @Nullable
    public final FrameLayout searchOptionsFilter;

    @NonNull
    public final ImageButton searchOptionsFilterBtn;

    @NonNull
    public final ProgressBar searchProgress;

    @NonNull
    public final RecyclerView searchRecyclerView;

    @NonNull
    public final Button searchSaveTopicBtn;

    /**
     * Also a plain View; the lookup accepts whatever view carries R.id.view_search.
     */
    @NonNull
    public final View viewSearch;

    private FragmentSearchBinding(
            @NonNull ConstraintLayout rootView,
            @Nullable CoordinatorLayout mainContent,
            @NonNull AppCompatImageView searchActionBtn,
            @NonNull AppCompatImageView searchClearBtn,
            @NonNull AppCompatEditText searchEditText,
            @NonNull P4pTmgsItemNoSearchResultsBinding searchEmpty,
            @NonNull RelativeLayout searchHeader,
            @NonNull FrameLayout searchInfoHeader,
            @NonNull TextView searchInfoText,
            @NonNull View searchOptions,
            @Nullable RelativeLayout searchOptionsExpandContainer,
            @Nullable SwitchCompat searchOptionsExpandSwitch,
            @Nullable AppBarLayout searchOptionsExpandbar,
            @Nullable FrameLayout searchOptionsFilter,
            @NonNull ImageButton searchOptionsFilterBtn,
            @NonNull ProgressBar searchProgress,
            @NonNull RecyclerView searchRecyclerView,
            @NonNull Button searchSaveTopicBtn,
            @NonNull View viewSearch
    ) {
        this.rootView = rootView;
        this.mainContent = mainContent;
        this.searchActionBtn = searchActionBtn;
        this.searchClearBtn = searchClearBtn;
        this.searchEditText = searchEditText;
        this.searchEmpty = searchEmpty;
        this.searchHeader = searchHeader;
        this.searchInfoHeader = searchInfoHeader;
        this.searchInfoText = searchInfoText;
        this.searchOptions = searchOptions;
        this.searchOptionsExpandContainer = searchOptionsExpandContainer;
        this.searchOptionsExpandSwitch = searchOptionsExpandSwitch;
        this.searchOptionsExpandbar = searchOptionsExpandbar;
        this.searchOptionsFilter = searchOptionsFilter;
        this.searchOptionsFilterBtn = searchOptionsFilterBtn;
        this.searchProgress = searchProgress;
        this.searchRecyclerView = searchRecyclerView;
        this.searchSaveTopicBtn = searchSaveTopicBtn;
        this.viewSearch = viewSearch;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
        // Detached inflation: no parent supplies layout params and nothing is attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // parent serves only to create layout params for the root; addView attaches it when
        // attachToParent is true, and that case needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_search, parent, false);

        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    @NonNull
    public static FragmentSearchBinding bind(@NonNull View rootView) {
        int id;
        // Required lookups set id first, so when a check fails and control leaves the nested ifs,
        // id names that view; optional lookups pass their ids directly and leave id untouched.
        missingId:
        {
            // Optional lookup done before any required check, without touching id, so its result
            // never affects whether binding fails.
            CoordinatorLayout mainContent = ViewBindings.findChildViewById(rootView, R.id.main_content);
            id = R.id.search_actionBtn;

            AppCompatImageView searchActionBtn = ViewBindings.findChildViewById(rootView, id);
            if (searchActionBtn != null) {
                id = R.id.search_clearBtn;

                AppCompatImageView searchClearBtn = ViewBindings.findChildViewById(rootView, id);
                if (searchClearBtn != null) {
                    id = R.id.search_editText;

                    AppCompatEditText searchEditText = ViewBindings.findChildViewById(rootView, id);
                    if (searchEditText != null) {
                        id = R.id.search_empty;

                        // The no-results view is found as a plain View and then handed to its own
                        // binding's bind, which makes its own checks on the nested layout.
                        View searchNoResults = ViewBindings.findChildViewById(rootView, id);
                        if (searchNoResults != null) {
                            P4pTmgsItemNoSearchResultsBinding bindingSearchNoResults = P4pTmgsItemNoSearchResultsBinding.bind(searchNoResults);
                            id = R.id.search_header;
                            RelativeLayout searchHeader = ViewBindings.findChildViewById(rootView, id);
                            if (searchHeader != null) {
                                id = R.id.search_info_header;
                                FrameLayout searchInfoHeader = ViewBindings.findChildViewById(rootView, id);
                                if (searchInfoHeader != null) {
                                    id = R.id.search_info_text;
                                    TextView searchInfoText = ViewBindings.findChildViewById(rootView, id);
                                    if (searchInfoText != null) {
                                        id = R.id.search_options;
                                        View searchOptions = ViewBindings.findChildViewById(rootView, id);
                                        if (searchOptions != null) {
                                            // These four optional lookups sit between the required
                                            // search_options and search_options_filterBtn checks.
                                            // They never change id, so a missing required view is
                                            // still reported correctly after them.
                                            RelativeLayout searchOptionsExpandContainer = ViewBindings.findChildViewById(rootView, R.id.search_options_expandContainer);
                                            SwitchCompat searchOptionsExpandSwitch = ViewBindings.findChildViewById(rootView, R.id.search_options_expandSwitch);
                                            AppBarLayout searchOptionsExpandbar = ViewBindings.findChildViewById(rootView, R.id.search_options_expandbar);
                                            FrameLayout searchOptionsFilter = ViewBindings.findChildViewById(rootView, R.id.search_options_filter);
                                            id = R.id.search_options_filterBtn;

                                            ImageButton searchOptionsFilterBtn = ViewBindings.findChildViewById(rootView, id);
                                            if (searchOptionsFilterBtn != null) {
                                                id = R.id.search_progress;

                                                ProgressBar searchProgress = ViewBindings.findChildViewById(rootView, id);
                                                if (searchProgress != null) {
                                                    id = R.id.search_recyclerView;

                                                    RecyclerView searchRecyclerView = ViewBindings.findChildViewById(rootView, id);
                                                    if (searchRecyclerView != null) {
                                                        id = R.id.search_saveTopicBtn;

                                                        Button searchSaveTopicBtn = ViewBindings.findChildViewById(rootView, id);
                                                        if (searchSaveTopicBtn != null) {
                                                            id = R.id.view_search;

                                                            View viewSearch = ViewBindings.findChildViewById(rootView, id);
                                                            if (viewSearch != null) {
                                                                // Arguments follow the constructor's parameter order
                                                                // exactly, including the optional ones in their
                                                                // slots; several share a type, so a misordered call
                                                                // would still compile.
                                                                return new FragmentSearchBinding((ConstraintLayout) rootView, mainContent, searchActionBtn, searchClearBtn, searchEditText, bindingSearchNoResults, searchHeader, searchInfoHeader, searchInfoText, searchOptions, searchOptionsExpandContainer, searchOptionsExpandSwitch, searchOptionsExpandbar, searchOptionsFilter, searchOptionsFilterBtn, searchProgress, searchRecyclerView, searchSaveTopicBtn, viewSearch);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached whenever any required lookup fails; for example, a layout with every view but
        // the save button leaves id = R.id.search_saveTopicBtn, and the message names that
        // resource.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }
}
