/*
 * Compact player bar that stays hidden until the media session supplies metadata, then shows the
 * title, the ressort, a progress bar and a play/pause toggle. Its buttons send stop, pause and
 * play through the activity's MediaControllerCompat, and the open button hands over to the
 * subclass's openFullScreenPlayer. The playback callback is registered on resume and removed on
 * pause through AudioActivityCompat, and when the controller is created the current state and
 * metadata are replayed into it. Playback state drives the progress bar, the error layout and
 * which of the play and pause buttons is visible, while metadata drives the bar's visibility and
 * texts.
 */
package com.obnomex.audio.gui;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.R;

public abstract class MiniPlayerFragment extends Fragment implements View.OnClickListener, AudioActivityCompat.AudioActivityCompatListener {
    private View mRootView;

    private View mOpenButton;
    private View mCloseButton;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;

    private View mErrorView;
    private View mTextView;

    private TextView mTitleTextView;
    private TextView mRessortTextView;
    private ProgressBar mPlaybackProgressBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.p4p_audio_fragment_mini_player, container, false);

        mPlaybackProgressBar = (ProgressBar) mRootView.findViewById(R.id.p4p_audio_progressBar);

        mCloseButton = mRootView.findViewById(R.id.p4p_audio_closeButton);
        mCloseButton.setOnClickListener(this);

        mOpenButton = mRootView.findViewById(R.id.p4p_audio_openButton);
        mOpenButton.setOnClickListener(this);

        mPlayButton = (ImageButton) mRootView.findViewById(R.id.p4p_audio_playButton);
        mPlayButton.setOnClickListener(this);

        mPauseButton = (ImageButton) mRootView.findViewById(R.id.p4p_audio_pauseButton);
        mPauseButton.setOnClickListener(this);

        mErrorView = mRootView.findViewById(R.id.p4p_audio_errorLayout);
        mTextView = mRootView.findViewById(R.id.p4p_audio_textsLayout);

        mRessortTextView = (TextView) mRootView.findViewById(R.id.p4p_audio_ressortTextView);
        mTitleTextView = (TextView) mRootView.findViewById(R.id.p4p_audio_titleTextView);

        // The bar starts collapsed and appears only once onMetadataChanged receives usable
        // metadata.
        mRootView.setVisibility(View.GONE);

        return mRootView;
    }


    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat mediaController) {

        // Replays the controller's current state and then its metadata through the callback, so
        // the bar matches the session without waiting for the next change.
        mPlaybackCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
        mPlaybackCallback.onMetadataChanged(mediaController.getMetadata());
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {

    }

    @Override
    public void onClick(View pView) {

        // Each button looks up the activity's media controller at click time, so the activity must
        // have one set by then.
        if (pView == mCloseButton) {
            MediaControllerCompat.getMediaController(getActivity()).getTransportControls().stop();
        } else if (pView == mOpenButton) {
            openFullScreenPlayer();
        } else if (pView == mPauseButton) {
            MediaControllerCompat.getMediaController(getActivity()).getTransportControls().pause();
        } else if (pView == mPlayButton) {
            MediaControllerCompat.getMediaController(getActivity()).getTransportControls().play();
        }
    }

    public abstract void openFullScreenPlayer();


    @Override
    public void onPause() {
        super.onPause();

        AudioActivityCompat.unregisterMediaCallback(getActivity(), this, mPlaybackCallback);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any error display is cleared on each resume until a new state says otherwise.
        hideErrorView();

        if (getActivity() != null) {
            AudioActivityCompat.registerMediaCallback(getActivity(), this, mPlaybackCallback);
        }
    }

    private void showErrorView() {

        // In the error state the play button is tinted with the disabled colour, the texts give
        // way to the error layout, and the open button is hidden.
        mPlayButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.p4p_audio_miniPlayer_disabledColor));

        mErrorView.setVisibility(View.VISIBLE);
        mTextView.setVisibility(View.INVISIBLE);
        mOpenButton.setVisibility(View.INVISIBLE);
    }

    private void hideErrorView() {
        mPlayButton.setColorFilter(null);

        mErrorView.setVisibility(View.INVISIBLE);
        mTextView.setVisibility(View.VISIBLE);
        mOpenButton.setVisibility(View.VISIBLE);
    }

    private MediaControllerCompat.Callback mPlaybackCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {

            // A state without extras carries no duration, so no ratio can be computed; the bar is
            // only reset to zero when that state reports a positive position.
            if (state != null && state.getExtras() == null) {
                if (state.getPosition() > 0) {
                    mPlaybackProgressBar.setProgress(0);
                }
            } else if (state != null) {
                // Progress from the position and duration passed in the extras
                long position = state.getExtras().getLong("playbackPosition", 0);
                // Progress is scaled to the bar's maximum, with the multiplication done before the
                // division in long arithmetic: a max of 100, position 30000 and duration 120000
                // give 25. A missing duration counts as 1000.
                long duration = state.getExtras().getLong("playbackDuration", 1000);

                long progress = mPlaybackProgressBar.getMax() * position / duration;
                mPlaybackProgressBar.setProgress((int) progress);
            }

            // An error shows the error view with the play button, playing shows the pause button,
            // and every other state, including a null state, shows play with the error view
            // hidden.
            if (state != null && state.getState() == PlaybackStateCompat.STATE_ERROR) {
                showErrorView();

                mPlayButton.setVisibility(View.VISIBLE);
                mPauseButton.setVisibility(View.INVISIBLE);
            } else if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                hideErrorView();

                mPlayButton.setVisibility(View.INVISIBLE);
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                hideErrorView();
                mPlayButton.setVisibility(View.VISIBLE);
                mPauseButton.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {

            // Missing metadata collapses the whole bar as well as clearing both texts.
            if (metadata == null || metadata.getDescription() == null) {
                mRootView.setVisibility(View.GONE);
                mTitleTextView.setText(null);
                mTitleTextView.setVisibility(View.GONE);
                mRessortTextView.setText(null);
                mRessortTextView.setVisibility(View.GONE);

                return;
            }

            mRootView.setVisibility(View.VISIBLE);

            // The description title is tried first, with the display title key used only when it
            // is empty.
            CharSequence title = metadata.getDescription().getTitle();
            if (title == null || title.length() == 0) {
                title = metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
            }

            if (title != null && title.length() > 0) {
                mTitleTextView.setText(title);
                mTitleTextView.setVisibility(View.VISIBLE);
            } else {
                mTitleTextView.setText(null);
                mTitleTextView.setVisibility(View.GONE);
            }

            // The ressort comes from a custom metadata key, and the view is collapsed when that
            // key is absent or empty.
            CharSequence ressort = metadata.getText("android.media.metadata.DISPLAY_RESSORT");
            if (ressort != null && ressort.length() > 0) {
                mRessortTextView.setText(ressort);
                mRessortTextView.setVisibility(View.VISIBLE);
            } else {
                mRessortTextView.setText(null);
                mRessortTextView.setVisibility(View.GONE);
            }
        }
    };
}
