/*
 * Provides the IO dispatcher that session network calls run on, supplied as a lazy initializer.
 */
package com.obnomex.app.multisession

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal object IoDispatcherInitializer: () -> CoroutineDispatcher {
    override fun invoke(): CoroutineDispatcher {
        return Dispatchers.IO
    }

}
