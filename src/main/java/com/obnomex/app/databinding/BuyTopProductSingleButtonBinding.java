/*
 * Binds the buy_top_product_single_button layout: a FrameLayout root holding a button text, an
 * info text, a title text and a progress bar, each exposed as a final field. The inflate overloads
 * create the view tree and call bind, and bind refuses to build the holder unless every one of the
 * four children is found. Apart from the layout resource, its structure matches the middle-button
 * and top-button bindings.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class BuyTopProductSingleButtonBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView buyButtonButton;

  @NonNull
  public final TextView buyButtonInfoTxt;

  @NonNull
  public final ProgressBar buyButtonLoadingView;

  @NonNull
  public final TextView buyButtonTitleTxt;

  private BuyTopProductSingleButtonBinding(@NonNull FrameLayout rootView,
      @NonNull TextView buyButtonButton, @NonNull TextView buyButtonInfoTxt,
      @NonNull ProgressBar buyButtonLoadingView, @NonNull TextView buyButtonTitleTxt) {
    this.rootView = rootView;
    this.buyButtonButton = buyButtonButton;
    this.buyButtonInfoTxt = buyButtonInfoTxt;
    this.buyButtonLoadingView = buyButtonLoadingView;
    this.buyButtonTitleTxt = buyButtonTitleTxt;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BuyTopProductSingleButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BuyTopProductSingleButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters during inflation, but the view is added separately and
    // only when the flag is true; that case needs a non-null parent.
    View root = inflater.inflate(R.layout.buy_top_product_single_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BuyTopProductSingleButtonBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its ID.
    int id;
    missingId: {
      // Lookups run in declaration order and stop at the first absent child, whose ID then stays
      // in id for the error below.
      id = R.id.buyButton_button;
      TextView buyButtonButton = ViewBindings.findChildViewById(rootView, id);
      if (buyButtonButton == null) {
        break missingId;
      }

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

      // The root must be a FrameLayout for this cast to succeed; other root types throw
      // ClassCastException.
      return new BuyTopProductSingleButtonBinding((FrameLayout) rootView, buyButtonButton,
          buyButtonInfoTxt, buyButtonLoadingView, buyButtonTitleTxt);
    }
    // The resource name, not the raw integer, goes into the message so the failing child can be
    // identified from the log.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
