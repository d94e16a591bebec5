package com.obnomex.p4p.autodownload

import com.obnomex.p4p.core.App
import com.obnomex.p4p.model.Issue
import com.obnomex.p4p.policies.download.DownloadPolicy.Action
import org.json.JSONArray
import org.json.JSONObject

/**
 * Encapsulates data required for performing an automatic download.
 */
open class AutoDownloadAction(private val actionJSON: JSONObject?, consumedPush: Boolean = true) {

    private val consumedPush: Boolean

    init {
        this.consumedPush = consumedPush
    }

    /**
     * Entries that are not integers are skipped, so the result can be shorter than the array.
     */
    private fun parseIdsFrom(array: JSONArray): List<Int> {
        val result: MutableList<Int> = ArrayList()
        val size = array.length()
        for (i in 0 until size) {
            try {
                result.add(array.getInt(i))
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        return result
    }

    /**
     * Returns a list of [Issue] ids parsed from push payload, if applicable.
     *
     * @see Action.DOWNLOAD_PDF_IDS
     */
    open fun getIssueIds(): List<Int> {
        if (actionJSON == null) {
            return emptyList()
        }
        // A missing "download" object or ids array gives an empty list, not an error.
        val downloadObject = actionJSON.optJSONObject(Action.DOWNLOAD)
            ?: return emptyList()
        val idsArray = downloadObject.optJSONArray(Action.DOWNLOAD_PDF_IDS)
            ?: return emptyList()
        return parseIdsFrom(idsArray)
    }

    /**
     * Returns a list of [Issue] group ids parsed from push payload, if applicable.
     *
     * @see Action.DOWNLOAD_GROUP_IDS
     */
    open fun getGroupIds(): List<Int> {
        if (actionJSON == null) {
            return emptyList()
        }
        val downloadObject = actionJSON.optJSONObject(Action.DOWNLOAD)
            ?: return emptyList()
        val groupsArray = downloadObject.optJSONArray(Action.DOWNLOAD_GROUP_IDS)
            ?: return emptyList()
        return parseIdsFrom(groupsArray)
    }

    fun getConsumedPush(): Boolean = consumedPush

    /**
     * Resolves issue ids from group ids and returns array of issue ids including both - the ones passed and the ones resolved from group ids
     */
    open fun getAllIssueIds(): IntArray {
        // LinkedHashSet drops duplicate ids and keeps explicit issue ids ahead of ids resolved
        // from groups.
        val result: MutableSet<Int> = LinkedHashSet()

        // Issue ids
        result.addAll(getIssueIds())

        // Resolve group ids
        for (pdfPlaceId in getGroupIds()) {
            // An unknown group id, a group without a latest document, or missing app state adds
            // nothing.
            val pdfIssue =
                App.get().state?.pdfPlaces?.findGroupById(pdfPlaceId)?.latestDoc
            if (pdfIssue != null) {
                result.add(pdfIssue.id)
            }
        }
        return result.toIntArray()
    }

    // Not downloadable only when the issue dir has status 3 and no updated issue exists
    protected open fun isDownloadable(issue: Issue): Boolean {
        return issue.dir == null
                || issue.dir?.status != 3
                || issue.updatedIssue != null
    }

}
