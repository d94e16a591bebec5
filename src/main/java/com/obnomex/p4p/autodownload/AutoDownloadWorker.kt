/*
 * Downloads a batch of issues in the background as a WorkManager job and reports progress through
 * one notification. start() enqueues a single unique request carrying the issue ids and a network
 * constraint. doWork() turns the ids into issues and keeps those the user can access that are
 * missing or have an update. It downloads them one by one, highest id first, and posts a summary
 * notification at the end. Per-issue progress is kept in issuesProgress and summed into one
 * throttled progress bar, with lastProgressUpdateMillis as the throttle clock.
 */
package com.obnomex.p4p.autodownload

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.obnomex.p4p.autodownload.downloader.DefaultIssueDownloader
import com.obnomex.p4p.autodownload.downloader.IssueDownloader
import com.obnomex.p4p.autodownload.downloader.PageByPageIssueDownloader
import com.obnomex.p4p.core.App
import com.obnomex.p4p.model.Issue
import com.obnomex.p4p.policies.access.AccessPolicy
import com.obnomex.p4p.policies.download.DownloadPolicy
import com.obnomex.util.getNotificationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/**
 * This class will auto download all issues of the supplied parameters, then show a notification.
 * Use start(AutoDownloadAction) to start an auto download process
 */
class AutoDownloadWorker(appContext: Context, workerParameters: WorkerParameters) :
        CoroutineWorker(appContext, workerParameters) {

    /**
     * Maps issue id to that issue's progress. updateProgress treats each value as out of 100, so
     * every issue must be seeded with 0 before downloads start, or the total would be too small.
     */
    private val issuesProgress = ConcurrentHashMap<Int, Int>()
    /**
     * A negative value means no progress with a non-zero total has been shown yet, so the next
     * update always goes through.
     */
    private var lastProgressUpdateMillis: Long = -1

    private val downloadPolicy: DownloadPolicy by lazy { App.get().downloadPolicy }
    private val accessPolicy: AccessPolicy by lazy { App.get().accessPolicy }

    /**
     * Progress is shown at most once per [MAX_PROGRESS_UPDATE_INTERVAL], except for the first and the final update.
     */
    private fun shouldUpdateProgress(isMaxProgress: Boolean): Boolean {
        val now = App.get().currTimeMillis()
        return when {
            // Example: last shown at 10000 and now 10500 gives 500 < 1200, so the update is
            // skipped unless this is the final one.
            lastProgressUpdateMillis < 0 -> true
            (now - lastProgressUpdateMillis) >= MAX_PROGRESS_UPDATE_INTERVAL -> true
            isMaxProgress -> true
            else -> false
        }
    }

    /**
     * Store the progress of one issue and update the progress notification for all issues.
     */
    private suspend fun updateIssueProgress(issue: Issue, progress: Int) {
        issuesProgress[issue.id] = progress
        val builder = downloadPolicy.createAutoDownloadProgressNotification(issue)
        updateProgress(builder)
    }

    private suspend fun updateNotification(
            notificationBuilder: NotificationCompat.Builder,
            notificationIdInc: Int = 0,
            setForeground: Boolean = true
    ) {
        val notification = notificationBuilder.build()
        // With the default increment of 0 the id is 1, the same as NOTIFICATION_ID, so progress
        // updates replace each other. The finished notification passes 1, gets id 2, and removes
        // the progress notification first.
        var notificationId = notificationIdInc + 1
        if (notificationId != NOTIFICATION_ID) {
            getNotificationManager().cancel(NOTIFICATION_ID)
        }
        getNotificationManager().notify(notificationId, notification)
        if (setForeground) {
            // If promoting to foreground throws, the error is only printed and the download goes
            // on with a normal notification.
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // Android 14 and later require a foreground service type, so data sync is
                    // declared here.
                    setForeground(ForegroundInfo(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC))
                } else {
                    setForeground(ForegroundInfo(notificationId, notification))
                }
            }.onFailure {
                it.printStackTrace()
            }
        }
    }

    private suspend fun updateProgress(notificationBuilder: NotificationCompat.Builder) {
        // Example: three issues at 100, 50 and 0 give a maximum of 300 and a current value of 150,
        // shown as a half-full bar.
        val maxIssuesProgress = issuesProgress.size * 100
        val currentIssuesProgress = issuesProgress.values.sum()
        log("updateProgress(progress:${currentIssuesProgress}, progressMax:${maxIssuesProgress})")

        val shouldUpdate = shouldUpdateProgress(isMaxProgress = currentIssuesProgress == maxIssuesProgress)
        if (!shouldUpdate) return

        notificationBuilder.setProgress(maxIssuesProgress, currentIssuesProgress, false)
        updateNotification(notificationBuilder)

        // The clock only starts once some progress exists, so updates at 0% do not start the
        // throttle.
        if (currentIssuesProgress > 0) {
            lastProgressUpdateMillis = App.get().currTimeMillis()
        }
    }

    /**
     * Auto download all provided issues, then show a notification.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        log("doWork")
        val state = App.get().state ?: return@withContext Result.failure()
        log("doWork (appState:$state)")
        // The key must match the one written in start().
        val issueIdsArray = inputData.getIntArray("kIssueIdsArray") ?: return@withContext Result.failure()
        log("doWork (issueIdsArray:${issueIdsArray.contentToString()})")
        val pdfPlaces = App.get().state?.pdfPlaces ?: return@withContext Result.failure()
        log("doWork (pdfPlaces:$pdfPlaces)")
        // Ids that pdfPlaces cannot resolve are dropped without notice.
        val issues = issueIdsArray.toList().mapNotNull { id -> pdfPlaces.findDocumentById(id) }

        // An issue is downloaded again when it is already complete but has an updated version.
        val issuesSorted = issues
                .filter { accessPolicy.hasDocAccess(it) }
                .filter { !isDownloaded(it) || needsUpdate(it) } //download if needed
                .sortedByDescending { it.id }

        log("doWork (issues:${issuesSorted.size})")
        // Nothing to download means no notification is ever posted.
        if (issuesSorted.isEmpty()) return@withContext Result.success()

        var notificationBuilder: NotificationCompat.Builder = downloadPolicy.createAutoDownloadInitNotification()
        updateNotification(notificationBuilder)
        // Keeps the init notification visible for at least 800 ms before progress updates replace
        // it.
        delay(800)

        issuesSorted.forEach { //init all to 0
            issuesProgress[it.id] = 0
        }

        issuesSorted.forEach { issue ->
            log("doWork | download ${issue.id}")

            // Both downloaders report back through updateIssueProgress, so their progress goes
            // into the shared map and notification.
            val downloader = if (issue.flagPageByPage) {
                PageByPageIssueDownloader(
                        issue.id,
                        this@AutoDownloadWorker::updateIssueProgress
                )
            } else {
                DefaultIssueDownloader(
                        issue.id,
                        this@AutoDownloadWorker::updateIssueProgress
                )
            }
            val downloadResult = downloader.execute()
            if (downloadResult == IssueDownloader.Result.FAILED) {
                // A failed issue is marked 100 so the summed bar can still reach its maximum and
                // the final update is not throttled.
                updateIssueProgress(issue, 100)
            }

            log("doWork | download ${issue.id} | result: $downloadResult")
        }
        delay(1000)

        // Success is judged by the directory status on disk, not by the downloader's returned
        // result.
        val downloadSucceededIssues = issuesSorted.filter { isDownloaded(it) }
        val downloadFailedIssues = issuesSorted.filter { it !in downloadSucceededIssues }

        notificationBuilder = downloadPolicy.createAutoDownloadFinishedNotification(
                downloadSucceededIssues,
                downloadFailedIssues
        )
        // Posted without foreground, so the worker's foreground notification is not tied to this
        // summary.
        updateNotification(notificationBuilder, 1, false)

        log("doWork | done")

        return@withContext Result.success()
    }

    // status 3 marks a completely downloaded issue directory
    private fun isDownloaded(issue: Issue): Boolean = issue.getDir()?.getStatus() == 3

    private fun needsUpdate(issue: Issue): Boolean = issue.updatedIssue != null

    companion object {

        private const val DBG = false
        private const val TAG = "AutoDownloadWorker"
        private const val MAX_PROGRESS_UPDATE_INTERVAL: Long = 1200 // Millis

        private const val NOTIFICATION_ID = 1

        fun start(
                action: AutoDownloadAction
        ) {
            log("start(action=$action)")
            // Downloads are limited to unmetered networks such as Wi-Fi unless the policy allows
            // mobile data.
            val networkType = if (!App.get().downloadPolicy.isMobileNetworkAllowed) {
                NetworkType.UNMETERED
            } else {
                NetworkType.CONNECTED
            }

            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(networkType)
                    .build()

            val data = Data.Builder()
                    .put("kIssueIdsArray", action.getAllIssueIds())
                    .build()

            val work: OneTimeWorkRequest = OneTimeWorkRequest.Builder(AutoDownloadWorker::class.java)
                    .setConstraints(constraints)
                    .setInputData(data)
                    .build()

            // KEEP means a new request is dropped while a job with this unique name is still
            // pending or running, so its issue ids are not added to that job.
            WorkManager.getInstance(App.get().applicationContext)
                    .enqueueUniqueWork("AutoDownloadWorker", ExistingWorkPolicy.KEEP, work)
        }

        private fun log(message: String) {
            // Logging is compiled out while DBG is false.
            if (DBG) {
                Log.d(TAG, message)
            }
        }
    }
}
