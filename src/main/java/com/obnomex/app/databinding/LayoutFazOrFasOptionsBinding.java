/*
 * Holds typed references to the views of the layout_faz_or_fas_options layout. The inflate methods
 * create the view tree and hand its root to bind, which looks up the two required text views by id
 * and either wraps them with the root or throws.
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

public final class LayoutFazOrFasOptionsBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; bind casts the root to ConstraintLayout, so a root of another
   * type fails with ClassCastException rather than the missing-view exception.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView firstOption;

  @NonNull
  public final TextView subheader;

  private LayoutFazOrFasOptionsBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView firstOption, @NonNull TextView subheader) {
    this.rootView = rootView;
    this.firstOption = firstOption;
    this.subheader = subheader;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFazOrFasOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutFazOrFasOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed so the root gets layout parameters from it, but attaching is left to the
    // next step so that inflate returns the layout root itself, which bind needs, rather than the
    // parent.
    View root = inflater.inflate(R.layout.layout_faz_or_fas_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFazOrFasOptionsBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block, skipping the return, so the code after
    // the block runs only on failure.
    missingId: {
      // id is set before each lookup so that, on a break, the code below reports exactly the view
      // that was absent.
      id = R.id.first_option;
      TextView firstOption = ViewBindings.findChildViewById(rootView, id);
      if (firstOption == null) {
        break missingId;
      }

      id = R.id.subheader;
      TextView subheader = ViewBindings.findChildViewById(rootView, id);
      if (subheader == null) {
        break missingId;
      }

      return new LayoutFazOrFasOptionsBinding((ConstraintLayout) rootView, firstOption, subheader);
    }
    // Turns the failing id into its full resource name for the message, e.g. the name of
    // R.id.subheader when only that view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
