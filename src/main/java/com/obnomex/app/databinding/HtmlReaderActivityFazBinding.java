/*
 * Binds the html_reader_activity_faz layout to typed references. inflate builds the tree and hands
 * its root to bind. bind finds three FrameLayout containers and the ArticleViewPager by ID, keeps
 * the root as htmlReaderView, and wraps three included sub-layouts in nested binding objects. Each
 * included layout is found as a plain view and passed to its own binding's bind, which does the
 * inner lookups. The top bar uses HtmlReaderTopBarFazBinding, the same type as the plain
 * html_reader_activity binding.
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
import com.obnomex.app.gui.ArticleViewPager;

public final class HtmlReaderActivityFazBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout fullScreenLayer;

  @NonNull
  public final FrameLayout htmlMenuContainer;

  @NonNull
  public final FrameLayout htmlOverlayViewContainer;

  /**
   * Comes from the root view cast to RelativeLayout, with no ID lookup.
   */
  @NonNull
  public final RelativeLayout htmlReaderView;

  @NonNull
  public final ArticleViewPager htmlViewPager;

  /**
   * Nested binding for an included layout. Reach its inner views through this object.
   */
  @NonNull
  public final ArticleReaderBottomToolbarBinding inclReaderBottomBar;

  @NonNull
  public final HtmlReaderOverviewBinding inclReaderMenu;

  @NonNull
  public final HtmlReaderTopBarFazBinding inclReaderTopBar;

  private HtmlReaderActivityFazBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout fullScreenLayer, @NonNull FrameLayout htmlMenuContainer,
      @NonNull FrameLayout htmlOverlayViewContainer, @NonNull RelativeLayout htmlReaderView,
      @NonNull ArticleViewPager htmlViewPager,
      @NonNull ArticleReaderBottomToolbarBinding inclReaderBottomBar,
      @NonNull HtmlReaderOverviewBinding inclReaderMenu,
      @NonNull HtmlReaderTopBarFazBinding inclReaderTopBar) {
    this.rootView = rootView;
    this.fullScreenLayer = fullScreenLayer;
    this.htmlMenuContainer = htmlMenuContainer;
    this.htmlOverlayViewContainer = htmlOverlayViewContainer;
    this.htmlReaderView = htmlReaderView;
    this.htmlViewPager = htmlViewPager;
    this.inclReaderBottomBar = inclReaderBottomBar;
    this.inclReaderMenu = inclReaderMenu;
    this.inclReaderTopBar = inclReaderTopBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlReaderActivityFazBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlReaderActivityFazBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params because the inflater is told not to attach. addView
    // below attaches the root, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.html_reader_activity_faz, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlReaderActivityFazBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first, so a missing view can be reported by name below.
    int id;
    // The lookups run in field order. The first null result exits this block before the
    // constructor, so a layout missing several views reports only the earliest.
    missingId: {
      id = R.id.fullScreenLayer;
      FrameLayout fullScreenLayer = ViewBindings.findChildViewById(rootView, id);
      if (fullScreenLayer == null) {
        break missingId;
      }

      id = R.id.htmlMenuContainer;
      FrameLayout htmlMenuContainer = ViewBindings.findChildViewById(rootView, id);
      if (htmlMenuContainer == null) {
        break missingId;
      }

      id = R.id.htmlOverlayViewContainer;
      FrameLayout htmlOverlayViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (htmlOverlayViewContainer == null) {
        break missingId;
      }

      // Skipped by the ID tracking since nothing is looked up. A wrong root type fails here with
      // ClassCastException, not with the exception below.
      RelativeLayout htmlReaderView = (RelativeLayout) rootView;

      id = R.id.htmlViewPager;
      ArticleViewPager htmlViewPager = ViewBindings.findChildViewById(rootView, id);
      if (htmlViewPager == null) {
        break missingId;
      }

      id = R.id.inclReaderBottomBar;
      View inclReaderBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (inclReaderBottomBar == null) {
        break missingId;
      }
      // The nested bind does its own lookups inside the included layout, and any failure there
      // comes from that call.
      ArticleReaderBottomToolbarBinding binding_inclReaderBottomBar = ArticleReaderBottomToolbarBinding.bind(inclReaderBottomBar);

      id = R.id.inclReaderMenu;
      View inclReaderMenu = ViewBindings.findChildViewById(rootView, id);
      if (inclReaderMenu == null) {
        break missingId;
      }
      HtmlReaderOverviewBinding binding_inclReaderMenu = HtmlReaderOverviewBinding.bind(inclReaderMenu);

      id = R.id.inclReaderTopBar;
      View inclReaderTopBar = ViewBindings.findChildViewById(rootView, id);
      if (inclReaderTopBar == null) {
        break missingId;
      }
      // The Faz top bar binding is bound from the included view found just above.
      HtmlReaderTopBarFazBinding binding_inclReaderTopBar = HtmlReaderTopBarFazBinding.bind(inclReaderTopBar);

      return new HtmlReaderActivityFazBinding((RelativeLayout) rootView, fullScreenLayer,
          htmlMenuContainer, htmlOverlayViewContainer, htmlReaderView, htmlViewPager,
          binding_inclReaderBottomBar, binding_inclReaderMenu, binding_inclReaderTopBar);
    }
    // The numeric ID of the failed lookup is turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
