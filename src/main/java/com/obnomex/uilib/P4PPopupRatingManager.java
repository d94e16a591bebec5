/*
 * Counts how long the app stays in the foreground and, once stored time thresholds pass, shows a
 * chain of rating dialogs. onApplicationResume reloads the thresholds, resets the stored state
 * when the app version code has risen, and may start a background thread that adds 5 seconds to a
 * persisted running-time counter every 5 seconds and then checks the thresholds. The start popup
 * leads to the rating popup (yes) or the cancel popup (no). The rating popup either opens the
 * store or schedules a reminder, and the cancel popup disables further prompts. SharedPreferences
 * and the static flags mAppIsRunning and mIsDialogActive carry the state between calls and
 * threads, while subclasses supply launchMailFeedbackImpl and may override the hooks and dialog
 * builders.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.p4p.core.App;
import com.obnomex.p4plib.R;

/**
 * Rating manager.
 */
public abstract class P4PPopupRatingManager {

    public static String P4P_PARAM_DISABLED = "P4PRatingDisable";
    public static String P4P_PARAM_SHOW_THRESHOLD = "P4PRatingShow";
    public static String P4P_PARAM_SHOW_REMIND_THRESHOLD = "P4PRatingRemind";
    public static String P4P_PARAM_SHOW_SKIP_THRESHOLD = "P4PRatingSkip";

    protected static final boolean DEBUG = false;
    public static final String TAG = "P4PPopupRatingManager";
    private static final String SP_NAME = "spPopRatingManager";
    /**
     * Milliseconds of foreground time added up since the last reset; every start or rating button
     * press and resetManagerState set it back to 0.
     */
    public static final String SP_RUNNING_TIME = "spTimeRunningStart";
    private static final String SP_SHOW_TIME = "spSowTime";
    private static final String SP_REMIND_TIME = "spRemindTime";
    private static final String SP_SKIP_TIME = "spSkipTime";

    /**
     * A missing value is read as true, so a fresh install is eligible for the first popup; any
     * button on the start popup clears it.
     */
    private static final String SP_NEED_TO_SHOW = "spNeedToShow";
    private static final String SP_NEED_TO_REMIND_AFTER_SKIP = "spNeedToRemindAfterSkip";
    private static final String SP_NEED_TO_REMIND = "spNeedToRemind";
    private static final String SP_RATING_DISABLED = "spRatingDisabled";
    /**
     * Written by setDisabled as the inverse of its flag. checkIfShouldStartRatingThread reads a
     * missing value as false, so the thread does not start until setDisabled has run with a value
     * of 0 or less. The running thread's loop reads a missing value as true.
     */
    private static final String SP_RATING_ACTIVE = "spRatingActive";
    private static final String SP_APP_VERSION = "spAppVersion";

    /**
     * Ten minutes in milliseconds: 1000 * 60 * 10 = 600000.
     */
    private static final int SHOW_THRESHOLD_DEFAULT = 1000 * 60 * 10;
    /**
     * Both the sleep of each loop pass and the amount added to SP_RUNNING_TIME per pass, so the
     * counter measures foreground time in 5-second steps.
     */
    private static final int RATING_THREAD_SLEEP_TIME = 1000 * 5;

    private static final String GP_LINK = "market://details?id=";
    private static final String GP_HTTP_LINK = "http://play.google.com/store/apps/details?id=";
    private static final String KINDLE_LINK = "amzn://apps/android?p=";
    private static final String KINDLE_HTTP_LINK = "http://www.amazon.com/gp/mas/dl/android?p=";

    /**
     * Passed to trackEvent to say which dialog's button was pressed.
     */
    protected enum RatingPopupType {Start, Rating, Cancel}
    /**
     * Passed to additionalRequirementsMet, one value for each of the three show conditions in
     * showRatingDialogIfNecessary.
     */
    public final static int ADDITIONAL_REQUIREMENT_MODE_FIRST_POPUP = 0;
    public final static int ADDITIONAL_REQUIREMENT_MODE_REMIND_POPUP = 1;
    public final static int ADDITIONAL_REQUIREMENT_MODE_REMIND_AFTER_SKIP_POPUP = 2;

    /**
     * When true, the thread keeps adding up time but never checks thresholds; forceConditionCheck
     * and show still work.
     */
    public static boolean DISABLE_STANDARD_RATING_DIALOG_SHOW_CHECK = false;

    protected static P4PPopupRatingManager mInstance;
    /**
     * Static, so they are shared by all instances. Clearing mAppIsRunning ends the counting loop
     * at its next pass. mIsDialogActive stops a second popup from being shown while one is up.
     */
    protected static boolean mAppIsRunning, mIsDialogActive;

    /**
     * Threshold values in milliseconds, compared against SP_RUNNING_TIME and reloaded from
     * preferences on each resume.
     */
    private int SHOW_THRESHOLD = SHOW_THRESHOLD_DEFAULT;
    private int REMIND_THRESHOLD = SHOW_THRESHOLD_DEFAULT;
    private int SKIP_THRESHOLD = SHOW_THRESHOLD_DEFAULT;

    protected Activity mCtx;
    protected SharedPreferences mSp;
    private Thread mRatingThread;
    private long mStartTS, mCloseTS;

    public P4PPopupRatingManager(Activity ctx) {
        mCtx = ctx;
        mSp = mCtx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    public static P4PPopupRatingManager get() {
        return mInstance;
    }

    /**
     * Replaces the singleton and runs onApplicationResume right away, so counting can start
     * without waiting for the next resume; passing null only clears the singleton.
     */
    public static void init(Activity act, P4PPopupRatingManager rm) {
        mInstance = rm;
        if (mInstance != null) mInstance.onApplicationResume(act);
    }

    //////////

    private void checkAppUpdate() {
        if (mSp == null) return;

        // The default of -1 is lower than any real version code, so the first run with an empty
        // store resets the state.
        int savedVersion = mSp.getInt(SP_APP_VERSION, -1);
        int appVersion = App.get().p4pInstanceParams().getAppVersionCode();
        // Only a higher version code resets the state, which re-arms the first popup with the
        // running time at 0; a lower code leaves the state as it is.
        if (savedVersion < appVersion) {
            mSp.edit().putInt(SP_APP_VERSION, appVersion).commit();
            resetManagerState();
        }
    }

    private void closeDialog(final DialogInterface dialog) {
        if (dialog == null) return;
        dialog.dismiss();
    }

    /**
     * Exceptions from the subclass are swallowed so that a failed launch does not escape the click
     * listener.
     */
    private void launchMailFeedback() {
        if (mCtx == null) return;
        try {
            launchMailFeedbackImpl();
        } catch (Exception e) {
        }
    }

    protected abstract void launchMailFeedbackImpl();

    private void launchRateTheApp() {
        try {
            // The market scheme is tried first; if no activity handles it, the web URL below is
            // opened without the extra task flags.
            final Uri marketUri = Uri.parse("market://details?id=" + mCtx.getPackageName());
            final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            try {
                mCtx.startActivity(rateAppIntent);
            } catch (ActivityNotFoundException e) {
                mCtx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + mCtx.getPackageName())));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Re-arms the first popup and clears both reminder flags and the disable flag;
     * SP_RATING_ACTIVE and the stored thresholds are left alone.
     */
    private void resetManagerState() {
        if (mSp == null) return;
        final SharedPreferences.Editor edit = mSp.edit();
        edit.putBoolean(SP_RATING_DISABLED, false);
        edit.putLong(SP_RUNNING_TIME, 0);
        edit.putBoolean(SP_NEED_TO_SHOW, true);
        edit.putBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, false);
        edit.putBoolean(SP_NEED_TO_REMIND, false);
        edit.commit();
    }

    private void restoreManagerState() {
        if (mSp == null) return;
        // Values stored by the threshold setters; each falls back to ten minutes.
        SHOW_THRESHOLD = mSp.getInt(SP_SHOW_TIME, SHOW_THRESHOLD_DEFAULT);
        REMIND_THRESHOLD = mSp.getInt(SP_REMIND_TIME, SHOW_THRESHOLD_DEFAULT);
        SKIP_THRESHOLD = mSp.getInt(SP_SKIP_TIME, SHOW_THRESHOLD_DEFAULT);
    }

    /**
     * Three conditions are tested in order (first popup, remind, remind after skip), each against
     * the same running-time counter, and a later one is tested only when the earlier ones fail.
     * Example: with SHOW_THRESHOLD 600000, 120 passes give exactly 600000, which is not greater,
     * so the start popup appears on pass 121 (605000) if SP_NEED_TO_SHOW is still true.
     */
    private void showRatingDialogIfNecessary() {
        final boolean needToShow = mSp.getBoolean(SP_NEED_TO_SHOW, true);
        final long mDialogShowedSinceLastCheck = mSp.getLong(SP_RUNNING_TIME, 0);

        // A zero or negative show threshold, for example from setShowThresholdTime("0"), blocks
        // all three conditions, not just the first.
        if (SHOW_THRESHOLD <= 0) return;
        if (!mIsDialogActive && needToShow && mDialogShowedSinceLastCheck > SHOW_THRESHOLD && additionalRequirementsMet(ADDITIONAL_REQUIREMENT_MODE_FIRST_POPUP)) {
            // When called from the counting thread, the interrupt targets that same thread, so its
            // next sleep throws and the loop ends through the catch.
            stopRatingThread();
            // All three branches show the same start popup; they differ only in which flag and
            // threshold let them through.
            showStartPopupImpl();
        } else {
            final boolean needToRemind = mSp.getBoolean(SP_NEED_TO_REMIND, false);
            if (!mIsDialogActive && needToRemind && mDialogShowedSinceLastCheck > REMIND_THRESHOLD && additionalRequirementsMet(ADDITIONAL_REQUIREMENT_MODE_REMIND_POPUP)) {
                stopRatingThread();
                showStartPopupImpl();
            } else {
                final boolean needToRemindAfterSkip = mSp.getBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, false);
                if (!mIsDialogActive && needToRemindAfterSkip && mDialogShowedSinceLastCheck > SKIP_THRESHOLD && additionalRequirementsMet(ADDITIONAL_REQUIREMENT_MODE_REMIND_AFTER_SKIP_POPUP)) {
                    stopRatingThread();
                    showStartPopupImpl();
                }
            }
        }
    }

    /**
     * Stopping first keeps at most one counting thread referenced by mRatingThread.
     */
    private void startRatingThread() {
        stopRatingThread();
        try {
            mRatingThread = new Thread(mRatingRunnable);
            mRatingThread.start();
        } catch (Exception e) {
        }
    }

    private void stopRatingThread() {
        if (mRatingThread == null) return;
        try {
            // The interrupt only takes effect at the thread's sleep; clearing the field makes
            // later stop calls return at once.
            mRatingThread.interrupt();
            mRatingThread = null;
        } catch (Exception ignored) { }
    }

    private final Runnable mRatingRunnable = new Runnable() {
        public void run() {
            try {
                while (true) {
                    Thread.sleep(RATING_THREAD_SLEEP_TIME);

                    // The loop ends after a pause or when rating is inactive.
                    if (mSp == null || !mAppIsRunning || !mSp.getBoolean(SP_RATING_ACTIVE, true)) break;

                    // accumulate the app's running time in steps of the sleep interval
                    long runningTime = mSp.getLong(SP_RUNNING_TIME, 0l);
                    runningTime += RATING_THREAD_SLEEP_TIME;

                    final SharedPreferences.Editor edit = mSp.edit();
                    edit.putLong(SP_RUNNING_TIME, runningTime);
                    // commit writes synchronously, so the threshold check below reads the updated
                    // counter.
                    edit.commit();

                    if (!DISABLE_STANDARD_RATING_DIALOG_SHOW_CHECK) showRatingDialogIfNecessary();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * The default returns true for every mode; an override can hold back any of the three popups.
     */
    public boolean additionalRequirementsMet(int mode) {
        return true;
    }

    /**
     * Inactive or disabled wins over any pending flag, and the flags are checked in the same order
     * as in showRatingDialogIfNecessary.
     */
    protected boolean checkIfShouldStartRatingThread() {
        if (!mSp.getBoolean(SP_RATING_ACTIVE, false)) return false;
        if (mSp.getBoolean(SP_RATING_DISABLED, false)) return false;
        if (mSp.getBoolean(SP_NEED_TO_SHOW, true)) return true;
        if (mSp.getBoolean(SP_NEED_TO_REMIND, false)) return true;
        if (mSp.getBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, false)) return true;
        return false;
    }

    /**
     * Both buttons go to mCancelDialogListener. The dialog is not cancelable, so it can only close
     * through a button, which is where mIsDialogActive is cleared.
     */
    protected AlertDialog.Builder createCancelPopupDialog() {
        return new AlertDialog.Builder(mCtx, R.style.AppTheme_Dialog)
                .setTitle(R.string.ratingDialog3Title)
                .setMessage(R.string.ratingDialog3Msg)
                .setPositiveButton(R.string.ratingDialog3Yes, mCancelDialogListener)
                .setNegativeButton(R.string.ratingDialog3No, mCancelDialogListener)
                .setCancelable(false);
    }

    protected AlertDialog.Builder createRatingPopupDialog() {
        return new AlertDialog.Builder(mCtx, R.style.AppTheme_Dialog)
                .setTitle(R.string.ratingDialog2Title)
                .setMessage(R.string.ratingDialog2Msg)
                .setPositiveButton(R.string.ratingDialogRateBtnLabel, mRatingDialogListener)
                .setNegativeButton(R.string.ratingDialogNoBtnLabel, mRatingDialogListener)
                .setNeutralButton(R.string.ratingDialogRemindBtnLabel, mRatingDialogListener)
                .setCancelable(false);
    }

    /**
     * Only positive and negative buttons are set, so the BUTTON_NEUTRAL branch of
     * mStartDialogListener runs only if an override adds a neutral button.
     */
    protected AlertDialog.Builder createStartPopupDialog() {
        return new AlertDialog.Builder(mCtx, R.style.AppTheme_Dialog)
                .setMessage(R.string.ratingDialog1Title)
                .setPositiveButton(R.string.ratingDialog1Yes, mStartDialogListener)
                .setNegativeButton(R.string.ratingDialog1No, mStartDialogListener)
                .setCancelable(false);
    }

    protected final DialogInterface.OnClickListener mStartDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // Any button ends the first-popup stage and zeroes the counter, so later reminders
            // count from this click.
            if (mSp != null) {
                final SharedPreferences.Editor edit = mSp.edit();
                edit.putBoolean(SP_NEED_TO_SHOW, false);
                edit.putLong(SP_RUNNING_TIME, 0);
                edit.commit();
            }

            // Cleared before the next popup is shown, because each show*Impl sets it back to true.
            mIsDialogActive = false;

            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    closeDialog(dialog);
                    // The counting thread was stopped when this popup appeared and is not
                    // restarted on this path or the negative one.
                    showRatingPopupImpl();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    closeDialog(dialog);
                    showCancelPopupImpl();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    // Schedules a remind-after-skip without closing the dialog or restarting the
                    // thread.
                    if (mSp != null) mSp.edit().putBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, true).commit();
                    break;
            }
            trackEvent(RatingPopupType.Start, which);
        }
    };

    protected final DialogInterface.OnClickListener mRatingDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // Any button clears both reminder flags and zeroes the counter, so a later reminder
            // needs the flag set by the chosen button.
            if (mSp != null) {
                final SharedPreferences.Editor edit = mSp.edit();
                edit.putBoolean(SP_NEED_TO_REMIND, false);
                edit.putBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, false);
                edit.putLong(SP_RUNNING_TIME, 0);
                edit.commit();
            }

            mIsDialogActive = false;

            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    closeDialog(dialog);
                    // With the show and remind flags now all false, checkIfShouldStartRatingThread
                    // returns false on later resumes, so no popup returns until resetManagerState
                    // runs.
                    launchRateTheApp();
                    stopRatingThread();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    if (mSp != null) {
                        final SharedPreferences.Editor edit = mSp.edit();
                        // The next prompt waits for SKIP_THRESHOLD of running time, counted from
                        // the counter zeroed above.
                        edit.putBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, true);
                        edit.commit();
                    }
                    closeDialog(dialog);
                    startRatingThread();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    if (mSp != null) {
                        final SharedPreferences.Editor edit = mSp.edit();
                        // The next prompt waits for REMIND_THRESHOLD of running time, counted from
                        // the zeroed counter.
                        edit.putBoolean(SP_NEED_TO_REMIND, true);
                        edit.commit();
                    }
                    closeDialog(dialog);
                    startRatingThread();
                    break;
            }
            trackEvent(RatingPopupType.Rating, which);
        }
    };

    protected final DialogInterface.OnClickListener mCancelDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            mIsDialogActive = false;
            // Either button disables rating, so checkIfShouldStartRatingThread returns false until
            // a version update or setDisabled resets the state.
            if (mSp != null) {
                final SharedPreferences.Editor edit = mSp.edit();
                edit.putBoolean(SP_RATING_DISABLED, true);
                edit.commit();
            }
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    closeDialog(dialog);
                    launchMailFeedback();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    closeDialog(dialog);
                    break;
            }
            trackEvent(RatingPopupType.Cancel, which);
        }
    };

    /////////////////////////

    public void forceConditionCheck() {
        // Runs the check on the caller's thread and ignores
        // DISABLE_STANDARD_RATING_DIALOG_SHOW_CHECK.
        showRatingDialogIfNecessary();
    }

    public void onApplicationPause(Activity ctx) {
        stopRatingThread();
        // Clearing the flag also ends the loop of a thread already past its sleep at its next
        // check.
        mAppIsRunning = false;
    }

    /**
     * Thresholds are restored before the version check, and the version check runs before the
     * start decision, so a reset after an update is seen. A null activity stops early, with the
     * running flag set and no thread started.
     */
    public void onApplicationResume(Activity ctx) {
        mAppIsRunning = true;
        mStartTS = System.currentTimeMillis();
        mCtx = ctx;
        if (mCtx == null) return;
        mSp = mCtx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        restoreManagerState();
        checkAppUpdate();

        if (checkIfShouldStartRatingThread()) {
            startRatingThread();
        }
    }

    public void setDisabled(final String disabledFlag) {
        if (disabledFlag == null || disabledFlag.isEmpty()) return;

        // "1" gives active true, which stores SP_RATING_ACTIVE false and resets the state; "0"
        // stores true. Text that is not a number throws NumberFormatException to the caller.
        final boolean active = Integer.parseInt(disabledFlag) > 0;
        if (mSp != null) mSp.edit().putBoolean(SP_RATING_ACTIVE, !active).commit();

        if (active) {
            resetManagerState();
        }
    }

    public void setRemindThresholdTime(final String remindTime) {
        if (remindTime == null || remindTime.isEmpty()) return;
        // Minutes to milliseconds in int arithmetic: "15" gives 900000. Inputs above 35791 minutes
        // exceed the int range and wrap.
        final int time60sek = Integer.parseInt(remindTime) * 60 * 1000;
        REMIND_THRESHOLD = time60sek;
        if (mSp != null) mSp.edit().putInt(SP_REMIND_TIME, REMIND_THRESHOLD).commit();
    }

    public void setShowThresholdTime(final String showTime) {
        if (showTime == null || showTime.isEmpty()) return;
        final int time60sek = Integer.parseInt(showTime) * 60 * 1000;
        SHOW_THRESHOLD = time60sek;
        if (mSp != null) mSp.edit().putInt(SP_SHOW_TIME, SHOW_THRESHOLD).commit();
    }

    public void setSkipThresholdTime(final String skipTime) {
        if (skipTime == null || skipTime.isEmpty()) return;
        final int time60sek = Integer.parseInt(skipTime) * 60 * 1000;
        SKIP_THRESHOLD = time60sek;
        if (mSp != null) mSp.edit().putInt(SP_SKIP_TIME, SKIP_THRESHOLD).commit();
    }

    /**
     * Shows the start popup whatever the thresholds, flags or mIsDialogActive say.
     */
    public void show() {
        stopRatingThread();
        showStartPopupImpl();
    }

    protected void showCancelPopupImpl() {
        if (mCtx == null || mCtx.isFinishing()) return;
        // The dialog is built on the UI thread, and the catch clears the flag if building or
        // showing it fails.
        mCtx.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    createCancelPopupDialog().create().show();
                } catch (Throwable throwable) {
                    mIsDialogActive = false;
                }
            }
        });
        // Set on the calling thread after the dialog has been posted, which blocks further
        // threshold checks from showing another popup.
        mIsDialogActive = true;
    }

    protected void showRatingPopupImpl() {
        if (mCtx == null || mCtx.isFinishing()) return;

        mCtx.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    createRatingPopupDialog().create().show();
                } catch (Throwable throwable) {
                    mIsDialogActive = false;
                }
            }
        });
        mIsDialogActive = true;
    }

    protected void showStartPopupImpl() {
        if (mCtx == null || mCtx.isFinishing()) return;

        mCtx.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    createStartPopupDialog().create().show();
                } catch (Throwable throwable) {
                    mIsDialogActive = false;
                }
            }
        });
        mIsDialogActive = true;
    }

    /**
     * Returns the activity most recently passed to onApplicationResume.
     */
    protected Activity getActivity() { return mCtx; }
    /**
     * A no-op by default; which is the DialogInterface button constant that was pressed.
     */
    protected void trackEvent(RatingPopupType type, int which) {}
}
