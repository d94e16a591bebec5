/*
 * Wraps the layout for a progress bar with its text label under a RelativeLayout root. inflate
 * builds the tree from the layout resource and passes the root to bind. bind finds the ProgressBar
 * and TextView beneath the root and either returns a binding with both set or throws naming the
 * missing one.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class PdfReaderPpdBarLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar ppdProgressBar;

  @NonNull
  public final TextView ppdProgressTextView;

  private PdfReaderPpdBarLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar ppdProgressBar, @NonNull TextView ppdProgressTextView) {
    this.rootView = rootView;
    this.ppdProgressBar = ppdProgressBar;
    this.ppdProgressTextView = ppdProgressTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PdfReaderPpdBarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PdfReaderPpdBarLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with the parent only for layout params and attaches separately, so the root is
    // added to parent only when attachToParent is true; parent must then be non-null.
    View root = inflater.inflate(R.layout.pdf_reader_ppd_bar_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PdfReaderPpdBarLayoutBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its ID.
    int id;
    // ppdProgressBar is checked before ppdProgressTextView; because id is assigned before each
    // lookup, a break leaves it at the first absent view's ID, and a later absent view goes
    // unreported.
    missingId: {
      id = R.id.ppdProgressBar;
      ProgressBar ppdProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (ppdProgressBar == null) {
        break missingId;
      }

      id = R.id.ppdProgressTextView;
      TextView ppdProgressTextView = ViewBindings.findChildViewById(rootView, id);
      if (ppdProgressTextView == null) {
        break missingId;
      }

      // The root must be a RelativeLayout; any other root type makes this cast throw
      // ClassCastException.
      return new PdfReaderPpdBarLayoutBinding((RelativeLayout) rootView, ppdProgressBar,
          ppdProgressTextView);
    }
    // The message carries the resource name rather than the integer, for example "Missing required
    // view with ID: <package>:id/ppdProgressTextView".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
