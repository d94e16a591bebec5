/*
 * Binds the buy_top_layout views to fields under a ConstraintLayout root: a background image, two
 * ConstraintLayout Placeholders and a close button. inflate creates the layout and hands the root
 * to bind, which looks up each view by ID and throws on the first one missing. None of them is
 * optional, so every field is set on a built binding.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Placeholder;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class BuyTopLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A Placeholder rather than an ordinary view; the view with this ID must be of that class, or
   * the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final Placeholder buyBackgroundBottomMargin;

  @NonNull
  public final ImageView buyBackgroundImage;

  @NonNull
  public final Placeholder buyBackgroundLeftMargin;

  @NonNull
  public final ImageButton buyCloseButton;

  private BuyTopLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull Placeholder buyBackgroundBottomMargin, @NonNull ImageView buyBackgroundImage,
      @NonNull Placeholder buyBackgroundLeftMargin, @NonNull ImageButton buyCloseButton) {
    this.rootView = rootView;
    this.buyBackgroundBottomMargin = buyBackgroundBottomMargin;
    this.buyBackgroundImage = buyBackgroundImage;
    this.buyBackgroundLeftMargin = buyBackgroundLeftMargin;
    this.buyCloseButton = buyCloseButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BuyTopLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is inflated with parent for its layout parameters but is not attached by the
   * inflater; when attachToParent is true, parent must be non-null for addView.
   */
  @NonNull
  public static BuyTopLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.buy_top_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The checks run in this order: bottom margin, image, left margin, close button. Example: if
   * only buy_closeButton is absent, three lookups succeed, the fourth returns null, and the
   * exception names the close button's ID.
   */
  @NonNull
  public static BuyTopLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing required view.
    int id;
    missingId: {
      id = R.id.buy_backgroundBottomMargin;
      Placeholder buyBackgroundBottomMargin = ViewBindings.findChildViewById(rootView, id);
      if (buyBackgroundBottomMargin == null) {
        break missingId;
      }

      id = R.id.buy_backgroundImage;
      ImageView buyBackgroundImage = ViewBindings.findChildViewById(rootView, id);
      if (buyBackgroundImage == null) {
        break missingId;
      }

      id = R.id.buy_backgroundLeftMargin;
      Placeholder buyBackgroundLeftMargin = ViewBindings.findChildViewById(rootView, id);
      if (buyBackgroundLeftMargin == null) {
        break missingId;
      }

      id = R.id.buy_closeButton;
      ImageButton buyCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (buyCloseButton == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout root; a root of any other type throws
      // ClassCastException after all four views were found.
      return new BuyTopLayoutBinding((ConstraintLayout) rootView, buyBackgroundBottomMargin,
          buyBackgroundImage, buyBackgroundLeftMargin, buyCloseButton);
    }
    // id still holds the ID of the lookup that returned null, because each break follows its own
    // assignment.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
