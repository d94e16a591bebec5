/*
 * Wraps the selectable list-item layout, a LinearLayout root holding a checkbox and a text view.
 * inflate builds the tree from the layout resource and passes its root to bind. bind finds both
 * children beneath the root before calling the private constructor, so a returned binding always
 * has both fields set, and a missing child ends in an exception naming it.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class P4pTmgsSelectableListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatCheckBox tmgsItemCheckbox;

  @NonNull
  public final TextView tmgsItemText;

  private P4pTmgsSelectableListItemBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatCheckBox tmgsItemCheckbox, @NonNull TextView tmgsItemText) {
    this.rootView = rootView;
    this.tmgsItemCheckbox = tmgsItemCheckbox;
    this.tmgsItemText = tmgsItemText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static P4pTmgsSelectableListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static P4pTmgsSelectableListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, is used only to build the root's layout params; attaching happens below
    // so bind receives the item root. Setting attachToParent with a null parent is not allowed,
    // since parent is dereferenced.
    View root = inflater.inflate(R.layout.p4p_tmgs_selectable_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static P4pTmgsSelectableListItemBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its ID.
    int id;
    // Checks the checkbox first and then the text, storing each ID in id before its lookup, so
    // after a break id identifies the first view that was absent.
    missingId: {
      id = R.id.tmgs_item_checkbox;
      AppCompatCheckBox tmgsItemCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (tmgsItemCheckbox == null) {
        break missingId;
      }

      id = R.id.tmgs_item_text;
      TextView tmgsItemText = ViewBindings.findChildViewById(rootView, id);
      if (tmgsItemText == null) {
        break missingId;
      }

      // The root must be a LinearLayout or the cast throws ClassCastException; the lookups above
      // search only below the root.
      return new P4pTmgsSelectableListItemBinding((LinearLayout) rootView, tmgsItemCheckbox,
          tmgsItemText);
    }
    // getResourceName gives the readable package:id/entry form used in the message, for example
    // ending in id/tmgs_item_text when only the text view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
