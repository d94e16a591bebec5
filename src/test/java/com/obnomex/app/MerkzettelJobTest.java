package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnomex.app.htmlreader.HtmlActivity;
import com.obnomex.app.htmlreader.HtmlArticleAdapter;
import com.obnomex.app.htmlreader.model.FAZHtmlArticle;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.app.tmgs.FAZTMGSBookmarksFragment;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarksManager;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The job "keep an article on the Merkzettel": from the program's start, a reader with an abo opens
 * the downloaded HTML issue 110511, bookmarks its first two articles with the reader's bookmark button,
 * finds them in the Merkzettel tab and opens the first in the reader from there; then deletes the second
 * ("Löschen", marks it, "Ja"): it is gone from the list and from the cloud store, the first stays.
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

		// the first two articles, bookmarked with the reader's button
		FAZHtmlArticle article = bookmark(reader, 0);
		FAZHtmlArticle other = bookmark(reader, 1);
		closeReader(main, readerController);

		// the Merkzettel tab lists them
		assertTrue(activity.findViewById(R.id.merkzettel_button).performClick());
		Host.idleFor(1500);
		FAZTMGSBookmarksFragment bookmarks = TopicSearchJobTest.find(activity.getCurrentFragment(), FAZTMGSBookmarksFragment.class);
		View screen = bookmarks.requireView();
		RecyclerView list = screen.findViewById(R.id.tmgsRecyclerView);
		waitFor(() -> TopicSearchJobTest.texts(list).containsAll(Set.of(article.getHeadline(), other.getHeadline())),
				"the articles are not on the Merkzettel");
		assertTrue("the bookmarks were not synced with the cloud store",
				backend.requests().stream().anyMatch(r -> r.startsWith("POST /cloud/service/kvstore")));

		// tapped, it opens in the reader
		assertTrue(row(list, article.getHeadline()).performClick());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull("no reader started", started);
		assertEquals(HtmlActivity.class.getName(), started.getComponent().getClassName());
		closeReader(main, openReader(main, started));

		// "Löschen", the second article marked, confirmed with "Ja"
		assertTrue(storeKeys().contains(avKey(other)));
		tap(activity, screen.findViewById(R.id.tmgsFilterBtnDelete));
		assertTrue("no delete mode", bookmarks.isDeleteModeActive());
		tap(activity, row(list, other.getHeadline()));
		tap(activity, screen.findViewById(R.id.p4p_tmgs_options_delete_confirm));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull("no confirmation asked", confirm);
		View yes = confirm.getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Ja", ((TextView) yes).getText().toString());
		tap(confirm.getWindow().getDecorView(), yes);
		assertFalse("still in delete mode", bookmarks.isDeleteModeActive());

		// gone from the list, the bookmarks and the cloud store; the first article stays
		waitFor(() -> !TopicSearchJobTest.texts(list).contains(other.getHeadline()), "the deleted article is still on the Merkzettel");
		assertTrue(TopicSearchJobTest.texts(list).contains(article.getHeadline()));
		assertFalse("still bookmarked", App.get().getBookmarksPolicy().hasAvBookmark(GROUP_ID, ISSUE_ID, other.getId()));
		waitFor(() -> !storeKeys().contains(avKey(other)), "the deleted bookmark is still in the cloud store");
		assertTrue(storeKeys().contains(avKey(article)));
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

	/** The article the reader shows at that place, bookmarked with the reader's bookmark button. */
	private static FAZHtmlArticle bookmark(HtmlActivity reader, int idx) throws Exception {
		reader.navigateToArticle(reader.getHtmlInterface().getPages().get(0), idx);
		Host.idleFor(500);
		FAZHtmlArticle article = ((HtmlArticleAdapter) reader.getCurrentHtmlPagerAdapter()).getCurrArticle();
		assertTrue(reader.findViewById(R.id.pdfArticleBookmarkButton).performClick());
		assertTrue("not bookmarked", App.get().getBookmarksPolicy().hasAvBookmark(GROUP_ID, ISSUE_ID, article.getId()));
		return article;
	}

	private static View row(RecyclerView list, String headline) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (holds(list.getChildAt(i), headline))
				return list.getChildAt(i);
		throw new AssertionError("no row " + headline);
	}

	/** A finger touch on the middle of the view's shown part, dispatched to the root of its window. */
	private static void tap(Activity activity, View v) throws InterruptedException {
		tap(activity.getWindow().getDecorView(), v);
	}

	private static void tap(View root, View v) throws InterruptedException {
		Rect shown = new Rect();
		assertTrue("not shown: " + v, v.isShown() && v.getGlobalVisibleRect(shown));
		float x = shown.exactCenterX(), y = shown.exactCenterY();
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.idleFor(500);
	}

	private static String avKey(FAZHtmlArticle article) {
		return String.format(CloudBookmarksManager.AV_BOOKMARK_KEY_FORMAT, GROUP_ID, ISSUE_ID, article.getId());
	}

	/** The keys the stand-in's cloud store holds for this app. */
	private static Set<String> storeKeys() {
		try {
			URL url = new URL(backend.baseUrl() + "/cloud/service/kvstore?" + CloudManager.get().getUrlAuthParams());
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			try (Reader r = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
				return JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("data").keySet();
			} finally {
				c.disconnect();
			}
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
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
