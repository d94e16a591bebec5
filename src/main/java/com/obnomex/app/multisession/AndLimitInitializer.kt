/*
 * Supplies the combined-subscription session limit, 5 when no "FAZandFAS" entry is configured.
 */
package com.obnomex.app.multisession

internal object AndLimitInitializer : () -> Int {
    override fun invoke(): Int {
        return SessionManager.sessionLimit.getOrDefault("FAZandFAS", 5)
    }
}
