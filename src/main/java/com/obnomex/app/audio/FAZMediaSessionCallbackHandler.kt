/*
 * Media session callback that handles a play request for an item the content manager cannot yet
 * stream. It records the request, starts FAZMediaBrowserService with an update intent and stops
 * playback. When a ContentUpdateFinished event reports an item with the same guid, the stored
 * request is replayed. The two pending fields link these steps.
 */
package com.obnomex.app.audio

import android.content.Intent
import android.os.Bundle

import com.obnomex.audio.media.BaseMediaBrowserService
import com.obnomex.audio.media.MediaSessionCallbackHandler
import com.obnomex.events.EV

class FAZMediaSessionCallbackHandler(service:BaseMediaBrowserService): MediaSessionCallbackHandler(service)
{

    /**
     * Registering here lets uiEvent receive ContentUpdateFinished events.
     */
    init {
        EV.register("ContentUpdateFinished",this);
    }

    private var mPendingItemId:String? = null;
    private var mPendingBundle: Bundle? = null;

    override fun onPlayFromMediaId(guid: String?, extras: Bundle?)
    {
        val item     = this.getMediaService().contentManager.findItem(guid)
        // An item counts as playable only with a non-empty content URL; otherwise an update is
        // requested.
        if (item == null || item.contentUrl == null || item.contentUrl.toString().length == 0)
        {
            if (guid != null && (guid!!.length > 0))
            {
                this.mPendingItemId = guid;
                mPendingBundle = extras;
                try
                {
                    val updateIntent = Intent(this.getMediaService(),FAZMediaBrowserService::class.java);
                    updateIntent.action = "net.faz.FAZAndroid" + FAZMediaBrowserService.MEDIA_BROWSER_UPDATE_ITEM
                    // The guid is sent as an Int; a non-numeric guid makes toInt throw, the catch
                    // below logs it, and no update starts.
                    mPendingItemId?.let { updateIntent.putExtra(FAZMediaBrowserService.EXTRA_EPISODE_ID,it.toInt())};
                    this.getMediaService().startService(updateIntent);
                }
                catch (ex:Exception)
                {
                    ex.printStackTrace();
                }
            }
            BaseMediaBrowserService.getPlayer().stop(false,1)

            return;
        }
        mPendingItemId = null;
        mPendingBundle = null;
        super.onPlayFromMediaId(guid, extras)
    }

    override fun uiEvent(eventName: String, data: Any?): Boolean
    {
        if (mService == null) return false;
        if (eventName.equals("ContentUpdateFinished"))
        {
            val episodeId = mPendingItemId;
            if (episodeId != null && data != null && data is FAZAudioItem)
            {
                // Only the awaited item resumes playback; events for other items are consumed but
                // ignored.
                if (episodeId.equals(data.guid))
                {
                    onPlayFromMediaId(mPendingItemId, mPendingBundle);
                    mPendingItemId = null;
                    mPendingBundle = null
                }
            }
            return true
        }
        return super.uiEvent(eventName, data)
    }
}
