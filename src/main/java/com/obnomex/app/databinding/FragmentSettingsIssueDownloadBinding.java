/*
 * Holds typed references to eleven views of the fragment_settings_issue_download layout, rooted in
 * a NestedScrollView: three SwitchCompat switches, seven TextViews and one FrameLayout. The
 * inflate overloads build the view tree and forward its root to bind. Callers can also call bind
 * on a tree that is already inflated. bind finds each view by id in alphabetical id order and
 * passes all of them, with the root, to the private constructor. The first absent id ends the
 * search and is reported in a NullPointerException, so no instance exists with a view missing.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentSettingsIssueDownloadBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the view it is given to NestedScrollView, which fails with a
   * ClassCastException for any other root type.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final TextView settingsAppidTitle;

  /**
   * SwitchCompat from AppCompat; its checked state is read and set through the CompoundButton
   * methods it inherits, as with the delete and download switches below.
   */
  @NonNull
  public final SwitchCompat settingsArticlesSwitch;

  @NonNull
  public final TextView settingsAutodeleteSubTitle;

  @NonNull
  public final TextView settingsAutodeleteTitle;

  @NonNull
  public final TextView settingsAutodownloadSubTitle;

  @NonNull
  public final TextView settingsAutodownloadTitle;

  @NonNull
  public final TextView settingsAvArticlesSubTitle;

  @NonNull
  public final TextView settingsAvArticlesTitle;

  @NonNull
  public final SwitchCompat settingsDeleteSwitch;

  @NonNull
  public final SwitchCompat settingsDownloadSwitch;

  /**
   * Private; bind is the only caller, and it passes only views it has already found non-null.
   */
  private FragmentSettingsIssueDownloadBinding(@NonNull NestedScrollView rootView,
      @NonNull FrameLayout frameLayout, @NonNull TextView settingsAppidTitle,
      @NonNull SwitchCompat settingsArticlesSwitch, @NonNull TextView settingsAutodeleteSubTitle,
      @NonNull TextView settingsAutodeleteTitle,
      @NonNull TextView settingsAutodownloadSubTitle, @NonNull TextView settingsAutodownloadTitle,
      @NonNull TextView settingsAvArticlesSubTitle, @NonNull TextView settingsAvArticlesTitle,
      @NonNull SwitchCompat settingsDeleteSwitch, @NonNull SwitchCompat settingsDownloadSwitch) {
    this.rootView = rootView;
    this.frameLayout = frameLayout;
    this.settingsAppidTitle = settingsAppidTitle;
    this.settingsArticlesSwitch = settingsArticlesSwitch;
    this.settingsAutodeleteSubTitle = settingsAutodeleteSubTitle;
    this.settingsAutodeleteTitle = settingsAutodeleteTitle;
    this.settingsAutodownloadSubTitle = settingsAutodownloadSubTitle;
    this.settingsAutodownloadTitle = settingsAutodownloadTitle;
    this.settingsAvArticlesSubTitle = settingsAvArticlesSubTitle;
    this.settingsAvArticlesTitle = settingsAvArticlesTitle;
    this.settingsDeleteSwitch = settingsDeleteSwitch;
    this.settingsDownloadSwitch = settingsDownloadSwitch;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument overload with a null parent and no attaching, so the root gets no
   * parent-derived LayoutParams.
   */
  @NonNull
  public static FragmentSettingsIssueDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsIssueDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is never attached during inflation; the parent only supplies LayoutParams, and
    // attaching happens below. A true attachToParent with a null parent throws a
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_settings_issue_download, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsIssueDownloadBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // For example, if frameLayout and settings_appid_title are present but
    // settings_articles_switch is not, id holds R.id.settings_articles_switch when the break runs,
    // and none of the eight later lookups happen.
    missingId: {
      id = R.id.frameLayout;
      // The found view is cast to the local's type, so a view with this id but of a different
      // class throws ClassCastException instead of counting as missing.
      FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout == null) {
        break missingId;
      }

      id = R.id.settings_appid_title;
      TextView settingsAppidTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsAppidTitle == null) {
        break missingId;
      }

      id = R.id.settings_articles_switch;
      SwitchCompat settingsArticlesSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settingsArticlesSwitch == null) {
        break missingId;
      }

      id = R.id.settings_autodelete_sub_title;
      TextView settingsAutodeleteSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsAutodeleteSubTitle == null) {
        break missingId;
      }

      id = R.id.settings_autodelete_title;
      TextView settingsAutodeleteTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsAutodeleteTitle == null) {
        break missingId;
      }

      id = R.id.settings_autodownload_sub_title;
      TextView settingsAutodownloadSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsAutodownloadSubTitle == null) {
        break missingId;
      }

      id = R.id.settings_autodownload_title;
      TextView settingsAutodownloadTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsAutodownloadTitle == null) {
        break missingId;
      }

      id = R.id.settings_av_articles_sub_title;
      TextView settingsAvArticlesSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsAvArticlesSubTitle == null) {
        break missingId;
      }

      id = R.id.settings_av_articles_title;
      TextView settingsAvArticlesTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsAvArticlesTitle == null) {
        break missingId;
      }

      id = R.id.settings_delete_switch;
      SwitchCompat settingsDeleteSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settingsDeleteSwitch == null) {
        break missingId;
      }

      id = R.id.settings_download_switch;
      SwitchCompat settingsDownloadSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settingsDownloadSwitch == null) {
        break missingId;
      }

      // Reached only when all eleven lookups returned views; the NestedScrollView cast comes after
      // them, so a missing child is always reported first.
      return new FragmentSettingsIssueDownloadBinding((NestedScrollView) rootView, frameLayout,
          settingsAppidTitle, settingsArticlesSwitch, settingsAutodeleteSubTitle,
          settingsAutodeleteTitle, settingsAutodownloadSubTitle, settingsAutodownloadTitle,
          settingsAvArticlesSubTitle, settingsAvArticlesTitle, settingsDeleteSwitch,
          settingsDownloadSwitch);
    }
    // Converts the id into its full resource name for the message; an id these resources do not
    // know makes getResourceName throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
