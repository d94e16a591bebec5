package com.obnomex.p4p.autodelete;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Delete issues so that there are no more than the configured max number of issues
 * downloaded locally in the app. Issues are picked based on release date
 */
public class MaxIssueNumberPerAppDeleteIssuesPolicy extends DeleteObsoleteIssuesPolicy
{

	/**
	 * today and daysOld are ignored; only the count of downloaded issues across the whole app
	 * matters.
	 */
	@Override
	public List<Issue> getObsoleteIssuesList(Date today, int daysOld)
	{
		List<Issue> delIssues = new ArrayList<>();
		final List<Issue> issues = App.get().getUserIssuesPolicy().getUserIssuesModel().getAllUserIssues( Sort.Issues.BY_RELEASE_DATE ) ;

		List<Issue> downloadedIssues = new ArrayList<>();
		for (Issue issue: issues)
		{
			// status 3: issue is downloaded
			if (issue.getDir().getStatus() == 3)
			{
				downloadedIssues.add( issue );
				App.logf( TAG, "getObsoleteIssuesList downloaded issue: " + issue.getId() + " date: " + issue.getReleaseDateFullStr() );
			}
		}

		if (downloadedIssues.size() > getOldIssuesAutodeleteMaxNumber())
		{
			// The list is in BY_RELEASE_DATE order, so after reversing, the surplus is taken from
			// the other end. For example, with 10 downloaded and a max of 7, the first 3 after
			// reversal are deleted.
			Collections.reverse( downloadedIssues );
			//Reverse the list and choose the surplus issues from its start
			for (int itr = 0; itr < (downloadedIssues.size() - getOldIssuesAutodeleteMaxNumber()); itr++)
			{
				delIssues.add(downloadedIssues.get(itr));
				App.logf( TAG, "getObsoleteIssuesList issue to remove: " + downloadedIssues.get(itr).getId() + " date: " + downloadedIssues.get(itr).getReleaseDateFullStr() );
			}
		}

		return delIssues;
	}
}
