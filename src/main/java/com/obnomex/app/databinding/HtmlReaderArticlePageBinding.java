/*
 * Binds the html_reader_article_page layout to typed references, either by inflating it or by
 * wrapping a root the caller already inflated. Both paths end in bind, which looks up four
 * required descendants by id in a fixed order and throws NullPointerException naming the first id
 * it cannot find. Otherwise it returns an immutable holder whose public final fields expose the
 * views. The root must be a RelativeLayout because bind casts it.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class HtmlReaderArticlePageBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout htmlArticlePageLoading;

  @NonNull
  public final View htmlArticlePageTransitionBackground;

  @NonNull
  public final WebView htmlArticlePageWebView;

  @NonNull
  public final ProgressBar htmlPageProgressBar;

  private HtmlReaderArticlePageBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout htmlArticlePageLoading,
      @NonNull View htmlArticlePageTransitionBackground, @NonNull WebView htmlArticlePageWebView,
      @NonNull ProgressBar htmlPageProgressBar) {
    this.rootView = rootView;
    this.htmlArticlePageLoading = htmlArticlePageLoading;
    this.htmlArticlePageTransitionBackground = htmlArticlePageTransitionBackground;
    this.htmlArticlePageWebView = htmlArticlePageWebView;
    this.htmlPageProgressBar = htmlPageProgressBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlReaderArticlePageBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, so the caller must add getRoot() to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlReaderArticlePageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params for parent's
    // type without attaching the view. The addView below does the attaching, so attachToParent
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.html_reader_article_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlReaderArticlePageBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.htmlArticlePageLoading;
      // findChildViewById searches beneath rootView, and its generic result is cast to
      // FrameLayout. A view of another class under this id therefore fails with ClassCastException
      // instead of reaching the null check.
      FrameLayout htmlArticlePageLoading = ViewBindings.findChildViewById(rootView, id);
      if (htmlArticlePageLoading == null) {
        break missingId;
      }

      id = R.id.htmlArticlePageTransitionBackground;
      View htmlArticlePageTransitionBackground = ViewBindings.findChildViewById(rootView, id);
      if (htmlArticlePageTransitionBackground == null) {
        break missingId;
      }

      id = R.id.htmlArticlePageWebView;
      WebView htmlArticlePageWebView = ViewBindings.findChildViewById(rootView, id);
      if (htmlArticlePageWebView == null) {
        break missingId;
      }

      id = R.id.htmlPage_ProgressBar;
      ProgressBar htmlPageProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (htmlPageProgressBar == null) {
        break missingId;
      }

      return new HtmlReaderArticlePageBinding((RelativeLayout) rootView, htmlArticlePageLoading,
          htmlArticlePageTransitionBackground, htmlArticlePageWebView, htmlPageProgressBar);
    }
    // id still holds the lookup that failed. If only htmlArticlePageWebView is absent, the first
    // two lookups pass and the message names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
