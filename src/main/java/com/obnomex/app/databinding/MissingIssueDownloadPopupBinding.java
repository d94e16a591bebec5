/*
 * Binds the missing_issue_download_popup layout, whose root is a FrameLayout, to three typed
 * children: a Button, a ProgressBar and a TextView. Callers get an instance either from inflate,
 * which creates the views and forwards the root to bind, or from bind directly on an existing
 * view. bind looks the children up in a fixed order and stops at the first one it cannot find.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class MissingIssueDownloadPopupBinding implements ViewBinding {
  /**
   * Returned by getRoot; the cast in bind makes this a FrameLayout, and a root of another type
   * fails there with ClassCastException instead of the NullPointerException used for missing
   * children.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button missingIssueDownloadPopupDownloadCancelBtn;

  @NonNull
  public final ProgressBar missingIssueDownloadPopupDownloadProgressBar;

  @NonNull
  public final TextView missingIssueDownloadPopupRegionName;

  private MissingIssueDownloadPopupBinding(@NonNull FrameLayout rootView,
      @NonNull Button missingIssueDownloadPopupDownloadCancelBtn,
      @NonNull ProgressBar missingIssueDownloadPopupDownloadProgressBar,
      @NonNull TextView missingIssueDownloadPopupRegionName) {
    this.rootView = rootView;
    this.missingIssueDownloadPopupDownloadCancelBtn = missingIssueDownloadPopupDownloadCancelBtn;
    this.missingIssueDownloadPopupDownloadProgressBar = missingIssueDownloadPopupDownloadProgressBar;
    this.missingIssueDownloadPopupRegionName = missingIssueDownloadPopupRegionName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MissingIssueDownloadPopupBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent and no attaching: the root gets no layout parameters from a
    // container, and the caller must add it to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MissingIssueDownloadPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.missing_issue_download_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MissingIssueDownloadPopupBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookup order matters only for failures: if the button and the progress bar are both
      // absent, the exception names the button's id because the block is left at the first null.
      id = R.id.missingIssueDownloadPopupDownloadCancelBtn;
      Button missingIssueDownloadPopupDownloadCancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (missingIssueDownloadPopupDownloadCancelBtn == null) {
        break missingId;
      }

      id = R.id.missingIssueDownloadPopupDownloadProgressBar;
      ProgressBar missingIssueDownloadPopupDownloadProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (missingIssueDownloadPopupDownloadProgressBar == null) {
        break missingId;
      }

      id = R.id.missingIssueDownloadPopupRegionName;
      TextView missingIssueDownloadPopupRegionName = ViewBindings.findChildViewById(rootView, id);
      if (missingIssueDownloadPopupRegionName == null) {
        break missingId;
      }

      return new MissingIssueDownloadPopupBinding((FrameLayout) rootView,
          missingIssueDownloadPopupDownloadCancelBtn, missingIssueDownloadPopupDownloadProgressBar,
          missingIssueDownloadPopupRegionName);
    }
    // Reached only through a break, when id holds the id of the absent view; getResourceName turns
    // it into a readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
