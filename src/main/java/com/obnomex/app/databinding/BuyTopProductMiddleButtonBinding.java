/*
 * Gives typed access to the root FrameLayout and the four children of the
 * buy_top_product_middle_button layout: button text, info text, title text and progress bar. Its
 * fields and lookups match the top-product button binding, and only the inflated layout resource
 * differs. Either inflate overload leads to bind, which succeeds only when all four children are
 * present and the root is a FrameLayout.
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

public final class BuyTopProductMiddleButtonBinding implements ViewBinding {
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

  private BuyTopProductMiddleButtonBinding(@NonNull FrameLayout rootView,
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
  public static BuyTopProductMiddleButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BuyTopProductMiddleButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false but with the parent keeps the parent's layout
    // parameters; the view is added by hand below, so a true flag with a null parent fails on
    // addView.
    View root = inflater.inflate(R.layout.buy_top_product_middle_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BuyTopProductMiddleButtonBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its ID.
    int id;
    missingId: {
      // The same id variable is reused for each lookup, so after a break it holds the ID of the
      // child that failed, which the message below reports.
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

      // All four lookups succeeded at this point; the cast still throws ClassCastException if the
      // layout's root is not a FrameLayout.
      return new BuyTopProductMiddleButtonBinding((FrameLayout) rootView, buyButtonButton,
          buyButtonInfoTxt, buyButtonLoadingView, buyButtonTitleTxt);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing child surfaces as a NullPointerException whose text ends with the resource name of
    // that child.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
