/*
 * Shows a login dialog for either a standard or a print-subscription account. On submit it wraps
 * the entered credentials in an external-abo object and hands it to the app's access policy. It
 * then reacts only to check events, registered in onResume, whose parameter is that same object:
 * it shows a modal overlay, closes itself on success, or shows the error on failure. The
 * print-subscription option appears only when an app parameter flag read in onCreate is true.
 * Password visibility is toggled by the user and restored from saved state when the view is
 * rebuilt.
 */
package com.obnomex.app;

import android.content.Context;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.app.gui.BaseDialogFragment;
import com.obnomex.app.gui.P4PBaseFragmentExtensionsKt;
import com.obnomex.app.model.FAZBaseExternalAbo;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.app.model.FAZPrintExternalAbo;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;

public class LoginFragment extends BaseDialogFragment implements TextView.OnEditorActionListener, View.OnClickListener, EvReceiver {

    /**
     * Selects which abo class onClick builds on submit and which hints setupLoginType shows in the
     * two fields.
     */
    protected enum LoginType {
        STANDARD,
        PRINT_ABO
    }

    protected EditText mLoginEdit;
    protected EditText mPassEdit;
    protected View mLoginBtn;
    protected View mForgotPasswordBtn;
    protected View mForgotLoginBtn;
    protected TextView mLoginErrorView;
    protected View mRegisterBtn;
    protected View mPrintAboLoginBtn;
    protected View mModalView;
    protected View mContainer;
    protected View mCloseBtn;
    protected View mPasswordToggleBtn;

    /**
     * Stays STANDARD unless setupLoginType runs with print subscriptions enabled.
     */
    private LoginType mLoginType = LoginType.STANDARD;
    private boolean mPrintAboEnabled;
    /**
     * The object most recently submitted; uiEvent compares event parameters to it by reference, so
     * a check event for any other instance is ignored.
     */
    private FAZBaseExternalAbo mLoginObject = null;

    /**
     * True while the password field has no transformation method, i.e. the text is shown in clear;
     * saved under STATE_IS_PASSWORD_VISIBLE.
     */
    private boolean isPassShown = false;

    public static final String STATE_IS_PASSWORD_VISIBLE = "isPasswordVisible";

    public static final String EXTRA_FROM_BUY_SCREEN = "EXTRA_FROM_BUY_SCREEN";

    private static final String kFAZPrintAboEnabled = "PrintAboEnabled";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance across configuration changes, so mLoginType, mLoginObject and
        // mPrintAboEnabled survive rotation while the views are rebuilt in onCreateView.
        setRetainInstance(true);

        // Any null link in the app data chain falls back to false, which hides the
        // print-subscription button in setupLoginType.
        if (isP4PAppDataAvailable())
            mPrintAboEnabled = App.get().getState().getP4PAppData().getParameters().optBoolean(kFAZPrintAboEnabled);
        else
            mPrintAboEnabled = false;
    }

    /**
     * Walks the whole chain so that onCreate can read the parameters without a
     * NullPointerException.
     */
    private boolean isP4PAppDataAvailable() {
        return App.get() != null &&
               App.get().getState() != null &&
               App.get().getState().getP4PAppData() != null &&
               App.get().getState().getP4PAppData().getParameters() != null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);

        mLoginEdit = v.findViewById(R.id.loginUserName);
        mLoginEdit.setOnEditorActionListener(this);

        mPassEdit = v.findViewById(R.id.loginPassword);
        mPassEdit.setOnEditorActionListener(this);

        mLoginBtn = v.findViewById(R.id.loginLoginBtn);
        mLoginBtn.setOnClickListener(this);

        mModalView = v.findViewById(R.id.loginModalView);
        mLoginErrorView = v.findViewById(R.id.loginLoginErrorText);

        mForgotPasswordBtn = v.findViewById(R.id.loginForgotPasswordBtn);
        mForgotPasswordBtn.setOnClickListener(this);

        mRegisterBtn = v.findViewById(R.id.loginNewLoginBtn);
        mRegisterBtn.setOnClickListener(this);

        mPrintAboLoginBtn = v.findViewById(R.id.printAboBtn);
        mPrintAboLoginBtn.setOnClickListener(this);

        mPasswordToggleBtn = v.findViewById(R.id.loginPasswordToggle);
        mPasswordToggleBtn.setOnClickListener(this);
        mPasswordToggleBtn.setActivated(false);

        mCloseBtn = v.findViewById(R.id.loginClose);
        mCloseBtn.setOnClickListener(this);

        mContainer = v.findViewById(R.id.login_container);
        mContainer.setOnClickListener(this);

        // Reapplies the retained type, so after rotation a print-subscription login keeps its
        // hints and its hidden button.
        setupLoginType(mLoginType);

        // restore the state manually
        if (savedInstanceState != null) {
            isPassShown = savedInstanceState.getBoolean(STATE_IS_PASSWORD_VISIBLE, false);
            // The cursor is read before the transformation method changes because swapping it can
            // move the selection; it is put back afterwards.
            int cursor = mPassEdit.getSelectionStart();

            if (isPassShown) {
                // show
                mPassEdit.setTransformationMethod(null);
                mPasswordToggleBtn.setActivated(true);
            } else {
                // hide
                mPassEdit.setTransformationMethod(new PasswordTransformationMethod());
                mPasswordToggleBtn.setActivated(false);
            }

            // Restore the cursor position (Reset the cursor to the last cursor position)
            mPassEdit.setSelection(cursor);
        }

        return v;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard action on the password field submits like a tap on login; on the user name
        // field it moves focus to the password and consumes the event.
        if (v == mPassEdit) {
            return mLoginBtn.performClick();
        } else if (v == mLoginEdit) {
            mPassEdit.requestFocus();
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        if (view == mLoginBtn) {
            // Hides the keyboard from both fields before validating.
            InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mLoginEdit.getApplicationWindowToken(), 0);
            imm.hideSoftInputFromWindow(mPassEdit.getApplicationWindowToken(), 0);

            String login = mLoginEdit.getText().toString();
            String pass = mPassEdit.getText().toString();
            // Both fields must be non-empty, and no trimming is done, so a single space counts; an
            // empty password shows the error text and the register button instead of submitting.
            if (login.length() > 0 && pass.length() > 0) {
                mLoginErrorView.setVisibility(View.GONE);
                mRegisterBtn.setVisibility(View.GONE);

                if (mLoginType == LoginType.STANDARD)
                    mLoginObject = new FAZExternalAbo(login, pass);
                else
                    mLoginObject = new FAZPrintExternalAbo(login, pass);

                // The outcome arrives later through the events handled in uiEvent, which match on
                // this mLoginObject instance.
                FAZApp.get().getAccessPolicy().addExternalAbo(mLoginObject);
            } else {
                mLoginErrorView.setVisibility(View.VISIBLE);
                mRegisterBtn.setVisibility(View.VISIBLE);
            }
        } else if (view == mRegisterBtn) {
            // Each key names an app parameter holding a URL; see showWebView.
            showWebView("newRegisterUrl");
        } else if (view == mForgotLoginBtn) {
            showWebView("remindUserUrlFul");
        } else if (view == mForgotPasswordBtn) {
            showWebView("remindPassUrlFul");
        } else if (view == mPrintAboLoginBtn) {
            // Switching to print mode also makes this button INVISIBLE, because the type is no
            // longer standard.
            setupLoginType(LoginType.PRINT_ABO);
        } else if (view == mPasswordToggleBtn) {
            int cursor = mPassEdit.getSelectionStart();

            if (isPassShown) {
                // hide
                mPassEdit.setTransformationMethod(new PasswordTransformationMethod());
                mPasswordToggleBtn.setActivated(false);
            } else {
                // show
                mPassEdit.setTransformationMethod(null);
                mPasswordToggleBtn.setActivated(true);
            }

            // Restore the cursor position (Reset the cursor to the last cursor position)
            mPassEdit.setSelection(cursor);
            // The flag flips only after the new state is applied, so the branch above sees the
            // state before the click.
            isPassShown = !isPassShown;
        } else if (view == mCloseBtn) {
            closePopup();
        } else if (view == mContainer) {
            // Tapping the background only hides the keyboard.
            InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mLoginEdit.getApplicationWindowToken(), 0);
            imm.hideSoftInputFromWindow(mPassEdit.getApplicationWindowToken(), 0);
        }

    }

    private void closePopup() {
        clearFields();
        dismiss();
    }

    private void clearFields() {
        mLoginEdit.setText("");
        mPassEdit.setText("");
    }

    /**
     * With print subscriptions disabled, it hides the button and returns before mLoginType is
     * assigned, so the type stays STANDARD.
     */
    private void setupLoginType(LoginType type) {
        if (!mPrintAboEnabled) {
            mPrintAboLoginBtn.setVisibility(View.GONE);
            return;
        }

        boolean isStandardLogin = (type == LoginType.STANDARD);

        mLoginType = type;

        // INVISIBLE rather than GONE keeps the button's space in the layout after switching.
        mPrintAboLoginBtn.setVisibility(isStandardLogin ? View.VISIBLE : View.INVISIBLE);
        mLoginEdit.setHint(isStandardLogin ? R.string.loginHint : R.string.printAboLoginHint);
        mPassEdit.setHint(isStandardLogin ? R.string.loginPasswordHint : R.string.printAboPasswordHint);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only password visibility is written here; onCreateView reads it back.
        outState.putBoolean(STATE_IS_PASSWORD_VISIBLE, isPassShown);
    }

    @Override
    public void onResume() {
        super.onResume();

        // These four events drive uiEvent; the parameter of each is compared against mLoginObject.
        EV.register("evExternalAboInitialCheckStart", this);
        EV.register("evExternalAboCheckStatusValid", this);
        EV.register("evExternalAboCheckStatusInvalid", this);
        EV.register("evExternalAboCheckStatusFailedToCheck", this);

        FAZTrackingManager.get().trackView("Login");

        // The test-mode button is hidden in onStart, onResume and onStop, and shown again only in
        // onPause.
        P4PBaseFragmentExtensionsKt.hideTestModeButton(this, getP4PBaseActivity());

    }

    @Override
    public void onStart(){
        super.onStart();

        P4PBaseFragmentExtensionsKt.hideTestModeButton(this, getP4PBaseActivity());

    }

    @Override
    public void onPause() {
        super.onPause();

        // It is not shown again during a configuration change such as rotation.
        if (!requireActivity().isChangingConfigurations())
            P4PBaseFragmentExtensionsKt.showTestModeButton(this, getP4PBaseActivity());

        // hide keyboard
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mLoginEdit.getApplicationWindowToken(), 0);
        imm.hideSoftInputFromWindow(mPassEdit.getApplicationWindowToken(), 0);

    }

    @Override
    public void onStop(){
        super.onStop();

        P4PBaseFragmentExtensionsKt.hideTestModeButton(this, getP4PBaseActivity());

    }

    /**
     * Toggles the overlay that covers the form while a check runs.
     */
    protected void setModalMode(boolean modal) {
        mModalView.setVisibility(modal ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean uiEvent(String event, Object o) {
        if (!canHandleUIEvent())
            return false;

        // Events for another login object are consumed with true but change nothing.
        if (o != mLoginObject)
            return true;

        if (event.equals("evExternalAboInitialCheckStart")) {
            setModalMode(true);
        } else if (event.equals("evExternalAboCheckStatusValid")) {
            setModalMode(false);

            closePopup();

            // Tracking runs only when arguments exist; the flag tells whether the login was opened
            // from the buy screen, and the last argument records success.
            if (getArguments() != null)
                FAZTrackingManager.get().trackUserLogin(getArguments().getBoolean(EXTRA_FROM_BUY_SCREEN, false), true);
        } else if (event.equals("evExternalAboCheckStatusInvalid") ||
                   event.equals("evExternalAboCheckStatusFailedToCheck")) {
            setModalMode(false);

            // show error
            mLoginErrorView.setVisibility(View.VISIBLE);
            // Failed or unverifiable checks show the same error and register button as empty
            // input.
            mRegisterBtn.setVisibility(View.VISIBLE);

            if (getArguments() != null)
                FAZTrackingManager.get().trackUserLogin(getArguments().getBoolean(EXTRA_FROM_BUY_SCREEN, false), false);
        }

        return true;
    }

    private void showWebView(String key) {
        try {
            // An empty or null URL opens nothing, and any Throwable, such as missing app data, is
            // swallowed so the tap has no effect.
            String url = App.get().getState().getP4PAppData().getParameters().optString(key);
            if (url != null && url.length() > 0)
                getPopupProvider().showInappWebView(url, null, null, false);
        } catch (Throwable ignored) {
        }
    }
}
