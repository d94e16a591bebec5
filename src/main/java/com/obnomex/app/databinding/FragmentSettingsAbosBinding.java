/*
 * Wraps the tree from R.layout.fragment_settings_abos, rooted in a ConstraintLayout, in a holder
 * exposing a RecyclerView and an AppCompatButton. Both inflate methods end in bind, which requires
 * both children and otherwise throws a NullPointerException naming the first absent one.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentSettingsAbosBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView settingsAboRecyclerview;

  @NonNull
  public final AppCompatButton settingsRestorePurchase;

  private FragmentSettingsAbosBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView settingsAboRecyclerview,
      @NonNull AppCompatButton settingsRestorePurchase) {
    this.rootView = rootView;
    this.settingsAboRecyclerview = settingsAboRecyclerview;
    this.settingsRestorePurchase = settingsRestorePurchase;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsAbosBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root is inflated without layout parameters from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsAbosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation is always unattached; the add below happens only on request and then requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_settings_abos, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsAbosBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID reported in the exception below.
    int id;
    // The RecyclerView is checked first, so if both children are absent, id still holds
    // R.id.settings_abo_recyclerview at the break and the button is never looked up.
    missingId: {
      id = R.id.settings_abo_recyclerview;
      RecyclerView settingsAboRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (settingsAboRecyclerview == null) {
        break missingId;
      }

      id = R.id.settings_restore_purchase;
      AppCompatButton settingsRestorePurchase = ViewBindings.findChildViewById(rootView, id);
      if (settingsRestorePurchase == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ConstraintLayout; another type throws a
      // ClassCastException here.
      return new FragmentSettingsAbosBinding((ConstraintLayout) rootView, settingsAboRecyclerview,
          settingsRestorePurchase);
    }
    // getResourceName turns the failing int ID back into its package:type/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
