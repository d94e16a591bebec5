/*
 * Binds the tabbar layout: a ConstraintLayout with four LinearLayout buttons, a FrameLayout bubble
 * with its text, and a stub view. inflate builds the tree and passes its root to bind. bind
 * resolves the children in field order and throws naming the first missing required ID. The stub
 * is the only view allowed to be absent, so its field may be null while every other field is
 * non-null.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class TabbarBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout kioskButton;

  @NonNull
  public final LinearLayout meineAusgabenButton;

  @NonNull
  public final LinearLayout merkzettelButton;

  @NonNull
  public final FrameLayout themensucheBubble;

  /**
   * May be null: bind stores whatever the lookup returns for this ID without checking it, so
   * callers must test it before use.
   */
  @Nullable
  public final View themensucheBubbleStub;

  @NonNull
  public final TextView themensucheBubbleText;

  @NonNull
  public final LinearLayout themensucheButton;

  private TabbarBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout kioskButton,
      @NonNull LinearLayout meineAusgabenButton, @NonNull LinearLayout merkzettelButton,
      @NonNull FrameLayout themensucheBubble, @Nullable View themensucheBubbleStub,
      @NonNull TextView themensucheBubbleText, @NonNull LinearLayout themensucheButton) {
    this.rootView = rootView;
    this.kioskButton = kioskButton;
    this.meineAusgabenButton = meineAusgabenButton;
    this.merkzettelButton = merkzettelButton;
    this.themensucheBubble = themensucheBubble;
    this.themensucheBubbleStub = themensucheBubbleStub;
    this.themensucheBubbleText = themensucheBubbleText;
    this.themensucheButton = themensucheButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TabbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TabbarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent only supplies layout params during inflation; the root is attached afterwards,
    // and only if requested.
    View root = inflater.inflate(R.layout.tabbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TabbarBinding bind(@NonNull View rootView) {
    int id;
    // Each required lookup sets id first, so a break reports the correct view, and the lookups run
    // in field order.
    missingId: {
      id = R.id.kiosk_button;
      LinearLayout kioskButton = ViewBindings.findChildViewById(rootView, id);
      if (kioskButton == null) {
        break missingId;
      }

      id = R.id.meine_ausgaben_button;
      LinearLayout meineAusgabenButton = ViewBindings.findChildViewById(rootView, id);
      if (meineAusgabenButton == null) {
        break missingId;
      }

      id = R.id.merkzettel_button;
      LinearLayout merkzettelButton = ViewBindings.findChildViewById(rootView, id);
      if (merkzettelButton == null) {
        break missingId;
      }

      id = R.id.themensuche_bubble;
      FrameLayout themensucheBubble = ViewBindings.findChildViewById(rootView, id);
      if (themensucheBubble == null) {
        break missingId;
      }

      // This lookup passes the stub's ID directly, leaves id untouched and has no break. A missing
      // stub therefore never triggers the error path and never appears in the message.
      View themensucheBubbleStub = ViewBindings.findChildViewById(rootView, R.id.themensuche_bubble_stub);
      id = R.id.themensuche_bubble_text;
      TextView themensucheBubbleText = ViewBindings.findChildViewById(rootView, id);
      if (themensucheBubbleText == null) {
        break missingId;
      }

      id = R.id.themensuche_button;
      LinearLayout themensucheButton = ViewBindings.findChildViewById(rootView, id);
      if (themensucheButton == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout root; otherwise a ClassCastException is thrown.
      return new TabbarBinding((ConstraintLayout) rootView, kioskButton, meineAusgabenButton,
          merkzettelButton, themensucheBubble, themensucheBubbleStub, themensucheBubbleText,
          themensucheButton);
    }
    // Resolves the failed ID to its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
