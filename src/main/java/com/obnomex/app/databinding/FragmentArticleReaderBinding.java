/*
 * Binds the article reader layout, a RelativeLayout root holding one WebView. Both inflate
 * overloads go through bind, which returns an instance or throws if the WebView is absent.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentArticleReaderBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;
    @NonNull
    public final WebView articleWebview;

    private FragmentArticleReaderBinding(@NonNull RelativeLayout rootView,
            @NonNull WebView articleWebview) {
        this.rootView = rootView;
        this.articleWebview = articleWebview;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentArticleReaderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentArticleReaderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_article_reader, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentArticleReaderBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.article_webview;
            // findChildViewById searches only below rootView, so the root itself never matches. If
            // a view with this id exists but is not a WebView, this assignment throws
            // ClassCastException instead of reaching the null check.
            WebView articleWebview = ViewBindings.findChildViewById(rootView, id);
            if (articleWebview == null) {
                break missingId;
            }

            // The cast requires the layout's top-level view to be a RelativeLayout.
            return new FragmentArticleReaderBinding((RelativeLayout) rootView, articleWebview);
        }
        // The label and this local can both be called missingId because Java keeps labels and
        // variables in separate namespaces.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
