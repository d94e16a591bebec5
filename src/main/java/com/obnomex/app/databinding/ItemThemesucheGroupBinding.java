/*
 * Wraps the item_themesuche_group layout: a ConstraintLayout root holding one required TextView.
 * It uses the same view ID and field name, libGroupsFilterTextView, as ItemLibraryGroupBinding but
 * inflates its own layout, so the two holders are separate types bound to different layouts.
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

public final class ItemThemesucheGroupBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView libGroupsFilterTextView;

  private ItemThemesucheGroupBinding(@NonNull ConstraintLayout rootView,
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
  public static ItemThemesucheGroupBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so layout parameters are left for whoever adds the root later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemThemesucheGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_themesuche_group, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemThemesucheGroupBinding bind(@NonNull View rootView) {
    // On a missing view, id still holds the ID that was looked up last.
    int id;
    // The lookup searches below rootView; if it returns null, id still holds the
    // libGroupsFilterTextView ID for the message.
    missingId: {
      id = R.id.libGroupsFilterTextView;
      TextView libGroupsFilterTextView = ViewBindings.findChildViewById(rootView, id);
      if (libGroupsFilterTextView == null) {
        break missingId;
      }

      // A root of another type than ConstraintLayout throws ClassCastException.
      return new ItemThemesucheGroupBinding((ConstraintLayout) rootView, libGroupsFilterTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
