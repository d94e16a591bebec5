/*
 * Drives the app as a reader would, inside Robolectric, against a stub backend that is started
 * once for the class and pointed to by the app. The single test launches the kiosk and waits for
 * initialisation, then logs in with an external abo and checks access. It then uses
 * downloadAndOpen to download and open issue 110511 and compares the reader's pages and articles
 * with the backend's JSON, read through dataIssue and account. Last it does the same for the
 * page-by-page issue 110512. Each reader's controller is torn down before the next issue opens,
 * and the static backend has to exist before any lookup of data-dir files.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnomex.app.htmlreader.HtmlActivity;
import com.obnomex.app.htmlreader.HtmlArticleAdapter;
import com.obnomex.app.htmlreader.HtmlPageAdapter;
import com.obnomex.app.htmlreader.model.FAZHtmlArticle;
import com.obnomex.app.htmlreader.model.FAZHtmlPage;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.html.HtmlPagerAdapter;
import com.obnomex.html.WebViewBasePagerAdapter;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.stubs.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The job "read an HTML issue": from the program's start, a reader with an abo for the HTML title logs in,
 * downloads the whole issue 110511 through the kiosk's download path and opens it as the kiosk does;
 * the HTML reader comes up with the issue's pages and articles, and a finger swipe turns its page. In the
 * page-by-page issue 110512 a finger tap on a ressort tab shows that page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HtmlReaderJobTest {

	/**
	 * GROUP_ID is the catalogue group in which both issues are looked up; the two issue ids also
	 * key dataIssue's search of the data dir.
	 */
	private static final int GROUP_ID = 110;
	private static final int ISSUE_ID = 110511;
	private static final int PPD_ISSUE_ID = 110512;

	/**
	 * Shared by the whole class: it is started before the test and stopped after it, and dataIssue
	 * and account read its data dir.
	 */
	private static BackendServer backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = BackendServer.start(BackendServer.defaultDataDir(), 0);
		// The app is pointed at this server here, before the test launches the app, so the
		// catalogue, login and downloads of the test all go to it.
		backend.setAsAppBackend();
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Test
	public void downloadedHtmlIssueOpensInReader() throws Exception {
		// Storage, the onboarding flag and the services are set up before the launch;
		// runUntilInitialised then waits up to 60 s, so that the catalogue lookups below find
		// group and issue.
		Host.mountExternalStorage();
		FAZApp.get().setOnboardingShown(); // seen on an earlier start
		Host.bindServices();
		P4PBaseActivity kiosk = (P4PBaseActivity) Host.launch();
		Host.runUntilInitialised(60_000);

		Issue issue = App.get().getState().getPdfPlaces().findGroupById(GROUP_ID).getDocumentById(ISSUE_ID);
		assertNotNull("issue " + ISSUE_ID + " not in the catalogue", issue);
		assertEquals("html", issue.getFiletype());

		// the reader may only open what the user may read: without an abo the issue is closed
		assertFalse("issue open without an abo", issue.hasAccess());

		// login as the login screen does, with an account of the platform that holds the title's abo
		JsonObject account = account(backend.dataDir(), "leser@example.org");
		// The abo is built from the account's username and password in the data dir; access
		// arrives later, so issue.hasAccess() is polled for up to 30 s.
		App.get().getAccessPolicy().addExternalAbo(
				new FAZExternalAbo(account.get("username").getAsString(), account.get("password").getAsString()));
		Host.waitUntil(() -> assertTrue("no access after the login", issue.hasAccess()), 30_000);
		// The backend's request log must hold a POST to the abo path, so the access came through
		// the platform.
		assertTrue("the login did not ask the platform", backend.requests().stream().anyMatch(r -> r.startsWith("POST /faz/abo")));

		ActivityController<HtmlActivity> controller = downloadAndOpen(kiosk, issue);
		HtmlActivity reader = controller.get();

		// the issue's pages with their articles, as the platform's data has them
		JsonArray dataPages = dataIssue(ISSUE_ID).getAsJsonArray("pages");
		// The reader's advert pages are left out, because the data's page list is compared one to
		// one, in order, with the remaining pages by title and by article headlines.
		List<FAZHtmlPage> pages = new ArrayList<>();
		for (FAZHtmlPage p : reader.getHtmlInterface().getPages())
			if (!p.isAdvertPage())
				pages.add(p);
		assertEquals("pages", dataPages.size(), pages.size());
		// articles sums the articles of every content page, e.g. pages with 3 and 2 articles give
		// 5; the article pager must later hold exactly that many.
		int articles = 0;
		for (int i = 0; i < pages.size(); i++) {
			JsonObject dp = dataPages.get(i).getAsJsonObject();
			assertEquals(dp.get("title").getAsString(), pages.get(i).getTitle());
			JsonArray da = dp.getAsJsonArray("articles");
			assertEquals("articles of " + dp.get("title"), da.size(), pages.get(i).getArticles().size());
			for (int j = 0; j < da.size(); j++)
				assertEquals(da.get(j).getAsJsonObject().get("headline").getAsString(),
						pages.get(i).getArticles().get(j).getHeadline());
			articles += da.size();
		}

		HtmlPagerAdapter shown = reader.getCurrentHtmlPagerAdapter();
		assertNotNull("no pager adapter", shown);
		// The page pager's count is compared with the unfiltered getPages(), so it includes advert
		// pages.
		if (shown instanceof HtmlPageAdapter)
			assertEquals("pages in the pager", reader.getHtmlInterface().getPages().size(),
					((HtmlPageAdapter) shown).getCount());

		// a finger swipe from right to left on the page turns to the next page
		View pager = reader.findViewById(R.id.htmlViewPager);
		// The swipe runs across the pager's vertical middle in window coordinates, from 80% to 20%
		// of its width, e.g. on a 720 px wide pager from x 576 to x 144.
		int[] at = new int[2];
		pager.getLocationInWindow(at);
		float y = at[1] + pager.getHeight() / 2f;
		Host.finger(reader.getWindow().getDecorView(), pager.getWidth() * 0.8f, y, pager.getWidth() * 0.2f, y);
		// The swipe must land on the second content page; the cast assumes the page pager is still
		// the one shown.
		Host.waitUntil(() -> assertEquals("page after the swipe", pages.get(1).getTitle(),
				((HtmlPageAdapter) reader.getCurrentHtmlPagerAdapter()).getCurrPage().getTitle()), 10_000);
		png(reader, "target/html-reader-page.png");

		// the first article as the reader shows it: its HTML file holds the headline
		reader.navigateToArticle(pages.get(0), 0);
		Host.waitUntil(() -> {
			assertTrue(reader.getCurrentHtmlPagerAdapter() instanceof HtmlArticleAdapter);
			HtmlArticleAdapter shownArticles = (HtmlArticleAdapter) reader.getCurrentHtmlPagerAdapter();
			android.webkit.WebView shownWeb = WebViewBasePagerAdapter.findWebView(shownArticles.getCurrentView());
			assertNotNull("no web view for the current article", shownWeb);
			assertEquals(shownArticles.getCurrArticle().getUri(), shadowOf(shownWeb).getLastLoadedUrl());
		}, 10_000);
		HtmlArticleAdapter articleAdapter = (HtmlArticleAdapter) reader.getCurrentHtmlPagerAdapter();
		// The article pager holds the articles of the whole issue, not only those of the first
		// page.
		assertEquals("articles in the pager", articles, articleAdapter.getCount());
		FAZHtmlArticle first = articleAdapter.getCurrArticle();
		String headline = dataPages.get(0).getAsJsonObject().getAsJsonArray("articles").get(0).getAsJsonObject()
				.get("headline").getAsString();
		assertEquals(headline, first.getHeadline());
		// The article's HTML file on disk has to exist and contain the data's headline as UTF-8
		// text.
		assertTrue("no article file " + first.getHtmlFile(), first.getHtmlFile().isFile());
		String html = new String(Files.readAllBytes(first.getHtmlFile().toPath()), StandardCharsets.UTF_8);
		assertTrue("headline not in " + first.getHtmlFile(), html.contains(headline));
		// and the pager's web view shows that file
		android.webkit.WebView web = WebViewBasePagerAdapter.findWebView(articleAdapter.getCurrentView());
		assertNotNull("no web view for the current article", web);
		assertEquals(first.getUri(), shadowOf(web).getLastLoadedUrl());
		// The loaded URI is a file URL that starts with the article file's absolute path, so it
		// may carry a suffix after the path.
		assertTrue(first.getUri(), first.getUri().startsWith("file://" + first.getHtmlFile().getAbsolutePath()));
		png(reader, "target/html-reader-article.png");
		// The first reader is taken through pause, stop and destroy before the second issue opens
		// a new one.
		controller.pause().stop().destroy();

		// the page-by-page issue: its second page, once the pages' files are there, reached by a finger tap on its ressort tab
		Issue ppdIssue = App.get().getState().getPdfPlaces().findGroupById(GROUP_ID).getDocumentById(PPD_ISSUE_ID);
		controller = downloadAndOpen(kiosk, ppdIssue);
		HtmlActivity ppdReader = controller.get();
		// The target is the data's second page; the reader's page with the same title is searched
		// for, and the last match wins.
		JsonObject dataPage = dataIssue(PPD_ISSUE_ID).getAsJsonArray("pages").get(1).getAsJsonObject();
		FAZHtmlPage page = null;
		for (FAZHtmlPage p : ppdReader.getHtmlInterface().getPages())
			if (p.getTitle().equals(dataPage.get("title").getAsString()))
				page = p;
		assertNotNull("no page " + dataPage.get("title"), page);
		// Waits until every page that has an HTML file has it on disk; pages whose file is null
		// are skipped.
		Host.waitFor(() -> ppdReader.getHtmlInterface().getPages().stream().allMatch(p -> p.getHtmlFile() == null || p.getHtmlFile().isFile()), 30_000);
		assertTrue("no file " + page.getHtmlFile(), page.getHtmlFile().isFile());
		// the reader settles once the files are there: the last one hides the download progress and the ressort strip
		// smooth-scrolls to the current tab. While a scroll view's scroll runs, a finger's DOWN on it only stops the
		// scroll, as on a device, whose frames end the scroll (each draw calls computeScroll); Robolectric draws no
		// frames, so their part is played here until the strip is at rest.
		HorizontalScrollView strip = ppdReader.findViewById(R.id.readerTopBarNavScroll);
		Host.waitUntil(() -> {
			assertFalse("the download progress still shows", ppdReader.isPPDProgressVisible());
			strip.computeScroll();
			assertTrue("the ressort strip still scrolls", atRest(strip));
		}, 10_000);
		// The tab is found by comparing each tab's text view with the page title; the last
		// matching child wins.
		View tab = null;
		ViewGroup tabs = ppdReader.findViewById(R.id.readerTopBarRessortsContainer);
		for (int i = 0; i < tabs.getChildCount(); i++)
			if (((TextView) tabs.getChildAt(i).findViewById(R.id.readerRessortItemText)).getText().toString().equals(page.getTitle()))
				tab = tabs.getChildAt(i);
		assertNotNull("no ressort tab " + page.getTitle(), tab);
		Host.tap(tab);
		// A copy of page for the lambda, since page is reassigned in the loop and so cannot be
		// captured.
		FAZHtmlPage target = page;
		Host.waitUntil(() -> {
			HtmlPageAdapter shownPages = (HtmlPageAdapter) ppdReader.getCurrentHtmlPagerAdapter();
			assertEquals("page after the tap", target.getTitle(), shownPages.getCurrPage().getTitle());
			assertEquals("the page's web view", target.getUri(),
					shadowOf(WebViewBasePagerAdapter.findWebView(shownPages.getCurrentView())).getLastLoadedUrl());
		}, 10_000);
		// The page's own file must hold the headline of the data page's first article.
		html = new String(Files.readAllBytes(page.getHtmlFile().toPath()), StandardCharsets.UTF_8);
		headline = dataPage.getAsJsonArray("articles").get(0).getAsJsonObject().get("headline").getAsString();
		assertTrue("headline not in " + page.getHtmlFile(), html.contains(headline));
		controller.pause().stop().destroy();
	}

	/** The kiosk's download button, then its open button (downloaded state): the HTML reader that shows the issue. */
	private ActivityController<HtmlActivity> downloadAndOpen(P4PBaseActivity kiosk, Issue issue) throws Exception {
		// downloadIssue returns true once the download has started; the issue dir's status is then
		// polled for up to 60 s until it is STATUS_READY.
		assertTrue("download not started", App.get().getIssueActionPolicy().downloadIssue(issue, this));
		Host.waitUntil(() -> assertEquals("download status", IssueDir.STATUS_READY, issue.getDir().getStatus()), 60_000);

		assertTrue("issue not opened", App.get().getIssueActionPolicy().openIssue(kiosk, issue, this));
		// Robolectric records the started activity instead of running it, so the intent is taken
		// from the kiosk's shadow and the reader is built from it with setup, which takes it to
		// resumed.
		Intent started = shadowOf(kiosk).getNextStartedActivity();
		assertNotNull("no reader started", started);
		assertEquals(HtmlActivity.class.getName(), started.getComponent().getClassName());

		ActivityController<HtmlActivity> controller = Robolectric.buildActivity(HtmlActivity.class, started).setup();
		HtmlActivity reader = controller.get();
		// Waiting ends either on a pager adapter or on the reader finishing; a finishing reader
		// fails at once instead of after 30 s.
		Host.waitFor(() -> reader.getCurrentHtmlPagerAdapter() != null || reader.isFinishing(), 30_000);
		assertFalse("the reader closed itself", reader.isFinishing());
		return controller;
	}

	/** Whether the scroll view's scroller has ended (a scroller that runs takes a finger's DOWN to stop it). */
	private static boolean atRest(HorizontalScrollView strip) {
		try {
			// HorizontalScrollView has no public check on its scroll, so its private mScroller is
			// read by reflection; a missing field turns into IllegalStateException.
			java.lang.reflect.Field scroller = HorizontalScrollView.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			return ((OverScroller) scroller.get(strip)).isFinished();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot read the scroll view's scroller", e);
		}
	}

	/**
	 * Draws the laid-out decor view into an ARGB_8888 bitmap of its size and writes it as PNG at
	 * quality 100; a view of width or height 0 makes createBitmap throw.
	 */
	static void png(Activity a, String file) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	//----------------------------------------------------

	private static JsonObject readJson(File f) throws Exception {
		// The file is read as UTF-8 and must hold a JSON object at the top level.
		try (Reader r = new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(r).getAsJsonObject();
		}
	}

	/** The login of the platform's data (accounts.json in dataDir) with that username. */
	static JsonObject account(File dataDir, String username) throws Exception {
		// A linear search of the "logins" array; an unknown username fails the test with its name.
		for (JsonElement e : readJson(new File(dataDir, "accounts.json")).getAsJsonArray("logins"))
			if (e.getAsJsonObject().get("username").getAsString().equals(username))
				return e.getAsJsonObject();
		throw new AssertionError("no account " + username + " in the data dir");
	}

	private static JsonObject dataIssue(int id) throws Exception {
		// Every .json file in the data dir's groups folder is searched in turn for an issue whose
		// "id" matches; the first match is returned.
		File[] files = new File(backend.dataDir(), "groups").listFiles((d, n) -> n.endsWith(".json"));
		for (File f : files)
			for (JsonElement i : readJson(f).getAsJsonArray("issues"))
				if (i.getAsJsonObject().get("id").getAsInt() == id)
					return i.getAsJsonObject();
		throw new AssertionError("issue " + id + " is not in the data dir");
	}
}
