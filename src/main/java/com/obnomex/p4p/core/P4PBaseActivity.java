/*
 * Base activity that connects app-wide services to the Android lifecycle. Activity and permission
 * results go first to the payment library and the permission handler, and reach the superclass
 * only if those do not consume them. Each launch or new intent is passed to P4PLife's push-open
 * handling and to the notifications policy. A storage monitor is created in onCreate, then started
 * in onStart and stopped in onStop. Pause and resume are forwarded to the rating manager when one
 * exists.
 */
package com.obnomex.p4p.core;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.p4p.life.P4PLife;
import com.obnomex.p4p.policies.storage.P4PStorageManager;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.permissions.PermissionHandler;
import com.obnomex.uilib.P4PPopupRatingManager;

public class P4PBaseActivity extends AppCompatActivity {

    protected P4PStorageManager.ActivityStorageMonitor mStorageMonitor;

    /**
     * Returns false once the activity is finishing or destroyed, so callers can skip late UI work.
     */
    public boolean canHandleUIEvent() {
        return !isDestroyed() && !isFinishing();
    }

    /**
     * The value comes from a boolean resource, so it follows the resource qualifiers chosen for
     * the current device configuration.
     */
    public boolean isSmartphoneUi() {
        return getResources().getBoolean(R.bool.isSmartphoneUi);
    }

    public boolean isTabletUi() {
        return !isSmartphoneUi();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BasePayLib.get() can be null, so it is checked first. A true return means the payment
        // library handled the result, and super is skipped.
        if(BasePayLib.get()!=null)
            if(BasePayLib.get().handleOnActivityResult(requestCode, resultCode, data))
                return;

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() does not leave onCreate, so the intent processing and monitor creation below
        // still run.
        if(App.get().getAppSessionPolicy().isForceFinishingAppSession()) finish();

        // The same launch intent is processed again in onStart, so these handlers can see one
        // intent more than once.
        P4PLife.get().processPushOpen(this, getIntent());
        App.get().getNotificationsPolicy().processIntent(getIntent());

        // The monitor must exist before onStart calls mStorageMonitor.onStart(). A subclass that
        // skips super.onCreate would cause a NullPointerException there.
        mStorageMonitor = P4PStorageManager.createMonitor(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is processed here only. getIntent() still returns the original intent,
        // and that is what onStart processes again.
        P4PLife.get().processPushOpen(this, intent);
        App.get().getNotificationsPolicy().processIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(P4PPopupRatingManager.get()!=null) P4PPopupRatingManager.get().onApplicationPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A true return means PermissionHandler consumed the result.
        if(PermissionHandler.get().processOnRequestPermissionsResult(requestCode, permissions, grantResults)) return;

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(P4PPopupRatingManager.get()!=null) P4PPopupRatingManager.get().onApplicationResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // This is a separate protected hook, so subclasses can override it to change or suppress
        // monitoring.
        onStartStorageMonitor();

        P4PLife.get().processPushOpen(this, getIntent());
        App.get().getNotificationsPolicy().processIntent(getIntent());
    }

    protected void onStartStorageMonitor() {
        mStorageMonitor.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // This pairs with onStartStorageMonitor, so overrides of the two hooks should stay
        // symmetric.
        onStopStorageMonitor();
    }

    protected void onStopStorageMonitor() {
        mStorageMonitor.onStop();
    }

}
