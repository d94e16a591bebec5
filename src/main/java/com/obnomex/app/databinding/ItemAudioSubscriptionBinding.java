/*
 * Gives typed access to the item_audio_subscription layout: a FrameLayout root holding one
 * required title text view. Both inflate overloads end in bind, which either returns a binding or
 * throws when the title is missing.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ItemAudioSubscriptionBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView audioItemTitleTextView;

  private ItemAudioSubscriptionBinding(@NonNull FrameLayout rootView,
      @NonNull TextView audioItemTitleTextView) {
    this.rootView = rootView;
    this.audioItemTitleTextView = audioItemTitleTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAudioSubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAudioSubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never handed to the inflater, because the inflater would then return the
    // parent. The root is added by hand instead, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_audio_subscription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAudioSubscriptionBinding bind(@NonNull View rootView) {
    // id holds the required view currently looked up, so a missing one can be reported.
    int id;
    missingId: {
      id = R.id.audio_item_titleTextView;
      // Null when no descendant of the root has this id, which leaves id set for the error message
      // below.
      TextView audioItemTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (audioItemTitleTextView == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is any view other than a FrameLayout.
      return new ItemAudioSubscriptionBinding((FrameLayout) rootView, audioItemTitleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
