/*
 * Holds typed references to the views of the fragment_settings_gutschein layout, whose root is a
 * ScrollView. Either inflate overload builds the view tree from the layout resource and passes its
 * root to bind. Callers can also call bind directly on a tree inflated elsewhere. bind looks up
 * nine child views by id in a fixed order and passes them, with the root, to the private
 * constructor. The first absent id stops the lookups and is named in a NullPointerException, so
 * any instance that exists has every field set.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentSettingsGutscheinBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the view it receives to ScrollView, so a layout with another
   * root type fails there with a ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText SettingsGutscheinEditText;

  @NonNull
  public final TextView SettingsGutscheinInfoTextView;

  @NonNull
  public final ProgressBar SettingsGutscheinProgressBar;

  @NonNull
  public final Button SettingsGutscheinSendButton;

  /**
   * A ConstraintLayout Group: changing its visibility changes that of the views it references in
   * the layout, not of children of its own.
   */
  @NonNull
  public final Group SettingsHavarieGutscheinContainer;

  @NonNull
  public final EditText SettingsHavarieGutscheinEditText;

  @NonNull
  public final TextView SettingsHavarieGutscheinInfoTextView;

  @NonNull
  public final ProgressBar SettingsHavarieGutscheinProgressBar;

  @NonNull
  public final Button SettingsHavarieGutscheinSendButton;

  /**
   * Called only from bind, after every lookup has returned a view, which is how the non-null
   * annotations on the fields hold.
   */
  private FragmentSettingsGutscheinBinding(@NonNull ScrollView rootView,
      @NonNull EditText SettingsGutscheinEditText, @NonNull TextView SettingsGutscheinInfoTextView,
      @NonNull ProgressBar SettingsGutscheinProgressBar,
      @NonNull Button SettingsGutscheinSendButton,
      @NonNull Group SettingsHavarieGutscheinContainer,
      @NonNull EditText SettingsHavarieGutscheinEditText,
      @NonNull TextView SettingsHavarieGutscheinInfoTextView,
      @NonNull ProgressBar SettingsHavarieGutscheinProgressBar,
      @NonNull Button SettingsHavarieGutscheinSendButton) {
    this.rootView = rootView;
    this.SettingsGutscheinEditText = SettingsGutscheinEditText;
    this.SettingsGutscheinInfoTextView = SettingsGutscheinInfoTextView;
    this.SettingsGutscheinProgressBar = SettingsGutscheinProgressBar;
    this.SettingsGutscheinSendButton = SettingsGutscheinSendButton;
    this.SettingsHavarieGutscheinContainer = SettingsHavarieGutscheinContainer;
    this.SettingsHavarieGutscheinEditText = SettingsHavarieGutscheinEditText;
    this.SettingsHavarieGutscheinInfoTextView = SettingsHavarieGutscheinInfoTextView;
    this.SettingsHavarieGutscheinProgressBar = SettingsHavarieGutscheinProgressBar;
    this.SettingsHavarieGutscheinSendButton = SettingsHavarieGutscheinSendButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root is not attached and root layout attributes that need a
   * parent to build LayoutParams are not applied.
   */
  @NonNull
  public static FragmentSettingsGutscheinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsGutscheinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here; the parent is passed only so the root gets matching
    // LayoutParams, and attaching is done by the explicit addView below. If attachToParent is
    // true, parent must not be null, otherwise addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.fragment_settings_gutschein, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsGutscheinBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // For example, if the EditText is found but Settings_Gutschein_InfoTextView is absent, the
    // block is left after the second step with id holding that id, and the seven later lookups
    // never run.
    missingId: {
      id = R.id.Settings_Gutschein_EditText;
      // findChildViewById searches the descendants of rootView and its result is cast to the
      // local's declared type, so a view with this id but of another class throws
      // ClassCastException instead of being reported as missing.
      EditText SettingsGutscheinEditText = ViewBindings.findChildViewById(rootView, id);
      if (SettingsGutscheinEditText == null) {
        break missingId;
      }

      id = R.id.Settings_Gutschein_InfoTextView;
      TextView SettingsGutscheinInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (SettingsGutscheinInfoTextView == null) {
        break missingId;
      }

      id = R.id.Settings_Gutschein_ProgressBar;
      ProgressBar SettingsGutscheinProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (SettingsGutscheinProgressBar == null) {
        break missingId;
      }

      id = R.id.Settings_Gutschein_SendButton;
      Button SettingsGutscheinSendButton = ViewBindings.findChildViewById(rootView, id);
      if (SettingsGutscheinSendButton == null) {
        break missingId;
      }

      // The Group is required like any other view; if it is absent, the remaining Havarie lookups
      // are skipped even when those views exist.
      id = R.id.Settings_Havarie_Gutschein_Container;
      Group SettingsHavarieGutscheinContainer = ViewBindings.findChildViewById(rootView, id);
      if (SettingsHavarieGutscheinContainer == null) {
        break missingId;
      }

      id = R.id.Settings_Havarie_Gutschein_EditText;
      EditText SettingsHavarieGutscheinEditText = ViewBindings.findChildViewById(rootView, id);
      if (SettingsHavarieGutscheinEditText == null) {
        break missingId;
      }

      id = R.id.Settings_Havarie_Gutschein_InfoTextView;
      TextView SettingsHavarieGutscheinInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (SettingsHavarieGutscheinInfoTextView == null) {
        break missingId;
      }

      id = R.id.Settings_Havarie_Gutschein_ProgressBar;
      ProgressBar SettingsHavarieGutscheinProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (SettingsHavarieGutscheinProgressBar == null) {
        break missingId;
      }

      id = R.id.Settings_Havarie_Gutschein_SendButton;
      Button SettingsHavarieGutscheinSendButton = ViewBindings.findChildViewById(rootView, id);
      if (SettingsHavarieGutscheinSendButton == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeed; the ScrollView cast of the root happens last,
      // so a missing child is reported before a wrong root type.
      return new FragmentSettingsGutscheinBinding((ScrollView) rootView, SettingsGutscheinEditText,
          SettingsGutscheinInfoTextView, SettingsGutscheinProgressBar, SettingsGutscheinSendButton,
          SettingsHavarieGutscheinContainer, SettingsHavarieGutscheinEditText,
          SettingsHavarieGutscheinInfoTextView, SettingsHavarieGutscheinProgressBar,
          SettingsHavarieGutscheinSendButton);
    }
    // getResourceName turns the numeric id into its full package:type/entry name for the message;
    // it throws Resources.NotFoundException for an id these resources do not know.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
