/*
 * Chooses the downloaded issues released more than the configured number of days ago that have no
 * bookmark in the bookmarks model, so the base policy's run() can delete them. Its trigger adds
 * bookmark updates to issue updates, so either change starts a new check.
 */
package com.obnomex.p4p.autodelete;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Sort;
import com.obnomex.p4p.policies.bookmarks.Bookmark;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Deletes downloaded issues released before the configured number of days, except bookmarked ones
 */
public class ReleaseDateBookmarkedExcludedDeleteIssuesPolicy extends DeleteObsoleteIssuesPolicy
{

	public ReleaseDateBookmarkedExcludedDeleteIssuesPolicy()
	{
		super();
	}

	@Override
	public ReleaseDateBookmarkedExcludedDeleteIssuesPolicy.DeleteObsoleteIssuesTrigger createDeleteObsoleteIssuesTrigger()
	{
		return new ReleaseDateBookmarkedExcludedDeleteIssuesPolicy.ReleaseDateTMGSBookmarkedExcludedDeleteIssuesTrigger();
	}

	@Override
	public List<Issue> getObsoleteIssuesList(Date today, int daysOld)
	{
		List<Issue> delPdfs = new ArrayList<>() ;
		List<Bookmark> bookmarks ;
		final List<Issue> issues = App.get().getUserIssuesPolicy().getUserIssuesModel().getAllUserIssues( Sort.Issues.BY_RELEASE_DATE ) ;

		// The cutoff is today minus daysOld calendar days: with daysOld 7 it is seven days before
		// today. Because before() is strict, an issue released exactly at the cutoff instant is
		// kept.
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
				bookmarks  = App.get().getBookmarksPolicy().getBookmarksModel().getAllBookmarks() ;
				for (Bookmark bookmark: bookmarks)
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
			// Uses the same 2000 ms interval as the base trigger but also listens for
			// "evBookmarksUpdated".
			super(2000L, "evUserIssuesUpdated", "evBookmarksUpdated" );
		}
	}
}
