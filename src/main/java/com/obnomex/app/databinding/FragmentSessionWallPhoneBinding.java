/*
 * Wraps the tree from R.layout.fragment_session_wall_phone, rooted in a FrameLayout, in a holder
 * of seven required children: three plain views and four included sections, each wrapped in its
 * own binding type. Both inflate methods end in bind, which looks up each child by ID in a fixed
 * order, wraps each included section right after finding it, and passes everything to the private
 * constructor. The first child found absent stops the lookups and becomes a NullPointerException,
 * so a holder exists only when all seven were present.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentSessionWallPhoneBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView closeButton;

  /**
   * This field and unregisterDevicesTab are both ItemSessionTabBinding, so the two tabs expose the
   * same fields through two separate instances bound to different views.
   */
  @NonNull
  public final ItemSessionTabBinding increaseDevicesTab;

  @NonNull
  public final RecyclerView questionsList;

  @NonNull
  public final ItemSessionDetailsBinding sessionDetails;

  @NonNull
  public final ItemSessionListBinding sessionList;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final ItemSessionTabBinding unregisterDevicesTab;

  private FragmentSessionWallPhoneBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView closeButton, @NonNull ItemSessionTabBinding increaseDevicesTab,
      @NonNull RecyclerView questionsList, @NonNull ItemSessionDetailsBinding sessionDetails,
      @NonNull ItemSessionListBinding sessionList, @NonNull TextView subtitle,
      @NonNull ItemSessionTabBinding unregisterDevicesTab) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.increaseDevicesTab = increaseDevicesTab;
    this.questionsList = questionsList;
    this.sessionDetails = sessionDetails;
    this.sessionList = sessionList;
    this.subtitle = subtitle;
    this.unregisterDevicesTab = unregisterDevicesTab;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSessionWallPhoneBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout parameters from, so the
    // root comes back without them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSessionWallPhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; addView below does so only when attachToParent is true, and
    // that case requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_session_wall_phone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSessionWallPhoneBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID reported in the exception below.
    int id;
    // Lookups run in the order of the ID names. For example, if close_button is found but
    // increase_devices_tab is not, the break leaves id equal to R.id.increase_devices_tab, and the
    // later lookups never run.
    missingId: {
      id = R.id.close_button;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.increase_devices_tab;
      // Included sections are fetched as plain View because only the nested binding's bind works
      // with their inner children; the view is wrapped right after its null check.
      View increaseDevicesTab = ViewBindings.findChildViewById(rootView, id);
      if (increaseDevicesTab == null) {
        break missingId;
      }
      ItemSessionTabBinding binding_increaseDevicesTab = ItemSessionTabBinding.bind(increaseDevicesTab);

      id = R.id.questions_list;
      RecyclerView questionsList = ViewBindings.findChildViewById(rootView, id);
      if (questionsList == null) {
        break missingId;
      }

      id = R.id.session_details;
      View sessionDetails = ViewBindings.findChildViewById(rootView, id);
      if (sessionDetails == null) {
        break missingId;
      }
      ItemSessionDetailsBinding binding_sessionDetails = ItemSessionDetailsBinding.bind(sessionDetails);

      id = R.id.session_list;
      View sessionList = ViewBindings.findChildViewById(rootView, id);
      if (sessionList == null) {
        break missingId;
      }
      ItemSessionListBinding binding_sessionList = ItemSessionListBinding.bind(sessionList);

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.unregister_devices_tab;
      View unregisterDevicesTab = ViewBindings.findChildViewById(rootView, id);
      if (unregisterDevicesTab == null) {
        break missingId;
      }
      ItemSessionTabBinding binding_unregisterDevicesTab = ItemSessionTabBinding.bind(unregisterDevicesTab);

      // The cast assumes the layout's root is a FrameLayout; another root type fails here with a
      // ClassCastException.
      return new FragmentSessionWallPhoneBinding((FrameLayout) rootView, closeButton,
          binding_increaseDevicesTab, questionsList, binding_sessionDetails, binding_sessionList,
          subtitle, binding_unregisterDevicesTab);
    }
    // getResourceName turns the int ID back into its package:type/entry name, so the message ends
    // in a readable name such as id/increase_devices_tab. It runs only on the failure path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
