/*
 * Loads the kiosk's issue groups on the IO dispatcher and hands them to the inherited setupGroups
 * on the main thread. The parameterless loadData sorts the app's main groups into three lists and
 * runs loadDataInternal on each in turn. It then shows or hides the loading view. loadDataInternal
 * keeps a latest and a current issue date per group type in fields shared with KioskFragment.
 */
package com.obnomex.app

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.obnomex.app.policies.FAZUserIssuesPolicy
import com.obnomex.app.policies.FAZUserIssuesPolicy.GroupType
import com.obnomex.p4p.core.AppState
import com.obnomex.p4p.model.Group
import com.obnomex.p4p.model.Issue
import com.obnomex.p4p.model.Sort
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Date

/**
 * Specialized version of KioskFragment
 */
class KioskFragmentV2 : KioskFragment() {

    private suspend fun loadDataInternal(
        groups: List<Group?>?,
        groupType: GroupType,
        force: Boolean
    ) {
        withContext(Dispatchers.IO) {
            // getIssuesByGroups returns null only when groups is null, which ends the load here;
            // an empty list goes on with a null paperdate.
            val issues = getIssuesByGroups(groups) ?: return@withContext
            var open: String? = null
            // Takes the first issue in the order set by Sort.Issues.BY_RELEASE_DATE.
            val paperdate: Date? = issues.firstOrNull()?.releaseDateFull
            // The group id asked for through the "argShowGroup" argument, or -1 when there is
            // none; the matching group picks the open mode.
            val min: Int = arguments?.getInt("argShowGroup", -1) ?: -1
            val group = groups?.firstOrNull { it?.groupId == min }

            group?.let { it ->
                if (FAZUserIssuesPolicy.isPDF(it)) open = "pdf"
                // Checked after isPDF, so a group that passes both checks opens as "html".
                if (FAZUserIssuesPolicy.isHTML(it)) open = "html"
            }

            if (groupType == GroupType.FAZGroup) {
                // The current date is dropped when no latest date is known or a new paper date
                // differs from it. For example, latest D1 and paperdate D2 reset it, and the next
                // step sets it to D2. A null paperdate keeps it.
                if (mLatestFazIssueDate == null || (paperdate != null && mLatestFazIssueDate!!.compareTo(
                        paperdate
                    ) != 0)
                ) {
                    mCurrentFazIssueDate = null
                }

                // With force set, the current selection is replaced by the newest paper date even
                // if it was kept above.
                if (mCurrentFazIssueDate == null || force) {
                    mCurrentFazIssueDate = paperdate
                }
                mLatestFazIssueDate = paperdate
                // setupGroups works on views, so it is switched to the main thread.
                withContext(Dispatchers.Main) {
                    setupGroups(
                        groupType,
                        issues,
                        mFazLayout,
                        mFazItem,
                        mCurrentFazIssueDate,
                        open
                    )
                }
            }

            if (groupType == GroupType.FASGroup) {
                if (mLatestFasIssueDate == null || (paperdate != null && mLatestFasIssueDate!!.compareTo(
                        paperdate
                    ) != 0)
                ) {
                    mCurrentFasIssueDate = null
                }

                if (mCurrentFasIssueDate == null || force) {
                    mCurrentFasIssueDate = paperdate
                }
                mLatestFasIssueDate = paperdate
                withContext(Dispatchers.Main) {
                    setupGroups(
                        groupType,
                        issues,
                        mFasLayout,
                        mFasItem,
                        mCurrentFasIssueDate,
                        open
                    )
                }
            }
        }
    }

    /**
     * Drops null groups and groups without documents, then merges all documents into one list
     * sorted by release date.
     */
    override fun getIssuesByGroups(groups: List<Group?>?): List<Issue>? {
        val issues: MutableList<Issue>? = groups
            ?.filter {
                it?.documents != null
            }
            ?.flatMap {
                it!!.documents

            }
            ?.sortedWith(Sort.Issues.BY_RELEASE_DATE)
            ?.toMutableList()

        return issues
    }

    override fun loadData(
        groups: List<Group?>?,
        groupType: FAZUserIssuesPolicy.GroupType,
        force: Boolean
    ) {
        // The load is suspended until the fragment's lifecycle reaches STARTED.
        lifecycleScope.launchWhenStarted {
            loadDataInternal(groups, groupType, force)
        }
    }

    override fun loadData(
        force: Boolean
    ) {
        lifecycleScope.launchWhenStarted {

            withContext(Dispatchers.IO) {
                val fazGroups: MutableList<Group> = ArrayList()
                val fasGroups: MutableList<Group> = ArrayList()
                val wocheGroups: MutableList<Group> = ArrayList()
                val lState: AppState? = FAZApp.get().state
                // Without app state or pdfPlaces, all three lists stay empty but are still passed
                // on.
                if (lState != null && lState.pdfPlaces != null) {
                    val mainGroups = FAZUserIssuesPolicy.getMainGroups()
                    val groupsWithDocuments = mainGroups.filter { it?.documents != null }
                    groupsWithDocuments.forEach {
                        // The checks are independent, so one group can go into more than one list.
                        if (FAZUserIssuesPolicy.isFAZ(it)) fazGroups.add(it!!)
                        if (FAZUserIssuesPolicy.isFAS(it)) fasGroups.add(it!!)
                        if (FAZUserIssuesPolicy.isWOCHE(it)) wocheGroups.add(it!!)
                    }
                }

                loadDataInternal(fazGroups, GroupType.FAZGroup, force)
                loadDataInternal(fasGroups, GroupType.FASGroup, force)
                loadDataInternal(wocheGroups, GroupType.WOCHEGroup, force)

                // Removed after the loads, so later reloads no longer pick the requested group.
                arguments?.remove("argShowGroup")
            }

            // The loading view shows only while neither the FAZ nor the FAS layout is visible.
            val visibility = !(mFazLayout.visibility == View.VISIBLE || mFasLayout.visibility == View.VISIBLE)
            mGroupsLoadingView.visibility = if (visibility) View.VISIBLE else View.GONE
            if (force) this@KioskFragmentV2.mForceLoad = false
        }
    }
}
