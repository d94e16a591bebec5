/*
 * Gives typed access to the views of a list layout: a RecyclerView with an empty view and a
 * progress bar beside it, a filter row with two buttons, and an info header with a text and a
 * close button. A caller either inflates the layout through one of the inflate methods, which then
 * call bind, or calls bind on a tree it already has. All nine child views are required. bind
 * either returns a binding holding every one of them or throws naming the first missing id.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentTopicsBinding implements ViewBinding {
  /**
   * The root of the bound tree, reachable only through getRoot; bind casts it to ConstraintLayout,
   * which fails with ClassCastException for any other root type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout tmgsEmptyView;

  @NonNull
  public final ProgressBar tmgsProgressView;

  @NonNull
  public final RecyclerView tmgsRecyclerView;

  @NonNull
  public final LinearLayout topicsFilter;

  @NonNull
  public final Button topicsFilterMarkedBtn;

  @NonNull
  public final Button topicsFilterUnmarkedBtn;

  @NonNull
  public final ConstraintLayout topicsInfoHeader;

  @NonNull
  public final TextView topicsInfoText;

  @NonNull
  public final ImageButton topicsSettingsCloseBtn;

  /**
   * Only bind calls this, after every argument has passed its null check, so none of the public
   * fields is ever null.
   */
  private FragmentTopicsBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout tmgsEmptyView, @NonNull ProgressBar tmgsProgressView,
      @NonNull RecyclerView tmgsRecyclerView, @NonNull LinearLayout topicsFilter,
      @NonNull Button topicsFilterMarkedBtn, @NonNull Button topicsFilterUnmarkedBtn,
      @NonNull ConstraintLayout topicsInfoHeader, @NonNull TextView topicsInfoText,
      @NonNull ImageButton topicsSettingsCloseBtn) {
    this.rootView = rootView;
    this.tmgsEmptyView = tmgsEmptyView;
    this.tmgsProgressView = tmgsProgressView;
    this.tmgsRecyclerView = tmgsRecyclerView;
    this.topicsFilter = topicsFilter;
    this.topicsFilterMarkedBtn = topicsFilterMarkedBtn;
    this.topicsFilterUnmarkedBtn = topicsFilterUnmarkedBtn;
    this.topicsInfoHeader = topicsInfoHeader;
    this.topicsInfoText = topicsInfoText;
    this.topicsSettingsCloseBtn = topicsSettingsCloseBtn;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTopicsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no container layout params for the root, and the root is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTopicsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used here only for layout params; whether the root joins parent is decided
    // solely by attachToParent, and parent must then be non-null or addView throws.
    View root = inflater.inflate(R.layout.fragment_topics, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after attaching, so if a required view is missing the exception is thrown
    // with the root already inside parent.
    return bind(root);
  }

  @NonNull
  public static FragmentTopicsBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id for the error below.
    int id;
    // id is set before each lookup so that after a break it names the view that was not found. For
    // example, if tmgsEmptyView and tmgsProgressView are found but tmgsRecyclerView is not, id is
    // R.id.tmgsRecyclerView at the break and the six later lookups are skipped.
    missingId: {
      id = R.id.tmgsEmptyView;
      LinearLayout tmgsEmptyView = ViewBindings.findChildViewById(rootView, id);
      if (tmgsEmptyView == null) {
        break missingId;
      }

      id = R.id.tmgsProgressView;
      ProgressBar tmgsProgressView = ViewBindings.findChildViewById(rootView, id);
      if (tmgsProgressView == null) {
        break missingId;
      }

      id = R.id.tmgsRecyclerView;
      RecyclerView tmgsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (tmgsRecyclerView == null) {
        break missingId;
      }

      id = R.id.topics_filter;
      LinearLayout topicsFilter = ViewBindings.findChildViewById(rootView, id);
      if (topicsFilter == null) {
        break missingId;
      }

      id = R.id.topics_filter_markedBtn;
      Button topicsFilterMarkedBtn = ViewBindings.findChildViewById(rootView, id);
      if (topicsFilterMarkedBtn == null) {
        break missingId;
      }

      id = R.id.topics_filter_unmarkedBtn;
      Button topicsFilterUnmarkedBtn = ViewBindings.findChildViewById(rootView, id);
      if (topicsFilterUnmarkedBtn == null) {
        break missingId;
      }

      id = R.id.topics_info_header;
      ConstraintLayout topicsInfoHeader = ViewBindings.findChildViewById(rootView, id);
      if (topicsInfoHeader == null) {
        break missingId;
      }

      id = R.id.topics_info_text;
      TextView topicsInfoText = ViewBindings.findChildViewById(rootView, id);
      if (topicsInfoText == null) {
        break missingId;
      }

      id = R.id.topics_settings_closeBtn;
      ImageButton topicsSettingsCloseBtn = ViewBindings.findChildViewById(rootView, id);
      if (topicsSettingsCloseBtn == null) {
        break missingId;
      }

      // Only reached once all nine lookups returned non-null views.
      return new FragmentTopicsBinding((ConstraintLayout) rootView, tmgsEmptyView,
          tmgsProgressView, tmgsRecyclerView, topicsFilter, topicsFilterMarkedBtn,
          topicsFilterUnmarkedBtn, topicsInfoHeader, topicsInfoText, topicsSettingsCloseBtn);
    }
    // The message carries the full resource name of the first view that was missing in lookup
    // order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
