/*
 * Binds the views of the article_reader_top_toolbar layout to typed fields, so callers reach the
 * toolbar's buttons, logo images, page-number text and share progress bar without repeated ID
 * lookups. A binding comes from inflate, which creates the layout and passes its root to bind, or
 * from bind called directly on a view that is already inflated. bind looks up every ID beneath the
 * root and throws on a missing required view. Views it does not check are left null when absent.
 * getRoot returns the FrameLayout that the fields were resolved from.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

/**
 * A binding cannot change after it is built: every view is fixed at construction, and bind is the
 * only caller of the private constructor, so a binding always matches the view tree it was built
 * from.
 */
public final class ArticleReaderTopToolbarBinding implements ViewBinding {
  /**
   * Root of the layout, returned by getRoot; bind casts the given view to FrameLayout, so a root
   * of any other type fails with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Required: bind throws before construction if this view is missing, so it is never null on a
   * built binding.
   */
  @NonNull
  public final AppCompatButton pdfArticleBackButton;

  @NonNull
  public final FrameLayout pdfArticleBackButtonLayout;

  /**
   * Optional: bind stores the lookup result without a check, so this field and every other field
   * marked Nullable is null when the layout has no view with that ID, and callers must test it
   * before use.
   */
  @Nullable
  public final ImageButton pdfArticleBookmarkButton;

  @NonNull
  public final FrameLayout pdfArticleLogoLayout;

  @NonNull
  public final ImageView pdfArticleLogoView;

  @NonNull
  public final ImageView pdfArticleLogoWocheView;

  @NonNull
  public final TextView pdfArticlePageNoTextView;

  @Nullable
  public final ImageButton pdfArticlePodcastButton;

  @Nullable
  public final ImageButton pdfArticleSearchButton;

  @Nullable
  public final ImageButton pdfArticleShareButton;

  @Nullable
  public final FrameLayout pdfArticleShareLayout;

  @Nullable
  public final ProgressBar pdfArticleShareProgressBar;

  @Nullable
  public final ImageButton pdfArticleTTSButton;

  @Nullable
  public final ImageButton pdfArticleTTSWithoutPodcastButton;

  @Nullable
  public final ImageButton pdfArticleTextSizeButton;

  /**
   * Only bind calls this, after the NonNull views have already been checked.
   */
  private ArticleReaderTopToolbarBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatButton pdfArticleBackButton,
      @NonNull FrameLayout pdfArticleBackButtonLayout,
      @Nullable ImageButton pdfArticleBookmarkButton, @NonNull FrameLayout pdfArticleLogoLayout,
      @NonNull ImageView pdfArticleLogoView, @NonNull ImageView pdfArticleLogoWocheView,
      @NonNull TextView pdfArticlePageNoTextView,
      @Nullable ImageButton pdfArticlePodcastButton, @Nullable ImageButton pdfArticleSearchButton,
      @Nullable ImageButton pdfArticleShareButton, @Nullable FrameLayout pdfArticleShareLayout,
      @Nullable ProgressBar pdfArticleShareProgressBar,
      @Nullable ImageButton pdfArticleTTSButton,
      @Nullable ImageButton pdfArticleTTSWithoutPodcastButton,
      @Nullable ImageButton pdfArticleTextSizeButton) {
    this.rootView = rootView;
    this.pdfArticleBackButton = pdfArticleBackButton;
    this.pdfArticleBackButtonLayout = pdfArticleBackButtonLayout;
    this.pdfArticleBookmarkButton = pdfArticleBookmarkButton;
    this.pdfArticleLogoLayout = pdfArticleLogoLayout;
    this.pdfArticleLogoView = pdfArticleLogoView;
    this.pdfArticleLogoWocheView = pdfArticleLogoWocheView;
    this.pdfArticlePageNoTextView = pdfArticlePageNoTextView;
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

  /**
   * Inflates with no parent, so the root's own layout parameters have no container to be applied
   * against and nothing attaches it; the caller must add getRoot() to a view tree itself.
   */
  @NonNull
  public static ArticleReaderTopToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArticleReaderTopToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // The parent is passed only so the inflater can build layout parameters for the root;
    // attaching is always false here, so the root is added once, below.
    View root = inflater.inflate(R.layout.article_reader_top_toolbar, parent, false);
    // When attachToRoot is true, parent must be non-null, because addView is called on it.
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each view by ID under rootView in field order. Example: if pdfArticleLogoLayout is
   * absent, id holds R.id.pdfArticleLogoLayout at the break, and the thrown message ends with that
   * ID's resource name.
   */
  @NonNull
  public static ArticleReaderTopToolbarBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing required view; optional views may be null.
    int id;
    missingId: {
      id = R.id.pdfArticleBackButton;
      AppCompatButton pdfArticleBackButton = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleBackButton == null) {
        break missingId;
      }

      id = R.id.pdfArticleBackButtonLayout;
      FrameLayout pdfArticleBackButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleBackButtonLayout == null) {
        break missingId;
      }

      // No null check here: a missing bookmark button leaves the field null, and the next
      // assignment overwrites id, so an optional ID never reaches the error message.
      id = R.id.pdfArticleBookmarkButton;
      ImageButton pdfArticleBookmarkButton = ViewBindings.findChildViewById(rootView, id);

      id = R.id.pdfArticleLogoLayout;
      FrameLayout pdfArticleLogoLayout = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleLogoLayout == null) {
        break missingId;
      }

      id = R.id.pdfArticleLogoView;
      ImageView pdfArticleLogoView = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleLogoView == null) {
        break missingId;
      }

      id = R.id.pdfArticleLogoWocheView;
      ImageView pdfArticleLogoWocheView = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleLogoWocheView == null) {
        break missingId;
      }

      id = R.id.pdfArticlePageNoTextView;
      TextView pdfArticlePageNoTextView = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticlePageNoTextView == null) {
        break missingId;
      }

      // Every lookup from here on is optional, so only the required checks above can leave the
      // block early.
      id = R.id.pdfArticlePodcastButton;
      ImageButton pdfArticlePodcastButton = ViewBindings.findChildViewById(rootView, id);

      id = R.id.pdfArticleSearchButton;
      ImageButton pdfArticleSearchButton = ViewBindings.findChildViewById(rootView, id);

      id = R.id.pdfArticleShareButton;
      ImageButton pdfArticleShareButton = ViewBindings.findChildViewById(rootView, id);

      id = R.id.pdfArticleShareLayout;
      FrameLayout pdfArticleShareLayout = ViewBindings.findChildViewById(rootView, id);

      id = R.id.pdfArticleShareProgressBar;
      ProgressBar pdfArticleShareProgressBar = ViewBindings.findChildViewById(rootView, id);

      id = R.id.pdfArticleTTSButton;
      ImageButton pdfArticleTTSButton = ViewBindings.findChildViewById(rootView, id);

      id = R.id.pdfArticleTTSWithoutPodcastButton;
      ImageButton pdfArticleTTSWithoutPodcastButton = ViewBindings.findChildViewById(rootView, id);

      id = R.id.pdfArticleTextSizeButton;
      ImageButton pdfArticleTextSizeButton = ViewBindings.findChildViewById(rootView, id);

      return new ArticleReaderTopToolbarBinding((FrameLayout) rootView, pdfArticleBackButton,
          pdfArticleBackButtonLayout, pdfArticleBookmarkButton, pdfArticleLogoLayout,
          pdfArticleLogoView, pdfArticleLogoWocheView, pdfArticlePageNoTextView,
          pdfArticlePodcastButton, pdfArticleSearchButton, pdfArticleShareButton,
          pdfArticleShareLayout, pdfArticleShareProgressBar, pdfArticleTTSButton,
          pdfArticleTTSWithoutPodcastButton, pdfArticleTextSizeButton);
    }
    // Reached only through a break; id still holds the ID set just before it, which is turned into
    // its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
