/*
 * Wraps the layout_faz_and_fas_options layout, binding only its LinearLayout root. No child views
 * are looked up, so bind cannot fail for a missing child. Both inflate overloads delegate to bind
 * once the tree exists.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obnomex.app.R;

public final class LayoutFazAndFasOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private LayoutFazAndFasOptionsBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFazAndFasOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the layout detached from any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutFazAndFasOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_faz_and_fas_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFazAndFasOptionsBinding bind(@NonNull View rootView) {
    // Rejects a null root explicitly, since @NonNull alone does not stop a null at run time.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a LinearLayout throws ClassCastException.
    LinearLayout rootView2 = (LinearLayout) rootView;

    return new LayoutFazAndFasOptionsBinding(rootView2);
  }
}
