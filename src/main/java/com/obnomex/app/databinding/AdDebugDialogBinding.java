/*
 * Binds the ad debug dialog layout, exposing its three checkboxes and keyword field as typed,
 * non-null fields. inflate creates the view tree from R.layout.ad_debug_dialog and passes its root
 * to bind. bind looks up each child by id in a fixed order and constructs the binding only when
 * all four are found. A missing child stops the lookup and raises a NullPointerException naming
 * that id, and the root must be a LinearLayout for the final cast to succeed.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class AdDebugDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox AdDebugDialogAdDebugModeCheckbox;

  @NonNull
  public final CheckBox AdDebugDialogFileLogCheckbox;

  @NonNull
  public final CheckBox AdDebugDialogJSDebugModeCheckbox;

  @NonNull
  public final EditText AdDebugDialogKeywordEditText;

  private AdDebugDialogBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox AdDebugDialogAdDebugModeCheckbox,
      @NonNull CheckBox AdDebugDialogFileLogCheckbox,
      @NonNull CheckBox AdDebugDialogJSDebugModeCheckbox,
      @NonNull EditText AdDebugDialogKeywordEditText) {
    this.rootView = rootView;
    this.AdDebugDialogAdDebugModeCheckbox = AdDebugDialogAdDebugModeCheckbox;
    this.AdDebugDialogFileLogCheckbox = AdDebugDialogFileLogCheckbox;
    this.AdDebugDialogJSDebugModeCheckbox = AdDebugDialogJSDebugModeCheckbox;
    this.AdDebugDialogKeywordEditText = AdDebugDialogKeywordEditText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdDebugDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no parent-derived layout parameters and stays
    // detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdDebugDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below rather than the inflater; a true attachToParent with a
    // null parent fails there.
    View root = inflater.inflate(R.layout.ad_debug_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdDebugDialogBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup, so leaving the block by break leaves it pointing at
    // the view that was not found.
    missingId: {
      id = R.id.AdDebugDialog_AdDebugModeCheckbox;
      CheckBox AdDebugDialogAdDebugModeCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (AdDebugDialogAdDebugModeCheckbox == null) {
        break missingId;
      }

      id = R.id.AdDebugDialog_FileLogCheckbox;
      CheckBox AdDebugDialogFileLogCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (AdDebugDialogFileLogCheckbox == null) {
        break missingId;
      }

      id = R.id.AdDebugDialog_JSDebugModeCheckbox;
      CheckBox AdDebugDialogJSDebugModeCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (AdDebugDialogJSDebugModeCheckbox == null) {
        break missingId;
      }

      id = R.id.AdDebugDialog_KeywordEditText;
      EditText AdDebugDialogKeywordEditText = ViewBindings.findChildViewById(rootView, id);
      if (AdDebugDialogKeywordEditText == null) {
        break missingId;
      }

      return new AdDebugDialogBinding((LinearLayout) rootView, AdDebugDialogAdDebugModeCheckbox,
          AdDebugDialogFileLogCheckbox, AdDebugDialogJSDebugModeCheckbox,
          AdDebugDialogKeywordEditText);
    }
    // getResourceName turns the numeric id into its full package:id/entry name. For example, a
    // missing keyword field yields its entry name in the message, which identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
