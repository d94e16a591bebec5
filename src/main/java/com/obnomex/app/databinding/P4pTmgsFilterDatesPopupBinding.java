/*
 * Binds the p4p_tmgs_filter_dates_popup layout, whose root is a StrictBoundsRelativeLayout holding
 * a scroll view, two calendar containers, two date buttons with their text views and an options
 * container. bind casts the root first, then looks up the eight children in a fixed order and
 * throws at the first one missing. The resulting object keeps the root twice, as rootView and as
 * tmgsFilterPopupContainer, both the same view. inflate is the usual entry point and ends in bind.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;
import com.obnomex.uilib.StrictBoundsRelativeLayout;

public final class P4pTmgsFilterDatesPopupBinding implements ViewBinding {
  /**
   * Returned by getRoot with its concrete type, so callers need no cast.
   */
  @NonNull
  private final StrictBoundsRelativeLayout rootView;

  /**
   * Same view as rootView; the layout root itself serves as this container rather than a separate
   * child.
   */
  @NonNull
  public final StrictBoundsRelativeLayout tmgsFilterPopupContainer;

  @NonNull
  public final ScrollView tmgsFilterPopupScroll;

  /**
   * bind only finds the two calendar containers; nothing in this class places views inside them.
   */
  @NonNull
  public final FrameLayout tmgsZeitraumCalendarFromContainer;

  @NonNull
  public final FrameLayout tmgsZeitraumCalendarToContainer;

  /**
   * Typed as FrameLayout, not Button: the lookup result is cast on assignment, so a different view
   * class under this id throws ClassCastException instead of being reported as missing.
   */
  @NonNull
  public final FrameLayout tmgsZeitraumDateFromBtn;

  @NonNull
  public final TextView tmgsZeitraumDateFromText;

  @NonNull
  public final FrameLayout tmgsZeitraumDateToBtn;

  @NonNull
  public final TextView tmgsZeitraumDateToText;

  @NonNull
  public final LinearLayout tmgsZeitraumOptsContainer;

  private P4pTmgsFilterDatesPopupBinding(@NonNull StrictBoundsRelativeLayout rootView,
      @NonNull StrictBoundsRelativeLayout tmgsFilterPopupContainer,
      @NonNull ScrollView tmgsFilterPopupScroll,
      @NonNull FrameLayout tmgsZeitraumCalendarFromContainer,
      @NonNull FrameLayout tmgsZeitraumCalendarToContainer,
      @NonNull FrameLayout tmgsZeitraumDateFromBtn, @NonNull TextView tmgsZeitraumDateFromText,
      @NonNull FrameLayout tmgsZeitraumDateToBtn, @NonNull TextView tmgsZeitraumDateToText,
      @NonNull LinearLayout tmgsZeitraumOptsContainer) {
    this.rootView = rootView;
    this.tmgsFilterPopupContainer = tmgsFilterPopupContainer;
    this.tmgsFilterPopupScroll = tmgsFilterPopupScroll;
    this.tmgsZeitraumCalendarFromContainer = tmgsZeitraumCalendarFromContainer;
    this.tmgsZeitraumCalendarToContainer = tmgsZeitraumCalendarToContainer;
    this.tmgsZeitraumDateFromBtn = tmgsZeitraumDateFromBtn;
    this.tmgsZeitraumDateFromText = tmgsZeitraumDateFromText;
    this.tmgsZeitraumDateToBtn = tmgsZeitraumDateToBtn;
    this.tmgsZeitraumDateToText = tmgsZeitraumDateToText;
    this.tmgsZeitraumOptsContainer = tmgsZeitraumOptsContainer;
  }

  @Override
  @NonNull
  public StrictBoundsRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static P4pTmgsFilterDatesPopupBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's own layout attributes get no container to produce
    // parameters until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static P4pTmgsFilterDatesPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false still yields the layout root, not parent, so the view
    // bind casts and searches is the popup itself.
    View root = inflater.inflate(R.layout.p4p_tmgs_filter_dates_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static P4pTmgsFilterDatesPopupBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast comes before any lookup, so a root of the wrong type fails with
      // ClassCastException even when all children are present; id is unset here, which compiles
      // because it is read only after a break that follows an assignment.
      StrictBoundsRelativeLayout tmgsFilterPopupContainer = (StrictBoundsRelativeLayout) rootView;

      // From here each id is assigned right before its lookup, so the failure path below reports
      // the first missing view in this order; e.g. the scroll view is named over the calendar
      // containers when both are absent.
      id = R.id.tmgsFilterPopupScroll;
      ScrollView tmgsFilterPopupScroll = ViewBindings.findChildViewById(rootView, id);
      if (tmgsFilterPopupScroll == null) {
        break missingId;
      }

      id = R.id.tmgs_zeitraum_calendar_from_container;
      FrameLayout tmgsZeitraumCalendarFromContainer = ViewBindings.findChildViewById(rootView, id);
      if (tmgsZeitraumCalendarFromContainer == null) {
        break missingId;
      }

      id = R.id.tmgs_zeitraum_calendar_to_container;
      FrameLayout tmgsZeitraumCalendarToContainer = ViewBindings.findChildViewById(rootView, id);
      if (tmgsZeitraumCalendarToContainer == null) {
        break missingId;
      }

      id = R.id.tmgs_zeitraum_date_from_btn;
      FrameLayout tmgsZeitraumDateFromBtn = ViewBindings.findChildViewById(rootView, id);
      if (tmgsZeitraumDateFromBtn == null) {
        break missingId;
      }

      id = R.id.tmgs_zeitraum_date_from_text;
      TextView tmgsZeitraumDateFromText = ViewBindings.findChildViewById(rootView, id);
      if (tmgsZeitraumDateFromText == null) {
        break missingId;
      }

      id = R.id.tmgs_zeitraum_date_to_btn;
      FrameLayout tmgsZeitraumDateToBtn = ViewBindings.findChildViewById(rootView, id);
      if (tmgsZeitraumDateToBtn == null) {
        break missingId;
      }

      id = R.id.tmgs_zeitraum_date_to_text;
      TextView tmgsZeitraumDateToText = ViewBindings.findChildViewById(rootView, id);
      if (tmgsZeitraumDateToText == null) {
        break missingId;
      }

      id = R.id.tmgs_zeitraum_opts_container;
      LinearLayout tmgsZeitraumOptsContainer = ViewBindings.findChildViewById(rootView, id);
      if (tmgsZeitraumOptsContainer == null) {
        break missingId;
      }

      // rootView is cast again for the constructor and is the same object as
      // tmgsFilterPopupContainer, so those two fields hold identical references.
      return new P4pTmgsFilterDatesPopupBinding((StrictBoundsRelativeLayout) rootView,
          tmgsFilterPopupContainer, tmgsFilterPopupScroll, tmgsZeitraumCalendarFromContainer,
          tmgsZeitraumCalendarToContainer, tmgsZeitraumDateFromBtn, tmgsZeitraumDateFromText,
          tmgsZeitraumDateToBtn, tmgsZeitraumDateToText, tmgsZeitraumOptsContainer);
    }
    // Reached only via break; getResourceName converts the numeric id into its resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
