package com.obnomex.p4p.autodelete;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Delete issues so that there are no more than the configured max number of issues
 * downloaded locally in the app PER GROUP. Issues are picked based on release date.
 */
public class MaxIssueNumberPerGroupDeleteIssuesPolicy extends DeleteObsoleteIssuesPolicy
{
	/**
	 * Same rule as the per-app policy, applied to each group id separately; today and daysOld are
	 * ignored.
	 */
	@Override
	public List<Issue> getObsoleteIssuesList(Date today, int daysOld)
	{
		List<Issue> delIssues = new ArrayList<>();
		final List<Issue> issues = App.get().getUserIssuesPolicy().getUserIssuesModel().getAllUserIssues( Sort.Issues.BY_RELEASE_DATE ) ;
		Map<Integer, List<Issue>> issuesPerGroupMap = new HashMap<>();

		for (Issue issue: issues)
		{
			// status 3: issue is downloaded
			if (issue.getDir().getStatus() == 3)
			{
				List<Issue> list ;

				// Issues are added in sorted order, so each group's list keeps the BY_RELEASE_DATE
				// order.
				if (issuesPerGroupMap.containsKey( issue.getGroupId() ))
				{
					//Add to existing list
					list = issuesPerGroupMap.get( issue.getGroupId() );
				}
				else
				{
					//Create new list
					list = new ArrayList<>();
					issuesPerGroupMap.put( issue.getGroupId(), list );
				}
				list.add( issue );
				App.logf( TAG, "getObsoleteIssuesList downloaded issue: " + issue.getId() + " date: " + issue.getReleaseDateFullStr() + " group: " + issue.getGroupId() );
			}
		}

		for ( Integer groupId : issuesPerGroupMap.keySet() )
		{
			List<Issue> issuesPerSingleGroup = issuesPerGroupMap.get( groupId );
			// A list is only put in the map together with its first issue, so every group here has
			// at least one.
			int allIssuesSize = issuesPerSingleGroup != null ? issuesPerSingleGroup.size() : 0;
			if ( allIssuesSize > getOldIssuesAutodeleteMaxNumber() )
			{
				//Only if there are more downloaded issues than the configured max number, then remove extra issues
				//Reverse the list and choose the surplus issues from its start
				Collections.reverse( issuesPerSingleGroup );
				// For example, with a max of 7, a group of 9 loses 2 and a group of 4 loses none.
				for ( int itr = 0 ; itr < (allIssuesSize - getOldIssuesAutodeleteMaxNumber()); itr++ )
				{
					delIssues.add(issuesPerSingleGroup.get(itr));
					App.logf( TAG, "getObsoleteIssuesList issue to remove: " + issuesPerSingleGroup.get(itr).getId() + " date: " + issuesPerSingleGroup.get(itr).getReleaseDateFullStr() + " group: " + issuesPerSingleGroup.get(itr).getGroupId() );
				}
			}
		}
		return delIssues;
	}
}
