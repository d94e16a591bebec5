package com.obnomex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.obnomex.p4p.cloud.CloudFile;
import com.obnomex.p4p.cloud.CloudKV;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarksManager;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.stubs.backend.BackendServer;
import com.obnomex.util.HttpHelper;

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

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Set;

/**
 * The job "keep an article on the Merkzettel": from the program's start, a reader with an abo opens
 * the downloaded HTML issue 110511, bookmarks its first two articles with the reader's bookmark button,
 * finds them in the Merkzettel tab and opens the first in the reader from there; then deletes the second
 * ("Löschen", marks it, "Ja"): it is gone from the list and from the cloud store, the first stays. The next
 * cloud sync sends a changed value and fetches a file that another device of the reader stored.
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
		Host.waitUntil(() -> assertTrue("no access after the login", issue.hasAccess()), 30_000);
		assertTrue(App.get().getIssueActionPolicy().downloadIssue(issue, this));
		Host.waitUntil(() -> assertTrue("issue not downloaded", issue.getDir().getStatus() == IssueDir.STATUS_READY), 30_000);
		Host.waitUntil(() -> assertTrue("the cloud store was not read", CloudManager.isInitialized()), 30_000);
		assertTrue(App.get().getIssueActionPolicy().openIssue(activity, issue, this));
		ActivityController<HtmlActivity> readerController = openReader(main, shadowOf(activity).getNextStartedActivity());
		HtmlActivity reader = readerController.get();

		// the first two articles, bookmarked with the reader's button
		FAZHtmlArticle article = bookmark(reader, 0);
		FAZHtmlArticle other = bookmark(reader, 1);
		closeReader(main, readerController);

		// the Merkzettel tab lists them
		assertTrue(activity.findViewById(R.id.merkzettel_button).performClick());
		Host.waitUntil(() -> assertNotNull("no Merkzettel",
				TopicSearchJobTest.find(activity.getCurrentFragment(), FAZTMGSBookmarksFragment.class).getView()), 10_000);
		FAZTMGSBookmarksFragment bookmarks = TopicSearchJobTest.find(activity.getCurrentFragment(), FAZTMGSBookmarksFragment.class);
		View screen = bookmarks.requireView();
		RecyclerView list = screen.findViewById(R.id.tmgsRecyclerView);
		Host.waitUntil(() -> assertTrue("the articles are not on the Merkzettel",
				TopicSearchJobTest.texts(list).containsAll(Set.of(article.getHeadline(), other.getHeadline()))), 30_000);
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
		Host.waitFor(() -> TopicSearchJobTest.texts(list).containsAll(Set.of(article.getHeadline(), other.getHeadline()))
				&& !list.isLayoutRequested(), 30_000);
		Host.tap(screen.findViewById(R.id.tmgsFilterBtnDelete));
		Host.waitFor(() -> bookmarks.isDeleteModeActive() && !list.isLayoutRequested(), 10_000);
		assertTrue("no delete mode", bookmarks.isDeleteModeActive());
		Host.tap(row(list, other.getHeadline()));
		View confirmButton = screen.findViewById(R.id.p4p_tmgs_options_delete_confirm);
		Host.waitFor(confirmButton::isEnabled, 10_000);
		Dialog before = ShadowDialog.getLatestDialog();
		Host.tap(confirmButton);
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != before, 10_000);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull("no confirmation asked", confirm);
		View yes = confirm.getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Ja", ((TextView) yes).getText().toString());
		Host.tap(yes);
		Host.waitUntil(() -> assertFalse("still in delete mode", bookmarks.isDeleteModeActive()), 10_000);

		// gone from the list, the bookmarks and the cloud store; the first article stays
		Host.waitUntil(() -> assertFalse("the deleted article is still on the Merkzettel",
				TopicSearchJobTest.texts(list).contains(other.getHeadline())), 30_000);
		assertTrue(TopicSearchJobTest.texts(list).contains(article.getHeadline()));
		assertFalse("still bookmarked", App.get().getBookmarksPolicy().hasAvBookmark(GROUP_ID, ISSUE_ID, other.getId()));
		Host.waitUntil(() -> assertFalse("the deleted bookmark is still in the cloud store", storeKeys().contains(avKey(other))), 30_000);
		assertTrue(storeKeys().contains(avKey(article)));

		// a value changed here and set once more to the same value before the next sync is still sent
		CloudKV kept = CloudManager.get().getValue(avKey(article));
		String changed = kept.val() + " ";
		kept.set(changed);
		kept.set(changed);
		// a file that another device of the reader put into the cloud store comes down with that sync
		byte[] image = "page image".getBytes(StandardCharsets.UTF_8);
		File upload = File.createTempFile("page", ".jpg");
		Files.write(upload.toPath(), image);
		HashMap<String, String> params = new HashMap<>();
		params.put("name", "page-1.jpg");
		params.put("metadata", "{}");
		params.put("lastModified", "2026-12-13 15:30:00");
		assertTrue(HttpHelper.RequestPostWithFile(CloudManager.get().getFileAddUrl() + "?" + CloudManager.get().getUrlAuthParams(),
				params, "file", upload).httpOK());
		CloudManager.get().syncSaveAndUpdate();
		Host.waitUntil(() -> {
			assertEquals("the changed value was not sent", changed, store().get(avKey(article)).getAsString());
			CloudFile file = CloudManager.get().getFileByName("page-1.jpg");
			assertTrue("the other device's file was not fetched", file != null && file.isDownloaded());
		}, 30_000);
		assertArrayEquals(image, Files.readAllBytes(CloudManager.get().getFileByName("page-1.jpg").getFile().toPath()));
	}

	//----------------------------------------------------

	/** The reader comes to the front as the host would start it, over the paused main activity. */
	private static ActivityController<HtmlActivity> openReader(ActivityController<MainActivity> main, Intent started) throws Exception {
		assertNotNull("no reader started", started);
		main.pause().stop();
		ActivityController<HtmlActivity> reader = Robolectric.buildActivity(HtmlActivity.class, started).setup();
		Host.waitUntil(() -> assertNotNull("the reader shows no issue", reader.get().getCurrentHtmlPagerAdapter()), 30_000);
		return reader;
	}

	/** Back from the reader: it ends and the main activity comes back to the front. */
	private static void closeReader(ActivityController<MainActivity> main, ActivityController<HtmlActivity> reader) throws Exception {
		reader.pause().stop().destroy();
		main.restart().start().resume();
		Host.waitFor(() -> main.get().getCurrentFragment() != null && main.get().getCurrentFragment().isResumed()
				&& !main.get().getWindow().getDecorView().isLayoutRequested(), 10_000);
	}

	/** The article the reader shows at that place, bookmarked with the reader's bookmark button. */
	private static FAZHtmlArticle bookmark(HtmlActivity reader, int idx) throws Exception {
		reader.navigateToArticle(reader.getHtmlInterface().getPages().get(0), idx);
		Host.waitFor(() -> reader.getCurrentHtmlPagerAdapter() instanceof HtmlArticleAdapter
				&& ((HtmlArticleAdapter) reader.getCurrentHtmlPagerAdapter()).getCurrentView() != null, 10_000);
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

	private static String avKey(FAZHtmlArticle article) {
		return String.format(CloudBookmarksManager.AV_BOOKMARK_KEY_FORMAT, GROUP_ID, ISSUE_ID, article.getId());
	}

	/** The keys the stand-in's cloud store holds for this app. */
	private static Set<String> storeKeys() {
		return store().keySet();
	}

	/** The values the stand-in's cloud store holds for this app, by key. */
	private static JsonObject store() {
		try {
			URL url = new URL(backend.baseUrl() + "/cloud/service/kvstore?" + CloudManager.get().getUrlAuthParams());
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			try (Reader r = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
				return JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("data");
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

}
