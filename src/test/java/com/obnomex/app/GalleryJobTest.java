/*
 * Runs the path from launch to an article's galleries. It marks onboarding shown, launches the
 * kiosk and adds an external abo built from an account in the backend's data. It then waits for
 * access and downloads the issue until its directory is ready. It opens the issue and builds the
 * reader from the intent that the kiosk started. In the reader it moves to the first article of
 * page Politik and reads that article's HTML file for two links. Each link goes to the web view's
 * client. checkGallery then builds the gallery that was started, checks that its pager holds 3
 * pictures, and taps close until the gallery finishes. Every wait polls the looper with a time
 * limit and asserts afterwards, so a timeout fails with a message.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.obnomex.app.htmlreader.GalleryActivity;
import com.obnomex.app.htmlreader.HtmlActivity;
import com.obnomex.app.htmlreader.HtmlArticleAdapter;
import com.obnomex.app.htmlreader.ZoomGalleryActivity;
import com.obnomex.app.htmlreader.model.FAZHtmlArticle;
import com.obnomex.app.htmlreader.model.FAZHtmlPage;
import com.obnomex.app.model.FAZExternalAbo;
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

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The job "look at an article's pictures": a reader with an abo downloads HTML issue 110512, goes to the article
 * with the gallery and taps its gallery link and its full-screen link; the gallery and the zoom gallery come up
 * with the article's pictures, and their close button closes them.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryJobTest {

	/**
	 * Group and issue ids as the stub backend's catalogue holds them.
	 */
	private static final int GROUP_ID = 110;
	private static final int ISSUE_ID = 110512;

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
	public void galleryLinksOpenTheGalleries() throws Exception {
		Host.mountExternalStorage();
		// Set before the launch, so the kiosk starts with it already in place.
		FAZApp.get().setOnboardingShown();
		Host.bindServices();
		P4PBaseActivity kiosk = (P4PBaseActivity) Host.launch();
		Host.runUntilInitialised(60_000);

		Issue issue = App.get().getState().getPdfPlaces().findGroupById(GROUP_ID).getDocumentById(ISSUE_ID);
		assertNotNull("issue " + ISSUE_ID + " not in the catalogue", issue);
		// The account is read from the backend's data directory; its username and password become
		// the external abo.
		JsonObject account = HtmlReaderJobTest.account(backend.dataDir(), "leser@example.org");
		App.get().getAccessPolicy().addExternalAbo(
				new FAZExternalAbo(account.get("username").getAsString(), account.get("password").getAsString()));
		// Access is granted asynchronously after the abo is added, so this polls for up to 30 s
		// and the assertion reports a timeout.
		long end = System.currentTimeMillis() + 30_000;
		while (!issue.hasAccess() && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertTrue("no access after the login", issue.hasAccess());

		// A true result is only taken as the start of the download; readiness is polled from the
		// issue directory for up to 60 s.
		assertTrue("download not started", App.get().getIssueActionPolicy().downloadIssue(issue, this));
		end = System.currentTimeMillis() + 60_000;
		while (issue.getDir().getStatus() != IssueDir.STATUS_READY && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertEquals("download status", IssueDir.STATUS_READY, issue.getDir().getStatus());

		assertTrue("issue not opened", App.get().getIssueActionPolicy().openIssue(kiosk, issue, this));
		// Robolectric records the reader intent instead of starting it, so the reader is built
		// here from that intent, and setup takes it to resumed.
		Intent started = shadowOf(kiosk).getNextStartedActivity();
		assertNotNull("no reader started", started);
		ActivityController<HtmlActivity> controller = Robolectric.buildActivity(HtmlActivity.class, started).setup();
		HtmlActivity reader = controller.get();
		end = System.currentTimeMillis() + 30_000;
		// Stops early if the reader finishes itself, and the assertion below then fails with that
		// reason.
		while (reader.getCurrentHtmlPagerAdapter() == null && !reader.isFinishing() && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertFalse("the reader closed itself", reader.isFinishing());

		// the article with the gallery: the first of page "Politik"
		FAZHtmlPage politik = null;
		// If several pages are titled Politik, the last one wins.
		for (FAZHtmlPage p : reader.getHtmlInterface().getPages())
			if ("Politik".equals(p.getTitle()))
				politik = p;
		assertNotNull("no page Politik", politik);
		reader.navigateToArticle(politik, 0);
		// Waits until the adapter shows an article whose HTML file exists and whose current view
		// holds a web view, because the links are read from that file and tapped through that web
		// view.
		Host.waitFor(() -> reader.getCurrentHtmlPagerAdapter() instanceof HtmlArticleAdapter
				&& ((HtmlArticleAdapter) reader.getCurrentHtmlPagerAdapter()).getCurrArticle() != null
				&& ((HtmlArticleAdapter) reader.getCurrentHtmlPagerAdapter()).getCurrArticle().getHtmlFile().isFile()
				&& WebViewBasePagerAdapter.findWebView(((HtmlArticleAdapter) reader.getCurrentHtmlPagerAdapter()).getCurrentView()) != null, 10_000);
		HtmlArticleAdapter articles = (HtmlArticleAdapter) reader.getCurrentHtmlPagerAdapter();
		FAZHtmlArticle article = articles.getCurrArticle();
		assertEquals("Gipfel in Brüssel", article.getHeadline());
		WebView web = WebViewBasePagerAdapter.findWebView(articles.getCurrentView());
		assertNotNull("no web view for the article", web);
		// The links are read from the article's file on disk, not from the rendered page.
		String html = new String(Files.readAllBytes(article.getHtmlFile().toPath()), StandardCharsets.UTF_8);

		// Each link is the first href in the file that starts with the given prefix; the two
		// prefixes must start different gallery classes.
		checkGallery(reader, web, link(html, "obnomex://gallery/"), GalleryActivity.class);
		checkGallery(reader, web, link(html, "obnomex://gallery-ps/"), ZoomGalleryActivity.class);
		// Ends the reader's lifecycle after both galleries have closed.
		controller.pause().stop().destroy();
	}

	/** Taps the link as the web view hands it to its client; the gallery that starts shows the 3 pictures. */
	private static void checkGallery(HtmlActivity reader, WebView web, String link, Class<? extends Activity> cls) throws Exception {
		// Calls the client as the web view would on a tap; true means the client took the URL
		// itself, and the intent it started must name cls.
		assertTrue("link not taken: " + link, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		Intent started = shadowOf(reader).getNextStartedActivity();
		assertNotNull("nothing started for " + link, started);
		assertEquals(cls.getName(), started.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, started).setup();
		Activity gallery = controller.get();
		// Ready when the pager has an adapter, the close button has a width and no layout is
		// pending, because Host.tap needs the button shown with a visible rect. The wait also ends
		// if the gallery finishes itself.
		Host.waitFor(() -> gallery.isFinishing() || find(gallery.getWindow().getDecorView(), ViewPager.class) != null
				&& find(gallery.getWindow().getDecorView(), ViewPager.class).getAdapter() != null
				&& gallery.findViewById(R.id.galleryCloseBtn).getWidth() > 0 && !gallery.getWindow().getDecorView().isLayoutRequested(), 10_000);
		assertFalse("gallery closed itself", gallery.isFinishing());
		View root = gallery.getWindow().getDecorView();
		ViewPager pager = find(root, ViewPager.class);
		assertNotNull("no pager", pager);
		assertEquals("pictures", 3, pager.getAdapter().getCount());
		// the close button, tapped where the user sees it
		Host.tap(gallery.findViewById(R.id.galleryCloseBtn));
		Host.waitFor(gallery::isFinishing, 10_000);
		assertTrue("the close button does not close the gallery", gallery.isFinishing());
		controller.pause().stop().destroy();
	}

	private static String link(String html, String prefix) {
		// Group 1 is the whole URL, prefix included, up to the closing quote. For example,
		// href="P/x1" with prefix P/ gives "P/x1". Pattern.quote keeps the prefix's characters
		// literal.
		Matcher m = Pattern.compile("href=\"(" + Pattern.quote(prefix) + "[^\"]+)\"").matcher(html);
		assertTrue("no link " + prefix + " in the article", m.find());
		return m.group(1);
	}

	/**
	 * Searches depth-first in pre-order: it returns v itself if it matches, otherwise the first
	 * match among the children in order, or null if there is none.
	 */
	private static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null)
					return t;
			}
		return null;
	}

}
