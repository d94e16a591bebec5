package com.obnomex.p4p.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.deeplinks.P4PDeeplinkHandler;
import com.obnomex.deeplinks.P4PDeeplinks;
import com.obnomex.p4p.core.App;
import com.obnomex.p4plib.R;

/**
 * Order matters here. The deeplink policy sees a URL first, then a registered deeplink handler,
 * and only then mailto links. Anything left over gets the default WebView handling.
 */
public class P4PWebViewClient extends WebViewClient {
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String s) {
        if (App.get().getDeeplinkPolicy().processDeeplink(s))
            return true;
        P4PDeeplinkHandler handler = P4PDeeplinks.findHandlerForUrl(s);
        if (handler != null) {
            // consume Deeplink if handler is found
            handler.handleUrl(s);
            return true;
        }
        if (s.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("message/rfc822");
            intent.setData(Uri.parse(s));

            try {
                App.get().getCurrentActivity().startActivity(intent);
                return true;
            } catch (ActivityNotFoundException activityNotFoundException) {
                App.get().popups().newMsg(R.string.noEmailAppFound).show();
                // After the message is shown, returning true keeps the WebView on the current
                // page. Any other failure falls through to the default handling.
                return true;
            } catch (Throwable t) { /* Continue */ }
        }
        return super.shouldOverrideUrlLoading(view, s);
    }
}
