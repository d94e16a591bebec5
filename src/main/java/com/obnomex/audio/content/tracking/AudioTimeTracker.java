/*
 * Records listening sessions for audio items and hands them to subclasses through the abstract
 * onStartListening and onStopListening hooks. startPlayback switches the tracked item: it reports
 * the previous item as stopped at its current position and starts timing the new one. stopPlayback
 * adds the wall-clock seconds since that start, reports the total, and resets the state. The
 * shared state is mPlayedItem, a start time in milliseconds that is -1 while idle, and an
 * accumulated count of seconds. The helper getters turn item data and content manager values into
 * seconds, ints or non-null strings for subclasses to report.
 */
package com.obnomex.audio.content.tracking;

import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.PlayableItem;

public abstract class AudioTimeTracker {

    /**
     * Reason codes passed to onStartListening; the END_ codes go to onStopListening, where
     * startPlayback always uses END_REASON_NEXT_ITEM and stopPlayback passes on its caller's
     * reason.
     */
    public static final int START_REASON_USER_ACTION = 0;
    public static final int START_REASON_NEXT_ITEM = 1;

    public static final int END_REASON_NEXT_ITEM = 0;
    public static final int END_REASON_CLOSE_PLAYER = 1;
    public static final int END_REASON_CLOSE_APP = 2;


    protected BaseMediaBrowserService mMediaBrowserService = null;
    protected PlayableItem mPlayedItem = null;

    /**
     * Wall-clock milliseconds when the current item started; -1 means nothing is being timed, and
     * stopPlayback adds elapsed time only while this is positive.
     */
    protected long mTrackedItemStartReadTime = -1;
    /**
     * Seconds listened to the current item, added to by stopPlayback and set back to zero by both
     * start and stop.
     */
    protected long mTotalTrackedItemStartReadTime = 0;

    public AudioTimeTracker(BaseMediaBrowserService pService) {
        mMediaBrowserService = pService;
    }


    /**
     * Uses the item's own length as is when positive, otherwise the content manager's playback
     * duration in milliseconds cut down to whole seconds (185400 ms gives 185); -1 means unknown.
     */
    protected long getDuration(PlayableItem item) {
        if (item == null) {
            return -1;
        }
        if (item.getLength() > 0) {
            return item.getLength();
        }

        if (mMediaBrowserService == null || mMediaBrowserService.getContentManager() == null) {
            return -1;
        }

        long i = mMediaBrowserService.getContentManager().getPlaybackDuration(item);
        if (i > 0) {
            i = i / 1000; // from ms to seconds.
            return i;
        }

        return -1;
    }


    protected long getEndPlayTime() {
        return (System.currentTimeMillis() / 1000);
    }

    /**
     * While idle the start time is -1, and Java's integer division gives -1 / 1000 = 0.
     */
    protected long getStartPlayTime() {
        return mTrackedItemStartReadTime / 1000;
    }


    protected abstract int getParentType(PlayableItem item);

    protected abstract int getParentId(PlayableItem item);

    /**
     * Returns null for a null item, while the text getters below return an empty string instead.
     */
    protected String getItemId(PlayableItem item) {
        if (item != null) {
            return item.getGuid();
        }

        return null;
    }

    protected String getTitle(PlayableItem item) {
        if (item != null && item.getTitle() != null) {
            return item.getTitle().toString();
        }

        return "";
    }

    protected String getRessort(PlayableItem item) {
        if (item != null && item.getRessort() != null) {
            return item.getRessort().toString();
        }

        return "";
    }


    /**
     * Reported as 1 or 0 rather than a boolean; a null item counts as not downloaded.
     */
    protected int isDownloaded(PlayableItem item) {
        if (item != null) {
            return (item.isDownloaded() ? 1 : 0);
        }

        return 0;
    }


    protected abstract void onStartListening(PlayableItem item, long position, int reason);

    protected abstract void onStopListening(PlayableItem item, long finalPosition, int reason);

    /**
     * Asks the content manager for the duration first, because the progress lookup takes it as
     * input, then turns milliseconds into seconds; gives 0 for a null item, a missing manager, or
     * no positive progress.
     */
    protected long getPosition(PlayableItem item) {
        if (item == null) {
            return 0;
        }

        if (mMediaBrowserService == null || mMediaBrowserService.getContentManager() == null) {
            return 0;
        }

        long duration = mMediaBrowserService.getContentManager().getPlaybackDuration(item);
        long i = mMediaBrowserService.getContentManager().getPlaybackProgress(item, duration);
        if (i > 0) {
            i = i / 1000; // from ms to seconds.
            return i;
        }
        return 0;
    }

    /**
     * Guids are compared ignoring case, so a repeated call for the same item does nothing and
     * keeps the running timer. A different or null new item ends the old one first. pPosition is
     * in milliseconds and is passed on in seconds (42500 gives 42).
     */
    public void startPlayback(PlayableItem pNewPlayItem, long pPosition, int pReason) {

        if (mPlayedItem != null && (pNewPlayItem == null || mPlayedItem.getGuid().equalsIgnoreCase(pNewPlayItem.getGuid()) == false)) {
            onStopListening(mPlayedItem, getPosition(mPlayedItem), END_REASON_NEXT_ITEM);
        }

        if (mPlayedItem == null || pNewPlayItem == null || mPlayedItem.getGuid().equalsIgnoreCase(pNewPlayItem.getGuid()) == false) {
            mPlayedItem = pNewPlayItem;
            if (mPlayedItem != null) {
                mTrackedItemStartReadTime = System.currentTimeMillis();
                mTotalTrackedItemStartReadTime = 0;

                onStartListening(mPlayedItem, (pPosition / 1000), pReason);
            }
        }
    }

    /**
     * Adds the elapsed whole seconds (start 1000000 ms, now 1095600 ms gives 95) and reports that
     * total as finalPosition; a null item falls back to the tracked one.
     */
    public void stopPlayback(PlayableItem pPlayedItem, long pPosition, int pReason) {

        if (mTrackedItemStartReadTime > 0) {

            long endTime = System.currentTimeMillis();
            long timeDiff = (endTime - mTrackedItemStartReadTime) / 1000;
            mTotalTrackedItemStartReadTime += timeDiff;
        }

        if (pPlayedItem == null) {
            pPlayedItem = mPlayedItem;
        }

        onStopListening(pPlayedItem, mTotalTrackedItemStartReadTime, pReason);

        // Clearing everything here means a second stop without a new start reports 0 seconds.
        mPlayedItem = null;

        mTrackedItemStartReadTime = -1;
        mTotalTrackedItemStartReadTime = 0;
    }


}
