/*
 * Binds the gallery zoom page layout to typed view references. inflate builds the tree from
 * R.layout.gallery_zoom_page_fragment and passes its root to bind. bind finds the two text views,
 * the info container and the TouchPictureView by ID and stores them in final fields. bind can also
 * be called on a tree inflated elsewhere. Either way, the binding is created only after every
 * required view is found, so its public fields are non-null from then on.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;
import com.obnomex.app.gui.TouchPictureView;

public final class GalleryZoomPageFragmentBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the given root to RelativeLayout, so a root of any other type
   * fails with ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView galleryInfoDescription;

  @NonNull
  public final TextView galleryInfoNumber;

  @NonNull
  public final ConstraintLayout galleryPageInfoView;

  @NonNull
  public final TouchPictureView galleryPagePictureView;

  private GalleryZoomPageFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView galleryInfoDescription, @NonNull TextView galleryInfoNumber,
      @NonNull ConstraintLayout galleryPageInfoView,
      @NonNull TouchPictureView galleryPagePictureView) {
    this.rootView = rootView;
    this.galleryInfoDescription = galleryInfoDescription;
    this.galleryInfoNumber = galleryInfoNumber;
    this.galleryPageInfoView = galleryPageInfoView;
    this.galleryPagePictureView = galleryPagePictureView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GalleryZoomPageFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GalleryZoomPageFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout params fit it. Passing false keeps the
    // inflater from attaching the root; addView below does that when requested. attachToParent
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.gallery_zoom_page_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GalleryZoomPageFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first, so a missing view can be reported by name below.
    int id;
    // Lookups run in field order. The first null result breaks out of this block and skips the
    // constructor, so only that first missing ID is reported.
    missingId: {
      id = R.id.galleryInfoDescription;
      TextView galleryInfoDescription = ViewBindings.findChildViewById(rootView, id);
      if (galleryInfoDescription == null) {
        break missingId;
      }

      id = R.id.galleryInfoNumber;
      TextView galleryInfoNumber = ViewBindings.findChildViewById(rootView, id);
      if (galleryInfoNumber == null) {
        break missingId;
      }

      id = R.id.galleryPageInfoView;
      ConstraintLayout galleryPageInfoView = ViewBindings.findChildViewById(rootView, id);
      if (galleryPageInfoView == null) {
        break missingId;
      }

      id = R.id.galleryPagePictureView;
      TouchPictureView galleryPagePictureView = ViewBindings.findChildViewById(rootView, id);
      if (galleryPagePictureView == null) {
        break missingId;
      }

      return new GalleryZoomPageFragmentBinding((RelativeLayout) rootView, galleryInfoDescription,
          galleryInfoNumber, galleryPageInfoView, galleryPagePictureView);
    }
    // getResourceName turns the numeric ID into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
