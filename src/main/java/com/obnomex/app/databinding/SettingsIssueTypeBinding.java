/*
 * Binds the settings_issue_type layout, giving typed access to a title text, a LinearLayout and
 * two buttons inside a ConstraintLayout root. inflate creates the tree and delegates to bind. bind
 * resolves the four children by ID in field order and builds the binding only when all of them are
 * found. The first missing view is reported in a NullPointerException.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class SettingsIssueTypeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button settingsIssuetypeEpaperButton;

  @NonNull
  public final Button settingsIssuetypeHtmlButton;

  @NonNull
  public final LinearLayout settingsIssuetypeLayout;

  @NonNull
  public final TextView settingsIssuetypeTitle;

  private SettingsIssueTypeBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button settingsIssuetypeEpaperButton, @NonNull Button settingsIssuetypeHtmlButton,
      @NonNull LinearLayout settingsIssuetypeLayout, @NonNull TextView settingsIssuetypeTitle) {
    this.rootView = rootView;
    this.settingsIssuetypeEpaperButton = settingsIssuetypeEpaperButton;
    this.settingsIssuetypeHtmlButton = settingsIssuetypeHtmlButton;
    this.settingsIssuetypeLayout = settingsIssuetypeLayout;
    this.settingsIssuetypeTitle = settingsIssuetypeTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsIssueTypeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsIssueTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching happens afterwards and only when
    // requested, so bind always receives the layout root.
    View root = inflater.inflate(R.layout.settings_issue_type, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsIssueTypeBinding bind(@NonNull View rootView) {
    int id;
    // Every ID is searched from rootView, so the order here only decides which missing view is
    // reported. For example, if both buttons are absent, the epaper button's ID appears in the
    // message.
    missingId: {
      id = R.id.settings_issuetype_epaper_button;
      Button settingsIssuetypeEpaperButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsIssuetypeEpaperButton == null) {
        break missingId;
      }

      id = R.id.settings_issuetype_html_button;
      Button settingsIssuetypeHtmlButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsIssuetypeHtmlButton == null) {
        break missingId;
      }

      id = R.id.settings_issuetype_layout;
      LinearLayout settingsIssuetypeLayout = ViewBindings.findChildViewById(rootView, id);
      if (settingsIssuetypeLayout == null) {
        break missingId;
      }

      id = R.id.settings_issuetype_title;
      TextView settingsIssuetypeTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsIssuetypeTitle == null) {
        break missingId;
      }

      // Casting the root to ConstraintLayout means bind only accepts views whose root is a
      // ConstraintLayout; any other root type throws a ClassCastException.
      return new SettingsIssueTypeBinding((ConstraintLayout) rootView, settingsIssuetypeEpaperButton,
          settingsIssuetypeHtmlButton, settingsIssuetypeLayout, settingsIssuetypeTitle);
    }
    // Builds the readable resource name of the failed ID for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
