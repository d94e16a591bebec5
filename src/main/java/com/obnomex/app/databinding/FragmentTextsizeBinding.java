/*
 * Gives typed references to the views of a text-size layout: a seek bar, two letter images, arrow
 * images with their anchors, three dividers and a nested popup ConstraintLayout. A caller gets an
 * instance from one of the inflate methods, which inflate the layout and hand its root to bind, or
 * calls bind on a tree that is already inflated. bind looks up each child by id and stops at the
 * first one it cannot find, throwing with that id's resource name. A binding that is returned
 * therefore carries all eleven child references plus the root.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentTextsizeBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; bind casts the tree's root to ConstraintLayout
   * after all lookups succeed, so a root of another type fails there with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView contentDownArrow;

  @NonNull
  public final View contentDownArrowAnchor;

  @NonNull
  public final ImageView contentDownUp;

  @NonNull
  public final View contentUpArrowAnchor;

  @NonNull
  public final View settingsSeekBarCenterDivider;

  @NonNull
  public final View settingsSeekBarLeftDivider;

  @NonNull
  public final View settingsSeekBarRightDivider;

  @NonNull
  public final ImageView settingsTextsizeLargeA;

  @NonNull
  public final ConstraintLayout settingsTextsizePopupLayout;

  @NonNull
  public final SeekBar settingsTextsizeSeekbar;

  @NonNull
  public final ImageView settingsTextsizeSmallA;

  private FragmentTextsizeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView contentDownArrow, @NonNull View contentDownArrowAnchor,
      @NonNull ImageView contentDownUp, @NonNull View contentUpArrowAnchor,
      @NonNull View settingsSeekBarCenterDivider, @NonNull View settingsSeekBarLeftDivider,
      @NonNull View settingsSeekBarRightDivider, @NonNull ImageView settingsTextsizeLargeA,
      @NonNull ConstraintLayout settingsTextsizePopupLayout,
      @NonNull SeekBar settingsTextsizeSeekbar, @NonNull ImageView settingsTextsizeSmallA) {
    this.rootView = rootView;
    this.contentDownArrow = contentDownArrow;
    this.contentDownArrowAnchor = contentDownArrowAnchor;
    this.contentDownUp = contentDownUp;
    this.contentUpArrowAnchor = contentUpArrowAnchor;
    this.settingsSeekBarCenterDivider = settingsSeekBarCenterDivider;
    this.settingsSeekBarLeftDivider = settingsSeekBarLeftDivider;
    this.settingsSeekBarRightDivider = settingsSeekBarRightDivider;
    this.settingsTextsizeLargeA = settingsTextsizeLargeA;
    this.settingsTextsizePopupLayout = settingsTextsizePopupLayout;
    this.settingsTextsizeSeekbar = settingsTextsizeSeekbar;
    this.settingsTextsizeSmallA = settingsTextsizeSmallA;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTextsizeBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and stays detached
    // until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTextsizeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only to build layout params for the root, never to attach it;
    // attaching happens through the explicit addView below, so parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_textsize, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root has been added, so a missing view throws even though parent already
    // holds the new root.
    return bind(root);
  }

  @NonNull
  public static FragmentTextsizeBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id for the error below.
    int id;
    // Each step stores the id before its lookup, so a break leaves id on the first missing view in
    // this order; for example, if content_down_arrow is found but content_down_arrow_anchor is
    // not, the error names the anchor and the nine later ids are never checked.
    missingId: {
      id = R.id.content_down_arrow;
      ImageView contentDownArrow = ViewBindings.findChildViewById(rootView, id);
      if (contentDownArrow == null) {
        break missingId;
      }

      id = R.id.content_down_arrow_anchor;
      View contentDownArrowAnchor = ViewBindings.findChildViewById(rootView, id);
      if (contentDownArrowAnchor == null) {
        break missingId;
      }

      id = R.id.content_down_up;
      ImageView contentDownUp = ViewBindings.findChildViewById(rootView, id);
      if (contentDownUp == null) {
        break missingId;
      }

      id = R.id.content_up_arrow_anchor;
      View contentUpArrowAnchor = ViewBindings.findChildViewById(rootView, id);
      if (contentUpArrowAnchor == null) {
        break missingId;
      }

      id = R.id.settingsSeekBarCenterDivider;
      View settingsSeekBarCenterDivider = ViewBindings.findChildViewById(rootView, id);
      if (settingsSeekBarCenterDivider == null) {
        break missingId;
      }

      id = R.id.settingsSeekBarLeftDivider;
      View settingsSeekBarLeftDivider = ViewBindings.findChildViewById(rootView, id);
      if (settingsSeekBarLeftDivider == null) {
        break missingId;
      }

      id = R.id.settingsSeekBarRightDivider;
      View settingsSeekBarRightDivider = ViewBindings.findChildViewById(rootView, id);
      if (settingsSeekBarRightDivider == null) {
        break missingId;
      }

      id = R.id.settings_textsize_largeA;
      ImageView settingsTextsizeLargeA = ViewBindings.findChildViewById(rootView, id);
      if (settingsTextsizeLargeA == null) {
        break missingId;
      }

      id = R.id.settings_textsize_popup_layout;
      ConstraintLayout settingsTextsizePopupLayout = ViewBindings.findChildViewById(rootView, id);
      if (settingsTextsizePopupLayout == null) {
        break missingId;
      }

      id = R.id.settings_textsize_seekbar;
      SeekBar settingsTextsizeSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (settingsTextsizeSeekbar == null) {
        break missingId;
      }

      id = R.id.settings_textsize_smallA;
      ImageView settingsTextsizeSmallA = ViewBindings.findChildViewById(rootView, id);
      if (settingsTextsizeSmallA == null) {
        break missingId;
      }

      // Reached only when every lookup above returned a view.
      return new FragmentTextsizeBinding((ConstraintLayout) rootView, contentDownArrow,
          contentDownArrowAnchor, contentDownUp, contentUpArrowAnchor, settingsSeekBarCenterDivider,
          settingsSeekBarLeftDivider, settingsSeekBarRightDivider, settingsTextsizeLargeA,
          settingsTextsizePopupLayout, settingsTextsizeSeekbar, settingsTextsizeSmallA);
    }
    // Turns the numeric id into its full resource name so the exception message says which view is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
