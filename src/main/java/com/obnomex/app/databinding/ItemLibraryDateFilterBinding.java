/*
 * Wraps the item_library_date_filter layout, whose root is itself a TextView, so the holder
 * exposes that single view twice: as getRoot() and as itemIssueDate. Both inflate overloads end in
 * bind, which does no child lookup.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obnomex.app.R;

public final class ItemLibraryDateFilterBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView itemIssueDate;

  private ItemLibraryDateFilterBinding(@NonNull TextView rootView,
      @NonNull TextView itemIssueDate) {
    this.rootView = rootView;
    this.itemIssueDate = itemIssueDate;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLibraryDateFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLibraryDateFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_library_date_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLibraryDateFilterBinding bind(@NonNull View rootView) {
    // The @NonNull annotation is not checked at run time, so a null root is rejected here
    // explicitly with the parameter's name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // itemIssueDate and rootView are the same object; a root that is not a TextView throws
    // ClassCastException.
    TextView itemIssueDate = (TextView) rootView;

    return new ItemLibraryDateFilterBinding((TextView) rootView, itemIssueDate);
  }
}
