/*
 * Binds the item_audio_chapter layout, whose root must be a FrameLayout, to its two required text
 * views, one for a time and one for a title. inflate creates the layout and delegates to bind,
 * which looks up both views and throws, naming the first one that is missing.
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

public final class ItemAudioChapterBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView audioItemTimeTextView;

  @NonNull
  public final TextView audioItemTitleTextView;

  private ItemAudioChapterBinding(@NonNull FrameLayout rootView,
      @NonNull TextView audioItemTimeTextView, @NonNull TextView audioItemTitleTextView) {
    this.rootView = rootView;
    this.audioItemTimeTextView = audioItemTimeTextView;
    this.audioItemTitleTextView = audioItemTitleTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAudioChapterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAudioChapterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against the parent to get its layout params but adds the root by hand, so
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.item_audio_chapter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAudioChapterBinding bind(@NonNull View rootView) {
    // id holds the required view currently looked up, so a missing one can be reported.
    int id;
    missingId: {
      id = R.id.audio_item_timeTextView;
      // The time view is looked up first and the title second, so when both are missing the error
      // names the time view.
      TextView audioItemTimeTextView = ViewBindings.findChildViewById(rootView, id);
      if (audioItemTimeTextView == null) {
        break missingId;
      }

      id = R.id.audio_item_titleTextView;
      TextView audioItemTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (audioItemTitleTextView == null) {
        break missingId;
      }

      // The cast happens only after both lookups succeed; a root that is not a FrameLayout throws
      // ClassCastException here.
      return new ItemAudioChapterBinding((FrameLayout) rootView, audioItemTimeTextView,
          audioItemTitleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
