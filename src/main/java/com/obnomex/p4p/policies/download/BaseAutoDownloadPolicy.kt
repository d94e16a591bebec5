/*
 * Reports the download state by asking ZipDlManager; the queue getter wraps its lookup in
 * runCatching, so any exception thrown there also yields null instead of reaching the caller.
 */
package com.obnomex.p4p.policies.download

import com.obnomex.p4p.policies.storage.IssueDir
import com.obnomex.p4p.policies.storage.download.zip.ZipDlManager

/**
 * Download policy of an app with automatic downloads: the download state comes from the zip download manager.
 */
open class BaseAutoDownloadPolicy : DownloadPolicy() {

    /**
     * Constant, whatever the manager's state.
     */
    override val isAutoDownloadAvailable: Boolean
        get() = true

    /**
     * True while the zip download manager has no current download.
     */
    override val isIdle: Boolean
        get() = ZipDlManager.isIdle()

    /**
     * The issue dirs waiting for download, or null without a zip download manager.
     */
    override val downloadQueue: List<IssueDir>?
        get() = runCatching { ZipDlManager.get()?.getQueue() }.getOrNull()
}
