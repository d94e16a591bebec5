/*
 * Holds typed references to nine views of the fragment_settings_navigation layout, rooted in a
 * RelativeLayout. These are back, close and settings controls, a header logo, title, shadow and
 * right-hand frame, a top bar and a settings container. The inflate overloads build the tree and
 * pass its root to bind. bind finds the views by id in a fixed order and, if all are present,
 * passes them and the root to the private constructor. The first absent id ends the lookups and is
 * named in a NullPointerException.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentSettingsNavigationBinding implements ViewBinding {
  /**
   * bind casts the received root to RelativeLayout, so any other root type fails with a
   * ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Declared as a plain View, so only View methods such as click listeners and visibility are
   * available without a cast; navigationHeaderShadow is the same.
   */
  @NonNull
  public final View backButton;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final ImageView navigationHeaderLogo;

  @NonNull
  public final FrameLayout navigationHeaderRight;

  @NonNull
  public final View navigationHeaderShadow;

  @NonNull
  public final TextView navigationHeaderTitle;

  @NonNull
  public final FrameLayout navigationSettingsContainer;

  @NonNull
  public final ConstraintLayout searchNavigationTopBar;

  @NonNull
  public final ImageView settingsButton;

  /**
   * Called only from bind, after all nine lookups succeed.
   */
  private FragmentSettingsNavigationBinding(@NonNull RelativeLayout rootView,
      @NonNull View backButton, @NonNull ImageButton closeButton,
      @NonNull ImageView navigationHeaderLogo, @NonNull FrameLayout navigationHeaderRight,
      @NonNull View navigationHeaderShadow, @NonNull TextView navigationHeaderTitle,
      @NonNull FrameLayout navigationSettingsContainer,
      @NonNull ConstraintLayout searchNavigationTopBar, @NonNull ImageView settingsButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.closeButton = closeButton;
    this.navigationHeaderLogo = navigationHeaderLogo;
    this.navigationHeaderRight = navigationHeaderRight;
    this.navigationHeaderShadow = navigationHeaderShadow;
    this.navigationHeaderTitle = navigationHeaderTitle;
    this.navigationSettingsContainer = navigationSettingsContainer;
    this.searchNavigationTopBar = searchNavigationTopBar;
    this.settingsButton = settingsButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attaching, so the root has no parent-derived LayoutParams.
   */
  @NonNull
  public static FragmentSettingsNavigationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attached during inflation; the parent only supplies LayoutParams, and the explicit
    // addView attaches. A true attachToParent with a null parent throws a NullPointerException at
    // addView.
    View root = inflater.inflate(R.layout.fragment_settings_navigation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsNavigationBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // For example, if back_button and close_button are found but navigation_header_logo is absent,
    // id holds R.id.navigation_header_logo when the block is left, and the six later lookups are
    // skipped.
    missingId: {
      id = R.id.back_button;
      // Typed as View, so any view class with this id is accepted; the typed lookups below throw
      // ClassCastException if the found view is not of the local's class.
      View backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.close_button;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.navigation_header_logo;
      ImageView navigationHeaderLogo = ViewBindings.findChildViewById(rootView, id);
      if (navigationHeaderLogo == null) {
        break missingId;
      }

      id = R.id.navigation_header_right;
      FrameLayout navigationHeaderRight = ViewBindings.findChildViewById(rootView, id);
      if (navigationHeaderRight == null) {
        break missingId;
      }

      id = R.id.navigation_header_shadow;
      View navigationHeaderShadow = ViewBindings.findChildViewById(rootView, id);
      if (navigationHeaderShadow == null) {
        break missingId;
      }

      id = R.id.navigation_header_title;
      TextView navigationHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (navigationHeaderTitle == null) {
        break missingId;
      }

      id = R.id.navigation_settings_container;
      FrameLayout navigationSettingsContainer = ViewBindings.findChildViewById(rootView, id);
      if (navigationSettingsContainer == null) {
        break missingId;
      }

      id = R.id.search_navigation_top_bar;
      ConstraintLayout searchNavigationTopBar = ViewBindings.findChildViewById(rootView, id);
      if (searchNavigationTopBar == null) {
        break missingId;
      }

      id = R.id.settings_button;
      ImageView settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      // The RelativeLayout cast comes only after every child lookup has succeeded.
      return new FragmentSettingsNavigationBinding((RelativeLayout) rootView, backButton,
          closeButton, navigationHeaderLogo, navigationHeaderRight, navigationHeaderShadow,
          navigationHeaderTitle, navigationSettingsContainer, searchNavigationTopBar,
          settingsButton);
    }
    // getResourceName gives the id's full resource name for the message and throws
    // Resources.NotFoundException for an id these resources lack.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
