/*
 * Wraps the inflated p4p_tmgs_item_empty_bookmarks layout. Both inflate overloads inflate it and
 * pass the root to bind, and getRoot returns that same view typed as a TextView.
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

/**
 * The layout's root is the text view itself, so there are no child views to look up and no
 * missing-ID error.
 */
public final class P4pTmgsItemEmptyBookmarksBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private P4pTmgsItemEmptyBookmarksBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static P4pTmgsItemEmptyBookmarksBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, no parent layout params are applied and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static P4pTmgsItemEmptyBookmarksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToParent false and added afterwards, so the returned root is the
    // layout's own view, not the parent. Passing true with a null parent throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.p4p_tmgs_item_empty_bookmarks, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static P4pTmgsItemEmptyBookmarksBinding bind(@NonNull View rootView) {
    // Explicit check for callers that pass null despite @NonNull, e.g. from Java.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the view passed to bind is not a TextView.
    return new P4pTmgsItemEmptyBookmarksBinding((TextView) rootView);
  }
}
