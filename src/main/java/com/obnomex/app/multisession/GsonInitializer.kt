/*
 * Creates the Gson instance used lazily to parse and serialize sessions.
 */
package com.obnomex.app.multisession

import com.google.gson.Gson

internal object GsonInitializer : () -> Gson {
    override fun invoke(): Gson {
        return Gson()
    }
}
