/*
 * Binds the html_reader_top_bar_faz layout, whose root must be a ConstraintLayout, to typed, final
 * view references. inflate builds the tree from that layout and passes its root to bind. bind
 * looks up each child by id, binds the included bar through HtmlReaderPpdBarLayoutBinding, casts
 * the root, and calls the private constructor. Seventeen views are required and abort binding with
 * an exception naming the first one missing; nine others are @Nullable and stored as null when
 * absent. getRoot then returns the root already typed as ConstraintLayout.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

/**
 * Only bind creates instances, because the constructor is private; every field is final and fixed
 * at binding time.
 */
public final class HtmlReaderTopBarFazBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Declared as a plain View, so anything beyond View methods needs a cast; bind still requires it
   * to exist.
   */
  @NonNull
  public final View articleBackBtn;

  /**
   * Looked up under the id article_header; ids written with underscores (article_header,
   * big_header, small_header) differ from their field names, which matters when matching fields to
   * the layout.
   */
  @NonNull
  public final ConstraintLayout articleHeader;

  @Nullable
  public final ImageView backToKioskBtn;

  @NonNull
  public final ConstraintLayout bigHeader;

  @NonNull
  public final View divider;

  @NonNull
  public final FrameLayout header;

  /**
   * Holds the binding of the included bar, not the included view itself, so the bar's children are
   * reached through its fields.
   */
  @NonNull
  public final HtmlReaderPpdBarLayoutBinding htmlReaderInclPPDBar;

  @Nullable
  public final ImageView logo;

  @Nullable
  public final ImageView pdfArticleBookmarkButton;

  @Nullable
  public final ImageView pdfArticlePodcastButton;

  @NonNull
  public final ImageView pdfArticleSearchButton;

  @Nullable
  public final ImageView pdfArticleShareButton;

  @Nullable
  public final ImageView pdfArticleTTSButton;

  @Nullable
  public final ImageView pdfArticleTTSWithoutPodcastButton;

  @Nullable
  public final ImageView pdfArticleTextSizeButton;

  @NonNull
  public final TextView readerIssueDate;

  /**
   * Typed as AppCompatTextView, unlike readerIssueDate, so AppCompat-specific methods are usable
   * on it directly.
   */
  @NonNull
  public final AppCompatTextView readerIssueDateBig;

  @NonNull
  public final ImageView readerTopBarBackBtn;

  @NonNull
  public final ImageView readerTopBarBackBtnSmall;

  @NonNull
  public final ImageView readerTopBarLogoImageFull;

  @NonNull
  public final HorizontalScrollView readerTopBarNavScroll;

  @NonNull
  public final LinearLayout readerTopBarRessortsContainer;

  @NonNull
  public final ImageView readerTopBarSearchBtn;

  @NonNull
  public final TextView resortsDropdown;

  /**
   * Separate from pdfArticleShareButton; each has its own id and may be null independently.
   */
  @Nullable
  public final ImageView shareButton;

  @NonNull
  public final ConstraintLayout smallHeader;

  /**
   * Only assigns arguments; bind has already enforced every required view, so nothing is checked
   * again here.
   */
  private HtmlReaderTopBarFazBinding(@NonNull ConstraintLayout rootView,
      @NonNull View articleBackBtn, @NonNull ConstraintLayout articleHeader,
      @Nullable ImageView backToKioskBtn, @NonNull ConstraintLayout bigHeader,
      @NonNull View divider, @NonNull FrameLayout header,
      @NonNull HtmlReaderPpdBarLayoutBinding htmlReaderInclPPDBar, @Nullable ImageView logo,
      @Nullable ImageView pdfArticleBookmarkButton, @Nullable ImageView pdfArticlePodcastButton,
      @NonNull ImageView pdfArticleSearchButton, @Nullable ImageView pdfArticleShareButton,
      @Nullable ImageView pdfArticleTTSButton,
      @Nullable ImageView pdfArticleTTSWithoutPodcastButton,
      @Nullable ImageView pdfArticleTextSizeButton, @NonNull TextView readerIssueDate,
      @NonNull AppCompatTextView readerIssueDateBig, @NonNull ImageView readerTopBarBackBtn,
      @NonNull ImageView readerTopBarBackBtnSmall,
      @NonNull ImageView readerTopBarLogoImageFull,
      @NonNull HorizontalScrollView readerTopBarNavScroll,
      @NonNull LinearLayout readerTopBarRessortsContainer,
      @NonNull ImageView readerTopBarSearchBtn, @NonNull TextView resortsDropdown,
      @Nullable ImageView shareButton, @NonNull ConstraintLayout smallHeader) {
    this.rootView = rootView;
    this.articleBackBtn = articleBackBtn;
    this.articleHeader = articleHeader;
    this.backToKioskBtn = backToKioskBtn;
    this.bigHeader = bigHeader;
    this.divider = divider;
    this.header = header;
    this.htmlReaderInclPPDBar = htmlReaderInclPPDBar;
    this.logo = logo;
    this.pdfArticleBookmarkButton = pdfArticleBookmarkButton;
    this.pdfArticlePodcastButton = pdfArticlePodcastButton;
    this.pdfArticleSearchButton = pdfArticleSearchButton;
    this.pdfArticleShareButton = pdfArticleShareButton;
    this.pdfArticleTTSButton = pdfArticleTTSButton;
    this.pdfArticleTTSWithoutPodcastButton = pdfArticleTTSWithoutPodcastButton;
    this.pdfArticleTextSizeButton = pdfArticleTextSizeButton;
    this.readerIssueDate = readerIssueDate;
    this.readerIssueDateBig = readerIssueDateBig;
    this.readerTopBarBackBtn = readerTopBarBackBtn;
    this.readerTopBarBackBtnSmall = readerTopBarBackBtnSmall;
    this.readerTopBarLogoImageFull = readerTopBarLogoImageFull;
    this.readerTopBarNavScroll = readerTopBarNavScroll;
    this.readerTopBarRessortsContainer = readerTopBarRessortsContainer;
    this.readerTopBarSearchBtn = readerTopBarSearchBtn;
    this.resortsDropdown = resortsDropdown;
    this.shareButton = shareButton;
    this.smallHeader = smallHeader;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to inflate(inflater, null, false): the root gets no parent layout params and stays
   * detached.
   */
  @NonNull
  public static HtmlReaderTopBarFazBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlReaderTopBarFazBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so a parent only supplies layout params and the addView below
    // performs attachment; attachToParent true with a null parent fails there with a
    // NullPointerException.
    View root = inflater.inflate(R.layout.html_reader_top_bar_faz, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Required lookups run in the fixed order below, and the first miss ends binding; for example,
   * if both header and resortsDropdown are absent, only header is named in the exception.
   */
  @NonNull
  public static HtmlReaderTopBarFazBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id left in "id".
    int id;
    missingId: {
      id = R.id.articleBackBtn;
      View articleBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (articleBackBtn == null) {
        break missingId;
      }

      id = R.id.article_header;
      ConstraintLayout articleHeader = ViewBindings.findChildViewById(rootView, id);
      if (articleHeader == null) {
        break missingId;
      }

      // Optional lookup with no id assignment, so a miss here can never be the id reported by the
      // error path.
      ImageView backToKioskBtn = ViewBindings.findChildViewById(rootView, R.id.backToKioskBtn);

      id = R.id.big_header;
      ConstraintLayout bigHeader = ViewBindings.findChildViewById(rootView, id);
      if (bigHeader == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.header;
      FrameLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.htmlReaderInclPPDBar;
      View htmlReaderInclPPDBar = ViewBindings.findChildViewById(rootView, id);
      if (htmlReaderInclPPDBar == null) {
        break missingId;
      }
      // The included view is bound through its own binding class right after it is found, before
      // later lookups run.
      HtmlReaderPpdBarLayoutBinding binding_htmlReaderInclPPDBar = HtmlReaderPpdBarLayoutBinding.bind(htmlReaderInclPPDBar);

      // Three optional lookups; any of them may pass null to the constructor.
      ImageView logo = ViewBindings.findChildViewById(rootView, R.id.logo);
      ImageView pdfArticleBookmarkButton = ViewBindings.findChildViewById(rootView, R.id.pdfArticleBookmarkButton);
      ImageView pdfArticlePodcastButton = ViewBindings.findChildViewById(rootView, R.id.pdfArticlePodcastButton);

      // pdfArticleSearchButton is the only required pdfArticle button; its absence aborts binding,
      // while its siblings may be null.
      id = R.id.pdfArticleSearchButton;
      ImageView pdfArticleSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleSearchButton == null) {
        break missingId;
      }

      // Four more optional pdfArticle buttons, each looked up without a check.
      ImageView pdfArticleShareButton = ViewBindings.findChildViewById(rootView, R.id.pdfArticleShareButton);
      ImageView pdfArticleTTSButton = ViewBindings.findChildViewById(rootView, R.id.pdfArticleTTSButton);
      ImageView pdfArticleTTSWithoutPodcastButton = ViewBindings.findChildViewById(rootView, R.id.pdfArticleTTSWithoutPodcastButton);
      ImageView pdfArticleTextSizeButton = ViewBindings.findChildViewById(rootView, R.id.pdfArticleTextSizeButton);

      id = R.id.readerIssueDate;
      TextView readerIssueDate = ViewBindings.findChildViewById(rootView, id);
      if (readerIssueDate == null) {
        break missingId;
      }

      id = R.id.readerIssueDateBig;
      AppCompatTextView readerIssueDateBig = ViewBindings.findChildViewById(rootView, id);
      if (readerIssueDateBig == null) {
        break missingId;
      }

      id = R.id.readerTopBarBackBtn;
      ImageView readerTopBarBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (readerTopBarBackBtn == null) {
        break missingId;
      }

      id = R.id.readerTopBarBackBtnSmall;
      ImageView readerTopBarBackBtnSmall = ViewBindings.findChildViewById(rootView, id);
      if (readerTopBarBackBtnSmall == null) {
        break missingId;
      }

      id = R.id.readerTopBarLogoImageFull;
      ImageView readerTopBarLogoImageFull = ViewBindings.findChildViewById(rootView, id);
      if (readerTopBarLogoImageFull == null) {
        break missingId;
      }

      id = R.id.readerTopBarNavScroll;
      HorizontalScrollView readerTopBarNavScroll = ViewBindings.findChildViewById(rootView, id);
      if (readerTopBarNavScroll == null) {
        break missingId;
      }

      id = R.id.readerTopBarRessortsContainer;
      LinearLayout readerTopBarRessortsContainer = ViewBindings.findChildViewById(rootView, id);
      if (readerTopBarRessortsContainer == null) {
        break missingId;
      }

      id = R.id.readerTopBarSearchBtn;
      ImageView readerTopBarSearchBtn = ViewBindings.findChildViewById(rootView, id);
      if (readerTopBarSearchBtn == null) {
        break missingId;
      }

      id = R.id.resortsDropdown;
      TextView resortsDropdown = ViewBindings.findChildViewById(rootView, id);
      if (resortsDropdown == null) {
        break missingId;
      }

      // Optional and unchecked, so smallHeader below is the last required lookup.
      ImageView shareButton = ViewBindings.findChildViewById(rootView, R.id.shareButton);

      id = R.id.small_header;
      ConstraintLayout smallHeader = ViewBindings.findChildViewById(rootView, id);
      if (smallHeader == null) {
        break missingId;
      }

      // The cast runs only after every required lookup succeeded; a root that is not a
      // ConstraintLayout then throws ClassCastException instead of the missing-view exception.
      return new HtmlReaderTopBarFazBinding((ConstraintLayout) rootView, articleBackBtn,
          articleHeader, backToKioskBtn, bigHeader, divider, header, binding_htmlReaderInclPPDBar,
          logo, pdfArticleBookmarkButton, pdfArticlePodcastButton, pdfArticleSearchButton,
          pdfArticleShareButton, pdfArticleTTSButton, pdfArticleTTSWithoutPodcastButton,
          pdfArticleTextSizeButton, readerIssueDate, readerIssueDateBig, readerTopBarBackBtn,
          readerTopBarBackBtnSmall, readerTopBarLogoImageFull, readerTopBarNavScroll,
          readerTopBarRessortsContainer, readerTopBarSearchBtn, resortsDropdown, shareButton,
          smallHeader);
    }
    // Reached only through a break; id holds the failed id, which getResourceName turns into a
    // readable resource name for the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
