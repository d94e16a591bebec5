/*
 * Binds R.layout.fragment_kiosk, whose root is a NestedScrollView, to typed fields, including two
 * ItemKioskIssueBinding holders made by binding two found views. bind looks up seven required
 * views and one optional divider in a fixed order. It throws a NullPointerException naming the
 * first required id it cannot find. inflate builds the tree and delegates to bind.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentKioskBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Null when the tree has no adverts_divider, because bind does not require it; check before use.
   */
  @Nullable
  public final View advertsDivider;

  @NonNull
  public final RecyclerView advertsRv;

  /**
   * Typed as plain View, so only View methods are available without a cast.
   */
  @NonNull
  public final View issuesContainer;

  @NonNull
  public final ProgressBar issuesProgress;

  /**
   * Wrap the views found under kiosk_fas_issue and kiosk_faz_issue, as returned by
   * ItemKioskIssueBinding.bind.
   */
  @NonNull
  public final ItemKioskIssueBinding kioskFasIssue;

  @NonNull
  public final ItemKioskIssueBinding kioskFazIssue;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final ImageButton settingsButton;

  private FragmentKioskBinding(@NonNull NestedScrollView rootView, @Nullable View advertsDivider,
      @NonNull RecyclerView advertsRv, @NonNull View issuesContainer,
      @NonNull ProgressBar issuesProgress, @NonNull ItemKioskIssueBinding kioskFasIssue,
      @NonNull ItemKioskIssueBinding kioskFazIssue, @NonNull ImageView logo,
      @NonNull ImageButton settingsButton) {
    this.rootView = rootView;
    this.advertsDivider = advertsDivider;
    this.advertsRv = advertsRv;
    this.issuesContainer = issuesContainer;
    this.issuesProgress = issuesProgress;
    this.kioskFasIssue = kioskFasIssue;
    this.kioskFazIssue = kioskFazIssue;
    this.logo = logo;
    this.settingsButton = settingsButton;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentKioskBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentKioskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_kiosk, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentKioskBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // No null check, so a missing divider is allowed. id is overwritten on the next line before
      // any break, so the error message can never name adverts_divider.
      id = R.id.adverts_divider;
      View advertsDivider = ViewBindings.findChildViewById(rootView, id);
      id = R.id.adverts_rv;
      RecyclerView advertsRv = ViewBindings.findChildViewById(rootView, id);
      if (advertsRv == null) {
        break missingId;
      }

      id = R.id.issues_container;
      View issuesContainer = ViewBindings.findChildViewById(rootView, id);
      if (issuesContainer == null) {
        break missingId;
      }

      id = R.id.issues_progress;
      ProgressBar issuesProgress = ViewBindings.findChildViewById(rootView, id);
      if (issuesProgress == null) {
        break missingId;
      }

      id = R.id.kiosk_fas_issue;
      View kioskFasIssue = ViewBindings.findChildViewById(rootView, id);
      if (kioskFasIssue == null) {
        break missingId;
      }
      // The nested bind runs as soon as the view is found, before the later lookups, and receives
      // that found view as its root.
      ItemKioskIssueBinding binding_kioskFasIssue = ItemKioskIssueBinding.bind(kioskFasIssue);

      id = R.id.kiosk_faz_issue;
      View kioskFazIssue = ViewBindings.findChildViewById(rootView, id);
      if (kioskFazIssue == null) {
        break missingId;
      }
      ItemKioskIssueBinding binding_kioskFazIssue = ItemKioskIssueBinding.bind(kioskFazIssue);

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.settings_button;
      ImageButton settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      // All required views are non-null here; the cast throws ClassCastException if rootView is
      // not a NestedScrollView.
      return new FragmentKioskBinding((NestedScrollView) rootView, advertsDivider, advertsRv,
          issuesContainer, issuesProgress, binding_kioskFasIssue, binding_kioskFazIssue, logo,
          settingsButton);
    }
    // Example: a tree lacking logo, but holding every view looked up before it, arrives here with
    // id equal to R.id.logo, so the message ends in logo.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
