/*
 * Hands lazy delegates the application's shared coroutine scope, on which background session work
 * is launched.
 */
package com.obnomex.app.multisession

import com.obnomex.app.FAZApp
import kotlinx.coroutines.CoroutineScope

internal object ExternalScopeInitializer : () -> CoroutineScope {
    override fun invoke(): CoroutineScope {
        return FAZApp.get().coroutineScope
    }
}
