/*
 * Binds the portrait advert item layout, exposing its image and name text alongside the
 * ConstraintLayout root. Both inflate overloads end in bind, so a binding exists only once every
 * required child was found. bind checks advert_image first and advert_name second. The first one
 * that is absent stops the search, and its resource name goes into the thrown
 * NullPointerException.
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

public final class ItemKioskAdvertPortraitBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView advertImage;

  @NonNull
  public final TextView advertName;

  private ItemKioskAdvertPortraitBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView advertImage, @NonNull TextView advertName) {
    this.rootView = rootView;
    this.advertImage = advertImage;
    this.advertName = advertName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemKioskAdvertPortraitBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params from, so the root has
    // none until a caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemKioskAdvertPortraitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_kiosk_advert_portrait, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemKioskAdvertPortraitBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id kept for the error.
    int id;
    missingId: {
      id = R.id.advert_image;
      ImageView advertImage = ViewBindings.findChildViewById(rootView, id);
      if (advertImage == null) {
        break missingId;
      }

      id = R.id.advert_name;
      TextView advertName = ViewBindings.findChildViewById(rootView, id);
      if (advertName == null) {
        break missingId;
      }

      return new ItemKioskAdvertPortraitBinding((ConstraintLayout) rootView, advertImage,
          advertName);
    }
    // For example, if advert_image is absent, id still holds R.id.advert_image and the message
    // ends with its full resource name, one ending in id/advert_image.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
