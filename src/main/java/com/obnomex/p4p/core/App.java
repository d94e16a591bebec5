/*
 * Turns an Android Application into the hub of a P4P app. The constructor publishes the instance.
 * onCreate then checks the process, builds the app constants, the core helpers and every policy in
 * a fixed order, runs any pending migration, and only then starts the user id, access and app init
 * policies. Each policy and helper sits in its own Lazy holder, so a getter called from anywhere,
 * in any process, builds its value on first use through the same create hook that onCreate would
 * use. Executors and the UI handler are also built on first request under the App's lock and then
 * shared by all callers.
 */
package com.obnomex.p4p.core;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.obnomex.analytics.TrackingManager;
import com.obnomex.p4p.autodelete.DeleteObsoleteIssuesPolicy;
import com.obnomex.p4p.model.P4PHistoricalRestore;
import com.obnomex.p4p.policies.access.AccessPolicy;
import com.obnomex.p4p.policies.appinit.AppInitPolicy;
import com.obnomex.p4p.policies.appsession.AppSessionPolicy;
import com.obnomex.p4p.policies.bookmarks.BookmarksPolicy;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudManagerInitTrigger;
import com.obnomex.p4p.policies.deeplinks.DeeplinkPolicy;
import com.obnomex.p4p.policies.download.DownloadPolicy;
import com.obnomex.p4p.policies.images.ImagesPolicy;
import com.obnomex.p4p.policies.images.glide.GlideBasedImagesPolicy;
import com.obnomex.p4p.policies.issueclick.IssueActionPolicy;
import com.obnomex.p4p.policies.localization.LocalizationPolicy;
import com.obnomex.p4p.policies.migration.MigrationPolicy;
import com.obnomex.p4p.policies.network.NetworkPolicy;
import com.obnomex.p4p.policies.notifications.NotificationsPolicy;
import com.obnomex.p4p.policies.push.PushMessagesPolicy;
import com.obnomex.p4p.policies.storage.DefaultPdfDocumentZipPackagePolicy;
import com.obnomex.p4p.policies.storage.DefaultStoragePolicy;
import com.obnomex.p4p.policies.storage.PdfDocumentZipPackagePolicy;
import com.obnomex.p4p.policies.storage.StoragePolicy;
import com.obnomex.p4p.policies.userid.UserIdPolicy;
import com.obnomex.p4p.policies.userissues.UserIssuesPolicy;
import com.obnomex.p4p.ui.PopupsHelper;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Application base of a P4P app. It holds the singleton, builds the policies through the create
 * hooks that the app overrides, and hands out the shared executors, preferences and helpers.
 * Each policy is built once: in onCreate for the main process, or on first use in another
 * process.
 */
public abstract class App extends Application {

    /**
     * Gates only the log overloads: while it is false they write nothing, and logf writes in every
     * case.
     */
    public static final boolean DBG = false;
    public static final String TAG = "P4PLib2";

    /** Threads of the general executor; the P4P serial executor has one. */
    private static final int GENERAL_EXECUTOR_THREADS = 4;

    /**
     * Assigned both in the constructor and at the start of onCreate, so App.get() already answers
     * for code that runs between construction and onCreate.
     */
    private static App sInstance;

    private Handler mUiHandler;
    private ScheduledExecutorService mGeneralExecutor;
    private ScheduledExecutorService mP4PSerialExecutor;

    /**
     * Besides building the consts, the first get() fills the library's P4PConsts.get from them;
     * until then getP4PLibConsts returns an object that has not been set up from this app.
     */
    private final Lazy<P4PLibAppConsts> mAppConsts = new Lazy<P4PLibAppConsts>() {
        @Override
        P4PLibAppConsts create() {
            P4PLibAppConsts consts = createAppConsts();
            P4PConsts.get.setupFrom(consts);
            return consts;
        }
    };
    private final Lazy<P4PInstanceParams> mInstanceParams = new Lazy<P4PInstanceParams>() {
        @Override
        P4PInstanceParams create() {
            // its user agent follows the tracking switch
            P4PInstanceParams params = new P4PInstanceParams();
            // Registered with the TrackingManager once only, because the Lazy calls create a
            // single time after it returns a non-null value.
            TrackingManager.get().addTrackingEntity(params);
            return params;
        }
    };
    private final Lazy<P4PHttp> mHttp = new Lazy<P4PHttp>() {
        @Override
        P4PHttp create() {
            return new P4PHttp();
        }
    };
    private final Lazy<P4PTracking> mTracking = new Lazy<P4PTracking>() {
        @Override
        P4PTracking create() {
            return new P4PTracking(App.this, false);
        }
    };
    private final Lazy<PopupsHelper> mPopups = new Lazy<PopupsHelper>() {
        @Override
        PopupsHelper create() {
            return new PopupsHelper();
        }
    };
    /**
     * AppSessionPolicy, like the storage, zip package, localization and images policies below, is
     * built from a fixed library class rather than a create hook, so a subclass cannot replace it
     * through App.
     */
    private final Lazy<AppSessionPolicy> mAppSessionPolicy = new Lazy<AppSessionPolicy>() {
        @Override
        AppSessionPolicy create() {
            return new AppSessionPolicy();
        }
    };
    private final Lazy<MigrationPolicy> mMigrationPolicy = new Lazy<MigrationPolicy>() {
        @Override
        MigrationPolicy create() {
            // The create hooks run inside the Lazy's lock; a hook whose policy asks for its own
            // getter while it is being built receives null, not a second instance.
            return createMigrationPolicy();
        }
    };
    private final Lazy<NetworkPolicy> mNetworkPolicy = new Lazy<NetworkPolicy>() {
        @Override
        NetworkPolicy create() {
            return createNetworkPolicy();
        }
    };
    private final Lazy<StoragePolicy> mStoragePolicy = new Lazy<StoragePolicy>() {
        @Override
        StoragePolicy create() {
            return new DefaultStoragePolicy();
        }
    };
    private final Lazy<PdfDocumentZipPackagePolicy> mIssueZipPackagePolicy = new Lazy<PdfDocumentZipPackagePolicy>() {
        @Override
        PdfDocumentZipPackagePolicy create() {
            return new DefaultPdfDocumentZipPackagePolicy();
        }
    };
    private final Lazy<LocalizationPolicy> mLocalizationPolicy = new Lazy<LocalizationPolicy>() {
        @Override
        LocalizationPolicy create() {
            return new LocalizationPolicy();
        }
    };
    private final Lazy<ImagesPolicy> mImagesPolicy = new Lazy<ImagesPolicy>() {
        @Override
        ImagesPolicy create() {
            return new GlideBasedImagesPolicy();
        }
    };
    private final Lazy<UserIdPolicy> mUserIdPolicy = new Lazy<UserIdPolicy>() {
        @Override
        UserIdPolicy create() {
            return createUserIdPolicy();
        }
    };
    private final Lazy<AccessPolicy> mAccessPolicy = new Lazy<AccessPolicy>() {
        @Override
        AccessPolicy create() {
            return createAccessPolicy();
        }
    };
    private final Lazy<AppInitPolicy> mAppInitPolicy = new Lazy<AppInitPolicy>() {
        @Override
        AppInitPolicy create() {
            return createAppInitPolicy();
        }
    };
    private final Lazy<UserIssuesPolicy> mUserIssuesPolicy = new Lazy<UserIssuesPolicy>() {
        @Override
        UserIssuesPolicy create() {
            return createUserIssuesPolicy();
        }
    };
    private final Lazy<BookmarksPolicy> mBookmarksPolicy = new Lazy<BookmarksPolicy>() {
        @Override
        BookmarksPolicy create() {
            return createBookmarksPolicy();
        }
    };
    private final Lazy<DeeplinkPolicy> mDeeplinkPolicy = new Lazy<DeeplinkPolicy>() {
        @Override
        DeeplinkPolicy create() {
            return createDeeplinkPolicy();
        }
    };
    private final Lazy<DownloadPolicy> mDownloadPolicy = new Lazy<DownloadPolicy>() {
        @Override
        DownloadPolicy create() {
            return createDownloadPolicy();
        }
    };
    private final Lazy<IssueActionPolicy> mIssueActionPolicy = new Lazy<IssueActionPolicy>() {
        @Override
        IssueActionPolicy create() {
            return createIssueActionPolicy();
        }
    };
    private final Lazy<NotificationsPolicy> mNotificationsPolicy = new Lazy<NotificationsPolicy>() {
        @Override
        NotificationsPolicy create() {
            return createNotificationsPolicy();
        }
    };
    private final Lazy<PushMessagesPolicy> mPushMessagesPolicy = new Lazy<PushMessagesPolicy>() {
        @Override
        PushMessagesPolicy create() {
            return createPushMessagesPolicy();
        }
    };
    private final Lazy<DeleteObsoleteIssuesPolicy> mDeleteObsoleteIssuesPolicy = new Lazy<DeleteObsoleteIssuesPolicy>() {
        @Override
        DeleteObsoleteIssuesPolicy create() {
            return createDeleteObsoleteIssuesPolicy();
        }
    };

    /** EvQueue holds receivers weakly, so the trigger is kept here for the app's lifetime. */
    private CloudManagerInitTrigger mCloudManagerInitTrigger;

    public App() {
        super();
        // Setting the instance here, before any lifecycle callback, lets App.get() answer as soon
        // as the framework has constructed the object.
        sInstance = this;
    }

    /**
     * The running application. Set when the Application object is constructed, so it is there
     * before any other class of the app is used.
     */
    public static App get() {
        return sInstance;
    }

    //----------------------------------------------------
    // Logging

    /** Debug log, written only when DBG is on. */
    public static void log(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        if (DBG) Log.d(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg, Throwable t) {
        if (DBG) Log.d(tag, String.valueOf(msg), t);
    }

    /** Log written in every build. */
    public static void logf(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void logf(String tag, String msg, Throwable t) {
        // The overload with a Throwable logs at warning level; the one without logs at info level.
        Log.w(tag, String.valueOf(msg), t);
    }

    //----------------------------------------------------
    // Lifecycle

    @Override
    public void onCreate() {
        // Reassigned before anything else, so all code reached from onCreate sees this instance
        // through App.get().
        sInstance = this;
        super.onCreate();

        // getCurrentProcessName falls back to the package name, so a process whose name cannot be
        // found is set up as the main one.
        String processName = getCurrentProcessName();
        logf(TAG, "App.onCreate in process " + processName);
        // A subclass returning true for this name skips everything below, including migration and
        // the onAppCreated calls. In that process each policy is built later by its getter, and
        // onAppCreated is not called from here.
        if (processName != null && onCustomProcessAppCreate(processName)) {
            // A process with its own setup (e.g. the PDF reader) builds the rest on first use.
            return;
        }

        // The app constants come first: the policies and helpers below read them.
        getAppConsts();
        // Instance params, HTTP and tracking are built next, in this order; the instance params
        // register with the TrackingManager while being built.
        p4pInstanceParams();
        p4pHttp();
        p4pTracking();

        // Registers itself for the activity callbacks, so it must exist before the first
        // activity starts.
        getAppSessionPolicy();

        // These getters only construct the policies, in this order. A constructor that asks App
        // for a policy further down the list gets it built early through its getter; only one that
        // asks for itself gets null.
        getMigrationPolicy();
        getNetworkPolicy();
        getStoragePolicy();
        getIssueZipPackagePolicy();
        getLocalizationPolicy();
        getImagesPolicy();
        getUserIdPolicy();
        getAccessPolicy();
        getAppInitPolicy();
        getUserIssuesPolicy();
        getBookmarksPolicy();
        getDeeplinkPolicy();
        getDownloadPolicy();
        getIssueActionPolicy();
        getNotificationsPolicy();
        getPushMessagesPolicy();
        getDeleteObsoleteIssuesPolicy();

        // Legacy data (settings, archive, downloaded issues) moves over before the policies start,
        // so the user id policy already finds the migrated user id.
        if (getMigrationPolicy().shouldPerformMigration())
            getMigrationPolicy().getMigrationPreloadTask().run();

        // Every policy exists before the first one starts working, so all of them receive the
        // events that follow (evUserIdEstablished, evAppInitDone...).
        getUserIdPolicy().onAppCreated();
        // The three start in this order, each after the previous onAppCreated has returned; the
        // other policies are not started here.
        getAccessPolicy().onAppCreated();
        getAppInitPolicy().onAppCreated();

        // Runs last, so the trigger is created after the policies that establish the user id and
        // the app state have been built and started.
        initCloudManager();
    }

    /**
     * Starts the cloud manager: its trigger runs CloudManager.init once the user id and the app
     * state exist, and again when they change.
     */
    protected void initCloudManager() {
        // The null check keeps a single trigger if a subclass calls this again.
        if (mCloudManagerInitTrigger == null) {
            mCloudManagerInitTrigger = new CloudManagerInitTrigger();
        }
    }

    /**
     * Called in onCreate with the name of the current process.
     *
     * @return true if the process was set up here and needs no standard app init
     */
    protected boolean onCustomProcessAppCreate(String processName) {
        // Default false: every process runs the full init.
        return false;
    }

    //----------------------------------------------------
    // Create hooks of the app

    protected abstract P4PLibAppConsts createAppConsts();

    protected abstract AccessPolicy createAccessPolicy();

    protected abstract AppInitPolicy createAppInitPolicy();

    protected abstract BookmarksPolicy createBookmarksPolicy();

    protected abstract DeeplinkPolicy createDeeplinkPolicy();

    public abstract DeleteObsoleteIssuesPolicy createDeleteObsoleteIssuesPolicy();

    protected abstract DownloadPolicy createDownloadPolicy();

    protected abstract IssueActionPolicy createIssueActionPolicy();

    protected abstract MigrationPolicy createMigrationPolicy();

    protected abstract NetworkPolicy createNetworkPolicy();

    protected abstract NotificationsPolicy createNotificationsPolicy();

    protected abstract PushMessagesPolicy createPushMessagesPolicy();

    protected abstract UserIdPolicy createUserIdPolicy();

    protected abstract UserIssuesPolicy createUserIssuesPolicy();

    /**
     * Builds the historical restore (archive) of the app; P4PHistoricalRestore.get keeps it.
     */
    public abstract P4PHistoricalRestore createNewP4PHistoricalRestore();

    //----------------------------------------------------
    // State and policies

    /**
     * The result of the last app init, or null before the first init is done.
     */
    public AppState getState() {
        // p is null only if the init policy's hook returned null, or if this is called while that
        // hook is still running, since the Lazy then gives null.
        AppInitPolicy p = getAppInitPolicy();
        return p == null ? null : p.getCurrentState();
    }

    public P4PLibAppConsts getAppConsts() {
        // Builds the consts, and fills P4PConsts.get from them, on the first call in the process.
        return mAppConsts.get();
    }

    public P4PConsts getP4PLibConsts() {
        // Returns the shared library object directly; it is filled from this app's consts only
        // once getAppConsts has run, which onCreate does first.
        return P4PConsts.get;
    }

    public AccessPolicy getAccessPolicy() {
        return mAccessPolicy.get();
    }

    public AppInitPolicy getAppInitPolicy() {
        return mAppInitPolicy.get();
    }

    public AppSessionPolicy getAppSessionPolicy() {
        return mAppSessionPolicy.get();
    }

    public BookmarksPolicy getBookmarksPolicy() {
        return mBookmarksPolicy.get();
    }

    public DeeplinkPolicy getDeeplinkPolicy() {
        return mDeeplinkPolicy.get();
    }

    public DeleteObsoleteIssuesPolicy getDeleteObsoleteIssuesPolicy() {
        return mDeleteObsoleteIssuesPolicy.get();
    }

    public DownloadPolicy getDownloadPolicy() {
        return mDownloadPolicy.get();
    }

    public ImagesPolicy getImagesPolicy() {
        return mImagesPolicy.get();
    }

    public IssueActionPolicy getIssueActionPolicy() {
        return mIssueActionPolicy.get();
    }

    public PdfDocumentZipPackagePolicy getIssueZipPackagePolicy() {
        return mIssueZipPackagePolicy.get();
    }

    public LocalizationPolicy getLocalizationPolicy() {
        return mLocalizationPolicy.get();
    }

    public MigrationPolicy getMigrationPolicy() {
        return mMigrationPolicy.get();
    }

    public NetworkPolicy getNetworkPolicy() {
        return mNetworkPolicy.get();
    }

    public NotificationsPolicy getNotificationsPolicy() {
        return mNotificationsPolicy.get();
    }

    public PushMessagesPolicy getPushMessagesPolicy() {
        return mPushMessagesPolicy.get();
    }

    public StoragePolicy getStoragePolicy() {
        return mStoragePolicy.get();
    }

    public UserIdPolicy getUserIdPolicy() {
        return mUserIdPolicy.get();
    }

    public UserIssuesPolicy getUserIssuesPolicy() {
        return mUserIssuesPolicy.get();
    }

    //----------------------------------------------------
    // Core helpers

    public P4PHttp p4pHttp() {
        return mHttp.get();
    }

    public P4PInstanceParams p4pInstanceParams() {
        return mInstanceParams.get();
    }

    public P4PTracking p4pTracking() {
        return mTracking.get();
    }

    public PopupsHelper popups() {
        return mPopups.get();
    }

    //----------------------------------------------------
    // Executors and threads

    /**
     * Pool for independent background jobs; jobs may run in parallel.
     */
    public synchronized ScheduledExecutorService getGeneralExecutor() {
        if (mGeneralExecutor == null) {
            // Four core threads named P4PGeneral-1 to P4PGeneral-4. A ScheduledThreadPoolExecutor
            // keeps a fixed core pool, so a fifth job waits in the queue until a thread is free.
            mGeneralExecutor = new ScheduledThreadPoolExecutor(GENERAL_EXECUTOR_THREADS, new NamedThreadFactory("P4PGeneral"));
        }
        return mGeneralExecutor;
    }

    /**
     * One worker thread: jobs run one after another in the order they were given.
     */
    public synchronized ScheduledExecutorService getP4PSerialExecutor() {
        if (mP4PSerialExecutor == null) {
            // The single thread, named P4PSerial-1, gives the ordering; a job that blocks holds up
            // every job queued behind it.
            mP4PSerialExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("P4PSerial"));
        }
        return mP4PSerialExecutor;
    }

    /**
     * Runs the runnable on the UI thread: at once when called there, else posted to it.
     */
    public void runOnUiThread(Runnable runnable) {
        // On the main looper the runnable runs synchronously before this returns; from any other
        // thread it only gets queued, and the caller goes on at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            getUiHandler().post(runnable);
        }
    }

    public void runOnUiThread(Runnable runnable, int delayMs) {
        // Always posts, even when called on the UI thread: a delay of 0 still runs the runnable
        // only after the current message has finished.
        getUiHandler().postDelayed(runnable, delayMs);
    }

    private synchronized Handler getUiHandler() {
        if (mUiHandler == null) {
            // Created lazily under the App lock and bound to the main looper, so it posts to the
            // UI thread whichever thread first asks for it.
            mUiHandler = new Handler(Looper.getMainLooper());
        }
        return mUiHandler;
    }

    //----------------------------------------------------
    // Preferences

    /**
     * The app's default shared preferences (the file PreferenceManager uses).
     */
    public SharedPreferences getDefaultPreferences() {
        // For the package com.example.news the file name is com.example.news_preferences.
        return getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences(String name) {
        // The name is used as given; no build type suffix is added, unlike C.buildTypeAwareName.
        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    //----------------------------------------------------
    // Session, UI and user

    /**
     * The activity in front, or null when none is shown.
     */
    public P4PBaseActivity getCurrentActivity() {
        AppSessionPolicy p = getAppSessionPolicy();
        // Null both when no activity is in front and when the session policy could not be
        // obtained.
        return p == null ? null : p.getCurrentActivity();
    }

    public boolean isAppActive() {
        AppSessionPolicy p = getAppSessionPolicy();
        // Gives false, not an exception, if the session policy is missing.
        return p != null && p.isAppActive();
    }

    public boolean isSmartphoneUi() {
        // Read from a boolean resource of the library, so the answer follows whichever resource
        // value the system picks for the current configuration.
        return getResources().getBoolean(com.obnomex.p4plib.R.bool.isSmartphoneUi);
    }

    public boolean isTabletUi() {
        // Exactly the negation, so every device is either smartphone UI or tablet UI here.
        return !isSmartphoneUi();
    }

    public String getUDID() {
        // A static lookup on UserIdPolicy; it does not go through the policy instance held by this
        // App.
        return UserIdPolicy.getUdid();
    }

    /**
     * Intent that opens the app as its launcher icon does, or null.
     */
    public Intent getDefaultAppOpenIntent() {
        // Goes through getAppInitPolicy, so the first call can build that policy; unlike getState
        // it does not check the policy for null.
        return getAppInitPolicy().getDefaultAppLaunchIntent();
    }

    //----------------------------------------------------
    // Time

    public Date currDate() {
        // Built from currTimeMillis, so a subclass that overrides currTimeMillis moves currDate,
        // getUnixTimestamp and AppState timestamps together.
        return new Date(currTimeMillis());
    }

    public long currTimeMillis() {
        return System.currentTimeMillis();
    }

    /** Seconds since 1970. */
    public long getUnixTimestamp() {
        // Integer division truncates: 1700000000999 ms gives 1700000000 s.
        return currTimeMillis() / 1000L;
    }

    //----------------------------------------------------
    // Version and process

    /** versionName of the installed package, or null. */
    public String getAppVersionFromManifest() {
        PackageInfo info = getPackageInfo();
        return info == null ? null : info.versionName;
    }

    /** versionName and versionCode, e.g. "5.2.1 (521)". */
    public String getAppVersionFull() {
        PackageInfo info = getPackageInfo();
        // Without package info the version comes from the app consts, with no code in brackets.
        if (info == null) return getAppConsts().APP_VERSION();
        // A null versionName still yields text, shown as null followed by the code in brackets.
        return info.versionName + " (" + info.versionCode + ")";
    }

    private PackageInfo getPackageInfo() {
        try {
            // Flags 0 asks for the basic package info only; any Throwable, checked or not, becomes
            // null.
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * True in the process that runs the app's UI. Its name is APP_MAIN_PROCESS_NAME(), which is
     * the package name when the manifest names no other process.
     */
    public boolean isInAppMainProcess() {
        String name = getCurrentProcessName();
        // An unknown name counts as the main process.
        if (name == null) return true;
        P4PLibAppConsts consts = getAppConsts();
        // consts is null only if createAppConsts returned null; calling this may also build the
        // consts in a process that skipped the standard init.
        if (consts != null && name.equals(consts.APP_MAIN_PROCESS_NAME())) return true;
        return name.equals(getPackageName());
    }

    protected String getCurrentProcessName() {
        // Application.getProcessName exists from API 28; older systems go straight to the
        // ActivityManager lookup.
        if (Build.VERSION.SDK_INT >= 28) {
            String name = Application.getProcessName();
            // An empty name is treated like none and falls through to the lookup.
            if (name != null && name.length() > 0) return name;
        }
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // A missing service or an empty answer leaves processes null, and the loop is skipped.
            List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
            if (processes != null) {
                int pid = Process.myPid();
                for (ActivityManager.RunningAppProcessInfo p : processes) {
                    // Matches by process id, since the list covers every running process of the
                    // app.
                    if (p.pid == pid) return p.processName;
                }
            }
        } catch (Throwable t) {
            // unknown: taken as the main process below
        }
        // Reached when no name was found; the package name is the default name of the main
        // process.
        return getPackageName();
    }

    //----------------------------------------------------
    // Errors

    /** True if caught exceptions are to be written to the log through outputException. */
    public boolean shouldOutputException() {
        // Default false; a subclass overrides it to turn the output on.
        return false;
    }

    public void outputException(String msg, Throwable t) {
        // Writes at error level under TAG and does not check shouldOutputException itself.
        Log.e(TAG, String.valueOf(msg), t);
    }

    //----------------------------------------------------

    /**
     * Value built on first get(). A get() made while the value is being built, from inside its own
     * construction, returns null instead of building a second one.
     */
    private abstract static class Lazy<T> {
        /**
         * Stays null until create returns a non-null value; a null result makes the next get()
         * call create again.
         */
        private T mValue;
        private boolean mCreating;

        abstract T create();

        synchronized T get() {
            // mCreating catches reentry from the same thread, which already holds this monitor. If
            // create for policy A asks A's getter, that inner call sees mCreating true and returns
            // null. Another thread blocks on the monitor until the build ends.
            if (mValue == null && !mCreating) {
                mCreating = true;
                try {
                    mValue = create();
                } finally {
                    // Reset in finally, so an exception thrown by create does not leave the holder
                    // stuck returning null; the next get() tries again.
                    mCreating = false;
                }
            }
            return mValue;
        }
    }

    private static class NamedThreadFactory implements ThreadFactory {
        private final String mPrefix;
        /**
         * Starts at 1; it is atomic because the pool may create threads while jobs are submitted
         * from several threads.
         */
        private final AtomicInteger mCount = new AtomicInteger(1);

        NamedThreadFactory(String prefix) {
            mPrefix = prefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, mPrefix + "-" + mCount.getAndIncrement());
            // Daemon threads do not keep the VM alive on their own.
            t.setDaemon(true);
            return t;
        }
    }
}
