/*
 * Wraps the page-fragment layout, a RelativeLayout root holding a ProgressBar and a PdfView.
 * inflate builds the view tree from the layout resource and hands its root to bind. bind resolves
 * both children beneath the root and throws if either is absent, so every returned instance has
 * both fields non-null.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;
import com.obnomex.pdf.engine.PdfView;

public final class PdfPageFragmentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar pdfBgWorkProgressIndicator;

  @NonNull
  public final PdfView pdfView;

  private PdfPageFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar pdfBgWorkProgressIndicator, @NonNull PdfView pdfView) {
    this.rootView = rootView;
    this.pdfBgWorkProgressIndicator = pdfBgWorkProgressIndicator;
    this.pdfView = pdfView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PdfPageFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PdfPageFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent with attachToRoot false gives the root params from that parent
    // while keeping it detached until the optional addView below; a true attachToParent needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.pdf_page_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PdfPageFragmentBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its ID.
    int id;
    // The progress bar is looked up before the PdfView, and id is updated before each lookup, so a
    // break leaves id holding the ID of whichever of the two was found missing first.
    missingId: {
      id = R.id.pdfBgWorkProgressIndicator;
      ProgressBar pdfBgWorkProgressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (pdfBgWorkProgressIndicator == null) {
        break missingId;
      }

      id = R.id.pdfView;
      PdfView pdfView = ViewBindings.findChildViewById(rootView, id);
      if (pdfView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root passed in is not a RelativeLayout.
      return new PdfPageFragmentBinding((RelativeLayout) rootView, pdfBgWorkProgressIndicator,
          pdfView);
    }
    // The numeric ID is resolved to its resource name so the exception message reads like "Missing
    // required view with ID: <package>:id/pdfView".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
