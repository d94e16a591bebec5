/*
 * Abstract base for content stores: subclasses supply loading, saving, item lookup and download
 * marking, while this class keeps per-item playback progress. Progress is a map from item GUID to
 * a pair of relative progress and duration, read lazily from a JSON array in the private "prefs"
 * SharedPreferences on first access. setPlaybackProgress updates an entry, posts a multi-process
 * change event with the GUID, and schedules savePlaybackProgress once per five-second window
 * through a Handler. savePlaybackProgress writes the whole map back and cancels any pending
 * scheduled save.
 */
package com.obnomex.audio.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.core.util.Pair;

import com.obnomex.audio.media.PlayableItem;
import com.obnomex.events.EV;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ContentManager{

    private static final String DBG_TAG = ContentManager.class.getSimpleName();

    /**
     * Created on the first setPlaybackProgress call; new Handler() binds to the calling thread's
     * Looper, so that thread must have one.
     */
    private Handler handler = null;

    /**
     * Null until first loaded; each pair holds the relative progress (0 to 1) and the duration.
     */
    private Map<String, Pair<Double, Long>> mPlaybackProgress;
    protected static final String PREFS = "prefs";
    protected static final String PREFS_PLAYBACK_PROGRESS = "prefs_playback_progress";

    protected Context mContext;
    public static final String EV_PLAYBACK_PROGRESS_CHANGED = "ContentPlaybackProgressChanged";

    /**
     * constructor
     */
    protected ContentManager(Context context){
        mContext = context;
    }

    public abstract boolean load();
    public abstract boolean save();
    public abstract List<PlayableItem> getDownloadeditems();
    public abstract PlayableItem findItem(String guid);
    public abstract void markItemAsDownloaded(PlayableItem item, boolean downloaded, boolean withEvent);

    /**
     * No-op hooks for subclasses; onItemsRemoved calls removeLocalAccess once for each removed
     * item.
     */
    protected void addLocalAccess(Object obj){}
    protected void removeLocalAccess(Object obj){}

    /**
     * this method needs to be call every-time any items are removed, in overridden versions of the class
     *
     * @param items
     */
    protected void onItemsRemoved(List<PlayableItem> items){
        // A null or empty list returns at once.
        if (items == null || items.size()==0)
            return;

        for (PlayableItem item : items)
            removeLocalAccess(item);
    }

    /**
     * simply post an event to the event bus
     * @param eventName
     * @param value
     */
    public void postEvent(String eventName, String value){
        EV.postMultiProcess(eventName, value);
    }

    /**
     * load playback progress; if not yet loaded
     */
    private void loadPlaybackProgress() {
        // The map is created before parsing, so a malformed entry stops parsing but keeps earlier
        // entries, and no later call retries the load. For example, in a three-entry array whose
        // second entry lacks "progress", only the first entry is loaded.
        if (mPlaybackProgress == null) {
            mPlaybackProgress = new HashMap<>();
            String json = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREFS_PLAYBACK_PROGRESS, null);
            if (json != null && json.length() > 0) {
                try {
                    JSONArray jsonArr = new JSONArray(json);
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject jsonObj = jsonArr.getJSONObject(i);
                        Double progress = jsonObj.getDouble("progress");
                        // Entries stored without a duration load with 0.
                        Long duration = jsonObj.optLong("duration", 0);
                        mPlaybackProgress.put(jsonObj.getString("id"), new Pair<Double, Long>(progress, duration));
                    }
                } catch (Throwable th) {
                }
            }
        }
    }

    /**
     * retrieves stored playback duration (if any)
     *
     * @param podcastItem
     *            podcast
     * @return stored duration, 0 if no item is given, or -1 if none is stored
     */
    public long getPlaybackDuration(PlayableItem podcastItem) {
        if (podcastItem == null)
            return 0;

        if (mPlaybackProgress == null) {
            loadPlaybackProgress();
        }

        if (mPlaybackProgress != null && mPlaybackProgress.get(podcastItem.getGuid()) != null) {
            return mPlaybackProgress.get(podcastItem.getGuid()).second;
        }
        return -1;
    }

    /**
     * gets stored playback progress (if any) for a podcast
     *
     * @param podcastItem
     *            podcast
     * @param duration
     *            total duration (length of podcast)
     * @return progress in ms or -1
     */
    public int getPlaybackProgress(PlayableItem podcastItem, long duration) {
        if (podcastItem == null)
            return -1;

        if (mPlaybackProgress == null) {
            loadPlaybackProgress();
        }

        if (mPlaybackProgress != null && mPlaybackProgress.get(podcastItem.getGuid()) != null) {
            Double relativeProgress = mPlaybackProgress.get(podcastItem.getGuid()).first;
            if (relativeProgress != null) {
                // The stored fraction is scaled by the caller's duration and truncated; for
                // example 0.25 with a duration of 3600000 gives 900000.
                int absoluteProgress = (int) (relativeProgress * (float) duration);
                return absoluteProgress;
            }
        }
        return -1;
    }

    /**
     * True from scheduling until the save runs, so many progress updates within the window cause
     * only one write.
     */
    private boolean mSaveScheduled = false;

    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            savePlaybackProgress();
        }
    };

    /**
     * save playback progress
     */
    public void savePlaybackProgress() {
        // Serializes every entry as an object with id, progress and duration; apply() commits the
        // preferences asynchronously.
        synchronized (ContentManager.this) {
            if (mPlaybackProgress != null) {
                SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                try {
                    JSONArray jsonArray = new JSONArray();
                    for (String podcastId : mPlaybackProgress.keySet()) {
                        JSONObject obj = new JSONObject();
                        obj.put("id", podcastId);
                        obj.put("progress", mPlaybackProgress.get(podcastId).first.doubleValue());
                        obj.put("duration", mPlaybackProgress.get(podcastId).second.longValue());
                        jsonArray.put(obj);
                    }
                    prefs.edit().putString(PREFS_PLAYBACK_PROGRESS, jsonArray.toString()).apply();
                } catch (Throwable th) {
                }
            }

            // Removing the pending runnable lets an explicit call replace a scheduled one; the
            // handler is null if no save was ever scheduled.
            if (handler != null)
                handler.removeCallbacks(updateProgressAction);

            mSaveScheduled = false;
        }
    }

    /**
     * store playback progress for given podcast
     *
     * @param item
     *            podcast
     * @param relativeProgress
     *            relative progress (decimal, 0-1)
     * @param duration
     *            duration (length of podcast)
     */
    public void setPlaybackProgress(PlayableItem item, float relativeProgress, long duration) {

        synchronized (ContentManager.this) {
            if (item == null)
                return;

            if (mPlaybackProgress == null) {
                loadPlaybackProgress();
            }

            // Replaces any earlier entry for the same GUID; the float fraction is widened to
            // double.
            mPlaybackProgress.put(item.getGuid(), new Pair<Double, Long>((double) relativeProgress, duration));

            postEvent(EV_PLAYBACK_PROGRESS_CHANGED, item.getGuid());

            if (!mSaveScheduled) {
                if (handler == null)
                    handler = new Handler();

                // Saves at most five seconds after the first unsaved change.
                handler.postDelayed(updateProgressAction, 5000);
                mSaveScheduled = true;
            }
        }
    }

}
