/*
 * Binds the alert popup layout by looking up its close control, header text and body text by id
 * under a FrameLayout root and exposing them as final fields. Both inflate overloads lead into
 * bind, which either returns a fully populated instance or throws an exception that names the
 * first id it could not find.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentAlertWithLinkPopupBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final TextView closeRedBtn;
    @NonNull
    public final TextView loginConfirmationHeaderText;
    @NonNull
    public final TextView loginConfirmationText;

    /**
     * Private, so bind is the only way to get an instance, and every view it receives has already
     * passed a null check.
     */
    private FragmentAlertWithLinkPopupBinding(@NonNull FrameLayout rootView,
            @NonNull TextView closeRedBtn, @NonNull TextView loginConfirmationHeaderText,
            @NonNull TextView loginConfirmationText) {
        this.rootView = rootView;
        this.closeRedBtn = closeRedBtn;
        this.loginConfirmationHeaderText = loginConfirmationHeaderText;
        this.loginConfirmationText = loginConfirmationText;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentAlertWithLinkPopupBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentAlertWithLinkPopupBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is always inflated with attach set to false. The parent is passed only so the
        // root gets layout params from it. When attachToParent is true the root is added
        // afterwards, so parent must not be null in that case.
        View root = inflater.inflate(R.layout.fragment_alert_with_link_popup, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentAlertWithLinkPopupBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first missing required view.
        int id;
        // Lookups run in field order and each one assigns id before it searches, so after a break
        // id names exactly the missing view. For example, if closeRedBtn is found but
        // loginConfirmationHeaderText is not, the exception text ends with that view's resource
        // name in package:id/entry form.
        missingId: {
            id = R.id.closeRedBtn;
            TextView closeRedBtn = ViewBindings.findChildViewById(rootView, id);
            if (closeRedBtn == null) {
                break missingId;
            }

            id = R.id.loginConfirmationHeaderText;
            TextView loginConfirmationHeaderText = ViewBindings.findChildViewById(rootView, id);
            if (loginConfirmationHeaderText == null) {
                break missingId;
            }

            id = R.id.loginConfirmationText;
            TextView loginConfirmationText = ViewBindings.findChildViewById(rootView, id);
            if (loginConfirmationText == null) {
                break missingId;
            }

            return new FragmentAlertWithLinkPopupBinding((FrameLayout) rootView, closeRedBtn,
                    loginConfirmationHeaderText, loginConfirmationText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
