/*
 * Binds a gallery page layout: a RelativeLayout root holding a TouchPictureView and a nested
 * ConstraintLayout with three TextViews. inflate builds the layout and hands the root to bind.
 * bind requires all five child views and throws naming the first id it cannot find.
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

public final class GalleryPageFragmentBinding implements ViewBinding {
  /**
   * The tree's root, cast to RelativeLayout by bind, which fails with ClassCastException for a
   * root of any other type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView galleryInfoCredit;

  @NonNull
  public final TextView galleryInfoDescription;

  @NonNull
  public final TextView galleryInfoNumber;

  @NonNull
  public final ConstraintLayout galleryPageInfoView;

  @NonNull
  public final TouchPictureView galleryPagePictureView;

  /**
   * Reachable only from bind, which checks every view argument for null before calling it.
   */
  private GalleryPageFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView galleryInfoCredit, @NonNull TextView galleryInfoDescription,
      @NonNull TextView galleryInfoNumber, @NonNull ConstraintLayout galleryPageInfoView,
      @NonNull TouchPictureView galleryPagePictureView) {
    this.rootView = rootView;
    this.galleryInfoCredit = galleryInfoCredit;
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
  public static GalleryPageFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, leaving the root detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GalleryPageFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; the root joins parent only through the addView
    // below, and that needs a non-null parent.
    View root = inflater.inflate(R.layout.gallery_page_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GalleryPageFragmentBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id for the error below.
    int id;
    // Lookups run in field order, with id set first, so a break leaves id on the first missing
    // view; for example, a missing galleryInfoNumber stops the block before galleryPageInfoView
    // and galleryPagePictureView are looked up.
    missingId: {
      id = R.id.galleryInfoCredit;
      TextView galleryInfoCredit = ViewBindings.findChildViewById(rootView, id);
      if (galleryInfoCredit == null) {
        break missingId;
      }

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

      // Reached only when all five lookups found their views.
      return new GalleryPageFragmentBinding((RelativeLayout) rootView, galleryInfoCredit,
          galleryInfoDescription, galleryInfoNumber, galleryPageInfoView, galleryPagePictureView);
    }
    // The resource name of the missing id goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
