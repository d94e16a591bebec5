/*
 * Binds the views of a layout whose root ConstraintLayout holds a ViewPager2 content area and a
 * horizontally scrolling section filter with a LinearLayout container. inflate builds the layout
 * and passes its root to bind. bind requires four child views, accepts one divider that may be
 * absent, and throws naming the first required id it cannot find.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.obnomex.app.R;

public final class FragmentThemesucheBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Not a child lookup: bind stores the cast root here, so this field and rootView refer to the
   * same ConstraintLayout and a change made through one shows through the other.
   */
  @NonNull
  public final ConstraintLayout libCoordinator;

  /**
   * Nullable because bind never checks it; it stays null when the bound tree has no view with this
   * id, so callers must test it before use.
   */
  @Nullable
  public final View sucheTopDivider;

  @NonNull
  public final ViewPager2 themesucheContent;

  @NonNull
  public final View themesucheSectionFilter;

  @NonNull
  public final LinearLayout themesucheSectionFilterContainer;

  @NonNull
  public final HorizontalScrollView themesucheSectionFilterScroll;

  private FragmentThemesucheBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout libCoordinator, @Nullable View sucheTopDivider,
      @NonNull ViewPager2 themesucheContent, @NonNull View themesucheSectionFilter,
      @NonNull LinearLayout themesucheSectionFilterContainer,
      @NonNull HorizontalScrollView themesucheSectionFilterScroll) {
    this.rootView = rootView;
    this.libCoordinator = libCoordinator;
    this.sucheTopDivider = sucheTopDivider;
    this.themesucheContent = themesucheContent;
    this.themesucheSectionFilter = themesucheSectionFilter;
    this.themesucheSectionFilterContainer = themesucheSectionFilterContainer;
    this.themesucheSectionFilterScroll = themesucheSectionFilterScroll;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentThemesucheBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentThemesucheBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // As with the single-argument inflate, attaching is done only by the addView below, which
    // means a null parent with attachToParent true fails there.
    View root = inflater.inflate(R.layout.fragment_themesuche, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentThemesucheBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id for the error below.
    int id;
    missingId: {
      // The cast comes before any lookup, so a root that is not a ConstraintLayout throws
      // ClassCastException before any missing view could be reported.
      ConstraintLayout libCoordinator = (ConstraintLayout) rootView;

      // Looked up without setting id and with no null check, so its absence never reaches the
      // error path and is passed through as null.
      View sucheTopDivider = ViewBindings.findChildViewById(rootView, R.id.sucheTopDivider);

      id = R.id.themesuche_content;
      ViewPager2 themesucheContent = ViewBindings.findChildViewById(rootView, id);
      if (themesucheContent == null) {
        break missingId;
      }

      id = R.id.themesuche_sectionFilter;
      View themesucheSectionFilter = ViewBindings.findChildViewById(rootView, id);
      if (themesucheSectionFilter == null) {
        break missingId;
      }

      id = R.id.themesuche_sectionFilterContainer;
      LinearLayout themesucheSectionFilterContainer = ViewBindings.findChildViewById(rootView, id);
      if (themesucheSectionFilterContainer == null) {
        break missingId;
      }

      id = R.id.themesuche_sectionFilterScroll;
      HorizontalScrollView themesucheSectionFilterScroll = ViewBindings.findChildViewById(rootView, id);
      if (themesucheSectionFilterScroll == null) {
        break missingId;
      }

      return new FragmentThemesucheBinding((ConstraintLayout) rootView, libCoordinator,
          sucheTopDivider, themesucheContent, themesucheSectionFilter,
          themesucheSectionFilterContainer, themesucheSectionFilterScroll);
    }
    // id still holds the id set just before the break, which always belongs to a required view
    // because the optional divider never updates it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
