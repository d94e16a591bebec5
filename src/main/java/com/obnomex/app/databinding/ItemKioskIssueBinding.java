/*
 * Binds the kiosk issue item layout: covers, buttons, labels and margins under a ConstraintLayout
 * root, plus a nested ItemKioskMagazineIssueBinding for the beilage_issue child. bind walks the
 * ids in a fixed order and stops at the first required view that is absent, throwing a
 * NullPointerException with its resource name. cover_image and issue_date_margin are the only
 * lookups with no null check, so their fields may be null and callers must test them before use.
 * The nested binding is built as soon as beilage_issue is found, so its own failures surface
 * before any later id is checked.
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
import com.obnomex.uilib.FitFolderImageView;

public final class ItemKioskIssueBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ItemKioskMagazineIssueBinding beilageIssue;

  @NonNull
  public final View beilageIssueMargin;

  @NonNull
  public final FrameLayout bottomContainer;

  @NonNull
  public final LinearLayout buttonsContainer;

  @NonNull
  public final TextView buttonsDivider;

  @NonNull
  public final ConstraintLayout coverContainer;

  @Nullable
  public final FitFolderImageView coverImage;

  @NonNull
  public final FrameLayout coversContainer;

  @NonNull
  public final TextView downloadButton;

  @NonNull
  public final TextView ePaperButton;

  @NonNull
  public final TextView groupName;

  @NonNull
  public final TextView issueDate;

  @Nullable
  public final View issueDateMargin;

  @NonNull
  public final ConstraintLayout mainIssue;

  @NonNull
  public final TextView multimediaAusgabeButton;

  @NonNull
  public final TextView updatedLabel;

  private ItemKioskIssueBinding(@NonNull ConstraintLayout rootView,
      @NonNull ItemKioskMagazineIssueBinding beilageIssue, @NonNull View beilageIssueMargin,
      @NonNull FrameLayout bottomContainer, @NonNull LinearLayout buttonsContainer,
      @NonNull TextView buttonsDivider, @NonNull ConstraintLayout coverContainer,
      @Nullable FitFolderImageView coverImage, @NonNull FrameLayout coversContainer,
      @NonNull TextView downloadButton, @NonNull TextView ePaperButton,
      @NonNull TextView groupName, @NonNull TextView issueDate, @Nullable View issueDateMargin,
      @NonNull ConstraintLayout mainIssue, @NonNull TextView multimediaAusgabeButton,
      @NonNull TextView updatedLabel) {
    this.rootView = rootView;
    this.beilageIssue = beilageIssue;
    this.beilageIssueMargin = beilageIssueMargin;
    this.bottomContainer = bottomContainer;
    this.buttonsContainer = buttonsContainer;
    this.buttonsDivider = buttonsDivider;
    this.coverContainer = coverContainer;
    this.coverImage = coverImage;
    this.coversContainer = coversContainer;
    this.downloadButton = downloadButton;
    this.ePaperButton = ePaperButton;
    this.groupName = groupName;
    this.issueDate = issueDate;
    this.issueDateMargin = issueDateMargin;
    this.mainIssue = mainIssue;
    this.multimediaAusgabeButton = multimediaAusgabeButton;
    this.updatedLabel = updatedLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemKioskIssueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemKioskIssueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is given parent only for layout params. Attaching is done by addView below,
    // which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_kiosk_issue, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemKioskIssueBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id kept for the error.
    int id;
    missingId: {
      id = R.id.beilage_issue;
      // beilage_issue is found as a plain View because only its binding, not its concrete type, is
      // kept.
      View beilageIssue = ViewBindings.findChildViewById(rootView, id);
      if (beilageIssue == null) {
        break missingId;
      }
      // Binding the child here runs its own required-view checks. If one fails, its exception
      // names the child's missing id and leaves this method before beilage_issue_margin is looked
      // up.
      ItemKioskMagazineIssueBinding binding_beilageIssue = ItemKioskMagazineIssueBinding.bind(beilageIssue);

      id = R.id.beilage_issue_margin;
      View beilageIssueMargin = ViewBindings.findChildViewById(rootView, id);
      if (beilageIssueMargin == null) {
        break missingId;
      }

      id = R.id.bottom_container;
      FrameLayout bottomContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomContainer == null) {
        break missingId;
      }

      id = R.id.buttons_container;
      LinearLayout buttonsContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonsContainer == null) {
        break missingId;
      }

      id = R.id.buttons_divider;
      TextView buttonsDivider = ViewBindings.findChildViewById(rootView, id);
      if (buttonsDivider == null) {
        break missingId;
      }

      id = R.id.cover_container;
      ConstraintLayout coverContainer = ViewBindings.findChildViewById(rootView, id);
      if (coverContainer == null) {
        break missingId;
      }

      id = R.id.cover_image;
      // There is no null check here: a missing cover_image leaves coverImage null and binding
      // continues with covers_container.
      FitFolderImageView coverImage = ViewBindings.findChildViewById(rootView, id);

      id = R.id.covers_container;
      FrameLayout coversContainer = ViewBindings.findChildViewById(rootView, id);
      if (coversContainer == null) {
        break missingId;
      }

      id = R.id.download_button;
      TextView downloadButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadButton == null) {
        break missingId;
      }

      id = R.id.e_paper_button;
      TextView ePaperButton = ViewBindings.findChildViewById(rootView, id);
      if (ePaperButton == null) {
        break missingId;
      }

      id = R.id.group_name;
      TextView groupName = ViewBindings.findChildViewById(rootView, id);
      if (groupName == null) {
        break missingId;
      }

      id = R.id.issue_date;
      TextView issueDate = ViewBindings.findChildViewById(rootView, id);
      if (issueDate == null) {
        break missingId;
      }

      id = R.id.issue_date_margin;
      // Like cover_image, issue_date_margin is optional. id is overwritten right after, so this id
      // never reaches the error message.
      View issueDateMargin = ViewBindings.findChildViewById(rootView, id);

      id = R.id.main_issue;
      ConstraintLayout mainIssue = ViewBindings.findChildViewById(rootView, id);
      if (mainIssue == null) {
        break missingId;
      }

      id = R.id.multimedia_ausgabe_button;
      TextView multimediaAusgabeButton = ViewBindings.findChildViewById(rootView, id);
      if (multimediaAusgabeButton == null) {
        break missingId;
      }

      // updatedLabel is the last required check; once past it, bind cannot fail on a missing view.
      id = R.id.updatedLabel;
      TextView updatedLabel = ViewBindings.findChildViewById(rootView, id);
      if (updatedLabel == null) {
        break missingId;
      }

      // Reaching here means every checked lookup returned non-null. The root cast assumes a
      // ConstraintLayout root and throws ClassCastException otherwise.
      return new ItemKioskIssueBinding((ConstraintLayout) rootView, binding_beilageIssue,
          beilageIssueMargin, bottomContainer, buttonsContainer, buttonsDivider, coverContainer,
          coverImage, coversContainer, downloadButton, ePaperButton, groupName, issueDate,
          issueDateMargin, mainIssue, multimediaAusgabeButton, updatedLabel);
    }
    // Example: if download_button is missing, every id up to covers_container was found, id holds
    // R.id.download_button, and its resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
