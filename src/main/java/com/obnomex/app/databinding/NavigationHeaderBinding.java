/*
 * Gives typed access to the navigation_header layout: a ConstraintLayout root with two
 * clickable-named views, a FrameLayout title holder, a TextView title, a logo ImageView and a
 * shadow view. inflate creates the hierarchy and calls bind, and bind resolves all six children by
 * id before building the binding, so a returned instance has every field set. A missing child
 * aborts with a NullPointerException naming the first one not found.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class NavigationHeaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as plain View, so any widget class the layout uses under this id is accepted, but
   * callers get no widget-specific methods.
   */
  @NonNull
  public final View backButton;

  /**
   * Assigning the generic lookup result to a FrameLayout casts it, so a view of another class
   * under this id throws ClassCastException rather than counting as missing.
   */
  @NonNull
  public final FrameLayout layoutTitle;

  @NonNull
  public final ImageView navigationHeaderLogo;

  @NonNull
  public final View navigationHeaderShadow;

  @NonNull
  public final TextView navigationHeaderTitle;

  @NonNull
  public final ImageView settingsButton;

  private NavigationHeaderBinding(@NonNull ConstraintLayout rootView, @NonNull View backButton,
      @NonNull FrameLayout layoutTitle, @NonNull ImageView navigationHeaderLogo,
      @NonNull View navigationHeaderShadow, @NonNull TextView navigationHeaderTitle,
      @NonNull ImageView settingsButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.layoutTitle = layoutTitle;
    this.navigationHeaderLogo = navigationHeaderLogo;
    this.navigationHeaderShadow = navigationHeaderShadow;
    this.navigationHeaderTitle = navigationHeaderTitle;
    this.settingsButton = settingsButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavigationHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.navigation_header, parent, false);
    // Adds the root with the layout parameters derived from parent during inflation, so the result
    // matches inflating with attachToRoot true except for which view is returned.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavigationHeaderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Six lookups in a row, each resetting id first, so a failure reports the view that broke
      // the chain; e.g. with only settings_button absent, the first five succeed and the message
      // names settings_button.
      id = R.id.back_button;
      View backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.layout_title;
      FrameLayout layoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutTitle == null) {
        break missingId;
      }

      id = R.id.navigation_header_logo;
      ImageView navigationHeaderLogo = ViewBindings.findChildViewById(rootView, id);
      if (navigationHeaderLogo == null) {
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

      id = R.id.settings_button;
      ImageView settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      // Reached only when all six lookups returned non-null; the root cast happens last, after
      // every child was found.
      return new NavigationHeaderBinding((ConstraintLayout) rootView, backButton, layoutTitle,
          navigationHeaderLogo, navigationHeaderShadow, navigationHeaderTitle, settingsButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
