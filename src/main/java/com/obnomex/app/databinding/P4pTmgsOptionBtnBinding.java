/*
 * Wraps a layout whose root is a single AppCompatButton with no child views to look up. inflate
 * builds the view from the layout resource and bind wraps the root, so getRoot returns the button
 * itself.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.obnomex.app.R;

public final class P4pTmgsOptionBtnBinding implements ViewBinding {
  @NonNull
  private final AppCompatButton rootView;

  private P4pTmgsOptionBtnBinding(@NonNull AppCompatButton rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public AppCompatButton getRoot() {
    return rootView;
  }

  @NonNull
  public static P4pTmgsOptionBtnBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static P4pTmgsOptionBtnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; when attachToParent is true it must be non-null
    // because it is dereferenced.
    View root = inflater.inflate(R.layout.p4p_tmgs_option_btn, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static P4pTmgsOptionBtnBinding bind(@NonNull View rootView) {
    // A null root fails at once with a NullPointerException carrying the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the root is not an AppCompatButton.
    return new P4pTmgsOptionBtnBinding((AppCompatButton) rootView);
  }
}
