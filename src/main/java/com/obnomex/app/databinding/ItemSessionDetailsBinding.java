/*
 * Wraps the item_session_details layout: a LinearLayoutCompat root with a header, a more-requests
 * text view, an offers RecyclerView and a packet button, all required. Inflation goes through
 * bind, which looks the four children up in that order and throws on the first absent one, so a
 * returned holder never has a null field.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ItemSessionDetailsBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final TextView header;

  @NonNull
  public final TextView moreRequestsButton;

  @NonNull
  public final RecyclerView offersList;

  @NonNull
  public final Button packetButton;

  private ItemSessionDetailsBinding(@NonNull LinearLayoutCompat rootView, @NonNull TextView header,
      @NonNull TextView moreRequestsButton, @NonNull RecyclerView offersList,
      @NonNull Button packetButton) {
    this.rootView = rootView;
    this.header = header;
    this.moreRequestsButton = moreRequestsButton;
    this.offersList = offersList;
    this.packetButton = packetButton;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSessionDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the views detached from any container, so a caller must add getRoot() to a parent
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSessionDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while not attaching lets the inflater give the root layout parameters that
    // match the parent's type.
    View root = inflater.inflate(R.layout.item_session_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSessionDetailsBinding bind(@NonNull View rootView) {
    // On a missing view, id still holds the ID that was looked up last.
    int id;
    // Example: if offers_list is absent, header and more_requests_button are found, id is then set
    // to the offers_list ID, the lookup returns null, and the message names offers_list even if
    // packet_button is missing too.
    missingId: {
      id = R.id.header;
      TextView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.more_requests_button;
      TextView moreRequestsButton = ViewBindings.findChildViewById(rootView, id);
      if (moreRequestsButton == null) {
        break missingId;
      }

      id = R.id.offers_list;
      RecyclerView offersList = ViewBindings.findChildViewById(rootView, id);
      if (offersList == null) {
        break missingId;
      }

      id = R.id.packet_button;
      Button packetButton = ViewBindings.findChildViewById(rootView, id);
      if (packetButton == null) {
        break missingId;
      }

      // The root is cast to LinearLayoutCompat; a layout whose root has another type fails here
      // with ClassCastException after every child was found.
      return new ItemSessionDetailsBinding((LinearLayoutCompat) rootView, header, moreRequestsButton,
          offersList, packetButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
