/*
 * Holds direct references to the views of the html_reader_top_bar_woche layout, so callers avoid
 * repeated lookups. Both inflate overloads build the layout and pass its root to bind. bind looks
 * up each view by id, wraps the included bar in its own binding, and hands everything to the
 * private constructor. Every required view must be present or bind throws. The logo frame, the
 * logo layout and the search button are looked up without a check and may be null. Instances never
 * change after construction.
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

public final class HtmlReaderTopBarWocheBinding implements ViewBinding {
  /**
   * Root of the inflated layout, typed here as a plain View, so getRoot offers no narrower type.
   */
  @NonNull
  private final View rootView;

  /**
   * Wraps the included bar's view in its own binding class instead of exposing the raw view, so
   * its children are reached through this field.
   */
  @NonNull
  public final HtmlReaderPpdBarLayoutBinding htmlReaderInclPPDBar;

  @NonNull
  public final TextView readerIssueDate;

  @NonNull
  public final TextView readerRessortTile;

  @NonNull
  public final Button readerTopBarBackBtn;

  /**
   * May be null because bind stores the lookup result without checking it, so callers must test it
   * before use.
   */
  @Nullable
  public final FrameLayout readerTopBarLogo;

  @NonNull
  public final ImageView readerTopBarLogoImageFull;

  @NonNull
  public final ImageView readerTopBarLogoImageSmall;

  @Nullable
  public final RelativeLayout readerTopBarLogoLayout;

  @NonNull
  public final ImageView readerTopBarMenuBtn;

  @NonNull
  public final HorizontalScrollView readerTopBarNavScroll;

  @NonNull
  public final LinearLayout readerTopBarRessortsContainer;

  @Nullable
  public final ImageView readerTopBarSearchBtn;

  private HtmlReaderTopBarWocheBinding(@NonNull View rootView,
      @NonNull HtmlReaderPpdBarLayoutBinding htmlReaderInclPPDBar,
      @NonNull TextView readerIssueDate, @NonNull TextView readerRessortTile,
      @NonNull Button readerTopBarBackBtn, @Nullable FrameLayout readerTopBarLogo,
      @NonNull ImageView readerTopBarLogoImageFull, @NonNull ImageView readerTopBarLogoImageSmall,
      @Nullable RelativeLayout readerTopBarLogoLayout, @NonNull ImageView readerTopBarMenuBtn,
      @NonNull HorizontalScrollView readerTopBarNavScroll,
      @NonNull LinearLayout readerTopBarRessortsContainer,
      @Nullable ImageView readerTopBarSearchBtn) {
    this.rootView = rootView;
    this.htmlReaderInclPPDBar = htmlReaderInclPPDBar;
    this.readerIssueDate = readerIssueDate;
    this.readerRessortTile = readerRessortTile;
    this.readerTopBarBackBtn = readerTopBarBackBtn;
    this.readerTopBarLogo = readerTopBarLogo;
    this.readerTopBarLogoImageFull = readerTopBarLogoImageFull;
    this.readerTopBarLogoImageSmall = readerTopBarLogoImageSmall;
    this.readerTopBarLogoLayout = readerTopBarLogoLayout;
    this.readerTopBarMenuBtn = readerTopBarMenuBtn;
    this.readerTopBarNavScroll = readerTopBarNavScroll;
    this.readerTopBarRessortsContainer = readerTopBarRessortsContainer;
    this.readerTopBarSearchBtn = readerTopBarSearchBtn;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlReaderTopBarWocheBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container until it is
    // added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlReaderTopBarWocheBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root gets layout params from it. Attaching is always left false
    // in this call and done below, so bind receives the layout root itself rather than the parent.
    // Passing attachToParent true with a null parent fails at addView with a NullPointerException.
    View root = inflater.inflate(R.layout.html_reader_top_bar_woche, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlReaderTopBarWocheBinding bind(@NonNull View rootView) {
    // id holds the required view currently looked up, so a missing one can be reported.
    int id;
    missingId: {
      id = R.id.htmlReaderInclPPDBar;
      // findChildViewById searches below rootView and returns null when no view has the id. The
      // first null ends the block with id still naming that view.
      View htmlReaderInclPPDBar = ViewBindings.findChildViewById(rootView, id);
      if (htmlReaderInclPPDBar == null) {
        break missingId;
      }
      // Runs only once the included view has been found, so the nested binding never receives
      // null.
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

      id = R.id.readerTopBarBackBtn;
      Button readerTopBarBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (readerTopBarBackBtn == null) {
        break missingId;
      }

      // Optional view, looked up without updating id or checking for null, so its absence never
      // makes bind fail.
      FrameLayout readerTopBarLogo = ViewBindings.findChildViewById(rootView, R.id.readerTopBarLogo);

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

      ImageView readerTopBarSearchBtn = ViewBindings.findChildViewById(rootView, R.id.readerTopBarSearchBtn);

      // Reached only when every required lookup succeeded; the optional views may be passed as
      // null.
      return new HtmlReaderTopBarWocheBinding(rootView, binding_htmlReaderInclPPDBar,
          readerIssueDate, readerRessortTile, readerTopBarBackBtn, readerTopBarLogo,
          readerTopBarLogoImageFull, readerTopBarLogoImageSmall, readerTopBarLogoLayout,
          readerTopBarMenuBtn, readerTopBarNavScroll, readerTopBarRessortsContainer,
          readerTopBarSearchBtn);
    }
    // Reached only through a break. Lookups run in field order, so if both readerIssueDate and
    // readerTopBarMenuBtn are missing, the message names readerIssueDate's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
