/*
 * Provides the comma-separated whitelist entries from app parameters for a lazy delegate.
 */
package com.obnomex.app.multisession

internal object WhitelistInitializer : () -> List<String> {
    override fun invoke(): List<String> {
        return SessionManager.findWhitelistedIpAddresses()
    }
}
