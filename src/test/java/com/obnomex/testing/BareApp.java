/*
 * A test subclass of App that answers every abstract hook with a fixed value: it reports the
 * process name "test", accepts any process for custom start, and returns null from all its create
 * factories, so it supplies no consts, no policy of any kind, no delete policy and no historical
 * restore object.
 */
package com.obnomex.testing;

/** App that builds no policies: the task only needs App.get() as context for events. */
public class BareApp extends com.obnomex.p4p.core.App {
	/**
	 * The name is fixed, whatever process actually runs the test.
	 */
	@Override protected String getCurrentProcessName() { return "test"; }
	/**
	 * Returns true for any process name and does no setup of its own.
	 */
	@Override protected boolean onCustomProcessAppCreate(String processName) { return true; }
	/**
	 * Null, like every factory below, so this class provides no app consts object.
	 */
	@Override protected com.obnomex.p4p.core.P4PLibAppConsts createAppConsts() { return null; }
	@Override protected com.obnomex.p4p.policies.access.AccessPolicy createAccessPolicy() { return null; }
	@Override protected com.obnomex.p4p.policies.appinit.AppInitPolicy createAppInitPolicy() { return null; }
	@Override protected com.obnomex.p4p.policies.bookmarks.BookmarksPolicy createBookmarksPolicy() { return null; }
	@Override protected com.obnomex.p4p.policies.deeplinks.DeeplinkPolicy createDeeplinkPolicy() { return null; }
	@Override public com.obnomex.p4p.autodelete.DeleteObsoleteIssuesPolicy createDeleteObsoleteIssuesPolicy() { return null; }
	@Override protected com.obnomex.p4p.policies.download.DownloadPolicy createDownloadPolicy() { return null; }
	@Override protected com.obnomex.p4p.policies.issueclick.IssueActionPolicy createIssueActionPolicy() { return null; }
	@Override protected com.obnomex.p4p.policies.migration.MigrationPolicy createMigrationPolicy() { return null; }
	@Override protected com.obnomex.p4p.policies.network.NetworkPolicy createNetworkPolicy() { return null; }
	@Override protected com.obnomex.p4p.policies.notifications.NotificationsPolicy createNotificationsPolicy() { return null; }
	@Override protected com.obnomex.p4p.policies.push.PushMessagesPolicy createPushMessagesPolicy() { return null; }
	@Override protected com.obnomex.p4p.policies.userid.UserIdPolicy createUserIdPolicy() { return null; }
	@Override protected com.obnomex.p4p.policies.userissues.UserIssuesPolicy createUserIssuesPolicy() { return null; }
	@Override public com.obnomex.p4p.model.P4PHistoricalRestore createNewP4PHistoricalRestore() { return null; }
}
