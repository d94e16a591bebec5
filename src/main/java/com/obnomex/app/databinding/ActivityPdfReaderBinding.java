/*
 * Inflates the PDF reader layout and gives typed access to its cut-mode overlay, loading
 * indicator, overlay container, included toolbar, thumbnail strip, PPD bar and view pager. bind
 * looks each child up by id under the ConstraintLayout root, in field order, and all of them are
 * required. The three included layouts are wrapped in their own binding objects, but only after
 * their root view has been found. The root doubles as pdfReaderView, and the first id that cannot
 * be found is reported in a NullPointerException.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;
import com.obnomex.util.gui.FixedViewPager;

public final class ActivityPdfReaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Held as a plain View, so its concrete class is not constrained here.
   */
  @NonNull
  public final View pdfReaderCutModeOverlay;

  @NonNull
  public final PdfReaderPpdBarLayoutBinding pdfReaderInclPPDBar;

  @NonNull
  public final ProgressBar pdfReaderLoading;

  @NonNull
  public final FrameLayout pdfReaderOverlayViewContainer;

  @NonNull
  public final PdfReaderToolbarBinding pdfReaderOverlayViewTopBar;

  @NonNull
  public final PdfReaderThumbsBinding pdfReaderThumbs;

  @NonNull
  public final ConstraintLayout pdfReaderView;

  @NonNull
  public final FixedViewPager pdfViewPager;

  /**
   * Private, so instances come only from bind, which passes a non-null value for every argument.
   */
  private ActivityPdfReaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull View pdfReaderCutModeOverlay,
      @NonNull PdfReaderPpdBarLayoutBinding pdfReaderInclPPDBar,
      @NonNull ProgressBar pdfReaderLoading,
      @NonNull FrameLayout pdfReaderOverlayViewContainer,
      @NonNull PdfReaderToolbarBinding pdfReaderOverlayViewTopBar,
      @NonNull PdfReaderThumbsBinding pdfReaderThumbs, @NonNull ConstraintLayout pdfReaderView,
      @NonNull FixedViewPager pdfViewPager) {
    this.rootView = rootView;
    this.pdfReaderCutModeOverlay = pdfReaderCutModeOverlay;
    this.pdfReaderInclPPDBar = pdfReaderInclPPDBar;
    this.pdfReaderLoading = pdfReaderLoading;
    this.pdfReaderOverlayViewContainer = pdfReaderOverlayViewContainer;
    this.pdfReaderOverlayViewTopBar = pdfReaderOverlayViewTopBar;
    this.pdfReaderThumbs = pdfReaderThumbs;
    this.pdfReaderView = pdfReaderView;
    this.pdfViewPager = pdfViewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPdfReaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPdfReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is added to parent by hand after inflating, so layout params come from parent; true
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_pdf_reader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPdfReaderBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this labeled block is the only way to reach the error path, and id then
    // holds the id that failed.
    missingId: {
      View pdfReaderCutModeOverlay = ViewBindings.findChildViewById(rootView, id = R.id.pdfReaderCutModeOverlay);
      if (pdfReaderCutModeOverlay == null) {
        break missingId;
      }

      View pdfReaderInclPPDBar = ViewBindings.findChildViewById(rootView, id = R.id.pdfReaderInclPPDBar);
      if (pdfReaderInclPPDBar == null) {
        break missingId;
      }
      // Included layouts are found as plain views and then bound, so their own fields are reached
      // through their binding class.
      PdfReaderPpdBarLayoutBinding pdfReaderInclPPDBarBinding = PdfReaderPpdBarLayoutBinding.bind(pdfReaderInclPPDBar);

      ProgressBar pdfReaderLoading = ViewBindings.findChildViewById(rootView, id = R.id.pdfReaderLoading);
      if (pdfReaderLoading == null) {
        break missingId;
      }

      FrameLayout pdfReaderOverlayViewContainer = ViewBindings.findChildViewById(rootView, id = R.id.pdfReaderOverlayViewContainer);
      if (pdfReaderOverlayViewContainer == null) {
        break missingId;
      }

      View pdfReaderOverlayViewTopBar = ViewBindings.findChildViewById(rootView, id = R.id.pdfReaderOverlayViewTopBar);
      if (pdfReaderOverlayViewTopBar == null) {
        break missingId;
      }
      PdfReaderToolbarBinding pdfReaderOverlayViewTopBarBinding = PdfReaderToolbarBinding.bind(pdfReaderOverlayViewTopBar);

      View pdfReaderThumbs = ViewBindings.findChildViewById(rootView, id = R.id.pdfReaderThumbs);
      if (pdfReaderThumbs == null) {
        break missingId;
      }
      PdfReaderThumbsBinding pdfReaderThumbsBinding = PdfReaderThumbsBinding.bind(pdfReaderThumbs);

      // Taken straight from the root between lookups, so it cannot be missing and has no check,
      // but the cast fails if the root is not a ConstraintLayout.
      ConstraintLayout pdfReaderView = (ConstraintLayout) rootView;

      FixedViewPager pdfViewPager = ViewBindings.findChildViewById(rootView, id = R.id.pdfViewPager);
      if (pdfViewPager == null) {
        break missingId;
      }

      // The root is passed twice, as rootView and as pdfReaderView, so both fields refer to the
      // same object.
      return new ActivityPdfReaderBinding((ConstraintLayout) rootView, pdfReaderCutModeOverlay,
          pdfReaderInclPPDBarBinding, pdfReaderLoading, pdfReaderOverlayViewContainer,
          pdfReaderOverlayViewTopBarBinding, pdfReaderThumbsBinding, pdfReaderView, pdfViewPager);
    }
    // For example, a layout without the view pager ends here with id equal to R.id.pdfViewPager,
    // after all earlier lookups succeeded.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
