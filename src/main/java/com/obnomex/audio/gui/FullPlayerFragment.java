/*
 * Full-screen player screen that shows the current item's date line, header, title and teaser
 * together with a playback speed label. On resume it registers a MediaControllerCompat callback
 * through AudioActivityCompat, attaches the shared player's control view and subscribes to the
 * "evAudioPlayerError" event; on pause it unregisters the callback and detaches the view. Metadata
 * changes fill the text views through loadMetadata, and playback state changes update the speed
 * label through loadPlaybackState. The close button finishes the host activity, and the speed
 * button opens PlayerSpeedFragment as a dialog.
 */
package com.obnomex.audio.gui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.R;
import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FullPlayerFragment extends Fragment implements View.OnClickListener, AudioActivityCompat.AudioActivityCompatListener,
        EvReceiver {
    protected View mRootView;
    protected View mCloseButton;
    protected TextView mDateTextView;
    protected TextView mHeaderTextView;
    protected TextView mTitleTextView;
    protected TextView mTeaserTextView;

    /**
     * Container handed to the shared player's attachUi and detachUi; it is hidden when there is no
     * metadata.
     */
    protected View mPlayerControl;

    protected View mPlaybackSpeedButton;
    protected TextView mPlaybackSpeedTextView;


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The layout comes from getLayoutId so subclasses can swap it, but any replacement must
        // contain the close and playback rate buttons, because their click listeners are set
        // without null checks.
        mRootView = inflater.inflate(getLayoutId(), container, false);

        mCloseButton = mRootView.findViewById(R.id.p4p_audio_closeButton);
        mCloseButton.setOnClickListener(this);

        mPlaybackSpeedButton = mRootView.findViewById(R.id.p4p_audio_playbackRateButton);
        mPlaybackSpeedButton.setOnClickListener(this);
        mPlaybackSpeedTextView = (TextView) mRootView.findViewById(R.id.p4p_audio_playbackRateValueTextView);

        mDateTextView = (TextView) mRootView.findViewById(R.id.p4p_audio_dateTextView);
        mHeaderTextView = (TextView) mRootView.findViewById(R.id.p4p_audio_headerTextView);
        mTitleTextView = (TextView) mRootView.findViewById(R.id.p4p_audio_titleTextView);
        mTeaserTextView = (TextView) mRootView.findViewById(R.id.p4p_audio_teaserTextView);

        mPlayerControl = mRootView.findViewById(R.id.p4p_audio_playerControl);

        // Shows the 1.0 label before any playback state has arrived.
        updateSpeedText(1.0f);

        return mRootView;
    }

    protected int getLayoutId() {
        return R.layout.p4p_audio_fragment_full_player;
    }

    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat mediaController) {

        // Feeds the controller's current metadata through the same callback, so the texts fill at
        // once instead of waiting for the next change; the speed label waits for a state change.
        mPlaybackCallback.onMetadataChanged(mediaController.getMetadata());
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {

    }

    @Override
    public void onClick(View pView) {

        if (pView == mCloseButton) {
            getActivity().finish();
        } else if (pView == mPlaybackSpeedButton) {
            PlayerSpeedFragment playerSpeedFragment = new PlayerSpeedFragment();
            playerSpeedFragment.show(getActivity().getSupportFragmentManager(), "playerSpeedDialog");
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // Unregistering and detaching here mirror the registration and attach done in onResume, so
        // callbacks never reach a paused fragment.
        AudioActivityCompat.unregisterMediaCallback(getActivity(), this, mPlaybackCallback);

        BaseMediaBrowserService.getPlayer().detachUi(mPlayerControl);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            AudioActivityCompat.registerMediaCallback(getActivity(), this, mPlaybackCallback);
        }

        BaseMediaBrowserService.getPlayer().attachUi(mPlayerControl);

        EV.register("evAudioPlayerError", this);
    }

    @Override
    public boolean uiEvent(String pEventName, Object pData) {

        // Events that arrive while the fragment is detached or being removed are declined with
        // false, since showing a dialog needs an attached activity.
        if (!isAdded() || isRemoving()) {
            return false;
        }

        // Any other event name is still answered with true but does nothing.
        if (pEventName.equalsIgnoreCase("evAudioPlayerError")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.p4p_audio_player_error_title)
                    .setMessage(R.string.p4p_audio_player_error_message)
                    .setNeutralButton(R.string.p4p_audio_player_error_button, null);

            // Create the AlertDialog
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        return true;
    }

    /**
     * Finds the index of the speed in the supported speed array by exact float comparison and
     * shows the string at the same index; when nothing matches, the loop ends at the array length
     * and the default index is used instead.
     */
    private void updateSpeedText(float playbackSpeed) {

        // Locate the text value for the given speed and update the text view.
        String[] speeds = getResources().getStringArray(R.array.p4p_audio_player_speed_string_values);
        float[] speedValues = AudioPlayer.getSupportedSpeed(getContext());

        int speedSelection;
        for (speedSelection = 0; speedSelection < speedValues.length; speedSelection++) {
            if (speedValues[speedSelection] == playbackSpeed) {
                break;
            }
        }

        if (speedSelection < 0 || speedSelection >= speeds.length) {
            speedSelection = AudioPlayer.getDefaultSpeedIndex(getContext());
        }

        mPlaybackSpeedTextView.setText(speeds[speedSelection]);
    }


    /**
     * One instance is used both for registration and for the replay in onMediaControllerCreated,
     * so both paths go through loadMetadata and loadPlaybackState.
     */
    private MediaControllerCompat.Callback mPlaybackCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            loadPlaybackState(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            loadMetadata(metadata);
        }
    };


    protected void loadMetadata(@Nullable MediaMetadataCompat pMetadata) {

        // With no metadata or no description, the player control is hidden and all four text views
        // are cleared and collapsed.
        if (pMetadata == null || pMetadata.getDescription() == null) {
            mPlayerControl.setVisibility(View.INVISIBLE);

            if (mDateTextView != null) {
                mDateTextView.setText(null);
                mDateTextView.setVisibility(View.GONE);
            }
            if (mHeaderTextView != null) {
                mHeaderTextView.setText(null);
                mHeaderTextView.setVisibility(View.GONE);
            }

            if (mTitleTextView != null) {
                mTitleTextView.setText(null);
                mTitleTextView.setVisibility(View.GONE);
            }
            if (mTeaserTextView != null) {
                mTeaserTextView.setText(null);
                mTeaserTextView.setVisibility(View.GONE);
            }

            return;
        }

        mRootView.setVisibility(View.VISIBLE);

        if (mDateTextView != null) {
            // The ressort and parent name come from custom metadata keys, not the standard ones.
            CharSequence ressort = pMetadata.getText("android.media.metadata.DISPLAY_RESSORT");
            CharSequence header = pMetadata.getText("android.media.metadata.DISPLAY_PARENT_NAME");

            CharSequence date = pMetadata.getText(MediaMetadataCompat.METADATA_KEY_DATE);

            // The date is parsed from its stored form and rewritten as weekday, day.month year;
            // any parse failure just leaves the date out.
            SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd'T'h:m:ssZ", Locale.getDefault());
            SimpleDateFormat outFormat = new SimpleDateFormat("EEEE, dd.MM yyyy", Locale.getDefault());

            String datePart = null;
            if (date != null) {
                try {
                    datePart = outFormat.format(inFormat.parse(date.toString()));
                } catch (Throwable e) {
                    datePart = null;
                }
            }

            // With date part D, header H and ressort R this gives "D, H / R"; with no header it
            // gives "D, R"; when all three are missing the text is empty and the view is
            // collapsed.
            String dateText = (datePart != null ? datePart + ", " : "") + (header != null ? header : "")
                    + (header != null && ressort != null ? " / " : "") + (ressort != null ? ressort : "");
            if (dateText != null && dateText.length() > 0) {
                mDateTextView.setText(dateText);
                mDateTextView.setVisibility(View.VISIBLE);
            } else {
                mDateTextView.setText(null);
                mDateTextView.setVisibility(View.GONE);
            }
        }
        if (mTitleTextView != null) {

            // The description title comes first, and the display title key is used only when it is
            // missing or empty; the header and teaser below follow the same fallback with subtitle
            // and description.
            CharSequence title = pMetadata.getDescription().getTitle();
            if (title == null || title.length() == 0) {
                title = pMetadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
            }

            if (title != null && title.length() > 0) {
                mTitleTextView.setText(title);
                mTitleTextView.setVisibility(View.VISIBLE);
            } else {
                mTitleTextView.setText(null);
                mTitleTextView.setVisibility(View.GONE);
            }
        }

        if (mHeaderTextView != null) {

            CharSequence header = pMetadata.getDescription().getSubtitle();
            if (header == null || header.length() == 0) {
                header = pMetadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
            }

            if (header != null && header.length() > 0) {
                mHeaderTextView.setText(header);
                mHeaderTextView.setVisibility(View.VISIBLE);
            } else {
                mHeaderTextView.setText(null);
                mHeaderTextView.setVisibility(View.GONE);
            }
        }

        if (mTeaserTextView != null) {
            CharSequence description = pMetadata.getDescription().getDescription();
            if (description == null || description.length() == 0) {
                description = pMetadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION);
            }

            if (description != null && description.length() > 0) {
                mTeaserTextView.setText(description);
                mTeaserTextView.setVisibility(View.VISIBLE);
            } else {
                mTeaserTextView.setText(null);
                mTeaserTextView.setVisibility(View.GONE);
            }
        }
    }

    protected void loadPlaybackState(@Nullable PlaybackStateCompat pPlaybackState) {

        // A null state is shown as normal speed 1.0.
        float speed = (pPlaybackState != null ? pPlaybackState.getPlaybackSpeed() : 1.0f);

        updateSpeedText(speed);
    }
}
