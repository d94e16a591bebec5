/*
 * Binds R.layout.fragment_confirmation_dialog, whose ConstraintLayout root must contain one
 * required ImageView with id close_button. inflate builds the tree and passes it to bind, which
 * wraps the root and the button or throws.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentConfirmationDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView closeButton;

  private FragmentConfirmationDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView closeButton) {
    this.rootView = rootView;
    this.closeButton = closeButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConfirmationDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConfirmationDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here. Attaching by hand keeps the returned root the layout's own
    // root, and attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_confirmation_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConfirmationDialogBinding bind(@NonNull View rootView) {
    // Here the resource name is resolved inside the labeled block before breaking, because only
    // one id can be missing. The label and this local share a name without clashing, since Java
    // keeps labels in a separate namespace.
    String missingId;
    missingId: {
      ImageView closeButton = ViewBindings.findChildViewById(rootView, R.id.close_button);
      if (closeButton == null) {
        missingId = rootView.getResources().getResourceName(R.id.close_button);
        break missingId;
      }
      return new FragmentConfirmationDialogBinding((ConstraintLayout) rootView, closeButton);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
