/*
 * Binds the article PDF reader's bottom toolbar, giving typed access to its action buttons, a
 * share layout and a progress bar. The inflate overloads create the tree from
 * R.layout.article_pdf_reader_bottom_toolbar and delegate to bind, which resolves all nine
 * children by id one after another. Construction happens only after every lookup succeeds. The
 * first absent id ends the search and becomes a NullPointerException whose message carries that
 * id's resource name. The root is cast to FrameLayout and kept for getRoot.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ArticlePdfReaderBottomToolbarBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton pdfArticleBookmarkButton;

  @NonNull
  public final ImageButton pdfArticlePodcastButton;

  @NonNull
  public final ImageButton pdfArticleSearchButton;

  @NonNull
  public final ImageButton pdfArticleShareButton;

  @NonNull
  public final FrameLayout pdfArticleShareLayout;

  @NonNull
  public final ProgressBar pdfArticleShareProgressBar;

  @NonNull
  public final ImageButton pdfArticleTTSButton;

  @NonNull
  public final ImageButton pdfArticleTTSWithoutPodcastButton;

  @NonNull
  public final ImageButton pdfArticleTextSizeButton;

  /**
   * Private so instances come only from bind, which has checked every argument for null before
   * this runs.
   */
  private ArticlePdfReaderBottomToolbarBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton pdfArticleBookmarkButton, @NonNull ImageButton pdfArticlePodcastButton,
      @NonNull ImageButton pdfArticleSearchButton, @NonNull ImageButton pdfArticleShareButton,
      @NonNull FrameLayout pdfArticleShareLayout, @NonNull ProgressBar pdfArticleShareProgressBar,
      @NonNull ImageButton pdfArticleTTSButton,
      @NonNull ImageButton pdfArticleTTSWithoutPodcastButton,
      @NonNull ImageButton pdfArticleTextSizeButton) {
    this.rootView = rootView;
    this.pdfArticleBookmarkButton = pdfArticleBookmarkButton;
    this.pdfArticlePodcastButton = pdfArticlePodcastButton;
    this.pdfArticleSearchButton = pdfArticleSearchButton;
    this.pdfArticleShareButton = pdfArticleShareButton;
    this.pdfArticleShareLayout = pdfArticleShareLayout;
    this.pdfArticleShareProgressBar = pdfArticleShareProgressBar;
    this.pdfArticleTTSButton = pdfArticleTTSButton;
    this.pdfArticleTTSWithoutPodcastButton = pdfArticleTTSWithoutPodcastButton;
    this.pdfArticleTextSizeButton = pdfArticleTextSizeButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ArticlePdfReaderBottomToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and without attaching; the returned root is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArticlePdfReaderBottomToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; attaching happens through addView, so
    // attachToParent true with a null parent fails at that call.
    View root = inflater.inflate(R.layout.article_pdf_reader_bottom_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArticlePdfReaderBottomToolbarBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block is a single exit for every failed lookup: each check breaks to the code
    // after it, while success returns from inside. The throw below is therefore reached only when
    // a view is missing.
    missingId: {
      id = R.id.pdfArticleBookmarkButton;
      ImageButton pdfArticleBookmarkButton = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleBookmarkButton == null) {
        break missingId;
      }

      id = R.id.pdfArticlePodcastButton;
      ImageButton pdfArticlePodcastButton = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticlePodcastButton == null) {
        break missingId;
      }

      id = R.id.pdfArticleSearchButton;
      ImageButton pdfArticleSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleSearchButton == null) {
        break missingId;
      }

      id = R.id.pdfArticleShareButton;
      ImageButton pdfArticleShareButton = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleShareButton == null) {
        break missingId;
      }

      id = R.id.pdfArticleShareLayout;
      FrameLayout pdfArticleShareLayout = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleShareLayout == null) {
        break missingId;
      }

      id = R.id.pdfArticleShareProgressBar;
      ProgressBar pdfArticleShareProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleShareProgressBar == null) {
        break missingId;
      }

      id = R.id.pdfArticleTTSButton;
      ImageButton pdfArticleTTSButton = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleTTSButton == null) {
        break missingId;
      }

      id = R.id.pdfArticleTTSWithoutPodcastButton;
      ImageButton pdfArticleTTSWithoutPodcastButton = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleTTSWithoutPodcastButton == null) {
        break missingId;
      }

      // Example: with eight views present but pdfArticleTextSizeButton absent, eight lookups
      // succeed and id is set to R.id.pdfArticleTextSizeButton. The break then skips the
      // constructor, and the exception names that id.
      id = R.id.pdfArticleTextSizeButton;
      ImageButton pdfArticleTextSizeButton = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleTextSizeButton == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a FrameLayout; a root of another type fails here
      // with a ClassCastException even after all lookups passed.
      return new ArticlePdfReaderBottomToolbarBinding((FrameLayout) rootView,
          pdfArticleBookmarkButton, pdfArticlePodcastButton, pdfArticleSearchButton,
          pdfArticleShareButton, pdfArticleShareLayout, pdfArticleShareProgressBar,
          pdfArticleTTSButton, pdfArticleTTSWithoutPodcastButton, pdfArticleTextSizeButton);
    }
    // Runs only after a break, when id is still the value set for the last attempted lookup, which
    // is the one that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
