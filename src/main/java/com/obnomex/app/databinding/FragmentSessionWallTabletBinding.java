/*
 * Wraps the tree from R.layout.fragment_session_wall_tablet, rooted in a FrameLayout, in a holder
 * of fifteen required children: buttons, text and image views, two RecyclerViews, containers, a
 * Guideline and one included section wrapped as ItemSessionDetailsBinding. Both inflate methods
 * end in bind, which finds each child by ID, wraps the included section and builds the holder
 * through the private constructor, throwing a NullPointerException for the first absent child. It
 * binds close_button, questions_list, session_details and subtitle with the same field types that
 * the phone holder uses for those IDs; its other fields exist only in this holder.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentSessionWallTabletBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button allSessionsButton;

  @NonNull
  public final ConstraintLayout allSessionsContainer;

  @NonNull
  public final RecyclerView allSessionsList;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final Button deleteOldestButton;

  @NonNull
  public final LinearLayoutCompat firstContainer;

  /**
   * A Guideline is a ConstraintLayout positioning helper that draws nothing, yet bind requires it
   * like any other child, so removing it from the layout makes binding fail.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final ConstraintLayout oldestSessionContainer;

  @NonNull
  public final TextView oldestSessionDescription;

  @NonNull
  public final ImageView oldestSessionImage;

  @NonNull
  public final RecyclerView questionsList;

  @NonNull
  public final Button removeSelectedButton;

  @NonNull
  public final TextView rightSectionTitle;

  /**
   * The only included section in this layout is held as its own binding rather than as a plain
   * view, so its inner children are reached through this object.
   */
  @NonNull
  public final ItemSessionDetailsBinding sessionDetails;

  @NonNull
  public final TextView subtitle;

  /**
   * Parameters follow the field order, which is alphabetical by field name, and bind passes
   * arguments in that same order. Several parameters share a type: three Buttons, three TextViews,
   * two ImageViews, two RecyclerViews and two ConstraintLayouts. Swapping two of the same type
   * would still compile but would bind the wrong view.
   */
  private FragmentSessionWallTabletBinding(@NonNull FrameLayout rootView,
      @NonNull Button allSessionsButton, @NonNull ConstraintLayout allSessionsContainer,
      @NonNull RecyclerView allSessionsList, @NonNull ImageView closeButton,
      @NonNull Button deleteOldestButton, @NonNull LinearLayoutCompat firstContainer,
      @NonNull Guideline guideline, @NonNull ConstraintLayout oldestSessionContainer,
      @NonNull TextView oldestSessionDescription, @NonNull ImageView oldestSessionImage,
      @NonNull RecyclerView questionsList, @NonNull Button removeSelectedButton,
      @NonNull TextView rightSectionTitle, @NonNull ItemSessionDetailsBinding sessionDetails,
      @NonNull TextView subtitle) {
    this.rootView = rootView;
    this.allSessionsButton = allSessionsButton;
    this.allSessionsContainer = allSessionsContainer;
    this.allSessionsList = allSessionsList;
    this.closeButton = closeButton;
    this.deleteOldestButton = deleteOldestButton;
    this.firstContainer = firstContainer;
    this.guideline = guideline;
    this.oldestSessionContainer = oldestSessionContainer;
    this.oldestSessionDescription = oldestSessionDescription;
    this.oldestSessionImage = oldestSessionImage;
    this.questionsList = questionsList;
    this.removeSelectedButton = removeSelectedButton;
    this.rightSectionTitle = rightSectionTitle;
    this.sessionDetails = sessionDetails;
    this.subtitle = subtitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSessionWallTabletBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root is inflated without layout parameters from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSessionWallTabletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; addView below runs only when attachToParent is true, which then
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_session_wall_tablet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSessionWallTabletBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID reported in the exception below.
    int id;
    // Lookups run in alphabetical order of the ID names, so when several children are absent, the
    // message names the first one in this order. For example, with both guideline and subtitle
    // gone, id is R.id.guideline at the break and subtitle is never looked up.
    missingId: {
      id = R.id.all_sessions_button;
      Button allSessionsButton = ViewBindings.findChildViewById(rootView, id);
      if (allSessionsButton == null) {
        break missingId;
      }

      id = R.id.all_sessions_container;
      ConstraintLayout allSessionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (allSessionsContainer == null) {
        break missingId;
      }

      id = R.id.all_sessions_list;
      RecyclerView allSessionsList = ViewBindings.findChildViewById(rootView, id);
      if (allSessionsList == null) {
        break missingId;
      }

      id = R.id.close_button;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.delete_oldest_button;
      Button deleteOldestButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteOldestButton == null) {
        break missingId;
      }

      id = R.id.first_container;
      LinearLayoutCompat firstContainer = ViewBindings.findChildViewById(rootView, id);
      if (firstContainer == null) {
        break missingId;
      }

      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.oldest_session_container;
      ConstraintLayout oldestSessionContainer = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.questions_list;
      RecyclerView questionsList = ViewBindings.findChildViewById(rootView, id);
      if (questionsList == null) {
        break missingId;
      }

      id = R.id.remove_selected_button;
      Button removeSelectedButton = ViewBindings.findChildViewById(rootView, id);
      if (removeSelectedButton == null) {
        break missingId;
      }

      id = R.id.right_section_title;
      TextView rightSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (rightSectionTitle == null) {
        break missingId;
      }

      id = R.id.session_details;
      // Fetched as a plain View and wrapped by ItemSessionDetailsBinding.bind before subtitle is
      // looked up.
      View sessionDetails = ViewBindings.findChildViewById(rootView, id);
      if (sessionDetails == null) {
        break missingId;
      }
      ItemSessionDetailsBinding binding_sessionDetails = ItemSessionDetailsBinding.bind(sessionDetails);

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a FrameLayout; another root type throws a
      // ClassCastException here instead of the NullPointerException below.
      return new FragmentSessionWallTabletBinding((FrameLayout) rootView, allSessionsButton,
          allSessionsContainer, allSessionsList, closeButton, deleteOldestButton, firstContainer,
          guideline, oldestSessionContainer, oldestSessionDescription, oldestSessionImage,
          questionsList, removeSelectedButton, rightSectionTitle, binding_sessionDetails, subtitle);
    }
    // On this failure path only, getResourceName turns the int ID back into its package:type/entry
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
