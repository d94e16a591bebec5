/*
 * Turns media session commands, media button key presses and audio focus changes into calls on the
 * player that BaseMediaBrowserService holds statically, and keeps the session's metadata, playback
 * state and foreground status in line with that player. The play, prepare, seek and skip paths
 * first request audio focus, then start the service, activate the session and register the
 * becoming-noisy receiver before touching the player. The pause and stop paths undo these steps.
 * createMetaData rebuilds session metadata whenever the current item changes, including on the
 * "evAudioPlayerItemChanged" event this handler subscribes to in its constructor. The service is
 * reached only through a weak reference, and mPlayOnAudioFocus carries state from a transient
 * focus loss to the next focus gain.
 */
package com.obnomex.audio.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MediaSessionCallbackHandler extends MediaSessionCompat.Callback
        implements AudioManager.OnAudioFocusChangeListener, EvReceiver {

    private static final String DBG_TAG = "MediaSessionCallback";

    /**
     * Weak, so getMediaService returns null once the service has been collected; uiEvent and the
     * fast-forward and rewind step lookups check for that before using it.
     */
    protected WeakReference<BaseMediaBrowserService> mService;
    /**
     * Set to true only when a transient focus loss pauses audio that was playing. It is read and
     * cleared on the next AUDIOFOCUS_GAIN, so a gain resumes playback only after a pause caused by
     * focus loss.
     */
    private boolean mPlayOnAudioFocus = false;


    public MediaSessionCallbackHandler(BaseMediaBrowserService callbacks) {
        mService = new WeakReference<>(callbacks);
        // After this registration, uiEvent receives item-change events and republishes metadata
        // for the player's new current item.
        EV.register("evAudioPlayerItemChanged", this);
    }


    /**
     * Publishes text-only metadata at once. When the item has a non-empty artwork URL, it also
     * starts an asynchronous Glide load whose callback republishes the same builder with the
     * bitmap added. A null item clears the session metadata. Every path ends by syncing foreground
     * status with whether the player is playing.
     */
    private void createMetaData(final PlayableItem item) {
        if (item != null) {
            final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            final SimpleDateFormat iso8601DateFormat =
                    new SimpleDateFormat("yyyy-MM-dd'T'h:m:ssZ", Locale.getDefault());

            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, item.getGuid());
            builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, item.getTitle());
            builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, item.getSubtitle());
            builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, item.getTeaser());
            // These two fields have no standard metadata key, so they go under custom keys that
            // use the media metadata prefix.
            builder.putText("android.media.metadata.DISPLAY_RESSORT",  item.getRessort());
            builder.putText("android.media.metadata.DISPLAY_PARENT_NAME", item.getParentName());
            // Item length is in seconds and the metadata duration is in milliseconds, so a
            // 90-second item is stored as 90000.
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, TimeUnit.SECONDS.toMillis(item.getLength()));
            builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, item.getTitle());
            builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getSubtitle());
            if (item.getReleaseDate() != null) {
                builder.putText(MediaMetadataCompat.METADATA_KEY_DATE,
                        iso8601DateFormat.format(item.getReleaseDate()));
            }

            // Lets the service add or override keys before publishing. It is called again in the
            // artwork callback so that its changes survive the rebuild.
            getMediaService().customizeMetadata(builder, item);

            if (item.getArtworkUrl() != null && item.getArtworkUrl().length() > 0) {
                Glide.with(getMediaService())
                        .asBitmap()
                        .load(item.getArtworkUrl())
                        .into(new SimpleTarget<Bitmap>(500,500) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // The callback writes to the same builder the outer method filled, so
                        // these text fields overwrite identical values before the art keys are
                        // added.
                        builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, item.getTitle());
                        builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, item.getSubtitle());
                        builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, item.getTeaser());
                        builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, item.getTitle());
                        builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getSubtitle());
                        if (item.getReleaseDate() != null) {
                            builder.putText(MediaMetadataCompat.METADATA_KEY_DATE,
                                    iso8601DateFormat.format(item.getReleaseDate()));
                        }
                        builder.putText("android.media.metadata.DISPLAY_RESSORT",
                                item.getRessort());
                        builder.putText("android.media.metadata.DISPLAY_PARENT_NAME",
                                item.getParentName());
                        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                                TimeUnit.SECONDS.toMillis(item.getLength()));
                        // The art key and the display icon key both get the same bitmap.
                        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, resource);
                        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, resource);

                        getMediaService().customizeMetadata(builder, item);

                        // The session may be gone by the time the image arrives, so metadata is
                        // republished only while one exists. The foreground sync from the end of
                        // createMetaData is then repeated.
                        if (getMediaService().getMediaSession() != null) {
                            getMediaService().getMediaSession().setMetadata(builder.build());
                            if (BaseMediaBrowserService.getPlayer().isPlaying()) {
                                getMediaService().startForegroundPlay();
                            } else {
                                getMediaService().stopForegroundPlay(false);
                            }
                        }
                    }
                });
            }

            // Published without art so the session has text metadata while the image loads; the
            // artwork callback later replaces it.
            if (getMediaService().getMediaSession() != null) {
                getMediaService().getMediaSession().setMetadata(builder.build());
            }
        } else {
            if (getMediaService().getMediaSession() != null) {
                getMediaService().getMediaSession().setMetadata(null);
            }
        }

        // Playing puts the service in the foreground; otherwise stopForegroundPlay(false) is
        // called, unlike the stop path, which passes true.
        if (getMediaService().getMediaSession() != null) {
            if (BaseMediaBrowserService.getPlayer().isPlaying()) {
                getMediaService().startForegroundPlay();
            } else {
                getMediaService().stopForegroundPlay(false);
            }
        }
    }

    /**
     * The target is the current position plus the step, for example 40000 + 15000 = 55000.
     * onSeekToEvent decides whether that moves within the track or on to the next one.
     */
    private boolean onFastForwardEvent() {
        final long fastForwardMillis = (getMediaService() != null) ?
                getMediaService().getFastForwardMillis() :
                TimeUnit.SECONDS.toMillis(15);

        return onSeekToEvent(BaseMediaBrowserService.getPlayer().getPosition() + fastForwardMillis);
    }

    /**
     * Pauses the player, drops the noisy receiver, reports STATE_PAUSED and leaves the foreground,
     * while keeping audio focus. The inner catch lets the pause go on when the receiver was not
     * registered. Any other failure makes the result false.
     */
    private boolean onPauseEvent() {
        boolean success = false;
        try {
            BaseMediaBrowserService.getPlayer().pause();
            try {
                getMediaService().unregisterReceiver(getMediaService().getBecomingNoisyReceiver());
            } catch (Throwable t) {
                // Nothing to do.
            }
            getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
            getMediaService().stopForegroundPlay(false);
            success = true;
        } catch (Throwable ex) {
            // Nothing to do
        }

        return success;
    }

    /**
     * Used by the media button path. Unlike onPlay, it does not restore missing session metadata
     * before playing, and it returns false when focus is denied.
     */
    private boolean onPlayEvent() {
        if (requestAudioFocus()) {
            getMediaService().start();
            getMediaService().getMediaSession().setActive(true);
            BaseMediaBrowserService.getPlayer().play();

            registerBecomingNoisyReceiver();

            getMediaService().startForegroundPlay();
            getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Example: at position 5000 with a 15000 step, the target is -10000, which onSeekToEvent
     * clamps to 0.
     */
    private boolean onRewindEvent() {
        // Fall back to 15 seconds when no service is available.
        final long rewindMillis = (getMediaService() != null) ?
                getMediaService().getRewindMillis() :
                TimeUnit.SECONDS.toMillis(15);

        return onSeekToEvent(BaseMediaBrowserService.getPlayer().getPosition() - rewindMillis);
    }

    /**
     * Hands the rate to the player unchanged and always reports success.
     */
    private boolean onSetPlaybackSpeedEvent(float speed) {
        BaseMediaBrowserService.getPlayer().setPlaybackRate(speed);
        return true;
    }

    /**
     * Tears down in a fixed order: release focus, leave the foreground with true, save progress
     * while the player still holds its position, stop the service, deactivate the session, stop
     * the player, report STATE_STOPPED and clear metadata. It always returns true.
     */
    private boolean onStopEvent() {
        releaseAudioFocus();
        getMediaService().stopForegroundPlay(true);

        try {
            if (getMediaService() != null && getMediaService().getContentManager() != null) {
                getMediaService()
                        .getContentManager()
                        .savePlaybackProgress();
            }
            // releaseAudioFocus above has already tried this unregister, so an exception here is
            // caught and ignored.
            getMediaService().unregisterReceiver(getMediaService().getBecomingNoisyReceiver());
        } catch (Throwable t) {
            // Nothing to do.
        }

        getMediaService().stopSelf();
        getMediaService().getMediaSession().setActive(false);

        BaseMediaBrowserService.getPlayer().stop(
                getMediaService().shouldResetOnPlaylistEnd(),
                1);
        getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);

        getMediaService()
                .getMediaSession()
                .setMetadata(null);

        return true;
    }

    /**
     * Registered on every play, prepare, seek and skip, and removed on pause, stop and release.
     */
    private void registerBecomingNoisyReceiver() {
        ContextCompat.registerReceiver(getMediaService(), getMediaService().getBecomingNoisyReceiver(),
                PlayerBecomingNoisyReceiver.INTENT_FILTER, ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Uses the listener-based abandon call on all API levels and also unregisters the noisy
     * receiver. Failures are swallowed, and it always returns true.
     */
    private boolean releaseAudioFocus() {
        final AudioManager audioManager = (AudioManager) getMediaService().getSystemService(
                Context.AUDIO_SERVICE);

        try {
            if (audioManager != null) {
                audioManager.abandonAudioFocus(this);
            }

            getMediaService().unregisterReceiver(getMediaService().getBecomingNoisyReceiver());
        } catch (Throwable t) {
            // Nothing to do.
        }

        return true;
    }

    /**
     * From API 26, setWillPauseWhenDucked(true) means duck requests arrive as
     * AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, which onAudioFocusChange handles by pausing. Returns
     * true only for AUDIOFOCUS_REQUEST_GRANTED; any other result, a null manager or an exception
     * gives false.
     */
    private boolean requestAudioFocus() {
        final AudioManager audioManager = (AudioManager) getMediaService().getSystemService(
                Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int result;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    result = audioManager.requestAudioFocus(
                            new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                    .setAudioAttributes(new AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_MEDIA)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                            .build())
                                    .setOnAudioFocusChangeListener(this)
                                    .setWillPauseWhenDucked(true)
                                    .build());
                } else {
                    // Request audio focus for playback, this registers this handler as listener
                    result = audioManager.requestAudioFocus(this,
                            // Use the music stream.
                            AudioManager.STREAM_MUSIC,
                            // Request permanent focus.
                            AudioManager.AUDIOFOCUS_GAIN);
                }
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    return true;
                }
            } catch (Throwable t) {
                // Nothing to do.
            }
        }
        return false;
    }


    /**
     *
     * Service access.
     */

    protected BaseMediaBrowserService getMediaService() {
        // Returns null once the service has been garbage-collected.
        return mService.get();
    }


    /**
     *
     * AudioManager.OnAudioFocusChangeListener
     */

    @Override
    public void onAudioFocusChange(int focusChange) {
        // On gain, the player's play is followed by onPlay, which requests focus again and runs
        // the full play sequence. A permanent loss stops the player and then runs the whole stop
        // teardown. Both transient kinds pause only when audio is playing, so a loss while paused
        // leaves the flag unchanged.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Regained focus for playback.
                if (mPlayOnAudioFocus && !BaseMediaBrowserService.getPlayer().isPlaying()
                        && BaseMediaBrowserService.getPlayer().getCurrentItem() != null) {
                    BaseMediaBrowserService.getPlayer().play();
                    onPlay();
                }
                // Cleared on every gain, so a later unrelated gain cannot restart playback.
                mPlayOnAudioFocus = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus, assuming will not be regained.
                BaseMediaBrowserService.getPlayer().stop(false, -1);
                onStop();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but playback can go on when gaining focus again.
                if (BaseMediaBrowserService.getPlayer().isPlaying()) {
                    mPlayOnAudioFocus = true;
                    BaseMediaBrowserService.getPlayer().pause();
                    onPause();
                }
                break;
        }
    }


    /**
     *
     * MediaSessionCompat.Callback
     */

    @Override
    public void onFastForward() {
        // The boolean result is dropped because the session callback returns nothing.
        onFastForwardEvent();
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        // The base callback handles the key first and calls this class's overridden commands; only
        // when it reports the event unhandled does the manual dispatch below run.
        boolean result = super.onMediaButtonEvent(mediaButtonEvent);

        if (!result) {
            // The key event is read from the intent extras, and only ACTION_DOWN acts, so one
            // press, which sends both a down and an up event, triggers one command.
            KeyEvent mediaButtonKeyEvent =
                    (KeyEvent) mediaButtonEvent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            if (mediaButtonKeyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                if (mediaButtonKeyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                    result = onPauseEvent();
                } else if (mediaButtonKeyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                    result = onPlayEvent();
                } else if (mediaButtonKeyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    // The toggle reads the player's real state rather than the session's reported
                    // state.
                    if (BaseMediaBrowserService.getPlayer().isPlaying()) {
                        result = onPauseEvent();
                    } else {
                        result = onPlayEvent();
                    }
                } else if (mediaButtonKeyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT || mediaButtonKeyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD) {
                    result = onSkipToNextEvent();
                } else if (mediaButtonKeyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS || mediaButtonKeyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD) {
                    result = onSkipToPreviousEvent();
                } else if (mediaButtonKeyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                    result = onFastForwardEvent();
                } else if (mediaButtonKeyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND) {
                    result = onRewindEvent();
                } else if (mediaButtonKeyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP) {
                    result = onStopEvent();
                }
            }
        }

        return result;
    }

    @Override
    public void onPause() {
        onPauseEvent();
    }

    /**
     * Unlike onPlayEvent, this restores metadata when the session has none: first from the
     * player's current item, otherwise by looking up the player's last GUID in the content manager
     * and preparing that item with an empty playlist and null extras. Nothing happens when focus
     * is denied.
     */
    @Override
    public void onPlay() {
        if (requestAudioFocus()) {
            getMediaService().start();
            getMediaService().getMediaSession().setActive(true);
            if (getMediaService().getMediaSession() != null &&
                    getMediaService().getMediaSession().getController() != null &&
                    getMediaService().getMediaSession().getController().getMetadata() == null) {
                if (BaseMediaBrowserService.getPlayer().getCurrentItem() != null) {
                    createMetaData(BaseMediaBrowserService.getPlayer().getCurrentItem());
                } else if (getMediaService().getContentManager() != null) {
                    final String lastPlayed = BaseMediaBrowserService.getPlayer().getCurrentGuid();
                    final PlayableItem item = getMediaService().getContentManager().findItem(lastPlayed);
                    if (item != null) {
                        BaseMediaBrowserService.getPlayer().prepare(item, new ArrayList<>(), null);
                        createMetaData(item);
                    }
                }
            }

            BaseMediaBrowserService.getPlayer().play();

            registerBecomingNoisyReceiver();

            getMediaService().startForegroundPlay();
            getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        }
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        // An unknown media ID stops the player with true and resets it, then returns without
        // playing.
        final PlayableItem item = getMediaService()
                .getContentManager()
                .findItem(mediaId);

        if (item == null) {
            BaseMediaBrowserService.getPlayer().stop(true, 1);
        } else {
            final List<PlayableItem> playlist = new ArrayList<>();

            if (extras != null) {
                // A missing key reads as 0.
                long pos = extras.getLong("playback_position");
                // -2 requests resuming from the saved playback progress.
                if (pos == -2L) {
                    // Saved progress is first read as a percentage. Only when it lies strictly
                    // between 3 and 97 and a length is known is it read again scaled to the
                    // length. For example, 50 percent of a 600-second item gives the value for
                    // 600; at 2 or 98 percent the position stays -2.
                    int percent = getMediaService()
                            .getContentManager()
                            .getPlaybackProgress(item, 100);

                    // A non-positive item length falls back to the duration the content manager
                    // recorded.
                    long secondsLength = item.getLength();
                    if (secondsLength <= 0) {
                        secondsLength = getMediaService()
                                .getContentManager()
                                .getPlaybackDuration(item);
                    }

                    if (percent > 3 && percent < 97 && secondsLength > 0) {
                        pos = getMediaService()
                                .getContentManager()
                                .getPlaybackProgress(item, secondsLength);
                    }
                    // Written back so that prepare receives the resolved position, or still -2
                    // when no resume applies.
                    extras.putLong("playback_position", pos);
                }

                // GUIDs are resolved in order; unknown ones are skipped and duplicates are kept.
                final ArrayList<String> playlistGuids = extras.getStringArrayList("playlist");
                if (playlistGuids != null) {
                    for (String playlistGuid : playlistGuids) {
                        final PlayableItem playlistItem = getMediaService()
                                .getContentManager()
                                .findItem(playlistGuid);
                        if (playlistItem != null) {
                            playlist.add(playlistItem);
                        }
                    }
                }
            }

            BaseMediaBrowserService.getPlayer().prepare(item, playlist, extras);
            createMetaData(item);
            // Autoplay defaults to true when extras are null or the key is absent; otherwise the
            // item is left prepared and paused.
            if (extras == null || extras.getBoolean("playback_autoplay", true)) {
                onPlay();
            } else {
                onPrepare();
            }
        }
    }

    @Override
    public void onPrepare() {
        // Takes focus, activates the session and registers the noisy receiver without starting the
        // player, then reports STATE_PAUSED outside the foreground.
        if (requestAudioFocus()) {
            getMediaService().start();
            getMediaService().getMediaSession().setActive(true);

            registerBecomingNoisyReceiver();

            getMediaService().stopForegroundPlay(false);
            getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    @Override
    public void onPrepareFromMediaId(String mediaId, Bundle extras) {
        // Only defers to the base callback, so nothing is prepared here.
        super.onPrepareFromMediaId(mediaId, extras);
    }

    @Override
    public void onRewind() {
        onRewindEvent();
    }

    @Override
    public void onSeekTo(long pos) {
        onSeekToEvent(pos);
    }

    /**
     * Returns false at once, without asking for focus, when the player has no current item.
     * Playback is paused during the seek and resumed only if it was playing.
     */
    protected boolean onSeekToEvent(long pos) {
        boolean result = false;
        final PlayableItem currentItem = BaseMediaBrowserService.getPlayer().getCurrentItem();
        if (currentItem == null) {
            return result;
        }

        if (requestAudioFocus()) {
            getMediaService().start();
            if (!getMediaService().getMediaSession().isActive()) {
                getMediaService().getMediaSession().setActive(true);
            }

            result = true;
            registerBecomingNoisyReceiver();
            boolean wasPlaying = BaseMediaBrowserService.getPlayer().isPlaying();

            if (wasPlaying) {
                BaseMediaBrowserService.getPlayer().pause();
            }

            // Clamp negative positions to 0; past the end, go to the next track if there is one.
            if (pos < 0) {
                pos = 0;
            }

            // Compares pos with the player's duration directly, so both are in the same unit. With
            // duration 300000, a target of 310000 moves to the next track when there is one;
            // without one, 310000 goes to seekTo unchanged. The next-track branch does not restart
            // playback or set the state.
            if (pos > BaseMediaBrowserService.getPlayer().getDuration() && BaseMediaBrowserService.getPlayer().canGoToNextTrack()) {
                BaseMediaBrowserService.getPlayer().goToNextTrack();
                createMetaData(BaseMediaBrowserService.getPlayer().getCurrentItem());
            } else {
                BaseMediaBrowserService.getPlayer().seekTo(pos);
                if (wasPlaying) {
                    BaseMediaBrowserService.getPlayer().play();
                    getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                }
            }
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public void onSetPlaybackSpeed(float speed) {
        onSetPlaybackSpeedEvent(speed);
    }

    @Override
    public void onSkipToNext() {
        onSkipToNextEvent();
    }

    /**
     * Returns false without asking for focus when there is no next track. After switching, it
     * republishes metadata and reports STATE_PLAYING.
     */
    protected boolean onSkipToNextEvent() {
        boolean result = false;
        if (!BaseMediaBrowserService.getPlayer().canGoToNextTrack()) {
            return result;
        }

        if (requestAudioFocus()) {
            getMediaService().start();

            if (!getMediaService().getMediaSession().isActive()) {
                getMediaService().getMediaSession().setActive(true);
            }

            result = true;
            BaseMediaBrowserService.getPlayer().goToNextTrack();

            registerBecomingNoisyReceiver();

            createMetaData(BaseMediaBrowserService.getPlayer().getCurrentItem());
            getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        }

        return result;
    }

    @Override
    public void onSkipToPrevious() {
        onSkipToPreviousEvent();
    }

    /**
     * Mirrors onSkipToNextEvent, going backwards.
     */
    protected boolean onSkipToPreviousEvent() {
        boolean result = false;
        if (!BaseMediaBrowserService.getPlayer().canGoToPrevTrack()) {
            return result;
        }

        if (requestAudioFocus()) {
            getMediaService().start();

            if (!getMediaService().getMediaSession().isActive()) {
                getMediaService().getMediaSession().setActive(true);
            }

            result = true;
            BaseMediaBrowserService.getPlayer().goToPrevTrack();

            registerBecomingNoisyReceiver();

            createMetaData(BaseMediaBrowserService.getPlayer().getCurrentItem());

            getMediaService().setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        }

        return result;
    }

    @Override
    public void onStop() {
        onStopEvent();
    }


    /**
     * releaseAudioFocus already tries to unregister the noisy receiver, so the second attempt may
     * throw; the catch ignores that.
     */
    public void release() {
        try {
            releaseAudioFocus();
            getMediaService().unregisterReceiver(getMediaService().getBecomingNoisyReceiver());
        } catch (Throwable ex) {
            // Nothing to do.
        }
    }


    @Override
    public boolean uiEvent(final String ev, final Object evobj) {
        if (mService == null || getMediaService() == null) {
            return false;
        }

        if (ev.equals("evAudioPlayerItemChanged")) {
            final AudioPlayer player = BaseMediaBrowserService.getPlayer();
            if (player != null) {
                createMetaData(player.getCurrentItem());
            }
        }

        return true;
    }
}
