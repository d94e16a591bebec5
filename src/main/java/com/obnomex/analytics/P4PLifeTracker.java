/*
 * Checks TrackingManager's switch for each event, turns the event into a JSON object with a
 * wall-clock timestamp, and passes it to onEvent, which in this class only logs it. get() lazily
 * makes one instance of this exact class. The protected constructor and the overridable buildEvent
 * and onEvent let subclasses change how events are built and handled.
 */
package com.obnomex.analytics;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records P4P life tracking events (issue opens, downloads, logins, purchases, article reading),
 * only while tracking is switched on ({@link TrackingManager}). An event is its name, the time and
 * the positional values the caller gives.
 */
public class P4PLifeTracker {

    private static final String TAG = "P4PLifeTracker";

    private static P4PLifeTracker sInstance;

    public static synchronized P4PLifeTracker get() {
        if (sInstance == null) sInstance = new P4PLifeTracker();
        return sInstance;
    }

    protected P4PLifeTracker() {
    }

    /**
     * @param eventName the event, e.g. "open_issue" or "open_article"
     * @param params the values of the event, in the order of the event's definition (int, long,
     *               String, JSONArray or boxed values; null is kept as JSON null)
     */
    public void trackEvent(String eventName, Object... params) {
        // Checked on every call, so events made while tracking is off are dropped, not queued; a
        // null name is dropped too.
        if (eventName == null || !TrackingManager.get().trackingIsON()) return;
        try {
            // The timestamp is taken at the moment of the call, e.g. trackEvent("open_issue", 42)
            // gives {"event":"open_issue","ts":now,"params":[42]}.
            onEvent(buildEvent(eventName, System.currentTimeMillis(), params));
        } catch (JSONException e) {
            // A build failure drops the event with a warning; trackEvent never throws it to the
            // caller.
            Log.w(TAG, "can't build event " + eventName, e);
        }
    }

    /**
     * @return the event as JSON: {"event": name, "ts": millis, "params": [...]}
     */
    protected JSONObject buildEvent(String eventName, long timestampMillis, Object... params) throws JSONException {
        JSONArray values = new JSONArray();
        // A null array, e.g. trackEvent(name, (Object[]) null), gives an empty params list.
        if (params != null) {
            for (Object p : params) {
                // Null becomes JSONObject.NULL so every value keeps its position: (1, null, "x")
                // gives [1,null,"x"].
                values.put(p == null ? JSONObject.NULL : p);
            }
        }
        JSONObject event = new JSONObject();
        event.put("event", eventName);
        event.put("ts", timestampMillis);
        event.put("params", values);
        return event;
    }

    /**
     * Handles a built event; the base class logs it.
     */
    protected void onEvent(JSONObject event) {
        Log.d(TAG, event.toString());
    }
}
