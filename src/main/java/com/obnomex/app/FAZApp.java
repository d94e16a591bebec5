/*
 * Adds to FAZBaseApp one application-wide coroutine scope on Dispatchers.Default and a typed
 * accessor for the running application.
 */
package com.obnomex.app;

import com.obnomex.p4p.core.App;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

/**
 * The application class named in the manifest.
 */
public class FAZApp extends FAZBaseApp {

    /**
     * App-wide scope for work that outlives screens. It is never cancelled, and a failing child
     * does not cancel the others.
     */
    private final CoroutineScope mCoroutineScope =
            CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));

    /**
     * Casts whatever App.get() returns; throws ClassCastException if the running application is
     * not a FAZApp.
     */
    public static FAZApp get() {
        return (FAZApp) App.get();
    }

    public CoroutineScope getCoroutineScope() {
        return mCoroutineScope;
    }
}
