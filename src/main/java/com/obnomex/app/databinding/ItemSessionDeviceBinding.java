/*
 * Wraps the item_session_device layout: a ConstraintLayout root with a delete ImageView, a
 * description TextView and a device ImageView. Callers inflate or pass an existing root to bind,
 * which resolves the three children once and keeps them in final fields for the holder's lifetime.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ItemSessionDeviceBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView sessionDeleteButton;

  @NonNull
  public final TextView sessionDeviceDescription;

  @NonNull
  public final ImageView sessionDeviceImage;

  /**
   * Private, so bind is the only way to obtain an instance and every field has passed its null
   * check.
   */
  private ItemSessionDeviceBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView sessionDeleteButton, @NonNull TextView sessionDeviceDescription,
      @NonNull ImageView sessionDeviceImage) {
    this.rootView = rootView;
    this.sessionDeleteButton = sessionDeleteButton;
    this.sessionDeviceDescription = sessionDeviceDescription;
    this.sessionDeviceImage = sessionDeviceImage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSessionDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout attributes are not turned into layout parameters until
    // it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSessionDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_session_device, parent, false);
    if (attachToParent) {
      // Only reached when attachToParent is true; a null parent then throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSessionDeviceBinding bind(@NonNull View rootView) {
    // On a missing view, id still holds the ID that was looked up last.
    int id;
    // Lookups run in field order: delete button, description, image. id tracks the current one so
    // the failure path can report it.
    missingId: {
      id = R.id.session_delete_button;
      ImageView sessionDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (sessionDeleteButton == null) {
        break missingId;
      }

      id = R.id.session_device_description;
      TextView sessionDeviceDescription = ViewBindings.findChildViewById(rootView, id);
      if (sessionDeviceDescription == null) {
        break missingId;
      }

      id = R.id.session_device_image;
      ImageView sessionDeviceImage = ViewBindings.findChildViewById(rootView, id);
      if (sessionDeviceImage == null) {
        break missingId;
      }

      return new ItemSessionDeviceBinding((ConstraintLayout) rootView, sessionDeleteButton,
          sessionDeviceDescription, sessionDeviceImage);
    }
    // Converts the integer ID to the resource's declared name so the message identifies which
    // layout child is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
