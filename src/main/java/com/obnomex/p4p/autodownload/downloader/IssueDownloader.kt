/*
 * Base for downloading one issue inside a coroutine on the IO dispatcher. execute looks up the
 * Issue by id and purges its directory when an updated version exists. It then registers for
 * "evIssueDirUpdate" events and starts the download through the issue action policy. After that it
 * polls every 200 ms, passing progress to the callback, until checkIfFinished is true. Subclasses
 * turn directory events into progress and status through onIssueDirUpdate and the protected
 * setters, and may add polling work in onCustomCheck. Progress, status and issue state are atomics
 * because events and the polling loop can run on different threads.
 */
package com.obnomex.p4p.autodownload.downloader

import com.obnomex.events.EV
import com.obnomex.events.EvReceiver
import com.obnomex.p4p.core.App
import com.obnomex.p4p.model.Issue
import com.obnomex.p4p.policies.storage.IssueDirEvent
import com.obnomex.p4p.policies.storage.download.zip.ZipDir

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

abstract class IssueDownloader(protected val issueId: Int, protected val updateProgress: suspend (iss: Issue, progress: Int) -> Unit) : EvReceiver {

    companion object{
        private const val TAG = "IssueDownloader"
        private const val DBG = false
    }

    open val logTag = TAG

    enum class Result {
        UNIDENTIFIED,
        SUCCESS,
        IN_PROGRESS,
        FAILED
    }

    /**
     * Set when the polling loop ends; from then on uiEvent ignores every event and returns false.
     */
    private var isFinished = false
    /**
     * Stays uninitialized until execute finds the issue, so reading issue earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _issue : Issue

    private val appState by lazy {
        App.get().state
    }

    private val issueActionPolicy by lazy {
        App.get().issueActionPolicy
    }

    // Debug logging is disabled
    protected fun log(msg: String){
    }

    val issue : Issue
        get() {
            return this._issue
        }

    private val _issueState = AtomicInteger(0)

    private val _status = AtomicReference(Result.UNIDENTIFIED)

    private val _progress = AtomicInteger(0)

    val issueState : Int
        get() {
            return this._issueState.get()
        }

    val progress : Int
        get() {
            return this._progress.get()
        }

    val status : Result
        get() {
            return this._status.get()
        }

    suspend fun execute(): Result =
        withContext(Dispatchers.IO){
            log("execute | issueId: $issueId, appState: $appState")
            // An id of zero or below, or no app state, fails at once.
            if (issueId <= 0 || appState == null) {
                return@withContext result(Result.FAILED)
            }

            appState?.pdfPlaces?.findDocumentById(issueId)?.let {
                _issue = it
            } ?: return@withContext result(Result.FAILED)

            // A non-null updatedIssue means the stored directory is discarded before downloading
            // again.
            _issue.updatedIssue?.let {
                _issue.dir?.purge()
            }

            // Registered before the download starts so early directory events are not lost.
            EV.register("evIssueDirUpdate", this@IssueDownloader)

            issueActionPolicy.downloadIssue(_issue, this@IssueDownloader).let {
                if (!it) {
                    return@withContext result(Result.FAILED)
                }
            }

            // Records the download as started, with the current unix timestamp.
            App.get().p4pTracking().setDownloadProperties(issueId, true, App.get().unixTimestamp.toLong())

            // Gives the first events time to arrive before the first check.
            delay(200)
            onCustomCheck()

            // Each pass reports progress and then checks completion, and the loop exits only
            // through that check.
            while (true) {
                updateProgress(_issue, progress)

                if (checkIfFinished()) {
                    isFinished = true
                    // Re-stores the status that subclasses set and returns it as the final result.
                    return@withContext result(status)
                }

                delay(200)
                onCustomCheck()
            }
            // Never reached: gives the lambda its Result type for the compiler.
            @Suppress("UNREACHABLE_CODE")
            result(status)
        }

    abstract fun onIssueDirUpdate(dirEvent: IssueDirEvent, zipDir: ZipDir)

    open fun checkIfFinished(): Boolean {
        // For example, progress 100 with status IN_PROGRESS keeps polling, while FAILED ends it at
        // any progress.
        return (progress == 100 && status == Result.SUCCESS) || status == Result.FAILED
    }

    open suspend fun onCustomCheck(){}

    /**
     * Storing the result here makes early exits leave status matching the returned value.
     */
    protected fun result(result : Result) : Result {
        updateStatus(result)
        return result
    }

    /**
     * Returns true for every evIssueDirUpdate, even one about another issue or a non-ZipDir
     * directory, and false for other names or once finished.
     */
    override fun uiEvent(eventName: String?, data: Any?): Boolean {
        if(isFinished) return false
        if(eventName == "evIssueDirUpdate") {
            val dirEvent = data as? IssueDirEvent
            dirEvent?.dir?.let{
                if(it is ZipDir) {
                    val zipDir = it

                    // Issue state takes the status of any ZipDir event, before the id filter
                    // below.
                    updateIssueState(zipDir.status)

                    // Only events for this issue reach the subclass.
                    if(zipDir.issueId == issueId) {
                        onIssueDirUpdate(dirEvent, zipDir)
                    }
                }
            }

            return true
        }
        return false
    }

    protected fun updateIssueState(state: Int){
        _issueState.set(state)
        log("updateIssueState | state: $state")
    }

    protected fun updateProgress(progress: Int){
        _progress.set(progress)
        log("updateProgress | progress: $progress")
    }

    protected fun updateStatus(status: Result){
        _status.set(status)
        log("updateStatus | status: $status")
    }
}
