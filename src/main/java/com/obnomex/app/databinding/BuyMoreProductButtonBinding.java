/*
 * Wraps the views of the buy_more_product_button layout so callers reach its info text, title text
 * and progress bar as typed fields instead of looking them up by ID. Both inflate overloads create
 * the view tree and hand it to bind, which finds all three children and builds an immutable
 * holder; bind can also be called directly on a view inflated elsewhere.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class BuyMoreProductButtonBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which is what the ViewBinding interface
   * requires.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView buyButtonInfoTxt;

  @NonNull
  public final ProgressBar buyButtonLoadingView;

  @NonNull
  public final TextView buyButtonTitleTxt;

  private BuyMoreProductButtonBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView buyButtonInfoTxt, @NonNull ProgressBar buyButtonLoadingView,
      @NonNull TextView buyButtonTitleTxt) {
    this.rootView = rootView;
    this.buyButtonInfoTxt = buyButtonInfoTxt;
    this.buyButtonLoadingView = buyButtonLoadingView;
    this.buyButtonTitleTxt = buyButtonTitleTxt;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BuyMoreProductButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BuyMoreProductButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout parameters from it; attaching is a
    // separate step below, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.buy_more_product_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BuyMoreProductButtonBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.buyButton_infoTxt;
      TextView buyButtonInfoTxt = ViewBindings.findChildViewById(rootView, id);
      if (buyButtonInfoTxt == null) {
        break missingId;
      }

      id = R.id.buyButton_loadingView;
      ProgressBar buyButtonLoadingView = ViewBindings.findChildViewById(rootView, id);
      if (buyButtonLoadingView == null) {
        break missingId;
      }

      id = R.id.buyButton_titleTxt;
      TextView buyButtonTitleTxt = ViewBindings.findChildViewById(rootView, id);
      if (buyButtonTitleTxt == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, so binding a view whose root has another type throws
      // ClassCastException instead of returning.
      return new BuyMoreProductButtonBinding((ConstraintLayout) rootView, buyButtonInfoTxt,
          buyButtonLoadingView, buyButtonTitleTxt);
    }
    // getResourceName turns the numeric ID into its full resource name, so the message names the
    // child that the layout lacks rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
