/*
 * Binds the small variant of the library beilage item. It adds a covers_placeholder FrameLayout
 * and a covers_spacing Space to the cover, covers container and two labels under a
 * ConstraintLayout root. Both inflate overloads end in bind, so a binding exists only once all six
 * children are found. bind checks them in a fixed order and stops at the first absent id, whose
 * resource name goes into the thrown NullPointerException. Every field except the private root is
 * public and final, so callers read views straight from the binding.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ItemLibraryBeilageSmallBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView cover;

  @NonNull
  public final FrameLayout coversContainer;

  @NonNull
  public final FrameLayout coversPlaceholder;

  @NonNull
  public final Space coversSpacing;

  @NonNull
  public final TextView issueDate;

  @NonNull
  public final TextView updatedLabel;

  private ItemLibraryBeilageSmallBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView cover, @NonNull FrameLayout coversContainer,
      @NonNull FrameLayout coversPlaceholder, @NonNull Space coversSpacing,
      @NonNull TextView issueDate, @NonNull TextView updatedLabel) {
    this.rootView = rootView;
    this.cover = cover;
    this.coversContainer = coversContainer;
    this.coversPlaceholder = coversPlaceholder;
    this.coversSpacing = coversSpacing;
    this.issueDate = issueDate;
    this.updatedLabel = updatedLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLibraryBeilageSmallBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form inflates with no parent and never attaches, so the root has no parent
    // layout params until a caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLibraryBeilageSmallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is handled by addView below rather than by the inflater; a true value with a
    // null parent throws there.
    View root = inflater.inflate(R.layout.item_library_beilage_small, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLibraryBeilageSmallBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id kept for the error.
    int id;
    missingId: {
      id = R.id.cover;
      AppCompatImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.covers_container;
      FrameLayout coversContainer = ViewBindings.findChildViewById(rootView, id);
      if (coversContainer == null) {
        break missingId;
      }

      id = R.id.covers_placeholder;
      FrameLayout coversPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (coversPlaceholder == null) {
        break missingId;
      }

      // The lookup is typed as Space, so a covers_spacing view of another class fails with
      // ClassCastException rather than the missing-view error.
      id = R.id.covers_spacing;
      Space coversSpacing = ViewBindings.findChildViewById(rootView, id);
      if (coversSpacing == null) {
        break missingId;
      }

      id = R.id.issue_date;
      TextView issueDate = ViewBindings.findChildViewById(rootView, id);
      if (issueDate == null) {
        break missingId;
      }

      id = R.id.updatedLabel;
      TextView updatedLabel = ViewBindings.findChildViewById(rootView, id);
      if (updatedLabel == null) {
        break missingId;
      }

      // All six lookups passed by this point, so every field set by the constructor is non-null.
      return new ItemLibraryBeilageSmallBinding((ConstraintLayout) rootView, cover,
          coversContainer, coversPlaceholder, coversSpacing, issueDate, updatedLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
