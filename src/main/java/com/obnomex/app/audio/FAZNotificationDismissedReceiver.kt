/*
 * Turns a dismissal of the player notification into a close command for FAZMediaBrowserService,
 * sent only while a player exists.
 */
package com.obnomex.app.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.obnomex.audio.media.BaseMediaBrowserService

/**
 * Receives the delete intent of the player notification (FAZMediaBrowserService sets it). The
 * notification can only be swiped away while playback is paused; the player is then closed the
 * same way as with the close button.
 */
class FAZNotificationDismissedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Without a player the service is not running, so there is nothing to close.
        if (BaseMediaBrowserService.getPlayer() == null) {
            return
        }
        // startService can throw, e.g. IllegalStateException when the app may not start services
        // from the background. The error is printed, and the dismissal then has no further effect.
        try {
            val closeIntent = Intent(context, FAZMediaBrowserService::class.java)
            // The service matches the action by its suffix.
            closeIntent.action = context.packageName + BaseMediaBrowserService.MEDIA_BROWSER_CLOSE_PLAYER
            // The intent is explicit, so only FAZMediaBrowserService receives the close action.
            context.startService(closeIntent)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
