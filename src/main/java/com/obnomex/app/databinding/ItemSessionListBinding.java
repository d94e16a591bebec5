/*
 * Wraps the item_session_list layout: a FrameLayout root holding two buttons, a RecyclerView, and
 * an oldest-session area made of a LinearLayoutCompat, a text view and an image. bind checks all
 * six required children one by one. A single absent view makes the whole bind fail with a
 * NullPointerException naming it. The inflate overloads only create the view tree and delegate to
 * bind.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ItemSessionListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button allSessionsButton;

  @NonNull
  public final RecyclerView allSessionsList;

  @NonNull
  public final Button deleteOldestButton;

  @NonNull
  public final LinearLayoutCompat oldestSessionContainer;

  @NonNull
  public final TextView oldestSessionDescription;

  @NonNull
  public final ImageView oldestSessionImage;

  /**
   * Called only from bind, after all six lookups succeeded, so none of the arguments is null.
   */
  private ItemSessionListBinding(@NonNull FrameLayout rootView, @NonNull Button allSessionsButton,
      @NonNull RecyclerView allSessionsList, @NonNull Button deleteOldestButton,
      @NonNull LinearLayoutCompat oldestSessionContainer,
      @NonNull TextView oldestSessionDescription, @NonNull ImageView oldestSessionImage) {
    this.rootView = rootView;
    this.allSessionsButton = allSessionsButton;
    this.allSessionsList = allSessionsList;
    this.deleteOldestButton = deleteOldestButton;
    this.oldestSessionContainer = oldestSessionContainer;
    this.oldestSessionDescription = oldestSessionDescription;
    this.oldestSessionImage = oldestSessionImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSessionListBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): detached, with no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSessionListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, is used only to build layout parameters here; adding to it happens
    // below and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_session_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSessionListBinding bind(@NonNull View rootView) {
    // On a missing view, id still holds the ID that was looked up last.
    int id;
    // Order matters only for the error: the first null wins. For example, a layout lacking both
    // delete_oldest_button and oldest_session_image reports delete_oldest_button, the third
    // lookup.
    missingId: {
      id = R.id.all_sessions_button;
      Button allSessionsButton = ViewBindings.findChildViewById(rootView, id);
      if (allSessionsButton == null) {
        break missingId;
      }

      id = R.id.all_sessions_list;
      RecyclerView allSessionsList = ViewBindings.findChildViewById(rootView, id);
      if (allSessionsList == null) {
        break missingId;
      }

      id = R.id.delete_oldest_button;
      Button deleteOldestButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteOldestButton == null) {
        break missingId;
      }

      id = R.id.oldest_session_container;
      LinearLayoutCompat oldestSessionContainer = ViewBindings.findChildViewById(rootView, id);
      if (oldestSessionContainer == null) {
        break missingId;
      }

      id = R.id.oldest_session_description;
      TextView oldestSessionDescription = ViewBindings.findChildViewById(rootView, id);
      if (oldestSessionDescription == null) {
        break missingId;
      }

      id = R.id.oldest_session_image;
      ImageView oldestSessionImage = ViewBindings.findChildViewById(rootView, id);
      if (oldestSessionImage == null) {
        break missingId;
      }

      // A root that is not a FrameLayout throws ClassCastException here, after all children were
      // found.
      return new ItemSessionListBinding((FrameLayout) rootView, allSessionsButton, allSessionsList,
          deleteOldestButton, oldestSessionContainer, oldestSessionDescription, oldestSessionImage);
    }
    // The resource name replaces the raw integer so the exception names the missing child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
