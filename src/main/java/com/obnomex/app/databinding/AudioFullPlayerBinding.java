/*
 * Binds the views of the audio_full_player layout to typed fields: playback buttons, position and
 * duration texts, a CustomTimeBar progress bar and a playback rate button. inflate creates the
 * layout and passes its root to bind, which looks up each view by ID and throws as soon as one is
 * missing. No view here is optional, so every field of a built binding is non-null. The root is a
 * ConstraintLayout and is exposed both through getRoot and as playerContent.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;
import com.obnomex.app.gui.CustomTimeBar;

public final class AudioFullPlayerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView audioDurationTextView;

  @NonNull
  public final ImageButton audioPlayerNextButton;

  @NonNull
  public final ImageButton audioPlayerPauseButton;

  @NonNull
  public final ImageButton audioPlayerPlayButton;

  @NonNull
  public final ImageButton audioPlayerPrevButton;

  @NonNull
  public final LinearLayout exoButtonsLayout;

  @NonNull
  public final ImageButton exoFfwd;

  @NonNull
  public final TextView exoPosition;

  /**
   * Typed as the app's CustomTimeBar; bind assigns the lookup result to this type, so the view
   * with this ID must be that class or a subclass, or the assignment throws ClassCastException.
   */
  @NonNull
  public final CustomTimeBar exoProgress;

  @NonNull
  public final RelativeLayout exoProgressLayout;

  @NonNull
  public final ImageButton exoRew;

  @NonNull
  public final Button p4pAudioPlaybackRateButton;

  /**
   * Same object as rootView: bind takes it from the root by a cast, not by an ID lookup.
   */
  @NonNull
  public final ConstraintLayout playerContent;

  @NonNull
  public final FrameLayout playerPlayLayout;

  /**
   * Called only from bind, once every view has been found.
   */
  private AudioFullPlayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView audioDurationTextView, @NonNull ImageButton audioPlayerNextButton,
      @NonNull ImageButton audioPlayerPauseButton, @NonNull ImageButton audioPlayerPlayButton,
      @NonNull ImageButton audioPlayerPrevButton, @NonNull LinearLayout exoButtonsLayout,
      @NonNull ImageButton exoFfwd, @NonNull TextView exoPosition, @NonNull CustomTimeBar exoProgress,
      @NonNull RelativeLayout exoProgressLayout, @NonNull ImageButton exoRew,
      @NonNull Button p4pAudioPlaybackRateButton, @NonNull ConstraintLayout playerContent,
      @NonNull FrameLayout playerPlayLayout) {
    this.rootView = rootView;
    this.audioDurationTextView = audioDurationTextView;
    this.audioPlayerNextButton = audioPlayerNextButton;
    this.audioPlayerPauseButton = audioPlayerPauseButton;
    this.audioPlayerPlayButton = audioPlayerPlayButton;
    this.audioPlayerPrevButton = audioPlayerPrevButton;
    this.exoButtonsLayout = exoButtonsLayout;
    this.exoFfwd = exoFfwd;
    this.exoPosition = exoPosition;
    this.exoProgress = exoProgress;
    this.exoProgressLayout = exoProgressLayout;
    this.exoRew = exoRew;
    this.p4pAudioPlaybackRateButton = p4pAudioPlaybackRateButton;
    this.playerContent = playerContent;
    this.playerPlayLayout = playerPlayLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AudioFullPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null because parent.addView(root) is called;
   * the inflater itself never attaches, so the root is added exactly once.
   */
  @NonNull
  public static AudioFullPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.audio_full_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the views in field order, and the first null ends the block. Example: if every view is
   * present except exo_rew, the break leaves id equal to R.id.exo_rew, and later views such as the
   * playback rate button are never looked up.
   */
  @NonNull
  public static AudioFullPlayerBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing required view.
    int id;
    missingId: {
      id = R.id.audio_durationTextView;
      TextView audioDurationTextView = ViewBindings.findChildViewById(rootView, id);
      if (audioDurationTextView == null) {
        break missingId;
      }

      id = R.id.audio_player_nextButton;
      ImageButton audioPlayerNextButton = ViewBindings.findChildViewById(rootView, id);
      if (audioPlayerNextButton == null) {
        break missingId;
      }

      id = R.id.audio_player_pauseButton;
      ImageButton audioPlayerPauseButton = ViewBindings.findChildViewById(rootView, id);
      if (audioPlayerPauseButton == null) {
        break missingId;
      }

      id = R.id.audio_player_playButton;
      ImageButton audioPlayerPlayButton = ViewBindings.findChildViewById(rootView, id);
      if (audioPlayerPlayButton == null) {
        break missingId;
      }

      id = R.id.audio_player_prevButton;
      ImageButton audioPlayerPrevButton = ViewBindings.findChildViewById(rootView, id);
      if (audioPlayerPrevButton == null) {
        break missingId;
      }

      id = R.id.exo_buttons_layout;
      LinearLayout exoButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (exoButtonsLayout == null) {
        break missingId;
      }

      id = R.id.exo_ffwd;
      ImageButton exoFfwd = ViewBindings.findChildViewById(rootView, id);
      if (exoFfwd == null) {
        break missingId;
      }

      id = R.id.exo_position;
      TextView exoPosition = ViewBindings.findChildViewById(rootView, id);
      if (exoPosition == null) {
        break missingId;
      }

      id = R.id.exo_progress;
      CustomTimeBar exoProgress = ViewBindings.findChildViewById(rootView, id);
      if (exoProgress == null) {
        break missingId;
      }

      id = R.id.exo_progress_layout;
      RelativeLayout exoProgressLayout = ViewBindings.findChildViewById(rootView, id);
      if (exoProgressLayout == null) {
        break missingId;
      }

      id = R.id.exo_rew;
      ImageButton exoRew = ViewBindings.findChildViewById(rootView, id);
      if (exoRew == null) {
        break missingId;
      }

      id = R.id.p4p_audio_playbackRateButton;
      Button p4pAudioPlaybackRateButton = ViewBindings.findChildViewById(rootView, id);
      if (p4pAudioPlaybackRateButton == null) {
        break missingId;
      }

      // The root is itself the player content. The cast comes before the playerPlayLayout lookup,
      // so a root of another type throws ClassCastException even when that later view is missing.
      ConstraintLayout playerContent = (ConstraintLayout) rootView;

      id = R.id.playerPlayLayout;
      FrameLayout playerPlayLayout = ViewBindings.findChildViewById(rootView, id);
      if (playerPlayLayout == null) {
        break missingId;
      }

      return new AudioFullPlayerBinding((ConstraintLayout) rootView, audioDurationTextView,
          audioPlayerNextButton, audioPlayerPauseButton, audioPlayerPlayButton,
          audioPlayerPrevButton, exoButtonsLayout, exoFfwd, exoPosition, exoProgress,
          exoProgressLayout, exoRew, p4pAudioPlaybackRateButton, playerContent, playerPlayLayout);
    }
    // id names the view that broke the block; getResourceName turns it into a readable name for
    // the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
