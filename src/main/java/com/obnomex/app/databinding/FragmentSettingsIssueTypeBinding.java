/*
 * Holds typed references to the fragment_settings_issue_type layout, rooted in a NestedScrollView,
 * including two nested SettingsIssueTypeBinding objects. The inflate overloads create the tree and
 * pass its root to bind, which finds seven views by id in order. For the settings_issuetype_fas
 * and settings_issuetype_faz views, bind builds a nested binding from each found view through
 * SettingsIssueTypeBinding.bind. The first absent id stops the search and is reported in a
 * NullPointerException. Otherwise every result reaches the private constructor.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentSettingsIssueTypeBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * A ConstraintLayout Guideline, which positions other views and is not drawn; bind still
   * requires it to be present.
   */
  @NonNull
  public final Guideline settingsAvArticlesCenter;

  @NonNull
  public final Button settingsAvArticlesOffButton;

  @NonNull
  public final Button settingsAvArticlesOnButton;

  @NonNull
  public final TextView settingsAvArticlesTitle;

  /**
   * Wraps the view with id settings_issuetype_fas instead of holding the view itself;
   * settingsIssuetypeFaz below has the same type but wraps a separate view.
   */
  @NonNull
  public final SettingsIssueTypeBinding settingsIssuetypeFas;

  @NonNull
  public final SettingsIssueTypeBinding settingsIssuetypeFaz;

  @NonNull
  public final TextView settingsIssuetypeInfo;

  /**
   * Called only by bind, with both nested bindings already built.
   */
  private FragmentSettingsIssueTypeBinding(@NonNull NestedScrollView rootView,
      @NonNull Guideline settingsAvArticlesCenter, @NonNull Button settingsAvArticlesOffButton,
      @NonNull Button settingsAvArticlesOnButton, @NonNull TextView settingsAvArticlesTitle,
      @NonNull SettingsIssueTypeBinding settingsIssuetypeFas,
      @NonNull SettingsIssueTypeBinding settingsIssuetypeFaz,
      @NonNull TextView settingsIssuetypeInfo) {
    this.rootView = rootView;
    this.settingsAvArticlesCenter = settingsAvArticlesCenter;
    this.settingsAvArticlesOffButton = settingsAvArticlesOffButton;
    this.settingsAvArticlesOnButton = settingsAvArticlesOnButton;
    this.settingsAvArticlesTitle = settingsAvArticlesTitle;
    this.settingsIssuetypeFas = settingsIssuetypeFas;
    this.settingsIssuetypeFaz = settingsIssuetypeFaz;
    this.settingsIssuetypeInfo = settingsIssuetypeInfo;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Delegates with no parent and no attaching, so the root gets no parent-derived LayoutParams.
   */
  @NonNull
  public static FragmentSettingsIssueTypeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsIssueTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false; the parent, if given, only supplies LayoutParams, and the explicit
    // addView attaches. A true attachToParent needs a non-null parent, or addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.fragment_settings_issue_type, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsIssueTypeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // For example, if the first three settings_av_articles views are found but
    // settings_av_articles_title is absent, the break leaves id at that title's id, and neither
    // nested binding is built.
    missingId: {
      id = R.id.settings_av_articles_center;
      Guideline settingsAvArticlesCenter = ViewBindings.findChildViewById(rootView, id);
      if (settingsAvArticlesCenter == null) {
        break missingId;
      }

      id = R.id.settings_av_articles_off_button;
      Button settingsAvArticlesOffButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsAvArticlesOffButton == null) {
        break missingId;
      }

      id = R.id.settings_av_articles_on_button;
      Button settingsAvArticlesOnButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsAvArticlesOnButton == null) {
        break missingId;
      }

      id = R.id.settings_av_articles_title;
      TextView settingsAvArticlesTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsAvArticlesTitle == null) {
        break missingId;
      }

      id = R.id.settings_issuetype_fas;
      // Looked up as a plain View because only its presence is checked here; its children are
      // reached through the nested binding.
      View settingsIssuetypeFas = ViewBindings.findChildViewById(rootView, id);
      if (settingsIssuetypeFas == null) {
        break missingId;
      }
      // Runs before the faz lookup, so any exception thrown inside SettingsIssueTypeBinding.bind
      // leaves this method directly and does not get the message built at the end.
      SettingsIssueTypeBinding binding_settingsIssuetypeFas = SettingsIssueTypeBinding.bind(settingsIssuetypeFas);

      id = R.id.settings_issuetype_faz;
      View settingsIssuetypeFaz = ViewBindings.findChildViewById(rootView, id);
      if (settingsIssuetypeFaz == null) {
        break missingId;
      }
      SettingsIssueTypeBinding binding_settingsIssuetypeFaz = SettingsIssueTypeBinding.bind(settingsIssuetypeFaz);

      id = R.id.settings_issuetype_info;
      TextView settingsIssuetypeInfo = ViewBindings.findChildViewById(rootView, id);
      if (settingsIssuetypeInfo == null) {
        break missingId;
      }

      return new FragmentSettingsIssueTypeBinding((NestedScrollView) rootView,
          settingsAvArticlesCenter, settingsAvArticlesOffButton, settingsAvArticlesOnButton,
          settingsAvArticlesTitle, binding_settingsIssuetypeFas, binding_settingsIssuetypeFaz,
          settingsIssuetypeInfo);
    }
    // The id is turned into its resource name for the message; an unknown id makes getResourceName
    // throw Resources.NotFoundException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
