/*
 * Gives typed access to the twelve required child views of the fragment_popup_webview layout,
 * whose root is a FrameLayout. The children include a title, close control, web view with progress
 * bar, and several privacy-related layouts, a button, a switch and two info texts. Both inflate
 * overloads end in bind. bind resolves the children one after another in a fixed order, stops at
 * the first one missing and throws with its resource name. Only a fully resolved tree produces an
 * instance, so every field is non-null.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentPopupWebviewBinding implements ViewBinding {

    /**
     * The inflated root, returned by getRoot; it is distinct from the privacyLayout child even
     * though both are FrameLayouts.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final LinearLayout bottomLayout;

    @NonNull
    public final TextView closeBtn;

    @NonNull
    public final TextView popupTitle;

    @NonNull
    public final Button privacyButton;

    @NonNull
    public final LinearLayout privacyConsentLayout;

    @NonNull
    public final TextView privacyInfo1;

    @NonNull
    public final TextView privacyInfo2;

    /**
     * Filled from the local named frameLayout in bind, found under R.id.privacyLayout.
     */
    @NonNull
    public final FrameLayout privacyLayout;

    @NonNull
    public final LinearLayout privacyLegacyLayout;

    /**
     * An AppCompat switch, so the layout must declare this view as SwitchCompat or a subclass for
     * the lookup's generic cast to hold.
     */
    @NonNull
    public final SwitchCompat privacySwitch;

    @NonNull
    public final WebView webView;

    @NonNull
    public final ProgressBar webViewProgressBar;

    /**
     * Only bind calls this, after checking that each argument is present, in the order the fields
     * are declared.
     */
    private FragmentPopupWebviewBinding(
            @NonNull FrameLayout rootView,
            @NonNull LinearLayout bottomLayout,
            @NonNull TextView closeBtn,
            @NonNull TextView popupTitle,
            @NonNull Button privacyButton,
            @NonNull LinearLayout privacyConsentLayout,
            @NonNull TextView privacyInfo1,
            @NonNull TextView privacyInfo2,
            @NonNull FrameLayout privacyLayout,
            @NonNull LinearLayout privacyLegacyLayout,
            @NonNull SwitchCompat privacySwitch,
            @NonNull WebView webView,
            @NonNull ProgressBar webViewProgressBar
    ) {
        this.rootView = rootView;
        this.bottomLayout = bottomLayout;
        this.closeBtn = closeBtn;
        this.popupTitle = popupTitle;
        this.privacyButton = privacyButton;
        this.privacyConsentLayout = privacyConsentLayout;
        this.privacyInfo1 = privacyInfo1;
        this.privacyInfo2 = privacyInfo2;
        this.privacyLayout = privacyLayout;
        this.privacyLegacyLayout = privacyLegacyLayout;
        this.privacySwitch = privacySwitch;
        this.webView = webView;
        this.webViewProgressBar = webViewProgressBar;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentPopupWebviewBinding inflate(@NonNull LayoutInflater inflater) {
        // Convenience form with no parent: the root is created detached and without container
        // layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentPopupWebviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The root is inflated against parent only to obtain matching layout params; addView
        // attaches it when attachToParent is true, and that case needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_popup_webview, parent, false);

        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    @NonNull
    public static FragmentPopupWebviewBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in declaration order, bottomLayout through webViewProgressBar, each nested
        // inside the success of the previous one. Before each lookup, id is set to that view's id,
        // so any failed check falls out of the block with id naming the first missing view.
        missingId:
        {
            id = R.id.bottomLayout;

            // findChildViewById searches below rootView, so the root itself is never matched here.
            LinearLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
            if (bottomLayout != null) {
                id = R.id.closeBtn;

                TextView closeBtn = ViewBindings.findChildViewById(rootView, id);
                if (closeBtn != null) {
                    id = R.id.popupTitle;

                    TextView popupTitle = ViewBindings.findChildViewById(rootView, id);
                    if (popupTitle != null) {
                        id = R.id.privacyButton;

                        Button privacyButton = ViewBindings.findChildViewById(rootView, id);
                        if (privacyButton != null) {
                            id = R.id.privacyConsentLayout;

                            LinearLayout privacyConsentLayout = ViewBindings.findChildViewById(rootView, id);
                            if (privacyConsentLayout != null) {
                                id = R.id.privacyInfo1;

                                TextView privacyInfo1 = ViewBindings.findChildViewById(rootView, id);
                                if (privacyInfo1 != null) {
                                    id = R.id.privacyInfo2;

                                    TextView privacyInfo2 = ViewBindings.findChildViewById(rootView, id);
                                    if (privacyInfo2 != null) {
                                        id = R.id.privacyLayout;

                                        // Named frameLayout locally but bound to the privacyLayout
                                        // field in the constructor call below.
                                        FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
                                        if (frameLayout != null) {
                                            id = R.id.privacyLegacyLayout;

                                            LinearLayout privacyLegacyLayout = ViewBindings.findChildViewById(rootView, id);
                                            if (privacyLegacyLayout != null) {
                                                id = R.id.privacySwitch;

                                                SwitchCompat privacySwitch = ViewBindings.findChildViewById(rootView, id);
                                                if (privacySwitch != null) {
                                                    id = R.id.webView;

                                                    // Type mismatch between layout and field would
                                                    // surface as a ClassCastException at this
                                                    // assignment, not as the missing-view error.
                                                    WebView webView = ViewBindings.findChildViewById(rootView, id);
                                                    if (webView != null) {
                                                        id = R.id.webViewProgressBar;

                                                        ProgressBar webViewProgressBar = ViewBindings.findChildViewById(rootView, id);
                                                        if (webViewProgressBar != null) {
                                                            // The argument order must match the constructor's
                                                            // parameter order; several arguments share a type,
                                                            // so a swap would still compile and bind the wrong
                                                            // views.
                                                            return new FragmentPopupWebviewBinding((FrameLayout) rootView, bottomLayout, closeBtn, popupTitle, privacyButton, privacyConsentLayout, privacyInfo1, privacyInfo2, frameLayout, privacyLegacyLayout, privacySwitch, webView, webViewProgressBar);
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
            } else {
                // Taken only when bottomLayout is missing; every deeper failure reaches the same
                // throw by leaving the nested ifs, with id set to the view that failed.
                break missingId;
            }
        }

        // Turns the stored id into its resource name; for example, a layout lacking only the
        // progress bar yields a message naming R.id.webViewProgressBar.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }
}
