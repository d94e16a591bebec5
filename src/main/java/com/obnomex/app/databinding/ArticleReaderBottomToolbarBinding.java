/*
 * Binds the article reader's bottom toolbar, whose seven image views are all treated as optional.
 * inflate creates the tree from R.layout.article_reader_bottom_toolbar and passes the root to
 * bind. bind looks up every child by id and passes whatever it gets to the constructor, null
 * included. Unlike the other bindings it never throws for a missing view and keeps the root as a
 * plain View without a cast, so callers must null-check each field before use.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ArticleReaderBottomToolbarBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * Null whenever the bound layout has no descendant with this id.
   */
  @Nullable
  public final ImageView pdfArticleBookmarkButton;

  @Nullable
  public final ImageView pdfArticlePodcastButton;

  @Nullable
  public final ImageView pdfArticleShareButton;

  @Nullable
  public final ImageView pdfArticleTTSButton;

  @Nullable
  public final ImageView pdfArticleTTSWithoutPodcastButton;

  @Nullable
  public final ImageView pdfArticleTextSizeButton;

  /**
   * Looked up by R.id.shareButton, separately from pdfArticleShareButton; either, both or neither
   * may be set.
   */
  @Nullable
  public final ImageView shareButton;

  private ArticleReaderBottomToolbarBinding(@NonNull View rootView,
      @Nullable ImageView pdfArticleBookmarkButton, @Nullable ImageView pdfArticlePodcastButton,
      @Nullable ImageView pdfArticleShareButton, @Nullable ImageView pdfArticleTTSButton,
      @Nullable ImageView pdfArticleTTSWithoutPodcastButton,
      @Nullable ImageView pdfArticleTextSizeButton, @Nullable ImageView shareButton) {
    this.rootView = rootView;
    this.pdfArticleBookmarkButton = pdfArticleBookmarkButton;
    this.pdfArticlePodcastButton = pdfArticlePodcastButton;
    this.pdfArticleShareButton = pdfArticleShareButton;
    this.pdfArticleTTSButton = pdfArticleTTSButton;
    this.pdfArticleTTSWithoutPodcastButton = pdfArticleTTSWithoutPodcastButton;
    this.pdfArticleTextSizeButton = pdfArticleTextSizeButton;
    this.shareButton = shareButton;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ArticleReaderBottomToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArticleReaderBottomToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.article_reader_bottom_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The lookup searches only beneath the root, so if the root is not a ViewGroup every field comes
   * out null and bind still returns normally.
   */
  @NonNull
  public static ArticleReaderBottomToolbarBinding bind(@NonNull View rootView) {
    // All views are optional in this layout, so missing ones stay null.
    ImageView pdfArticleBookmarkButton = ViewBindings.findChildViewById(rootView, R.id.pdfArticleBookmarkButton);

    ImageView pdfArticlePodcastButton = ViewBindings.findChildViewById(rootView, R.id.pdfArticlePodcastButton);

    ImageView pdfArticleShareButton = ViewBindings.findChildViewById(rootView, R.id.pdfArticleShareButton);

    ImageView pdfArticleTTSButton = ViewBindings.findChildViewById(rootView, R.id.pdfArticleTTSButton);

    ImageView pdfArticleTTSWithoutPodcastButton = ViewBindings.findChildViewById(rootView, R.id.pdfArticleTTSWithoutPodcastButton);

    ImageView pdfArticleTextSizeButton = ViewBindings.findChildViewById(rootView, R.id.pdfArticleTextSizeButton);

    ImageView shareButton = ViewBindings.findChildViewById(rootView, R.id.shareButton);

    // No check guards this call, so a binding is returned even when all seven fields are null.
    return new ArticleReaderBottomToolbarBinding(rootView, pdfArticleBookmarkButton,
        pdfArticlePodcastButton, pdfArticleShareButton, pdfArticleTTSButton,
        pdfArticleTTSWithoutPodcastButton, pdfArticleTextSizeButton, shareButton);
  }
}
