/*
 * Wraps the item_session_offer layout, whose root is a single TextView with no child lookups, so
 * the holder exposes only getRoot(). Both inflate overloads end in bind, which just checks and
 * casts the root.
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

public final class ItemSessionOfferBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ItemSessionOfferBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSessionOfferBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSessionOfferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_session_offer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSessionOfferBinding bind(@NonNull View rootView) {
    // Annotations are not enforced at run time, so a null root is reported here by name instead of
    // producing a holder with a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any root that is not a TextView throws ClassCastException.
    TextView rootView2 = (TextView) rootView;

    return new ItemSessionOfferBinding(rootView2);
  }
}
