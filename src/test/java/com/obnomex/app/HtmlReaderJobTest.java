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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

	private static final int GROUP_ID = 110;
	private static final int ISSUE_ID = 110511;
	private static final int PPD_ISSUE_ID = 110512;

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
	public void downloadedHtmlIssueOpensInReader() throws Exception {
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
		App.get().getAccessPolicy().addExternalAbo(
				new FAZExternalAbo(account.get("username").getAsString(), account.get("password").getAsString()));
		long end = System.currentTimeMillis() + 30_000;
		while (!issue.hasAccess() && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertTrue("no access after the login", issue.hasAccess());
		assertTrue("the login did not ask the platform", backend.requests().stream().anyMatch(r -> r.startsWith("POST /faz/abo")));

		ActivityController<HtmlActivity> controller = downloadAndOpen(kiosk, issue);
		HtmlActivity reader = controller.get();

		// the issue's pages with their articles, as the platform's data has them
		JsonArray dataPages = dataIssue(ISSUE_ID).getAsJsonArray("pages");
		List<FAZHtmlPage> pages = new ArrayList<>();
		for (FAZHtmlPage p : reader.getHtmlInterface().getPages())
			if (!p.isAdvertPage())
				pages.add(p);
		assertEquals("pages", dataPages.size(), pages.size());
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
		if (shown instanceof HtmlPageAdapter)
			assertEquals("pages in the pager", reader.getHtmlInterface().getPages().size(),
					((HtmlPageAdapter) shown).getCount());

		// a finger swipe from right to left on the page turns to the next page
		View pager = reader.findViewById(R.id.htmlViewPager);
		int[] at = new int[2];
		pager.getLocationInWindow(at);
		float y = at[1] + pager.getHeight() / 2f;
		finger(reader.getWindow(), pager.getWidth() * 0.8f, y, pager.getWidth() * 0.2f, y);
		assertEquals("page after the swipe", pages.get(1).getTitle(),
				((HtmlPageAdapter) reader.getCurrentHtmlPagerAdapter()).getCurrPage().getTitle());
		png(reader, "target/html-reader-page.png");

		// the first article as the reader shows it: its HTML file holds the headline
		reader.navigateToArticle(pages.get(0), 0);
		Host.idleFor(500);
		assertTrue(reader.getCurrentHtmlPagerAdapter() instanceof HtmlArticleAdapter);
		HtmlArticleAdapter articleAdapter = (HtmlArticleAdapter) reader.getCurrentHtmlPagerAdapter();
		assertEquals("articles in the pager", articles, articleAdapter.getCount());
		FAZHtmlArticle first = articleAdapter.getCurrArticle();
		String headline = dataPages.get(0).getAsJsonObject().getAsJsonArray("articles").get(0).getAsJsonObject()
				.get("headline").getAsString();
		assertEquals(headline, first.getHeadline());
		assertTrue("no article file " + first.getHtmlFile(), first.getHtmlFile().isFile());
		String html = new String(Files.readAllBytes(first.getHtmlFile().toPath()), StandardCharsets.UTF_8);
		assertTrue("headline not in " + first.getHtmlFile(), html.contains(headline));
		// and the pager's web view shows that file
		android.webkit.WebView web = WebViewBasePagerAdapter.findWebView(articleAdapter.getCurrentView());
		assertNotNull("no web view for the current article", web);
		assertEquals(first.getUri(), shadowOf(web).getLastLoadedUrl());
		assertTrue(first.getUri(), first.getUri().startsWith("file://" + first.getHtmlFile().getAbsolutePath()));
		png(reader, "target/html-reader-article.png");
		controller.pause().stop().destroy();

		// the page-by-page issue: its second page, once the pages' files are there, reached by a finger tap on its ressort tab
		Issue ppdIssue = App.get().getState().getPdfPlaces().findGroupById(GROUP_ID).getDocumentById(PPD_ISSUE_ID);
		controller = downloadAndOpen(kiosk, ppdIssue);
		reader = controller.get();
		JsonObject dataPage = dataIssue(PPD_ISSUE_ID).getAsJsonArray("pages").get(1).getAsJsonObject();
		FAZHtmlPage page = null;
		for (FAZHtmlPage p : reader.getHtmlInterface().getPages())
			if (p.getTitle().equals(dataPage.get("title").getAsString()))
				page = p;
		assertNotNull("no page " + dataPage.get("title"), page);
		end = System.currentTimeMillis() + 30_000;
		while (reader.getHtmlInterface().getPages().stream().anyMatch(p -> p.getHtmlFile() != null && !p.getHtmlFile().isFile()) && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertTrue("no file " + page.getHtmlFile(), page.getHtmlFile().isFile());
		Host.idleFor(1000); // the reader settles once the files are there (the ressort strip scrolls to the current tab)
		View tab = null;
		ViewGroup tabs = reader.findViewById(R.id.readerTopBarRessortsContainer);
		for (int i = 0; i < tabs.getChildCount(); i++)
			if (((TextView) tabs.getChildAt(i).findViewById(R.id.readerRessortItemText)).getText().toString().equals(page.getTitle()))
				tab = tabs.getChildAt(i);
		assertNotNull("no ressort tab " + page.getTitle(), tab);
		tap(reader.getWindow(), tab);
		HtmlPageAdapter ppdPages = (HtmlPageAdapter) reader.getCurrentHtmlPagerAdapter();
		assertEquals("page after the tap", page.getTitle(), ppdPages.getCurrPage().getTitle());
		web = WebViewBasePagerAdapter.findWebView(ppdPages.getCurrentView());
		assertEquals("the page's web view", page.getUri(), shadowOf(web).getLastLoadedUrl());
		html = new String(Files.readAllBytes(page.getHtmlFile().toPath()), StandardCharsets.UTF_8);
		headline = dataPage.getAsJsonArray("articles").get(0).getAsJsonObject().get("headline").getAsString();
		assertTrue("headline not in " + page.getHtmlFile(), html.contains(headline));
		controller.pause().stop().destroy();
	}

	/** The kiosk's download button, then its open button (downloaded state): the HTML reader that shows the issue. */
	private ActivityController<HtmlActivity> downloadAndOpen(P4PBaseActivity kiosk, Issue issue) throws Exception {
		assertTrue("download not started", App.get().getIssueActionPolicy().downloadIssue(issue, this));
		long end = System.currentTimeMillis() + 60_000;
		while (issue.getDir().getStatus() != IssueDir.STATUS_READY && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertEquals("download status", IssueDir.STATUS_READY, issue.getDir().getStatus());

		assertTrue("issue not opened", App.get().getIssueActionPolicy().openIssue(kiosk, issue, this));
		Intent started = shadowOf(kiosk).getNextStartedActivity();
		assertNotNull("no reader started", started);
		assertEquals(HtmlActivity.class.getName(), started.getComponent().getClassName());

		ActivityController<HtmlActivity> controller = Robolectric.buildActivity(HtmlActivity.class, started).setup();
		HtmlActivity reader = controller.get();
		end = System.currentTimeMillis() + 30_000;
		while (reader.getCurrentHtmlPagerAdapter() == null && !reader.isFinishing() && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertFalse("the reader closed itself", reader.isFinishing());
		return controller;
	}

	/** A finger tap on the middle of the view, on its window. */
	static void tap(Window window, View v) throws InterruptedException {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		finger(window, x, y, x, y);
	}

	/** A finger on the window: down at (x0, y0), moved in ten steps to (x1, y1) and lifted there. */
	static void finger(Window window, float x0, float y0, float x1, float y1) throws InterruptedException {
		View root = window.getDecorView();
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++)
			root.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x1, y1, 0));
		Host.idleFor(1500);
	}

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
		try (Reader r = new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(r).getAsJsonObject();
		}
	}

	/** The login of the platform's data (accounts.json in dataDir) with that username. */
	static JsonObject account(File dataDir, String username) throws Exception {
		for (JsonElement e : readJson(new File(dataDir, "accounts.json")).getAsJsonArray("logins"))
			if (e.getAsJsonObject().get("username").getAsString().equals(username))
				return e.getAsJsonObject();
		throw new AssertionError("no account " + username + " in the data dir");
	}

	private static JsonObject dataIssue(int id) throws Exception {
		File[] files = new File(backend.dataDir(), "groups").listFiles((d, n) -> n.endsWith(".json"));
		for (File f : files)
			for (JsonElement i : readJson(f).getAsJsonArray("issues"))
				if (i.getAsJsonObject().get("id").getAsInt() == id)
					return i.getAsJsonObject();
		throw new AssertionError("issue " + id + " is not in the data dir");
	}
}
