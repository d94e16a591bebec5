/*
 * Android media browser service that plugs app-specific parts into P4PMediaBrowserService. Its
 * factory overrides supply FAZAudioPlayer, FAZAudioContentManager, FAZAudioTimeTracker,
 * FAZMediaSessionCallbackHandler and a disabled download manager. Item metadata gains a chapter
 * count, which getForegroundNotification later reads to decide whether chapter-skip buttons
 * appear. Start commands whose action ends in the update suffix ask the content manager to refresh
 * one episode or podcast before the normal start handling runs. The notification is rebuilt from
 * the session controller's current metadata on every request, and its buttons depend on the
 * playing state.
 */
package com.obnomex.app.audio

import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver

import com.obnomex.app.MainActivity
import com.obnomex.app.R
import com.obnomex.audio.content.ContentDownloadManager
import com.obnomex.audio.content.ContentManager
import com.obnomex.audio.content.DisabledContentDownloadManager
import com.obnomex.audio.content.P4PMediaBrowserService
import com.obnomex.audio.content.tracking.AudioTimeTracker
import com.obnomex.audio.media.AudioPlayer
import com.obnomex.audio.media.BaseMediaBrowserService
import com.obnomex.audio.media.MediaSessionCallbackHandler
import com.obnomex.audio.media.PlayableItem

class FAZMediaBrowserService: P4PMediaBrowserService()
{
    companion object {
        /**
         * Only a suffix: senders prepend an application id, and onStartCommand matches it with
         * endsWith, so any prefix is accepted.
         */
        const val MEDIA_BROWSER_UPDATE_ITEM:String = ".mediabrowser.action.UPDATE_ITEM"
        const val EXTRA_EPISODE_ID:String = "episodeId"
        const val EXTRA_PODCAST_URL:String = "podcastUrl"
    }

    override fun getApplicationId(): String {
        return "net.faz.FAZAndroid";
    }

    /**
     * Downloads are off here, and createContentDownloadManager likewise returns a disabled
     * manager.
     */
    @Override
    override fun supportsDownload(): Boolean {
        return false;
    }

    @Override
    override fun getMainActivityClass(): Class<out Activity?> {
        return MainActivity::class.java;
    }

    @Override
    override fun createAudioPlayer(): AudioPlayer {
        return FAZAudioPlayer(baseContext, this);
    }

    @Override
    override fun getNotificationDissmisedReceiver(): Class<out BroadcastReceiver> {
        return FAZNotificationDismissedReceiver::class.java;
    }

    @Override
    override fun createContentManager(context: Context): ContentManager {
        // Built with the id from getApplicationId; onStartCommand later casts getContentManager()
        // back to this type to call update.
        val cm = FAZAudioContentManager(context,getApplicationId());
        return cm;
    }

    @Override
    override fun createTimeTracker(service: BaseMediaBrowserService): AudioTimeTracker? {
        return FAZAudioTimeTracker(service);
    }

    @Override
    override fun createContentDownloadManager(context: Context): ContentDownloadManager {
        val cdm = DisabledContentDownloadManager(context,getContentManager())
        return cdm
    }

    /**
     * Custom metadata key for the chapter count, written in customizeMetadata and read in
     * getForegroundNotification.
     */
    val METADATA_KEY_NUMBER_OF_CHAPTERS = "android.media.metadata.DISPLAY_CHAPTERS"

    /**
     * The base customization runs first, then the chapter count is added only for a FAZAudioItem;
     * for any other item the key stays unset.
     */
    override fun customizeMetadata(mmb: MediaMetadataCompat.Builder?, currentlyPlayedItem: PlayableItem?) {
        super.customizeMetadata(mmb, currentlyPlayedItem);
        if (mmb != null && currentlyPlayedItem != null && currentlyPlayedItem is FAZAudioItem) {
            mmb.putLong(METADATA_KEY_NUMBER_OF_CHAPTERS, currentlyPlayedItem.chapters.size.toLong());
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        intent?.action?.let {
            if (it.endsWith(MEDIA_BROWSER_UPDATE_ITEM)
                && intent.extras != null)
            {
                // A missing episodeId extra yields -1, so a usable id is zero or more; for
                // example, an intent with episodeId 42 updates by id even when podcastUrl is also
                // present.
                val episodeId = intent.extras?.getInt(EXTRA_EPISODE_ID,-1) ?: -1;
                val podcastUrl = intent.extras?.getString(EXTRA_PODCAST_URL,null);
                // The episode id takes priority over the podcast URL; with no id and an empty or
                // absent URL, nothing is updated.
                if (episodeId > -1)
                    (this.getContentManager() as FAZAudioContentManager).update(episodeId)
                else if (podcastUrl != null && podcastUrl.length > 0)
                    (this.getContentManager() as FAZAudioContentManager).update(podcastUrl)

            }
        }
        // The base start handling runs for every intent, whether or not it was an update request.
        return super.onStartCommand(intent, flags, startId)
    }

    @Override
    override fun createMediaSessionCallbackHandler(): MediaSessionCallbackHandler {
        return FAZMediaSessionCallbackHandler(this);
    }

    @Override
    override fun getForegroundNotification(isPlaying: Boolean): Notification? {

        // Without a session, a controller or metadata there is nothing to show, so null is
        // returned instead of a notification.
        val mediaSession = mMediaSession;
        if (mediaSession == null) return null;
        val mediaController = mediaSession.getController();
        if (mediaController == null) return null;
        val metadata = mediaController.getMetadata() ?: return null;
        val description = metadata.getDescription();

        val builder = NotificationCompat.Builder(
            baseContext, getForegroundNotificationChannelId());

        // Tapping the notification opens the main activity; from Android 12 a mutability flag is
        // mandatory for PendingIntents, and FLAG_UPDATE_CURRENT refreshes an existing intent with
        // the same request code.
        val contentPendingIntent = PendingIntent.getActivity(baseContext, -1, Intent(baseContext, getMainActivityClass()), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Sent when the media style's cancel button is pressed; see setCancelButtonIntent below.
        val pKillIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP);

        builder
            // Add the metadata for the currently playing track
            .setContentTitle(description.title)                     
            .setContentText(description.subtitle)
            .setSubText(description.description)
            .setLargeIcon(description.iconBitmap)
            .setContentIntent(contentPendingIntent)
            .setDeleteIntent(createOnDismissedIntent(baseContext, R.id.mediaBrowserServiceForegroundNotificationId))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)    // controls visible on the lock screen.
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setColor(ContextCompat.getColor(this, R.color.p4p_audio_notification_accentColor));

        // getLong returns 0 when the key was never set, so items that are not FAZAudioItem count
        // as having no chapters.
        val hasChapters = metadata.getLong(METADATA_KEY_NUMBER_OF_CHAPTERS) > 0L
        // The order of actions matters because the compact-view indices below refer to it: while
        // playing it is previous chapter (if any), rewind, pause, fast forward, next chapter (if
        // any); while paused there is only play.
        if (isPlaying) {
            if (hasChapters) {
                val prevChapterPendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                builder
                    .addAction(
                        NotificationCompat.Action(
                            R.drawable.p4p_audio_prev_button,
                            getString(R.string.p4p_audio_notification_prev_track),
                            prevChapterPendingIntent
                        )
                    )
            }
            val backward30PendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_REWIND)
            builder
                .addAction(
                    NotificationCompat.Action(
                        R.drawable.p4p_audio_rewind_button,
                        getString(R.string.p4p_audio_notification_rewind),
                        backward30PendingIntent
                    )
                )
        }

        if (isPlaying == true) {
            val playPauseIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE);
            builder.addAction(
                NotificationCompat.Action(
                    R.drawable.p4p_audio_pause_button,
                    getString(R.string.p4p_audio_notification_pause),
                    playPauseIntent
                )
            );
        } else {
            val playPauseIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE);
            builder.addAction(
                NotificationCompat.Action(
                    R.drawable.p4p_audio_play_button,
                    getString(R.string.p4p_audio_notification_play),
                    playPauseIntent
                )
            );
        }

        if (isPlaying == true)
        {
            val forward30PendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_FAST_FORWARD)
            builder
                .addAction(
                    NotificationCompat.Action(
                        R.drawable.p4p_audio_ff_button,
                        getString(R.string.p4p_audio_notification_forward),
                        forward30PendingIntent
                    )
                )

            if (hasChapters) {
                val prevChapterPendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                builder
                    .addAction(
                        NotificationCompat.Action(
                            R.drawable.p4p_audio_next_button,
                            getString(R.string.p4p_audio_notification_next_track),
                            prevChapterPendingIntent
                        )
                    )
            }

        }

        // Binding the session token lets the system media controls act on this same session.
        val mediaStyle = MediaStyle()
            // Attach our MediaSession token
            .setMediaSession(mMediaSession.getSessionToken())
            .setShowCancelButton(true)
            // When closing the notification, send MediaButtonReceiver a Kill intent.
            .setCancelButtonIntent(pKillIntent)

        // Show our playpause button in compact notification view.
        if (isPlaying == true) {
            // The indices pick rewind, pause and fast forward. With chapters these are 1,2,3,
            // because previous chapter is 0 and next chapter is 4; without chapters they are
            // 0,1,2. When paused, the single play action is index 0.
            if (hasChapters)
                mediaStyle.setShowActionsInCompactView(1,2,3);
            else
                mediaStyle.setShowActionsInCompactView(0,1,2);
        }
        else
            mediaStyle.setShowActionsInCompactView(0);
        builder.setStyle(mediaStyle);

        return builder.build();
    }
}
