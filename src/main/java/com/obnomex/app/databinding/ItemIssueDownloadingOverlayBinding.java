/*
 * Binds the item_issue_downloading_overlay layout: a ConstraintLayout root with a close icon, a
 * progress bar and a progress text, all required. inflate produces the layout and passes it to
 * bind. bind fetches the three views in that order, throws on the first missing one, and then
 * casts the root.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ItemIssueDownloadingOverlayBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView progressText;

  private ItemIssueDownloadingOverlayBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView closeButton, @NonNull ProgressBar progressBar,
      @NonNull TextView progressText) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.progressBar = progressBar;
    this.progressText = progressText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemIssueDownloadingOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemIssueDownloadingOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only and the inflater never attaches, so bind always gets
    // the overlay root. attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.item_issue_downloading_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemIssueDownloadingOverlayBinding bind(@NonNull View rootView) {
    // id holds the required view currently looked up, so a missing one can be reported.
    int id;
    missingId: {
      id = R.id.close_button;
      // Null if no view below the root carries close_button; id keeps that value for the message.
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_text;
      TextView progressText = ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      // Runs only after all three views were found; a root other than a ConstraintLayout throws
      // ClassCastException.
      return new ItemIssueDownloadingOverlayBinding((ConstraintLayout) rootView, closeButton,
          progressBar, progressText);
    }
    // Throws a NullPointerException rather than returning null, so bind never returns a partial
    // binding.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
