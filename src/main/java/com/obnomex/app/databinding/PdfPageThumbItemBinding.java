/*
 * Wraps the page-thumbnail item layout and exposes its seven child views as fields. inflate builds
 * the tree from the layout resource, optionally adds it to a parent, and calls bind. bind looks up
 * each child beneath the ConstraintLayout root in a fixed order, stopping at the first absent one
 * and throwing with its resource name. Only bind calls the private constructor, so each field of a
 * returned binding is non-null.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.legacy.widget.Space;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class PdfPageThumbItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView pdfOThumbBookmark;

  @NonNull
  public final Space pdfOThumbBookmarkSpacer;

  @NonNull
  public final ImageView pdfOThumbDoublePageImage;

  @NonNull
  public final FrameLayout pdfOThumbLayout;

  @NonNull
  public final TextView pdfOThumbPageNoTextView;

  @NonNull
  public final ImageView pdfOThumbSinglePageImage;

  @NonNull
  public final TextView pdfThumbRessortTextView;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null; the views are stored as given, not copied.
   */
  private PdfPageThumbItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView pdfOThumbBookmark, @NonNull Space pdfOThumbBookmarkSpacer,
      @NonNull ImageView pdfOThumbDoublePageImage, @NonNull FrameLayout pdfOThumbLayout,
      @NonNull TextView pdfOThumbPageNoTextView, @NonNull ImageView pdfOThumbSinglePageImage,
      @NonNull TextView pdfThumbRessortTextView) {
    this.rootView = rootView;
    this.pdfOThumbBookmark = pdfOThumbBookmark;
    this.pdfOThumbBookmarkSpacer = pdfOThumbBookmarkSpacer;
    this.pdfOThumbDoublePageImage = pdfOThumbDoublePageImage;
    this.pdfOThumbLayout = pdfOThumbLayout;
    this.pdfOThumbPageNoTextView = pdfOThumbPageNoTextView;
    this.pdfOThumbSinglePageImage = pdfOThumbSinglePageImage;
    this.pdfThumbRessortTextView = pdfThumbRessortTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PdfPageThumbItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PdfPageThumbItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params for the root during inflation; attaching is left to
    // addView below. If attachToParent is true, parent must be non-null since it is dereferenced.
    View root = inflater.inflate(R.layout.pdf_page_thumb_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PdfPageThumbItemBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its ID.
    int id;
    // Lookups run in the order of the constructor parameters, bookmark through the ressort text
    // view, and id is set before each one; a layout missing both pdfOThumbLayout and
    // pdfThumbRessortTextView therefore reports only pdfOThumbLayout.
    missingId: {
      id = R.id.pdfOThumbBookmark;
      ImageView pdfOThumbBookmark = ViewBindings.findChildViewById(rootView, id);
      if (pdfOThumbBookmark == null) {
        break missingId;
      }

      // The declared type Space here comes from androidx.legacy.widget, so the view found under
      // this ID must be that class; a platform Space would fail the implicit cast in
      // findChildViewById's generic return.
      id = R.id.pdfOThumbBookmarkSpacer;
      Space pdfOThumbBookmarkSpacer = ViewBindings.findChildViewById(rootView, id);
      if (pdfOThumbBookmarkSpacer == null) {
        break missingId;
      }

      id = R.id.pdfOThumbDoublePageImage;
      ImageView pdfOThumbDoublePageImage = ViewBindings.findChildViewById(rootView, id);
      if (pdfOThumbDoublePageImage == null) {
        break missingId;
      }

      id = R.id.pdfOThumbLayout;
      FrameLayout pdfOThumbLayout = ViewBindings.findChildViewById(rootView, id);
      if (pdfOThumbLayout == null) {
        break missingId;
      }

      id = R.id.pdfOThumbPageNoTextView;
      TextView pdfOThumbPageNoTextView = ViewBindings.findChildViewById(rootView, id);
      if (pdfOThumbPageNoTextView == null) {
        break missingId;
      }

      id = R.id.pdfOThumbSinglePageImage;
      ImageView pdfOThumbSinglePageImage = ViewBindings.findChildViewById(rootView, id);
      if (pdfOThumbSinglePageImage == null) {
        break missingId;
      }

      // This is the final lookup, so reaching the constructor call below means all seven children
      // were found.
      id = R.id.pdfThumbRessortTextView;
      TextView pdfThumbRessortTextView = ViewBindings.findChildViewById(rootView, id);
      if (pdfThumbRessortTextView == null) {
        break missingId;
      }

      // The root itself is never matched by the lookups, and this cast throws ClassCastException
      // if it is not a ConstraintLayout.
      return new PdfPageThumbItemBinding((ConstraintLayout) rootView, pdfOThumbBookmark,
          pdfOThumbBookmarkSpacer, pdfOThumbDoublePageImage, pdfOThumbLayout,
          pdfOThumbPageNoTextView, pdfOThumbSinglePageImage, pdfThumbRessortTextView);
    }
    // getResourceName turns the integer ID into a package:id/entry string, so the message names
    // the view, for example ending in id/pdfOThumbPageNoTextView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
