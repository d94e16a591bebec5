/*
 * Binds the fragment_navigation_library layout: a RelativeLayout root holding an included
 * navigation header and a FrameLayout container. bind checks the two in order and throws
 * NullPointerException naming the first one missing. The inflate overloads inflate the layout
 * detached and then call bind.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentNavigationLibraryBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final NavigationHeaderBinding navigationHeader;

  @NonNull
  public final FrameLayout navigationLibraryContainer;

  private FragmentNavigationLibraryBinding(@NonNull RelativeLayout rootView,
      @NonNull NavigationHeaderBinding navigationHeader,
      @NonNull FrameLayout navigationLibraryContainer) {
    this.rootView = rootView;
    this.navigationHeader = navigationHeader;
    this.navigationLibraryContainer = navigationLibraryContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNavigationLibraryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation is always detached, and attaching is done with addView. attachToParent true
   * therefore needs a non-null parent.
   */
  @NonNull
  public static FragmentNavigationLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_navigation_library, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNavigationLibraryBinding bind(@NonNull View rootView) {
    // id holds the missing view so it can be reported after the block
    int id;
    // Unlike the other two bindings, id is assigned only on the failure path, just before each
    // break. Java still accepts reading it after the block, because every break follows an
    // assignment and normal completion returns.
    missingId: {
      View navigationHeader = ViewBindings.findChildViewById(rootView, R.id.navigation_header);
      if (navigationHeader == null) {
        id = R.id.navigation_header;
        break missingId;
      }
      // The header root is wrapped by NavigationHeaderBinding.bind only after the null check. Any
      // exception from that bind passes through unchanged.
      NavigationHeaderBinding binding_navigationHeader = NavigationHeaderBinding.bind(navigationHeader);

      FrameLayout navigationLibraryContainer = ViewBindings.findChildViewById(rootView, R.id.navigation_library_container);
      if (navigationLibraryContainer == null) {
        id = R.id.navigation_library_container;
        break missingId;
      }

      // The cast requires the layout root to be a RelativeLayout; any other root throws
      // ClassCastException after both lookups pass.
      return new FragmentNavigationLibraryBinding((RelativeLayout) rootView, binding_navigationHeader,
          navigationLibraryContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
