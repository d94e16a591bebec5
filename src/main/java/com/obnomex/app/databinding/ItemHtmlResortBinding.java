/*
 * Binds the item_html_resort layout, whose root is itself a TextView, so the one exposed view and
 * the root are the same object.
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

public final class ItemHtmlResortBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  /**
   * Same reference as rootView; no child lookup is involved.
   */
  @NonNull
  public final TextView resortItem;

  private ItemHtmlResortBinding(@NonNull TextView rootView, @NonNull TextView resortItem) {
    this.rootView = rootView;
    this.resortItem = resortItem;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHtmlResortBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHtmlResortBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_html_resort, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHtmlResortBinding bind(@NonNull View rootView) {
    // With no child ids to look up, there is no missing-id path; instead, a null root throws with
    // the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the inflated root is not a TextView.
    TextView resortItem = (TextView) rootView;

    return new ItemHtmlResortBinding((TextView) rootView, resortItem);
  }
}
