/*
 * Wraps the item_library_group layout: a ConstraintLayout root holding one required TextView,
 * exposed as libGroupsFilterTextView. The inflate overloads create the views and hand the root to
 * bind, which finds the text view or throws a NullPointerException naming its ID.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ItemLibraryGroupBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView libGroupsFilterTextView;

  private ItemLibraryGroupBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView libGroupsFilterTextView) {
    this.rootView = rootView;
    this.libGroupsFilterTextView = libGroupsFilterTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLibraryGroupBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the view is created detached and without a container's
    // layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLibraryGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_library_group, parent, false);
    // Attaching happens only here; with attachToParent true the parent must be non-null or addView
    // throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLibraryGroupBinding bind(@NonNull View rootView) {
    // On a missing view, id still holds the ID that was looked up last.
    int id;
    // With a single lookup, a break from this block always means libGroupsFilterTextView was not
    // found, and id holds its ID.
    missingId: {
      id = R.id.libGroupsFilterTextView;
      TextView libGroupsFilterTextView = ViewBindings.findChildViewById(rootView, id);
      if (libGroupsFilterTextView == null) {
        break missingId;
      }

      return new ItemLibraryGroupBinding((ConstraintLayout) rootView, libGroupsFilterTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
