/*
 * Binds the fragment_pdf_google_ad layout. Its RelativeLayout root doubles as the
 * pageAdFragmentFrame field, so bind has to look up only the info text view. inflate creates the
 * tree and defers to bind, which throws a NullPointerException naming R.id.infoTextView when that
 * view is absent.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentPdfGoogleAdBinding implements ViewBinding {

    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final TextView infoTextView;

    /**
     * Holds the same object as rootView: bind passes the root for both, so no separate lookup
     * exists for this frame.
     */
    @NonNull
    public final RelativeLayout pageAdFragmentFrame;

    private FragmentPdfGoogleAdBinding(
            @NonNull RelativeLayout rootView,
            @NonNull TextView infoTextView,
            @NonNull RelativeLayout pageAdFragmentFrame
    ) {
        this.rootView = rootView;
        this.infoTextView = infoTextView;
        this.pageAdFragmentFrame = pageAdFragmentFrame;
    }

    @NonNull
    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentPdfGoogleAdBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates detached, with no parent to supply layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentPdfGoogleAdBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // parent only shapes the root's layout params here; attaching is done by addView when
        // requested, and that path needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_pdf_google_ad, parent, false);

        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    @NonNull
    public static FragmentPdfGoogleAdBinding bind(@NonNull View rootView) {
        int id;

        id = R.id.infoTextView;

        // The one lookup whose absence fails the binding.
        TextView infoTextView = ViewBindings.findChildViewById(rootView, id);
        if (infoTextView == null) {
            // getResourceName gives the readable form of R.id.infoTextView for the message.
            String missingResourceName = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
        }

        // The root is cast twice, once as rootView and once as pageAdFragmentFrame; both casts
        // need a RelativeLayout root.
        return new FragmentPdfGoogleAdBinding((RelativeLayout) rootView, infoTextView, (RelativeLayout) rootView);
    }
}
