/*
 * Runs the read path end to end against a local stub backend. The device joins an app id that owns
 * a whole-title purchase, downloads the newest PDF issue that is not page-by-page, opens it
 * through the issue action policy and drives the resulting PdfActivity under Robolectric. Expected
 * values come from the backend's JSON data dir rather than from the app: the page count comes from
 * the issue's "pages" array and the purchase from appids.json. Every wait is a polling loop that
 * idles in 100 ms steps up to a deadline and is followed by an assertion, so a timeout shows up as
 * a failed assertion instead of a hang.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnomex.app.pdfreader.PdfActivity;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.stubs.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * The job "read a downloaded PDF issue": the user's purchase reaches the app, the kiosk downloads the issue, and
 * the kiosk's open path starts the PDF reader, which shows the issue's pages and turns to the page whose thumbnail
 * is tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderJobTest {

	/**
	 * Started once before the test and stopped after it; the helpers below also read its data dir
	 * directly to get expected values.
	 */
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
	public void downloadedIssueOpensInPdfReader() throws Exception {
		// Storage is mounted and services are bound before launch, and the catalogue is only read
		// after runUntilInitialised has waited up to 60 s.
		Host.mountExternalStorage();
		FAZApp.get().setOnboardingShown(); // seen on an earlier start
		Host.bindServices();
		Activity kiosk = Host.launch();
		Host.runUntilInitialised(60_000);

		// The issue is taken from the app's catalogue, and the same issue is then looked up in the
		// backend's raw data so the page count can be checked independently of the app.
		Issue issue = latestPdfIssue();
		JsonObject data = dataIssue(issue.getGroupId(), issue.getId());

		// access as the user gets it: this device joins the app id that holds a purchase of the issue's title
		JsonObject purchase = aboOf(backend.dataDir(), issue.getGroupId());
		String appId = purchase.get("appId").getAsString();
		String product = purchase.get("productId").getAsString();
		// Registration and the access update that follows it run asynchronously. The loop waits up
		// to 60 s for both the product and the issue's access, and the three asserts after it say
		// which part is missing.
		App.get().getUserIdPolicy().performRegisterDevice(appId);
		long end = System.currentTimeMillis() + 60_000;
		while (!(App.get().getAccessPolicy().hasProduct(product) && issue.hasAccess()) && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertEquals(appId, App.get().getUserIdPolicy().getUserId().appId);
		assertTrue("purchase " + product + " of " + appId + " not in the access model", App.get().getAccessPolicy().hasProduct(product));
		assertTrue("no access to " + issue.getId() + " after joining " + appId, issue.hasAccess());

		// the kiosk's download button, then its open button
		assertTrue("download not started", App.get().getIssueActionPolicy().downloadIssue(issue, this));
		end = System.currentTimeMillis() + 60_000;
		while (issue.getDir().getStatus() != IssueDir.STATUS_READY && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertEquals("download status", IssueDir.STATUS_READY, issue.getDir().getStatus());

		// Robolectric records the reader's start intent instead of launching it, so the test takes
		// the intent and builds the activity from it below.
		assertTrue("reader not opened", App.get().getIssueActionPolicy().openIssue((P4PBaseActivity) kiosk, issue, this));
		Intent started = shadowOf(kiosk).getNextStartedActivity();
		assertNotNull("no activity started", started);
		assertEquals(PdfActivity.class.getName(), started.getComponent().getClassName());

		ActivityController<PdfActivity> reader = Robolectric.buildActivity(PdfActivity.class, started).setup();
		PdfActivity pdf = reader.get();
		end = System.currentTimeMillis() + 60_000;
		// The loop also ends when the reader finishes itself, for example when the PDF cannot be
		// opened, so the assert below reports that at once instead of waiting out 60 s.
		while ((pdf.getAdapter() == null || pdf.getAdapter().getCurrentPageFragment() == null)
				&& !pdf.isFinishing() && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertFalse("the reader closed itself", pdf.isFinishing());

		int pages = data.getAsJsonArray("pages").size();
		assertNotNull("no PDF loaded", PdfReaderActivity.getPdfLib());
		assertEquals(issue.getId(), pdf.getIssueId());
		assertEquals("pages in the PDF", pages, PdfReaderActivity.getPdfLib().getPageCount());
		assertNotNull("no pager adapter", pdf.getAdapter());
		// the title's page-ad asset may add an ad page among them until the ad service has answered
		assertTrue("pages in the pager", pdf.getAdapter().getCount() >= pages);

		PageFragment first = pdf.getAdapter().getCurrentPageFragment();
		assertTrue("first page is not a PDF page: " + first, first instanceof PdfViewPageFragment);
		PdfViewPageFragment page = (PdfViewPageFragment) first;
		// The raw page index array's first entry is the PDF page; the reader must start on page 0.
		assertEquals(0, page.getPage().getRawPageIdx()[0]);
		assertNotNull("first page has no view", page.getPdfView());
		assertTrue("first page view not shown", page.getPdfView().isAttachedToWindow());

		// the thumbnail button shows a row of page thumbnails; tapping one turns the pager to its page
		assertFalse("thumbnails shown before the button is tapped", pdf.isOverlayShown());
		assertTrue(pdf.findViewById(R.id.pdfOverlayThumbGridBtn).performClick());
		RecyclerView thumbs = pdf.findViewById(R.id.pdfReaderThumbRecyclerView);
		// The test waits for more than one bound child, no pending layout, and a last child that
		// has an adapter position (not -1) and a visible rect, so the tap below hits a real
		// on-screen thumbnail.
		Host.waitFor(() -> pdf.isOverlayShown() && thumbs.getChildCount() > 1 && !thumbs.isLayoutRequested()
				&& thumbs.getChildAdapterPosition(thumbs.getChildAt(thumbs.getChildCount() - 1)) >= 0
				&& thumbs.getChildAt(thumbs.getChildCount() - 1).getGlobalVisibleRect(new Rect()), 10_000);
		assertTrue("thumbnails not shown", pdf.isOverlayShown());
		assertEquals("thumbnails", pages, thumbs.getAdapter().getItemCount());
		assertTrue("thumbnails laid out: " + thumbs.getChildCount(), thumbs.getChildCount() > 1);
		View thumb = thumbs.getChildAt(thumbs.getChildCount() - 1);
		// The target is the adapter position of the last visible thumbnail. If the row shows
		// positions 0 to 4, the target is 4, so the tap must move the pager away from page 0.
		int target = thumbs.getChildAdapterPosition(thumb);
		Rect shown = new Rect();
		assertTrue("thumbnail " + target + " not on screen", thumb.getGlobalVisibleRect(shown) && shown.height() > 0);
		assertTrue("thumbnail takes no tap", thumb.performClick());
		Host.waitFor(() -> pdf.getCurrRawPageIdx()[0] == target, 10_000);
		ViewPager pager = pdf.findViewById(R.id.pdfViewPager);
		assertEquals("page after tapping thumbnail " + target, target, pdf.getCurrRawPageIdx()[0]);

		// turning the pages reaches the ad page; the ad service has no fill, and the reader takes the page out
		for (int i = 0; i < pdf.getAdapter().getCount(); i++) {
			pager.setCurrentItem(i);
			Host.idleFor(300);
		}
		// The count must drop back to exactly the PDF page count, which shows the ad page was
		// removed and no other page went with it.
		Host.waitFor(() -> pdf.getAdapter().getCount() == pages, 10_000);
		assertEquals("pages in the pager after the ad's no fill", pages, pdf.getAdapter().getCount());

		// The reader is taken through pause, stop and destroy so its teardown runs inside the
		// test.
		reader.pause().stop().destroy();
	}

	//----------------------------------------------------

	private static Issue latestPdfIssue() {
		// Each group's first document is treated as its latest. Non-PDF and page-by-page issues
		// are skipped, the first match across groups wins, and with none the test fails.
		for (Group g : App.get().getState().getPdfPlaces().getGroups()) {
			Issue latest = g.getDocuments().isEmpty() ? null : g.getDocuments().get(0);
			if (latest != null && latest.isTypePdf() && !latest.getFlagPageByPage())
				return latest;
		}
		throw new AssertionError("no PDF issue in the catalogue");
	}

	/**
	 * The name is a path relative to the backend's data dir, read as UTF-8; the top level must be
	 * a JSON object or getAsJsonObject throws.
	 */
	private static JsonObject readData(String name) throws Exception {
		try (Reader r = new InputStreamReader(Files.newInputStream(new File(backend.dataDir(), name).toPath()), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(r).getAsJsonObject();
		}
	}

	/**
	 * Only *.json files under groups/ are scanned. The issue is returned only when its id matches
	 * inside the group whose groupId matches, and otherwise an AssertionError is thrown.
	 */
	private static JsonObject dataIssue(int groupId, int id) throws Exception {
		File[] files = new File(backend.dataDir(), "groups").listFiles((d, n) -> n.endsWith(".json"));
		for (File f : files) {
			JsonObject g = readData("groups/" + f.getName());
			if (g.get("groupId").getAsInt() == groupId)
				for (JsonElement i : g.getAsJsonArray("issues"))
					if (i.getAsJsonObject().get("id").getAsInt() == id)
						return i.getAsJsonObject();
		}
		throw new AssertionError("issue " + id + " is not in the data dir");
	}

	/** A purchase of the whole title (an abo of the group) in the data dir, with the app id holding it as "appId". */
	/** A purchase of the whole title (an abo of the group) in the platform's data (appids.json in dataDir), with its "appId". */
	static JsonObject aboOf(File dataDir, int groupId) throws Exception {
		// appids.json maps each app id to an object with a "purchases" array. A purchase with the
		// matching groupID and issueID -1 covers the whole title.
		JsonObject appIds;
		try (Reader r = new InputStreamReader(Files.newInputStream(new File(dataDir, "appids.json").toPath()), StandardCharsets.UTF_8)) {
			appIds = JsonParser.parseReader(r).getAsJsonObject();
		}
		for (Map.Entry<String, JsonElement> e : appIds.entrySet())
			for (JsonElement p : e.getValue().getAsJsonObject().getAsJsonArray("purchases")) {
				JsonObject purchase = p.getAsJsonObject();
				if (purchase.get("groupID").getAsInt() == groupId && purchase.get("issueID").getAsInt() == -1) {
					// The key is added to a deep copy so the parsed tree stays as read. The first
					// app id in iteration order that holds such a purchase wins.
					JsonObject found = purchase.deepCopy();
					found.addProperty("appId", e.getKey());
					return found;
				}
			}
		throw new AssertionError("no app id with a purchase of group " + groupId);
	}
}
