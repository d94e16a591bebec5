/*
 * Binds the magazine issue layout, whose FrameLayout root also serves as magazineCoversContainer.
 * bind needs two children: magazine_cover_container, and magazine_cover_progress, which is wrapped
 * in an ItemIssueDownloadingOverlayBinding. The first missing one stops binding with a
 * NullPointerException carrying its resource name. ItemKioskIssueBinding also binds this class for
 * its beilage_issue view, so a failure here surfaces through that binding's bind as well.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ItemKioskMagazineIssueBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ConstraintLayout magazineCoverContainer;

  @NonNull
  public final ItemIssueDownloadingOverlayBinding magazineCoverProgress;

  @NonNull
  public final FrameLayout magazineCoversContainer;

  private ItemKioskMagazineIssueBinding(@NonNull FrameLayout rootView,
      @NonNull ConstraintLayout magazineCoverContainer,
      @NonNull ItemIssueDownloadingOverlayBinding magazineCoverProgress,
      @NonNull FrameLayout magazineCoversContainer) {
    this.rootView = rootView;
    this.magazineCoverContainer = magazineCoverContainer;
    this.magazineCoverProgress = magazineCoverProgress;
    this.magazineCoversContainer = magazineCoversContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemKioskMagazineIssueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemKioskMagazineIssueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_kiosk_magazine_issue, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemKioskMagazineIssueBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id kept for the error.
    int id;
    missingId: {
      id = R.id.magazine_cover_container;
      ConstraintLayout magazineCoverContainer = ViewBindings.findChildViewById(rootView, id);
      if (magazineCoverContainer == null) {
        break missingId;
      }

      id = R.id.magazine_cover_progress;
      View magazineCoverProgress = ViewBindings.findChildViewById(rootView, id);
      if (magazineCoverProgress == null) {
        break missingId;
      }
      // The nested bind runs only after the view was found. Any exception it raises passes
      // straight up and does not go through the missingId path.
      ItemIssueDownloadingOverlayBinding binding_magazineCoverProgress = ItemIssueDownloadingOverlayBinding.bind(magazineCoverProgress);

      // This cast, and the root cast below, throw ClassCastException if the root is not a
      // FrameLayout.
      FrameLayout magazineCoversContainer = (FrameLayout) rootView;

      return new ItemKioskMagazineIssueBinding((FrameLayout) rootView, magazineCoverContainer,
          binding_magazineCoverProgress, magazineCoversContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
