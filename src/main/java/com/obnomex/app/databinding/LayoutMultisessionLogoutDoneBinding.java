/*
 * Wraps the layout_multisession_logout_done layout's root and its close button in one immutable
 * object. inflate builds the view tree and passes its root to bind, which requires the
 * close_button view and throws NullPointerException naming that id when it is absent.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class LayoutMultisessionLogoutDoneBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView closeButton;

  /**
   * Same object as rootView: bind takes it from the root, not from a lookup, so it can never be
   * the missing view.
   */
  @NonNull
  public final ConstraintLayout logoutDoneContainer;

  private LayoutMultisessionLogoutDoneBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView closeButton, @NonNull ConstraintLayout logoutDoneContainer) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.logoutDoneContainer = logoutDoneContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMultisessionLogoutDoneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMultisessionLogoutDoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the returned view the layout root; adding it to
    // parent afterwards gives the same attachment while letting bind receive the right view.
    View root = inflater.inflate(R.layout.layout_multisession_logout_done, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMultisessionLogoutDoneBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.close_button;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      // No lookup or null check here, so id still holds R.id.close_button; the failure path can
      // only ever report that id.
      ConstraintLayout logoutDoneContainer = (ConstraintLayout) rootView;

      return new LayoutMultisessionLogoutDoneBinding((ConstraintLayout) rootView, closeButton,
          logoutDoneContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
