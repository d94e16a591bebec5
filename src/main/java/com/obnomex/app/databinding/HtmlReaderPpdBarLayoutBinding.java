/*
 * Binds the html_reader_ppd_bar_layout layout, whose root is a RelativeLayout, to its ProgressBar
 * and TextView. inflate creates the tree and hands its root to bind, which finds the progress bar
 * first, then the text view. It throws NullPointerException naming whichever id it misses first.
 * Both fields are public and final, so callers update the views through them directly.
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

public final class HtmlReaderPpdBarLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar ppdProgressBar;

  @NonNull
  public final TextView ppdProgressTextView;

  private HtmlReaderPpdBarLayoutBinding(@NonNull RelativeLayout rootView,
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
  public static HtmlReaderPpdBarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlReaderPpdBarLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent informs the root's layout params but does not receive the view until the optional
    // addView, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.html_reader_ppd_bar_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlReaderPpdBarLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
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

      // The root is cast after both lookups, so a wrong root type shows up as ClassCastException
      // only once both children have been found.
      return new HtmlReaderPpdBarLayoutBinding((RelativeLayout) rootView, ppdProgressBar,
          ppdProgressTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
