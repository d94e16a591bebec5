/*
 * Wraps a main-thread scope and the job of the latest run. run cancels the previous job, then
 * launches one that computes on Dispatchers.Default and calls onMain back on the main thread.
 */
package com.obnomex.app

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs a piece of work off the main thread and hands its result to the main thread. A new run
 * replaces the pending one, so only the latest result is delivered.
 */
class CoroutineRunner(tag: String) {

    /**
     * SupervisorJob keeps one failed run from cancelling the scope, so later runs still start.
     * Main makes onMain run on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + CoroutineName(tag))
    private var job: Job? = null

    fun <T> run(background: () -> T, onMain: (T) -> Unit) {
        // Cancellation is cooperative: a background lambda that is already running goes on to its
        // end, but withContext then throws CancellationException, so its result never reaches
        // onMain.
        job?.cancel()
        job = scope.launch {
            val result = withContext(Dispatchers.Default) { background() }
            onMain(result)
        }
    }

    /**
     * Cancels the pending work; the runner stays usable for later runs.
     */
    fun cleanUp() {
        job = null
        // Cancels only the children; cancelling the scope's own job would make every later launch
        // start already cancelled.
        scope.coroutineContext.cancelChildren()
    }
}
