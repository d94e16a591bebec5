/*
 * Runs automatic, push-triggered downloads of issues as an Android foreground service. The static
 * entry points init and processPush put Action objects on a shared static queue and start the
 * service. onStartCommand takes a wake lock, shows a foreground notification, waits for a network,
 * registers for "evAppInitDone" and requests a user data refresh. When an up-to-date AppState
 * arrives, queued actions move to the running set and each runs in an ActionRunner, which starts
 * the downloads and keeps one progress value per document, fed by issue-dir events and page
 * listeners. updateDownloadProgress turns those values into notifications, and the service stops
 * once the queue, the running set and the download policy are all idle.
 */
package com.obnomex.p4p.autodownload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.P4PSimpleAsyncTask;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.p4p.policies.storage.IssueDirEvent;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.pdf.PdfPPDService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Service zum automatischen Download von Ausgaben/Beilagen für den Benutzer
 */
public class AutoDownloadService extends Service implements EvReceiver {

    /**
     * ACTION_INIT makes the service process the queued actions, and ACTION_DISABLE stops it. The
     * timestamp extra carries the current time when the request is sent.
     */
    public static final String ACTION_INIT = "com.obnomex.p4p.AutoDownloadService" + ".RUN_INIT";
    public static final String ACTION_DISABLE = "com.obnomex.p4p.AutoDownloadService" + ".DISABLE";
    public static final String EXTRA_REQ_TIMESTAMP = "com.obnomex.p4p.AutoDownloadService.ReqTimestamp";

    /**
     * Substrings searched in a raw push payload by isAutoDownloadTriggerPush: the payload must
     * contain ACTION_DOWNLOAD and at least one of the two id keys.
     */
    public static final String ACTION_DOWNLOAD      = "download";
    public static final String ACTION_DOWNLOAD_PDF_IDS      = "pdfDocumentIds";
    public static final String ACTION_DOWNLOAD_GROUP_IDS    = "pdfPlaceIds";

    /**
     * Preference keys. The last-action timestamp is written by init and read by processPush to
     * apply the 8-hour consumption window.
     */
    public static final String PREF_IS_ENABLED = "prefAutoDownloadEnabled";
    public static final String PREF_ALLOW_MOBILE_NETWORK = "prefAutoDownloadAllowMobileNetwork";
    public static final String PREF_LAST_ACTION_TIMESTAMP_MILLIS = "prefAutoDownloadLastActionTsMillis";

    /**
     * Zeitfenster nach der letzten Aktion, in dem Pushes ohne eigene Aktion trotzdem konsumiert werden
     */
    public static final long consumeNewIssuePushesTimeMillis = 8L /* h */ * 60 * 60 * 1000;

    public static final String TAG = "AutoDownloadService";

    /**
     * Full-progress value for one document. Each per-document entry lies between 0 and 1000 or is
     * -1 for a failed or inaccessible document, and the notification maximum is 1000 times the
     * number of documents.
     */
    private static final int MAX_PROGRESS = 1000;

    public static final boolean FLOG = true;
    /**
     * One id is shared by the foreground, progress, finished and failure notifications, so each
     * one posted replaces the one before it.
     */
    private static final int FOREGROUND_MODE_NOTIFICATION_ID = 0x01;

    /**
     * Static, so the static init callers and the running service instance share it; every access
     * synchronizes on the list itself. An entry leaves the queue only when executeWithAppState
     * accepts it.
     */
    protected static LinkedList<Action> mActionQueue = new LinkedList<>();

    protected int mInitAppCallsLeft = MAX_SUSEQUENT_INIT_APP_COUNT;

    public static final int MAX_SUSEQUENT_INIT_APP_COUNT = 10;
    public static final int SUSEQUENT_INIT_APP_DELAY = 30 * 1000;

    /**
     * Actions whose runner has been started. updateDownloadProgress removes an action once all its
     * documents are complete or failed, and the stop check needs this set to be empty.
     */
    protected Set<Action> mCurrRunningActions = new HashSet<>();

    /**
     * Created without reference counting and with a 10-minute timeout in requestWakeLock; released
     * in onDestroy.
     */
    protected PowerManager.WakeLock mWakeLock;
    /**
     * Handle for the 30-second fixed-rate stop check, cancelled on destroy and on disable.
     */
    ScheduledFuture<?> mCyclicStopConditionsCheckScheduledFuture;

    /**
     * True from onCreate until onDestroy or shutDown. The uiEvent handlers of the service and of
     * every runner derive their return value from it, so once it is false they return false.
     */
    protected boolean mIsCreated;

    protected NotificationChannel mChannel;

    /**
     * Automatischen Download deaktivieren
     */
    public static void disable() {
        // The flag is committed before ACTION_DISABLE is sent. That branch of onStartCommand
        // removes the foreground notification, cancels the cyclic check and stops the service, and
        // it does not read the flag.
        App.get().getDefaultPreferences().edit().putBoolean(PREF_IS_ENABLED, false).commit();
        Intent serviceIntent = new Intent(App.get(), AutoDownloadService.class);
        serviceIntent.setAction(AutoDownloadService.ACTION_DISABLE);
        App.get().startService(serviceIntent);
    }

    /**
     * Automatischen Downlaod für den Benutzer aktivieren
     * @return true für Erfolg
     */
    public static boolean enable() {
        // Returns true only when the commit succeeded and the download policy supplies a factory.
        // Without a factory the flag is still stored, but isEnabled stays false.
        boolean hasChanged = App.get().getDefaultPreferences().edit().putBoolean(PREF_IS_ENABLED, true).commit();
        ActionFactory autoDownloadFactory = App.get().getDownloadPolicy().getAutoDownloadActionFactory();
        return hasChanged && autoDownloadFactory != null;
    }

    /**
     * Returns the running action only when exactly one is running. Zero or several running actions
     * give null.
     */
    private Action getCurrRunningAction() {
        if (mCurrRunningActions.isEmpty()) {
            return null;
        } else if (mCurrRunningActions.size() == 1) {
            return mCurrRunningActions.iterator().next();
        } else {
            //Interleave notifications not supported
            return null;
        }
    }

    /**
     * Wake lock tag made of the package name plus a fixed suffix.
     */
    private String getWakeLockTag() {
        return App.get().getPackageName() + ":AutoDownloadService";
    }

    private boolean hasProperNetwork() {
        return App.get().getNetworkPolicy().hasNetworkForDownload();
    }

    /**
     * Einen Auto Download iniziieren
     *
     */
    public static void init(final Action action) {
        // The enqueue and the last-action timestamp are updated under the same lock, so the 8-hour
        // window in processPush starts at this enqueue.
        synchronized (mActionQueue ) {
            mActionQueue.offer(action);
            App.get().getDefaultPreferences().edit().putLong(PREF_LAST_ACTION_TIMESTAMP_MILLIS, App.get().currTimeMillis()).commit();
        }

        final Intent serviceIntent = new Intent(App.get(), AutoDownloadService.class);
        serviceIntent.setAction(AutoDownloadService.ACTION_INIT);
        serviceIntent.putExtra(EXTRA_REQ_TIMESTAMP, App.get().currTimeMillis());
        // On Android 8 and later a foreground start is used. onStartCommand then calls
        // startForeground whenever the factory supplies an init notification builder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            App.get().startForegroundService(serviceIntent);
        } else {
            App.get().startService(serviceIntent);
        }
    }

    @Override
    public boolean uiEvent(String key, Object arg) {
        // Events that arrive before onCreate or after shutDown are ignored.
        if(!mIsCreated){
            return false;
        }

        // Each queued action is offered the new state. An action that accepts it starts its runner
        // and moves to the running set, and the others wait for the next event. Example: an action
        // created at t=100 given a state with timestamp 90 stays queued.
        if (key.equals("evAppInitDone") && arg != null) {
            AppState state = (AppState) arg;

            synchronized (mActionQueue) {
                for (Iterator<Action> it = mActionQueue.iterator();
                     it.hasNext(); ) {
                    Action action = it.next();
                    if (action.executeWithAppState(this, state)) {
                        it.remove();
                        mCurrRunningActions.add(action);
                    }

                }
                // An empty queue returns false. Otherwise the method falls through and returns
                // mIsCreated.
                if (mActionQueue.isEmpty()) {
                    return false;
                }
            }
        } else if (key.equals("evIssueDirUpdate")) {
            runCheckForStopConditions();
        }

        return mIsCreated;
    }

    /**
     * Prüfen, ob der Automatische Download aktiviert ist
     */
    public static boolean isEnabled() {
        // Requires a factory. If the preference has never been written, the policy's default
        // applies; setDefaultSettings, enable and disable are what write it.
        return App.get().getDownloadPolicy().getAutoDownloadActionFactory() != null
                && App.get().getDefaultPreferences().getBoolean(
                                                PREF_IS_ENABLED,
                                                App.get().getDownloadPolicy().isAutoDownloadEnabledByDefault());
    }

    /**
     * Aktuelle Netzwerkeinstellung des Benutzers für Downloads
     */
    public static boolean isMobileNetworkAllowed() {
        // False when the preference has never been set.
        return App.get().getDefaultPreferences().getBoolean(PREF_ALLOW_MOBILE_NETWORK, false);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mIsCreated = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared first so that events still arriving during teardown are ignored. releaseWakeLock
        // swallows errors, which covers a lock that was never acquired.
        mIsCreated = false;

        releaseWakeLock();

        stopCyclicStopConditionsCheck();
    }

    /**
     * Service-basierte Push-Message verarbeitung
     *
     * @return true: Push wurde konsumiert, ansonsten false
     */
    public static boolean processPush(String message,
                                      String title,
                                      Uri clickUri,
                                      String contentAsJson,
                                      Map<String, String> notesMap) {

        // A push is handled only when a factory exists and the push is a trigger push. The JSON
        // content is parsed only when it is non-empty, so an empty string reaches the factory as
        // null.
        ActionFactory autoDownloadFactory = App.get().getDownloadPolicy().getAutoDownloadActionFactory();

        if (autoDownloadFactory != null &&  isAutoDownloadTriggerPush(contentAsJson, notesMap)) {

            try {
                JSONObject contentObj = (contentAsJson == null || contentAsJson.length() == 0) ? null : new JSONObject(contentAsJson);

                Action action = autoDownloadFactory.autoDownloadCreateAction(notesMap, contentObj);
                // A null action means the factory built no action for this push. A plain message
                // push (no content, a "message" note) is still consumed within 8 hours of the last
                // init. Example: last action 3 h ago gives 10,800,000 ms, below 28,800,000, so the
                // result is true.
                if (action == null) {
                    if (contentObj == null && notesMap.containsKey("message")) {
                        // The default 0 gives a very large difference, so the push is not consumed
                        // when no action was ever queued.
                        long lastActionTs = App.get().getDefaultPreferences().getLong(PREF_LAST_ACTION_TIMESTAMP_MILLIS, 0);
                        long currTs = App.get().currTimeMillis();
                        long diffTs = currTs - lastActionTs;

                        if (diffTs < consumeNewIssuePushesTimeMillis) {
                            return true;
                        }
                    }

                    return false;
                }

                // When auto download is disabled the action is dropped without being queued, but
                // the result still follows the action's consume flag.
                if (!isEnabled()) {
                    return action.consumedPush();
                }

                AutoDownloadService.init(action);
                return action.consumedPush();
            } catch (Throwable t) {
                return false;
            }
        }
        return false;
    }

    /**
     * If an "apps" note is present, its content-available value alone decides: it must be 1.
     * Otherwise the raw payload must contain "download" plus one id key, so a payload holding both
     * "download" and "pdfPlaceIds" is a trigger. A malformed "apps" note throws and gives false.
     */
    public static boolean isAutoDownloadTriggerPush(String pushData, Map<String, String> notesMap) {
        try {
            JSONObject pushAppsData = null;
            String  pushAppsContentString = notesMap.get("apps");
            if (pushAppsContentString != null) {
                pushAppsData = new JSONObject(pushAppsContentString);
            }

            if (pushAppsData != null) {
                return pushAppsData.optInt("content-available", 0) == 1;
            } else {
                if (pushData != null && pushData.contains(ACTION_DOWNLOAD)) {
                    return pushData.contains(ACTION_DOWNLOAD_PDF_IDS)
                            || pushData.contains(ACTION_DOWNLOAD_GROUP_IDS);
                }
            }
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Synchronized on the service so that the cyclic executor, event callbacks and progress
     * updates cannot run this check at the same time. Returns true when it shuts the service down
     * or when an error occurs, and false while work remains.
     */
    private boolean runCheckForStopConditions() {
        synchronized (this) {
            try {
                int queueSize;
                synchronized (mActionQueue) {
                    queueSize = mActionQueue.size();
                }
                int currRunningActionsSize;
                synchronized (mCurrRunningActions) {
                    currRunningActionsSize = mCurrRunningActions.size();
                }

                boolean downloadPolicyIsIdle = App.get().getDownloadPolicy().isIdle();
                // Stops only when nothing is queued, nothing is running and the download policy
                // reports idle.
                boolean toStop = downloadPolicyIsIdle && queueSize == 0 && currRunningActionsSize == 0;
                if (toStop) {
                    shutDown();
                    return true;
                } else {
                    return false;
                }
            } catch (Throwable t) {
            }

            // Reached only after an exception; it reports true without shutting the service down.
            return true;
        }
    }

    /**
     * Errors are swallowed, for example when no lock was ever created.
     */
    protected void releaseWakeLock() {
        try {
            mWakeLock.release();
        } catch (Throwable t) {
        }
    }

    /**
     * Each call creates a new lock and overwrites the field. Because the lock is not
     * reference-counted, a single release frees it, and the 10-minute timeout limits how long it
     * can be held.
     */
    protected void requestWakeLock() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getWakeLockTag());
            mWakeLock.setReferenceCounted(false);
            mWakeLock.acquire(10* 60 *1000L /*10 min*/);
        } catch (Throwable t) {
        }
    }

    /**
     * Benutzer Einstellung für Downloads (initial gesetzt durch App und Backend)
     *
     * @param val
     */
    public static void setAllowMobileNetwork(boolean val) {
        // Overwrites the stored value every time, unlike setDefaultSettings.
        App.get().getDefaultPreferences().edit().putBoolean(PREF_ALLOW_MOBILE_NETWORK, val).commit();
    }

    /**
     * Initial per App gesetzte Defaults
     *
     * @param enable
     * @param allowMobileNetwork
     */
    public static void setDefaultSettings(boolean enable, boolean allowMobileNetwork) {

        // Each key is written only if it is still absent, so a value the user already set survives
        // later default calls.
        if (!App.get().getDefaultPreferences().contains(PREF_IS_ENABLED)) {
            App.get().getDefaultPreferences().edit().putBoolean(PREF_IS_ENABLED, enable).commit();
        }

        if (!App.get().getDefaultPreferences().contains(PREF_ALLOW_MOBILE_NETWORK)) {
            App.get().getDefaultPreferences().edit().putBoolean(PREF_ALLOW_MOBILE_NETWORK, allowMobileNetwork).commit();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Android restarts a sticky service with a null intent; such a restart does nothing and is
        // not sticky again.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }

        // A disabled ACTION_INIT stops the service with START_NOT_STICKY and leaves queued actions
        // in place.
        if (isEnabled() && intent.getAction().equals(ACTION_INIT)) {

            // The wake lock is taken before anything else, so it is also held while the service
            // waits for a network.
            requestWakeLock();

            int queueSize;
            synchronized (mActionQueue) {
                queueSize = mActionQueue.size();
            }
            // Even with an empty queue, startForeground is called to meet the foreground-start
            // requirement before the stop check. If the policy is idle, that check shuts the
            // service down.
            if (queueSize == 0) {
                Notification notification = createAutoDownloadInitializingNotification();
                if (notification != null) {
                    startForeground(FOREGROUND_MODE_NOTIFICATION_ID, notification);
                }
                runCheckForStopConditions();
                return START_NOT_STICKY;
            }

            BasePayLib.get(); // init OBNOMEX Payment

            Notification notification = createAutoDownloadInitializingNotification();
            if (notification != null) {
                startForeground(FOREGROUND_MODE_NOTIFICATION_ID, notification);
            }

            // The service registers for evAppInitDone before asking for the refresh whose
            // completion delivers that event, then starts the periodic stop check.
            if (hasProperNetwork()) {
                EV.register("evAppInitDone", this);
                App.get().getAppInitPolicy().onUserDataRefreshRequest();
                startCyclicStopConditionsCheck();
            } else {
                // Without a network, the wait runs on the executor instead of the main thread. It
                // polls once per second up to 30 times, about 30 seconds, and then checks once
                // more.
                App.get().getP4PSerialExecutor()
                        .execute(new Runnable() {
                            @Override
                            public void run() {
                                // wait up to 30 seconds for a suitable network
                                int tries = 30;
                                while (!hasProperNetwork() && tries > 0) {
                                    tries--;
                                    try {
                                        Thread.sleep(1000);
                                    } catch (Throwable t) {
                                    }
                                }

                                if (hasProperNetwork()) {
                                    EV.register("evAppInitDone", AutoDownloadService.this);
                                    App.get().getAppInitPolicy().onUserDataRefreshRequest();
                                    startCyclicStopConditionsCheck();
                                } else {
                                    // If there is still no network, the foreground notification is
                                    // removed. On the main thread the failure notification is then
                                    // posted under the same id and the service stops, and queued
                                    // actions stay in the queue.
                                    Handler mainHandler = new Handler(Looper.getMainLooper());
                                    stopForeground(true);

                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Notification notification = createAutoDownloadInitFailedNoProperNetworkNotification();
                                            if (notification != null) {
                                                NotificationManager mNotificationManager = (NotificationManager) AutoDownloadService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                                                mNotificationManager.notify(FOREGROUND_MODE_NOTIFICATION_ID, notification);
                                            }

                                            AutoDownloadService.this.stopSelf();
                                        }
                                    });
                                }
                            }
                        });
            }

            // Sticky while work is pending; a later system restart arrives with a null intent and
            // is ignored.
            return START_STICKY;
        } else if (intent.getAction().equals(ACTION_DISABLE)) {
            stopForeground(true);
            stopCyclicStopConditionsCheck();
            stopSelf();
        } else if (intent.getAction().equals(ACTION_INIT)) {
            Notification notification = App.get().getDownloadPolicy().getAutoDownloadActionFactory() != null
                    ? createAutoDownloadInitializingNotification() : null;
            if (notification != null) {
                startForeground(FOREGROUND_MODE_NOTIFICATION_ID, notification);
            }
            shutDown();
        }

        return START_NOT_STICKY;
    }

    /**
     * A negative entry counts as complete (1000) and as unauthorized. Example: [1000, -1, 400]
     * gives 2400 of 3000, so a progress notification is posted. [1000, -1, 1000] reaches 3000,
     * finishes the action and reports failure. An empty array gives 0 == 0, which finishes at once
     * as a success. Returns true only when the action finished.
     */
    private boolean updateDownloadProgress(Action action, int[] downloadProgress) {

        int progressTotal = 0;
        int progressMax = MAX_PROGRESS * downloadProgress.length;
        int unauthorizedDocuments = 0;

        for (int i = 0; i < downloadProgress.length; i++) {
            if (downloadProgress[i] < 0) {
                progressTotal += MAX_PROGRESS;
                unauthorizedDocuments++;
            } else {
                progressTotal += downloadProgress[i];
            }
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The action is removed before the stop check so the check can see an empty set. The
        // finished notification is posted after that check, so stopForeground(true) in shutDown
        // does not remove it.
        if (progressTotal == progressMax) {
            mCurrRunningActions.remove(action);

            runCheckForStopConditions();

            boolean downloadSuccess = unauthorizedDocuments == 0;

            Notification notification = createAutoDownloadFinishedNotification(action, downloadSuccess);
            if (notification != null) {
                mNotificationManager.notify(FOREGROUND_MODE_NOTIFICATION_ID, notification);
            }

            return true;
        } else {
            Notification notification = createAutoDownloadProgressNotification(action, progressTotal, progressMax);
            if (notification != null) {
                mNotificationManager.notify(FOREGROUND_MODE_NOTIFICATION_ID, notification);
            }

            return false;
        }
    }

    /**
     * First run after 30 seconds, then every 30 seconds, on the shared executor. Each call
     * schedules a new task and stores its handle in the field.
     */
    private void startCyclicStopConditionsCheck() {
        ScheduledExecutorService executorService = App.get().getP4PSerialExecutor();
        long cycleTimeSeconds = 30;

        mCyclicStopConditionsCheckScheduledFuture = executorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                runCheckForStopConditions();
            }
        }, cycleTimeSeconds, cycleTimeSeconds, TimeUnit.SECONDS);
    }

    private void stopCyclicStopConditionsCheck() {
        try {
            mCyclicStopConditionsCheckScheduledFuture.cancel(true);
        } catch (Throwable t) {
        }
    }

    /**
     * mIsCreated is cleared before stopping so events arriving meanwhile are ignored.
     * stopForeground(true) also removes the current notification.
     */
    private void shutDown() {
        mIsCreated = false;
        stopForeground(true);
        stopSelf();
    }

    /**
     * The factory must be non-null here. Returns null when the factory supplies no builder, and
     * callers then post nothing.
     */
    protected Notification createAutoDownloadInitFailedNoProperNetworkNotification(){
        NotificationCompat.Builder notificationBuilder = App.get().getDownloadPolicy().getAutoDownloadActionFactory().autoDownloadPrepareAutoDownloadInitFailedNoProperNetworkNotification();

        if(notificationBuilder != null) {
            notificationBuilder.setProgress(0, 0, false);
            return notificationBuilder.build();
        } else {
            return null;
        }
    }

    /**
     * Determinate bar showing progressTotal out of progressMax, for example 2400 of 3000.
     */
    protected Notification createAutoDownloadProgressNotification(Action action, int progressTotal, int progressMax){
        NotificationCompat.Builder notificationBuilder = action.prepareAutoDownloadProgressNotification();

        if(notificationBuilder != null) {
            notificationBuilder.setProgress(progressMax, progressTotal, false);
            return notificationBuilder.build();
        } else {
            return null;
        }
    }

    /**
     * Removes the progress bar and makes the notification auto-cancel, so it disappears when
     * tapped.
     */
    protected Notification createAutoDownloadFinishedNotification(Action action, boolean downloadSuccess){
        NotificationCompat.Builder notificationBuilder = action.prepareAutoDownloadFinishedNotification(downloadSuccess);

        if (notificationBuilder != null) {
            notificationBuilder.setProgress(0, 0, false);
            notificationBuilder.setAutoCancel(true);

            return notificationBuilder.build();
        } else {
            return null;
        }
    }

    /**
     * An indeterminate bar, because the number of documents is not known while the service is
     * initializing.
     */
    protected Notification createAutoDownloadInitializingNotification(){
        NotificationCompat.Builder notificationBuilder = App.get().getDownloadPolicy().getAutoDownloadActionFactory().autoDownloadPrepareAutoDownloadInitNotification();

        if (notificationBuilder != null) {
            notificationBuilder.setProgress(MAX_PROGRESS, 0, true);
            return notificationBuilder.build();
        } else {
            return null;
        }
    }

    /**
     * Supplied by the download policy. Whether one exists decides isEnabled, enable and
     * processPush, and it builds actions from push notes and JSON content.
     */
    public interface ActionFactory {
        int autoDownloadNotificationImportance();

        NotificationCompat.Builder autoDownloadPrepareAutoDownloadInitNotification();
        NotificationCompat.Builder autoDownloadPrepareAutoDownloadInitFailedNoProperNetworkNotification();

        Action autoDownloadCreateAction(Map<String, String> notesMap, JSONObject contentObj);
    }

    /**
     * Aktion für Autodownloads
     */
    public abstract static class Action {
        /**
         * mName and mTimestamp together form the action's identity in equals and hashCode.
         * mTimestamp, the creation time, is also compared with the AppState timestamp.
         */
        private final String mName;
        private long mTimestamp;
        private boolean mConsumedPush;

        /**
         * Filled by the runner from runAction. An issue's index here is also its index in the
         * runner's progress, directory and listener arrays.
         */
        protected Issue[] mDocsToDownload;

        private ActionRunner mRunner;

        public Action(String name, boolean consumesPush) {
            mName = name;
            mTimestamp = App.get().currTimeMillis();
            mConsumedPush = consumesPush;
        }

        public final boolean consumedPush() {
            return mConsumedPush;
        }

        /**
         * Called from the runner's doInBackground. A null or empty result finishes the action at
         * once as a success.
         */
        public abstract Issue[] runAction(AppState state);

        /**
         * Two actions with the same class and name created in the same millisecond are equal, so
         * the running set keeps only one of them.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            Action action = (Action) obj;
            return action.mTimestamp == mTimestamp
                    && mName.equals(action.mName);
        }

        /**
         * Runs only on an up-to-date state not older than this action's creation. It starts a
         * runner and returns true so the caller removes the action from the queue.
         */
        public final boolean executeWithAppState(AutoDownloadService context, AppState state) {
            if (state.isUpToDate() && state.timestamp() >= mTimestamp) {
                mRunner = new ActionRunner(context, this, state);
                mRunner.executeOnP4PExecutor();

                return true;
            } else {
                return false;
            }
        }

        /**
         * Returns the simple class name, not the name given to the constructor.
         */
        public String getName() {
            return getClass().getSimpleName();
        }

        @Override
        public int hashCode() {
            // The cast keeps the low 32 bits of the timestamp, which are XORed with the name's
            // hash. Equal actions share both fields, so equal actions get equal hashes.
            int result = (int) (mTimestamp & 0xFFFFFFFF);
            result = mName.hashCode() ^ result;

            return result;
        }

        /**
         * @param success true: alle Downloads waren erfolgreich
         */
        public abstract NotificationCompat.Builder prepareAutoDownloadFinishedNotification(boolean success);

        public abstract NotificationCompat.Builder prepareAutoDownloadProgressNotification();

        /**
         * Hook called from the runner's onPostExecute; any exception it throws is swallowed there.
         */
        public void postRunAction(AppState state) {

        }

        /**
         * Hook called from the runner's onPreExecute before runAction; any exception it throws is
         * swallowed.
         */
        public void preRunAction(AppState state) {

        }
    }

    /**
     * Runs one action in three steps: onPreExecute prepares, doInBackground starts the downloads,
     * onPostExecute finishes. It then receives directory events for the started downloads. Its
     * arrays run parallel to the action's document array.
     */
    static public class ActionRunner extends P4PSimpleAsyncTask implements EvReceiver {
        protected Action mAction;
        protected AppState mAppState;

        protected AutoDownloadService mService;

        /**
         * Per-document progress, shared with PpdListener and uiEvent. Each entry is between 0 and
         * 1000, or -1 for an inaccessible or failed document.
         */
        protected int[] mDocsProgress;
        /**
         * Set only for page-by-page documents. uiEvent uses a null slot to choose whole-file
         * progress.
         */
        protected IssueDir[] mPPDZipDirs;
        protected PpdListener[] mPPDListeners;

        public ActionRunner(AutoDownloadService context,
                            Action action,
                            AppState appState) {
            mService = context;
            mAction = action;
            mAppState = appState;
        }

        /**
         * Falls back to the app's current state. A missing state or a failing hook is swallowed,
         * so doInBackground runs anyway.
         */
        @Override
        protected final void onPreExecute() {
            try {
                if (mAppState == null) {
                    mAppState = App.get().getState();
                }

                if (mAppState == null) {
                    throw new IllegalStateException("no AppState!");
                }

                mAction.preRunAction(mAppState);
            } catch (Throwable t) {
            }
        }

        @Override
        protected final Boolean doInBackground() {
            try {
                // Stored on the action so uiEvent can match incoming events to document indices.
                mAction.mDocsToDownload = mAction.runAction(mAppState);

                if (mAction.mDocsToDownload != null) {
                    mPPDZipDirs = new IssueDir[mAction.mDocsToDownload.length];
                    mPPDListeners = new PpdListener[mAction.mDocsToDownload.length];
                    mDocsProgress = new int[mAction.mDocsToDownload.length];
                    Arrays.fill(mDocsProgress, 0);

                    for (int i = 0; i < mAction.mDocsToDownload.length; i++) {
                        Issue issue = mAction.mDocsToDownload[i];
                        // An inaccessible document is set to -1 and reported at once, which counts
                        // as complete but unauthorized.
                        boolean isAccessible = App.get().getAccessPolicy().hasDocAccess(issue);

                        if (!isAccessible) {
                            mDocsProgress[i] = -1;
                            mService.updateDownloadProgress(mAction, mDocsProgress);
                        } else if (App.get().getIssueActionPolicy().downloadIssue(issue, mAction)) {
                            App.get().p4pTracking().setDownloadProperties(issue.getId(), true, App.get().getUnixTimestamp());
                            EV.register("evIssueDirUpdate", this);

                            if (issue.getFlagPageByPage()) {
                                mPPDZipDirs[i] = issue.getDir();
                                mPPDListeners[i] = new PpdListener(mService, i);
                            }
                        } else {
                            // When the directory status is 3, a page-by-page document gets a
                            // listener and a request to verify and download its page PDFs. Any
                            // other document is marked complete; other statuses leave the entry
                            // unchanged here.
                            IssueDir iDir = issue.getDir();

                            if (issue.getDir().getStatus() == 3) {
                                if (issue.getFlagPageByPage()) {
                                    mPPDZipDirs[i] = iDir;
                                    mPPDListeners[i] = new PpdListener(mService, i);

                                    boolean secureDownload = App.get().getDownloadPolicy().isSecureDownload();
                                    PdfPPDService.requestVerifyAndDownloadPagePdfs(App.get(),
                                                                                        iDir.getDirFile(),
                                                                                        issue.getPdfAkamaiZipPPDUrlTemplate(),
                                                                                        issue.getPdfZipPPDUrlTemplate(),
                                                                                        secureDownload,
                                                                                        false);
                                } else {
                                    mDocsProgress[i] = MAX_PROGRESS;
                                    mService.updateDownloadProgress(mAction, mDocsProgress);
                                }
                            }
                        }
                    }
                }

                // With no documents, a zero-length array is reported, which updateDownloadProgress
                // treats as finished successfully.
                if (mAction.mDocsToDownload == null || mAction.mDocsToDownload.length == 0) {
                    if (mDocsProgress == null) {
                        mDocsProgress = new int[0];
                    }
                    mService.updateDownloadProgress(mAction, mDocsProgress);
                }
            } catch (Throwable t) {
                // Any exception ends the step with false; progress already reported stays as it
                // is.
                return false;
            }

            return true;
        }

        @Override
        protected final void onPostExecute(Boolean success) {
            try {
                // Runs whether or not the background step succeeded.
                mAction.postRunAction(mAppState);
            } catch (Throwable t) {
            }
        }

        @Override
        public boolean uiEvent(String key, Object arg) {
            // Matches the event against each document in turn. Ready events store the directory's
            // progress, error events store -1 and others store in-progress values, and the return
            // value stays true only while the service lives and that document is below full
            // progress. Events with another key or a null argument return false.
            if (key.equals("evIssueDirUpdate") && arg != null) {
                IssueDirEvent event = (IssueDirEvent) arg;

                if (event.isReady()) {
                    for (int i = 0; i < mAction.mDocsToDownload.length; i++) {
                        if (event.equals(mAction.mDocsToDownload[i])) {
                            int progress = event.getDir().getDownloadProgress(MAX_PROGRESS);
                            mDocsProgress[i] = event.getDir().getDownloadProgress(MAX_PROGRESS);

                            mService.updateDownloadProgress(mAction, mDocsProgress);

                            return mService.mIsCreated && progress < MAX_PROGRESS;
                        }
                    }
                    return mService.mIsCreated;
                } else if (event.isError()) {
                    for (int i = 0; i < mAction.mDocsToDownload.length; i++) {
                        if (event.equals(mAction.mDocsToDownload[i])) {
                            mDocsProgress[i] = -1;
                            boolean finalProgress = mService.updateDownloadProgress(mAction, mDocsProgress);

                            // Once a failure completes the action, the page listener for that
                            // document is unregistered.
                            if (finalProgress && mPPDListeners != null && mPPDListeners[i] != null) {
                                mPPDListeners[i].unregister();
                            }

                            return mService.mIsCreated && !finalProgress;
                        }
                    }
                    return mService.mIsCreated;
                } else {
                    for (int i = 0; i < mAction.mDocsToDownload.length; i++) {
                        Issue issue = mAction.mDocsToDownload[i];

                        if (event.equals(issue)) {
                            if (mPPDZipDirs[i] == null) {
                                int progress = event.getDir().getDownloadProgress(MAX_PROGRESS);
                                mDocsProgress[i] = event.getDir().getDownloadProgress(MAX_PROGRESS);

                                mService.updateDownloadProgress(mAction, mDocsProgress);

                                return mService.mIsCreated && progress < MAX_PROGRESS;
                            } else {
                                // Page-by-page progress is the directory progress divided by the
                                // page count. Example: 500 with 20 pages stores 25.
                                int pageCount = issue.getPagesCount();
                                int progress = event.getDir().getDownloadProgress(MAX_PROGRESS);

                                mDocsProgress[i] = progress / pageCount;
                                mService.updateDownloadProgress(mAction, mDocsProgress);

                                return mService.mIsCreated && progress < MAX_PROGRESS;
                            }
                        }
                    }
                }

            }

            return false;
        }

        /**
         * The constructor reads mPPDZipDirs[index], so that slot must be set first, as
         * doInBackground does. It registers a broadcast receiver for the document's directory.
         */
        class PpdListener implements PdfPPDService.PPDListener {

            protected PdfPPDService.PPDBroadcastReceiver receiver;

            protected int index;

            protected int notReadyCount = 0;

            PpdListener(Context context, int index) {
                this.index = index;
                receiver = PdfPPDService.registerPPDBroadcastReceiver(
                        context,
                        mPPDZipDirs[index].getDirFile(),
                        this
                );
            }

            @Override
            public void ppdPagePdfReady(int partIndex, int pageIndex, boolean[] readyState) {

                int trueCount = 0;

                try {
                    if (pageIndex >= 0 && !readyState[pageIndex]) {
                        notReadyCount++;
                    }

                    for (int i = 0; i < readyState.length; i++) {
                        if (readyState[i]) {
                            trueCount++;
                        }
                    }

                    // Example: 7 of 10 pages ready gives 700. An empty readyState throws here, the
                    // throw is swallowed, and the document then counts as finished.
                    int progress = trueCount * MAX_PROGRESS / readyState.length;
                    mDocsProgress[index] = progress;
                } catch (Throwable t) {
                }

                boolean finished = notReadyCount + trueCount == readyState.length;
                if (pageIndex < 0) {
                    finished = finished || trueCount == readyState.length;
                }

                // Example: 7 pages ready and 3 reported not ready covers all 10 pages, so the
                // document is set to -1.
                if (finished && notReadyCount > 0) {
                    //failure: set status to < 0 that document is shown as missing download
                    mDocsProgress[index] = -1;
                }

                boolean cancel = mService.updateDownloadProgress(mAction, mDocsProgress);

                // Throws to end listening once the action is finished, this document is fully
                // ready, or its page set is finished.
                if (cancel || mDocsProgress[index] == MAX_PROGRESS || finished) {
                    throw new IllegalStateException("AutoDownloadService AutoDownload - Unregister DocPPDListener");
                }
            }

            /**
             * Errors are swallowed, for example when the receiver was already unregistered.
             */
            void unregister() {
                try {
                    mService.unregisterReceiver(receiver);
                } catch (Throwable t) {
                }
            }
        }
    }
}
