/*
 * Manages where the app keeps its files on external storage. The main storage is built once from
 * the app's external files and cache dirs; the user's choice of primary storage is saved as a path
 * in the default preferences. The static checks post unmounted events, and an
 * ActivityStorageMonitor that has registered for them shows a failover dialog that cannot be
 * cancelled. The options dialog lists every external files dir and hands the old and new storage
 * to PrimaryStorageMigrationLogic. That task asks whether to move, delete or leave the old data,
 * switches the primary storage in the background, falls back to the old one on failure and reports
 * the outcome in a dialog.
 */
package com.obnomex.p4p.policies.storage;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.P4PAsyncTask;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.download.zip.InactiveZipDlManager;
import com.obnomex.p4p.policies.storage.download.zip.ZipDlManager;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FileOp;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class P4PStorageManager {
    /**
     * Created lazily by get() and then shared by all static helpers and dialogs.
     */
    protected static P4PStorageManager mSingleton = null;

    /**
     * Shared across activities so that a failover dialog raised for a second activity can dismiss
     * the one still showing for the first. It is cleared by the dialog's own dismiss listener.
     */
    private static AlertDialog mLastShownStorageUnavailableFailoverDialog;

    /**
     * Posted with null data when the main storage is not mounted.
     */
    public static final String EV_MAIN_STORAGE_UNMOUNTED = "evP4PStorageMainStorageUnmounted";
    /**
     * Posted with null data when the primary storage is not mounted.
     */
    public static final String EV_PRIMARY_STORAGE_UNMOUNTED = "evP4PStoragePrimaryStorageUnmounted";
    /**
     * Posted with the migration logic as data before the primary storage changes.
     */
    public static final String EV_PRIMARY_STORAGE_WILL_CHANGE = "evP4PStoragePrimaryStorageWillChange";
    /**
     * Posted with the new primary storage as data.
     */
    public static final String EV_PRIMARY_STORAGE_CHANGED = "evP4PStoragePrimaryStorageChanged";
    /**
     * Path to primary storage repository.
     */
    public static final String PREF_PRIMARY_STORAGE_PATH = "prefP4PStoragePrimaryStoragePath";

    /**
     * Cached main storage. It is built on the first getMainStorage call and never rebuilt
     * afterwards.
     */
    protected Storage mDefaultStorage;
    /**
     * Primary storage is user selected storage.
     * When not set, default is considered to be primary.
     */
    protected Storage mPrimaryStorage;

    /**
     * App.get() must already return a usable context here, because building the main storage reads
     * its external files and cache dirs.
     */
    protected P4PStorageManager() {
        getMainStorage(false); // to set mDefaultStorage.
    }

    static AlertDialog getLastShownStorageUnavailableFailoverDialog() {
        return mLastShownStorageUnavailableFailoverDialog;
    }

    static void setLastShownStorageUnavailableFailoverDialog(AlertDialog dialog) {
        mLastShownStorageUnavailableFailoverDialog = dialog;
    }

    private Context getContext() {
        return App.get();
    }

    /**
     * Monitors main storage availability.
     * Posts event 'evP4PStorageMainStorageUnmounted' (with null data) when not mounted.
     *
     * @return true when the main storage is not mounted
     */
    public static boolean fireMainStorageNotMounted() {
        // Any state other than MEDIA_MOUNTED counts as unmounted, including
        // MEDIA_MOUNTED_READ_ONLY, so read-only storage also posts the event.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            EV.post(EV_MAIN_STORAGE_UNMOUNTED, null);
            return true;
        }
        return false;
    }

    /**
     * Monitors primary storage availability.
     * Posts event 'evP4PStoragePrimaryStorageUnmounted' (with null data) when not mounted.
     *
     * @return true when the given path is not mounted
     */
    public static boolean firePrimaryStorageNotMounted(File pathToCheck) {
        // Checks the volume that holds the given path rather than the primary external storage, so
        // a removable card can be tested on its own.
        if (!EnvironmentCompat.getStorageState(pathToCheck).equals(Environment.MEDIA_MOUNTED)) {
            EV.post(EV_PRIMARY_STORAGE_UNMOUNTED, null);
            return true;
        }
        return false;
    }

    /**
     * Lazy creation with no locking, so the first call is expected to come from a single thread.
     */
    public static P4PStorageManager get() {
        if (mSingleton == null) mSingleton = new P4PStorageManager();
        return mSingleton;
    }

    /**
     * Get storage available space in bytes.
     *
     * @param path broadly a Storage.rootDir param
     * @return size in bytes, -1 on error
     */
    public static long getAvailFsSize(File path) {
        StatFs stat_fs = null;
        try {
            // StatFs throws for a null path or a path it cannot stat; the catch turns any such
            // failure into -1.
            stat_fs = new StatFs(path.getAbsolutePath());
            // Both factors are longs, so large volumes do not overflow; for example 4096-byte
            // blocks times 1,000,000 free blocks gives 4,096,000,000 bytes.
            return ((long) stat_fs.getBlockSizeLong() * (long) stat_fs.getAvailableBlocksLong());
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Get total storage space in bytes.
     *
     * @param path broadly a Storage.rootDir param
     * @return size in bytes, -1 on error
     */
    public static long getTotalFsSize(File path) {
        StatFs stat_fs = null;
        try {
            stat_fs = new StatFs(path.getAbsolutePath());
            // Uses the total block count instead of the available count, so the result is capacity
            // rather than free space; -1 on the same failures as getAvailFsSize.
            return ((long) stat_fs.getBlockSizeLong() * (long) stat_fs.getBlockCountLong());
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Used by activities that are monitoring Storage availability.
     */
    public static ActivityStorageMonitor createMonitor(Activity activity) {
        return new ActivityStorageMonitor(activity);
    }

    /**
     * Runs basic check - tests the main storage and if primary storage points
     * to different storage, tests it too.
     *
     * @return false on error, when main/primary storage is not accessible
     */
    public static boolean runStorageCheck() {
        // The checkMounted flag is true, so a missing main volume posts EV_MAIN_STORAGE_UNMOUNTED
        // as a side effect before this returns false.
        Storage st = get().getMainStorage(true);
        if (st != null && st.isMounted() && st.isAccessible()) {
            st = get().getPrimaryStorage(true);
            // When no primary path is saved, getPrimaryStorage returns the main storage, so the
            // same object is simply tested twice.
            return st != null && st.isMounted() && st.isAccessible();
        }
        return false;
    }

    /**
     * Runs the dialog with 1 or 2 options: to close the activity,
     * optionaly to change storage.
     * <p>
     * Dialog cannot be canceled, it always calls {@link Activity#finish()} when 'close' button is pressed
     */
    public static void showStorageUnavailableFailoverDialog(final Activity activity,
                                                            final String msgText,
                                                            final String closeBtnText,
                                                            final String changeBtnText) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A dialog already on screen for this same activity is kept, and the call does
                    // nothing. A dialog showing for another activity is dismissed first, so that
                    // at most one tracked failover dialog is visible.
                    if (getLastShownStorageUnavailableFailoverDialog() != null &&
                            getLastShownStorageUnavailableFailoverDialog().isShowing()) {
                        if (getLastShownStorageUnavailableFailoverDialog().getContext()
                                .equals(activity)) {
                            // avoid double running
                            return;
                        }
                        getLastShownStorageUnavailableFailoverDialog().dismiss();
                    }
                } catch (Throwable e) {
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        activity,
                        R.style.AppTheme_Dialog
                );
                // Not cancellable by back or by an outside touch, so the user must either close
                // the activity or change storage.
                builder.setCancelable(false);
                builder.setMessage(msgText);
                builder.setPositiveButton(closeBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                });
                // The change button is added only when a label is passed and the app runs in its
                // main process, so callers pass null to offer the close option alone.
                if (changeBtnText != null && App.get().isInAppMainProcess()) {
                    builder.setNeutralButton(changeBtnText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            P4PStorageManager.get().showStandardStorageOptionsDialog(activity);
                        }
                    });
                }
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dlg) {
                        // The reference is cleared only if it still points at this dialog; a newer
                        // dialog that has already replaced it keeps its slot.
                        if (dlg == getLastShownStorageUnavailableFailoverDialog()) {
                            setLastShownStorageUnavailableFailoverDialog(null);
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                // Recorded after show() so that the next call sees isShowing() as true and can
                // skip or dismiss this dialog.
                setLastShownStorageUnavailableFailoverDialog(dialog);
            }
        });
    }

    /**
     * Prompts the user a standard dialog for choosing primary storage.
     */
    public void showStandardStorageOptionsDialog(final Activity activity) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                activity,
                R.style.AppTheme_Dialog
        );
        // The view reads the current primary storage in its constructor, which becomes the
        // baseline the Apply button is compared with.
        final StdSorageOptionsDialogView optionsView = new StdSorageOptionsDialogView(activity);
        dialogBuilder.setView(optionsView.getView());
        dialogBuilder.setNegativeButton(
                R.string.p4pstorageChooseOptionScreenCancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancelling re-runs the storage check, so if storage is still unavailable
                        // the unmounted events fire again and the failover dialog reappears.
                        P4PStorageManager.runStorageCheck();
                    }
                });
        dialogBuilder.setPositiveButton(
                R.string.p4pstorageChooseOptionScreenApply,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The chosen storage and the current one are read from the view at click
                        // time; initMigration ignores the call if either is null.
                        initMigration(activity, optionsView.mCurrPrimaryStorage,
                                optionsView.mSelectedStorage);
                    }
                });
        dialogBuilder.setTitle(R.string.p4pstorageChooseOptionScreenTitle);
        AlertDialog dialog = dialogBuilder.create();
        // The show listener must be attached before show(), because it captures the Apply button
        // and disables it.
        optionsView.setDialog(dialog);
        // The options are added after the dialog is created but before it is shown, so the radio
        // buttons exist when the dialog first appears.
        optionsView.setStorageOptions(getAvailableFileStorages(false));
        dialog.show();
    }

    /**
     * Lists the app's external file storages, one per external files dir.
     *
     * @param checkMounted if true, will fire EV_MAIN_STORAGE_UNMOUNTED event
     * @return list of available storages
     */
    public Storage[] getAvailableFileStorages(boolean checkMounted) {
        // Cache dirs are fetched in bulk so that each storage can pick the cache dir sitting next
        // to its files dir.
        File[] cacheParentDirs = ContextCompat.getExternalCacheDirs(getContext());
        // Android may return null entries for volumes that are not available, so some Storage
        // objects built below can have a null root.
        File[] availableFilesStores = ContextCompat.getExternalFilesDirs(getContext(), null);
        Storage[] result = new Storage[availableFilesStores.length];
        Storage mainStore = getMainStorage(checkMounted);
        File mainFilesDir = mainStore.getRootDir();
        for (int i = 0; i < availableFilesStores.length; i++) {
            // The entry whose dir equals the main storage root keeps the main display name. Any
            // other entry takes the external card name formatted with its index, so index 2 passes
            // 2 to the string resource.
            String name = (mainFilesDir != null && mainFilesDir.equals(availableFilesStores[i])) ?
                    mainStore.getDisplayedName() :
                    getContext().getString(R.string.p4pstorageExternalSdcardName, i).trim();
            result[i] = new Storage(availableFilesStores[i], name);
            // Each entry looks for the cache dir whose parent matches the parent of its files dir;
            // without a match its cache root stays unset.
            result[i].setupMatchingCacheDir(cacheParentDirs);
        }
        return result;
    }

    /**
     * Returns true when more than one file storage is available.
     */
    public boolean multipleFileStorageOptionsAvailable() {
        Storage[] availableFileStorages = getAvailableFileStorages(false);
        // Counts every external files dir, including entries whose volume is currently missing.
        return availableFileStorages != null && availableFileStorages.length > 1;
    }

    /**
     * Can feturn null when checkMounted flag is set to true and storage is missing.
     *
     * @param checkMounted if true, will fire EV_MAIN_STORAGE_UNMOUNTED event
     * @return null when checkMounted param is set to true and storage is missing
     */
    public Storage getMainStorage(boolean checkMounted) {
        // The mount check runs before the cached value is returned, so each call with checkMounted
        // true posts the event again while storage is missing.
        if (checkMounted) {
            if (fireMainStorageNotMounted()) {
                return null;
            }
        }
        if (mDefaultStorage != null) {
            return mDefaultStorage;
        }
        File filesRootDir = getContext().getExternalFilesDir(null);
        File cacheRootDir = getContext().getExternalCacheDir();
        // The label depends on whether the primary external storage is removable, and it is fixed
        // for the life of the cached object.
        String name = Environment.isExternalStorageRemovable() ?
                getContext().getString(R.string.p4pstorageExternalSdcardName, 0).trim() :
                getContext().getString(R.string.p4pstorageInternalSdcardName);
        // The cache dir is set directly rather than through setupMatchingCacheDir, because here it
        // comes straight from getExternalCacheDir.
        mDefaultStorage = new Storage(filesRootDir, name);
        mDefaultStorage.cacheRootDir = cacheRootDir;
        return mDefaultStorage;
    }

    /**
     * If primary storage is not set, returns main storage.
     * Can feturn null when checkMounted flag is set to true and storage is missing.
     *
     * @param checkMounted if true, will fire the storage unmounted events
     * @return null when checkMounted param is set to true and storage is missing
     */
    public Storage getPrimaryStorage(boolean checkMounted) {
        // A null saved path means the user never chose a storage, and the main storage stands in
        // as primary.
        String path = App.get().getDefaultPreferences()
                .getString(PREF_PRIMARY_STORAGE_PATH, null);
        if (path == null) {
            return getMainStorage(checkMounted);
        } else {
            File filesRootDir = new File(path);
            if (checkMounted) {
                // Checks the saved path itself, so a card that has been removed posts
                // EV_PRIMARY_STORAGE_UNMOUNTED and returns null.
                if (firePrimaryStorageNotMounted(filesRootDir)) {
                    return null;
                }
            }
            // The lookup runs only while nothing is cached; setPrimaryStorage keeps this field in
            // step with the saved path afterwards.
            if (mPrimaryStorage == null) {
                Storage[] availableFileStorages = getAvailableFileStorages(checkMounted);
                for (int i = 0; i < availableFileStorages.length; i++) {
                    Storage s = availableFileStorages[i];
                    if (s != null) {
                        // Only a mounted storage whose root equals the saved path is accepted;
                        // with no match the method returns null even though a path is saved.
                        if (s.isMounted() && s.getRootDir().equals(filesRootDir)) {
                            mPrimaryStorage = s;
                            break;
                        }
                    }
                }
            }
            return mPrimaryStorage;
        }
    }

    /**
     * Holds the most recent migration task; each initMigration call replaces it with a new one.
     */
    protected static PrimaryStorageMigrationLogic mMigrationLogic;

    /**
     * @param old preffered current primary storage
     * @param nw  preffered new primary storage
     */
    public void initMigration(Activity activity, Storage old, Storage nw) {
        if (activity != null && old != null && nw != null) {
            // A fresh task is built for every migration, because an AsyncTask-style task runs only
            // once.
            mMigrationLogic = new PrimaryStorageMigrationLogic();
            mMigrationLogic.initMigration(activity, old, nw);
        }
    }

    /**
     * Checks if the primary storage has less free space than
     * 2.5 times the Issue's PDF size.
     *
     * @return true - there is low space for the issue / false - there is sufficient space or the storage is not accessible
     */
    public boolean insufficientDiskSpace(Issue issue) {
        // Passing true means an unmounted primary storage also posts its event before this returns
        // false.
        Storage ps = getPrimaryStorage(true);
        if (ps != null && ps.isAccessible()) {
            // Adds half the PDF size to the full size, so the estimate is 1.5 times the PDF size.
            long estimate = issue.getPdfSize() + (issue.getPdfSize() >> 1);
            // The total compared is 2.5 times the PDF size. For a 40 MB PDF the check needs more
            // than 100 MB free. If getAvailSize fails and returns -1, any non-negative PDF size
            // counts as insufficient.
            return (estimate + issue.getPdfSize()) > ps.getAvailSize();
        }
        return false;
    }

    /**
     * Sets the primary storage and stores its path in the preferences.
     *
     * @return true on success, false when the storage is null, not mounted or not accessible
     */
    public boolean setPrimaryStorage(Storage s) {
        // A storage that cannot be read and written is rejected without touching the saved path or
        // the cached field.
        if (s != null && s.isMounted() && s.isAccessible()) {
            mPrimaryStorage = s;
            String path = s.getRootDir().getPath();
            // commit() writes synchronously; the migration calls this from its background method,
            // so the disk write stays off the UI thread.
            App.get().getDefaultPreferences().edit().putString(PREF_PRIMARY_STORAGE_PATH, path)
                    .commit();
            return true;
        }
        return false;
    }

    /**
     * Turns the storage events into failover dialogs for one activity. The activity calls onStart
     * and onStop from its own lifecycle, and the weak reference lets that activity be collected
     * while the event bus still holds the monitor.
     */
    public static class ActivityStorageMonitor
            implements EvReceiver {
        protected String mCustomMainMsgText;
        protected String mCustomPrimaryMsgText;
        protected String mCustomCloseBtnText;
        protected String mCustomChangeStorageText;
        protected WeakReference<Activity> mActivity;
        /**
         * Receiver registration is never undone in the shown code, so this flag is what keeps a
         * stopped activity from reacting to events.
         */
        protected boolean mStarted;

        protected ActivityStorageMonitor(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        public void onStart() {
            // Set before registering and before the check, so events posted by runStorageCheck
            // below are already handled by this monitor.
            mStarted = true;
            EV.register(EV_MAIN_STORAGE_UNMOUNTED, this);
            EV.register(EV_PRIMARY_STORAGE_UNMOUNTED, this);
            // The check posts the unmounted events itself when it fails, which opens the failover
            // dialog through uiEvent.
            if (runStorageCheck()) {
                // The zip download manager is started with the primary storage only while it is
                // still the inactive placeholder, so later onStart calls do not start it again.
                if (ZipDlManager.get() instanceof InactiveZipDlManager) {
                    Storage ps = P4PStorageManager.get().getPrimaryStorage(true);
                    ZipDlManager.initWithPrimaryStorage(App.get().getApplicationContext(), ps);
                    AppState s = App.get().getState();
                    if (s != null) {
                        EV.post("evAppInitDone", s);
                    }
                }
                // Storage is usable again, so any failover dialog left over from an earlier
                // failure is closed.
                if (getLastShownStorageUnavailableFailoverDialog() != null) {
                    getLastShownStorageUnavailableFailoverDialog().dismiss();
                }
            } else {
                // On failure the manager is still started with a null storage and app init
                // completion is still posted, so startup does not wait for storage.
                ZipDlManager.initWithPrimaryStorage(App.get().getApplicationContext(), null);
                AppState s = App.get().getState();
                if (s != null) {
                    EV.post("evAppInitDone", s);
                }
            }
        }

        public void onStop() {
            mStarted = false;
        }

        public void setmCustomCloseBtnText(String text) {
            mCustomCloseBtnText = text;
        }

        public void setmCustomChangeStorageText(String text) {
            mCustomChangeStorageText = text;
        }

        public void setmCustomMainMsgText(String mCustomMainMsgText) {
            this.mCustomMainMsgText = mCustomMainMsgText;
        }

        public void setmCustomPrimaryMsgText(String mCustomPrimaryMsgText) {
            this.mCustomPrimaryMsgText = mCustomPrimaryMsgText;
        }

        @Override
        public boolean uiEvent(String event, Object data) {
            // Returning false marks the event as not handled by this receiver while the activity
            // is stopped.
            if (!mStarted) {
                return false;
            }
            if (event.equals(EV_MAIN_STORAGE_UNMOUNTED)) {
                Activity activity = mActivity.get();
                if (activity == null) {
                    return false;
                }
                // The main storage dialog gets no change button, because a missing main volume
                // cannot be fixed by choosing another storage here.
                showStorageUnavailableFailoverDialog(
                        activity,
                        (mCustomMainMsgText == null ?
                                activity.getString(R.string.p4pstorageMainStorageUnmountedCannotUseTheApp) :
                                mCustomMainMsgText),
                        (mCustomCloseBtnText == null ?
                                activity.getString(R.string.p4pstorageUnmountedCloseTheApp) :
                                mCustomCloseBtnText),
                        null // no change storage btn for this dialog
                );
            } else if (event.equals(EV_PRIMARY_STORAGE_UNMOUNTED)) {
                Activity activity = mActivity.get();
                if (activity == null) {
                    return false;
                }
                showStorageUnavailableFailoverDialog(
                        activity,
                        (mCustomPrimaryMsgText == null ?
                                activity.getString(R.string.p4pstoragePrimaryStorageUnmountedCannotUseTheApp) :
                                mCustomPrimaryMsgText),
                        (mCustomCloseBtnText == null ?
                                activity.getString(R.string.p4pstorageUnmountedCloseTheApp) :
                                mCustomCloseBtnText),
                        (mCustomChangeStorageText == null ?
                                activity.getString(R.string.p4pstorageUnmountedChangeStorage) :
                                mCustomChangeStorageText)
                );
            }
            // Reaching this line means mStarted is true, so every handled or unknown event reports
            // true.
            return mStarted;
        }
    }

    /**
     * The positive, negative and neutral buttons of the migration choice dialog map to move,
     * delete and leave in that order.
     */
    static enum MigrationMode {
        LEAVE_OLD_UNTOUCHED,
        MOVE_OLD_TO_NEW,
        DELETE_OLD,
    }

    /**
     * Outcomes of a migration; each one is paired with its own title and message in the result
     * dialog.
     */
    static enum MigrationStatus {
        MOVE_OK,
        DELETE_OK,
        LEAVE_OK,
        NEW_STORAGE_COULD_NOT_BE_SELECTED,
        MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET,
        CANCELED_CLEAN,
        CANCELED_DIRTY,
    }

    /**
     * Runs one primary storage switch. initMigration asks the user for a mode,
     * proceedWithMigration shows progress and starts the background work, and doInBackground saves
     * the new storage and moves or deletes the old data. Progress reaches the dialog through file
     * operation events and publishProgress, and onPostExecute shows the result. Lifecycle
     * callbacks follow the foreground activity, so the dialogs move with it.
     */
    public static class PrimaryStorageMigrationLogic
            extends P4PAsyncTask<MigrationMode, Integer, MigrationStatus>
            implements EvReceiver, Application.ActivityLifecycleCallbacks {
        public static final int INDETERMINATE_PROGRESS = 0;
        public static final int HIDE_PROGRESS = -1;
        public static final int MAX_PROGRESS = 10000;
        /**
         * 10 << 20 is 10,485,760 bytes, kept free on the target after the move.
         */
        private static final long TARGET_STORAGE_SIZE_MARGIN = 10 << 20; // 10 megabytes
        protected long mMigrationDataSize = 0;
        protected int mMigrationFilesCount = 0;
        /**
         * Written in onPostExecute and read by uiEvent on the event thread; once it is set, later
         * file events are ignored.
         */
        protected volatile MigrationStatus mMigrationStatus = null;
        /**
         * Time of the last throttled progress publish, in milliseconds.
         */
        private long mLastProgressUpdate = 0;
        private WeakReference<Activity> mActivity;
        // migration params
        protected Storage mOld;
        protected Storage mNew;
        protected MigrationProgressDialog mProgressDialog;
        protected FileOp mFileOp;
        /**
         * Last decoded file operation event, kept so that it can be replayed when another activity
         * resumes.
         */
        protected FileOp.EventData mFOP;

        /**
         * Cancels the running file operation.
         */
        public void cancelAllChanges() {
            // Synchronised on the task so that concurrent cancel calls do not overlap. If no file
            // operation exists yet, the null dereference is caught and ignored.
            synchronized (this) {
                try {
                    mFileOp.cancel(true);
                } catch (Throwable e) {
                }
            }
        }

        @Override
        protected final MigrationStatus doInBackground(MigrationMode... migrationMode) {
            // Only the first argument is used; proceedWithMigration passes exactly one mode.
            final MigrationMode mode = migrationMode[0];
            // The new storage is saved before any data moves. Files are therefore resolved against
            // the new root from now on, and the failure cases below restore the old one.
            if (!P4PStorageManager.get().setPrimaryStorage(mNew)) {
                return MigrationStatus.NEW_STORAGE_COULD_NOT_BE_SELECTED;
            }
            final MigrationStatus reported = p4pStorageRunPrimaryStorageDataMigration(
                    mOld,
                    mNew,
                    mode);
            // Success statuses start the zip downloads on the new downloads dir and announce the
            // change; cancellation and low-space statuses put the old storage back.
            // NEW_STORAGE_COULD_NOT_BE_SELECTED never reaches this switch.
            switch (reported) {
                case MOVE_OK:
                case DELETE_OK:
                case LEAVE_OK:
                    // Re-initialises zip downloads under the new root, because
                    // proceedWithMigration stopped all running tasks.
                    ZipDlManager.init(
                            App.get().getApplicationContext(),
                            App.get().getStoragePolicy().getBaseDownloadsDir(mNew.getRootDir()));
                    EV.post(EV_PRIMARY_STORAGE_CHANGED, mNew);
                    break;
                case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET:
                case CANCELED_CLEAN:
                case CANCELED_DIRTY:
                    P4PStorageManager.get().setPrimaryStorage(mOld);
                    break;
                default:
                    break;
            }
            return reported;
        }

        protected Activity getActivity() {
            return mActivity.get();
        }

        protected String getFormattedMsg(int msgRes) {
            return getFormattedMsg(App.get().getString(msgRes));
        }

        protected String getFormattedMsg(String msg) {
            // The message resources can refer, in this order, to the old name, the new name, the
            // data size and the file count. Size and count stay 0 until a stat has run, so LEAVE
            // messages see 0.
            return String.format(msg,
                    mOld.getDisplayedName(),
                    mNew.getDisplayedName(),
                    TextUtils.formatSizeSmart(mMigrationDataSize),
                    mMigrationFilesCount
            );
        }

        protected void initMigration(Activity activity, Storage o, Storage n) {
            mOld = o;
            mNew = n;
            mActivity = new WeakReference<Activity>(activity);
            // Registered so that the dialogs can follow whichever activity comes to the foreground
            // during the migration; onPostExecute unregisters it.
            App.get().registerActivityLifecycleCallbacks(this);
            // This only starts the mode prompt; the background work begins after the user picks a
            // mode.
            p4pStorageOnInitPrimaryStorageMigration(mOld, mNew);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // The newest resumed activity becomes the host for the dialogs and progress updates.
            mActivity = new WeakReference<Activity>(activity);
            if (mFOP != null) {
                // dispatch the last status data again
                Object[] d = mFOP.data;
                // Clearing the saved data makes uiEvent build a fresh EventData from the replayed
                // array, so the resumed screen gets the last status again.
                mFOP = null;
                uiEvent("eventFileCopyStatuUpdate", d);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Only the tracked activity matters. Its progress dialog is closed and the reference
            // cleared, so uiEvent skips UI updates until another activity resumes.
            if (activity == mActivity.get()) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismissDialog();
                }
                mActivity.clear();
            }
        }

        @Override
        protected void onPostExecute(MigrationStatus p) {
            // Unregistered before the result is shown; the migration is over, so later activity
            // changes no longer matter.
            App.get().unregisterActivityLifecycleCallbacks(this);
            mMigrationStatus = p;
            p4pStorageOnPrimaryStorageMigrationDone(mOld, mNew, mMigrationStatus);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Special values arrive alone, while real progress arrives with a second value as the
            // maximum. That is why the special cases are checked before values[1] is read.
            int progress = values[0];
            try {
                // Thrown errors are swallowed, for example when no progress dialog exists because
                // the mode was LEAVE or the activity was gone.
                if (progress == HIDE_PROGRESS) {
                    mProgressDialog.hideProgressBar();
                } else if (progress == INDETERMINATE_PROGRESS) {
                    mProgressDialog.setIndeterminate();
                } else {
                    int max = values[1];
                    mProgressDialog.setProgress(progress, max);
                }
            } catch (Throwable e) {
            }
        }

        /**
         * Inits a custom dialog informing the user about what is happening
         * and asking 3 options:
         * - simply leave old data untouched
         * - move them to the new store
         * - delete them
         *
         * @param old current primary store
         * @param nw  new expected primary store
         */
        public void p4pStorageOnInitPrimaryStorageMigration(final Storage old, final Storage nw) {
            // When the old storage is missing or unmounted there is nothing to move or delete, so
            // the prompt is skipped and leave mode runs straight away.
            if (old == null || !old.isMounted()) {
                // nothing to migrate
                proceedWithMigration(MigrationMode.LEAVE_OLD_UNTOUCHED);
            } else {
                // The prompt is posted to the main looper because this may be called off the UI
                // thread, and dialogs must be built there.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                                R.style.AppTheme_Dialog);
                        builder.setTitle(App.get()
                                .getString(R.string.p4pstorageChooseMigrationMode));
                        builder.setMessage(Html.fromHtml(
                                String.format(App.get()
                                                .getString(
                                                        R.string.p4pstorageChooseMigrationModeDescription),
                                        old.getDisplayedName(),
                                        nw.getDisplayedName()))
                        );
                        // The prompt has no cancel path of its own; each of its three buttons
                        // starts a migration.
                        builder.setPositiveButton(
                                getActivity().getString(
                                        R.string.p4pstorageMigrationMoveDataOpt),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        proceedWithMigration(
                                                MigrationMode.MOVE_OLD_TO_NEW);
                                        dialog.dismiss();
                                    }
                                });
                        builder.setNegativeButton(
                                getActivity().getString(
                                        R.string.p4pstorageMigrationDeleteDataOpt),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        proceedWithMigration(MigrationMode.DELETE_OLD);
                                        dialog.dismiss();
                                    }
                                });
                        builder.setNeutralButton(
                                getActivity().getString(
                                        R.string.p4pstorageMigrationLeaveDataOpt),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        proceedWithMigration(
                                                MigrationMode.LEAVE_OLD_UNTOUCHED);
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            }
        }

        /**
         * Notifies about the migration task is done. Uses a custom dialog to inform the user.
         */
        public void p4pStorageOnPrimaryStorageMigrationDone(final Storage old, final Storage nw, final MigrationStatus r) {
            // With no foreground activity the result dialog and the init-done event are both
            // skipped.
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is closed before the result dialog is built, so only the
                    // outcome stays on screen.
                    if (mProgressDialog != null) {
                        mProgressDialog.dismissDialog();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                            R.style.AppTheme_Dialog);
                    builder.setCancelable(false);
                    // Each of the seven statuses sets its own title and message; all of them use a
                    // plain Ok button with no action.
                    switch (r) {
                        case LEAVE_OK:
                            builder.setTitle(R.string.p4pstorageSuccessDialogTitle);
                            builder.setMessage(getFormattedMsg(R.string.p4pstorageMigrationLEAVE_OK));
                            builder.setPositiveButton("Ok", null);
                            break;
                        case MOVE_OK:
                            builder.setTitle(R.string.p4pstorageSuccessDialogTitle);
                            builder.setMessage(getFormattedMsg(R.string.p4pstorageMigrationMOVE_OK));
                            builder.setPositiveButton("Ok", null);
                            break;
                        case DELETE_OK:
                            builder.setTitle(R.string.p4pstorageSuccessDialogTitle);
                            builder.setMessage(getFormattedMsg(R.string.p4pstorageMigrationDELETE_OK));
                            builder.setPositiveButton("Ok", null);
                            break;
                        case NEW_STORAGE_COULD_NOT_BE_SELECTED:
                            builder.setTitle(R.string.p4pstorageMigrationFailedDialogTitle);
                            builder.setMessage(
                                    getFormattedMsg(R.string.p4pstorageMigrationNEW_STORAGE_COULD_NOT_BE_SELECTED));
                            builder.setPositiveButton("Ok", null);
                            break;
                        case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET:
                            builder.setTitle(R.string.p4pstorageMigrationFailedDialogTitle);
                            builder.setMessage(
                                    getFormattedMsg(R.string.p4pstorageMigrationMOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET));
                            builder.setPositiveButton("Ok", null);
                            break;
                        case CANCELED_CLEAN:
                            builder.setTitle(R.string.p4pstorageCanceledDialogTitle);
                            builder.setMessage(getFormattedMsg(R.string.p4pstorageMigrationCANCELED_CLEAN));
                            builder.setPositiveButton("Ok", null);
                            break;
                        case CANCELED_DIRTY:
                            builder.setTitle(R.string.p4pstorageCanceledDialogTitle);
                            builder.setMessage(getFormattedMsg(R.string.p4pstorageMigrationCANCELED_DIRTY));
                            builder.setPositiveButton("Ok",
                                    null);
                            break;
                    }
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            });
            // Posted from the caller's thread after queueing the dialog, possibly with a null
            // state; onStart, by contrast, checks for null first.
            AppState s = App.get().getState();
            EV.post("evAppInitDone", s);
        }

        /**
         * Does the storage migration.
         */
        public MigrationStatus p4pStorageRunPrimaryStorageDataMigration(
                Storage old,
                Storage nw,
                MigrationMode mode) {
            // LEAVE_OLD_UNTOUCHED matches no case and falls to the final LEAVE_OK return without
            // touching any files.
            switch (mode) {
                case MOVE_OLD_TO_NEW:
                    updateProgress(INDETERMINATE_PROGRESS, 0);
                    updateProgressMessage(getFormattedMsg(R.string.p4pstorageMigrationStepPrepare));
                    File s = App.get().getStoragePolicy().getBaseDownloadsDir(old.getRootDir());
                    File d = App.get().getStoragePolicy().getBaseDownloadsDir(nw.getRootDir());
                    // The target downloads dir is created before the move so that the file
                    // operation has an existing destination.
                    d.mkdirs();
                    mFileOp = FileOp.createMove(s, d);
                    // The receiver is registered before the stat runs, so the stat's own progress
                    // events already reach uiEvent.
                    EV.register("eventFileCopyStatuUpdate", this);
                    // Free space on the target minus the 10 MB margin; with 500 MB free, up to
                    // about 490 MB of source data can move. A failed size read gives -1 minus the
                    // margin, which blocks the move.
                    long targetSizeRequired = mNew.getAvailSize() - TARGET_STORAGE_SIZE_MARGIN;
                    // The stat pass fills in the total size and count used for the space check and
                    // for the messages.
                    boolean statSuccess = mFileOp.runStat();
                    mMigrationDataSize = mFileOp.getTotalSrcSize();
                    mMigrationFilesCount = mFileOp.getTotalCount();
                    // A stat that failed because the user cancelled is reported as a cancellation,
                    // not as a space problem.
                    if (!statSuccess && mFileOp.isCanceled()) {
                        if (mFileOp.getState() == FileOp.STATE.CANCELED) {
                            return MigrationStatus.CANCELED_CLEAN;
                        } else if (mFileOp.getState() == FileOp.STATE.CANCELED_DIRTY) {
                            return MigrationStatus.CANCELED_DIRTY;
                        }
                    }
                    // Any other stat failure is also reported as low space on the target.
                    if (!statSuccess || targetSizeRequired < mFileOp.getTotalSrcSize()) {
                        return MigrationStatus.MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;
                    } else {
                        // A move can be cancelled at any depth, so an interrupted move can end in
                        // the CANCELED_DIRTY state.
                        mFileOp.setCancelTopLevelOnly(false);
                        boolean runSuccess = mFileOp.runOp();
                        if (!runSuccess) {
                            if (mFileOp.getState() == FileOp.STATE.CANCELED) {
                                return MigrationStatus.CANCELED_CLEAN;
                            } else if (mFileOp.getState() == FileOp.STATE.CANCELED_DIRTY) {
                                return MigrationStatus.CANCELED_DIRTY;
                            }
                            // A run that fails without a cancel state is reported as low space on
                            // the target.
                            return MigrationStatus.MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;
                        } else {
                            return MigrationStatus.MOVE_OK;
                        }
                    }
                case DELETE_OLD:
                    updateProgress(INDETERMINATE_PROGRESS, 0);
                    updateProgressMessage(getFormattedMsg(R.string.p4pstorageMigrationStepPrepare));
                    File p = App.get().getStoragePolicy().getBaseDownloadsDir(old.getRootDir());
                    // Deletes the whole downloads dir under the old root; the new storage is left
                    // as it is.
                    mFileOp = FileOp.createDelete(p);
                    EV.register("eventFileCopyStatuUpdate", this);
                    boolean statSuccess2 = mFileOp.runStat();
                    if (!statSuccess2 && mFileOp.isCanceled()) {
                        if (mFileOp.getState() == FileOp.STATE.CANCELED) {
                            return MigrationStatus.CANCELED_CLEAN;
                        } else if (mFileOp.getState() == FileOp.STATE.CANCELED_DIRTY) {
                            return MigrationStatus.CANCELED_DIRTY;
                        }
                    }
                    mMigrationDataSize = mFileOp.getTotalSrcSize();
                    mMigrationFilesCount = mFileOp.getTotalCount();
                    // A delete can only be cancelled at the top level.
                    mFileOp.setCancelTopLevelOnly(true);
                    boolean runSuccess = mFileOp.runOp();
                    if (runSuccess) {
                        return MigrationStatus.DELETE_OK;
                    }
                    if (mFileOp.getState() == FileOp.STATE.CANCELED) {
                        return MigrationStatus.CANCELED_CLEAN;
                    } else if (mFileOp.getState() == FileOp.STATE.CANCELED_DIRTY) {
                        return MigrationStatus.CANCELED_DIRTY;
                    }
                    // A delete that fails without being cancelled falls through and is reported as
                    // LEAVE_OK.
                    break;
            }
            return MigrationStatus.LEAVE_OK;
        }

        /**
         * Publishes the migration progress, throttled to one update per 50 ms.
         *
         * @param progress value of 0 and below used to mark special cases - use INDETERMINATE_PROGRESS to
         *                 indicate indeterminate progress, or HIDE_PROGRESS to hide the progress bar completely.
         *                 Special cases are not throttled.
         */
        private void updateProgress(int progress, int indeterminateProgress) {
            // Special values are always published at once, with one argument only.
            // onProgressUpdate relies on this when it skips values[1].
            if (progress == INDETERMINATE_PROGRESS || progress == HIDE_PROGRESS) {
                publishProgress(progress);
            } else {
                long now = System.currentTimeMillis();
                // Normal updates go out at most once every 50 ms; calls in between are dropped and
                // not queued.
                if ((now - mLastProgressUpdate) > 50)
                {
                    publishProgress(progress, indeterminateProgress);
                    mLastProgressUpdate = now;
                }
            }
        }

        /**
         * Only updates the Description of the progress bar.
         */
        private void updateProgressMessage(final String msg) {
            // Without an activity the text change is skipped, since the dialog is tied to an
            // activity that is no longer shown.
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.setDescription(msg);
                }
            });
        }

        /**
         * Starts the migration: shows the progress dialog when data is moved or deleted,
         * stops running tasks and runs the migration on the zip download executor.
         */
        protected void proceedWithMigration(MigrationMode mode) {
            switch (mode) {
                case DELETE_OLD:
                    setupProgressDialog(getFormattedMsg(R.string.p4pstorageMigrationStepPrepare),
                            true);
                    break;
                case MOVE_OLD_TO_NEW:
                    setupProgressDialog(getFormattedMsg(R.string.p4pstorageMigrationStepPrepare),
                            true);
                    break;
                case LEAVE_OLD_UNTOUCHED:
                    break;
            }
            // PDF tasks and zip downloads are stopped before the task runs, so nothing writes
            // under the old root while it changes.
            PdfPPDService.requestCancelAllTasks(App.get());
            ZipDlManager.get().stopAllTasks();
            // Listeners receive this task as the event data, so they can inspect it or cancel it.
            EV.post(P4PStorageManager.EV_PRIMARY_STORAGE_WILL_CHANGE, this);
            // Runs doInBackground on the zip download executor with the chosen mode as its only
            // argument.
            executeOnZipDownloadExecutor(mode);
        }

        /**
         * Initializes and creates the progress dialog for this migration event.
         *
         * @param desc       String description
         * @param cancelable boolean flag for the cancelable posibility of this proccess.
         */
        protected void setupProgressDialog(final String desc, final boolean cancelable) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // The dialog is created on the UI thread, so mProgressDialog is assigned some time
            // after this method returns, not at once.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog = new MigrationProgressDialog(
                            PrimaryStorageMigrationLogic.this,
                            desc,
                            cancelable);
                    mProgressDialog.show();
                }
            });
        }

        @Override
        public boolean uiEvent(String event, Object data) {
            if (event.equals("eventFileCopyStatuUpdate")) {
                // Events that arrive after onPostExecute are not handled and return false.
                if (mMigrationStatus != null) {
                    // migration already finished
                    return false;
                }
                // No activity to draw on, but the event is still treated as handled so the
                // operation carries on.
                if (mActivity.get() == null) {
                    // no activity to show the progress in
                    return true;
                }
                // The first event creates the decoder; later events reuse it through decode().
                if (mFOP == null) {
                    mFOP = new FileOp.EventData((Object[]) data);
                }
                // decode() returns false for data it cannot use, and such events fall through to
                // return false.
                if (mFOP.decode((Object[]) data)) {
                    // cases are the ordinals of FileOp.STATE
                    switch (mFOP.state.ordinal()) {
                        case 1:
                            // update ui
                            mProgressDialog.show();
                            if (mFOP.stateChanged) {
                                updateProgressMessage(
                                        getFormattedMsg(R.string.p4pstorageMigrationStepCopyingFiles));
                            }
                            mProgressDialog.updateFilesText(mFOP.filesCopied, mFOP.totalFiles);
                            // Byte counts are shifted down by 10 to kilobytes so that they fit an
                            // int; for example 3 GiB, which is 3,221,225,472 bytes, becomes
                            // 3,145,728.
                            mProgressDialog.setProgress((int) (mFOP.sizeProcessed >> 10),
                                    (int) (mFOP.totalSize >> 10));
                            return true;
                        case 0:
                            mProgressDialog.show();
                            if (mFOP.stateChanged) {
                                mProgressDialog.setIndeterminate();
                            }
                            mProgressDialog.updateFilesText((int) mFOP.totalSize, mFOP.totalFiles);
                            return true;
                        case 2:
                            mProgressDialog.show();
                            // The cancel button is enabled only while a delete is running; during
                            // this phase of a move it is disabled.
                            if (mFOP.stateChanged) {
                                updateProgressMessage(
                                        getFormattedMsg(R.string.p4pstorageMigrationStepDelete));
                                // can cancel ?
                                mProgressDialog.setPositiveButtonEnabled(
                                        mFOP.fileOp.getType() == FileOp.TYPE.DELETE);
                            }
                            mProgressDialog.updateFilesText(mFOP.filesCopied, mFOP.totalFiles);
                            mProgressDialog.setProgress((int) (mFOP.sizeProcessed >> 10),
                                    (int) (mFOP.totalSize >> 10));
                            return true;
                        case 4:
                            if (mFOP.stateChanged) {
                                setupProgressDialog(getFormattedMsg(
                                                R.string.p4pstorageMigrationStepCopyingFiles),
                                        false);
                            }
                            // In this state the count shown is the files not yet processed, out of
                            // the total.
                            mProgressDialog.updateFilesText(mFOP.totalFiles - mFOP.filesCopied,
                                    mFOP.totalFiles);
                            mProgressDialog.setProgress(mFOP.totalFiles - mFOP.filesCopied,
                                    mFOP.totalFiles);
                            return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Wraps the migration progress AlertDialog. It is built in the constructor but shown only by
     * show(), and its single button cancels the running file operation.
     */
    static class MigrationProgressDialog
            implements DialogInterface.OnClickListener, DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
        protected PrimaryStorageMigrationLogic migrationLogic;
        protected TextView filesView;
        protected TextView descriptionView;
        protected String description;
        protected ProgressBar progressBar;
        protected Button positiveButton;
        protected AlertDialog dialog;
        protected boolean cancellable;

        protected MigrationProgressDialog(PrimaryStorageMigrationLogic logic,
                                          String desc,
                                          boolean cancellable) {
            migrationLogic = logic;
            description = desc;
            this.cancellable = cancellable;
            // Built against the activity that is current at this moment, through
            // migrationLogic.getActivity().
            createDialog();
            // dialog is not shown now
        }

        /**
         * Triggers the hard dismiss of the Progressbar Dialog.
         */
        public void dismissDialog() {
            // Safe to call repeatedly; a dialog that is not showing is left alone.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * Hides the Progressbar.
         */
        public void hideProgressBar() {
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Creates and sets the Progressbar Dialog up.
         */
        protected void createDialog() {
            // The inflated layout must contain the description, progress and files views; their
            // lookups below are not null-checked.
            LayoutInflater inflater = LayoutInflater.from(migrationLogic.getActivity());
            View v = inflater.inflate(R.layout.p4pstorage_migration_progress_dialog,
                    new FrameLayout(migrationLogic.getActivity()), false);
            descriptionView = (TextView) v.findViewById(R.id.p4pstorageMigrationDialogDescription);
            descriptionView.setText(description);
            progressBar = (ProgressBar) v.findViewById(R.id.p4pstorageMigrationDialogProgress);
            filesView = (TextView) v.findViewById(R.id.p4pstorageMigrationDialogFiles);
            AlertDialog.Builder builder = new AlertDialog.Builder(migrationLogic.getActivity(),
                    R.style.AppTheme_Dialog);
            builder.setView(v);
            builder.setTitle(R.string.p4pstorageMigrationScreenTitle);
            builder.setCancelable(false);
            // Without the cancel option the dialog has no button at all, and positiveButton stays
            // null after it is shown.
            if (cancellable) {
                builder.setPositiveButton(R.string.p4pstorageMigrationCancelOpt, this);
            }
            builder.setOnDismissListener(this);
            dialog = builder.create();
            dialog.setOnShowListener(this);
            dialog.setCanceledOnTouchOutside(false);
        }

        /**
         * Enables/disables the cancel option.
         */
        public void setPositiveButtonEnabled(boolean enabled) {
            positiveButton.setEnabled(enabled);
        }

        /**
         * Updates the files counter text.
         */
        public void updateFilesText(int filesCopied, int totalFiles) {
            filesView.setText(filesView.getContext()
                    .getString(R.string.p4pstorageMigrationProgressFile, filesCopied, totalFiles));
        }

        /**
         * Sets the description text of the ProgressDialog.
         */
        public void setDescription(String desc) {
            descriptionView.setText(desc);
        }

        /**
         * Sets the progress bar's value.
         */
        public void setProgress(int position, int total) {
            // The maximum is set before the position, because ProgressBar clamps the progress to
            // its current maximum.
            progressBar.setMax(total);
            progressBar.setProgress(position);
            // Any earlier indeterminate mode is switched off, and the bar is made visible again if
            // it was hidden.
            progressBar.setIndeterminate(false);
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Creates a new dialog and shows it (if not shown already).
         */
        public void show() {
            // show() can be called on every event; a dialog that is already showing is not shown
            // again.
            if (dialog != null) {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            } else {
                createDialog();
                dialog.show();
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button exists, and it cancels the migration's file operation.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                migrationLogic.cancelAllChanges();
            }
        }

        @Override
        public void onShow(DialogInterface dialog) {
            // AlertDialog creates its buttons only when shown, so the cancel button reference is
            // captured here and not in createDialog.
            positiveButton = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
        }

        /**
         * Shows the progress bar in indeterminate mode.
         */
        public void setIndeterminate() {
            progressBar.setIndeterminate(true);
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * This class responds for viewing different storage options for primary storage and selecting
     * new primary storage.
     * Triggers the migration to a new primary storage through {@link P4PStorageManager#initMigration(Activity,
     * Storage, Storage)}.
     * <p>
     * {@link P4PStorageManager#setPrimaryStorage(Storage)}} is not called in this view!!!
     */
    public class StdSorageOptionsDialogView
            implements DialogInterface.OnShowListener, RadioGroup.OnCheckedChangeListener {
        protected View mView;
        protected RadioGroup mRadioGroup;
        protected Storage mCurrPrimaryStorage;
        protected Storage mSelectedStorage;
        protected Context mCtx;
        protected AlertDialog mDialog;
        protected Button mApplyButton;

        public StdSorageOptionsDialogView(Context context) {
            mCtx = context;
            LayoutInflater inflater = LayoutInflater.from(mCtx);
            mView = inflater.inflate(R.layout.p4pstorage_manager_options_dialog,
                    new FrameLayout(mCtx), false);
            mView.setTag(this);
            mRadioGroup = (RadioGroup) mView.findViewById(R.id.p4pstorageDialogRadioGroup);
            // Both start as the current primary storage, so the selection counts as unchanged
            // until the user picks another entry.
            mSelectedStorage =
            mCurrPrimaryStorage = P4PStorageManager.this.getPrimaryStorage(false);
        }

        /**
         * Getter for the UI of the options screen/popup frame.
         */
        public View getView() {
            return mView;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
            RadioButton b = null;
            // Every child is cast to RadioButton, and the tag of the checked one becomes the
            // selection.
            for (int i = 0; i < group.getChildCount(); i++) {
                b = (RadioButton) group.getChildAt(i);
                if (b.isChecked()) {
                    mSelectedStorage = (Storage) b.getTag();
                }
            }
            // Storage equality compares root dirs, so picking the active storage again keeps Apply
            // disabled.
            if (mCurrPrimaryStorage != null && mCurrPrimaryStorage.equals(mSelectedStorage)) {
                mApplyButton.setEnabled(false);
            } else {
                mApplyButton.setEnabled(true);
            }
        }

        @Override
        public void onShow(DialogInterface dialog) {
            // Apply starts disabled each time the dialog is shown, until a different storage is
            // picked.
            mApplyButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            mApplyButton.setEnabled(false);
        }

        protected void setDialog(AlertDialog dialog) {
            mDialog = dialog;
            // Replaces any show listener set earlier on the dialog.
            mDialog.setOnShowListener(this);
        }

        /**
         * Sets the array of possible storage options available.
         */
        public void setStorageOptions(Storage[] options) {
            AppCompatRadioButton o = null;
            StringBuilder sb = new StringBuilder();
            Storage s;
            for (int i = 0; i < options.length; i++) {
                s = options[i];
                // The builder is reused for each option and emptied at the start of every pass.
                sb.setLength(0);
                sb.trimToSize();
                sb.append(s.getDisplayedName());
                o = new AppCompatRadioButton(mCtx);
                // Usable entries show name, total and free space, and the current primary gets an
                // ACTIVE mark; unusable ones are disabled and marked NOT MOUNTED.
                if (s.isMounted() && s.isAccessible()) {
                    sb.append(" ( ");
                    sb.append(TextUtils.formatSizeSmart(s.getTotalSize()));
                    sb.append(" total / ");
                    sb.append(TextUtils.formatSizeSmart(s.getAvailSize()));
                    sb.append(" free )");
                    if (s.equals(mCurrPrimaryStorage)) {
                        sb.append(" - ACTIVE");
                    }
                    o.setEnabled(true);
                } else {
                    sb.append(" ( NOT MOUNTED )");
                    o.setEnabled(false);
                }
                o.setTag(s);
                o.setText(sb.toString());
                mRadioGroup.addView(o);
                // The radio for the current primary storage is checked, so the dialog opens
                // showing the active choice.
                if (s.isPrimary()) {
                    o.setChecked(true);
                }
            }
            // The listener is attached after the loop, so the initial check above does not call
            // onCheckedChanged before the Apply button has been captured.
            mRadioGroup.setOnCheckedChangeListener(this);
        }
    }

    /**
     * One storage location: a files root dir, a matching cache dir and a display name. Equality
     * and hash are based on the root dir only.
     */
    public class Storage {
        File rootDir;
        File cacheRootDir;
        String displayedName;

        protected Storage(File root, String displayedName) {
            rootDir = root;
            this.displayedName = displayedName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Storage storage = (Storage) o;
            // Two storages are equal only when both roots are non-null and equal; a null root
            // never equals another storage unless it is the same object.
            return rootDir != null ? rootDir.equals(
                    storage.rootDir) : storage.rootDir == null && false;
        }

        /**
         * Get available storage space of this storage.
         *
         * @return size in bytes, -1 on error
         * @see #getAvailFsSize(File)
         */
        public long getAvailSize() {
            return getAvailFsSize(rootDir);
        }

        public File getCacheRootDir() {
            return cacheRootDir;
        }

        public String getDisplayedName() {
            return displayedName;
        }

        public File getRootDir() {
            return rootDir;
        }

        /**
         * Get total storage space of this storage.
         *
         * @return size in bytes, -1 on error
         * @see #getTotalFsSize(File)
         */
        public long getTotalSize() {
            return getTotalFsSize(rootDir);
        }

        @Override
        public int hashCode() {
            // Matches equals by hashing only the root dir, so storages with the same root land in
            // the same bucket.
            return rootDir != null ? rootDir.hashCode() : 0;
        }

        /**
         * Checks if this storage can be read and written.
         */
        public boolean isAccessible() {
            if (rootDir == null) {
                return false;
            }
            // Read and write permission are both required; a dir that is only readable is reported
            // as inaccessible.
            return rootDir.canRead() && rootDir.canWrite();
        }

        public boolean isMounted() {
            // Asks for the state of the volume holding the root dir; a null root counts as not
            // mounted.
            return rootDir == null ? false :
                    EnvironmentCompat.getStorageState(rootDir).equals(Environment.MEDIA_MOUNTED);
        }

        public boolean isPrimary() {
            // Reads the current primary storage without the mount check, so it posts no events.
            return this.equals(getPrimaryStorage(false));
        }

        public void setupMatchingCacheDir(File[] cacheParentDirs) {
            // For example a files dir under the app's Android/data folder has that app folder as
            // its parent, and the cache dir sharing that parent is chosen.
            File filesRootParent = rootDir == null ? null : rootDir.getParentFile();
            if (filesRootParent == null) {
                // A root with no parent falls back to the main storage's cache dir.
                cacheRootDir = getMainStorage(false).getCacheRootDir();
                return;
            }
            // The first cache dir whose parent matches wins; null entries are skipped, and with no
            // match cacheRootDir keeps its previous value.
            for (int i = 0; i < cacheParentDirs.length; i++) {
                File cacheParent = cacheParentDirs[i];
                if (cacheParent != null && cacheParent.getParentFile() != null &&
                        cacheParent.getParentFile().equals(filesRootParent)) {
                    cacheRootDir = cacheParent;
                    return;
                }
            }
        }
    }
}
