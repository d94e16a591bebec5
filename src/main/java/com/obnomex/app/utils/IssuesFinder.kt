package com.obnomex.app.utils

import com.obnomex.p4p.model.Issue

object IssuesFinder {

    /**
     * Lists **OLDER** [Issue]s than the one passed, but not newer.
     * @param issue the [Issue] to find other issues older than
     * @param count maximum amount of issues to return
     * @return [List] of maximum [count] issues older than the passed one
     */
    fun findOlderIssuesThan(issue: Issue, count: Int): List<Issue> {
        val group = issue.group ?: return emptyList()
        val documents = group.documents ?: return emptyList()
        // Sorting before take(count) keeps the newest matches; only issues with the same filetype
        // and a strictly earlier release date qualify.
        return documents
            .sortedByDescending { e -> e.releaseDateFull }
            .filter { e -> e.filetype == issue.filetype && e.releaseDateFull.before(issue.releaseDateFull) }
            .take(count)
    }
}
