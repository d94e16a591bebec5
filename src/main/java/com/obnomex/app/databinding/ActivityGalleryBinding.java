/*
 * Inflates the gallery layout and gives typed access to its close button and container. bind
 * requires both views under the root. When one is absent, it throws with the resource name of the
 * first missing id. The root itself must be a RelativeLayout.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ActivityGalleryBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton galleryCloseBtn;

  @NonNull
  public final FrameLayout galleryContainer;

  private ActivityGalleryBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton galleryCloseBtn, @NonNull FrameLayout galleryContainer) {
    this.rootView = rootView;
    this.galleryCloseBtn = galleryCloseBtn;
    this.galleryContainer = galleryContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is attached by hand after inflating, so its layout params still come from the
    // parent; attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGalleryBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in order, and the first missing view breaks out, leaving its id in id for the
    // error below.
    missingId: {
      ImageButton galleryCloseBtn = ViewBindings.findChildViewById(rootView, id = R.id.galleryCloseBtn);
      if (galleryCloseBtn == null) {
        break missingId;
      }

      FrameLayout galleryContainer = ViewBindings.findChildViewById(rootView, id = R.id.galleryContainer);
      if (galleryContainer == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout root is not a RelativeLayout.
      return new ActivityGalleryBinding((RelativeLayout) rootView, galleryCloseBtn, galleryContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
