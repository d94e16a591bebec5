/*
 * Binds a layout whose root is itself the AppCompatCheckBox, so rootView and itemIssueDate refer
 * to that one view. No child lookups happen: bind only rejects a null root and casts it, so it
 * cannot fail on a missing id the way the other bindings do.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewbinding.ViewBinding;

import com.obnomex.app.R;

public final class ItemKioskDateFilterBinding implements ViewBinding {
  @NonNull
  private final AppCompatCheckBox rootView;

  @NonNull
  public final AppCompatCheckBox itemIssueDate;

  private ItemKioskDateFilterBinding(@NonNull AppCompatCheckBox rootView,
      @NonNull AppCompatCheckBox itemIssueDate) {
    this.rootView = rootView;
    this.itemIssueDate = itemIssueDate;
  }

  @Override
  @NonNull
  public AppCompatCheckBox getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemKioskDateFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemKioskDateFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_kiosk_date_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemKioskDateFilterBinding bind(@NonNull View rootView) {
    // Without this check, casting null would succeed and the binding would hold null views despite
    // the NonNull fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not an AppCompatCheckBox throws ClassCastException here.
    AppCompatCheckBox itemIssueDate = (AppCompatCheckBox) rootView;

    return new ItemKioskDateFilterBinding((AppCompatCheckBox) rootView, itemIssueDate);
  }
}
