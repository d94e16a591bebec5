/*
 * Keeps one helper per activity in a static weak map and drives it from the activity's lifecycle
 * hooks. onCreateAudioActivity builds a MediaBrowserCompat for the given browser service and a
 * MediaRouter selector for remote playback; onStartAudioActivity connects the browser and starts
 * route discovery; onStopAudioActivity unregisters controller callbacks, disconnects and stops
 * discovery; onDestroyAudioActivity drops the helper. When the browser connects, a
 * MediaControllerCompat is built from the session token and attached to the activity, then every
 * stored controller callback is registered and every listener notified. registerMediaCallback and
 * unregisterMediaCallback change those sets at any time, registering at once if a controller
 * already exists.
 */
package com.obnomex.audio;

import android.content.ComponentName;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.RemotePlaybackClient;

import com.obnomex.audio.media.BaseMediaBrowserService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Base support for Audio Activities, for easier implementation
 */

public class AudioActivityCompat {

    public static final String TAG = AudioActivityCompat.class.getSimpleName();

    /**
     * Entries are created lazily by getActivityCallback and removed only by
     * onDestroyAudioActivity.
     */
    private static WeakHashMap<AppCompatActivity,ActivityCallback> mActivitiesMap = new WeakHashMap<AppCompatActivity,ActivityCallback>();

    /**
     * Allows to receive media controller related callbacks
     */
    public interface AudioActivityCompatListener{
        /**
         * Called from onConnected for every listener, and from addMediaCallback when a new
         * callback is added while a controller already exists.
         */
        public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat mediaController);
        /**
         * Called for every listener when the browser connection is suspended.
         */
        public void onMediaControllerRemoved(AppCompatActivity activity);
    }

    /**
     * Per-activity state: browser connection, current controller, route discovery and the
     * registered callbacks and listeners, all changed under this object's monitor.
     */
    private static class ActivityCallback{

        private MediaControllerCompat mediaController = null;
        private MediaBrowserCompat mediaBrowser;
        /**
         * Kept across stop and start, so callbacks unregistered by release2 are registered again
         * on the next onConnected.
         */
        private List callbacks = new ArrayList();
        /**
         * Used as a set with null values, so this helper holds its listeners only weakly.
         */
        private WeakHashMap listeners = new WeakHashMap();
        private RemotePlaybackClient remotePlaybackClient;
        private MediaRouter router;
        private MediaRouteSelector routeSelector;
        private AppCompatActivity activity;
        /**
         * Last route passed to routeCallback that supports remote playback.
         */
        private MediaRouter.RouteInfo routeInfo;

        public ActivityCallback(AppCompatActivity activity) {
            this.activity = activity;
        }

        /**
         * Must run before startDiscovery and release2, since both use the browser and router
         * created here. The browser is only built, not connected; startDiscovery connects it.
         */
        protected void initialize(Bundle b, Class<? extends BaseMediaBrowserService> mediaBrowserServiceClass, AudioActivityCompatListener l, MediaControllerCompat.Callback mCb){
            
            synchronized (ActivityCallback.this) {

                if (mCb != null)
                    callbacks.add(mCb);
                if (l!=null)
                    listeners.put(l,null);

                mediaBrowser = new MediaBrowserCompat(activity,
                        new ComponentName(activity, mediaBrowserServiceClass), connectionCallback, null);

                router = MediaRouter.getInstance(activity);

                routeSelector = new MediaRouteSelector.Builder()
                        .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                        .build();
            }
        }

        /**
         * Routes the hardware volume keys to the music stream while this activity is in the
         * foreground.
         */
        protected void enableVolumeControl(){
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        /**
         * Connects only if not already connected; a failed connect is swallowed so route discovery
         * is still registered. CALLBACK_FLAG_REQUEST_DISCOVERY makes the router actively scan for
         * remote-playback routes.
         */
        public void startDiscovery() {

            synchronized (ActivityCallback.this) {
                
                try{
                    if (!mediaBrowser.isConnected()) {
                        mediaBrowser.connect();
                    }
                }catch (Throwable e){

                }
                

                router.addCallback(
                        routeSelector, routeCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);

            }
        }

        /**
         * Unregisters callbacks from the live controller but keeps them in the list, then forgets
         * the controller, disconnects the browser and stops route discovery.
         */
        public void release2() {

            synchronized (ActivityCallback.this) {

                if (mediaController != null) {
                    for (Object cb : callbacks)
                        mediaController.unregisterCallback((MediaControllerCompat.Callback) cb);
                }
                mediaController = null;

                try {
                    mediaBrowser.disconnect();
                    router.removeCallback(routeCallback);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }

        /**
         * Duplicate listeners and callbacks are ignored. A listener is told about an existing
         * controller only when a new, non-null callback is added in the same call; with a null
         * callback it waits for the next onConnected.
         */
        public void addMediaCallback(AudioActivityCompatListener listener,MediaControllerCompat.Callback callback){
            synchronized (ActivityCallback.this) {

                if (listener!=null && !listeners.keySet().contains(listener))
                    listeners.put(listener,null);

                if (callback!=null && !callbacks.contains(callback)) {
                    callbacks.add(callback);
                    // register in case already connected
                    if (mediaController != null) {
                        mediaController.registerCallback(callback);
                        if (listener!=null)
                            listener.onMediaControllerCreated(activity, mediaController);
                    }
                }
            }
        }

        /**
         * Removes from both sets and unregisters from the live controller, if any, so no further
         * controller events reach the callback.
         */
        public void removeMediaCallback(AudioActivityCompatListener listener,MediaControllerCompat.Callback callback){
            synchronized (ActivityCallback.this) {

                if (listener!=null)
                    listeners.remove(listener);

                if (callback!=null) {
                    callbacks.remove(callback);
                 
                    if (mediaController != null) {
                        mediaController.unregisterCallback(callback);
                    }
                }

            }
        }

        /**
         * onConnected builds the controller from the session token and sets it on the activity so
         * MediaControllerCompat.getMediaController returns it; registration and listener
         * notification run under the helper's lock.
         */
        private final MediaBrowserCompat.ConnectionCallback connectionCallback =
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        try{

                            // The session token is only available once the browser is connected.
                            MediaSessionCompat.Token token = mediaBrowser.getSessionToken();
                            mediaController = new MediaControllerCompat(getActivity(), token);
                            MediaControllerCompat.setMediaController(getActivity(), mediaController);

                            synchronized (ActivityCallback.this) {

                            for (Object cb : callbacks)
                                mediaController.registerCallback((MediaControllerCompat.Callback) cb);

                                for (AudioActivityCompatListener l : (Set<AudioActivityCompatListener>) listeners.keySet())
                                    if (l != null)
                                        l.onMediaControllerCreated(getActivity(), mediaController);
                            }

                        }catch (Throwable e){
                            // Disconnecting leaves isConnected false, so the next startDiscovery
                            // tries to connect again.
                            mediaBrowser.disconnect();
                        }
                    }

                    // Clears the activity's controller and notifies listeners; the mediaController
                    // field and its registered callbacks stay until release2.
                    @Override
                    public void onConnectionSuspended() {
                        MediaControllerCompat.setMediaController(getActivity(), null);

                        synchronized (ActivityCallback.this) {

                            for (AudioActivityCompatListener l : (Set<AudioActivityCompatListener>) listeners.keySet())
                                if (l != null)
                                    l.onMediaControllerRemoved(getActivity());
                        }
                    }

                    @Override
                    public void onConnectionFailed() {
                    }
                };

        /**
         * Keeps a RemotePlaybackClient for the currently selected route that supports remote
         * playback.
         */
        private final MediaRouter.Callback routeCallback = new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                Log.d(TAG, "onRouteSelected: route=" + route);
                // Routes without remote playback are logged and ignored; a selected one replaces
                // routeInfo and gets a new client built on the base context.
                if (route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                    routeInfo = route;
                    remotePlaybackClient = new RemotePlaybackClient(getActivity().getBaseContext(), routeInfo);
                }
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
                Log.d(TAG, "onRouteUnselected: route=" + route);
                if (route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {

                    // Releases the client of the unselected remote route and clears it.
                    if (routeInfo!=null && remotePlaybackClient!=null ) {
                        remotePlaybackClient.release();
                        remotePlaybackClient = null;
                    }

                    routeInfo = route;
                }
            }
        };

        public AppCompatActivity getActivity(){
            return activity;
        }

    }

    /**
     * Creates a helper on first lookup, so a hook called before onCreateAudioActivity gets a
     * helper whose browser and router are still null.
     */
    private static ActivityCallback getActivityCallback(AppCompatActivity activity){
        ActivityCallback callback = mActivitiesMap.get(activity);
        if (callback==null) {
            callback = new ActivityCallback(activity);
            mActivitiesMap.put(activity, callback);
        }
        return callback;
    }

    public static void onCreateAudioActivity(final AppCompatActivity activity, Bundle b,  Class<? extends BaseMediaBrowserService> mediaBrowserServiceClass){
        onCreateAudioActivity(activity,b,mediaBrowserServiceClass,null,null);
    }

    /**
     * Reuses an existing helper for the same activity, so callbacks and listeners added earlier
     * are kept.
     */
    public static void onCreateAudioActivity(final AppCompatActivity activity, Bundle b,  Class<? extends BaseMediaBrowserService> mediaBrowserServiceClass,AudioActivityCompatListener l,MediaControllerCompat.Callback mCb){
        ActivityCallback callback = getActivityCallback(activity);
        callback.initialize(b,mediaBrowserServiceClass,l,mCb);
    }

    /**
     * Only drops the helper; disconnecting is left to onStopAudioActivity, which should have run
     * first.
     */
    public static void onDestroyAudioActivity(AppCompatActivity activity){
        mActivitiesMap.remove(activity);
    }

    public static void onResumeAudioActivity(AppCompatActivity activity){
        getActivityCallback(activity).enableVolumeControl();
    }

    public static void onStartAudioActivity(AppCompatActivity activity){
        getActivityCallback(activity).startDiscovery();
    }

    public static void onStopAudioActivity(AppCompatActivity activity){
        getActivityCallback(activity).release2();
    }

    /**
     * Unlike the lifecycle hooks, does nothing when no helper exists for the activity; the lookup
     * succeeds only for an instance already passed to onCreateAudioActivity.
     */
    public static void registerMediaCallback(FragmentActivity activity, AudioActivityCompatListener l, MediaControllerCompat.Callback callback){
        ActivityCallback ac = mActivitiesMap.get(activity);
        if (ac!=null)
            ac.addMediaCallback(l,callback);
    }

    public static void unregisterMediaCallback(FragmentActivity activity,AudioActivityCompatListener l,  MediaControllerCompat.Callback callback){
        ActivityCallback ac = mActivitiesMap.get(activity);
        if (ac!=null)
            ac.removeMediaCallback(l,callback);
    }


}
