/*
 * Holds typed references to the 20 child views of the audio player layout. These include five
 * ImageButtons, three Buttons, two ConstraintLayout Groups, a RecyclerView, a
 * HorizontalScrollView, an ExoPlayer PlayerControlView, a ProgressBar and a FocusedTextView.
 * inflate produces the root view and hands it to bind, which fetches each child by id in a fixed
 * order. bind constructs the binding only when every child is present; otherwise it throws an
 * exception naming the first missing id. The fields are final and public, so callers read them
 * directly once binding succeeds.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.PlayerControlView;
import com.obnomex.app.R;
import com.obnomex.app.gui.FocusedTextView;

public final class FragmentAudioPlayerBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;
    /**
     * Stored as a plain View, so any widget type carrying this id satisfies the binding.
     */
    @NonNull
    public final View audioBorderView;
    @NonNull
    public final LinearLayout audioButtonLayout;
    @NonNull
    public final ImageButton audioCloseButton;
    /**
     * A ConstraintLayout Group. Setting its visibility applies to every view it references, so one
     * call can show or hide several views together.
     */
    @NonNull
    public final Group audioFullPlayer;
    @NonNull
    public final ConstraintLayout audioFullPlayerBottomLayout;
    @NonNull
    public final Button audioFullPlayerChaptersButton;
    @NonNull
    public final Button audioFullPlayerEpisodesButton;
    /**
     * Nothing in this class sets an adapter or layout manager on this RecyclerView; it shows no
     * items until a caller attaches them.
     */
    @NonNull
    public final RecyclerView audioFullPlayerItemsRecyclerView;
    @NonNull
    public final HorizontalScrollView audioFullPlayerSectionsLayout;
    @NonNull
    public final Button audioFullPlayerSubscriptionsButton;
    @NonNull
    public final ImageButton audioMaximizeButton;
    /**
     * A second Group, separate from audioFullPlayer. Nothing in this class keeps the visibility of
     * the two groups in step.
     */
    @NonNull
    public final Group audioMiniPlayer;
    @NonNull
    public final FrameLayout audioMiniPlayerButtonLayout;
    @NonNull
    public final ImageButton audioMiniPlayerPauseButton;
    @NonNull
    public final ImageButton audioMiniPlayerPlayButton;
    @NonNull
    public final ImageButton audioMinimizeButton;
    /**
     * ExoPlayer's control widget. The binding never gives it a player, so its controls act on
     * nothing until a caller assigns one.
     */
    @NonNull
    public final PlayerControlView audioPlayerControl;
    @NonNull
    public final ProgressBar audioProgressBar;
    @NonNull
    public final View audioTitleMarginView;
    /**
     * The lookup for this field requires the view with this id to be a FocusedTextView, not just
     * any TextView.
     */
    @NonNull
    public final FocusedTextView audioTitleTextView;

    /**
     * Private, so bind is the only caller. Several parameters share a type (five ImageButtons,
     * three Buttons, two Views, two Groups). Two of them swapped in bind's call would still
     * compile but would put views into the wrong fields.
     */
    private FragmentAudioPlayerBinding(@NonNull ConstraintLayout rootView,
            @NonNull View audioBorderView, @NonNull LinearLayout audioButtonLayout,
            @NonNull ImageButton audioCloseButton, @NonNull Group audioFullPlayer,
            @NonNull ConstraintLayout audioFullPlayerBottomLayout,
            @NonNull Button audioFullPlayerChaptersButton,
            @NonNull Button audioFullPlayerEpisodesButton,
            @NonNull RecyclerView audioFullPlayerItemsRecyclerView,
            @NonNull HorizontalScrollView audioFullPlayerSectionsLayout,
            @NonNull Button audioFullPlayerSubscriptionsButton,
            @NonNull ImageButton audioMaximizeButton, @NonNull Group audioMiniPlayer,
            @NonNull FrameLayout audioMiniPlayerButtonLayout,
            @NonNull ImageButton audioMiniPlayerPauseButton,
            @NonNull ImageButton audioMiniPlayerPlayButton,
            @NonNull ImageButton audioMinimizeButton, @NonNull PlayerControlView audioPlayerControl,
            @NonNull ProgressBar audioProgressBar, @NonNull View audioTitleMarginView,
            @NonNull FocusedTextView audioTitleTextView) {
        this.rootView = rootView;
        this.audioBorderView = audioBorderView;
        this.audioButtonLayout = audioButtonLayout;
        this.audioCloseButton = audioCloseButton;
        this.audioFullPlayer = audioFullPlayer;
        this.audioFullPlayerBottomLayout = audioFullPlayerBottomLayout;
        this.audioFullPlayerChaptersButton = audioFullPlayerChaptersButton;
        this.audioFullPlayerEpisodesButton = audioFullPlayerEpisodesButton;
        this.audioFullPlayerItemsRecyclerView = audioFullPlayerItemsRecyclerView;
        this.audioFullPlayerSectionsLayout = audioFullPlayerSectionsLayout;
        this.audioFullPlayerSubscriptionsButton = audioFullPlayerSubscriptionsButton;
        this.audioMaximizeButton = audioMaximizeButton;
        this.audioMiniPlayer = audioMiniPlayer;
        this.audioMiniPlayerButtonLayout = audioMiniPlayerButtonLayout;
        this.audioMiniPlayerPauseButton = audioMiniPlayerPauseButton;
        this.audioMiniPlayerPlayButton = audioMiniPlayerPlayButton;
        this.audioMinimizeButton = audioMinimizeButton;
        this.audioPlayerControl = audioPlayerControl;
        this.audioProgressBar = audioProgressBar;
        this.audioTitleMarginView = audioTitleMarginView;
        this.audioTitleTextView = audioTitleTextView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        // This is the same view bind received, now typed as the ConstraintLayout it was cast to.
        return rootView;
    }

    @NonNull
    public static FragmentAudioPlayerBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no layout params from a container and is not attached
        // anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentAudioPlayerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation always passes attach as false, even when the caller asked to attach. Attaching
        // is done by the step below instead.
        View root = inflater.inflate(R.layout.fragment_audio_player, parent, false);
        if (attachToParent) {
            // Reached only when attachToParent is true. A null parent would throw
            // NullPointerException here, before bind runs.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentAudioPlayerBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first missing required view.
        int id;
        // Twenty lookups run in field order, and each one sets id first. If audio_playerControl
        // were absent, the sixteen earlier lookups would succeed and id would be left at
        // R.id.audio_playerControl. The break then jumps past the constructor straight to the
        // throw, which reports that name.
        missingId: {
            // Resource ids mix underscores and camel case, such as
            // audio_fullPlayer_chaptersButton, while field names drop the underscores. When
            // editing the layout, match the id string, not the field name.
            id = R.id.audio_borderView;
            View audioBorderView = ViewBindings.findChildViewById(rootView, id);
            if (audioBorderView == null) {
                break missingId;
            }

            id = R.id.audio_buttonLayout;
            LinearLayout audioButtonLayout = ViewBindings.findChildViewById(rootView, id);
            if (audioButtonLayout == null) {
                break missingId;
            }

            id = R.id.audio_closeButton;
            ImageButton audioCloseButton = ViewBindings.findChildViewById(rootView, id);
            if (audioCloseButton == null) {
                break missingId;
            }

            id = R.id.audio_fullPlayer;
            // A Group is a View added to the hierarchy as a helper, so findChildViewById can find
            // it like any other child.
            Group audioFullPlayer = ViewBindings.findChildViewById(rootView, id);
            if (audioFullPlayer == null) {
                break missingId;
            }

            id = R.id.audio_fullPlayer_bottomLayout;
            // This inner ConstraintLayout may sit deeper than the root's direct children, because
            // the search runs findViewById through each child's whole subtree.
            ConstraintLayout audioFullPlayerBottomLayout = ViewBindings.findChildViewById(rootView, id);
            if (audioFullPlayerBottomLayout == null) {
                break missingId;
            }

            id = R.id.audio_fullPlayer_chaptersButton;
            Button audioFullPlayerChaptersButton = ViewBindings.findChildViewById(rootView, id);
            if (audioFullPlayerChaptersButton == null) {
                break missingId;
            }

            id = R.id.audio_fullPlayer_episodesButton;
            Button audioFullPlayerEpisodesButton = ViewBindings.findChildViewById(rootView, id);
            if (audioFullPlayerEpisodesButton == null) {
                break missingId;
            }

            id = R.id.audio_fullPlayer_itemsRecyclerView;
            RecyclerView audioFullPlayerItemsRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (audioFullPlayerItemsRecyclerView == null) {
                break missingId;
            }

            id = R.id.audio_fullPlayer_sectionsLayout;
            HorizontalScrollView audioFullPlayerSectionsLayout = ViewBindings.findChildViewById(rootView, id);
            if (audioFullPlayerSectionsLayout == null) {
                break missingId;
            }

            id = R.id.audio_fullPlayer_subscriptionsButton;
            Button audioFullPlayerSubscriptionsButton = ViewBindings.findChildViewById(rootView, id);
            if (audioFullPlayerSubscriptionsButton == null) {
                break missingId;
            }

            id = R.id.audio_maximizeButton;
            ImageButton audioMaximizeButton = ViewBindings.findChildViewById(rootView, id);
            if (audioMaximizeButton == null) {
                break missingId;
            }

            id = R.id.audio_miniPlayer;
            Group audioMiniPlayer = ViewBindings.findChildViewById(rootView, id);
            if (audioMiniPlayer == null) {
                break missingId;
            }

            id = R.id.audio_miniPlayer_buttonLayout;
            FrameLayout audioMiniPlayerButtonLayout = ViewBindings.findChildViewById(rootView, id);
            if (audioMiniPlayerButtonLayout == null) {
                break missingId;
            }

            id = R.id.audio_miniPlayer_pauseButton;
            ImageButton audioMiniPlayerPauseButton = ViewBindings.findChildViewById(rootView, id);
            if (audioMiniPlayerPauseButton == null) {
                break missingId;
            }

            id = R.id.audio_miniPlayer_playButton;
            ImageButton audioMiniPlayerPlayButton = ViewBindings.findChildViewById(rootView, id);
            if (audioMiniPlayerPlayButton == null) {
                break missingId;
            }

            id = R.id.audio_minimizeButton;
            ImageButton audioMinimizeButton = ViewBindings.findChildViewById(rootView, id);
            if (audioMinimizeButton == null) {
                break missingId;
            }

            id = R.id.audio_playerControl;
            // If a view with this id exists but has a different class, this assignment throws
            // ClassCastException rather than breaking out with the id.
            PlayerControlView audioPlayerControl = ViewBindings.findChildViewById(rootView, id);
            if (audioPlayerControl == null) {
                break missingId;
            }

            id = R.id.audio_progressBar;
            ProgressBar audioProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (audioProgressBar == null) {
                break missingId;
            }

            id = R.id.audio_titleMarginView;
            View audioTitleMarginView = ViewBindings.findChildViewById(rootView, id);
            if (audioTitleMarginView == null) {
                break missingId;
            }

            id = R.id.audio_titleTextView;
            FocusedTextView audioTitleTextView = ViewBindings.findChildViewById(rootView, id);
            if (audioTitleTextView == null) {
                break missingId;
            }

            // The root cast requires the top-level view to be a ConstraintLayout. A different root
            // type fails here with ClassCastException even after all 20 children were found.
            return new FragmentAudioPlayerBinding((ConstraintLayout) rootView, audioBorderView,
                    audioButtonLayout, audioCloseButton, audioFullPlayer, audioFullPlayerBottomLayout,
                    audioFullPlayerChaptersButton, audioFullPlayerEpisodesButton,
                    audioFullPlayerItemsRecyclerView, audioFullPlayerSectionsLayout,
                    audioFullPlayerSubscriptionsButton, audioMaximizeButton, audioMiniPlayer,
                    audioMiniPlayerButtonLayout, audioMiniPlayerPauseButton,
                    audioMiniPlayerPlayButton, audioMinimizeButton, audioPlayerControl,
                    audioProgressBar, audioTitleMarginView, audioTitleTextView);
        }
        // getResourceName turns the int id into a readable package:id/entry string for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        // No partial binding is ever built, so a caller catching this exception has no views to
        // fall back on.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
