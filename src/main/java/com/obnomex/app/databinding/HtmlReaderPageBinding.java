/*
 * Binds the html_reader_page layout, rooted at a FrameLayout, to four typed descendants, one of
 * which is an ObservableWebView. inflate builds the tree and passes its root to bind. bind
 * resolves the children by id in a fixed order and throws NullPointerException naming the first id
 * it cannot find. The ids htmlArticlePageTransitionBackground and htmlPage_ProgressBar are the
 * same ones the article page binding resolves, so both layouts must use those names.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;
import com.obnomex.app.gui.ObservableWebView;

public final class HtmlReaderPageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View htmlArticlePageTransitionBackground;

  @NonNull
  public final FrameLayout htmlPageLoading;

  @NonNull
  public final ProgressBar htmlPageProgressBar;

  /**
   * Declared as ObservableWebView, so the view under htmlPageWebView must be of that class, or the
   * assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final ObservableWebView htmlPageWebView;

  private HtmlReaderPageBinding(@NonNull FrameLayout rootView,
      @NonNull View htmlArticlePageTransitionBackground, @NonNull FrameLayout htmlPageLoading,
      @NonNull ProgressBar htmlPageProgressBar, @NonNull ObservableWebView htmlPageWebView) {
    this.rootView = rootView;
    this.htmlArticlePageTransitionBackground = htmlArticlePageTransitionBackground;
    this.htmlPageLoading = htmlPageLoading;
    this.htmlPageProgressBar = htmlPageProgressBar;
    this.htmlPageWebView = htmlPageWebView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlReaderPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlReaderPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the parent only supplies layout params. The explicit addView
    // then attaches on request and needs a non-null parent.
    View root = inflater.inflate(R.layout.html_reader_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlReaderPageBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.htmlArticlePageTransitionBackground;
      View htmlArticlePageTransitionBackground = ViewBindings.findChildViewById(rootView, id);
      if (htmlArticlePageTransitionBackground == null) {
        break missingId;
      }

      id = R.id.htmlPageLoading;
      FrameLayout htmlPageLoading = ViewBindings.findChildViewById(rootView, id);
      if (htmlPageLoading == null) {
        break missingId;
      }

      // The id keeps its underscore while the field does not. The article page binding resolves
      // this same id.
      id = R.id.htmlPage_ProgressBar;
      ProgressBar htmlPageProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (htmlPageProgressBar == null) {
        break missingId;
      }

      id = R.id.htmlPageWebView;
      ObservableWebView htmlPageWebView = ViewBindings.findChildViewById(rootView, id);
      if (htmlPageWebView == null) {
        break missingId;
      }

      return new HtmlReaderPageBinding((FrameLayout) rootView, htmlArticlePageTransitionBackground,
          htmlPageLoading, htmlPageProgressBar, htmlPageWebView);
    }
    // Reached only through a break, with id naming the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
