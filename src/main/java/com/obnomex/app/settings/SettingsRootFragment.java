/*
 * Shows a settings screen whose rows open sub-screens, in-app web views, message viewers, login
 * and logout, and which edits text size and issue type. onCreateView inflates the layout, keeps
 * each row in a field and sends all clicks to one onClick, which tells rows apart by identity.
 * Each onResume registers for app events and sets the message, login and consent rows, the seek
 * bar position and the selected issue tab from current app state. uiEvent later repeats the
 * matching refresh when one of those events arrives. Text size and issue type are written back
 * only from the seek bar's touch-release and tab-selection callbacks.
 */
package com.obnomex.app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.gui.P4PBaseFragmentExtensionsKt;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tracking.ConsentManager;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageModel;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.HelloMessage;
import com.obnomex.util.TextUtils;

import java.util.List;

public class SettingsRootFragment extends SettingsBaseFragment implements View.OnClickListener, EvReceiver, SeekBar.OnSeekBarChangeListener, TabLayout.OnTabSelectedListener {
    /**
     * Preference key for the last chosen issue type, "html" or "pdf". onTabSelected writes it, and
     * isPDFSelected reads it so the tab can be restored on resume.
     */
    private static final String PREF_LAST_UPDATED_ISSUE_TYPE = "lastUpdatedIssueType";

    /**
     * Set when this screen starts a purchase restore, so the completion popup in uiEvent appears
     * only for restores begun here and only once per click.
     */
    private boolean mRestorePending = false;

    private View mHelloMsgButton;
    private View mUpdateMsgButton;
    private View mInappMsgButton;

    private SeekBar mTextSizeSeekBar;
    private View mPushButton;

    private View mPaymentsButton;
    private View mRestoreButton;
    private View mGPSubscriptionButton;
    private View mGutscheinButton;
    private View mRechercheButton;

    private View mFeedbackButton;
    private View mHelpButton;

    private View mPrivacyButton;
    private View mPrivacyConsentButton;
    private View mAccessibilityStatementButton;
    private View mImpressumButton;
    private View mGeneralTermsButton;

    private View mLoginButton;
    private View mLogoutButton;
    private View mAutoLoginButton;
    private View mLogoutSeparator;
    private View mUserAccount;
    private ConstraintLayout mUserInfoView;
    private TextView mUserNameTextView;
    /**
     * Label marking a digital subscriber. updateLoginBtn only ever makes it visible, when the list
     * of valid external subscriptions is non-empty.
     */
    private View mDigitalSubcriptionTextView;
    private TabLayout mIssueTypeTabLayout;
    private View mSettingsButton;


    private boolean isPDFSelected() {
        // Any stored value other than exactly "pdf" counts as not PDF, including the "html"
        // default used when nothing was saved yet.
        return App.get().getDefaultPreferences().getString(PREF_LAST_UPDATED_ISSUE_TYPE, "html").equals("pdf");
    }

    private void sendFeedback() {
        FAZApp.get().sendFeedback(null, null);
        FAZTrackingManager.get().trackView("Profil/Feedback");
    }

    private void updateConsent() {
        // Consent row visibility follows whether the consent manager is enabled. onClick checks
        // the same flag again before opening the consent view.
        if (ConsentManager.get().isConsentEnabled()) {
            mPrivacyConsentButton.setVisibility(View.VISIBLE);
        }
        else {
            mPrivacyConsentButton.setVisibility(View.GONE);
        }
    }

    /**
     * Computes three independent flags from current app state and maps each to one message row:
     * VISIBLE when true, GONE otherwise.
     */
    private void updateInappBtn() {
        boolean normal = false;
        boolean update = false;
        boolean promo = false;

        // Without app state every flag stays false, so all three message rows are hidden.
        if (App.get().getState() != null) {
            HelloMessage msg = App.get().getState().getP4PAppData().getHelloMessage();
            if (msg != null) {
                HelloMessage.HelloMessageResource normalMsg = msg.getNormalMessage();
                HelloMessage.HelloMessageResource updateMsg = msg.getUpddateMessage();
                // A hello or update message counts only when its resource is available and it may
                // be displayed. onClick applies the same test before showing it, so a row shown
                // earlier does nothing if that has changed since.
                update = updateMsg != null && updateMsg.resourceAvailable() && updateMsg.canDisplay();
                normal = normalMsg != null && normalMsg.resourceAvailable() && normalMsg.canDisplay();
            }
        }

        if (App.get().getState() != null) {
            InappMessageModel msgModel = App.get().getState().getP4PAppData().getInappMessage();
            if (msgModel != null) {
                // The in-app row appears whenever the model holds at least one message of any
                // type. onClick decides which message, if any, is actually opened.
                promo = msgModel.getAllMessages() != null && msgModel.getAllMessages().size() > 0;
            }
        }

        if (normal) {
            mHelloMsgButton.setVisibility(View.VISIBLE);
        }
        else {
            mHelloMsgButton.setVisibility(View.GONE);
        }

        if (update) {
            mUpdateMsgButton.setVisibility(View.VISIBLE);
        }
        else {
            mUpdateMsgButton.setVisibility(View.GONE);
        }

        if (promo) {
            mInappMsgButton.setVisibility(View.VISIBLE);
        }
        else {
            mInappMsgButton.setVisibility(View.GONE);
        }

    }

    /**
     * Picks one of four layouts for the account rows, tested in this order: free mode, auto-login,
     * logged in with a valid external subscription, and logged out. Because of that order, free
     * mode wins over auto-login.
     */
    private void updateLoginBtn() {
        boolean freemode = FAZApp.get().getAccessPolicy().isFreeMode();
        boolean enabled = FAZApp.get().getAccessPolicy().isAutoLogin();
        ExternalAbo abo = App.get().getAccessPolicy().getFirstValidExternalAbo();
        List<ExternalAbo> aboList = App.get().getAccessPolicy().getValidExternalAbos();
        // Logged in means a first valid external subscription exists and reports itself valid.
        // When there is none, the login name falls back to an empty string.
        boolean loggedin = (abo != null && abo.isValid());
        String login = abo != null ? ((FAZExternalAbo) abo).getCurrentLogin() : "";
        if (freemode) {
            mUserAccount.setVisibility(View.GONE);
            mLoginButton.setVisibility(View.GONE);
            mLogoutButton.setVisibility(View.GONE);
            mAutoLoginButton.setVisibility(View.GONE);
            mLogoutSeparator.setVisibility(View.GONE);
            // Free mode hides every account control but still offers the research row.
            mRechercheButton.setVisibility(View.VISIBLE);
        }
        else {
            // Auto-login shows the user name and the auto-login row, with neither a login nor a
            // logout button.
            if (enabled) {
                mUserAccount.setVisibility(View.VISIBLE);
                mUserInfoView.setVisibility(View.VISIBLE);
                mUserNameTextView.setText(login);
                mLoginButton.setVisibility(View.GONE);
                mLogoutButton.setVisibility(View.GONE);
                mAutoLoginButton.setVisibility(View.VISIBLE);
                mLogoutSeparator.setVisibility(View.VISIBLE);
                mRechercheButton.setVisibility(View.VISIBLE);
                if (!aboList.isEmpty()) {
                    mDigitalSubcriptionTextView.setVisibility(View.VISIBLE);
                }
            }
            else if (loggedin) {
                mUserAccount.setVisibility(View.VISIBLE);
                mUserInfoView.setVisibility(View.VISIBLE);
                mUserNameTextView.setText(login);
                mLoginButton.setVisibility(View.GONE);
                mLogoutButton.setVisibility(View.VISIBLE);
                mAutoLoginButton.setVisibility(View.GONE);
                mLogoutSeparator.setVisibility(View.VISIBLE);
                mRechercheButton.setVisibility(View.VISIBLE);
                if (!aboList.isEmpty()) {
                    mDigitalSubcriptionTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                // Logged out leaves only the login button. The research row is hidden too, unlike
                // in the other three layouts.
                mUserAccount.setVisibility(View.GONE);
                mUserInfoView.setVisibility(View.GONE);
                mLoginButton.setVisibility(View.VISIBLE);
                mLogoutButton.setVisibility(View.GONE);
                mAutoLoginButton.setVisibility(View.GONE);
                mLogoutSeparator.setVisibility(View.GONE);
                mRechercheButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An argument of true selects the tab at index 0, false the tab at index 1, and a missing tab
     * is skipped. onResume passes the negated stored preference, so a stored "pdf" selects index 1
     * and anything else selects index 0.
     */
    private void updateSectionToggle(Boolean pdfSelected) {
        TabLayout.Tab tabMulti = mIssueTypeTabLayout.getTabAt(0);
        TabLayout.Tab tabEpaper = mIssueTypeTabLayout.getTabAt(1);
        // The tab listener is registered in onCreateView, so a selection change made here also
        // runs onTabSelected, which writes the same issue type back.
        if (pdfSelected) {
            if (tabMulti != null) {
                tabMulti.select();
            }
        }
        else {
            if (tabEpaper != null) {
                tabEpaper.select();
            }
        }
    }

    /**
     * Moves the seek bar to the stored text size. It is called from onResume, after onCreateView
     * has set the bar's maximum.
     */
    private void updateTextSize() {
        // seek bar progress is the text size offset by 16
        int tsize = FAZApp.get().getSettingTextSize();
        // Example: a stored size of 20 gives progress 4. With the maximum of 16, sizes 16 to 32
        // cover the whole bar.
        tsize -= 16;
        mTextSizeSeekBar.setProgress(tsize);
    }

    @Override
    public String getTitle() {
        return getString(R.string.settings);
    }

    @Override
    public void onClick(View view) {
        if (view == mPushButton) {
            getNavigationFragment().pushFragment(new SettingsPushFragment(), this, true);
        }
        else if (view == mPaymentsButton) {
            getNavigationFragment().pushFragment(new SettingsPaymentsFragment(), this, true);
        }
        else if (view == mRestoreButton) {
            // The flag is set before the restore call, so an evRestorePurchasesDone event that
            // follows is matched in uiEvent.
            mRestorePending = true;
            App.get().getAccessPolicy().restorePurchases();
        }
        else if (view == mGPSubscriptionButton) {
            String url = App.get().getState().getP4PAppData().getParameters().optString("gpManageSubsUrl");
            // An empty parameter falls back to the store's subscription management page.
            if (url.isEmpty()) {
                url = "https://play.google.com/store/account/subscriptions";
            }
            getBaseActivity().showInappWebView(url, null, null, false);
        }
        else if (view == mUserAccount) {
            String url = App.get().getState().getP4PAppData().getParameters().optString("userAccountUrl");
            // Without a userAccountUrl parameter the account row does nothing.
            if (!url.isEmpty()) {
                getBaseActivity().showInappWebView(url, null, null, false);
            }
        }
        else if (view == mGutscheinButton) {
            P4PBaseFragmentExtensionsKt.hideTestModeButton(this, getP4PBaseActivity());
            getNavigationFragment().pushFragment(new SettingsGutscheinFragment(), this, true);
        }
        else if (view == mRechercheButton) {
            // The whole research action is wrapped, so any failure, from missing state to the web
            // view call, is swallowed. Tracking comes after the web view call, so it runs only if
            // opening succeeded.
            try {
                String baseUrl = App.get().getState().getP4PAppData().getParameters().optString("rechercheUrl");
                if (baseUrl == null || baseUrl.length() == 0) {
                    return;
                }
                ExternalAbo abo = App.get().getAccessPolicy().getFirstValidExternalAbo();
                String token = abo != null && abo instanceof FAZExternalAbo ? ((FAZExternalAbo) abo).getCurrentToken() : null;
                // The token is appended directly to the base URL with no separator, so the
                // parameter must already end where the token belongs. With no valid subscription,
                // a subscription of another type, or an empty token, the base URL loads unchanged.
                String urlToLoad = (token != null && token.length() > 0) ? baseUrl + token : baseUrl;
                getBaseActivity().showInappWebView(urlToLoad, null, "Profil/Recherche", false);

                FAZTrackingManager.get().trackRecherche();
            }
            catch (Throwable ignore) {

            }
        }
        else if (view == mFeedbackButton) {
            sendFeedback();
        }
        else if (view == mHelpButton) {
            // Help, privacy and imprint pass a fixed name with the last flag true. The
            // parameter-based rows pass a URL value with false.
            this.getBaseActivity().showInappWebView("popupHelp", null, "Profil/Hilfe", true);
        }
        else if (view == mHelloMsgButton) {
            // State is checked again on click because it can change after updateInappBtn made the
            // row visible. If any check fails or the content is empty, nothing opens.
            if (App.get().getState() != null && App.get().getState().getP4PAppData() != null) {
                if (App.get().getState().getP4PAppData().getHelloMessage() != null) {
                    HelloMessage.HelloMessageResource msg = App.get().getState().getP4PAppData().getHelloMessage().getNormalMessage();
                    if (msg != null && msg.resourceAvailable() && msg.canDisplay()) {
                        String str = msg.getContent();
                        if (str != null && str.length() > 0) {
                            getBaseActivity().showInappWebViewWithContent(
                                    str,
                                    getString(R.string.settings_hello_msg),
                                    true
                            );
                        }
                    }
                }
            }
        }
        else if (view == mUpdateMsgButton) {
            // Same checks as the hello-message row, applied to the update message and shown with
            // its own title.
            if (App.get().getState() != null && App.get().getState().getP4PAppData() != null) {
                if (App.get().getState().getP4PAppData().getHelloMessage() != null) {
                    HelloMessage.HelloMessageResource msg = App.get().getState().getP4PAppData().getHelloMessage().getUpddateMessage();
                    if (msg != null && msg.resourceAvailable() && msg.canDisplay()) {
                        String str = msg.getContent();
                        if (str != null && str.length() > 0) {
                            getBaseActivity().showInappWebViewWithContent(
                                    str,
                                    getString(R.string.settings_update_msg),
                                    true
                            );
                        }
                    }
                }
            }
        }
        else if (view == mInappMsgButton) {
            if (App.get().getState() != null && App.get().getState().getP4PAppData() != null) {
                if (App.get().getState().getP4PAppData().getInappMessage() != null) {
                    InappMessageModel modell = App.get().getState().getP4PAppData().getInappMessage();
                    List<InappMessage> list = modell.getAllMessages();
                    // Walks the messages in list order and opens only the first one that can be
                    // shown. That is either an HTML message with a downloaded file URL or a PLAIN
                    // message with non-empty text; other types are skipped.
                    for (InappMessage msg : list) {
                        // A failure for one message is swallowed, so the loop moves on to the next
                        // candidate.
                        try {
                            if (msg.getType().equals("HTML")) {
                                String furl = msg.getDownloadedHtmlMsgFileUrl();
                                if (furl != null && furl.length() > 0) {
                                    // The message is confirmed before it is shown, so confirmation
                                    // stands even if the web view call then fails.
                                    modell.confirmMessage(msg);
                                    getBaseActivity().showInappWebView(
                                            furl,
                                            App.get().getString(R.string.settings_inapp_msg),
                                            null,
                                            true
                                    );
                                    return;
                                }
                            }
                            else if (msg.getType().equals("PLAIN")) {
                                String txt = msg.getMessgeText();
                                if (txt != null && txt.length() > 0) {
                                    // Plain text is wrapped in a small HTML page with centered
                                    // text before display.
                                    String html = TextUtils.generateSimpleHtmlWithCenteredText(msg.getMessgeText());
                                    modell.confirmMessage(msg);
                                    getBaseActivity().showInappWebViewWithContent(
                                            html,
                                            App.get().getString(R.string.settings_inapp_msg),
                                            true
                                    );
                                    return;
                                }
                            }
                        }
                        catch (Throwable ignore) {

                        }
                    }
                }
            }
        }
        else if (view == mPrivacyButton) {
            this.getBaseActivity().showInappWebView("popupDataPrivacy", null, "Profil/Datenschutz", true);
        }
        else if (view == mPrivacyConsentButton) {
            // Consent is checked again here, and a fragment with no activity skips the consent
            // view.
            if (ConsentManager.get().isConsentEnabled()) {
                FragmentActivity act = getActivity();
                if (act != null) {
                    ConsentManager.get().showConsentView(act);
                }
            }
        }
        else if (view == mAccessibilityStatementButton) {
            // The parameter value is opened as-is, with the tracking name given here.
            String url = App.get().getState().getP4PAppData().getParameters().optString("accessStateUrl");
            this.getBaseActivity().showInappWebView(url, null, "Profil/Barrierefreiheitserkl\u00e4rung", false);
        }
        else if (view == mImpressumButton) {
            this.getBaseActivity().showInappWebView("popupImpressum", null, "Profil/Impressum", true);
        }
        else if (view == mGeneralTermsButton) {
            String url = App.get().getState().getP4PAppData().getParameters().optString("generalTermsUrl");
            this.getBaseActivity().showInappWebView(url, null, "Profil/Allgemeine Gesch\u00e4ftsbedingungen", false);
        }
        else if (view == mLoginButton) {
            P4PBaseFragmentExtensionsKt.hideTestModeButton(this, getP4PBaseActivity());
            getBaseActivity().showLoginFragment(false);
        }
        else if (view == mLogoutButton) {
            ExternalAbo abo = App.get().getAccessPolicy().getFirstValidExternalAbo();
            // Logout runs only when the first valid subscription still reports itself valid.
            // Logout is then called on a fresh lookup, followed by the logout tracking call.
            if (abo != null && abo.isValid()) {
                App.get().getAccessPolicy().getFirstValidExternalAbo().logout();
                FAZTrackingManager.get().trackUserLogout();
            }
        }
        else if (view == mSettingsButton) {
            getNavigationFragment().pushFragment(new SettingsIssueDownloadFragment(), this, true);
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container; the container only supplies layout
        // parameters.
        View view = inflater.inflate(R.layout.fragment_settings_root, container, false);
        this.mPushButton = view.findViewById(R.id.settings_push_button);
        this.mPushButton.setOnClickListener(this);

        this.mTextSizeSeekBar = view.findViewById(R.id.settings_textsize_seekbar);
        this.mTextSizeSeekBar.setOnSeekBarChangeListener(this);
        // A maximum of 16, together with the offset of 16 in updateTextSize and
        // onStopTrackingTouch, bounds text size to 16 through 32.
        this.mTextSizeSeekBar.setMax(16);

        this.mPaymentsButton = view.findViewById(R.id.settings_payments);
        this.mPaymentsButton.setOnClickListener(this);

        this.mRestoreButton = view.findViewById(R.id.settings_restore);
        this.mRestoreButton.setOnClickListener(this);

        this.mGPSubscriptionButton = view.findViewById(R.id.settings_gp_subscription_link);
        this.mGPSubscriptionButton.setOnClickListener(this);

        this.mGutscheinButton = view.findViewById(R.id.settings_gutscheins);
        this.mGutscheinButton.setOnClickListener(this);

        this.mRechercheButton = view.findViewById(R.id.settings_recherche);
        this.mRechercheButton.setOnClickListener(this);

        this.mFeedbackButton = view.findViewById(R.id.settings_feedback);
        this.mFeedbackButton.setOnClickListener(this);

        this.mHelpButton = view.findViewById(R.id.settings_help);
        this.mHelpButton.setOnClickListener(this);

        this.mHelloMsgButton = view.findViewById(R.id.settings_hello_msg);
        this.mHelloMsgButton.setOnClickListener(this);

        this.mUpdateMsgButton = view.findViewById(R.id.settings_update_msg);
        this.mUpdateMsgButton.setOnClickListener(this);

        this.mInappMsgButton = view.findViewById(R.id.settings_inapp_msg);
        this.mInappMsgButton.setOnClickListener(this);

        this.mPrivacyButton = view.findViewById(R.id.settings_privacy);
        this.mPrivacyButton.setOnClickListener(this);

        this.mPrivacyConsentButton = view.findViewById(R.id.settings_privacy_consent);
        this.mPrivacyConsentButton.setOnClickListener(this);

        this.mAccessibilityStatementButton = view.findViewById(R.id.settings_accessibility_statement);
        this.mAccessibilityStatementButton.setOnClickListener(this);

        this.mImpressumButton = view.findViewById(R.id.settings_impressum);
        this.mImpressumButton.setOnClickListener(this);

        this.mGeneralTermsButton = view.findViewById(R.id.settings_general_terms);
        this.mGeneralTermsButton.setOnClickListener(this);

        this.mSettingsButton = view.findViewById(R.id.settings_button);
        this.mSettingsButton.setOnClickListener(this);

        this.mLoginButton = view.findViewById(R.id.settings_login);
        this.mLoginButton.setOnClickListener(this);

        this.mLogoutButton = view.findViewById(R.id.settings_logout);
        this.mLogoutButton.setOnClickListener(this);

        // The auto-login row, separator, user info, name and subscriber label get no click
        // listener. Only updateLoginBtn changes their visibility.
        this.mAutoLoginButton = view.findViewById(R.id.settings_autologin);
        this.mLogoutSeparator = view.findViewById(R.id.bottom_divider);
        this.mUserInfoView = view.findViewById(R.id.settings_user_info);
        this.mUserNameTextView = view.findViewById(R.id.settings_user_name);
        this.mDigitalSubcriptionTextView = view.findViewById(R.id.settings_label_digital_subscriber);

        this.mUserAccount = view.findViewById(R.id.settings_user_account);
        mIssueTypeTabLayout = view.findViewById(R.id.settings_section);
        mIssueTypeTabLayout.addOnTabSelectedListener(this);
        // The account row is clickable and opens the userAccountUrl parameter from onClick.
        this.mUserAccount.setOnClickListener(this);

        return view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers on every resume. The refresh calls below then run directly, so the rows match
        // the state at resume even if no event arrives.
        EV.register("evExternalAboCheckStatusValid", this);
        EV.register("evExternalAboCheckStatusInvalid", this);
        EV.register("evExternalAboCheckStatusFailedToCheck", this);
        EV.register("EvAutoLoginStateChanged", this);
        EV.register("EvAboFallbackStateUpdated", this);

        EV.register("evAppInitDone", this);
        EV.register("evHelloMessagesUpdated", this);
        EV.register("evInappMessagesUpdated", this);
        EV.register("evInappMessageContentUpdated", this);
        EV.register("evRestorePurchasesDone", this);
        EV.register("evDocAccessUpdated", this);

        updateInappBtn();
        updateLoginBtn();

        updateTextSize();

        updateConsent();

        // Negated because updateSectionToggle selects index 0 for true. A stored "html" therefore
        // selects index 0.
        updateSectionToggle(!isPDFSelected());

        FAZTrackingManager.get().trackView("Profil");
    }

    @Override
    public boolean uiEvent(String key, Object data) {
        // When the fragment cannot handle UI events, it returns false and changes nothing.
        // Otherwise every key returns true, including keys it does not handle.
        if (!this.canHandleUIEvent()) return false;

        // Message-related events refresh only the three message rows.
        if (
                key.equals("evAppInitDone") ||
                key.equals("evHelloMessagesUpdated") ||
                key.equals("evInappMessagesUpdated") ||
                key.equals("evInappMessageContentUpdated")
        ) {
            updateInappBtn();
        }
        else if (
                key.equals("evExternalAboCheckStatusValid") ||
                key.equals("evExternalAboCheckStatusInvalid") ||
                key.equals("evExternalAboCheckStatusFailedToCheck") ||
                key.equals("EvAboFallbackStateUpdated") ||
                key.equals("EvAutoLoginStateChanged") ||
                key.equals("evDocAccessUpdated")
        ) {
            // Subscription status, fallback, auto-login and document-access events refresh only
            // the account rows.
            updateLoginBtn();
        }
        else if (key.equals("evRestorePurchasesDone")) {
            // The popup appears only for restores started from this screen. Clearing the flag
            // keeps later completion events silent.
            if (mRestorePending) {
                // The popup has a single neutral OK button with no handler, so dismissing it does
                // nothing further.
                App.get().popups().newMsg(R.string.restore_finished).setNeutralBtn(R.string.ok, null).show();
                mRestorePending = false;
            }
        }

        return true;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Inverse of updateTextSize. Example: progress 4 is stored as text size 20.
        int value = seekBar.getProgress() + 16;
        FAZApp.get().setSettingTextSize(value);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tabs are told apart by their displayed text, compared against string resources. Text
        // that matches neither resource changes nothing.
        if (tab.getText().equals(this.getString(R.string.multimedia_ausgabe))) {
            // Both groups get the same issue type. The choice is then saved with apply, which
            // writes the preference asynchronously.
            FAZApp.get().getFAZUserIssuesPolicy().setIssueType("html", FAZUserIssuesPolicy.GroupType.FAZGroup);
            FAZApp.get().getFAZUserIssuesPolicy().setIssueType("html", FAZUserIssuesPolicy.GroupType.FASGroup);
            App.get().getDefaultPreferences().edit().putString(PREF_LAST_UPDATED_ISSUE_TYPE, "html").apply();
        }
        else if (tab.getText().equals(this.getString(R.string.e_paper))) {
            FAZApp.get().getFAZUserIssuesPolicy().setIssueType("pdf", FAZUserIssuesPolicy.GroupType.FAZGroup);
            FAZApp.get().getFAZUserIssuesPolicy().setIssueType("pdf", FAZUserIssuesPolicy.GroupType.FASGroup);
            App.get().getDefaultPreferences().edit().putString(PREF_LAST_UPDATED_ISSUE_TYPE, "pdf").apply();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
