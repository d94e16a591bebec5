/*
 * Binds R.layout.fragment_library to typed fields over a root typed only as View, so bind casts
 * nothing and accepts any root view. bind looks up eight required views and three optional ones
 * (libAppBar, libGroupsFilter, libTopDivider) in a fixed order. A missing required view raises a
 * NullPointerException naming its id, while a missing optional one leaves its field null. inflate
 * builds the tree and delegates to bind.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.app.R;

public final class FragmentLibraryBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * Null when the tree has no libAppBar; bind never checks it.
   */
  @Nullable
  public final AppBarLayout libAppBar;

  /**
   * Always the same object as the root, since bind passes rootView for this argument; no lookup by
   * id is made for it.
   */
  @NonNull
  public final View libCoordinator;

  @NonNull
  public final Button libEditBtn;

  @NonNull
  public final Button libEditCancelBtn;

  @NonNull
  public final Button libEditConfirmBtn;

  @NonNull
  public final RecyclerView libGrid;

  /**
   * Nullable like libAppBar and libTopDivider, so guard each use.
   */
  @Nullable
  public final FrameLayout libGroupsFilter;

  @NonNull
  public final LinearLayout libGroupsFilterContainer;

  @NonNull
  public final HorizontalScrollView libGroupsFilterScroll;

  @NonNull
  public final Button libSettingsBtn;

  @Nullable
  public final View libTopDivider;

  @NonNull
  public final Button libZeitraumBtn;

  private FragmentLibraryBinding(@NonNull View rootView, @Nullable AppBarLayout libAppBar,
      @NonNull View libCoordinator, @NonNull Button libEditBtn, @NonNull Button libEditCancelBtn,
      @NonNull Button libEditConfirmBtn, @NonNull RecyclerView libGrid,
      @Nullable FrameLayout libGroupsFilter, @NonNull LinearLayout libGroupsFilterContainer,
      @NonNull HorizontalScrollView libGroupsFilterScroll, @NonNull Button libSettingsBtn,
      @Nullable View libTopDivider, @NonNull Button libZeitraumBtn) {
    this.rootView = rootView;
    this.libAppBar = libAppBar;
    this.libCoordinator = libCoordinator;
    this.libEditBtn = libEditBtn;
    this.libEditCancelBtn = libEditCancelBtn;
    this.libEditConfirmBtn = libEditConfirmBtn;
    this.libGrid = libGrid;
    this.libGroupsFilter = libGroupsFilter;
    this.libGroupsFilterContainer = libGroupsFilterContainer;
    this.libGroupsFilterScroll = libGroupsFilterScroll;
    this.libSettingsBtn = libSettingsBtn;
    this.libTopDivider = libTopDivider;
    this.libZeitraumBtn = libZeitraumBtn;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLibraryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so bind receives the layout root; attachToParent true then adds it by
    // hand and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_library, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLibraryBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Optional lookup with no check. id is reassigned before any break, so an absent app bar
      // never reaches the error message.
      id = R.id.libAppBar;
      AppBarLayout libAppBar = ViewBindings.findChildViewById(rootView, id);
      id = R.id.libEditBtn;
      Button libEditBtn = ViewBindings.findChildViewById(rootView, id);
      if (libEditBtn == null) {
        break missingId;
      }

      id = R.id.libEditCancelBtn;
      Button libEditCancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (libEditCancelBtn == null) {
        break missingId;
      }

      id = R.id.libEditConfirmBtn;
      Button libEditConfirmBtn = ViewBindings.findChildViewById(rootView, id);
      if (libEditConfirmBtn == null) {
        break missingId;
      }

      id = R.id.libGrid;
      RecyclerView libGrid = ViewBindings.findChildViewById(rootView, id);
      if (libGrid == null) {
        break missingId;
      }

      // Also optional: a missing libGroupsFilter does not stop binding, even though the container
      // and scroll looked up next are required.
      id = R.id.libGroupsFilter;
      FrameLayout libGroupsFilter = ViewBindings.findChildViewById(rootView, id);
      id = R.id.libGroupsFilterContainer;
      LinearLayout libGroupsFilterContainer = ViewBindings.findChildViewById(rootView, id);
      if (libGroupsFilterContainer == null) {
        break missingId;
      }

      id = R.id.libGroupsFilterScroll;
      HorizontalScrollView libGroupsFilterScroll = ViewBindings.findChildViewById(rootView, id);
      if (libGroupsFilterScroll == null) {
        break missingId;
      }

      id = R.id.libSettingsBtn;
      Button libSettingsBtn = ViewBindings.findChildViewById(rootView, id);
      if (libSettingsBtn == null) {
        break missingId;
      }

      // Optional as well, and immediately followed by the required libZeitraumBtn lookup.
      id = R.id.libTopDivider;
      View libTopDivider = ViewBindings.findChildViewById(rootView, id);
      id = R.id.libZeitraumBtn;
      Button libZeitraumBtn = ViewBindings.findChildViewById(rootView, id);
      if (libZeitraumBtn == null) {
        break missingId;
      }

      // rootView fills both the root and the libCoordinator slot, and is passed uncast because the
      // root field is typed View.
      return new FragmentLibraryBinding(rootView, libAppBar, rootView, libEditBtn, libEditCancelBtn,
          libEditConfirmBtn, libGrid, libGroupsFilter, libGroupsFilterContainer,
          libGroupsFilterScroll, libSettingsBtn, libTopDivider, libZeitraumBtn);
    }
    // Example: if only libSettingsBtn is missing, every earlier lookup succeeds, id is
    // R.id.libSettingsBtn at the break, and the message ends in libSettingsBtn.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
