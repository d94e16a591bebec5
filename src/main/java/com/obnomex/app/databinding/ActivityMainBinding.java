/*
 * Inflates the main activity layout and gives typed access to its containers, navigation bar and
 * splash view. bind looks up four children by id, each of them required. The navigation and splash
 * views are included layouts, so they are wrapped in their own binding objects. The root
 * RelativeLayout is returned by getRoot and also stored as content, and a missing child raises a
 * NullPointerException that names it.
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

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as the root view, not a separate child.
   */
  @NonNull
  public final RelativeLayout content;

  @NonNull
  public final FrameLayout mainContainer;

  @NonNull
  public final TabbarBinding mainNavigation;

  @NonNull
  public final FrameLayout mainNavigationContainer;

  @NonNull
  public final SplashBinding mainSplash;

  private ActivityMainBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout content,
      @NonNull FrameLayout mainContainer, @NonNull TabbarBinding mainNavigation,
      @NonNull FrameLayout mainNavigationContainer, @NonNull SplashBinding mainSplash) {
    this.rootView = rootView;
    this.content = content;
    this.mainContainer = mainContainer;
    this.mainNavigation = mainNavigation;
    this.mainNavigationContainer = mainNavigationContainer;
    this.mainSplash = mainSplash;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is added to parent by hand after inflating, so layout params come from parent; true
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root is used as content without a lookup, so it needs no null check, but a root of
      // another type fails this cast.
      RelativeLayout content = (RelativeLayout) rootView;

      FrameLayout mainContainer = ViewBindings.findChildViewById(rootView, id = R.id.main_container);
      if (mainContainer == null) {
        break missingId;
      }

      View mainNavigation = ViewBindings.findChildViewById(rootView, id = R.id.main_navigation);
      if (mainNavigation == null) {
        break missingId;
      }
      // The nested bind runs only after the null check, so it always receives a view that exists.
      TabbarBinding mainNavigationBinding = TabbarBinding.bind(mainNavigation);

      FrameLayout mainNavigationContainer = ViewBindings.findChildViewById(rootView, id = R.id.main_navigation_container);
      if (mainNavigationContainer == null) {
        break missingId;
      }

      View mainSplash = ViewBindings.findChildViewById(rootView, id = R.id.main_splash);
      if (mainSplash == null) {
        break missingId;
      }
      SplashBinding mainSplashBinding = SplashBinding.bind(mainSplash);

      return new ActivityMainBinding((RelativeLayout) rootView, content, mainContainer,
          mainNavigationBinding, mainNavigationContainer, mainSplashBinding);
    }
    // id is the last value assigned before the break, so the message names the first missing view
    // in lookup order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
