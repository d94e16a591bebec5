/*
 * Holds typed references to the views of the push-settings layout: two dividers bound through
 * SettingsDividerBinding, a notification switch, and a title TextView and RecyclerView each for
 * groups and for topics. inflate builds the view tree from R.layout.fragment_settings_push and
 * passes its root to bind. bind looks up every required view by id in a fixed order and either
 * returns a fully populated instance or throws, naming the first id it could not find. Callers
 * then use getRoot to place the tree and the public fields to reach the views.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

/**
 * Instances are created only through bind, so each public field refers to a view that was found
 * under the root at bind time, and the final fields are never reassigned.
 */
public final class FragmentSettingsPushBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final SettingsDividerBinding settingsDividerBottom;

  @NonNull
  public final SettingsDividerBinding settingsDividerTop;

  @NonNull
  public final RecyclerView settingsPushGroupsRecyclerview;

  @NonNull
  public final TextView settingsPushGroupsTitle;

  @NonNull
  public final SwitchCompat settingsPushNotification;

  @NonNull
  public final LinearLayout settingsPushTopics;

  @NonNull
  public final RecyclerView settingsPushTopicsRecyclerview;

  @NonNull
  public final TextView settingsPushTopicsTitle;

  /**
   * Private; bind is the only caller and passes the views in the same order as these parameters.
   */
  private FragmentSettingsPushBinding(@NonNull NestedScrollView rootView,
      @NonNull SettingsDividerBinding settingsDividerBottom,
      @NonNull SettingsDividerBinding settingsDividerTop,
      @NonNull RecyclerView settingsPushGroupsRecyclerview,
      @NonNull TextView settingsPushGroupsTitle, @NonNull SwitchCompat settingsPushNotification,
      @NonNull LinearLayout settingsPushTopics,
      @NonNull RecyclerView settingsPushTopicsRecyclerview,
      @NonNull TextView settingsPushTopicsTitle) {
    this.rootView = rootView;
    this.settingsDividerBottom = settingsDividerBottom;
    this.settingsDividerTop = settingsDividerTop;
    this.settingsPushGroupsRecyclerview = settingsPushGroupsRecyclerview;
    this.settingsPushGroupsTitle = settingsPushGroupsTitle;
    this.settingsPushNotification = settingsPushNotification;
    this.settingsPushTopics = settingsPushTopics;
    this.settingsPushTopicsRecyclerview = settingsPushTopicsRecyclerview;
    this.settingsPushTopicsTitle = settingsPushTopicsTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsPushBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build the root's layout parameters from,
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsPushBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout parameters suited to it, and attaching is
    // left to the next step; callers that pass true must also pass a non-null parent, since
    // addView is called on it.
    View root = inflater.inflate(R.layout.fragment_settings_push, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsPushBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.settings_divider_bottom;
      View settingsDividerBottom = ViewBindings.findChildViewById(rootView, id);
      if (settingsDividerBottom == null) {
        break missingId;
      }
      // The divider binding is built as soon as its view is found, before any later id is checked.
      SettingsDividerBinding binding_settingsDividerBottom = SettingsDividerBinding.bind(settingsDividerBottom);

      id = R.id.settings_divider_top;
      View settingsDividerTop = ViewBindings.findChildViewById(rootView, id);
      if (settingsDividerTop == null) {
        break missingId;
      }
      SettingsDividerBinding binding_settingsDividerTop = SettingsDividerBinding.bind(settingsDividerTop);

      id = R.id.settings_push_groups_recyclerview;
      RecyclerView settingsPushGroupsRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (settingsPushGroupsRecyclerview == null) {
        break missingId;
      }

      id = R.id.settings_push_groups_title;
      TextView settingsPushGroupsTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsPushGroupsTitle == null) {
        break missingId;
      }

      id = R.id.settings_push_notification;
      SwitchCompat settingsPushNotification = ViewBindings.findChildViewById(rootView, id);
      if (settingsPushNotification == null) {
        break missingId;
      }

      id = R.id.settings_push_topics;
      LinearLayout settingsPushTopics = ViewBindings.findChildViewById(rootView, id);
      if (settingsPushTopics == null) {
        break missingId;
      }

      id = R.id.settings_push_topics_recyclerview;
      RecyclerView settingsPushTopicsRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (settingsPushTopicsRecyclerview == null) {
        break missingId;
      }

      id = R.id.settings_push_topics_title;
      TextView settingsPushTopicsTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsPushTopicsTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a NestedScrollView; any other root class fails
      // here with ClassCastException even when every child was found.
      return new FragmentSettingsPushBinding((NestedScrollView) rootView,
          binding_settingsDividerBottom, binding_settingsDividerTop,
          settingsPushGroupsRecyclerview, settingsPushGroupsTitle, settingsPushNotification,
          settingsPushTopics, settingsPushTopicsRecyclerview, settingsPushTopicsTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break, with id still holding the lookup that failed; for example, a
    // layout without settings_push_topics yields a message ending in settings_push_topics, and the
    // topic views after it are never searched.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
