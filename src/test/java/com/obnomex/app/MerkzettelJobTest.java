package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.obnomex.app.htmlreader.HtmlActivity;
import com.obnomex.app.htmlreader.HtmlArticleAdapter;
import com.obnomex.app.htmlreader.model.FAZHtmlArticle;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.app.tmgs.FAZTMGSBookmarksFragment;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.stubs.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/**
 * The job "keep an article on the Merkzettel": from the program's start, a reader with an abo opens
 * the downloaded HTML issue 110511, bookmarks its first article with the reader's bookmark button,
 * finds it in the Merkzettel tab and opens it in the reader from there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MerkzettelJobTest {

	private static final int GROUP_ID = 110;
	private static final int ISSUE_ID = 110511;

	private static BackendServer backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = BackendServer.start(BackendServer.defaultDataDir(), 0);
		backend.setAsAppBackend();
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Test
	public void articleBookmarkedInReaderIsOnMerkzettelAndOpensReader() throws Exception {
		Host.mountExternalStorage();
		Host.bindServices();
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		MainActivity activity = main.get();
		Host.runUntilInitialised(60_000);

		// a reader with the title's abo downloads the issue and opens it
		JsonObject account = HtmlReaderJobTest.account(backend.dataDir(), "leser@example.org");
		App.get().getAccessPolicy().addExternalAbo(
				new FAZExternalAbo(account.get("username").getAsString(), account.get("password").getAsString()));
		Issue issue = App.get().getState().getPdfPlaces().findGroupById(GROUP_ID).getDocumentById(ISSUE_ID);
		waitFor(issue::hasAccess, "no access after the login");
		assertTrue(App.get().getIssueActionPolicy().downloadIssue(issue, this));
		waitFor(() -> issue.getDir().getStatus() == IssueDir.STATUS_READY, "issue not downloaded");
		waitFor(CloudManager::isInitialized, "the cloud store was not read");
		assertTrue(App.get().getIssueActionPolicy().openIssue(activity, issue, this));
		ActivityController<HtmlActivity> readerController = openReader(main, shadowOf(activity).getNextStartedActivity());
		HtmlActivity reader = readerController.get();

		// the first article, bookmarked with the reader's button
		reader.navigateToArticle(reader.getHtmlInterface().getPages().get(0), 0);
		Host.idleFor(500);
		FAZHtmlArticle article = ((HtmlArticleAdapter) reader.getCurrentHtmlPagerAdapter()).getCurrArticle();
		assertTrue(reader.findViewById(R.id.pdfArticleBookmarkButton).performClick());
		assertTrue("not bookmarked", App.get().getBookmarksPolicy().hasAvBookmark(GROUP_ID, ISSUE_ID, article.getId()));
		closeReader(main, readerController);

		// the Merkzettel tab lists it
		assertTrue(activity.findViewById(R.id.merkzettel_button).performClick());
		Host.idleFor(1500);
		FAZTMGSBookmarksFragment bookmarks = TopicSearchJobTest.find(activity.getCurrentFragment(), FAZTMGSBookmarksFragment.class);
		View screen = bookmarks.requireView();
		RecyclerView list = screen.findViewById(R.id.tmgsRecyclerView);
		waitFor(() -> TopicSearchJobTest.texts(list).contains(article.getHeadline()), "the article is not on the Merkzettel");
		assertTrue("the bookmarks were not synced with the cloud store",
				backend.requests().stream().anyMatch(r -> r.startsWith("POST /cloud/service/kvstore")));

		// tapped, it opens in the reader
		View row = null;
		for (int i = 0; i < list.getChildCount(); i++)
			if (holds(list.getChildAt(i), article.getHeadline()))
				row = list.getChildAt(i);
		assertTrue(row.performClick());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull("no reader started", started);
		assertEquals(HtmlActivity.class.getName(), started.getComponent().getClassName());
		closeReader(main, openReader(main, started));
	}

	//----------------------------------------------------

	/** The reader comes to the front as the host would start it, over the paused main activity. */
	private static ActivityController<HtmlActivity> openReader(ActivityController<MainActivity> main, Intent started) throws Exception {
		assertNotNull("no reader started", started);
		main.pause().stop();
		ActivityController<HtmlActivity> reader = Robolectric.buildActivity(HtmlActivity.class, started).setup();
		waitFor(() -> reader.get().getCurrentHtmlPagerAdapter() != null, "the reader shows no issue");
		return reader;
	}

	/** Back from the reader: it ends and the main activity comes back to the front. */
	private static void closeReader(ActivityController<MainActivity> main, ActivityController<HtmlActivity> reader) throws Exception {
		reader.pause().stop().destroy();
		main.restart().start().resume();
		Host.idleFor(1500);
	}

	private static boolean holds(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return true;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				if (holds(((android.view.ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	private static void waitFor(BooleanSupplier done, String msg) throws InterruptedException {
		long end = System.currentTimeMillis() + 30_000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertTrue(msg, done.getAsBoolean());
	}

}
