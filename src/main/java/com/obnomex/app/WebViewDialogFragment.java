/*
 * Shows web content in a dialog, either a remote page or bundled HTML chosen by the ARG_URL and
 * ARG_CONTENT arguments. onCreate sets the dialog style and restores the last URL, then
 * onCreateView inflates a popup or full-screen layout, configures the WebView and picks what to
 * load; the privacy page also wires a tracking switch or a consent button. The anonymous client
 * drives the progress indicator and back button, intercepts close links, deeplinks and mailto
 * links, and in popup style hands remaining links to a new in-app web view. mCurrentlyLoadedUrl is
 * shared by loadUrl, the client, state saving and uiEvent, which reloads the page when its
 * downloaded message file changes.
 */
package com.obnomex.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.obnomex.app.gui.BaseDialogFragment;
import com.obnomex.app.model.AdManager;
import com.obnomex.app.tracking.ConsentManager;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.app.utils.Extensions;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.ui.P4PWebViewClient;
import com.sourcepoint.cmplibrary.util.AuthIdUtils;

public class WebViewDialogFragment extends BaseDialogFragment implements View.OnClickListener, EvReceiver, CompoundButton.OnCheckedChangeListener {


    public static final String TAG = "WebViewDialogFragment";

    /**
     * Holds either a real URL or one of the four popup keys below; onCreateView compares it
     * against those keys first and loads bundled HTML for a match instead of treating it as an
     * address.
     */
    public static final String ARG_URL = "argUrl";
    public static final String ARG_CONTENT = "argContent";
    /**
     * These values are keys matched with equals against ARG_URL, never loaded as URLs themselves.
     */
    public static final String ARG_URL_IMPRESSUM = "popupImpressum";
    public static final String ARG_URL_DATA_PRIVACY = "popupDataPrivacy";
    public static final String ARG_URL_GENERAL_TERMS = "popupGeneralTerms";
    public static final String ARG_URL_HELP = "popupHelp";
    public static final String ARG_TRACKING_SCREEN_NAME = "argTrackingScreenName";
    public static final String ARG_SCREEN_NAME = "argScreenName";
    public static final String ARG_WOCHE_LOGO = "argWocheLogo";
    protected TextView mPopupTitleTextView;

    protected WebView mWebView;
    protected View mProgress;
    protected View mBackBtn;
    protected View mLogo;
    protected View mLogoWoche;

    protected View mCloseBtn;
    protected String mUrl;
    /**
     * Last URL passed to loadUrl or let through by the client; stays null when only HTML data was
     * loaded, so uiEvent then never reloads anything.
     */
    protected String mCurrentlyLoadedUrl = null;
    protected String mContent;
    /**
     * Counter and window start for the hidden debug gesture on the help title; the start is 0
     * until the first tap.
     */
    protected int debugOpenCounter = 0;
    protected long debugOpenStartMillis = 0;
    protected Toast debugLastToast = null;

    private View mPrivacyLayout;
    private SwitchCompat mPrivacySwitch;
    private View mPrivacyButton;
    private View mPrivacyLegacyLayout;
    private View mPrivacyConsentLayout;

    WebViewClient mWebViewClient = new P4PWebViewClient() {

        boolean pageLoading = false;
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Loading is over, so the indicator is hidden; INVISIBLE keeps its layout space.
            mProgress.setVisibility(View.INVISIBLE);

            // Not every layout has a back button, so it may be null; it is shown only while the
            // WebView has history to go back to.
            if (mBackBtn != null) {
                if (view.canGoBack()) {
                    mBackBtn.setVisibility(View.VISIBLE);
                } else {
                    mBackBtn.setVisibility(View.GONE);
                }
            }

            pageLoading = false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            try {
                // Done before the base onPageStarted; any Throwable from the consent calls is
                // swallowed so a failure there never stops the page from loading.
                if (ConsentManager.get().shouldAuthenticateRequest(url)) {
                    String authId = ConsentManager.get().getAuthId();
                    // A null or empty auth id is not passed on to AuthIdUtils.
                    if (authId != null && authId.length() > 0) {
                        AuthIdUtils.setAuthId(authId, view);
                    }
                }
            } catch (Throwable ignored) {
            }

            super.onPageStarted(view, url, favicon);
            pageLoading = true;
            mProgress.setVisibility(View.VISIBLE);

            if (mBackBtn != null) {
                if (view.canGoBack()) {
                    mBackBtn.setVisibility(View.VISIBLE);
                } else {
                    mBackBtn.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The base client decides first; once it has handled the link, none of the checks
            // below run.
            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            }

            // Both close forms match case-insensitively; performClick routes through onClick,
            // which dismisses the dialog.
            if (url.equalsIgnoreCase("close://") || url.equalsIgnoreCase("obnomex://close-webview")) {
                mCloseBtn.performClick();
                return true;
            } else {
                // The policy answers with three states: true means it consumed the link, while
                // false or null let handling continue.
                Boolean result = FAZApp.get().getDeeplinkPolicy().handleDeeplink(getActivity(), Uri.parse(url));
                if (result != null) {
                    if (result) return true;
                }
            }

            // Recorded for every link past the close and deeplink checks, including mailto links
            // and those handed off in popup style.
            mCurrentlyLoadedUrl = url;

            // Both success and failure return true, so the WebView itself never tries to open a
            // mailto link; without a mail app a popup says so.
            if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("message/rfc822");
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);

                    return true;

                } catch (ActivityNotFoundException e) {
                    App.get().popups().newMsg(R.string.noEmailClient).setNeutralBtn(R.string.ok, null).show();
                    return true;
                }
            }

            // In popup style this page stays put and the link opens in a separate in-app web view.
            if (isPopupStyle()) {
                getPopupProvider().showInappWebView(url, null, null, false);

                return true;
            }

            // false lets the WebView navigate in place, which also grows the history the back
            // button uses.
            return false;
        }
    };

    private void loadData(String data) {
        // The asset base URL lets relative links and images in the HTML resolve against the app's
        // bundled assets.
        mWebView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
    }

    private void loadUrl(String url) {
        // Every direct load goes through here so uiEvent and onSaveInstanceState see the current
        // address.
        mCurrentlyLoadedUrl = url;
        mWebView.loadUrl(url);
    }

    private void performDebugDialog() {
        // The debug dialog is only reachable from the help page, the only branch that makes the
        // title clickable.
        if (mUrl != null && mUrl.equals(ARG_URL_HELP)) {
            AdManager.sharedManager().showDebugDialog(getActivity());
        }
    }

    @SuppressLint("RestrictedApi")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle saved) {

        // Arguments are read without a null check, so the fragment must always be created with a
        // Bundle.
        mUrl = getArguments().getString(ARG_URL);
        mContent = getArguments().getString(ARG_CONTENT);

        final String screenName = getArguments().getString(ARG_SCREEN_NAME);
        // Popup style and full-screen use different layouts; the back button and logos may be
        // missing in one of them, which is why those fields are null-checked later.
        View root =  inflater.inflate(isPopupStyle() ? R.layout.fragment_popup_webview  : R.layout.fragment_webview, container, false);

        mLogo = root.findViewById(R.id.webViewLogo);
        mLogoWoche = root.findViewById(R.id.webViewLogoWoche);

        // All setup sits in one try; any failure is printed and the partly configured root is
        // still returned, leaving later fields possibly unset.
        try {
            this.mBackBtn = root.findViewById(R.id.webViewBackBtn);
            if (this.mBackBtn != null) {
                mBackBtn.setOnClickListener(this);
            }

            if (mBackBtn != null) {
                mBackBtn.setVisibility(View.GONE);
            }

            this.mWebView = root.findViewById(R.id.webView);

            // JavaScript, file access, DOM storage and database support are enabled, and the app's
            // own user agent string is sent with requests.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setDatabaseEnabled(true);
            mWebView.getSettings().setUserAgentString(Extensions.INSTANCE.getFazUserAgent());

            mWebView.setWebViewClient(mWebViewClient);

            mCloseBtn = root.findViewById(R.id.closeBtn);
            mCloseBtn.setOnClickListener(this);
            mProgress = root.findViewById(R.id.webViewProgressBar);

            mPopupTitleTextView = root.findViewById(R.id.popupTitle);

            // Order matters: the four keys are tested first, then any other non-null ARG_URL is
            // loaded as an address, then ARG_CONTENT; with both null nothing is loaded.
            if (mUrl != null && mUrl.equals(ARG_URL_HELP)) {
                loadData(App.get().getState().getP4PAppData().getFileHtml("faq").getContent());

                mPopupTitleTextView.setText(R.string.info_help);
                mPopupTitleTextView.setVisibility(View.VISIBLE);

                // Only the help title gets a click listener, feeding the tap counter in onClick.
                mPopupTitleTextView.setOnClickListener(this);

            } else if (mUrl != null && mUrl.equals(ARG_URL_DATA_PRIVACY)) {

                // A configured privacy URL wins; an empty value falls back to the bundled privacy
                // HTML.
                String privacyPolicyUrl = App.get().getState().getP4PAppData().getParameters().optString("privacyPolicyUrl");
                if (!privacyPolicyUrl.isEmpty()) {
                    loadUrl(privacyPolicyUrl);
                } else {
                    loadData(App.get().getState().getP4PAppData().getFileHtml("privacy").getContent());
                }
                mPopupTitleTextView.setText(R.string.info_datenschutz);
                mPopupTitleTextView.setVisibility(View.VISIBLE);

                mPrivacyLayout = root.findViewById(R.id.privacyLayout);
                mPrivacyLegacyLayout = root.findViewById(R.id.privacyLegacyLayout);
                mPrivacySwitch = root.findViewById(R.id.privacySwitch);
                // Checked means tracking is on, so the switch shows the inverse of
                // isTrackingDisabled and its label follows the same state.
                mPrivacySwitch.setChecked(!FAZTrackingManager.get().isTrackingDisabled());

                if (FAZTrackingManager.get().isTrackingDisabled()) {
                    mPrivacySwitch.setText(R.string.tracking_switch_inactive);
                } else {
                    mPrivacySwitch.setText(R.string.tracking_switch_active);
                }

                // The listener is attached after setChecked, so setting the initial state does not
                // call onCheckedChanged.
                mPrivacySwitch.setOnCheckedChangeListener(this);

                mPrivacyConsentLayout = root.findViewById(R.id.privacyConsentLayout);

                mPrivacyButton = root.findViewById(R.id.privacyButton);
                mPrivacyButton.setOnClickListener(this);

                mPrivacyLayout.setVisibility(View.VISIBLE);
                // With consent management enabled the consent button replaces the legacy tracking
                // switch; only one of the two layouts is visible.
                if (ConsentManager.get().isConsentEnabled()) {
                    mPrivacyLegacyLayout.setVisibility(View.GONE);
                    mPrivacyConsentLayout.setVisibility(View.VISIBLE);
                } else {
                    mPrivacyLegacyLayout.setVisibility(View.VISIBLE);
                    mPrivacyConsentLayout.setVisibility(View.GONE);
                }

            } else if (mUrl != null && mUrl.equals(ARG_URL_GENERAL_TERMS)) {

                loadData(App.get().getState().getP4PAppData().getFileHtml("termsOfUse").getContent());

                mPopupTitleTextView.setText(R.string.info_general_terms);
                mPopupTitleTextView.setVisibility(View.VISIBLE);
            } else if (mUrl != null && mUrl.equals(ARG_URL_IMPRESSUM)) {

                loadData(App.get().getState().getP4PAppData().getFileHtml("impressum").getContent());

                mPopupTitleTextView.setText(R.string.info_impressum);
                mPopupTitleTextView.setVisibility(View.VISIBLE);
            } else if (mUrl != null) {
                loadUrl(mUrl);
                // A non-empty ARG_SCREEN_NAME becomes the title; otherwise the title is cleared
                // and hidden, taking no space.
                if (screenName != null && screenName.length() > 0) {
                    mPopupTitleTextView.setText(screenName);
                    mPopupTitleTextView.setVisibility(View.VISIBLE);
                } else {
                    mPopupTitleTextView.setText(null);
                    mPopupTitleTextView.setVisibility(View.GONE);
                }
            } else if (mContent != null) {
                loadData(mContent);
                if (screenName != null && screenName.length() > 0) {
                    mPopupTitleTextView.setText(screenName);
                    mPopupTitleTextView.setVisibility(View.VISIBLE);
                } else {
                    mPopupTitleTextView.setText(null);
                    mPopupTitleTextView.setVisibility(View.GONE);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return root;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Loading stops before the WebView is destroyed, since the view hierarchy holding it is
        // torn down here.
        mWebView.stopLoading();
        mWebView.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // This tracking name is separate from the displayed ARG_SCREEN_NAME; it is sent on every
        // resume, so returning to the dialog counts as another view.
        String screenName = getArguments().getString(ARG_TRACKING_SCREEN_NAME);
        if (screenName != null && screenName.length() > 0) {
            FAZTrackingManager.get().trackView(screenName);
        }

        // The name registered here is the same one uiEvent tests for.
        EV.register("evInappMessageContentUpdated", this);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Dark status bar icons unless night mode is active
        Dialog dialog = getDialog();
        if(dialog != null) {
            Window w = dialog.getWindow();
            if(w != null) {
                Configuration configuration = getResources().getConfiguration();
                int darkModeFlag = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
                // Existing flags are read first so only the light status bar bit changes and all
                // other flags are kept.
                int decorViewFlags = w.getDecorView().getSystemUiVisibility();

                if(darkModeFlag == Configuration.UI_MODE_NIGHT_YES) {
                    decorViewFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    decorViewFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                w.getDecorView().setSystemUiVisibility(decorViewFlags);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate.
        outState.putString("mCurrentlyLoadedUrl", mCurrentlyLoadedUrl);
    }

    @Override
    public boolean uiEvent(String eventName, Object data) {

        // Returns false only when events cannot be handled now; any other event, matched or not,
        // reports true.
        if (!canHandleUIEvent()) {
            return false;
        }

        if (eventName != null && "evInappMessageContentUpdated".equalsIgnoreCase(eventName)) {
            if (data instanceof InappMessage) {
                InappMessage msg = (InappMessage) data;

                // Reloads only when the shown page is the updated message file, compared
                // case-insensitively; data-loaded pages have a null URL and are skipped.
                if (mCurrentlyLoadedUrl != null && mCurrentlyLoadedUrl.equalsIgnoreCase(msg.getDownloadedHtmlMsgFileUrl())) {
                    loadUrl(msg.getDownloadedHtmlMsgFileUrl());
                }


            }
        }

        return true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both logos must exist in the layout; the hidden one is INVISIBLE rather than GONE, so
        // both keep their space.
        if (mLogoWoche != null && mLogo != null) {
            if (getArguments() != null && getArguments().getBoolean(ARG_WOCHE_LOGO, false)) {
                mLogoWoche.setVisibility(View.VISIBLE);
                mLogo.setVisibility(View.INVISIBLE);
            } else {
                mLogoWoche.setVisibility(View.INVISIBLE);
                mLogo.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // While consent management is enabled the switch changes neither the tracking setting nor
        // its label.
        if (!ConsentManager.get().isConsentEnabled()) {
            FAZTrackingManager.get().setTrackingDisabled(!isChecked);

            if (!isChecked) {
                mPrivacySwitch.setText(R.string.tracking_switch_inactive);
            } else {
                mPrivacySwitch.setText(R.string.tracking_switch_active);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are told apart by view identity, since one listener serves all buttons and the
        // title.
        if (v == mCloseBtn) {
            dismiss();
        } else if (v == mBackBtn) {
            if (this.mWebView.canGoBack()) {
                this.mWebView.goBack();
            } else {
                // With no history left the back button hides itself instead of doing nothing.
                mBackBtn.setVisibility(View.GONE);
            }
        } else if (v == this.mPopupTitleTextView) {
            long currentTimeMillis = System.currentTimeMillis();
            // A tap more than 5000 ms after the window start opens a new window, e.g. taps at 0,
            // 1000 and 2000 ms count 1, 2, 3, but a tap at 6000 ms resets the count to 1 and
            // cancels any toast.
            if (this.debugOpenStartMillis == 0 || currentTimeMillis - this.debugOpenStartMillis > 5000) {
                this.debugOpenStartMillis = currentTimeMillis;
                this.debugOpenCounter = 1;
                if (this.debugLastToast != null) {
                    this.debugLastToast.cancel();
                    this.debugLastToast = null;
                }
            } else {
                this.debugOpenCounter++;
            }

            // At ten taps within the window the debug dialog opens; each further tap in the same
            // window opens it again.
            if (this.debugOpenCounter >= 10) {
                if (this.debugLastToast != null) {
                    this.debugLastToast.cancel();
                    this.debugLastToast = null;
                }

                performDebugDialog();
            } else if (this.debugOpenCounter >= 5) {
                String text = getString(R.string.debug_toast, 10 - this.debugOpenCounter);
                // One toast is reused and its text replaced, so repeated taps update it instead of
                // stacking new ones.
                if (this.debugLastToast == null) {
                    this.debugLastToast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
                } else {
                    this.debugLastToast.setText(text);
                }
                this.debugLastToast.show();
            }
        } else if(v == mPrivacyButton) {
            FragmentActivity activity = getActivity();
            // The consent view needs an activity; without one the dialog also stays open.
            if (activity != null) {
                ConsentManager.get().showConsentView(activity);
                dismiss();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Calling the correct popup theme
        setStyle(0, R.style.PopUpNormalDialogStyle);
        // Restores the URL saved in onSaveInstanceState so uiEvent can still match it after
        // recreation.
        if (savedInstanceState != null) {
            mCurrentlyLoadedUrl = savedInstanceState.getString("mCurrentlyLoadedUrl");
        }
    }
}
