/*
 * Extends the base auto-download policy in two ways: its download notification uses the system
 * download icon, and its actions add one more issue to the base action's list.
 * getAutoDownloadAction wraps the action JSON in the inner action class. That class's getIssueIds
 * keeps every id from the base action. It then scans the groups in the app state for issues of
 * each group's configured file type and may append the id of one chosen issue.
 */
package com.obnomex.app.policies

import androidx.core.app.NotificationCompat
import com.obnomex.app.FAZApp
import com.obnomex.p4p.autodownload.AutoDownloadAction
import com.obnomex.p4p.core.App
import com.obnomex.p4p.model.Issue
import com.obnomex.p4p.model.Sort
import com.obnomex.p4p.policies.download.BaseAutoDownloadPolicy
import org.json.JSONObject

class FAZDownloadPolicy : BaseAutoDownloadPolicy() {

    override fun getAutoDownloadAction(actionJSON: JSONObject?): AutoDownloadAction {
        return FAZAutoDownloadAction(actionJSON)
    }

    override fun createAutoDownloadInitNotification(): NotificationCompat.Builder {
        val not = super.createAutoDownloadInitNotification()
        return not.setSmallIcon(android.R.drawable.stat_sys_download)
    }


    inner class FAZAutoDownloadAction(actionJSON: JSONObject?) : AutoDownloadAction(actionJSON) {
        override fun getIssueIds(): MutableList<Int> {
            val issueIds = ArrayList<Int>()
            issueIds.addAll(super.getIssueIds())
            // Without app state there is nothing to scan, so only the base action's ids are
            // returned.
            val state = App.get().state ?: return issueIds

            // Any throwable during selection is printed and swallowed, and the base ids are still
            // returned.
            try {
                val issues = ArrayList<Issue>()
                val userIssuePolicy = FAZApp.get().fazUserIssuesPolicy
                for (group in state.pdfPlaces.groups) {
                    if (group.documents != null) {
                        // only issues of the file type configured for this group type
                        val fileTypeToFind = userIssuePolicy.getIssueType(FAZUserIssuesPolicy.GroupType.fromGroup(group))
                        for (issue in group.documents) {
                            // The file type match ignores case, so "PDF" and "pdf" count as equal.
                            if (issue.filetype.equals(fileTypeToFind, true)) issues.add(issue)
                        }
                    }
                }

                // Only the first issue after sorting by release date is used; all other matches
                // are dropped.
                issues.sortWith(Sort.Issues.BY_RELEASE_DATE)
                if (issues.isNotEmpty()) {
                    var issue: Issue = issues[0]
                    // A regional variant, when one exists, replaces the chosen issue before the
                    // downloadability check.
                    val regionalIssue = FAZUserIssuesPolicy.getRegionalIssue(issue)
                    if (regionalIssue != null) issue = regionalIssue
                    // If the chosen issue cannot be downloaded, no id is added.
                    if (isDownloadable(issue)) {
                        issueIds.add(issue.id)
                    }
                }

            } catch (e: Throwable) {
                e.printStackTrace()
            }
            return issueIds
        }
    }
}
