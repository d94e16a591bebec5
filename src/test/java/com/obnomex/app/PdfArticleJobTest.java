/*
 * Runs the PDF article flow: after launch, the test picks a PDF issue with media, gets access
 * through an app id that holds an abo, downloads the issue and opens it in PdfActivity. It then
 * taps the first media area on the first page and opens the PdfArticleActivity that tap starts.
 * The article view must show the headline and paragraphs read from the backend's data dir. Each
 * asynchronous step is a loop that idles 100 ms at a time until its condition holds or a deadline
 * passes; the assertion after the loop reports what failed.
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnomex.app.pdfreader.PdfActivity;
import com.obnomex.app.pdfreader.PdfArticleActivity;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPageFragment;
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
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * The job "read an article of a PDF issue as text": in the PDF reader the user taps an article on the page; the
 * article view opens with the article's text in the platform's article template.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PdfArticleJobTest {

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
	public void tapOnArticleOpensItsText() throws Exception {
		Host.mountExternalStorage();
		// Marked as shown so the kiosk does not start the onboarding over this flow.
		FAZApp.get().setOnboardingShown(); // seen on an earlier start
		Host.bindServices();
		Activity kiosk = Host.launch();
		Host.runUntilInitialised(60_000);

		// The expected article is read from the same data dir the backend serves, so the shown
		// text can be compared with it.
		Issue issue = issueWithMedia();
		JsonObject article = firstArticle(issue.getGroupId(), issue.getId());
		File template = new File(PdfReader.getArticleViewHtmlTemplateDir(), "index.html");
		// The template directory fills in asynchronously, so its index.html is polled for up to 30
		// s.
		long end = System.currentTimeMillis() + 30_000;
		while (!template.isFile() && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertTrue("no article template at " + template, template.isFile());

		// access through the app id that holds an abo of the title, then download and open as the kiosk does
		String appId = appIdWithAboOf(issue.getGroupId());
		// Registering the device under that app id grants the title's abo, and access to the issue
		// then appears within up to 60 s.
		App.get().getUserIdPolicy().performRegisterDevice(appId);
		end = System.currentTimeMillis() + 60_000;
		while (!issue.hasAccess() && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertTrue("no access to " + issue.getId() + " after joining " + appId, issue.hasAccess());
		assertTrue("download not started", App.get().getIssueActionPolicy().downloadIssue(issue, this));
		end = System.currentTimeMillis() + 60_000;
		while (issue.getDir().getStatus() != IssueDir.STATUS_READY && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertEquals("download status", IssueDir.STATUS_READY, issue.getDir().getStatus());
		// openIssue only records the start of PdfActivity, so the test takes the intent and builds
		// the reader from it.
		assertTrue("reader not opened", App.get().getIssueActionPolicy().openIssue((P4PBaseActivity) kiosk, issue, this));
		Intent started = shadowOf(kiosk).getNextStartedActivity();
		assertEquals(PdfActivity.class.getName(), started.getComponent().getClassName());

		ActivityController<PdfActivity> reader = Robolectric.buildActivity(PdfActivity.class, started).setup();
		PdfActivity pdf = reader.get();
		end = System.currentTimeMillis() + 60_000;
		// The loop also stops if the reader finishes itself, so the next assertion reports that
		// instead of a timeout.
		while ((pdf.getAdapter() == null || pdf.getAdapter().getCurrentPageFragment() == null || pdf.getPdfMedia() == null)
				&& !pdf.isFinishing() && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertFalse("the reader closed itself", pdf.isFinishing());
		assertNotNull("no media of the issue in the reader", pdf.getPdfMedia());
		PdfView page = ((PdfViewPageFragment) pdf.getAdapter().getCurrentPageFragment()).getPdfView();
		// The extra 500 ms idle lets the page view finish its layout before it is hit-tested.
		Host.idleFor(500);

		// the user taps the first article on the first page
		float[] at = pointOnArticle(page);
		assertNotNull("no article area on the first page", at);
		long t = SystemClock.uptimeMillis();
		// A down and an up event 50 ms apart at the same point form a tap on the page view.
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
		// Waits up to 10 s for the tap to start an activity, which must be PdfArticleActivity.
		Host.waitFor(() -> shadowOf(pdf).peekNextStartedActivity() != null, 10_000);
		Intent articleIntent = shadowOf(pdf).getNextStartedActivity();
		assertNotNull("the tap started nothing", articleIntent);
		assertEquals(PdfArticleActivity.class.getName(), articleIntent.getComponent().getClassName());

		ActivityController<PdfArticleActivity> view = Robolectric.buildActivity(PdfArticleActivity.class, articleIntent).setup();
		PdfArticleActivity articleView = view.get();
		String html = null;
		end = System.currentTimeMillis() + 30_000;
		// Polls until some WebView in the article view has loaded data, or the view finishes, or
		// 30 s pass.
		while ((html = shownHtml(articleView.getWindow().getDecorView())) == null && !articleView.isFinishing() && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertFalse("the article view closed itself", articleView.isFinishing());
		assertNotNull("no article shown", html);
		assertTrue("headline missing: " + html, html.contains(article.get("headline").getAsString()));
		// Every paragraph in the data's "text" array must appear in the loaded HTML, not only the
		// headline.
		for (JsonElement para : article.getAsJsonArray("text"))
			assertTrue("text missing: " + html, html.contains(para.getAsString()));
		// The topline class shows the article was put into the platform's article template.
		assertTrue("not in the platform's template: " + html, html.contains("class=\"topline\""));
		writePng(articleView, new File("target/pdf-article.png"));

		// The article view is taken down before the reader it was started from.
		view.pause().stop().destroy();
		reader.pause().stop().destroy();
	}

	//----------------------------------------------------

	private static Issue issueWithMedia() {
		for (Group g : App.get().getState().getPdfPlaces().getGroups())
			for (Issue i : g.getDocuments())
				if (i.isTypePdf() && !i.getFlagPageByPage() && i.getFlagHasMedia())
					return i;
		throw new AssertionError("no PDF issue with media in the catalogue");
	}

	/** A view point over the page's first media area, found through the view's own hit test. */
	private static float[] pointOnArticle(PdfView page) throws Exception {
		// getMediaAt is private and is reached through reflection, so renaming it or changing its
		// parameters makes this throw NoSuchMethodException.
		Method hit = PdfView.class.getDeclaredMethod("getMediaAt", float.class, float.class);
		hit.setAccessible(true);
		// Probes the vertical middle line every 4 px from the top; for example, a 1000 px tall
		// view gets 250 probes, and the first y whose first hit has index 0 gives a point 8 px
		// lower.
		for (int y = 0; y < page.getHeight(); y += 4) {
			@SuppressWarnings("unchecked")
			List<PdfMedia.PdfMediaItem> items = (List<PdfMedia.PdfMediaItem>) hit.invoke(page, page.getWidth() / 2f, (float) y);
			if (!items.isEmpty() && items.get(0).getIdx() == 0)
				return new float[]{page.getWidth() / 2f, y + 8};
		}
		return null;
	}

	/** The HTML last loaded into a web view of the screen, or null. */
	private static String shownHtml(View v) {
		// Depth-first, the first WebView that has data loaded with a base URL supplies the HTML;
		// null means none has loaded yet.
		if (v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null)
			return shadowOf((WebView) v).getLastLoadDataWithBaseURL().data;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String html = shownHtml(((ViewGroup) v).getChildAt(i));
				if (html != null)
					return html;
			}
		return null;
	}

	private static void writePng(Activity a, File png) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static JsonObject readData(String name) throws Exception {
		// Reads a JSON file below the backend's data dir as UTF-8 and returns its top-level
		// object.
		try (Reader r = new InputStreamReader(Files.newInputStream(new File(backend.dataDir(), name).toPath()), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(r).getAsJsonObject();
		}
	}

	/** The first article of the issue's first page in the data dir. */
	private static JsonObject firstArticle(int groupId, int id) throws Exception {
		for (File f : new File(backend.dataDir(), "groups").listFiles((d, n) -> n.endsWith(".json"))) {
			JsonObject g = readData("groups/" + f.getName());
			if (g.get("groupId").getAsInt() == groupId)
				for (JsonElement i : g.getAsJsonArray("issues"))
					if (i.getAsJsonObject().get("id").getAsInt() == id)
						return i.getAsJsonObject().getAsJsonArray("pages").get(0).getAsJsonObject().getAsJsonArray("articles").get(0).getAsJsonObject();
		}
		throw new AssertionError("issue " + id + " is not in the data dir");
	}

	/** An app id in the data dir holding an abo (a purchase of the whole title) of the group. */
	private static String appIdWithAboOf(int groupId) throws Exception {
		// Goes through appids.json and returns the first app id with a purchase of the group whose
		// issueID is -1.
		for (Map.Entry<String, JsonElement> e : readData("appids.json").entrySet())
			for (JsonElement p : e.getValue().getAsJsonObject().getAsJsonArray("purchases"))
				if (p.getAsJsonObject().get("groupID").getAsInt() == groupId && p.getAsJsonObject().get("issueID").getAsInt() == -1)
					return e.getKey();
		throw new AssertionError("no app id with a purchase of group " + groupId);
	}
}
