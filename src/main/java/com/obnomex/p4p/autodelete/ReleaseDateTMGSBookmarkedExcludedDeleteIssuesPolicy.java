/*
 * Chooses the downloaded issues released more than the configured number of days ago that have no
 * TMGS bookmark, so the base policy's run() can delete them. Bookmarks are read through the
 * TMGSManager app callback's bookmarks IO rather than the app bookmarks model. Its trigger adds
 * "EV_BOOKMARKS_LOADED" to issue updates.
 */
package com.obnomex.p4p.autodelete;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Sort;
import com.obnomex.p4p.tmgs.TMGSBookmark;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * TMGS specific issue delete behaviour: deletes downloaded issues released before the configured
 * number of days, except issues with TMGS bookmarks
 */
public class ReleaseDateTMGSBookmarkedExcludedDeleteIssuesPolicy extends DeleteObsoleteIssuesPolicy
{

	public ReleaseDateTMGSBookmarkedExcludedDeleteIssuesPolicy()
	{
		super();
	}

	@Override
	public ReleaseDateTMGSBookmarkedExcludedDeleteIssuesPolicy.DeleteObsoleteIssuesTrigger createDeleteObsoleteIssuesTrigger()
	{
		return new ReleaseDateTMGSBookmarkedExcludedDeleteIssuesPolicy.ReleaseDateTMGSBookmarkedExcludedDeleteIssuesTrigger();
	}

	@Override
	public List<Issue> getObsoleteIssuesList(Date today, int daysOld)
	{
		List<Issue> delPdfs = new ArrayList<>() ;
		List<TMGSBookmark> bookmarks ;
		final List<Issue> issues = App.get().getUserIssuesPolicy().getUserIssuesModel().getAllUserIssues( Sort.Issues.BY_RELEASE_DATE ) ;

		// The cutoff is today minus daysOld calendar days: with daysOld 7 it is seven days before
		// today. An issue whose release date equals the cutoff is kept, since before() is strict.
		final Calendar cal = DateUtils.getCalendar() ;
		cal.setTime( today ) ;
		cal.add( Calendar.DATE, -(daysOld) );

		Date aDate = cal.getTime() ;

		for (Issue issue: issues)
		{
			// status 3: issue is downloaded
			if (issue.getDir().getStatus() == 3
					&& issue.getReleaseDateFull() != null
					&& issue.getReleaseDateFull().before( aDate ))
			{
				boolean hasBookmark = false ;

				//Check bookmarks for specific issues
				bookmarks  = TMGSManager.get().getAppCallback().getBookmarksIO().getBookmarks() ;
				for (TMGSBookmark bookmark: bookmarks)
				{
					if (bookmark.getIssueId() == issue.getId())
					{
						hasBookmark = true ;
						break ;
					}
				}
				if (!hasBookmark)
				{
					delPdfs.add(issue) ;
				}
			}
		}

		return delPdfs;
	}

	protected class ReleaseDateTMGSBookmarkedExcludedDeleteIssuesTrigger extends DeleteObsoleteIssuesTrigger
	{
		public ReleaseDateTMGSBookmarkedExcludedDeleteIssuesTrigger()
		{
			// Listens for "EV_BOOKMARKS_LOADED" as well as issue updates, at the same 2000 ms
			// interval as the base trigger.
			super(2000L, "evUserIssuesUpdated", "EV_BOOKMARKS_LOADED");
		}
	}
}
