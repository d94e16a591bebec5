/*
 * Binds the p4p_tmgs_filter_options_container_dates_issues_options_delete_sm layout: a
 * ConstraintLayout root with three Buttons and four LinearLayouts. inflate builds the hierarchy
 * and hands its root to bind, which resolves the seven children in declaration order and throws
 * NullPointerException naming the first id it cannot find. The root is stored twice, as rootView
 * and as tmgsFilterOptsContainer.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class P4pTmgsFilterOptionsContainerDatesIssuesOptionsDeleteSmBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; like the public fields it is final, so a binding cannot be
   * repointed after bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button p4pTmgsOptionsDeleteCancel;

  @NonNull
  public final Button p4pTmgsOptionsDeleteConfirm;

  @NonNull
  public final Button p4pTmgsOptionsDeleteSelectAll;

  /**
   * The four LinearLayout fields are found by id like the buttons; a different view class under
   * one of these ids raises ClassCastException on assignment in bind rather than the missing-view
   * exception.
   */
  @NonNull
  public final LinearLayout tmgsFilterBtnDates;

  @NonNull
  public final LinearLayout tmgsFilterBtnDelete;

  @NonNull
  public final LinearLayout tmgsFilterBtnIssues;

  @NonNull
  public final LinearLayout tmgsFilterBtnOptions;

  /**
   * Same object as rootView, taken from the root in bind without a lookup, so it can never be the
   * missing view.
   */
  @NonNull
  public final ConstraintLayout tmgsFilterOptsContainer;

  private P4pTmgsFilterOptionsContainerDatesIssuesOptionsDeleteSmBinding(
      @NonNull ConstraintLayout rootView, @NonNull Button p4pTmgsOptionsDeleteCancel,
      @NonNull Button p4pTmgsOptionsDeleteConfirm, @NonNull Button p4pTmgsOptionsDeleteSelectAll,
      @NonNull LinearLayout tmgsFilterBtnDates, @NonNull LinearLayout tmgsFilterBtnDelete,
      @NonNull LinearLayout tmgsFilterBtnIssues, @NonNull LinearLayout tmgsFilterBtnOptions,
      @NonNull ConstraintLayout tmgsFilterOptsContainer) {
    this.rootView = rootView;
    this.p4pTmgsOptionsDeleteCancel = p4pTmgsOptionsDeleteCancel;
    this.p4pTmgsOptionsDeleteConfirm = p4pTmgsOptionsDeleteConfirm;
    this.p4pTmgsOptionsDeleteSelectAll = p4pTmgsOptionsDeleteSelectAll;
    this.tmgsFilterBtnDates = tmgsFilterBtnDates;
    this.tmgsFilterBtnDelete = tmgsFilterBtnDelete;
    this.tmgsFilterBtnIssues = tmgsFilterBtnIssues;
    this.tmgsFilterBtnOptions = tmgsFilterBtnOptions;
    this.tmgsFilterOptsContainer = tmgsFilterOptsContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static P4pTmgsFilterOptionsContainerDatesIssuesOptionsDeleteSmBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Convenience form with no parent, so no layout parameters come from a container and the
    // caller attaches the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static P4pTmgsFilterOptionsContainerDatesIssuesOptionsDeleteSmBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so the returned view is the layout root; the separate
    // addView below does the attaching when requested.
    View root = inflater.inflate(R.layout.p4p_tmgs_filter_options_container_dates_issues_options_delete_sm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static P4pTmgsFilterOptionsContainerDatesIssuesOptionsDeleteSmBinding bind(
      @NonNull View rootView) {
    int id;
    missingId: {
      // Button lookups run first, then the LinearLayouts; with several views missing, the message
      // names the earliest in this order, e.g. p4p_tmgs_options_delete_cancel before
      // tmgsFilterBtnDates.
      id = R.id.p4p_tmgs_options_delete_cancel;
      Button p4pTmgsOptionsDeleteCancel = ViewBindings.findChildViewById(rootView, id);
      if (p4pTmgsOptionsDeleteCancel == null) {
        break missingId;
      }

      id = R.id.p4p_tmgs_options_delete_confirm;
      Button p4pTmgsOptionsDeleteConfirm = ViewBindings.findChildViewById(rootView, id);
      if (p4pTmgsOptionsDeleteConfirm == null) {
        break missingId;
      }

      id = R.id.p4p_tmgs_options_delete_select_all;
      Button p4pTmgsOptionsDeleteSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (p4pTmgsOptionsDeleteSelectAll == null) {
        break missingId;
      }

      id = R.id.tmgsFilterBtnDates;
      LinearLayout tmgsFilterBtnDates = ViewBindings.findChildViewById(rootView, id);
      if (tmgsFilterBtnDates == null) {
        break missingId;
      }

      id = R.id.tmgsFilterBtnDelete;
      LinearLayout tmgsFilterBtnDelete = ViewBindings.findChildViewById(rootView, id);
      if (tmgsFilterBtnDelete == null) {
        break missingId;
      }

      id = R.id.tmgsFilterBtnIssues;
      LinearLayout tmgsFilterBtnIssues = ViewBindings.findChildViewById(rootView, id);
      if (tmgsFilterBtnIssues == null) {
        break missingId;
      }

      id = R.id.tmgsFilterBtnOptions;
      LinearLayout tmgsFilterBtnOptions = ViewBindings.findChildViewById(rootView, id);
      if (tmgsFilterBtnOptions == null) {
        break missingId;
      }

      // Assigned after all lookups, so id still holds R.id.tmgsFilterBtnOptions here; that value
      // is never reported because no break follows.
      ConstraintLayout tmgsFilterOptsContainer = (ConstraintLayout) rootView;

      // The same root object is passed twice, once as rootView and once as
      // tmgsFilterOptsContainer.
      return new P4pTmgsFilterOptionsContainerDatesIssuesOptionsDeleteSmBinding((ConstraintLayout) rootView, p4pTmgsOptionsDeleteCancel, p4pTmgsOptionsDeleteConfirm, p4pTmgsOptionsDeleteSelectAll, tmgsFilterBtnDates, tmgsFilterBtnDelete, tmgsFilterBtnIssues, tmgsFilterBtnOptions, tmgsFilterOptsContainer);
    }
    // Resource name of the absent view; e.g. when only tmgsFilterBtnDelete is missing, the message
    // ends with that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
