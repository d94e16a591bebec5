/*
 * Plays a list of PlayableItem entries through one ExoPlayer and reports what happens as EV
 * events. prepare() picks each item's downloaded URI if it has one, otherwise its content URI, and
 * prepareUri() builds one progressive source per URI, joined into one source when there is more
 * than one. prepareUri() seeks at once when the timeline already has the wanted window; otherwise
 * it stores an index and position that the listener applies once the timeline has grown. The inner
 * Player.Listener keeps mCurrItem in step with the player's window through syncCurrentItem. It
 * reads the pending fields mStartingItemIndex, mItemToPlayWhenLoaded and
 * mItemPositionToPlayWhenLoaded, which the navigation and prepare methods set. Download-change
 * events rebuild the sources so the current item can switch between its local and remote URI, and
 * a Handler loop pushes progress to the media service.
 */
package com.obnomex.audio.media;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.PlaybackStatsListener;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.ChapterFrame;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.obnomex.audio.R;
import com.obnomex.audio.content.tracking.AudioTimeTracker;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers itself in the constructor for "ev_downloads_changed", which uiEvent handles.
 */
public class AudioPlayer implements EvReceiver {

    /**
     * Every event except CHAPTERS_CHANGED goes through postMultiProcess with a null payload. ERROR
     * instead carries the current item's guid, or null. CHAPTERS_CHANGED is posted with EV.post
     * and carries the list of PodcastChapter.
     */
    public final static String EV_AUDIO_PLAYER_ITEM_CHANGED = "evAudioPlayerItemChanged";
    public final static String EV_AUDIO_PLAYER_PLAYBACK_CHANGED = "evAudioPlayerPlaybackChanged";
    public final static String EV_AUDIO_PLAYER_STATE_CHANGED = "evAudioPlayerStateChanged";
    public final static String EV_AUDIO_PLAYER_ERROR = "evAudioPlayerError";
    public final static String EV_AUDIO_PLAYER_TRACK_ENDED = "evAudioPlayerTrackEnded";
    public final static String EV_AUDIO_PLAYER_CHAPTERS_CHANGED = "evAudioChaptersChanged";

    public final static String TAG = "AudioPlayer";
    public final static String PLAYLIST_KEY = "playlist";
    /**
     * Bundle keys that prepare() reads from the playback extras: a start position in ms, and
     * whether to start playing, which defaults to true.
     */
    public final static String PLAYBACK_POSITION = "playback_position";
    public final static String PLAYBACK_AUTOPLAY = "playback_autoplay";

    /**
     * Threshold in ms for goToPrevTrack. At or below 3000 ms into an item the call moves to the
     * previous item; past it, the call restarts the current item.
     */
    private final static int MAX_POSITION_FOR_SEEK_TO_PREVIOUS = 3000;
    protected ExoPlayer mExoPlayer;
    protected MediaSource mMediaSrc;
    protected Context mContext;
    protected String mMediaGuid;
    protected float playbackSpeed;
    /**
     * Last state seen by onPlayerStateChanged. It stays MIN_VALUE until the first callback, so
     * that first callback always counts as a change. prepare() reads it to decide whether the
     * loaded playlist is still active.
     */
    private int mPrevState = Integer.MIN_VALUE;
    private static final boolean DBG = false;
    /**
     * Holds the window of the last item it resolved and a flag for seek adjustments, which it uses
     * to decide when mCurrItem must change and why.
     */
    private Player.Listener mExoPlayerEventListener = new Player.Listener() {
        boolean lastPlayWhenReady = false;
        int lastWindowIndex = C.INDEX_UNSET;
        // Starts true, so the first resolved item is reported to the service as a user-started
        // track.
        boolean discontinuityPending = true;

        // Works out which playlist index the player is on, after applying the pending overrides
        // below. When that index differs from the last one, or there is no current item, it
        // replaces mCurrItem and mMediaGuid, posts ITEM_CHANGED and tells the service that
        // playback started. It returns true only when the item changed. That lets onTracksChanged
        // run a deferred playlist reload exactly once per item switch.
        private boolean syncCurrentItem() {
            // Locks the anonymous listener object, not the AudioPlayer, so only calls that go
            // through this listener are serialized.
            synchronized (this) {
                int windowIndex = mExoPlayer.getCurrentWindowIndex();

                // newTrack picks the start reason reported below: true means a user action, and
                // false means an automatic advance to the next item.
                boolean newTrack = discontinuityPending;
                discontinuityPending = false;

                // The player has reached the index that a navigation call or prepareUri asked for,
                // so the request is done and is cleared to -1.
                if (windowIndex == mStartingItemIndex) {
                    mStartingItemIndex = -1;
                    newTrack = true;
                }

                // A request is still pending because the player has not reported the target window
                // yet. The target is used anyway, so that mCurrItem already names the requested
                // item. Example: goToNextTrack from window 2 sets 3, and a sync that runs before
                // the seek lands still resolves to 3.
                if (mStartingItemIndex != -1 && mCurrPlaylist != null
                        && mStartingItemIndex < mCurrPlaylist.size()) {
                    windowIndex = mStartingItemIndex;
                    newTrack = true;
                }
                // While the player still reports window 0 and a deferred start is waiting, the
                // deferred index is used. lastWindowIndex is reset so the item is applied even if
                // it equals the last index.
                if (windowIndex == 0 && mItemToPlayWhenLoaded != -1 && mCurrPlaylist != null
                        && mItemToPlayWhenLoaded < mCurrPlaylist.size()) {
                    windowIndex = mItemToPlayWhenLoaded;
                    newTrack = true;
                    lastWindowIndex = C.INDEX_UNSET;
                }

                try {
                    if (mCurrPlaylist != null &&
                            ((lastWindowIndex != windowIndex) || mCurrItem == null)) {
                        if (mCurrItem == null) {
                            newTrack = true;
                        }
                        mCurrItem = mCurrPlaylist.get(windowIndex);
                        mMediaGuid = mCurrItem.getGuid();
                        lastWindowIndex = windowIndex;
                        EV.postMultiProcess(EV_AUDIO_PLAYER_ITEM_CHANGED, null);

                        if (mService != null && mService.get() != null) {
                            long position = mExoPlayer.getCurrentPosition();
                            // A deferred position is used when one is waiting, because the
                            // player's own position does not reflect that seek yet.
                            if (mItemPositionToPlayWhenLoaded != C.TIME_UNSET)
                                position = mItemPositionToPlayWhenLoaded;
                            mService.get().trackPlaybackStart(mCurrItem, position, !newTrack ? AudioTimeTracker.START_REASON_NEXT_ITEM : AudioTimeTracker.START_REASON_USER_ACTION);
                        }
                        return true;
                    }
                } catch (Throwable e) {
                    // the item could not be resolved, treat as unchanged
                }
                return false;
            }
        }

        // Gathers every ID3 chapter frame from every format of every track group, then sorts the
        // chapters and posts them, possibly as an empty list. Each chapter except the last takes
        // its end time from the next chapter's start, while the last keeps the end built from its
        // own frame.
        @Override
        public void onTracksChanged(Tracks tracks) {
            List<PodcastChapter> podcastChapters = new ArrayList<PodcastChapter>();
            for (int i = 0; i < tracks.getGroups().size(); i++) {
                final TrackGroup trackGroup = tracks.getGroups().get(i).getMediaTrackGroup();
                for (int j = 0; j < trackGroup.length; j++) {
                    Metadata metadata = trackGroup.getFormat(j).metadata;
                    if (metadata != null) {
                        for (int k = 0; k < metadata.length(); k++) {
                            Metadata.Entry metadataEntry = metadata.get(k);
                            if (metadataEntry instanceof ChapterFrame) {
                                ChapterFrame chapterFrame = (ChapterFrame) metadataEntry;
                                podcastChapters.add(new PodcastChapter(chapterFrame));

                            }
                        }
                    }
                }
            }
            Collections.sort(podcastChapters);

            // For 0 or 1 chapters the bound is -1 or 0, so the loop does not run.
            for (int i = 0; i < podcastChapters.size() - 1; i++) {
                PodcastChapter thisChapter = podcastChapters.get(i);
                PodcastChapter nextChapter = podcastChapters.get(i + 1);
                thisChapter.updateEndTime(nextChapter.getStartTime());
            }
            EV.post(EV_AUDIO_PLAYER_CHAPTERS_CHANGED, podcastChapters);


            // A reload flagged by uiEvent, for a download of a non-current item, waits until the
            // player has moved to another item, so the rebuild happens on an item switch.
            if (syncCurrentItem()) {
                if (mNeedsReloadPlaylistAfterChangeItem) {
                    reloadPlaylist();
                }
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // Only seek adjustments set the flag. Other reasons leave it as it is, so a plain
            // automatic transition is reported as NEXT_ITEM.
            if (reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) {
                discontinuityPending = true;
            }
        }

        // Applies a deferred start once the timeline holds the wanted window. Example: prepareUri
        // asked for index 4 while only 1 window existed. When the window count reaches 5, the
        // player seeks to index 4 at the stored position and both pending fields are cleared.
        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            syncCurrentItem();
            int itemCount = timeline.getWindowCount();
            if (mItemToPlayWhenLoaded >= 0) {
                if (itemCount > 0 && mItemToPlayWhenLoaded < itemCount) {
                    mExoPlayer.seekTo(mItemToPlayWhenLoaded, mItemPositionToPlayWhenLoaded);
                    mItemToPlayWhenLoaded = -1;
                    mItemPositionToPlayWhenLoaded = C.TIME_UNSET;
                }
            }
        }


        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlayerError(PlaybackException e) {
            // Stores the failing item and position as a deferred start, so the next timeline
            // change can seek back to them. If no item had been resolved, the stored index is
            // negative and onTimelineChanged skips it.
            mItemToPlayWhenLoaded = lastWindowIndex;
            mItemPositionToPlayWhenLoaded = mExoPlayer.getCurrentPosition();

            EV.postMultiProcess(EV_AUDIO_PLAYER_ERROR,
                    getCurrentItem() != null ? getCurrentItem().getGuid() : null);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            // setPlaybackRate updates playbackSpeed before it sets the parameters, so its own
            // change fails this test and PLAYBACK_CHANGED is not posted twice.
            if (playbackSpeed != playbackParameters.speed) {
                playbackSpeed = playbackParameters.speed;
                EV.postMultiProcess(EV_AUDIO_PLAYER_PLAYBACK_CHANGED, null);
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        public void onSeekProcessed() {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // ENDED always posts TRACK_ENDED. Any other state posts STATE_CHANGED only when the
            // state or playWhenReady differs from the last callback. Either way the item is
            // re-synced and the progress loop is restarted.
            if (playbackState == Player.STATE_ENDED) {
                EV.postMultiProcess(EV_AUDIO_PLAYER_TRACK_ENDED, null);
            } else {
                if ((mPrevState != playbackState) || (playWhenReady != lastPlayWhenReady)) {
                    EV.postMultiProcess(EV_AUDIO_PLAYER_STATE_CHANGED, null);
                }
            }
            mPrevState = playbackState;
            lastPlayWhenReady = playWhenReady;
            syncCurrentItem();
            updateProgressBar();

        }
    };
    /**
     * Resource values cached the first time a Context is supplied. -1 and null mean not loaded
     * yet.
     */
    private static int DEFAULT_SPEED_INDEX = -1;
    private static float[] SUPPORTED_SPEEDS;
    /**
     * Held weakly. Every use except getMediaService callers checks for null first.
     */
    protected WeakReference<BaseMediaBrowserService> mService;
    /**
     * Weak references to the attached control views, with no duplicates by identity.
     */
    protected List<WeakReference<PlayerControlView>> mPlayerControls = new ArrayList<WeakReference<PlayerControlView>>();
    protected List<PlayableItem> mCurrPlaylist;
    protected PlayableItem mCurrItem;
    /**
     * The URIs the current source was built from, in playlist order. uiEvent compares against them
     * to see whether the current item's URI has changed since then.
     */
    protected List<Uri> mCurrPlaylistUris = new ArrayList<Uri>();
    protected Bundle mCurrentPlaybackExtras;
    /**
     * Deferred start index and position, used when the timeline was too short at prepare time or
     * after an error. onTimelineChanged applies and clears them.
     */
    protected int mItemToPlayWhenLoaded = C.INDEX_UNSET;
    protected long mItemPositionToPlayWhenLoaded = C.TIME_UNSET;
    /**
     * Index that a navigation or prepare call asked for, kept until syncCurrentItem sees the
     * player on it. -1 means none.
     */
    protected int mStartingItemIndex = C.INDEX_UNSET;
    protected MediaSessionConnector mMediaSessionConnector;
    /**
     * Bound to the looper of the thread that constructs the player, and runs the progress loop
     * there.
     */
    private Handler handler = new Handler();
    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateProgressBar();
        }
    };
    /**
     * Set by uiEvent when a non-current playlist item's download state changes, and consumed by
     * reloadPlaylist.
     */
    private boolean mNeedsReloadPlaylistAfterChangeItem = false;

    public AudioPlayer(Context context, BaseMediaBrowserService service) {
        mContext = context;
        // Must be set before initializePlayer, which reads the stats listener from the service and
        // needs it to be non-null.
        mService = new WeakReference(service);
        initializePlayer();
        EV.register("ev_downloads_changed", this);
    }

    private BaseMediaBrowserService getMediaService() {
        return mService.get();
    }

    /**
     * Reads the speed array once and caches it. With a null context or an empty array it returns
     * {1f} without caching, so a later call that passes a context still loads the resource. An
     * entry that cannot be read as a float becomes 1f.
     */
    public static float[] getSupportedSpeed(@Nullable Context context) {
        if (SUPPORTED_SPEEDS == null) {
            if (context == null) {
                return new float[]{1f};
            }
            TypedArray speedArray = context.getResources().obtainTypedArray(R.array.p4p_audio_player_speed);
            if (speedArray == null || speedArray.length() == 0) {
                return new float[]{1f};
            }
            SUPPORTED_SPEEDS = new float[speedArray.length()];
            for (int i = 0; i < speedArray.length(); i++) {
                SUPPORTED_SPEEDS[i] = speedArray.getFloat(i, 1f);
            }

        }
        return SUPPORTED_SPEEDS;
    }

    /**
     * Caches the resource index after the first read. A null context gets 0 with nothing cached.
     */
    public static int getDefaultSpeedIndex(@Nullable Context context) {
        if (DEFAULT_SPEED_INDEX < 0) {
            if (context == null) {
                return 0;
            }
            DEFAULT_SPEED_INDEX = context.getResources().getInteger(R.integer.p4p_audio_player_default_speed_index);
        }
        return DEFAULT_SPEED_INDEX;
    }

    public void connectToMediaSession(MediaSessionCompat mediaSession) {
        mMediaSessionConnector = new MediaSessionConnector(mediaSession);
        mMediaSessionConnector.setPlayer(mExoPlayer);
    }

    /**
     * Builds the player to start playing as soon as it is ready, with shuffle off and the default
     * speed. Example: speeds {0.75, 1, 1.5} with default index 1 start at 1.0.
     */
    private void initializePlayer() {
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(getContext(), new DefaultRenderersFactory(getContext())).setTrackSelector(new DefaultTrackSelector(getContext()))
                .setLoadControl(new DefaultLoadControl()).build();
        PlaybackStatsListener listener = getMediaService().getPlaybackStatsListener();
        if (listener != null) {
            player.addAnalyticsListener(listener);
        }
        mExoPlayer = player;

        mExoPlayer.setPlayWhenReady(true);
        mExoPlayer.addListener(mExoPlayerEventListener);
        playbackSpeed = getSupportedSpeed(getContext())[getDefaultSpeedIndex(getContext())];
        PlaybackParameters playbackParams = new PlaybackParameters(playbackSpeed);
        mExoPlayer.setPlaybackParameters(playbackParams);
        mExoPlayer.setShuffleModeEnabled(false);
    }

    private MediaSource buildMediaSource(Uri uri) {
        // Local files and remote streams use different data source factories
        if (uri.getScheme().startsWith("file")) {
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), "SamplePodcastsLib/v0");
            return new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(uri));
        } else {
            DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent("SamplePodcastsLib/v0")
                    .setConnectTimeoutMs(DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS)
                    .setReadTimeoutMs(DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS)
                    .setAllowCrossProtocolRedirects(true);
            return new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(uri));
        }
    }

    /**
     * Joins one source per URI when the list has more than one entry. With zero or one entry only
     * the requested URI is built, so the window indices match playlist indices only in the joined
     * case.
     */
    private MediaSource buildMediaSource(Uri uri, List<Uri> mCurrPlaylist) {
        if (mCurrPlaylist != null && mCurrPlaylist.size() > 1) {
            ConcatenatingMediaSource mediaSrc = new ConcatenatingMediaSource();
            for (Uri fileUri : mCurrPlaylist) {
                mediaSrc.addMediaSource(buildMediaSource(fileUri));
            }
            return mediaSrc;
        }
        return buildMediaSource(uri);
    }

    public void attachUi(View ui) {
        if (ui != null && ui instanceof PlayerControlView) {
            PlayerControlView pcv = (PlayerControlView) ui;
            pcv.setPlayer(mExoPlayer);
            // A negative timeout keeps the controls from hiding on their own.
            pcv.setShowTimeoutMs(-1);
            pcv.show();
            addPlayerControlView(pcv);
        }
    }

    /**
     * Compares by identity, so attaching the same view twice keeps one entry.
     */
    private void addPlayerControlView(PlayerControlView pcv) {
        for (int i = 0; i < mPlayerControls.size(); i++) {
            if (mPlayerControls.get(i).get() == pcv) return;
        }
        mPlayerControls.add(new WeakReference<>(pcv));
    }

    /**
     * A single, non-joined source always answers true, and goToNextTrack then restarts the same
     * window. A joined source answers true only before its last window.
     */
    public boolean canGoToNextTrack() {
        if (mMediaSrc instanceof ConcatenatingMediaSource) {
            Timeline tl = mExoPlayer.getCurrentTimeline();
            if (tl.isEmpty()) {
                return false;
            }
            int itemCount = tl.getWindowCount();
            int currItem = mExoPlayer.getCurrentWindowIndex();
            return currItem < itemCount - 1;
        }
        return true;
    }

    /**
     * A single source always answers false. A joined source answers true only past its first
     * window.
     */
    public boolean canGoToPrevTrack() {
        if (mMediaSrc instanceof ConcatenatingMediaSource) {
            Timeline tl = mExoPlayer.getCurrentTimeline();
            if (tl.isEmpty()) {
                return false;
            }
            int currItem = mExoPlayer.getCurrentWindowIndex();
            if (currItem > 0) return true;
        }
        return false;
    }

    public void detachUi(View ui) {
        if (ui != null && ui instanceof PlayerControlView) {
            PlayerControlView pcv = (PlayerControlView) ui;
            pcv.setShowTimeoutMs(-1);
            pcv.setPlayer(null);
            removePlayerControlView(pcv);
        }
    }

    /**
     * Removes only the first matching entry and leaves cleared weak references in place.
     */
    private void removePlayerControlView(PlayerControlView pcv) {
        for (int i = 0; i < mPlayerControls.size(); i++) {
            if (mPlayerControls.get(i).get() == pcv) {
                mPlayerControls.remove(i);
                return;
            }
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Falls back to mMediaGuid, which prepare and sync set. stop() clears mCurrItem but keeps
     * mMediaGuid, so the last guid is still returned.
     */
    public String getCurrentGuid() {
        if (mCurrItem != null) {
            if (mCurrItem.getGuid() != null) {
                return mCurrItem.getGuid();
            }
        }
        return mMediaGuid;
    }

    public PlayableItem getCurrentItem() {
        return mCurrItem;
    }

    public Bundle getCurrentPlaybackExtras() {
        return mCurrentPlaybackExtras;
    }

    public List<PlayableItem> getCurrentPlaylist() {
        return mCurrPlaylist;
    }

    public long getDuration() {
        return mExoPlayer.getDuration();
    }

    public float getPlaybackRate() {
        return playbackSpeed;
    }

    public long getPosition() {
        return mExoPlayer.getCurrentPosition();
    }

    public boolean getShuffleModeEnabled() {
        return mExoPlayer.getShuffleModeEnabled();
    }

    /**
     * @return the last known player state (Player.STATE_...)
     */
    public int getState() {
        return mPrevState;
    }

    /**
     * Records the target in mStartingItemIndex before seeking, so syncCurrentItem reports it as a
     * user-started track. On the last window it seeks to the default position of that same window.
     * Example: 3 windows at index 2 gives seekTo(2, TIME_UNSET). Every path returns false.
     */
    public boolean goToNextTrack() {
        Timeline tl = mExoPlayer.getCurrentTimeline();
        if (tl.isEmpty()) {
            return false;
        }
        int itemCount = tl.getWindowCount();
        int currItem = mExoPlayer.getCurrentWindowIndex();

        if ((currItem < itemCount - 1)) {
            mStartingItemIndex = currItem + 1;
            mExoPlayer.seekTo(currItem + 1, C.TIME_UNSET);
        } else {
            mStartingItemIndex = currItem;
            mExoPlayer.seekTo(currItem, C.TIME_UNSET);
        }
        return false;
    }

    /**
     * Example: at window 2, a position of 2500 ms moves to window 1, while 4000 ms seeks to 0 in
     * window 2. At window 0 the call always restarts. It returns false only when the timeline is
     * empty.
     */
    public boolean goToPrevTrack() {
        Timeline tl = mExoPlayer.getCurrentTimeline();
        if (tl.isEmpty()) {
            return false;
        }
        int currItem = mExoPlayer.getCurrentWindowIndex();
        if ((currItem > 0) && (mExoPlayer.getCurrentPosition() <= MAX_POSITION_FOR_SEEK_TO_PREVIOUS)) {
            mStartingItemIndex = currItem - 1;
            mExoPlayer.seekTo(currItem - 1, C.TIME_UNSET);
        } else {
            mStartingItemIndex = currItem;
            mExoPlayer.seekTo(0);
        }
        return true;
    }

    public boolean isLoading() {
        return mExoPlayer.getPlaybackState() == Player.STATE_BUFFERING;
    }

    /**
     * Both checks need STATE_READY, so while buffering or idle the player counts as neither paused
     * nor playing.
     */
    public boolean isPaused() {
        boolean paused = (mExoPlayer.getPlaybackState() == Player.STATE_READY && mExoPlayer.getPlayWhenReady() == false);
        return paused;
    }

    public boolean isPlaying() {
        boolean playing = (mExoPlayer.getPlaybackState() == Player.STATE_READY && mExoPlayer.getPlayWhenReady() == true);
        return playing;
    }

    public void pause() {
        mExoPlayer.setPlayWhenReady(false);

    }

    /**
     * Restart/continue playback
     *
     * @return always true
     */
    public boolean play() {
        // After stop() or an error the player is idle. Re-preparing the kept source with position
        // and state reset lets playback resume.
        if (mExoPlayer.getPlaybackState() == Player.STATE_IDLE) {
            if (mMediaSrc != null) {
                mExoPlayer.prepare(mMediaSrc, true, true);
            }
        }
        mExoPlayer.setPlayWhenReady(true);
        return true;
    }

    /**
     * Inserts the item at the front of the caller's list when it is missing, which changes that
     * list. Then it reads the start position from the extras. If the same playlist is loaded and
     * active it only seeks. Otherwise it rebuilds the sources through prepareUri.
     */
    protected void prepare(PlayableItem item, List<PlayableItem> mCurrPlaylist, Bundle playbackExtras) {
        if (mCurrPlaylist != null) {
            if (item != null && !mCurrPlaylist.contains(item)) {
                mCurrPlaylist.add(0, item);
            }
        }

        mCurrentPlaybackExtras = playbackExtras;

        long position;
        // A missing or negative position becomes TIME_UNSET, which means the item's default start.
        if (mCurrentPlaybackExtras != null) {
            if (mCurrentPlaybackExtras.containsKey(PLAYBACK_POSITION)) {
                position = mCurrentPlaybackExtras.getLong(PLAYBACK_POSITION);
                if (position < 0) {
                    position = C.TIME_UNSET;
                }
            } else {
                position = C.TIME_UNSET;
            }
        } else {
            position = C.TIME_UNSET;
        }

        // Fast path: the playlist is equal by equals(), the player is neither ended nor idle, and
        // the timeline has at least as many windows as the list has items.
        if (this.mCurrPlaylist != null && this.mCurrPlaylist.equals(mCurrPlaylist) &&
                mPrevState != Player.STATE_ENDED && mPrevState != Player.STATE_IDLE &&
                (mExoPlayer.getCurrentTimeline() == null ||
                        mExoPlayer.getCurrentTimeline().getWindowCount() >= this.mCurrPlaylist.size())
        ) {
            if (mCurrItem != null && mCurrItem.equals(item)) {
                // A position of 0 or TIME_UNSET does not seek, so re-selecting the current item
                // keeps its place.
                if (position > 0) {
                    mExoPlayer.seekTo(position);
                }
                return;
            } else {
                int newIndex = this.mCurrPlaylist.indexOf(item);
                Timeline tl = mExoPlayer.getCurrentTimeline();

                // Set even when the item is not found (-1) or lies past the timeline. Only an
                // index in range leads to a seek.
                mStartingItemIndex = newIndex;


                if (newIndex >= 0 && newIndex < tl.getWindowCount()) {
                    mExoPlayer.seekTo(newIndex, position);
                }
                return;
            }
        }
        this.mCurrPlaylist = mCurrPlaylist;
        // Clearing the item makes the next sync treat whatever window the player reports as a new
        // track.
        mCurrItem = null;

        Uri requestedUri = item.isDownloaded() ? item.getDownloadedUrl() : item.getContentUrl();
        List<Uri> playlistUris = new ArrayList<>();
        if (this.mCurrPlaylist != null) {
            for (PlayableItem i : this.mCurrPlaylist) {
                Uri u = i.isDownloaded() ? i.getDownloadedUrl() : i.getContentUrl();
                playlistUris.add(u);
            }
        }
        prepareUri(requestedUri, playlistUris,
                true,
                mCurrentPlaybackExtras != null ?
                        mCurrentPlaybackExtras.getBoolean(PLAYBACK_AUTOPLAY, true) : true,
                position);
        this.mMediaGuid = item.getGuid();
    }

    /**
     * Stores the URIs and finds the requested one by equals(); with duplicates, the first match
     * wins. Right after prepare the timeline may hold too few windows. In that case the index and
     * position are deferred to onTimelineChanged; otherwise the player seeks at once.
     */
    private void prepareUri(Uri requestedUri, List<Uri> playlistUris,
                            boolean resetPosition,
                            boolean playWhenReady,
                            long itemPosition) {
        mMediaSrc = buildMediaSource(requestedUri, playlistUris);
        mCurrPlaylistUris.clear();
        mCurrPlaylistUris.addAll(playlistUris);

        int startingItemIndex = playlistUris.indexOf(requestedUri);
        mStartingItemIndex = startingItemIndex;
        mItemToPlayWhenLoaded = C.INDEX_UNSET;
        mItemPositionToPlayWhenLoaded = itemPosition;

        mExoPlayer.prepare(mMediaSrc, resetPosition, resetPosition);
        Timeline tl = mExoPlayer.getCurrentTimeline();
        int itemCount = tl.getWindowCount();
        if (startingItemIndex >= 0 && resetPosition) {
            if (startingItemIndex < itemCount) {
                mItemPositionToPlayWhenLoaded = C.TIME_UNSET;
                mExoPlayer.seekTo(startingItemIndex, itemPosition);
            } else {
                // Example: requested index 3 while only 1 window exists yet. The start is
                // deferred, and syncCurrentItem uses index 3 while the player still reports 0.
                mItemToPlayWhenLoaded = startingItemIndex;
                mItemPositionToPlayWhenLoaded = itemPosition;
            }
            if (!playWhenReady) {
                mExoPlayer.setPlayWhenReady(false);
            }
        } else {
            mItemPositionToPlayWhenLoaded = C.TIME_UNSET;
            // With no seek to do, a reset always pauses. A reload that keeps its position
            // (resetPosition false) pauses only when autoplay is off.
            if (resetPosition || !playWhenReady) {
                mExoPlayer.setPlayWhenReady(false);
            }
        }
        EV.postMultiProcess(EV_AUDIO_PLAYER_STATE_CHANGED, null);
    }

    /**
     * Needs mCurrItem to be non-null. Both callers reach it only when an item is set. It keeps the
     * current position and keeps playing if the player was playing.
     */
    private void reloadPlaylist() {
        mNeedsReloadPlaylistAfterChangeItem = false;
        Uri requestedUri = mCurrItem.isDownloaded() ? mCurrItem.getDownloadedUrl() : mCurrItem.getContentUrl();
        List<Uri> playlistUris = new ArrayList<>();
        if (mCurrPlaylist != null) {
            for (PlayableItem i : this.mCurrPlaylist) {
                Uri u = i.isDownloaded() ? i.getDownloadedUrl() : i.getContentUrl();
                playlistUris.add(u);
            }
        }
        prepareUri(requestedUri, playlistUris,
                false,
                isPlaying(),
                C.TIME_UNSET);
    }

    /**
     * Sends the played fraction to the content manager only when the duration is known and
     * positive, and re-schedules itself while the player is neither idle nor ended. It posts
     * PLAYBACK_CHANGED and updates the service on every call.
     */
    private void updateProgressBar() {
        long duration = mExoPlayer == null ? 0 : mExoPlayer.getDuration();
        long position = mExoPlayer == null ? 0 : mExoPlayer.getCurrentPosition();
        if (duration > 0 && getMediaService() != null && getMediaService().getContentManager() != null) {
            getMediaService().getContentManager().setPlaybackProgress(getCurrentItem(), (float) position / duration, duration);
        }

        // Removes any queued run first, so repeated calls keep a single loop.
        handler.removeCallbacks(updateProgressAction);
        int playbackState = mExoPlayer == null ? Player.STATE_IDLE : mExoPlayer.getPlaybackState();
        if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
            long delayMs = 1000;
            if (mExoPlayer.getPlayWhenReady() && playbackState == Player.STATE_READY) {
                // align the next update with the next full second of playback
                delayMs = 1000 - (position % 1000);
                if (delayMs < 200) {
                    delayMs += 1000;
                }
            }
            handler.postDelayed(updateProgressAction, delayMs);
        }
        if (getMediaService() != null) {
            getMediaService().updateCurrentPosition(position, duration);
        }
        EV.postMultiProcess(EV_AUDIO_PLAYER_PLAYBACK_CHANGED, null);
    }

    public void seekTo(long pos) {
        mExoPlayer.seekTo(pos);
    }

    /**
     * playbackSpeed is assigned before the parameters are applied, so the listener sees no change.
     * The service must still be alive here, because getMediaService() is not null-checked.
     */
    public void setPlaybackRate(float pbRate) {
        PlaybackParameters playbackParams = new PlaybackParameters(pbRate);
        playbackSpeed = pbRate;
        mExoPlayer.setPlaybackParameters(playbackParams);
        getMediaService().updateCurrentPlaybackSpeed(pbRate);
        EV.postMultiProcess(EV_AUDIO_PLAYER_PLAYBACK_CHANGED, null);
    }

    public void setShuffleModeEnabled(boolean enabled) {
        mExoPlayer.setShuffleModeEnabled(enabled);
    }

    /**
     * fromStop clears the playlist state and reports the stop to the service. Otherwise only the
     * player stops, and mCurrItem and the playlist stay set. mMediaSrc is kept in both cases, so
     * play() re-prepares it from idle.
     */
    public void stop(boolean fromStop, int state) {
        if (fromStop) {
            mCurrItem = null;
            mCurrPlaylist = null;
            mCurrPlaylistUris.clear();
            mCurrentPlaybackExtras = null;
            EV.postMultiProcess(EV_AUDIO_PLAYER_ITEM_CHANGED, null);

            if (mService != null && mService.get() != null) {
                mService.get().trackPlaybackStop(null, mExoPlayer.getCurrentPosition(), state);
            }
        }
        mExoPlayer.stop();
        // stop(true) of older ExoPlayer versions also dropped the playlist
        if (fromStop)
            mExoPlayer.clearMediaItems();
    }

    /*****************
     * EvReceiver
     ********************/

    @Override
    public boolean uiEvent(String ev, Object data) {
        // With no current item it does nothing. A null payload always reloads. A non-item payload
        // is ignored. Another playlist item only flags a reload for the next item switch. The
        // current item reloads only when its resolved URI differs from the one its source was
        // built with. Example: the playing item finishes downloading, so its local URI replaces
        // the remote one and the sources are rebuilt. Every path returns true.
        if (ev.equals("ev_downloads_changed")) {
            if (mCurrItem == null) {
                return true;
            }
            if (data != null && !(data instanceof PlayableItem)) {
                return true;
            } else if (data != null && (mCurrPlaylist == null || mCurrPlaylistUris == null)) {
                return true;
            }
            if (data != null) {
                if (!mCurrItem.equals(data)) {
                    if (mCurrPlaylist.contains(data)) {
                        mNeedsReloadPlaylistAfterChangeItem = true;
                    }
                    return true;
                }

                // mCurrPlaylistUris was built in the same order as mCurrPlaylist, so the same
                // index finds the URI this item's source used.
                int index = mCurrPlaylist.indexOf(data);
                if (index == -1 || index >= mCurrPlaylistUris.size()) {
                    return true;
                } else {
                    Uri currentUri = mCurrItem.isDownloaded() ? mCurrItem.getDownloadedUrl() : mCurrItem.getContentUrl();
                    Uri trackUri = mCurrPlaylistUris.get(index);
                    if (currentUri.equals(trackUri)) {
                        return true;
                    }
                }

            }
            reloadPlaylist();
        }
        return true;
    }

}
