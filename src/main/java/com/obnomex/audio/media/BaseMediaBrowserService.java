/*
 * Runs a media browser service that owns a media session, a statically shared audio player and a
 * foreground media notification with transport controls. onCreate creates the player if none
 * exists, subscribes to three player events, builds the session with its callback handler and
 * token, and prepares the noisy receiver and an optional time tracker. Player events reach
 * uiEvent, which enters or leaves the foreground depending on whether playback started or stopped;
 * getForegroundNotification builds the notification from the session's current metadata. Start
 * commands carrying play, pause or close actions are forwarded to the session's transport
 * controls. Subclasses supply the content and download managers, the main activity and the dismiss
 * receiver; both managers are created lazily on first access.
 */
package com.obnomex.audio.media;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.analytics.PlaybackStatsListener;
import com.obnomex.audio.R;
import com.obnomex.audio.content.ContentDownloadManager;
import com.obnomex.audio.content.ContentManager;
import com.obnomex.audio.content.tracking.AudioTimeTracker;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class BaseMediaBrowserService extends MediaBrowserServiceCompat implements EvReceiver {
	
	private static final String TAG = "BaseMediaBrowserService";

	/**
	 * Root id handed to clients rejected by allowBrowsing; onLoadChildren answers it with an empty
	 * list.
	 */
	private static final String EMPTY_MEDIA_ROOT_ID = "empty_root_id";

	public static final long RESUME_POSITION = -2;

	/**
	 * These are suffixes: onStartCommand matches them with endsWith, so an action that carries any
	 * prefix before the suffix still matches.
	 */
	public static final String MEDIA_BROWSER_PLAY_ACTION = ".mediabrowser.action.PLAY";
	public static final String MEDIA_BROWSER_PAUSE_ACTION = ".mediabrowser.action.PAUSE";
	public static final String MEDIA_BROWSER_CLOSE_PLAYER = ".mediabrowser.action.CLOSE_PLAYER";
	/**
	 * Keys that updateCurrentPosition writes into the playback state extras.
	 */
	public static final String EXTRAS_PLAYBACK_POSITION = "playbackPosition";
	public static final String EXTRAS_PLAYBACK_DURATION = "playbackDuration";
	public static final String METADATA_KEY_DISPLAY_RESSORT = "android.media.metadata.DISPLAY_RESSORT";
	public static final String METADATA_KEY_DISPLAY_PARENT_NAME = "android.media.metadata.DISPLAY_PARENT_NAME";
	/**
	 * Static, so the player outlives a single service instance: onCreate creates it only while it
	 * is null, and onDestroy clears it.
	 */
	protected static AudioPlayer mPlayer;
	protected ContentManager contentManager;
	protected ContentDownloadManager downloadManager;
	protected PlaybackStateCompat.Builder mStateBuilder;
	protected MediaSessionCompat mMediaSession;
	protected BroadcastReceiver mBecomingNoisyReceiver;
	protected MediaSessionCallbackHandler mMediaSessionHandler;
	/**
	 * Play state of the last built notification; uiEvent switches foreground mode only when the
	 * player's state differs from this value.
	 */
	protected boolean mLastNotificationPlaying = false;
	protected NotificationChannel mMediaPlayerNotificationChannel;
	/**
	 * Guarded by synchronizing on the list itself in addTimeTracker, trackPlaybackStart and
	 * trackPlaybackStop.
	 */
	protected List<AudioTimeTracker> mTrackers = new ArrayList<>();

	/**
	 * Stores item guids under "playlist" and the position under "playback_position". For example,
	 * two items with guids a and b at position 0 give playlist [a, b] and playback_position 0; a
	 * null list omits the playlist key, while an empty list writes an empty one.
	 */
	public static Bundle createPlaybackBundle(List<? extends PlayableItem> items, long position) {
		Bundle playback = new Bundle();

		if(items != null) {
			ArrayList<String> guids = new ArrayList<>();
			for(PlayableItem item : items) {
				guids.add(item.getGuid());
			}

			playback.putStringArrayList("playlist", guids);
		}

		playback.putLong("playback_position", position);

		return playback;
	}

	public static AudioPlayer getPlayer() {
		return mPlayer;
	}

	public void addTimeTracker(AudioTimeTracker tracker) {
		synchronized(mTrackers) {
			// Null and already present trackers (by equals) are skipped, so each tracker gets
			// every start and stop callback exactly once.
			if(tracker != null && !mTrackers.contains(tracker)) {
				mTrackers.add(tracker);
			}
		}
	}

	protected boolean allowBrowsing(@NonNull String packageName, int uid) {
		// By default only this app's own package may browse; every other caller gets the empty
		// root from onGetRoot.
		return packageName.equals(getPackageName());
	}

	protected AudioPlayer createAudioPlayer() {
		return new AudioPlayer(getBaseContext(), this);
	}


	protected BroadcastReceiver createBecomingNoisyReceiver() {
		// Reads the static player, so this must run after the player exists; onCreate creates the
		// player before calling this.
		return new PlayerBecomingNoisyReceiver(getPlayer());
	}

	public abstract ContentDownloadManager createContentDownloadManager(Context context);

	public abstract ContentManager createContentManager(Context context);


	protected MediaSessionCallbackHandler createMediaSessionCallbackHandler() {
		return new MediaSessionCallbackHandler(this);
	}
	protected PendingIntent createOnDismissedIntent(Context context, int notificationId) {
		// The dismiss intent is delivered to the subclass receiver, and the notification id
		// doubles as the request code of the pending intent.
		Intent intent = new Intent(context, getNotificationDissmisedReceiver());
		return PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent, PendingIntent.FLAG_IMMUTABLE);

	}

	public AudioTimeTracker createTimeTracker(@NonNull BaseMediaBrowserService service) {
		// Default returns null, so onCreate registers no tracker unless a subclass overrides this.
		return null;
	}

	public void customizeMetadata(MediaMetadataCompat.Builder builder, PlayableItem item) {

	}

	public BroadcastReceiver getBecomingNoisyReceiver() {
		return mBecomingNoisyReceiver;
	}

	public ContentDownloadManager getContentDownloadManager() {
		// Created lazily from the base context on first access and cached afterwards.
		if(downloadManager == null) {
			downloadManager = createContentDownloadManager(getBaseContext());
		}

		return downloadManager;
	}
	public ContentManager getContentManager() {
		if(contentManager == null) {
			// load runs only once, when the manager is first created, not on each later call.
			contentManager = createContentManager(getBaseContext());
			contentManager.load();
		}

		return contentManager;
	}


	protected long getCurrentPosition() {
		// Any failure, such as a null session or a missing playback state, yields -1 instead of an
		// exception.
		try {
			PlaybackStateCompat state = mMediaSession.getController().getPlaybackState();
			return state.getPosition();
		}
		catch(Throwable t) {
			return -1;
		}

	}

	// implementations may override this to return their own fast forward time
	protected long getFastForwardMillis() {
		return TimeUnit.SECONDS.toMillis(15);
	}

	public Notification getForegroundNotification( boolean playing ) {
		// Returns null when there is no session, controller or metadata; callers must cope with a
		// missing notification.
		if(mMediaSession == null) {
			return null;
		}

		MediaControllerCompat controller = mMediaSession.getController();
		if(controller == null) {
			return null;
		}

		MediaMetadataCompat metadata = controller.getMetadata();
		if(metadata == null) {
			return null;
		}

		MediaDescriptionCompat description = metadata.getDescription();

		Intent intent = new Intent(getBaseContext(), getMainActivityClass());
		// Tapping the notification opens the subclass's main activity.
		PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), -1, intent, PendingIntent.FLAG_IMMUTABLE);

		PendingIntent playPauseActionIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE);
		NotificationCompat.Builder pnotiCompat = new NotificationCompat.Builder(getBaseContext(), getForegroundNotificationChannelId());
		pnotiCompat.setContentTitle( description.getTitle() )
				.setContentText( description.getSubtitle() )
				.setSubText( description.getDescription() )
				.setLargeIcon( description.getIconBitmap() )
				.setContentIntent( pendingIntent )
				.setDeleteIntent(createOnDismissedIntent(getBaseContext(), R.id.mediaBrowserServiceForegroundNotificationId))
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setSmallIcon( android.R.drawable.ic_media_play )
                .setColor(ContextCompat.getColor(this, R.color.p4p_audio_notification_accentColor));
		
		// Action order matters for the compact view below: while playing the actions are previous,
		// pause and next at indices 0, 1 and 2; while paused only the play action exists, at index
		// 0.
		if( playing ) {
			PendingIntent prevIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
			pnotiCompat.addAction( new NotificationCompat.Action(
					R.drawable.p4p_audio_prev_notification,
					getString( R.string.p4p_audio_notification_prev_track ),
					prevIntent
			) );
		}

		pnotiCompat.addAction( new NotificationCompat.Action(
				playing ? R.drawable.p4p_audio_pause_notification
				        : R.drawable.p4p_audio_play_notification,
				playing? getString(R.string.p4p_audio_notification_pause)
				       : getString(R.string.p4p_audio_notification_play),
				playPauseActionIntent
		) );
		
		if( playing ) {
			PendingIntent nextIntent = MediaButtonReceiver.buildMediaButtonPendingIntent( this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT );
			pnotiCompat.addAction( new NotificationCompat.Action(
					R.drawable.p4p_audio_next_notification,
					getString( R.string.p4p_audio_notification_next_track ),
					nextIntent
			) );
		}

		// The cancel button on the media style sends a stop media-button event.
		PendingIntent cancelMediaPlayerService = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP);

		androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
				.setMediaSession( mMediaSession.getSessionToken() )
				.setShowCancelButton( true )
				.setCancelButtonIntent( cancelMediaPlayerService );
		// The indices refer to the order of the addAction calls above, so they must match how many
		// actions were added for this state.
		if( playing ) {
			mediaStyle.setShowActionsInCompactView( 0, 1, 2 );
		}
		else {
			mediaStyle.setShowActionsInCompactView( 0 );
		}

		pnotiCompat.setStyle( mediaStyle );

		// Recorded here so that uiEvent can detect the next change in play state.
		mLastNotificationPlaying = playing;
		return pnotiCompat.build();
	}

	protected String getForegroundNotificationChannelId() {
		// On Oreo, notifications must be attached to an installed NotificationChannel
		if( Build.VERSION.SDK_INT >= 26 ) {
			// Create/Get the channel for this Application
			if( mMediaPlayerNotificationChannel != null ) {
				// The cached channel is reused, so the system lookup and creation run at most once
				// per service instance.
				return NotificationChannelIdResolver.resolveId( mMediaPlayerNotificationChannel );
			} else {
				NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
				// Check if the channel exists already.
				String id = "mediaPlayerForegroundNotification";
				// An existing channel with this id is reused as-is; settings are applied only when
				// the channel is created here.
				mMediaPlayerNotificationChannel = notificationManager.getNotificationChannel( id );
				// Create the channel if it does not exist.
				if( mMediaPlayerNotificationChannel == null ) {
					String title = "Media player";
					int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;

					mMediaPlayerNotificationChannel = new NotificationChannel( id, title, channelImportance );
					mMediaPlayerNotificationChannel.setDescription( "Displays media player status and playback controls." );
					NotificationChannelBadgeSetter.setShowBadge( mMediaPlayerNotificationChannel, false );
					NotificationChannelSoundSetter.setSound( mMediaPlayerNotificationChannel, null, null );
					NotificationChannelLightSetter.setShowLights( mMediaPlayerNotificationChannel, false );
					notificationManager.createNotificationChannel( mMediaPlayerNotificationChannel );
				}
				return NotificationChannelIdResolver.resolveId( mMediaPlayerNotificationChannel );
			}
		} else {
			// Pre Oreo, notifications must use the default channel
			return "miscellaneous";
		}
	}

	public abstract Class<? extends Activity> getMainActivityClass();

	protected MediaSessionCompat getMediaSession() {
		return mMediaSession;
	}

	public abstract Class<? extends BroadcastReceiver> getNotificationDissmisedReceiver();

	protected PlaybackStatsListener getPlaybackStatsListener() {
		return null;
	}

	// implementations may override this to return their own rewind time
	protected long getRewindMillis() {
		return TimeUnit.SECONDS.toMillis(15);
	}

	@Override
	public void onCreate() {
		// Order matters: the player is created before createBecomingNoisyReceiver, which reads it,
		// and the session exists before the handler and token are attached.
		super.onCreate();

		if(mPlayer == null) {
			// The player is created only when none exists, so a later service instance reuses the
			// player until onDestroy clears it.
			mPlayer = createAudioPlayer();
		}

		EV.register( "evAudioPlayerStateChanged", this );
		EV.register( "evAudioPlayerTrackEnded", this );
		EV.register( "evAudioPlayerError", this );

		mMediaSession = new MediaSessionCompat( getBaseContext(), "BaseMediaBrowserService" );
		mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS );
		mStateBuilder = new PlaybackStateCompat.Builder()
				.setActions( PlaybackStateCompat.ACTION_STOP |
						PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE |
						PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT );
		// The initial state advertises stop, pause, play/pause, previous and next;
		// setMediaPlaybackState later replaces this action set.
		mMediaSession.setPlaybackState( mStateBuilder.build() );

		mMediaSessionHandler = createMediaSessionCallbackHandler();
		mMediaSession.setCallback( mMediaSessionHandler );
		// Publishing the session token lets connected browser clients build controllers for this
		// session.
		setSessionToken( mMediaSession.getSessionToken() );

		mBecomingNoisyReceiver = createBecomingNoisyReceiver();

		AudioTimeTracker tracker = createTimeTracker(this);
		if(tracker != null) {
			// Only a non-null tracker from the subclass hook is added.
			addTimeTracker(tracker);
		}
	}

	@Override
	public void onDestroy() {
		// The session is cleared and released before super.onDestroy, and the handler's resources
		// are released along with it.
		mMediaSession.setMetadata( null );
		mMediaSession.setActive( false );
		mMediaSession.setCallback( null );
		mMediaSessionHandler.release();
		mMediaSession.release();
		
		// Progress is saved only if the content manager was already created; this does not trigger
		// its lazy creation.
		if(contentManager != null) {
			contentManager.savePlaybackProgress();
		}

		super.onDestroy();

		mStateBuilder = null;
		mBecomingNoisyReceiver = null;
		mMediaSession = null;
		mMediaSessionHandler = null;
		// Clearing the static player forces the next onCreate to build a fresh one.
		mPlayer = null;

		try {
			// With the session already null, getForegroundNotification returns null, so the
			// notification is cancelled; any exception here is ignored.
			stopForegroundPlay(true);
		}
		catch(Throwable t) {}
	}

	@Nullable
	@Override
	public BrowserRoot onGetRoot( String clientPackageName, int clientUid, Bundle rootHints ) {
		// Allowed clients get the app name as their root id, and rejected clients get the empty
		// root.
		if( allowBrowsing( clientPackageName, clientUid ) ) {
			return new BrowserRoot( getString(R.string.app_name), null );
		}
		else {
			return new BrowserRoot( EMPTY_MEDIA_ROOT_ID, null );
		}
	}

	// Browsing not allowed
	@Override
	public void onLoadChildren( final String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result ) {
		// Any parent id other than the two known roots gets a null result; both known roots get an
		// empty list, so nothing is browsable.
		if(!TextUtils.equals(EMPTY_MEDIA_ROOT_ID, parentId) && !TextUtils.equals(getString(R.string.app_name), parentId)) {
			result.sendResult(null);
			return;
		}

		List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
		result.sendResult( mediaItems );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Pause is checked before play, and only one of them runs per intent; each needs a live
		// session with a controller.
		if( intent != null && intent.getAction() != null && intent.getAction().endsWith( MEDIA_BROWSER_PAUSE_ACTION ) ) {
			if(mMediaSession != null && mMediaSession.getController() != null) {
				mMediaSession.getController().getTransportControls().pause();
			}
		} else if( intent != null && intent.getAction() != null && intent.getAction().endsWith( MEDIA_BROWSER_PLAY_ACTION ) ) {
			if(mMediaSession != null && mMediaSession.getController() != null) {
				mMediaSession.getController().getTransportControls().play();
			}
		}

		// Close is checked independently of play and pause and maps to the stop transport control.
		if( intent != null && intent.getAction() != null && intent.getAction().endsWith( MEDIA_BROWSER_CLOSE_PLAYER ) ) {
			if(mMediaSession != null && mMediaSession.getController() != null) {
				mMediaSession.getController().getTransportControls().stop();
			}
		}

		// The return value is left to the superclass.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Stops playback, leaves the foreground state and removes the notification when the task is removed,
	 * then cancels running downloads.
	 */
	@Override
	public void onTaskRemoved( Intent rootIntent ) {
		// Failures while stopping playback or removing the notification are ignored so that
		// downloads are still cancelled below.
		try {
			if(getPlayer() != null) {
				getPlayer().stop( true, 2 );
			}
			stopForeground(true);
			NotificationManager notificationManager = ( NotificationManager ) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(R.id.mediaBrowserServiceForegroundNotificationId);
		} catch(Throwable t) {
		}

		// Outside the try block, so it runs even when stopping fails; it may create the download
		// manager lazily.
		getContentDownloadManager().cancelDownloads();
	}
	
	public void setMediaPlaybackState( int state ) {
		// Does nothing once onDestroy has cleared the builder or the session.
		if( mStateBuilder != null && mMediaSession != null ) {
			// This action set adds play-from-media-id and omits the plain pause action that
			// onCreate advertised.
			mStateBuilder.setActions( PlaybackStateCompat.ACTION_STOP |
				PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
				PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID);

			// The position comes from getCurrentPosition, which is -1 when it cannot be read, and
			// the speed is always reported as 1.0.
			mStateBuilder.setState( state, getCurrentPosition(), 1.0f );
			mMediaSession.setPlaybackState( mStateBuilder.build() );
		}
	}

	/**
	 * Called if a playlist ends
	 * Default true.
	 *
	 * @return default variant
	 */
	public boolean shouldResetOnPlaylistEnd() {
		// Default behaviour is to reset when the playlist ends; subclasses may override this.
		return true;
	}

	public void start() {
		try {
			// Starts this same service class explicitly from the application context; any failure
			// is ignored.
			Context context = getApplicationContext();
			Intent intent = new Intent(context, getClass());
			startService(intent);
		}
		catch(Throwable t) {

		}
	}

	public void startForegroundPlay() {
		try {
			// Always builds the playing variant of the notification.
			Notification notification = getForegroundNotification(true);
			startForeground( R.id.mediaBrowserServiceForegroundNotificationId, notification );
		}
		catch(Exception e) {
			// foreground start was refused, start as a plain service instead
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ForegroundStartExceptionChecker.isForegroundStartException(e)) {
				start();
			}
		}
	}

	public void stopForegroundPlay( boolean removeNotification ) {
		// The notification is rebuilt in its paused form; it stays posted under the same id only
		// when removal was not requested and a notification could be built, otherwise it is
		// cancelled.
		stopForeground( removeNotification );
		NotificationManager notificationManager = ( NotificationManager ) getSystemService( Context.NOTIFICATION_SERVICE );
		Notification notification = getForegroundNotification( false );
		if( notification != null && !removeNotification ) {
			notificationManager.notify( R.id.mediaBrowserServiceForegroundNotificationId, notification );
		} else {
			notificationManager.cancel( R.id.mediaBrowserServiceForegroundNotificationId );
		}
	}

	public void trackPlaybackStart(PlayableItem item, long startTimestamp, int type) {
		// Trackers are called in insertion order while the list lock is held.
		synchronized(mTrackers) {
			for(AudioTimeTracker tracker : mTrackers) {
				tracker.startPlayback(item, startTimestamp, type);
			}
		}
	}

	public void trackPlaybackStop(PlayableItem item, long playedTime, int type) {
		synchronized(mTrackers) {
			for(AudioTimeTracker tracker : mTrackers) {
				tracker.stopPlayback(item, playedTime, type);
			}
		}
	}

	@Override
	public boolean uiEvent( String action, Object data ) {
		// The end of a track is turned into a stop through the transport controls, so it goes
		// through the session callback handler.
		if( action.equals( "evAudioPlayerTrackEnded" ) ) {
			if(getMediaSession() != null && getMediaSession().getController() != null && getMediaSession().getController().getTransportControls() != null) {
				getMediaSession().getController().getTransportControls().stop();
			}
		} else if( action.equals( "evAudioPlayerError" ) ) {
			if(getPlayer() != null) {
				// On a player error, playback stops, the noisy receiver is unregistered (ignoring
				// failure if it was not registered), the session reports an error state, and the
				// foreground ends while the notification stays visible.
				getPlayer().stop(false, -1);
			}

			try {
				unregisterReceiver(getBecomingNoisyReceiver());
			}
			catch(Throwable t) {

			}

			setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR);

			stopForegroundPlay( false );
		} else
		if( action.equals( "evAudioPlayerStateChanged" ) ) {
			// Acts only when the player's play state differs from the last built notification, so
			// repeated state events do not restart the foreground.
			boolean playing = getPlayer() != null && getPlayer().isPlaying();
			if( playing != mLastNotificationPlaying ) {
				if(mMediaSession != null) {
					if( playing ) {
						startForegroundPlay();
					} else {
						// keep the notification while an item is still loaded
						boolean removeNotification = true;
						if(getPlayer() != null) {
							// For example, a player paused with an item still loaded gives false,
							// so the paused notification stays; with no current item, or no
							// player, it is removed.
							removeNotification = getPlayer().getCurrentItem() == null;
						}

						stopForegroundPlay(removeNotification);
					}
				}
			}
		}

		// Always reports the event as handled.
		return true;
	}

	/**
	 * Updates the mediasession playback state with the given values.
	 * Only will refresh the playbackspeed handed over, the playback state and position will be refreshed by the
	 * {@link #updateCurrentPosition(long, long)} event only.
	 *
	 * @param playbackSpeed new playback speed to set
	 */
	protected void updateCurrentPlaybackSpeed(float playbackSpeed) {
		// mStateBuilder is non-null whenever the session is, since onCreate sets both and
		// onDestroy clears both.
		if(mMediaSession != null && mMediaSession.getController() != null) {
			PlaybackStateCompat currentPlaybackState = mMediaSession.getController().getPlaybackState();
			// Keeps the session's current state and position and changes only the speed.
			mStateBuilder.setState(currentPlaybackState.getState(), currentPlaybackState.getPosition(), playbackSpeed);
			mMediaSession.setPlaybackState(mStateBuilder.build());
		}
	}

	/**
	 * Updates the mediasession playback state with the given values.
	 * Will refresh all passed values
	 *
	 * @param position current playposition in ms
	 * @param duration current duration in ms
	 */
	protected void updateCurrentPosition(long position, long duration) {
		if(mMediaSession != null && mMediaSession.getController() != null) {
			// The player's rate overrides the session's speed, and the player's playing or paused
			// flag overrides the previous state; with no player, both keep their session values.
			PlaybackStateCompat currentPlaybackState = mMediaSession.getController().getPlaybackState();
			float playbackSpeed = currentPlaybackState.getPlaybackSpeed();
			AudioPlayer player = getPlayer();
			if(player != null) {
				playbackSpeed = player.getPlaybackRate();
			}

			// get underlying compatible state from player
			int playbackState = currentPlaybackState.getState();
			if(player != null && player.isPlaying()) {
				playbackState = PlaybackStateCompat.STATE_PLAYING;
			}
			else if(player != null && player.isPaused()) {
				playbackState = PlaybackStateCompat.STATE_PAUSED;
			}

			// For example, position 30000 and duration 180000 while playing at rate 1.5 give
			// STATE_PLAYING at 30000 with speed 1.5, plus both values in the extras.
			mStateBuilder.setState(playbackState, position, playbackSpeed);

			// append current position and duration to the extras
			Bundle extras = currentPlaybackState.getExtras();
			// Reuses the existing extras bundle when there is one, so any other keys already in it
			// are carried over.
			if(extras == null) {
				extras = new Bundle();
			}
			extras.putLong(EXTRAS_PLAYBACK_POSITION, position);
			extras.putLong(EXTRAS_PLAYBACK_DURATION, duration);
			mStateBuilder.setExtras(extras);

			mMediaSession.setPlaybackState(mStateBuilder.build());
		}
	}
}
