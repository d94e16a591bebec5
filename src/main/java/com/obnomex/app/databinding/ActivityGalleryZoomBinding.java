/*
 * Inflates the zoomable gallery layout and exposes its close button, container and share button.
 * bind checks the three views in that order under the root and stops at the first one missing,
 * throwing an exception that names it. Otherwise it wraps all three together with the
 * RelativeLayout root.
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

public final class ActivityGalleryZoomBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton galleryCloseBtn;

  @NonNull
  public final FrameLayout galleryContainer;

  @NonNull
  public final ImageButton galleryShareBtn;

  private ActivityGalleryZoomBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton galleryCloseBtn, @NonNull FrameLayout galleryContainer,
      @NonNull ImageButton galleryShareBtn) {
    this.rootView = rootView;
    this.galleryCloseBtn = galleryCloseBtn;
    this.galleryContainer = galleryContainer;
    this.galleryShareBtn = galleryShareBtn;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGalleryZoomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGalleryZoomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching happens by hand after inflating, so layout params still come from parent; a true
    // flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_gallery_zoom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGalleryZoomBinding bind(@NonNull View rootView) {
    int id;
    // A break from here skips the constructor, and id then still holds the id of the view just
    // looked up.
    missingId: {
      ImageButton galleryCloseBtn = ViewBindings.findChildViewById(rootView, id = R.id.galleryCloseBtn);
      if (galleryCloseBtn == null) {
        break missingId;
      }

      FrameLayout galleryContainer = ViewBindings.findChildViewById(rootView, id = R.id.galleryContainer);
      if (galleryContainer == null) {
        break missingId;
      }

      // The share button is required too, so a layout without it fails here even after the close
      // button and container were found.
      ImageButton galleryShareBtn = ViewBindings.findChildViewById(rootView, id = R.id.galleryShareBtn);
      if (galleryShareBtn == null) {
        break missingId;
      }

      return new ActivityGalleryZoomBinding((RelativeLayout) rootView, galleryCloseBtn,
          galleryContainer, galleryShareBtn);
    }
    // The message carries the full resource name, ending in id/galleryShareBtn when the share
    // button is the one missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
