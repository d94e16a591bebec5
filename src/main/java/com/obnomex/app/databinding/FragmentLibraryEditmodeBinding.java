/*
 * Binds R.layout.fragment_library_editmode, a CardView root holding six required Buttons, to typed
 * fields. inflate builds the tree and passes it to bind. bind looks the buttons up in a fixed
 * order and either returns a holder with all six or throws a NullPointerException naming the first
 * id it could not find.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentLibraryEditmodeBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * All six button fields are non-null once construction succeeds, because bind checks each one
   * before calling the constructor.
   */
  @NonNull
  public final Button libEditMode12MonthsIssue;

  @NonNull
  public final Button libEditMode1MonthIssue;

  @NonNull
  public final Button libEditMode3MonthsIssue;

  @NonNull
  public final Button libEditMode6MonthsIssue;

  @NonNull
  public final Button libEditModeAllIssue;

  @NonNull
  public final Button libEditModeSingleIssue;

  private FragmentLibraryEditmodeBinding(@NonNull CardView rootView,
      @NonNull Button libEditMode12MonthsIssue, @NonNull Button libEditMode1MonthIssue,
      @NonNull Button libEditMode3MonthsIssue, @NonNull Button libEditMode6MonthsIssue,
      @NonNull Button libEditModeAllIssue, @NonNull Button libEditModeSingleIssue) {
    this.rootView = rootView;
    this.libEditMode12MonthsIssue = libEditMode12MonthsIssue;
    this.libEditMode1MonthIssue = libEditMode1MonthIssue;
    this.libEditMode3MonthsIssue = libEditMode3MonthsIssue;
    this.libEditMode6MonthsIssue = libEditMode6MonthsIssue;
    this.libEditModeAllIssue = libEditModeAllIssue;
    this.libEditModeSingleIssue = libEditModeSingleIssue;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLibraryEditmodeBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, no container layout params are applied and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLibraryEditmodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching happens by hand after inflation so the binding wraps the CardView itself rather
    // than the parent; attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_library_editmode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLibraryEditmodeBinding bind(@NonNull View rootView) {
    // id tracks the lookup in progress. The order is libEditMode12MonthsIssue, 1Month, 3Months,
    // 6Months, All, then Single, so when several buttons are absent the message names the earliest
    // in that order.
    int id;
    missingId: {
      id = R.id.libEditMode12MonthsIssue;
      Button libEditMode12MonthsIssue = ViewBindings.findChildViewById(rootView, id);
      if (libEditMode12MonthsIssue == null) {
        break missingId;
      }

      id = R.id.libEditMode1MonthIssue;
      Button libEditMode1MonthIssue = ViewBindings.findChildViewById(rootView, id);
      if (libEditMode1MonthIssue == null) {
        break missingId;
      }

      id = R.id.libEditMode3MonthsIssue;
      Button libEditMode3MonthsIssue = ViewBindings.findChildViewById(rootView, id);
      if (libEditMode3MonthsIssue == null) {
        break missingId;
      }

      id = R.id.libEditMode6MonthsIssue;
      Button libEditMode6MonthsIssue = ViewBindings.findChildViewById(rootView, id);
      if (libEditMode6MonthsIssue == null) {
        break missingId;
      }

      id = R.id.libEditModeAllIssue;
      Button libEditModeAllIssue = ViewBindings.findChildViewById(rootView, id);
      if (libEditModeAllIssue == null) {
        break missingId;
      }

      id = R.id.libEditModeSingleIssue;
      Button libEditModeSingleIssue = ViewBindings.findChildViewById(rootView, id);
      if (libEditModeSingleIssue == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a CardView.
      return new FragmentLibraryEditmodeBinding((CardView) rootView, libEditMode12MonthsIssue,
          libEditMode1MonthIssue, libEditMode3MonthsIssue, libEditMode6MonthsIssue,
          libEditModeAllIssue, libEditModeSingleIssue);
    }
    // Example: with libEditMode3MonthsIssue and libEditModeSingleIssue both absent, the block
    // exits at the third lookup and the message names libEditMode3MonthsIssue.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
