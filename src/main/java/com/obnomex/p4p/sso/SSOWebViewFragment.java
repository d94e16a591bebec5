/*
 * Shows the SSO login or registration page in a frameless dialog WebView. onResume reads the entry
 * point, title and a must-be-logged-in flag from the arguments and loads the matching URL unless
 * the WebView already shows it. The client shows the progress bar from page start to page finish
 * and passes SSO parameters to the page's JavaScript after each finished page. A URL that the SSO
 * policy accepts as a login success clears the flag and closes the dialog, while closing with the
 * flag still set logs the user out.
 */
package com.obnomex.p4p.sso;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseDialogFragment;
import com.obnomex.p4p.ui.P4PWebViewClient;
import com.obnomex.p4plib.R;

public class SSOWebViewFragment extends P4PBaseDialogFragment implements View.OnClickListener{

    public static final String TAG = "P4PLib2";
    public static final String EXTRA_ENTRY_POINT = "EXTRA_ENTRY_POINT";
    public static final String ENTRY_LOGIN = "login";
    public static final String ENTRY_REGISTER = "register";
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_MUST_BE_LOGGEDIN_AFTER_CLOSE = "EXTRA_MUST_BE_LOGGEDIN_AFTER_CLOSE";

    protected WebView mWebView;
    protected ProgressBar mWebViewProgress; //here no progress dialog used, progress only shown during webviewloading
    protected View mCloseButton;
    protected TextView mTitleTextView;
    /**
     * Only "login" and "register" load a page; any other value leaves the WebView empty.
     */
    protected String mEntryPoint = ENTRY_LOGIN;
    protected String mTitle;
    /**
     * While true, any dismiss logs the user out; only a recognized login success clears it.
     */
    protected boolean mMustBeLoggedInAfterMyPassWebViewClosed = false;

    protected int getLayoutResourceId(){
        return R.layout.sso_webview_fragment;
    }

    protected WebViewClient mWebViewClient = new P4PWebViewClient(){

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            App.get().getUserIdPolicy().sso().callJavascriptSetParams(webView);
            mWebViewProgress.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            mWebViewProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The flag is cleared before dismiss so a successful login is not logged out again,
            // and returning true stops the WebView from loading the success URL.
            if (App.get().getUserIdPolicy().sso().processLoginSuccessUrl(url)){ //successfull login triggered here
                mMustBeLoggedInAfterMyPassWebViewClosed = false;
                dismiss();
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    @Override
    public void dismiss() {
        // Cleared before logout so a second dismiss does not log out again.
        if (mMustBeLoggedInAfterMyPassWebViewClosed){
            mMustBeLoggedInAfterMyPassWebViewClosed = false;
            App.get().getUserIdPolicy().sso().logout();
        }
        super.dismiss();
    }

    @Override
    public boolean handleBackPressed() {
        // Back first walks the WebView history; returning false lets the caller handle back, e.g.
        // close the dialog.
        if (mWebView.canGoBack()){
            mWebView.goBack();
            return true;
        }else{
            return false;
        }
    }

    protected int getStyle(){
        return R.style.AppTheme_SSODialogFragmentTheme;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, getStyle());
    }

    protected void loadUrl(){
        if (mEntryPoint !=null && mEntryPoint.equals(ENTRY_LOGIN)){
            loadUrl( App.get().getUserIdPolicy().sso().getLoginUrl());
        }else if (mEntryPoint !=null &&  mEntryPoint.equals(ENTRY_REGISTER)){
            loadUrl(App.get().getUserIdPolicy().sso().getRegisterUrl());
        }
    }

    protected void loadUrl(String url){
        // Skips the load when the WebView already shows that URL, so a resume does not restart the
        // page the user is on.
        if (mWebView.getUrl()==null || !mWebView.getUrl().equals(url)){
            mWebView.loadUrl(url);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutResourceId(), container, false);
        mWebViewProgress = (ProgressBar)v.findViewById(R.id.webViewProgressBar);
        mWebView = (WebView)v.findViewById(R.id.webView);
        // Cache, form data and history are wiped each time the view is created, so no earlier
        // session's pages or inputs show up.
        mWebView.clearCache(true);
        mWebView.clearFormData();
        mWebView.clearHistory();
        mWebView.setScrollContainer(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setInitialScale(1);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.setWebViewClient(mWebViewClient);

        mTitleTextView = (TextView)v.findViewById(R.id.webViewTitleTextView);
        mCloseButton = v.findViewById(R.id.closeBtn);
        if (mCloseButton!=null){
            mCloseButton.setOnClickListener(this);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without app state the dialog closes before reading arguments or loading anything.
        if (App.get().getState()==null){
            dismiss();
            return;
        }
        // The arguments are read again on every resume, so the logout flag returns to its argument
        // value each time the dialog resumes.
        if (getArguments()!=null){
            mEntryPoint = getArguments().getString(EXTRA_ENTRY_POINT, ENTRY_LOGIN);
            mTitle = getArguments().getString(EXTRA_TITLE, null);
            mMustBeLoggedInAfterMyPassWebViewClosed =getArguments().getBoolean(EXTRA_MUST_BE_LOGGEDIN_AFTER_CLOSE, false);
        }

        loadUrl();
        if (mTitleTextView !=null){
            mTitleTextView.setText(mTitle);
        }
    }

    @Override
    public void onClick(View v) {
        if (v==mCloseButton){
            dismiss();
        }
    }
}
