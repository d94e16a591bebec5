/*
 * Binds the item_audio_episode layout to a FrameLayout root and one required title text view.
 * inflate delegates to bind, which throws with the view's resource name if the title is absent.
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

public final class ItemAudioEpisodeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView audioItemTitleTextView;

  private ItemAudioEpisodeBinding(@NonNull FrameLayout rootView,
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
  public static ItemAudioEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAudioEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes the parent only for layout params and attaches by hand afterwards, so the returned
    // binding always wraps the layout root. A null parent with attachToParent true fails at
    // addView.
    View root = inflater.inflate(R.layout.item_audio_episode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAudioEpisodeBinding bind(@NonNull View rootView) {
    // id holds the required view currently looked up, so a missing one can be reported.
    int id;
    missingId: {
      id = R.id.audio_item_titleTextView;
      TextView audioItemTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (audioItemTitleTextView == null) {
        break missingId;
      }

      // The root must be a FrameLayout, otherwise this cast throws ClassCastException after the
      // title lookup has succeeded.
      return new ItemAudioEpisodeBinding((FrameLayout) rootView, audioItemTitleTextView);
    }
    // With a single required view, id here always holds the title's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
