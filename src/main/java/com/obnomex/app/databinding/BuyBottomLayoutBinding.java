/*
 * Binds the two buttons of the buy_bottom_layout layout, one for general terms and one for
 * privacy, to fields under a ConstraintLayout root. inflate creates the layout and bind looks the
 * buttons up, throwing if either is missing, so a built binding always holds both.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class BuyBottomLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buyGeneralTermsButton;

  @NonNull
  public final Button buyPrivacyButton;

  private BuyBottomLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button buyGeneralTermsButton, @NonNull Button buyPrivacyButton) {
    this.rootView = rootView;
    this.buyGeneralTermsButton = buyGeneralTermsButton;
    this.buyPrivacyButton = buyPrivacyButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BuyBottomLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null; the root is attached by addView, not by
   * the inflater, which only uses parent for layout parameters.
   */
  @NonNull
  public static BuyBottomLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.buy_bottom_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the general terms button first, so if both buttons are missing the error names that
   * one.
   */
  @NonNull
  public static BuyBottomLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing required view.
    int id;
    missingId: {
      id = R.id.buy_general_termsButton;
      Button buyGeneralTermsButton = ViewBindings.findChildViewById(rootView, id);
      if (buyGeneralTermsButton == null) {
        break missingId;
      }

      id = R.id.buy_privacyButton;
      Button buyPrivacyButton = ViewBindings.findChildViewById(rootView, id);
      if (buyPrivacyButton == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout root; a root of any other type throws
      // ClassCastException even after both buttons were found.
      return new BuyBottomLayoutBinding((ConstraintLayout) rootView, buyGeneralTermsButton,
          buyPrivacyButton);
    }
    // Only a break reaches here, with id set to the missing button's ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
