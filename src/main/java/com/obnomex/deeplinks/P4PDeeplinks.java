/*
 * Keeps a process-wide list of deeplink handlers and picks the one that should take a URL.
 * setHandler swaps out any handler equal to the new one and re-sorts the list by prefix length,
 * shortest first. It then tells the new handler which one it displaced. findHandlerForUrl walks
 * that order and returns the first handler whose canHandleUrl accepts the URL, or null if none
 * does. Both methods lock the same list.
 */
package com.obnomex.deeplinks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class P4PDeeplinks {

    private static List<P4PDeeplinkHandler> mHandlers = null;

    static {
        // The static block runs when the class loads, so the coupon redeem handler is in the list
        // before any setHandler call.
        mHandlers = new ArrayList<P4PDeeplinkHandler>();
        //Register default handlers
        mHandlers.add(new RedeemCouponDeeplinkHandler());

    }

    public static P4PDeeplinkHandler setHandler(P4PDeeplinkHandler handler){
        P4PDeeplinkHandler oldHandler = null;

        synchronized (mHandlers){
            // indexOf matches by equals, so a handler counts as a replacement only when equals
            // says so.
            int idx = mHandlers.indexOf(handler);
            if (idx >= 0){
                oldHandler = mHandlers.remove(idx);
            }

            mHandlers.add(handler);

            // Collections.sort is stable, so handlers with equal prefix lengths keep their
            // insertion order; prefixes of length 25 and 10 end up ordered 10 then 25.
            Collections.sort(mHandlers, new Comparator<P4PDeeplinkHandler>() {
                @Override
                public int compare(P4PDeeplinkHandler o1, P4PDeeplinkHandler o2) {
                    return comparePrefixLength(o1, o2);
                }

                public int comparePrefixLength(P4PDeeplinkHandler o1, P4PDeeplinkHandler o2){
                    return o1.getDeeplinkPreffix().length() - o2.getDeeplinkPreffix().length();
                }
            });
        }

        if (oldHandler != null){
            // Called outside the lock, and only when an equal handler was removed.
            handler.suppresses(oldHandler);
        }

        return oldHandler;
    }

    public static P4PDeeplinkHandler findHandlerForUrl(String url){
        synchronized (mHandlers){
            for (int idx = 0; idx < mHandlers.size(); idx++){
                P4PDeeplinkHandler h = mHandlers.get(idx);
                if (h.canHandleUrl(url)){
                    return h;
                }
            }
        }

        return null;
    }
}
