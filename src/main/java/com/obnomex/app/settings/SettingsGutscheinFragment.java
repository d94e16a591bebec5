/*
 * Redeems coupon codes on a settings screen, plus a second print code form that is shown only when
 * the boolean app parameter "printHavarie" is true. A normal code is length-checked and passed to
 * redeemCoupon, and the returned request is kept so uiEvent can match later
 * "evCouponRequestStatusUpdate" events to it and switch the shared progress state on or off. A
 * print code is wrapped in a FAZPrintCodeExternalAbo and added to the access policy, and the
 * resulting check events either report a failure or open an issue from the first new abo through
 * openIssue. An issue that cannot be opened yet is kept in mIssueOpenPending, and an
 * "evIssueDirUpdate" listener opens it once its directory status reaches 3.
 */
package com.obnomex.app.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.gui.BaseActivityPopupProvider;
import com.obnomex.app.gui.P4PBaseFragmentExtensionsKt;
import com.obnomex.app.htmlreader.HtmlActivity;
import com.obnomex.app.model.FAZBaseExternalAbo;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.app.model.FAZPrintCodeExternalAbo;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.core.UIRunnableAction;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.access.AccessPolicy;

import java.util.List;

public class SettingsGutscheinFragment extends SettingsBaseFragment implements TextView.OnEditorActionListener, View.OnClickListener, EvReceiver {

    private Button sendButton, havarieSendButton;
    private EditText codeEditText, havarieCodeEditText;
    private ProgressBar progressBar, havarieProgressBar;

    /**
     * Request returned by the last successful redeemCoupon call. Coupon status events are handled
     * only when their object is this same instance, so updates for an older request are ignored
     * after a new one starts.
     */
    private AccessPolicy.CouponRequest mCouponRequest = null;

    /**
     * Print code abo added by the latest print code submit. The invalid and failed-check events
     * show their message only when they carry this object.
     */
    private FAZPrintCodeExternalAbo mPrintHavarieExternalAbo = null;
    /**
     * Issue the user asked to open that may still be downloading. performOpenIssue clears it once
     * the issue opens with status 3.
     */
    private Issue mIssueOpenPending = null;

    private boolean printHavarieEnabled = false;
    /**
     * Key of the app parameter read in onCreate. optBoolean gives false when the key is absent,
     * which removes the print code container from the layout.
     */
    private static final String FAZPrintHavarieEnabled = "printHavarie";

    /**
     * Runs on "evIssueDirUpdate" for the pending issue. It opens the issue only when access exists
     * and the directory status is 3, the status performOpenIssue opens directly; otherwise the
     * issue stays pending for a later update.
     */
    private void checkAutoOpenIssue() {
        if (mIssueOpenPending == null)
            return;

        // With no current activity, performOpenIssue returns false and nothing opens.
        P4PBaseActivity ba = App.get().getCurrentActivity() != null ? App.get().getCurrentActivity() : null;
        if (mIssueOpenPending.hasAccess() && mIssueOpenPending.getDir().getStatus() == 3) {
            performOpenIssue(ba, mIssueOpenPending, null, null);
        }
    }

    /**
     * Builds a new abo for the entered code and copies the abos list from the first
     * FAZPrintCodeExternalAbo already registered in the access policy, so the new entry carries
     * the same abo setup. If none is registered, the new object keeps its own defaults.
     */
    private FAZPrintCodeExternalAbo getFAZPrintCodeExternalAbo(String code){
        FAZPrintCodeExternalAbo ret = new FAZPrintCodeExternalAbo(code);
        FAZBaseExternalAbo baseExternalAbo = null;
        for(ExternalAbo a : App.get().getAccessPolicy().getAllExternalAbos()){
            if(a instanceof FAZPrintCodeExternalAbo){
                baseExternalAbo = (FAZBaseExternalAbo)a;
                break;
            }

        }
        if(baseExternalAbo != null){
            ret.setAbos(baseExternalAbo.getAbos());
        }
        return ret;
    }

    /**
     * Reverses showBlockingProgressDialog. Both progress bars are hidden no matter which one was
     * shown, and both forms are enabled again.
     */
    private void hideBlockingProgressDialog() {
        progressBar.setVisibility(View.INVISIBLE);
        havarieProgressBar.setVisibility(View.INVISIBLE);
        codeEditText.setEnabled(true);
        sendButton.setEnabled(true);
        havarieCodeEditText.setEnabled(true);
        havarieSendButton.setEnabled(true);
    }

    /**
     * Returns false and does nothing when the issue or activity is null or the issue has no
     * access; otherwise returns true. Status 3 opens the issue and clears the pending issue.
     * Statuses 1 and 2 only show the missing issue popup. Any other status starts a download, and
     * when `which` is an HtmlActivity it asks the user first. The popup's last argument is true
     * when the issue is not the pending one.
     */
    private boolean performOpenIssue(P4PBaseActivity currentActivity,final Issue iss, final String place, final Object which) {
        if (iss == null || currentActivity == null)
            return false;

        if (!iss.hasAccess())
            return false;

        if (iss.getDir().getStatus() == 3) {
            App.get().getIssueActionPolicy().openIssue(currentActivity, iss, -1, false, which, place);
            mIssueOpenPending = null;
        } else if (iss.getDir().getStatus() != 1 && iss.getDir().getStatus() != 2) {
            if (which instanceof HtmlActivity) {
                App.get().popups().newMsg(R.string.missing_issue_title)
                        .setNegativeBtn(R.string.missing_issue_cancel, null)
                        .setPositiveBtn(R.string.missing_issue_download, new UIRunnableAction() {
                            @Override
                            public void runAction() {
                                // Directory updates are subscribed only for the pending issue, so
                                // checkAutoOpenIssue can open it automatically once its status
                                // reaches 3.
                                if (mIssueOpenPending != null && iss.getId() == mIssueOpenPending.getId())
                                    EV.register("evIssueDirUpdate", SettingsGutscheinFragment.this);
                                App.get().getIssueActionPolicy().downloadIssue(iss, which);
                                ((BaseActivityPopupProvider) which).showMissingIssueDownloadPopupFragment(iss, place, -1, mIssueOpenPending == null || iss.getId() != mIssueOpenPending.getId());
                            }
                        })
                        .show();

            } else {
                // Same as the confirmed path above, but without asking; the popup is shown only if
                // `which` can provide one.
                if (mIssueOpenPending != null && iss.getId() == mIssueOpenPending.getId())
                    EV.register("evIssueDirUpdate", this);
                App.get().getIssueActionPolicy().downloadIssue(iss, which);
                if (which instanceof BaseActivityPopupProvider)
                    ((BaseActivityPopupProvider) which).showMissingIssueDownloadPopupFragment(iss, place, -1, mIssueOpenPending == null || iss.getId() != mIssueOpenPending.getId());
            }
        } else if (currentActivity instanceof BaseActivityPopupProvider) {
            ((BaseActivityPopupProvider) currentActivity).showMissingIssueDownloadPopupFragment(iss, place, -1, mIssueOpenPending == null || iss.getId() != mIssueOpenPending.getId());
        }
        return true;
    }

    /**
     * Only the submitted form's progress bar appears, but both forms are disabled so a second
     * request cannot start while one is running.
     */
    private void showBlockingProgressDialog(boolean isHavarie) {
        if(isHavarie){
            havarieProgressBar.setVisibility(View.VISIBLE);
        }else {
            progressBar.setVisibility(View.VISIBLE);
        }

        codeEditText.setEnabled(false);
        sendButton.setEnabled(false);
        havarieCodeEditText.setEnabled(false);
        havarieSendButton.setEnabled(false);
    }

    @Override
    public String getTitle() {
        return getString(R.string.settings_gutschein_einlosen);
    }

    @Override
    public void onClick(View view) {
        if(view == sendButton) {
            final String code = codeEditText.getText().toString();
            // Empty and too-short codes get separate messages and send nothing. For example,
            // "ABC1234" has 7 characters, so it shows the too-short message.
            if(code.isEmpty()) {
                App.get().popups().newMsg(R.string.settings_gutschein_code_incorrect)
                        .setNeutralBtn(R.string.ok, null)
                        .show();
            }
            else if(code.length()<8)
            {
                App.get().popups().newMsg(R.string.gutschein_code_failed_too_short)
                        .setNeutralBtn(R.string.ok, null)
                        .show();
            }
            else {
                FAZTrackingManager.get().trackSettingCoupon(code);

                // The form is blocked only when redeemCoupon returned a request. If it returns
                // null, the form stays enabled and no status event will match.
                if ((mCouponRequest = App.get().getAccessPolicy().redeemCoupon(code)) != null)
                    showBlockingProgressDialog(false);
            }
        }else if(view == havarieSendButton) {
            // Any non-empty print code is accepted with no length check. The progress bar appears
            // later, on "evExternalAboInitialCheckStart", not here.
            String code = havarieCodeEditText.getText().toString();
            if(code.length() > 0) {
                    mPrintHavarieExternalAbo = getFAZPrintCodeExternalAbo(code);
                    FAZApp.get().getAccessPolicy().addExternalAbo(mPrintHavarieExternalAbo);
                    InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(havarieCodeEditText.getApplicationWindowToken(),0);

            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once per creation. onCreateView uses it to show or remove the print code container.
        printHavarieEnabled  = App.get().getState().getP4PAppData().getParameters().optBoolean(FAZPrintHavarieEnabled);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_settings_gutschein, container, false);

        sendButton = (Button) ret.findViewById(R.id.Settings_Gutschein_SendButton);
        sendButton.setOnClickListener(this);

        codeEditText = (EditText) ret.findViewById(R.id.Settings_Gutschein_EditText);
        codeEditText.setOnEditorActionListener(this);

        progressBar = (ProgressBar) ret.findViewById(R.id.Settings_Gutschein_ProgressBar);

        havarieSendButton = (Button) ret.findViewById(R.id.Settings_Havarie_Gutschein_SendButton);
        havarieSendButton.setOnClickListener(this);

        havarieCodeEditText = (EditText) ret.findViewById(R.id.Settings_Havarie_Gutschein_EditText);
        havarieCodeEditText.setOnEditorActionListener(this);

        havarieProgressBar = (ProgressBar) ret.findViewById(R.id.Settings_Havarie_Gutschein_ProgressBar);

        ret.findViewById(R.id.Settings_Havarie_Gutschein_Container).setVisibility(printHavarieEnabled?View.VISIBLE:View.GONE);
        return ret;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Shows the test mode button again, which onStart and onResume hide while this screen is
        // visible.
        P4PBaseFragmentExtensionsKt.showTestModeButton(this, this.getP4PBaseActivity());
    }

    @Override
    public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
        if(view == havarieCodeEditText){
            return havarieSendButton.performClick();
        }
        return sendButton.performClick();
    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(codeEditText.getApplicationWindowToken(),0);
        // Skipped during a configuration change, because the recreated fragment hides the button
        // again in onStart and onResume.
        if(!requireActivity().isChangingConfigurations()) {
            P4PBaseFragmentExtensionsKt.showTestModeButton(this, this.getP4PBaseActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        P4PBaseFragmentExtensionsKt.hideTestModeButton(this, this.getP4PBaseActivity());
        codeEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(codeEditText, InputMethodManager.SHOW_IMPLICIT);
        // These five keys are the events uiEvent handles besides "evIssueDirUpdate", which is
        // registered only for a pending issue download.
        EV.register("evCouponRequestStatusUpdate", this);
        EV.register("evExternalAboInitialCheckStart",this);
        EV.register("evExternalAboCheckStatusValid",this);
        EV.register("evExternalAboCheckStatusInvalid",this);
        EV.register("evExternalAboCheckStatusFailedToCheck",this);

        FAZTrackingManager.get().trackView("Profil/Aktivierungscode einlösen");
    }
    @Override
    public void onStart() {
        super.onStart();
        P4PBaseFragmentExtensionsKt.hideTestModeButton(this, this.getP4PBaseActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        P4PBaseFragmentExtensionsKt.hideTestModeButton(this, this.getP4PBaseActivity());
    }

    /**
     * Records the issue as pending before trying to open it, so the download branches of
     * performOpenIssue subscribe to its directory updates. The activity is passed both as the
     * current activity and as `which`.
     */
    public boolean openIssue(P4PBaseActivity currentActivity, final Issue iss, final String place) {
        mIssueOpenPending = iss;
        return performOpenIssue(currentActivity, iss, place, currentActivity);
    }

    @Override
    public boolean uiEvent(String s, Object o) {
        // Events are dropped while the fragment cannot handle them or is detached, because the
        // handlers call getString and show popups.
        if(!canHandleUIEvent()) {
            return false;
        }

        if(!isAdded()) {
            return false;
        }

        // A coupon event for a different request drops through the later branches, matches none of
        // them, and returns true.
        if(s.equals("evCouponRequestStatusUpdate") && o instanceof AccessPolicy.CouponRequest && o == mCouponRequest) {

            String msg = null;

            // Pending states keep the form blocked. Every error restores the form and sets a
            // message. A null state changes nothing and shows no popup.
            if(mCouponRequest.getState() != null)
                switch (mCouponRequest.getState())
                {
                    case READY:
                    case IN_PROGRESS:
                    case SUCCESS_P4P_PAYMENTS_RESTORE_IN_PROGRESS:
                        showBlockingProgressDialog(false);
                        break;
                    case ERROR_REQUEST_OR_COMM_FAILED:
                        msg = getString(R.string.networkErrorTryAgain);

                        hideBlockingProgressDialog();
                        break;
                    case ERROR_NOT_VALID_YET:
                    case ERROR_NOT_VALID_FOR_APP:
                    case ERROR_NOT_EXISTS:
                        msg = getString(R.string.gutschein_failed);

                        hideBlockingProgressDialog();
                        break;

                    case SUCCESS_ACCESS_UPDATED:

                        msg = getString(R.string.gutschein_success);
                        hideBlockingProgressDialog();

                    default:
                        break;
                }
            if(msg != null){
                App.get().popups().newMsg(msg)
                        .setNeutralBtn(R.string.ok, new UIRunnableAction() {
                            @Override
                            public void runAction() {
                                // OK closes this screen only after a successful redemption, by
                                // popping the fragment. For errors it only dismisses the message.
                                if(mCouponRequest.getState() != null
                                        && mCouponRequest.getState() == AccessPolicy.CouponRequest.STATE.SUCCESS_ACCESS_UPDATED) {

                                    getNavigationFragment().popFragment();
                                }
                            }
                        })
                        .show();
            }

            return true;
        }else if (s.equals("evExternalAboInitialCheckStart")){
            showBlockingProgressDialog(true);
        }else if (s.equals("evExternalAboCheckStatusValid")){

            // The abo's last check error message is shown if present, even though this event
            // reports a valid abo.
            hideBlockingProgressDialog();
            if(mPrintHavarieExternalAbo != null){
                String msg = mPrintHavarieExternalAbo.getLastCheckErrorMsg();
                if(msg != null) {
                    App.get().popups().newMsg(msg)
                            .setNeutralBtn(R.string.ok, null)
                            .show();
                }
                // Only the first new abo is used. Its group is looked up and the first issue
                // returned for its start date is opened, returning early. If the group is missing
                // or has no issue for that date, the failure message is shown instead.
                if(mPrintHavarieExternalAbo.getNewAbos() != null && mPrintHavarieExternalAbo.getNewAbos().size() > 0){
                    FAZExternalAbo.FAZExternalAboItem abo =
                            (FAZExternalAbo.FAZExternalAboItem) mPrintHavarieExternalAbo.getNewAbos().get(0);
                    Group gr = App.get().getState().getPdfPlaces()
                            .findGroupById(abo.getGroupId());
                    if(gr != null){
                        List<Issue> items = gr.getAllDocumentsByDate(abo.getStartDate());
                        if(items != null && items.size() > 0){
                            Issue firstIssue = items.get(0);
                            this.openIssue(this.getBaseActivity(),firstIssue,null);

                            return true;
                        }
                    }
                    msg = getString(R.string.havarie_gutschein_failed);
                    App.get().popups().newMsg(msg)
                            .setNeutralBtn(R.string.ok, null)
                            .show();
                }
            }

        }else if (s.equals("evExternalAboCheckStatusInvalid")
            || s.equals("evExternalAboCheckStatusFailedToCheck")){
            hideBlockingProgressDialog();

            // The progress state is always cleared, but the failure message appears only for the
            // print code abo submitted here.
            if (mPrintHavarieExternalAbo != null && o == mPrintHavarieExternalAbo) {
                String msg = getString(R.string.havarie_gutschein_failed);
                App.get().popups().newMsg(msg)
                        .setNeutralBtn(R.string.ok, null)
                        .show();
            }
        }
        else if (s.equalsIgnoreCase("evIssueDirUpdate") && o != null) {
            // Updates for other issues are ignored. For the pending issue, checkAutoOpenIssue
            // decides whether the new status allows opening.
            if (o.equals(mIssueOpenPending)) {
                checkAutoOpenIssue();
                return true;
            }
        }
        return true;
    }
}
