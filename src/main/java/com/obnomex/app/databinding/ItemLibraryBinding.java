/*
 * Turns the item_library layout into a holder whose fields point at its four required child views,
 * so callers reach them without repeated lookups. Both inflate overloads lead to bind. bind looks
 * each child up once, in a fixed order. It then either builds the holder or throws on the first
 * child it cannot find.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;
import com.obnomex.uilib.FitFolderImageView;

public final class ItemLibraryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FitFolderImageView cover;

  @NonNull
  public final FrameLayout coversContainer;

  @NonNull
  public final TextView issueDate;

  @NonNull
  public final TextView updatedLabel;

  private ItemLibraryBinding(@NonNull ConstraintLayout rootView, @NonNull FitFolderImageView cover,
      @NonNull FrameLayout coversContainer, @NonNull TextView issueDate,
      @NonNull TextView updatedLabel) {
    this.rootView = rootView;
    this.cover = cover;
    this.coversContainer = coversContainer;
    this.issueDate = issueDate;
    this.updatedLabel = updatedLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLibraryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root gets no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout parameters can be built for it. Attaching is
    // left to the next step, and attachToParent true with a null parent fails there with a
    // NullPointerException.
    View root = inflater.inflate(R.layout.item_library, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLibraryBinding bind(@NonNull View rootView) {
    // On a missing view, id still holds the ID that was looked up last.
    int id;
    // The order of the lookups decides which name the message reports. If several views are
    // absent, the one checked earliest is named, because the block is left at the first null.
    missingId: {
      id = R.id.cover;
      FitFolderImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.covers_container;
      FrameLayout coversContainer = ViewBindings.findChildViewById(rootView, id);
      if (coversContainer == null) {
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

      // The cast expects the layout root to be a ConstraintLayout; any other root type throws
      // ClassCastException here, after all four children were found.
      return new ItemLibraryBinding((ConstraintLayout) rootView, cover, coversContainer, issueDate,
          updatedLabel);
    }
    // Converts the integer ID to the resource's full name, so the exception text identifies the
    // missing child rather than showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
