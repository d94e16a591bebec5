/*
 * Supplies the single-subscription session limit, 2 when no "FAZorFAS" entry is configured.
 */
package com.obnomex.app.multisession

internal object OrLimitInitializer : () -> Int {
    override fun invoke(): Int {
        return SessionManager.sessionLimit.getOrDefault("FAZorFAS", 2)
    }
}
