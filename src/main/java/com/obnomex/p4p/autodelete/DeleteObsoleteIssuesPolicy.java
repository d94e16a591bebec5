package com.obnomex.p4p.autodelete;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.events.EventAccumulator;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.userissues.UserIssuesModelBuilder;

import java.util.Date;
import java.util.List;

/**
 * Class is used to delete obsolete issues chosen by the subclass
 */
public abstract class DeleteObsoleteIssuesPolicy implements EvReceiver, Runnable
{
	public static final String TAG = "P4PLib2";
	private static final String PREF_AUTO_DELETE_OLD_PDFS_ENABLED = "autoDeleteOldIssuesEnabled" ;
	private static final String PREF_AUTO_DELETE_OLD_PDFS_DAYS = "autoDeleteOldIssuesDays" ;
	private static final String PREF_AUTO_DELETE_OLD_ISSUES_NUMBER = "autoDeleteOldIssuesNumber" ;

	protected static boolean DEFAULT_AUTO_DELETE_OLD_PDFS_ENABLED = false ;
	protected static int DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS = 7 ;
	protected static int PREF_AUTO_DELETE_OLD_PDFS_DAYS_MIN = 3 ;
	protected static int PREF_AUTO_DELETE_OLD_PDFS_DAYS_MAX = 90 ;
	protected static int DEFAULT_AUTO_DELETE_OLD_ISSUES_NUMBER = 7 ;
	protected static int PREF_AUTO_DELETE_OLD_ISSUES_NUMBER_MIN = 1 ;
	protected static int PREF_AUTO_DELETE_OLD_ISSUES_NUMBER_MAX = 30 ;

	private DeleteObsoleteIssuesTrigger mDeleteObsoleteIssuesTrigger = null ;

	public DeleteObsoleteIssuesPolicy()
	{
		super();
		// The trigger is only created once app init is done, so no deletion can start before that.
		EV.register("evAppInitDone", this);
	}

	/**
	 * Method used to create event accumulator.
	 * Replace if you need it to behave differently
	 */
	public DeleteObsoleteIssuesTrigger createDeleteObsoleteIssuesTrigger()
	{
		return new DeleteObsoleteIssuesTrigger() ;
	}

	/**
	 * Choose and return which issues need to be deleted
	 */
	public abstract List<Issue> getObsoleteIssuesList(Date today, int daysOld );

	/**
	 * Perform remove issue from model and delete its files
	 */
	protected long performRemoveIssue(UserIssuesModelBuilder model, Issue issue)
	{
		model.removeIssue(issue.getId()) ;
		return issue.getDir().purge() ;
	}

	/**
	 * Reads the stored value or the default unchecked; only the setters clamp.
	 */
	public int getOldIssuesAutoDeleteDays()
	{
		return App.get().getDefaultPreferences().getInt( PREF_AUTO_DELETE_OLD_PDFS_DAYS, DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS ) ;
	}

	public int getOldIssuesAutodeleteMaxNumber()
	{
		return App.get().getDefaultPreferences().getInt( PREF_AUTO_DELETE_OLD_ISSUES_NUMBER, DEFAULT_AUTO_DELETE_OLD_ISSUES_NUMBER ) ;
	}

	public boolean oldIssuesAutoDeleteEnabled()
	{
		return App.get().getDefaultPreferences().getBoolean( PREF_AUTO_DELETE_OLD_PDFS_ENABLED, DEFAULT_AUTO_DELETE_OLD_PDFS_ENABLED ) ;
	}

	/**
	 * Clamps to [3, 90] before storing. For example, 1 becomes 3 and 120 becomes 90. Returns the
	 * value actually stored.
	 */
	public int setOldIssuesAutoDeleteDays( int days )
	{
		if ( days < PREF_AUTO_DELETE_OLD_PDFS_DAYS_MIN )
		{
			days = PREF_AUTO_DELETE_OLD_PDFS_DAYS_MIN ;
		}

		if ( days > PREF_AUTO_DELETE_OLD_PDFS_DAYS_MAX )
		{
			days  = PREF_AUTO_DELETE_OLD_PDFS_DAYS_MAX ;
		}

		App.get().getDefaultPreferences().edit().putInt( PREF_AUTO_DELETE_OLD_PDFS_DAYS, days ).commit() ;
		return days ;
	}

	/**
	 * Clamps to [1, 30] before storing. For example, 0 becomes 1 and 50 becomes 30.
	 */
	public int setOldIssuesAutodeleteMaxNumber( int number )
	{
		if ( number < PREF_AUTO_DELETE_OLD_ISSUES_NUMBER_MIN )
		{
			number = PREF_AUTO_DELETE_OLD_ISSUES_NUMBER_MIN ;
		}

		if ( number > PREF_AUTO_DELETE_OLD_ISSUES_NUMBER_MAX )
		{
			number  = PREF_AUTO_DELETE_OLD_ISSUES_NUMBER_MAX ;
		}

		App.get().getDefaultPreferences().edit().putInt( PREF_AUTO_DELETE_OLD_ISSUES_NUMBER, number ).commit() ;
		return number ;
	}

	public void setOldIssuesAutoDeleteEnabled( boolean enabled )
	{
		App.get().getDefaultPreferences().edit().putBoolean( PREF_AUTO_DELETE_OLD_PDFS_ENABLED, enabled ).commit() ;
	}


	/**
	 * Final, so subclasses can change only the selection (getObsoleteIssuesList) and the removal
	 * (performRemoveIssue), not the flow.
	 */
	@Override
	public final void run()
	{
		// Checked on every run. When disabled nothing is deleted, but the trigger stays active and
		// is done with this batch, so a later event runs the policy again.
		if ( !oldIssuesAutoDeleteEnabled() )
		{
			//Don't run in case its not enabled
			mDeleteObsoleteIssuesTrigger.processingDone();
			return ;
		}

		List<Issue> delPdfs = null ;
		// A failing subclass selection is logged and treated as having nothing to delete.
		try
		{
			delPdfs = getObsoleteIssuesList( new Date(), getOldIssuesAutoDeleteDays() );
		}
		catch ( Throwable t )
		{
			App.logf( TAG, "getObsoleteIssuesList exception", t ) ;
		}

		// Returns before the model is opened for modification, so nothing is rebuilt when there is
		// nothing to delete; the trigger is done with this batch and waits for the next one.
		if ( delPdfs == null || delPdfs.isEmpty() )
		{
			mDeleteObsoleteIssuesTrigger.processingDone();
			return ;
		}

		try
		{
			final UserIssuesModelBuilder model = App.get().getUserIssuesPolicy().getUserIssuesModel().modify() ;
			for ( Issue obsoleteIssue: delPdfs )
			{
				// Only a positive purge result is logged. The issue has already been removed from
				// the model either way.
				if ( performRemoveIssue( model, obsoleteIssue ) > 0 )
				{
					App.log( TAG, "Removed issue: " + obsoleteIssue ) ;
				}
			}

			if ( model != null )
			{
				// One rebuild after all removals, not one per issue.
				model.buildAndUpdate( true ) ;
			}
			// After a run that reached removal, the trigger is finished, deactivated and dropped.
			// A new one is only created on the next evAppInitDone.
			if ( mDeleteObsoleteIssuesTrigger != null )
			{
				mDeleteObsoleteIssuesTrigger.processingDone();
				mDeleteObsoleteIssuesTrigger.setInactive();
				mDeleteObsoleteIssuesTrigger = null;
			}
		}
		catch ( Throwable t )
		{
			App.logf( TAG, "DeleteObsoleteIssuesPolicy run exception", t ) ;
		}
	}


	@Override
	public boolean uiEvent(String event, Object data)
	{
		if ( event.equals( "evAppInitDone" ) )
		{
			// Repeated init events keep the existing trigger.
			if ( mDeleteObsoleteIssuesTrigger == null )
			{
				mDeleteObsoleteIssuesTrigger = createDeleteObsoleteIssuesTrigger() ;
			}
		}
		return true;
	}


	/**
	 * Waits for the listed events over the check interval (2000 ms by default) and then runs the
	 * policy on a new thread.
	 */
	protected class DeleteObsoleteIssuesTrigger extends EventAccumulator
	{
		public DeleteObsoleteIssuesTrigger()
		{
			super(2000L, "evUserIssuesUpdated" );
		}

		public DeleteObsoleteIssuesTrigger( long checkMillis, String... events )
		{
			super( checkMillis, events ) ;
		}

		@Override
		public void onAccumulatedEvents( List<EventAccumulator.AccumulatedEvent> events)
		{
			// Paired with processingDone() in run(), on each of its ways out.
			processingStarted() ;
			new Thread(DeleteObsoleteIssuesPolicy.this).start();
		}
	}
}
