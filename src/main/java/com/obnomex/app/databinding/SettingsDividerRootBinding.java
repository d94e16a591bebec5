/*
 * Binds the settings_divider_root layout and exposes only its ConstraintLayout root. inflate
 * builds the view and hands it to bind. bind rejects null and casts the view, so a root of any
 * other type raises a ClassCastException.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.obnomex.app.R;

public final class SettingsDividerRootBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private SettingsDividerRootBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsDividerRootBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsDividerRootBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached during inflation, so the returned root is the layout's own ConstraintLayout.
    // The caller attaches it, or passes attachToParent true with a non-null parent.
    View root = inflater.inflate(R.layout.settings_divider_root, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsDividerRootBinding bind(@NonNull View rootView) {
    // An explicit null check is needed because the cast below would let null through and yield a
    // binding whose getRoot returns null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new SettingsDividerRootBinding((ConstraintLayout) rootView);
  }
}
