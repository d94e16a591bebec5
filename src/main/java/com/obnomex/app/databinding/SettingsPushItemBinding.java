/*
 * Binds the settings_push_item layout, a FrameLayout holding one SwitchCompat. inflate creates the
 * tree and passes its root to bind. bind looks up the switch by ID and throws a
 * NullPointerException naming that ID if it is absent.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class SettingsPushItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final SwitchCompat settingsPushItemSwitch;

  private SettingsPushItemBinding(@NonNull FrameLayout rootView,
      @NonNull SwitchCompat settingsPushItemSwitch) {
    this.rootView = rootView;
    this.settingsPushItemSwitch = settingsPushItemSwitch;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsPushItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsPushItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater. The root is added to parent afterwards, only
    // when requested, so parent must be non-null in that case.
    View root = inflater.inflate(R.layout.settings_push_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsPushItemBinding bind(@NonNull View rootView) {
    int id;
    // With a single required view, the labeled block has one exit: either the switch is found and
    // the binding returned, or control falls through to the error below.
    missingId: {
      id = R.id.settings_push_item_switch;
      // The lookup result is checked against SwitchCompat on assignment, so a different widget
      // type under this ID fails with a ClassCastException here rather than returning null.
      SwitchCompat settingsPushItemSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settingsPushItemSwitch == null) {
        break missingId;
      }

      return new SettingsPushItemBinding((FrameLayout) rootView, settingsPushItemSwitch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
