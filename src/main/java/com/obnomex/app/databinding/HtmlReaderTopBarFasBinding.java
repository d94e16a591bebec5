/*
 * Binds the html_reader_top_bar_fas layout to typed, final view references. inflate builds the
 * view tree from that layout and passes its root to bind. bind looks up each child by id, binds
 * the included bar through HtmlReaderPpdBarLayoutBinding, and passes everything to the private
 * constructor. Every @NonNull view must be found or bind throws before any object exists; the
 * three @Nullable views are stored as null when absent. After construction the object only hands
 * out these references, and getRoot returns the same view bind received.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

/**
 * Instances come only from bind, because the constructor is private; all fields are final, so the
 * references never change after binding.
 */
public final class HtmlReaderTopBarFasBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * Holds the binding object of the included bar rather than a plain view, so callers reach the
   * bar's children through its fields.
   */
  @NonNull
  public final HtmlReaderPpdBarLayoutBinding htmlReaderInclPPDBar;

  @NonNull
  public final TextView readerIssueDate;

  @NonNull
  public final TextView readerRessortTile;

  @NonNull
  public final TextView readerSubtitle;

  @NonNull
  public final Button readerTopBarBackBtn;

  @NonNull
  public final FrameLayout readerTopBarLogo;

  @NonNull
  public final ImageView readerTopBarLogoImageFull;

  @NonNull
  public final ImageView readerTopBarLogoImageSmall;

  /**
   * Optional: bind looks it up without a check, so this is null whenever the inflated layout has
   * no view with this id, and callers must test it before use.
   */
  @Nullable
  public final RelativeLayout readerTopBarLogoLayout;

  @NonNull
  public final ImageView readerTopBarMenuBtn;

  @NonNull
  public final HorizontalScrollView readerTopBarNavScroll;

  @NonNull
  public final LinearLayout readerTopBarRessortsContainer;

  /**
   * Optional like readerTopBarLogoLayout; may be null.
   */
  @Nullable
  public final ImageView readerTopBarSearchBtn;

  /**
   * Optional like readerTopBarLogoLayout; may be null.
   */
  @Nullable
  public final TextView readerTopSeite1Subheader;

  /**
   * Only stores its arguments; bind has already rejected a missing required view, so no checks are
   * repeated here.
   */
  private HtmlReaderTopBarFasBinding(@NonNull View rootView,
      @NonNull HtmlReaderPpdBarLayoutBinding htmlReaderInclPPDBar,
      @NonNull TextView readerIssueDate, @NonNull TextView readerRessortTile,
      @NonNull TextView readerSubtitle, @NonNull Button readerTopBarBackBtn,
      @NonNull FrameLayout readerTopBarLogo, @NonNull ImageView readerTopBarLogoImageFull,
      @NonNull ImageView readerTopBarLogoImageSmall,
      @Nullable RelativeLayout readerTopBarLogoLayout, @NonNull ImageView readerTopBarMenuBtn,
      @NonNull HorizontalScrollView readerTopBarNavScroll,
      @NonNull LinearLayout readerTopBarRessortsContainer,
      @Nullable ImageView readerTopBarSearchBtn, @Nullable TextView readerTopSeite1Subheader) {
    this.rootView = rootView;
    this.htmlReaderInclPPDBar = htmlReaderInclPPDBar;
    this.readerIssueDate = readerIssueDate;
    this.readerRessortTile = readerRessortTile;
    this.readerSubtitle = readerSubtitle;
    this.readerTopBarBackBtn = readerTopBarBackBtn;
    this.readerTopBarLogo = readerTopBarLogo;
    this.readerTopBarLogoImageFull = readerTopBarLogoImageFull;
    this.readerTopBarLogoImageSmall = readerTopBarLogoImageSmall;
    this.readerTopBarLogoLayout = readerTopBarLogoLayout;
    this.readerTopBarMenuBtn = readerTopBarMenuBtn;
    this.readerTopBarNavScroll = readerTopBarNavScroll;
    this.readerTopBarRessortsContainer = readerTopBarRessortsContainer;
    this.readerTopBarSearchBtn = readerTopBarSearchBtn;
    this.readerTopSeite1Subheader = readerTopSeite1Subheader;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Equivalent to inflate(inflater, null, false): the root gets no parent layout params and is not
   * attached anywhere.
   */
  @NonNull
  public static HtmlReaderTopBarFasBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlReaderTopBarFasBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so a given parent only supplies layout params, and the
    // explicit addView below decides attachment; passing attachToParent true with a null parent
    // fails at addView with a NullPointerException.
    View root = inflater.inflate(R.layout.html_reader_top_bar_fas, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Required views are checked in the fixed order below, so the first missing one alone decides
   * the error; for example, if both readerIssueDate and readerSubtitle are absent, only
   * readerIssueDate is reported.
   */
  @NonNull
  public static HtmlReaderTopBarFasBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id left in "id".
    int id;
    missingId: {
      id = R.id.htmlReaderInclPPDBar;
      View htmlReaderInclPPDBar = ViewBindings.findChildViewById(rootView, id);
      if (htmlReaderInclPPDBar == null) {
        break missingId;
      }
      // The included view is bound through its own binding class before any later lookup runs.
      HtmlReaderPpdBarLayoutBinding binding_htmlReaderInclPPDBar = HtmlReaderPpdBarLayoutBinding.bind(htmlReaderInclPPDBar);

      id = R.id.readerIssueDate;
      TextView readerIssueDate = ViewBindings.findChildViewById(rootView, id);
      if (readerIssueDate == null) {
        break missingId;
      }

      id = R.id.readerRessortTile;
      TextView readerRessortTile = ViewBindings.findChildViewById(rootView, id);
      if (readerRessortTile == null) {
        break missingId;
      }

      id = R.id.readerSubtitle;
      TextView readerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (readerSubtitle == null) {
        break missingId;
      }

      id = R.id.readerTopBarBackBtn;
      Button readerTopBarBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (readerTopBarBackBtn == null) {
        break missingId;
      }

      id = R.id.readerTopBarLogo;
      FrameLayout readerTopBarLogo = ViewBindings.findChildViewById(rootView, id);
      if (readerTopBarLogo == null) {
        break missingId;
      }

      id = R.id.readerTopBarLogoImageFull;
      ImageView readerTopBarLogoImageFull = ViewBindings.findChildViewById(rootView, id);
      if (readerTopBarLogoImageFull == null) {
        break missingId;
      }

      id = R.id.readerTopBarLogoImageSmall;
      ImageView readerTopBarLogoImageSmall = ViewBindings.findChildViewById(rootView, id);
      if (readerTopBarLogoImageSmall == null) {
        break missingId;
      }

      // No null check and no id assignment: this view is optional, and a miss here never changes
      // which id the error reports.
      RelativeLayout readerTopBarLogoLayout = ViewBindings.findChildViewById(rootView, R.id.readerTopBarLogoLayout);

      id = R.id.readerTopBarMenuBtn;
      ImageView readerTopBarMenuBtn = ViewBindings.findChildViewById(rootView, id);
      if (readerTopBarMenuBtn == null) {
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

      // Both remaining lookups are optional and may pass null into the constructor.
      ImageView readerTopBarSearchBtn = ViewBindings.findChildViewById(rootView, R.id.readerTopBarSearchBtn);
      TextView readerTopSeite1Subheader = ViewBindings.findChildViewById(rootView, R.id.readerTopSeite1Subheader);

      return new HtmlReaderTopBarFasBinding(rootView, binding_htmlReaderInclPPDBar, readerIssueDate,
          readerRessortTile, readerSubtitle, readerTopBarBackBtn, readerTopBarLogo,
          readerTopBarLogoImageFull, readerTopBarLogoImageSmall, readerTopBarLogoLayout,
          readerTopBarMenuBtn, readerTopBarNavScroll, readerTopBarRessortsContainer,
          readerTopBarSearchBtn, readerTopSeite1Subheader);
    }
    // Reached only through a break; id still holds the id that failed, and getResourceName turns
    // it into a readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
