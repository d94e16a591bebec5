/*
 * Loads the configured session limits map for the companion's lazy sessionLimit.
 */
package com.obnomex.app.multisession

internal object SessionLimitInitializer : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> {
        return SessionManager.findSessionLimits()
    }
}
