/*
 * Binds the settings_divider layout, which exposes only its ConstraintLayout root and no child
 * views. bind performs no lookups, so it accepts any non-null view that is a ConstraintLayout.
 * SettingsAbosItemBinding uses it to wrap the divider inside its row, and inflate can also create
 * a standalone divider.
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

public final class SettingsDividerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private SettingsDividerBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsDividerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsDividerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is handled by hand after inflation, so the returned root is the divider itself
    // rather than the parent.
    View root = inflater.inflate(R.layout.settings_divider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsDividerBinding bind(@NonNull View rootView) {
    // With no child lookups, nothing else dereferences rootView, and a cast of null succeeds. This
    // check therefore makes a null argument fail here instead of producing a binding with a null
    // root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new SettingsDividerBinding((ConstraintLayout) rootView);
  }
}
