/*
 * Specialises IssueDownloader for issues fetched as one zip. onCustomCheck reports success when
 * the issue dir already has status 3. onIssueDirUpdate maps each dir event to a result and
 * forwards the zip's own progress.
 */
package com.obnomex.p4p.autodownload.downloader

import com.obnomex.p4p.model.Issue
import com.obnomex.p4p.policies.storage.IssueDirEvent
import com.obnomex.p4p.policies.storage.download.zip.ZipDir

/**
 * Downloads an issue as one zip (not page by page). The issue dir events report the zip download's
 * progress; the download is done when the issue dir is ready (status 3).
 */
class DefaultIssueDownloader(
    issueId: Int,
    updateProgress: suspend (issue: Issue, progress: Int) -> Unit
) : IssueDownloader(
    issueId, updateProgress
) {

    companion object {
        private const val TAG = "DefaultIssueDownloader"
    }

    override val logTag: String
        get() {
            return TAG
        }

    override suspend fun onCustomCheck() {
        // Also covers a ready event that arrived before the downloader registered.
        if (issue.getDir()?.getStatus() == 3) {
            updateProgress(100)
            updateStatus(Result.SUCCESS)
        }
    }

    override fun onIssueDirUpdate(dirEvent: IssueDirEvent, zipDir: ZipDir) {

        // A ready event returns early, so the progress stays at 100 instead of being overwritten
        // by the zip's own figure.
        if (dirEvent.isReady) {

            updateProgress(100)
            updateStatus(Result.SUCCESS)
            return

        } else if (dirEvent.isDownloadProgress) {

            updateStatus(Result.IN_PROGRESS)

        } else if (dirEvent.isError) {

            updateStatus(Result.FAILED)
        }

        // Reached after a progress event, an error or any other event, so an error still reports
        // the zip's current progress after its status.
        updateProgress(zipDir.getDownloadProgress(100))
    }
}
