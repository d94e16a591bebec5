package com.obnomex.uilib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.p4p.core.App;
import com.obnomex.p4plib.R;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class NotificationSettingsDialogFragment extends DialogFragment {

    public static final String TAG = NotificationSettingsDialogFragment.class.getSimpleName();

    private static final boolean TEST_MODE = false;
    private static final boolean DEBUG_MODE = false;

    private static final String SP_NAME = "sp_store_push_permission_dialog_store";
    private static final String SP_PARAM_WAS_SHOWN = "sp_param_was_shown";
    private static final String SP_PARAM_REMIND_TS = "sp_param_remind_ts";
    private static final String SP_PARAM_IS_DEFAULT_CHANNEL_CREATED = "sp_param_is_default_channel_created";

    private static final long REMIND_NOT_SET = -1;
    private static final int DEFAULT_REMIND_TIME = 7; //days

    private static int sRemindTime = DEFAULT_REMIND_TIME; //days

    private final NotificationManagerCompat mNotificationManager;
    private final SharedPreferences mSharedPreferences;

    private static NotificationSettingsDialogFragment sInstance;

    /**
     * The state comes from the application object rather than fragment arguments, so a fragment
     * recreated by the system gets the same preferences.
     */
    public NotificationSettingsDialogFragment() {
        mNotificationManager = NotificationManagerCompat.from(App.get());
        mSharedPreferences = App.get().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Marks the default notification channel as created.
     */
    public static void setNotificationChannelCreated() {
        App.get().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(SP_PARAM_IS_DEFAULT_CHANNEL_CREATED, true)
                .apply();
    }

    /**
     * Sets the value of time to remember in days.
     *
     * @param remindTime In days.
     */
    public static void setRemindTime(final int remindTime) {
        NotificationSettingsDialogFragment.sRemindTime = remindTime;
    }

    /**
     * Create dialog, set texts, listeners, create dialog.
     */
    @SuppressWarnings("ConstantConditions")
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireContext());

        alertDialogBuilder.setTitle(R.string.notificationPolicyDialogTitle)
                .setMessage(R.string.notificationPolicyDialogMessage)

                .setPositiveButton(R.string.notificationPolicyDialogBtnPositive,
                        this::openNotificationSettings)
                .setNegativeButton(R.string.notificationPolicyDialogBtnNegative,
                        this::markAsShown)
                .setNeutralButton(R.string.notificationPolicyDialogBtnRemind,
                        this::remindLater);

        return alertDialogBuilder.create();
    }

    /**
     * Shows the dialog on Android O and above without any further checks.
     *
     * @see #showNotificationSettingsDialogIfNecessary(FragmentManager)
     *
     * @param fragmentManager Used to show the dialog.
     */
    public void showDialog(@NonNull final FragmentManager fragmentManager) {
        // The settings action used by the positive button needs Android O, so older versions get
        // no dialog at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // Unlike showDialogIfNecessary, this ignores the saved flags and the current notification
        // state.
        show(fragmentManager, TAG);
    }

    /**
     * Before showing checks all necessary conditions internally.
     *
     * @param fragmentManager Used to show the dialog.
     */
    public void showDialogIfNecessary(@NonNull final FragmentManager fragmentManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (shouldShow()) {
            show(fragmentManager, TAG);
        }
    }

    private Long getRemindTS() {
        return mSharedPreferences.getLong(SP_PARAM_REMIND_TS, REMIND_NOT_SET);
    }

    /**
     * Check all internal conditions and decide, should we show Dialog or not.
     *
     * @return Flag, shows if the dialog should be shown to the User.
     */
    private boolean shouldShow() {
        // A negative answer suppresses the automatic dialog for good; only a later "remind" click
        // clears this flag again.
        if (mSharedPreferences.getBoolean(SP_PARAM_WAS_SHOWN, false)) {
            return false;
        }

        // The automatic dialog waits until setNotificationChannelCreated() has run, so settings
        // are never opened before the default channel exists.
        if (!mSharedPreferences.getBoolean(SP_PARAM_IS_DEFAULT_CHANNEL_CREATED, false)) {
            return false;
        }

        // While TEST_MODE is true, the dialog keeps appearing even with notifications enabled.
        if (mNotificationManager.areNotificationsEnabled() && !TEST_MODE) {
            return false;
        }

        return shouldRemind();
    }

    /**
     * Check if we should remind.
     *
     * @return if we should remind
     */
    private boolean shouldRemind() {
        log("shouldRemind()");
        long rts = getRemindTS();
        // With no reminder saved, the dialog is due at once.
        if (rts == REMIND_NOT_SET) {
            return true;
        }

        log("remind period set to = " + sRemindTime + "[days]");
        Date current = new Date();
        log("current date = " + current);
        Date remind = new Date(getRemindTS());
        log("remind date = " + remind);

        // The absolute difference makes a clock set backwards count as elapsed time as well.
        long diff = Math.abs(current.getTime() - remind.getTime());
        // The conversion truncates, so 6 days 23 hours gives 6, which is still below the default
        // of 7.
        long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        boolean result = days >= sRemindTime;
        log("result = " + result);

        return result;
    }

    private void saveRemindTS(long ts) {
        // Clearing the shown flag means a "remind" click also undoes an earlier negative answer.
        mSharedPreferences.edit()
                .putBoolean(SP_PARAM_WAS_SHOWN, false)
                .putLong(SP_PARAM_REMIND_TS, ts).apply();
    }

    /**
     * Shows Dialog Fragment with notification settings options.
     *
     * @param fragmentManager Used to show the dialog.
     */
    public static void showNotificationSettingsDialog(@NonNull final FragmentManager fragmentManager) {
        // One shared instance is created lazily and reused by both static entry points.
        if (fragmentManager.findFragmentByTag(TAG) != null) {
            return;
        }
        if (sInstance == null || sInstance.isAdded()) {
            sInstance = new NotificationSettingsDialogFragment();
        }
        sInstance.showDialog(fragmentManager);
    }

    /**
     * Shows Dialog Fragment with notification settings options. We show it only if all internal
     * conditions are met.
     *
     * @param fragmentManager Used to show the dialog.
     */
    public static void showNotificationSettingsDialogIfNecessary(@NonNull final FragmentManager fragmentManager) {
        if (fragmentManager.findFragmentByTag(TAG) != null) {
            return;
        }
        if (sInstance == null || sInstance.isAdded()) {
            sInstance = new NotificationSettingsDialogFragment();
        }
        sInstance.showDialogIfNecessary(fragmentManager);
    }

    private void log(final String message) {
    }

    /**
     * Marks the dialog as shown so that it is not shown again.
     */
    private void markAsShown(DialogInterface dialogInterface, int clickId) {
        // This only affects showDialogIfNecessary.
        mSharedPreferences.edit().putBoolean(SP_PARAM_WAS_SHOWN, true).apply();
    }

    /**
     * Navigate to Android notification settings only on >= O.
     */
    private void openNotificationSettings(DialogInterface dialogInterface, int i) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            goToNotificationSettings();
        }
    }

    /**
     * Remind date is set to the current moment.
     */
    private void remindLater(DialogInterface dialogInterface, int i) {
        // This stores the click moment, so the dialog is due again after sRemindTime whole days.
        saveRemindTS(new Date().getTime());
    }

    /**
     * Opens the system notification settings of this app.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void goToNotificationSettings() {

        Intent intent;

        // This also catches a missing activity (the NullPointerException from requireNonNull) and
        // a failed activity start, logging them instead of crashing.
        try {
            // The flag lets the settings screen start even when the context is not an activity
            // task.
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, Objects.requireNonNull(getActivity()).getPackageName());

            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
