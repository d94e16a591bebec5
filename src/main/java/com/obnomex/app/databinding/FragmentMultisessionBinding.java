/*
 * Gives typed references to the views of the fragment_multisession layout, including three nested
 * bindings for included layouts. Instances come only from bind, called directly or through the
 * inflate overloads, which first inflate R.layout.fragment_multisession. bind checks twenty-two
 * views in a fixed order and throws NullPointerException naming the first one missing. It looks up
 * five others without any check, so those fields are null whenever the id is absent from the
 * inflated hierarchy, and every use of them needs a null check. The root is kept as a plain View,
 * so bind accepts any root type.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

/**
 * All fields are final and set only in the constructor, so a binding always reflects the one
 * hierarchy it was built from.
 */
public final class FragmentMultisessionBinding implements ViewBinding {
    /**
     * Stored uncast, unlike the bindings whose layout root has a fixed type.
     */
    @NonNull
    private final View rootView;

    @NonNull
    public final TextView contentHelp;

    @NonNull
    public final Button contentHelpButton;

    @NonNull
    public final TextView contractHelp;

    @NonNull
    public final Button contractHelpButton;

    @NonNull
    public final Button controlDevicesButton;

    /**
     * May be null: bind looks up delete_button without a check, so this field is null whenever the
     * inflated hierarchy has no such view.
     */
    @Nullable
    public final Button deleteButton;

    /**
     * Holds the binding of an included layout rather than a view. The included layout's own views
     * are reached through this object, and bind checked only that the include's root exists.
     */
    @NonNull
    public final LayoutFazAndFasOptionsBinding fazAndFasOptionsLayout;

    @NonNull
    public final LayoutFazOrFasOptionsBinding fazOrFasOptionsLayout;

    @NonNull
    public final LayoutMultisessionLogoutDoneBinding logoutDoneLayout;

    @NonNull
    public final LinearLayout mainContainer;

    @NonNull
    public final LinearLayout moreUserRequestsButton;

    /**
     * Nullable for the same reason as deleteButton: it is found by an unchecked lookup.
     */
    @Nullable
    public final LinearLayout multisessionDeviceExitLayout;

    /**
     * Also filled by an unchecked lookup, so it is null when the layout lacks
     * multisession_oldest_session_container.
     */
    @Nullable
    public final LinearLayout multisessionOldestSessionContainer;

    @NonNull
    public final RecyclerView multisessionRecyclerView;

    /**
     * Null when the container id is absent, even though the RecyclerView it wraps is required.
     */
    @Nullable
    public final LinearLayout multisessionRecyclerViewContainer;

    @NonNull
    public final Button oldestSessionButton;

    @NonNull
    public final TextView oldestSessionDescription;

    @NonNull
    public final ImageView oldestSessionImage;

    @NonNull
    public final Button packetButton;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final TextView subtitle;

    @NonNull
    public final LinearLayout tabLeftLayout;

    @NonNull
    public final TextView tabLeftText;

    @NonNull
    public final View tabLeftUnderlineView;

    @NonNull
    public final LinearLayout tabRightLayout;

    @NonNull
    public final TextView tabRightText;

    /**
     * The only nullable one of the tab views: bind requires the left underline but not the right
     * one.
     */
    @Nullable
    public final View tabRightUnderlineView;

    private FragmentMultisessionBinding(@NonNull View rootView, @NonNull TextView contentHelp,
                                        @NonNull Button contentHelpButton,
                                        @NonNull TextView contractHelp,
                                        @NonNull Button contractHelpButton,
                                        @NonNull Button controlDevicesButton,
                                        @Nullable Button deleteButton,
                                        @NonNull LayoutFazAndFasOptionsBinding fazAndFasOptionsLayout,
                                        @NonNull LayoutFazOrFasOptionsBinding fazOrFasOptionsLayout,
                                        @NonNull LayoutMultisessionLogoutDoneBinding logoutDoneLayout,
                                        @NonNull LinearLayout mainContainer,
                                        @NonNull LinearLayout moreUserRequestsButton,
                                        @Nullable LinearLayout multisessionDeviceExitLayout,
                                        @Nullable
                                        LinearLayout multisessionOldestSessionContainer,
                                        @NonNull RecyclerView multisessionRecyclerView,
                                        @Nullable
                                        LinearLayout multisessionRecyclerViewContainer, @NonNull Button oldestSessionButton,
                                        @NonNull TextView oldestSessionDescription,
                                        @NonNull ImageView oldestSessionImage,
                                        @NonNull Button packetButton,
                                        @NonNull ProgressBar progressBar, @NonNull TextView subtitle, @NonNull LinearLayout tabLeftLayout, @NonNull TextView tabLeftText,
                                        @NonNull View tabLeftUnderlineView, @NonNull LinearLayout tabRightLayout,
                                        @NonNull TextView tabRightText,
                                        @Nullable View tabRightUnderlineView) {
        this.rootView = rootView;
        this.contentHelp = contentHelp;
        this.contentHelpButton = contentHelpButton;
        this.contractHelp = contractHelp;
        this.contractHelpButton = contractHelpButton;
        this.controlDevicesButton = controlDevicesButton;
        this.deleteButton = deleteButton;
        this.fazAndFasOptionsLayout = fazAndFasOptionsLayout;
        this.fazOrFasOptionsLayout = fazOrFasOptionsLayout;
        this.logoutDoneLayout = logoutDoneLayout;
        this.mainContainer = mainContainer;
        this.moreUserRequestsButton = moreUserRequestsButton;
        this.multisessionDeviceExitLayout = multisessionDeviceExitLayout;
        this.multisessionOldestSessionContainer = multisessionOldestSessionContainer;
        this.multisessionRecyclerView = multisessionRecyclerView;
        this.multisessionRecyclerViewContainer = multisessionRecyclerViewContainer;
        this.oldestSessionButton = oldestSessionButton;
        this.oldestSessionDescription = oldestSessionDescription;
        this.oldestSessionImage = oldestSessionImage;
        this.packetButton = packetButton;
        this.progressBar = progressBar;
        this.subtitle = subtitle;
        this.tabLeftLayout = tabLeftLayout;
        this.tabLeftText = tabLeftText;
        this.tabLeftUnderlineView = tabLeftUnderlineView;
        this.tabRightLayout = tabRightLayout;
        this.tabRightText = tabRightText;
        this.tabRightUnderlineView = tabRightUnderlineView;
    }

    /**
     * Returns the root exactly as given to bind, typed View because no cast is made.
     */
    @NonNull
    @Override
    public View getRoot() {
        return rootView;
    }

    /**
     * Same as inflate(inflater, null, false): the root is inflated detached and gets no layout
     * params from a parent.
     */
    @NonNull
    public static FragmentMultisessionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates detached and attaches by hand, so bind always gets the layout root, not parent.
     * attachToParent true requires a non-null parent; otherwise addView throws
     * NullPointerException.
     */
    @NonNull
    public static FragmentMultisessionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_multisession, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run in code order, and the first missing required view ends the search. Optional
     * views looked up in between never cause a failure.
     */
    @NonNull
    public static FragmentMultisessionBinding bind(@NonNull View rootView) {
        // id holds the required view being looked up so a missing one can be reported after the block;
        // optional views are looked up without it
        int id;
        missingId:
        {
            // For example, if content_help and content_help_button exist but contract_help does
            // not, id is R.id.contract_help at the break, and nothing after it is looked up.
            id = R.id.content_help;
            TextView contentHelp = ViewBindings.findChildViewById(rootView, R.id.content_help);
            if (contentHelp == null) {
                break missingId;
            }

            id = R.id.content_help_button;
            Button contentHelpButton = ViewBindings.findChildViewById(rootView, R.id.content_help_button);
            if (contentHelpButton == null) {
                break missingId;
            }

            id = R.id.contract_help;
            TextView contractHelp = ViewBindings.findChildViewById(rootView, R.id.contract_help);
            if (contractHelp == null) {
                break missingId;
            }

            id = R.id.contract_help_button;
            Button contractHelpButton = ViewBindings.findChildViewById(rootView, R.id.contract_help_button);
            if (contractHelpButton == null) {
                break missingId;
            }

            id = R.id.control_devices_button;
            Button controlDevicesButton = ViewBindings.findChildViewById(rootView, R.id.control_devices_button);
            if (controlDevicesButton == null) {
                break missingId;
            }

            // Optional: no id assignment and no null check. id still holds control_devices_button
            // here but is overwritten before the next required lookup, so a missing optional view
            // never changes which id is reported.
            Button deleteButton = ViewBindings.findChildViewById(rootView, R.id.delete_button);

            id = R.id.faz_and_fas_options_layout;
            // The include's root is looked up as a plain View. Its concrete type matters only to
            // the nested binding class.
            View fazAndFasOptionsLayout = ViewBindings.findChildViewById(rootView, R.id.faz_and_fas_options_layout);
            if (fazAndFasOptionsLayout == null) {
                break missingId;
            }
            // The nested bind runs only after the null check, so it is never given null. Any
            // exception it throws passes out of this bind unchanged, since nothing here catches
            // it.
            LayoutFazAndFasOptionsBinding bindingFazAndFasOptions = LayoutFazAndFasOptionsBinding.bind(fazAndFasOptionsLayout);

            id = R.id.faz_or_fas_options_layout;
            View fazOrFasOptionsLayout = ViewBindings.findChildViewById(rootView, R.id.faz_or_fas_options_layout);
            if (fazOrFasOptionsLayout == null) {
                break missingId;
            }
            LayoutFazOrFasOptionsBinding bindingFazOrFasOptions = LayoutFazOrFasOptionsBinding.bind(fazOrFasOptionsLayout);

            id = R.id.logout_done_layout;
            View logoutDoneLayout = ViewBindings.findChildViewById(rootView, R.id.logout_done_layout);
            if (logoutDoneLayout == null) {
                break missingId;
            }
            // Same pattern for the logout-done include; the local name differs from the field but
            // holds the same binding.
            LayoutMultisessionLogoutDoneBinding bindingMultisessionLogut = LayoutMultisessionLogoutDoneBinding.bind(logoutDoneLayout);

            id = R.id.main_container;
            LinearLayout mainContainer = ViewBindings.findChildViewById(rootView, R.id.main_container);
            if (mainContainer == null) {
                break missingId;
            }

            id = R.id.more_user_requests_button;
            LinearLayout moreUserRequestsButton = ViewBindings.findChildViewById(rootView, R.id.more_user_requests_button);
            if (moreUserRequestsButton == null) {
                break missingId;
            }

            // Two optional containers are looked up back to back with no check, so either can be
            // null in the result.
            LinearLayout multisessionDeviceExitLayout = ViewBindings.findChildViewById(rootView, R.id.multisession_device_exit_layout);

            LinearLayout multisessionOldestSessionContainer = ViewBindings.findChildViewById(rootView, R.id.multisession_oldest_session_container);

            id = R.id.multisession_recycler_view;
            RecyclerView multisessionRecyclerView = ViewBindings.findChildViewById(rootView, R.id.multisession_recycler_view);
            if (multisessionRecyclerView == null) {
                break missingId;
            }

            // Optional wrapper of the recycler view. bind succeeds when the RecyclerView above
            // exists even if this container does not.
            LinearLayout multisessionRecyclerViewContainer = ViewBindings.findChildViewById(rootView, R.id.multisession_recycler_view_container);

            id = R.id.oldest_session_button;
            Button oldestSessionButton = ViewBindings.findChildViewById(rootView, R.id.oldest_session_button);
            if (oldestSessionButton == null) {
                break missingId;
            }

            id = R.id.oldest_session_description;
            TextView oldestSessionDescription = ViewBindings.findChildViewById(rootView, R.id.oldest_session_description);
            if (oldestSessionDescription == null) {
                break missingId;
            }

            id = R.id.oldest_session_image;
            ImageView oldestSessionImage = ViewBindings.findChildViewById(rootView, R.id.oldest_session_image);
            if (oldestSessionImage == null) {
                break missingId;
            }

            id = R.id.packet_button;
            Button packetButton = ViewBindings.findChildViewById(rootView, R.id.packet_button);
            if (packetButton == null) {
                break missingId;
            }

            id = R.id.progress_bar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, R.id.progress_bar);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.subtitle;
            TextView subtitle = ViewBindings.findChildViewById(rootView, R.id.subtitle);
            if (subtitle == null) {
                break missingId;
            }

            id = R.id.tab_left_layout;
            LinearLayout tabLeftLayout = ViewBindings.findChildViewById(rootView, R.id.tab_left_layout);
            if (tabLeftLayout == null) {
                break missingId;
            }

            id = R.id.tab_left_text;
            TextView tabLeftText = ViewBindings.findChildViewById(rootView, R.id.tab_left_text);
            if (tabLeftText == null) {
                break missingId;
            }

            // A plain View found by id. It is required, unlike tab_right_underline_view, which
            // bind does not check.
            id = R.id.tab_left_underline_view;
            View tabLeftUnderlineView = ViewBindings.findChildViewById(rootView, R.id.tab_left_underline_view);
            if (tabLeftUnderlineView == null) {
                break missingId;
            }

            id = R.id.tab_right_layout;
            LinearLayout tabRightLayout = ViewBindings.findChildViewById(rootView, R.id.tab_right_layout);
            if (tabRightLayout == null) {
                break missingId;
            }

            id = R.id.tab_right_text;
            TextView tabRightText = ViewBindings.findChildViewById(rootView, R.id.tab_right_text);
            if (tabRightText == null) {
                break missingId;
            }

            // The last lookup, and optional, so a missing tab_right_underline_view still lets bind
            // return.
            View tabRightUnderlineView = ViewBindings.findChildViewById(rootView, R.id.tab_right_underline_view);

            // rootView is passed uncast, so the root cannot cause a ClassCastException here,
            // unlike in FragmentLoginBinding and FragmentNavigationLibraryBinding.
            return new FragmentMultisessionBinding(rootView, contentHelp, contentHelpButton, contractHelp, contractHelpButton,
                    controlDevicesButton, deleteButton, bindingFazAndFasOptions, bindingFazOrFasOptions, bindingMultisessionLogut,
                    mainContainer,
                    moreUserRequestsButton, multisessionDeviceExitLayout, multisessionOldestSessionContainer, multisessionRecyclerView, multisessionRecyclerViewContainer, oldestSessionButton,
                    oldestSessionDescription, oldestSessionImage, packetButton, progressBar, subtitle, tabLeftLayout,
                    tabLeftText, tabLeftUnderlineView, tabRightLayout, tabRightText, tabRightUnderlineView);
        }
        // Reached only through a break from a required lookup. getResourceName gives a
        // package:type/entry name, for example one ending in id/progress_bar, which is appended to
        // the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
