/*
 * Keeps an Android switch in step with a remote privacy setting and with local tracking. The
 * constructor disables the switch and asks for the current switch state, passing itself as both
 * the result listener and the progress provider. Each state update enables the switch only when
 * the status is ok, sets its checked state and label, and turns local tracking on or off to match.
 * A user toggle writes the new in-app value back through saveState, and that result comes back
 * through the same update callback.
 */
package com.obnomex.app.tracking;

import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.app.R;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.life.P4PLife;
import com.obnomex.util.gui.ProgressDialogProvider;

public class PrivacySwitchController implements P4PLife.SwitchesStateListener, ProgressDialogProvider{

    protected SwitchCompat mSwitch;
    protected View mProgress;
    private P4PLife.SwitchesState mP4PLifeSwitchesState;
    protected volatile boolean mTrackChange = false;

    public PrivacySwitchController(SwitchCompat switchCompat, View mProgress){
        this.mSwitch = switchCompat;
        this.mProgress = mProgress;
        // Kept disabled until the first state arrives, so no toggle can happen before a state
        // object exists to save into.
        switchCompat.setEnabled(false);
        switchCompat.setOnCheckedChangeListener(p4plifeSettingChangedListener);
        P4PLife.get().getSwitchesState(this, this);
    }

    @Override public void hideBlockingProgressDialog() {
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public void p4pLifeSwitchesStateUpdate(P4PLife.SwitchesState p4PLifeSwitchesState) {
        mP4PLifeSwitchesState = p4PLifeSwitchesState;
        final boolean p4plifeServerIsWorking = p4PLifeSwitchesState.statusOk() && mP4PLifeSwitchesState != null;
        mSwitch.setEnabled(p4plifeServerIsWorking);
        // The listener is detached while setChecked runs below, so a programmatic change is not
        // saved back as a user toggle.
        mSwitch.setOnCheckedChangeListener(null);
        // With an ok status and an in-app value of 1 the switch is checked; with a failed status
        // it falls back to the local tracking flag.
        final boolean isActive = p4plifeServerIsWorking ? (p4PLifeSwitchesState.getState_INAPP() == 1) : FAZTrackingManager.get().isTrackingEnabled();
        mSwitch.setChecked(isActive);
        if(isActive){
            mSwitch.setText(R.string.tracking_switch_active);
            FAZTrackingManager.get().activateTracking();
            if(p4PLifeSwitchesState.statusOk()){
                if(mTrackChange){
                    mTrackChange = false;
                }
            }
        }else{
            mSwitch.setText(R.string.tracking_switch_inactive);
            if(p4PLifeSwitchesState.statusOk()){
                if(mTrackChange){
                    mTrackChange = false;
                }
            }
            FAZTrackingManager.get().deactivateTracking();
        }

        mSwitch.setOnCheckedChangeListener(p4plifeSettingChangedListener);
        if(!p4plifeServerIsWorking){
            // Shown on every update whose status is not ok, including the answer to a failed save.
            App.get().popups().newMsg(R.string.networkErrorTryAgain).setNeutralBtn(R.string.ok, null).show();
        }
    }

    private CompoundButton.OnCheckedChangeListener p4plifeSettingChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Toggles before any state has arrived are ignored.
            if(mP4PLifeSwitchesState == null) return;
            mTrackChange = true;
            // setState_INAPP returns the state object, so the save is chained onto it and reports
            // back to this controller.
            mP4PLifeSwitchesState.setState_INAPP(isChecked).saveState(PrivacySwitchController.this, PrivacySwitchController.this);
        }
    };

    @Override
    public void showBlockingProgressDialog() {
        mProgress.setVisibility(View.VISIBLE);
    }
}
