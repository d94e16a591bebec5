/*
 * Runs a subclass's deeplink handling, either queued onto the UI thread by post or directly by
 * processDeeplink, which reports false whenever the handler throws.
 */
package com.obnomex.p4p.policies.deeplinks;

import com.obnomex.p4p.core.App;

public abstract class DeeplinkPolicy {

    public static final String TAG = "P4PLib2";

    public final void post(String s) {
        App.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processDeeplink(s);
            }
        });
    }

    public final boolean processDeeplink(String s) {
        boolean result = false;
        try {
            result = processDeeplinkImpl(s);
        } catch (Throwable e) { }
        return result;
    }

    protected abstract boolean processDeeplinkImpl(String s);

}
