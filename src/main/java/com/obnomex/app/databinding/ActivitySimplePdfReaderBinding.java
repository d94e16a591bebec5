/*
 * Wraps the PDF reader screen layout so callers get typed references to its views instead of
 * looking each one up. The inflate overloads build the view tree from
 * R.layout.activity_simple_pdf_reader and hand its root to bind. bind finds each required child by
 * id, wraps the included bar in its own binding, and builds the instance through the private
 * constructor. It fails fast with a NullPointerException naming the first id it cannot find, so
 * every view it looks up and stores is non-null.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;
import com.obnomex.util.gui.FixedViewPager;

public final class ActivitySimplePdfReaderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View headerShadow;

  @NonNull
  public final FrameLayout navigationBar;

  @NonNull
  public final ImageButton pdfCloseButton;

  @NonNull
  public final View pdfReaderCutModeOverlay;

  /**
   * Holds a child binding built over the included bar's view rather than the view itself, so the
   * bar's own children are reached through this object.
   */
  @NonNull
  public final PdfReaderPpdBarLayoutBinding pdfReaderInclPPDBar;

  @NonNull
  public final View pdfReaderOverlayViewContainer;

  @NonNull
  public final ProgressBar pdfReaderProgressBar;

  /**
   * Refers to the same object as rootView, because bind passes the root for both arguments.
   */
  @NonNull
  public final RelativeLayout pdfReaderView;

  @NonNull
  public final FixedViewPager pdfViewPager;

  private ActivitySimplePdfReaderBinding(@NonNull RelativeLayout rootView,
      @NonNull View headerShadow, @NonNull FrameLayout navigationBar,
      @NonNull ImageButton pdfCloseButton, @NonNull View pdfReaderCutModeOverlay,
      @NonNull PdfReaderPpdBarLayoutBinding pdfReaderInclPPDBar,
      @NonNull View pdfReaderOverlayViewContainer, @NonNull ProgressBar pdfReaderProgressBar,
      @NonNull RelativeLayout pdfReaderView, @NonNull FixedViewPager pdfViewPager) {
    this.rootView = rootView;
    this.headerShadow = headerShadow;
    this.navigationBar = navigationBar;
    this.pdfCloseButton = pdfCloseButton;
    this.pdfReaderCutModeOverlay = pdfReaderCutModeOverlay;
    this.pdfReaderInclPPDBar = pdfReaderInclPPDBar;
    this.pdfReaderOverlayViewContainer = pdfReaderOverlayViewContainer;
    this.pdfReaderProgressBar = pdfReaderProgressBar;
    this.pdfReaderView = pdfReaderView;
    this.pdfViewPager = pdfViewPager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySimplePdfReaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating detached with no parent; the caller must add getRoot() to a view
    // tree itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySimplePdfReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed even though attaching is deferred, so the root's layout parameters can
    // be resolved against it; attaching separately through addView means attachToParent true needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.activity_simple_pdf_reader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySimplePdfReaderBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break out of the labeled block it names
    // exactly the view that was missing.
    int id;
    missingId: {
      id = R.id.headerShadow;
      View headerShadow = ViewBindings.findChildViewById(rootView, id);
      if (headerShadow == null) {
        break missingId;
      }

      id = R.id.navigationBar;
      FrameLayout navigationBar = ViewBindings.findChildViewById(rootView, id);
      if (navigationBar == null) {
        break missingId;
      }

      id = R.id.pdfCloseButton;
      ImageButton pdfCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (pdfCloseButton == null) {
        break missingId;
      }

      id = R.id.pdfReaderCutModeOverlay;
      View pdfReaderCutModeOverlay = ViewBindings.findChildViewById(rootView, id);
      if (pdfReaderCutModeOverlay == null) {
        break missingId;
      }

      id = R.id.pdfReaderInclPPDBar;
      View pdfReaderInclPPDBar = ViewBindings.findChildViewById(rootView, id);
      if (pdfReaderInclPPDBar == null) {
        break missingId;
      }
      // The included view is wrapped only after its null check, so the nested bind never receives
      // null.
      PdfReaderPpdBarLayoutBinding binding_pdfReaderInclPPDBar = PdfReaderPpdBarLayoutBinding.bind(pdfReaderInclPPDBar);

      id = R.id.pdfReaderOverlayViewContainer;
      View pdfReaderOverlayViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (pdfReaderOverlayViewContainer == null) {
        break missingId;
      }

      id = R.id.pdfReaderProgressBar;
      ProgressBar pdfReaderProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (pdfReaderProgressBar == null) {
        break missingId;
      }

      // The child lookup searches below the root and not the root itself, so pdfReaderView is
      // taken as the root cast directly; this cast and the one in the return need a RelativeLayout
      // root, or a ClassCastException follows.
      RelativeLayout pdfReaderView = (RelativeLayout) rootView;

      id = R.id.pdfViewPager;
      FixedViewPager pdfViewPager = ViewBindings.findChildViewById(rootView, id);
      if (pdfViewPager == null) {
        break missingId;
      }

      return new ActivitySimplePdfReaderBinding((RelativeLayout) rootView, headerShadow,
          navigationBar, pdfCloseButton, pdfReaderCutModeOverlay, binding_pdfReaderInclPPDBar,
          pdfReaderOverlayViewContainer, pdfReaderProgressBar, pdfReaderView, pdfViewPager);
    }
    // Example: if navigationBar is absent, id still equals R.id.navigationBar, and the message
    // ends with its full resource name in package:id/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
