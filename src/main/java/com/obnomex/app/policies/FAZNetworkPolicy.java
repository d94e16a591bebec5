/*
 * Network policy that keeps the base network detection and changes only which networks count for
 * downloads.
 */
package com.obnomex.app.policies;

import com.obnomex.app.FAZBaseApp;
import com.obnomex.p4p.policies.network.NetworkPolicy;

/**
 * Downloads over the mobile network follow the setting FAZBaseApp.PREF_MOBILE_NETWORK, which
 * allows them unless it has been switched off.
 */
public class FAZNetworkPolicy extends NetworkPolicy {

    public FAZNetworkPolicy() {
        super();
    }

    @Override
    public boolean hasNetworkForDownload() {
        // Example: on mobile with the setting never written, the default true allows the download.
        // Any other network except NONE always allows it.
        NETWORK network = getActiveNetwork();
        if (network == NETWORK.MOBILE) {
            return FAZBaseApp.get().getPreferences(FAZBaseApp.PREFS).getBoolean(FAZBaseApp.PREF_MOBILE_NETWORK, true);
        }
        return network != NETWORK.NONE;
    }
}
