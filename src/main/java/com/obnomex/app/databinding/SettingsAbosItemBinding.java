/*
 * Binds the settings_abos_item layout: a ConstraintLayout row with header, title and subtitle
 * text, a next arrow image and an included divider. inflate builds the tree and passes its root to
 * bind. bind resolves each child by ID and wraps the divider view in its own
 * SettingsDividerBinding. If any lookup fails, it throws naming the first missing ID.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class SettingsAbosItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView settingsAboHeader;

  @NonNull
  public final TextView settingsAboSubtitle;

  @NonNull
  public final TextView settingsAboTitle;

  @NonNull
  public final ImageView settingsArrowNext;

  /**
   * Exposed as a nested binding rather than a raw view; reach the divider's view through
   * settingsDivider.getRoot().
   */
  @NonNull
  public final SettingsDividerBinding settingsDivider;

  private SettingsAbosItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView settingsAboHeader, @NonNull TextView settingsAboSubtitle,
      @NonNull TextView settingsAboTitle, @NonNull ImageView settingsArrowNext,
      @NonNull SettingsDividerBinding settingsDivider) {
    this.rootView = rootView;
    this.settingsAboHeader = settingsAboHeader;
    this.settingsAboSubtitle = settingsAboSubtitle;
    this.settingsAboTitle = settingsAboTitle;
    this.settingsArrowNext = settingsArrowNext;
    this.settingsDivider = settingsDivider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsAbosItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsAbosItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so bind gets the row root, while parent only supplies layout
    // params. A true attachToParent with a null parent fails in addView.
    View root = inflater.inflate(R.layout.settings_abos_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsAbosItemBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it naming the view that was not found.
    missingId: {
      id = R.id.settings_abo_header;
      TextView settingsAboHeader = ViewBindings.findChildViewById(rootView, id);
      if (settingsAboHeader == null) {
        break missingId;
      }

      id = R.id.settings_abo_subtitle;
      TextView settingsAboSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsAboSubtitle == null) {
        break missingId;
      }

      id = R.id.settings_abo_title;
      TextView settingsAboTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsAboTitle == null) {
        break missingId;
      }

      id = R.id.settings_arrow_next;
      ImageView settingsArrowNext = ViewBindings.findChildViewById(rootView, id);
      if (settingsArrowNext == null) {
        break missingId;
      }

      id = R.id.settings_divider;
      View settingsDivider = ViewBindings.findChildViewById(rootView, id);
      if (settingsDivider == null) {
        break missingId;
      }
      // The view found under settings_divider becomes the root of the nested binding. That bind
      // casts it to ConstraintLayout, so the view must be a ConstraintLayout or a
      // ClassCastException follows.
      SettingsDividerBinding binding_settingsDivider = SettingsDividerBinding.bind(settingsDivider);

      return new SettingsAbosItemBinding((ConstraintLayout) rootView, settingsAboHeader,
          settingsAboSubtitle, settingsAboTitle, settingsArrowNext, binding_settingsDivider);
    }
    // Converts the failed ID to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
