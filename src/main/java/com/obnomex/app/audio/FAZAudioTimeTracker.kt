/*
 * Extends the library's listening-time tracker. The base call runs first, then P4PAudioItem items
 * are reported to FAZTrackingManager with the start reason passed on unchanged. Other items, and
 * null, are handled by the base only.
 */
package com.obnomex.app.audio

import com.obnomex.app.tracking.FAZTrackingManager
import com.obnomex.audio.content.P4PAudioItem
import com.obnomex.audio.content.tracking.P4PLifeAudioTimeTracker
import com.obnomex.audio.media.BaseMediaBrowserService
import com.obnomex.audio.media.PlayableItem

/**
 * Listening time goes to P4P Life as in the library. In addition each started text-to-speech item
 * (P4PAudioItem) is reported to FAZ tracking, with the start reason as its source: started by the
 * user from the article (START_REASON_USER_ACTION = 0) or reached in the playlist
 * (START_REASON_NEXT_ITEM = 1).
 */
class FAZAudioTimeTracker(service: BaseMediaBrowserService) : P4PLifeAudioTimeTracker(service) {

    override fun onStartListening(item: PlayableItem?, position: Long, reason: Int) {
        // Called first, so an exception in trackTTSPlayback cannot stop the base from recording
        // the start.
        super.onStartListening(item, position, reason)
        if (item is P4PAudioItem) {
            FAZTrackingManager.get().trackTTSPlayback(item, reason)
        }
    }
}
