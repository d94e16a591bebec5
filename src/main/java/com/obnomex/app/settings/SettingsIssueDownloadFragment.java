/*
 * Settings screen with switches for automatic download, automatic deletion of old issues and AV
 * articles, plus an app ID entry that pushes SettingsAppIdFragment. onResume reads each switch
 * state from its policy and registers for push channel and historical restore events.
 * onCheckedChanged writes a toggled value back to the matching policy and tracks it. A loaded
 * historical restore that contains documents offers to open the archive; otherwise a failure
 * message is shown.
 */
package com.obnomex.app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.app.FAZApp;
import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.UIRunnableAction;
import com.obnomex.p4p.model.P4PHistoricalRestore;
import com.obnomex.uilib.SwitchExcl;


public class SettingsIssueDownloadFragment extends SettingsBaseFragment implements SwitchExcl.Callback, View.OnClickListener, EvReceiver, CompoundButton.OnCheckedChangeListener {

    private SwitchCompat mAutoDownloadSwitch;
    private SwitchCompat mAutoDeleteSwitch;
    private TextView mAppIdTitle;
    private SwitchCompat mArticleTypeSwitch;

    private void updateAVArticles() {
        // The cast requires the user issues policy to be a FAZUserIssuesPolicy; any other type
        // throws ClassCastException.
        final boolean finalIndex = ((FAZUserIssuesPolicy) FAZApp.get().getUserIssuesPolicy()).getAVArticlesEnabled();
            mArticleTypeSwitch.setChecked(finalIndex);
    }

    private void updateAutoDeleteState() {
        final boolean finalIndex = FAZApp.get().getDeleteObsoleteIssuesPolicy().oldIssuesAutoDeleteEnabled();
        mAutoDeleteSwitch.setChecked(finalIndex);
    }

    private void updateAutoDownloadState() {
        // The switch is on only when both the push messages policy and the download policy report
        // automatic download. onCheckedChanged always sets both together.
        if (FAZApp.get().getPushMessagesPolicy().getAutoDownloadState(getActivity()) && FAZApp.get().getDownloadPolicy().isAutoDownloadEnabled())
            mAutoDownloadSwitch.setChecked(true);
        else
            mAutoDownloadSwitch.setChecked(false);
    }

    private void updateHistorialRestoreState() {
        if (App.get().getState() == null
                || App.get().getState().getP4PAppData() == null)
            return;

        App.get().getState().getP4PAppData().getParameters().optString("HR");
    }

    private void updateSDCardState() {
    }

    @Override
    public String getTitle() {
        return getString(R.string.libSettings);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Dispatches by view ID. Each branch updates its policy first and then tracks the new
        // value.
        if (buttonView.getId() == R.id.settings_delete_switch) {
            FAZApp.get().getDeleteObsoleteIssuesPolicy().setOldIssuesAutoDeleteEnabled(isChecked);
            FAZTrackingManager.get().trackSettingAutoDelete(isChecked);
        }
        else if (buttonView.getId() == R.id.settings_download_switch) {
            FAZApp.get().getDownloadPolicy().setAutoDownloadEnabled(isChecked);
            // Both stores are written so that the AND check in updateAutoDownloadState reads the
            // same value back.
            FAZApp.get().getPushMessagesPolicy().setAutoDownloadState(getActivity(), isChecked);
            FAZTrackingManager.get().trackSettingAutoDownload(isChecked);
        }
        else if (buttonView.getId() == R.id.settings_articles_switch) {
            ((FAZUserIssuesPolicy) FAZApp.get().getUserIssuesPolicy()).setAVArticlesEnabled(isChecked);
            // Re-reads the stored value so the switch shows what the policy actually kept.
            updateAVArticles();
            FAZTrackingManager.get().trackSettingArticlesEnabled(isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mAppIdTitle) {
            getNavigationFragment().pushFragment(new SettingsAppIdFragment(), this, true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings_issue_download, container, false);

        mAutoDownloadSwitch = root.findViewById(R.id.settings_download_switch);
        mAutoDeleteSwitch = root.findViewById(R.id.settings_delete_switch);
        mArticleTypeSwitch = root.findViewById(R.id.settings_articles_switch);

        mAppIdTitle = (TextView)root.findViewById(R.id.settings_appid_title);
        mAppIdTitle.setOnClickListener(this);

        // Listeners are attached before the setChecked calls in onResume. Any programmatic change
        // from the layout default therefore also reaches onCheckedChanged, which writes the same
        // value back and tracks it.
        mAutoDeleteSwitch.setOnCheckedChangeListener(this);
        mAutoDownloadSwitch.setOnCheckedChangeListener(this);
        mArticleTypeSwitch.setOnCheckedChangeListener(this);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        EV.register("evPushchannelsUpdate", this);
        EV.register("evHistoricalRestoreLoaded", this);
        updateSDCardState();
        // Refreshed on every resume, so changes made elsewhere appear when the screen returns.
        updateAutoDownloadState();
        updateAutoDeleteState();
        updateHistorialRestoreState();
        updateAVArticles();
        FAZTrackingManager.get().trackView("Profil/Ausgaben-Verwaltung");
    }

    @Override
    public boolean onSwitchExclOptionSelected(SwitchExcl switchExcl, int i, int pos) {
        return true;
    }

    @Override
    public boolean uiEvent(String key, Object data) {
        if(!canHandleUIEvent())
            return false;

        if (key.equals("evPushchannelsUpdate")) {
            // A push channel update can change one of the two values that decide the auto download
            // switch.
            updateAutoDownloadState();
        } else if (key.equals("evHistoricalRestoreLoaded")) {
            if (data instanceof P4PHistoricalRestore) {
                P4PHistoricalRestore hr = (P4PHistoricalRestore)data;
                // Success needs PDF places with at least one document. The positive button opens
                // the archive for all groups only when the hosting activity is a MainActivity.
                if (hr.getPdfPlaces() != null && hr.getPdfPlaces().getAllDocs().size() > 0) {
                    App.get().popups().newMsg(R.string.settings_historical_restore_success)
                            .setNegativeBtn(R.string.cancel, null)
                            .setPositiveBtn(R.string.settings_historical_restore_success_open_archive, new UIRunnableAction() {
                                @Override
                                public void runAction() {
                                    if (getBaseActivity() instanceof MainActivity)
                                        ((MainActivity) getBaseActivity()).showArchive(FAZUserIssuesPolicy.GroupType.AllGroups);
                                }
                            }).show();
                } else {
                    App.get().popups().newMsg(R.string.settings_historical_restore_fail)
                            .setNeutralBtn(R.string.ok, null).show();
                }
            }
        }

        return true;
    }
}
