/*
 * Lets the user view, replace, or unregister this device's app ID, or unregister all other
 * devices, and send the current ID by email. Button clicks pick an operation, set a matching
 * pending flag, show a blocking progress dialog and call the user-ID policy. The outcome comes
 * back as an event in uiEvent, which hides the dialog, refreshes the shown ID and picks the result
 * popup from whichever pending flag is set. The event subscriptions and the progress dialog are
 * set up in onResume, so requests only work after the fragment has resumed.
 */
package com.obnomex.app.settings;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;

import com.obnomex.app.R;
import com.obnomex.app.gui.P4PBaseFragmentExtensionsKt;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.UIRunnableAction;

import java.util.Locale;

public class SettingsAppIdFragment extends SettingsBaseFragment implements TextView.OnEditorActionListener,
        View.OnClickListener, EvReceiver {
    private Button registerButton;
    private Button unregisterButton;
    private Button unregisterAllButton;
    private Button sendEmailButton;
    private EditText appIdEditText;
    private TextView currentAppIdTextView;
    /**
     * Created fresh in each onResume and null before the first one, so the show and hide helpers
     * check for null and then do nothing.
     */
    private ProgressDialog mProgressDialog;
    /**
     * The three pending flags record which request is in flight. Each click path sets one and
     * clears the other two, and uiEvent reads them to choose which result message to show.
     */
    private boolean mUnregisterPending = false;
    private boolean mRegisterPending = false;
    private boolean mUnregisterAllPending = false;

    @Override
    public String getTitle() {
        return this.getString(R.string.settings_appid);
    }

    private void showBlockingProgressDialog() {
        if (mProgressDialog == null) return;
        mProgressDialog.show();
    }

    private void hideBlockingProgressDialog() {
        if (mProgressDialog == null) return;
        // Dismisses only a dialog that is showing, so a result event arriving without a prior
        // request is harmless.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == sendEmailButton) {
            String currentAppId = App.get().getUserIdPolicy().getUserId().appId;
            String subject = App.get().getString(R.string.settAppIdSendByMailSubject);
            String body = App.get().getString(R.string.settAppIdSendByMailBody, currentAppId);
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setType("message/rfc822");
            // Builds a mailto URI with no recipient, so the mail client lets the user choose the
            // address.
            emailIntent.setData(Uri.parse("mailto:" + ""));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            // The intent is started only while an activity is attached and not finishing. A device
            // without a mail app raises ActivityNotFoundException, which becomes an info popup
            // instead of a crash.
            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    getActivity().startActivity(emailIntent);
                } catch (ActivityNotFoundException ex) {
                    App.get().popups().newMsg(R.string.noEmailClient)
                            .setNeutralBtn(R.string.ok, null).show();
                }
            }
        } else if (view == registerButton) {
            String newUserId = appIdEditText.getText().toString();
            // IDs under 10 characters are rejected: "ABC123" has length 6, so a popup shows and
            // nothing is sent. The rejection only happens when an activity is present and not
            // finishing; otherwise the request still goes out.
            if (newUserId.length() < 10 && getActivity() != null && !getActivity().isFinishing()) {
                App.get().popups().newMsg(R.string.settAppIdEnterIdTooShort)
                        .setNeutralBtn(R.string.ok, null).show();
                return;
            }
            // The flags must be set before the request so the result event, whenever it arrives,
            // finds the register flag set.
            mRegisterPending = true;
            mUnregisterPending = false;
            mUnregisterAllPending = false;
            showBlockingProgressDialog();
            App.get().getUserIdPolicy().performRegisterDevice(newUserId);
        } else if (view == unregisterButton) {
            // Unregistering needs a yes in a confirmation popup. Only the positive action sets the
            // flags, shows the dialog and sends the request, so answering no changes nothing.
            App.get().popups().newMsg(R.string.settAppIdSureUnregisterDevice)
                    .setPositiveBtn(R.string.yes, new UIRunnableAction() {
                        @Override
                        public void runAction() {
                            setUnregisterPending(true);
                            setRegisterPending(false);
                            setUnregisterAllPending(false);
                            showBlockingProgressDialog();
                            App.get().getUserIdPolicy().performUnregisterDevice(App.get().getUserIdPolicy().getUserId());
                        }
                    }).setNegativeBtn(R.string.no, null).show();
        } else if (view == unregisterAllButton) {
            // Same confirm-then-request pattern, but it asks the policy to unregister every other
            // device for the current user ID.
            App.get().popups().newMsg(R.string.settAppIdSureUnregisterAllDevices)
                    .setPositiveBtn(R.string.yes, new UIRunnableAction() {
                        @Override
                        public void runAction() {
                            setUnregisterAllPending(true);
                            setUnregisterPending(false);
                            setRegisterPending(false);
                            showBlockingProgressDialog();
                            App.get().getUserIdPolicy().performUnregisterAllOthers(App.get().getUserIdPolicy().getUserId());
                        }
                    }).setNegativeBtn(R.string.no, null).show();
        }
    }

    private void setUnregisterAllPending(boolean unregisterAllPending) {
        mUnregisterAllPending = unregisterAllPending;
    }

    private void setUnregisterPending(boolean unregisterPending) {
        mUnregisterPending = unregisterPending;
    }

    private void setRegisterPending(boolean registerPending) {
        mRegisterPending = registerPending;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings_appid, container, false);
        P4PBaseFragmentExtensionsKt.hideTestModeButton(this, getBaseActivity());

        registerButton = root.findViewById(R.id.Settings_AppId_RegisterButton);
        registerButton.setOnClickListener(this);
        sendEmailButton = root.findViewById(R.id.Settings_AppId_SendEmailButton);
        sendEmailButton.setOnClickListener(this);
        unregisterButton = root.findViewById(R.id.Settings_AppId_UnregisterButton);
        unregisterButton.setOnClickListener(this);
        unregisterAllButton = root.findViewById(R.id.Settings_AppId_UnregisterAllButton);
        unregisterAllButton.setOnClickListener(this);
        appIdEditText = root.findViewById(R.id.Settings_AppId_EditText);
        appIdEditText.setOnEditorActionListener(this);
        currentAppIdTextView = root.findViewById(R.id.Settings_AppId_AppIdTextView);
        return root;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (textView == appIdEditText) {
            // The keyboard's action key on the ID field works like tapping Register, including the
            // length check, and reports the click's result as handled.
            return registerButton.performClick();
        }
        return false;
    }

    @Override
    public void onPause() {
        P4PBaseFragmentExtensionsKt.showTestModeButton(this, getBaseActivity());
        super.onPause();
        // Hides the soft keyboard that the ID field may have opened, so it does not stay on screen
        // after leaving.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(appIdEditText.getApplicationWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribes to the five ID events that uiEvent handles: two refresh the shown ID, and
        // three carry a request's success or failure.
        EV.register("evAppIdRegisterDevice", this);
        EV.register("evUserIdEstablished", this);
        EV.register("evUserIdChanged", this);
        EV.register("evAppIdUnregisterDevice", this);
        EV.register("evAppIdUnregisterAllOthers", this);
        // The dialog uses the themed dialog style. Tapping outside cannot dismiss it, so it stays
        // up until a result event hides it.
        mProgressDialog = new ProgressDialog(new ContextThemeWrapper(getContext(), R.style.AppTheme_Dialog));
        mProgressDialog.setMessage(getText(R.string.app_loading));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        updateAppId();
        FAZTrackingManager.get().trackView("Profil/App-ID verwalten");
    }

    private void updateAppId() {
        String appId = App.get().getUserIdPolicy().getUserId().appId;
        // Shows the ID in upper case using German locale rules, for example "ab12cd" becomes
        // "AB12CD". A null ID clears the text.
        if (appId != null)
            currentAppIdTextView.setText(appId.toUpperCase(Locale.GERMAN));
        else currentAppIdTextView.setText(null);
    }

    @Override
    public boolean uiEvent(String evId, Object params) {
        // Returns false without acting when the base class says the fragment cannot handle UI
        // events now.
        if (!canHandleUIEvent()) return false;
        if (evId.equals("evUserIdChanged") || evId.equals("evUserIdEstablished")) {
            updateAppId();
        } else if ((evId.equals("evAppIdUnregisterDevice") ||
                evId.equals("evAppIdRegisterDevice") ||
                evId.equals("evAppIdUnregisterAllOthers")) && params instanceof Boolean) {
            boolean success = (Boolean) params;
            hideBlockingProgressDialog();
            updateAppId();
            // Clears the input after every result, whether it succeeded or failed.
            appIdEditText.clearComposingText();
            appIdEditText.setText("");
            String findingMessage = null;
            // Flags are checked in a fixed order: register, then unregister, then unregister-all.
            // The matched flag is reset. If none is set, for example a result from a request
            // started elsewhere, no popup appears.
            if (mRegisterPending) {
                if (success) {
                    findingMessage = getString(R.string.settAppIdDeviceRegisterSuccess);
                } else {
                    findingMessage = getString(R.string.settAppIdDeviceRegisterFailed);
                }
                mRegisterPending = false;
            } else if (mUnregisterPending) {
                if (success) {
                    findingMessage = getString(R.string.settAppIdUnregisterDeviceSuccess);
                } else {
                    findingMessage = getString(R.string.settAppIdUnregisterDeviceFailed);
                }
                mUnregisterPending = false;
            } else if (mUnregisterAllPending) {
                if (success) {
                    findingMessage = getString(R.string.settAppIdUnregisterAllDevicesSuccess);
                } else {
                    findingMessage = getString(R.string.settAppIdUnregisterAllDevicesFailed);
                }
                mUnregisterAllPending = false;
            }
            if (findingMessage != null) {
                App.get().popups().newMsg(findingMessage).setNeutralBtn(R.string.ok, null)
                        .show();
            }
        }
        return true;
    }
}
