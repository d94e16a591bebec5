/*
 * Sets up a WebView for JavaScript, pop-up windows and full-screen video, and passes window and
 * custom-view events to an ActivityCallback. The constructor installs this client and a JavaScript
 * bridge, so creating the object is enough to activate it. When a page opens a new window, a
 * separate WebView catches the window's first URL. Either the callback takes that URL or it is
 * opened in an external app. The end of full-screen video is detected by MediaPlayer listeners or
 * by an injected script that calls back through the bridge, and both paths lead to
 * onHideCustomView.
 */
package com.obnomex.p4p.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class P4PWebChromeClient extends WebChromeClient {

    private static final String DBG_TAG = "P4PWebChromeClient";
    private static final boolean DBG = false;

    /**
     * Receives custom-view show and hide events and gets first say over a new window's URL. URLs
     * can be sent to an external app only when this callback is also an Activity.
     */
    private final ActivityCallback activityCallback;

    /**
     * The video-end script is injected into this WebView, not into the view passed to
     * onShowCustomView.
     */
    private final WebView webView;

    public P4PWebChromeClient(final ActivityCallback activityCallback, final WebView webView) {
        this.activityCallback = activityCallback;
        this.webView = webView;

        webView.getSettings().setJavaScriptEnabled(true);
        // Multiple-window support together with automatic window opening lets window.open calls
        // reach onCreateWindow instead of loading in place.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);

        webView.setWebChromeClient(this);
        // The name must match the object the injected script calls,
        // _VideoEnabledWebView.notifyVideoEnd().
        webView.addJavascriptInterface(new JsVideoBridge(), "_VideoEnabledWebView");

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAllowFileAccess(true);

        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    }

    /**
     * Hands the page a new WebView through the WebViewTransport message, and returning true tells
     * WebView that a window was supplied. That window's client intercepts only until a page
     * starts, because onPageStarted removes it.
     */
    @Override
    public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        final WebView newWindow = new WebView(view.getContext());
        newWindow.setWebViewClient(new P4PWebViewClient() {
            // The callback wins if it returns true. Otherwise, when the callback is an Activity,
            // the client is dropped, the URL goes to an ACTION_VIEW intent, and the unused WebView
            // is stopped and destroyed one second later. In any other case false lets the
            // inherited deeplink and mailto handling run.
            private boolean handleNewWindowUrl(final WebView view, String url) {
                if (activityCallback.webViewShouldOverrideUrlLoadingForNewWindow(view, url)) {
                    return true;
                } else if (activityCallback instanceof Activity) {
                    view.setWebViewClient(null);

                    // Abbrechen und URLs im externen Browser öffnen
                    newWindow.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                newWindow.stopLoading();
                                newWindow.destroy();
                            } catch (Throwable t) { /*Ignore*/ }
                        }
                    }, 1000);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    ((Activity)activityCallback).startActivity(intent);

                    return true;
                }
                return false;
            }

            @SuppressWarnings("deprecation")

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Once a page actually starts, interception ends and the window loads like a plain
                // WebView.
                view.setWebViewClient(null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                if (handleNewWindowUrl(view, request.getUrl().toString()))
                    return true;
                return super.shouldOverrideUrlLoading(view,request);
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                if (handleNewWindowUrl(view, url))
                    return true;
                return super.shouldOverrideUrlLoading(view,url);
            }
        });

        ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWindow);
        resultMsg.sendToTarget();
        return true;
    }


    @Override
    public void onHideCustomView() {
        activityCallback.onHideCustomView();
    }

    /**
     * Ignores the requested orientation.
     */
    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }

    /**
     * Handles only FrameLayout containers; any other view is neither forwarded to the callback nor
     * given an end detector. The focused child decides how the end of playback is caught.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (view instanceof FrameLayout) {
            activityCallback.onShowCustomView(view, callback);

            FrameLayout frame = (FrameLayout) view;
            View vComponent = frame.getFocusedChild();
            view.setBackgroundColor(0xFF000000);
            if (vComponent instanceof VideoView) {
                // standard video player
                ((VideoView) vComponent).setOnCompletionListener(onCompletionListener);
                ((VideoView) vComponent).setOnErrorListener(onErrorListener);
            } else {
                if (null != webView && webView.getSettings().getJavaScriptEnabled()) {
                    if (vComponent instanceof SurfaceView) {
                        // A var declaration without a value keeps an existing global, so the
                        // last-video marker survives reinjection. Entering full screen again for
                        // the same first video element therefore adds no second ended listener.
                        String js = "javascript:";
                        js += "var _ytrp_html5_video_last;";
                        js += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                        js += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                        js += "_ytrp_html5_video_last = _ytrp_html5_video;";
                        js += "function _ytrp_html5_video_ended() {";
                        js += "_VideoEnabledWebView.notifyVideoEnd();"; // Must match
                        // the JavascriptInterface
                        // method of
                        // JsVideoBridge
                        js += "}";
                        js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                        js += "}";

                        webView.loadUrl(js);
                    }
                }
            }
        }
    }

    /**
     * Page JavaScript calls this method on a thread other than the main one, so it posts to the
     * main looper before onHideCustomView touches views.
     */
    final class JsVideoBridge {
        /**
         * This method is called when the video has ended.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void notifyVideoEnd() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    P4PWebChromeClient.this.onHideCustomView();
                }
            });
        }
    }

    /**
     * Closes the custom view when the native player finishes, the same way the script path does.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            onHideCustomView();
        }
    };

    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return false; // By returning false, onCompletion() will be called
        }
    };


    /**
     * A true return from webViewShouldOverrideUrlLoadingForNewWindow means the URL was consumed
     * and the new window does nothing further.
     */
    public interface ActivityCallback {
        boolean webViewShouldOverrideUrlLoadingForNewWindow(WebView webView, String url);
        void onHideCustomView();
        void onShowCustomView(View view, CustomViewCallback callback);
    }
}
