/*
 * Binds the three TextViews of the fragment_alert_popup layout to fields under a FrameLayout root.
 * inflate creates the layout and passes its root to bind, which looks the views up in order and
 * throws a NullPointerException naming the first one missing. When all three are found, the
 * binding holds each of them as non-null.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentAlertPopupBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView closeRedBtn;

  @NonNull
  public final TextView loginConfirmationHeaderText;

  @NonNull
  public final TextView loginConfirmationText;

  /**
   * Called only from bind, after all three views have passed their null checks.
   */
  private FragmentAlertPopupBinding(@NonNull FrameLayout rootView, @NonNull TextView closeRedBtn,
      @NonNull TextView loginConfirmationHeaderText, @NonNull TextView loginConfirmationText) {
    this.rootView = rootView;
    this.closeRedBtn = closeRedBtn;
    this.loginConfirmationHeaderText = loginConfirmationHeaderText;
    this.loginConfirmationText = loginConfirmationText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAlertPopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, since addView is called on it; otherwise
   * the caller must attach getRoot() itself.
   */
  @NonNull
  public static FragmentAlertPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_alert_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Example: a layout lacking loginConfirmationText passes the first two checks and breaks on the
   * third, so the message names that ID.
   */
  @NonNull
  public static FragmentAlertPopupBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing required view.
    int id;
    missingId: {
      id = R.id.closeRedBtn;
      TextView closeRedBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeRedBtn == null) {
        break missingId;
      }

      id = R.id.loginConfirmationHeaderText;
      TextView loginConfirmationHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (loginConfirmationHeaderText == null) {
        break missingId;
      }

      id = R.id.loginConfirmationText;
      TextView loginConfirmationText = ViewBindings.findChildViewById(rootView, id);
      if (loginConfirmationText == null) {
        break missingId;
      }

      // rootView must be a FrameLayout for this cast to succeed; any other root type throws
      // ClassCastException.
      return new FragmentAlertPopupBinding((FrameLayout) rootView, closeRedBtn,
          loginConfirmationHeaderText, loginConfirmationText);
    }
    // Reached only through a break, with id set to the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
