/*
 * Binds the html_reader_activity_fas layout to typed references. inflate builds the tree and
 * passes its root to bind, which finds three FrameLayout containers and the ArticleViewPager by
 * ID. bind reuses the root as htmlReaderView and wraps three included sub-layouts in their own
 * binding classes. It differs from the other reader bindings only in its layout and in binding the
 * top bar with HtmlReaderTopBarFasBinding. The constructor runs only after all lookups succeed, so
 * every public field is non-null.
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

public final class HtmlReaderActivityFasBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout fullScreenLayer;

  @NonNull
  public final FrameLayout htmlMenuContainer;

  @NonNull
  public final FrameLayout htmlOverlayViewContainer;

  /**
   * Filled from the root itself rather than by an ID lookup.
   */
  @NonNull
  public final RelativeLayout htmlReaderView;

  @NonNull
  public final ArticleViewPager htmlViewPager;

  @NonNull
  public final ArticleReaderBottomToolbarBinding inclReaderBottomBar;

  @NonNull
  public final HtmlReaderOverviewBinding inclReaderMenu;

  /**
   * Nested binding for the included top bar. It is the one field whose type sets this class apart
   * from the other reader bindings.
   */
  @NonNull
  public final HtmlReaderTopBarFasBinding inclReaderTopBar;

  private HtmlReaderActivityFasBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout fullScreenLayer, @NonNull FrameLayout htmlMenuContainer,
      @NonNull FrameLayout htmlOverlayViewContainer, @NonNull RelativeLayout htmlReaderView,
      @NonNull ArticleViewPager htmlViewPager,
      @NonNull ArticleReaderBottomToolbarBinding inclReaderBottomBar,
      @NonNull HtmlReaderOverviewBinding inclReaderMenu,
      @NonNull HtmlReaderTopBarFasBinding inclReaderTopBar) {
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
  public static HtmlReaderActivityFasBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlReaderActivityFasBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching the root, while the parent still supplies
    // its layout params. Attaching happens only through addView below, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.html_reader_activity_fas, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlReaderActivityFasBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first, so a missing view can be reported by name below.
    int id;
    // Any null lookup breaks out of this labeled block, skips construction and falls through to
    // the throw. Only the earliest missing ID in this order is reported.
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

      // No lookup is made here, so id keeps the previous value. A root that is not a
      // RelativeLayout throws ClassCastException instead.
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
      // The included layout is found as a plain View first, then its nested binding's bind
      // resolves the views inside it.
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
      // The Fas top bar binding is bound from the included view found just above.
      HtmlReaderTopBarFasBinding binding_inclReaderTopBar = HtmlReaderTopBarFasBinding.bind(inclReaderTopBar);

      return new HtmlReaderActivityFasBinding((RelativeLayout) rootView, fullScreenLayer,
          htmlMenuContainer, htmlOverlayViewContainer, htmlReaderView, htmlViewPager,
          binding_inclReaderBottomBar, binding_inclReaderMenu, binding_inclReaderTopBar);
    }
    // The ID left in id by the failing lookup is turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
