/*
 * Wraps the thumbnails layout, a ConstraintLayout root holding a RecyclerView and a nested
 * ConstraintLayout container. inflate builds the tree from the layout resource and passes its root
 * to bind. bind finds both children beneath the root, then builds the binding with them, so both
 * fields are non-null on success and an absent child raises an exception naming it.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class PdfReaderThumbsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView pdfReaderThumbRecyclerView;

  /**
   * Has the same type as the root but is a separate view, because the lookup in bind searches only
   * below the root and never matches the root itself.
   */
  @NonNull
  public final ConstraintLayout pdfReaderThumbsContainer;

  private PdfReaderThumbsBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView pdfReaderThumbRecyclerView,
      @NonNull ConstraintLayout pdfReaderThumbsContainer) {
    this.rootView = rootView;
    this.pdfReaderThumbRecyclerView = pdfReaderThumbRecyclerView;
    this.pdfReaderThumbsContainer = pdfReaderThumbsContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PdfReaderThumbsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PdfReaderThumbsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params for the root during inflation; the root is attached only
    // by the addView below, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.pdf_reader_thumbs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PdfReaderThumbsBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its ID.
    int id;
    missingId: {
      id = R.id.pdfReaderThumbRecyclerView;
      RecyclerView pdfReaderThumbRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (pdfReaderThumbRecyclerView == null) {
        break missingId;
      }

      // Even if the root carries this same ID, it is not returned here; only a descendant with
      // this ID satisfies the lookup.
      id = R.id.pdfReaderThumbsContainer;
      ConstraintLayout pdfReaderThumbsContainer = ViewBindings.findChildViewById(rootView, id);
      if (pdfReaderThumbsContainer == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view passed to bind is not a ConstraintLayout.
      return new PdfReaderThumbsBinding((ConstraintLayout) rootView, pdfReaderThumbRecyclerView,
          pdfReaderThumbsContainer);
    }
    // id holds the ID set just before the failed lookup, RecyclerView first and container second,
    // so the message names the first missing view in that order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
