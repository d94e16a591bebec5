/*
 * Wraps the tree from R.layout.fragment_settings_appid, rooted in a ScrollView, in a holder of
 * eleven required children: two text views, an edit text, two linear layouts, four buttons and two
 * included separators, each wrapped in SettingsDividerBinding. Field names keep the capitalized
 * form of their IDs with the underscores dropped; for example, Settings_AppId_EditText becomes
 * SettingsAppIdEditText. Both inflate methods end in bind, which finds each child in a fixed
 * order, wraps the separators and builds the holder through the private constructor. The first
 * absent child becomes a NullPointerException, so no partly filled holder is ever returned.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentSettingsAppidBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * SettingsAppId and SettingsAppIdAppIdTextView are two distinct TextViews, bound from the IDs
   * Settings_AppId and Settings_AppId_AppIdTextView.
   */
  @NonNull
  public final TextView SettingsAppId;

  @NonNull
  public final TextView SettingsAppIdAppIdTextView;

  @NonNull
  public final LinearLayout SettingsAppIdBottomLayout;

  @NonNull
  public final EditText SettingsAppIdEditText;

  @NonNull
  public final LinearLayout SettingsAppIdMiddleLayout;

  /**
   * This field and SettingsAppIdTopSeparator are separate SettingsDividerBinding instances, one
   * for each included divider.
   */
  @NonNull
  public final SettingsDividerBinding SettingsAppIdMiddleSeparator;

  @NonNull
  public final Button SettingsAppIdRegisterButton;

  @NonNull
  public final Button SettingsAppIdSendEmailButton;

  @NonNull
  public final SettingsDividerBinding SettingsAppIdTopSeparator;

  @NonNull
  public final Button SettingsAppIdUnregisterAllButton;

  @NonNull
  public final Button SettingsAppIdUnregisterButton;

  /**
   * Parameters follow the field order, and bind passes arguments in the same order. Four Buttons,
   * two TextViews, two LinearLayouts and two SettingsDividerBinding share types, so swapping two
   * of the same type would compile but bind the wrong view.
   */
  private FragmentSettingsAppidBinding(@NonNull ScrollView rootView,
      @NonNull TextView SettingsAppId, @NonNull TextView SettingsAppIdAppIdTextView,
      @NonNull LinearLayout SettingsAppIdBottomLayout, @NonNull EditText SettingsAppIdEditText,
      @NonNull LinearLayout SettingsAppIdMiddleLayout,
      @NonNull SettingsDividerBinding SettingsAppIdMiddleSeparator,
      @NonNull Button SettingsAppIdRegisterButton, @NonNull Button SettingsAppIdSendEmailButton,
      @NonNull SettingsDividerBinding SettingsAppIdTopSeparator,
      @NonNull Button SettingsAppIdUnregisterAllButton,
      @NonNull Button SettingsAppIdUnregisterButton) {
    this.rootView = rootView;
    this.SettingsAppId = SettingsAppId;
    this.SettingsAppIdAppIdTextView = SettingsAppIdAppIdTextView;
    this.SettingsAppIdBottomLayout = SettingsAppIdBottomLayout;
    this.SettingsAppIdEditText = SettingsAppIdEditText;
    this.SettingsAppIdMiddleLayout = SettingsAppIdMiddleLayout;
    this.SettingsAppIdMiddleSeparator = SettingsAppIdMiddleSeparator;
    this.SettingsAppIdRegisterButton = SettingsAppIdRegisterButton;
    this.SettingsAppIdSendEmailButton = SettingsAppIdSendEmailButton;
    this.SettingsAppIdTopSeparator = SettingsAppIdTopSeparator;
    this.SettingsAppIdUnregisterAllButton = SettingsAppIdUnregisterAllButton;
    this.SettingsAppIdUnregisterButton = SettingsAppIdUnregisterButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsAppidBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root is inflated without layout parameters from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsAppidBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; addView below runs only when attachToParent is true, and that case
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_settings_appid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsAppidBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID reported in the exception below.
    int id;
    // Lookups run in alphabetical order of the ID names. For example, if Settings_AppId_EditText
    // is absent, the three lookups before it succeed, the break leaves id equal to
    // R.id.Settings_AppId_EditText, and the remaining seven lookups never run.
    missingId: {
      id = R.id.Settings_AppId;
      TextView SettingsAppId = ViewBindings.findChildViewById(rootView, id);
      if (SettingsAppId == null) {
        break missingId;
      }

      id = R.id.Settings_AppId_AppIdTextView;
      TextView SettingsAppIdAppIdTextView = ViewBindings.findChildViewById(rootView, id);
      if (SettingsAppIdAppIdTextView == null) {
        break missingId;
      }

      id = R.id.Settings_AppId_BottomLayout;
      LinearLayout SettingsAppIdBottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (SettingsAppIdBottomLayout == null) {
        break missingId;
      }

      id = R.id.Settings_AppId_EditText;
      EditText SettingsAppIdEditText = ViewBindings.findChildViewById(rootView, id);
      if (SettingsAppIdEditText == null) {
        break missingId;
      }

      id = R.id.Settings_AppId_MiddleLayout;
      LinearLayout SettingsAppIdMiddleLayout = ViewBindings.findChildViewById(rootView, id);
      if (SettingsAppIdMiddleLayout == null) {
        break missingId;
      }

      id = R.id.Settings_AppId_MiddleSeparator;
      // The separator is fetched as a plain View and wrapped by SettingsDividerBinding.bind right
      // after its null check; the same happens for the top separator further down.
      View SettingsAppIdMiddleSeparator = ViewBindings.findChildViewById(rootView, id);
      if (SettingsAppIdMiddleSeparator == null) {
        break missingId;
      }
      SettingsDividerBinding binding_SettingsAppIdMiddleSeparator = SettingsDividerBinding.bind(SettingsAppIdMiddleSeparator);

      id = R.id.Settings_AppId_RegisterButton;
      Button SettingsAppIdRegisterButton = ViewBindings.findChildViewById(rootView, id);
      if (SettingsAppIdRegisterButton == null) {
        break missingId;
      }

      id = R.id.Settings_AppId_SendEmailButton;
      Button SettingsAppIdSendEmailButton = ViewBindings.findChildViewById(rootView, id);
      if (SettingsAppIdSendEmailButton == null) {
        break missingId;
      }

      id = R.id.Settings_AppId_TopSeparator;
      View SettingsAppIdTopSeparator = ViewBindings.findChildViewById(rootView, id);
      if (SettingsAppIdTopSeparator == null) {
        break missingId;
      }
      SettingsDividerBinding binding_SettingsAppIdTopSeparator = SettingsDividerBinding.bind(SettingsAppIdTopSeparator);

      id = R.id.Settings_AppId_UnregisterAllButton;
      Button SettingsAppIdUnregisterAllButton = ViewBindings.findChildViewById(rootView, id);
      if (SettingsAppIdUnregisterAllButton == null) {
        break missingId;
      }

      id = R.id.Settings_AppId_UnregisterButton;
      Button SettingsAppIdUnregisterButton = ViewBindings.findChildViewById(rootView, id);
      if (SettingsAppIdUnregisterButton == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ScrollView; another root type fails here with a
      // ClassCastException.
      return new FragmentSettingsAppidBinding((ScrollView) rootView, SettingsAppId,
          SettingsAppIdAppIdTextView, SettingsAppIdBottomLayout, SettingsAppIdEditText,
          SettingsAppIdMiddleLayout, binding_SettingsAppIdMiddleSeparator, SettingsAppIdRegisterButton,
          SettingsAppIdSendEmailButton, binding_SettingsAppIdTopSeparator, SettingsAppIdUnregisterAllButton,
          SettingsAppIdUnregisterButton);
    }
    // On this failure path only, getResourceName turns the int ID back into its package:type/entry
    // name, so the message reads, for example, as ending in id/Settings_AppId_EditText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
