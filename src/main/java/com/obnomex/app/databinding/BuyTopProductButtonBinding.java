/*
 * Holds typed references to the root and four children of the buy_top_product_button layout: a
 * button text, an info text, a title text and a progress bar. The inflate overloads build the view
 * tree and pass it to bind, which must find every child before it creates the holder. Unlike the
 * more-product binding, the root here is a FrameLayout and the extra buyButton_button child is
 * required.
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

public final class BuyTopProductButtonBinding implements ViewBinding {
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

  private BuyTopProductButtonBinding(@NonNull FrameLayout rootView,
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
  public static BuyTopProductButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BuyTopProductButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated with the parent but not attached, so the root gets the parent's layout
    // parameters while attachment stays under the flag; with the flag set, parent must not be
    // null.
    View root = inflater.inflate(R.layout.buy_top_product_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BuyTopProductButtonBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its ID.
    int id;
    missingId: {
      // The children are checked in a fixed order, so when several are absent the exception
      // reports buyButton_button before infoTxt, loadingView and titleTxt.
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

      // The cast requires the root view to be a FrameLayout; any other root type ends in
      // ClassCastException.
      return new BuyTopProductButtonBinding((FrameLayout) rootView, buyButtonButton, buyButtonInfoTxt,
          buyButtonLoadingView, buyButtonTitleTxt);
    }
    // The numeric ID of the absent child is turned into its resource name so the exception message
    // can be read without a lookup table.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
