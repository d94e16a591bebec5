/*
 * Inflates the onboarding layout and gives typed access to its close button, page control and view
 * pager. The root is a FrameLayout. bind requires all three children, checked in that order, and
 * throws a NullPointerException naming the first one not found. As a result, a binding is only
 * built when every field is set.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;
import com.obnomex.util.gui.FixedViewPager;

public final class ActivityOnboardingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton onboardingCloseButton;

  @NonNull
  public final LinearLayout onboardingPageControl;

  @NonNull
  public final FixedViewPager onboardingViewPager;

  private ActivityOnboardingBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton onboardingCloseButton, @NonNull LinearLayout onboardingPageControl,
      @NonNull FixedViewPager onboardingViewPager) {
    this.rootView = rootView;
    this.onboardingCloseButton = onboardingCloseButton;
    this.onboardingPageControl = onboardingPageControl;
    this.onboardingViewPager = onboardingViewPager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is added to parent by hand after inflating, so layout params come from parent; true
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOnboardingBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out here to the error path, while success falls through to the
    // return inside the block.
    missingId: {
      ImageButton onboardingCloseButton = ViewBindings.findChildViewById(rootView, id = R.id.onboarding_closeButton);
      if (onboardingCloseButton == null) {
        break missingId;
      }

      LinearLayout onboardingPageControl = ViewBindings.findChildViewById(rootView, id = R.id.onboarding_pageControl);
      if (onboardingPageControl == null) {
        break missingId;
      }

      // Typed as FixedViewPager, so the view with this id must be of that class for the assignment
      // to hold.
      FixedViewPager onboardingViewPager = ViewBindings.findChildViewById(rootView, id = R.id.onboarding_viewPager);
      if (onboardingViewPager == null) {
        break missingId;
      }

      return new ActivityOnboardingBinding((FrameLayout) rootView, onboardingCloseButton,
          onboardingPageControl, onboardingViewPager);
    }
    // Resolves the numeric id to its resource name so the error message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
