/*
 * Boots the app once under Robolectric against a BackendServer and runs three checks in a fixed
 * order on that one app. First, the catalogue built at init must match the JSON files in the
 * server's data directory. Second, a downloaded issue must be found and opened through the PDF
 * reader path. Third, a catalogue answered with an error must be retried once and then served from
 * the cache. Helpers read the data directory directly with Gson to build expected values, and
 * count the server's logged requests by path.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderBaseActivity;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.stubs.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app (FAZApp from the manifest) against the backend stand-in: the catalogue its init builds, the download
 * of an issue through the kiosk's download path, and a catalogue outage of the platform.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendSessionTest {

	/**
	 * This path suffix of the catalogue request is used both to count requests and to switch the
	 * outage on and off.
	 */
	private static final String CATALOGUE_PATH = "/p4p/pdfplaces.zip";
	/**
	 * The key of the catalogue data source in the app state.
	 */
	private static final String PDF_PLACES_KEY = "p4pPdfPlaces";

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

	/**
	 * One app per test process: Android creates the Application once, and the app's singletons (tracking, download
	 * manager, event queue) keep it, so the three checks run one after another on the one app Robolectric creates.
	 */
	@Test
	public void appAgainstBackend() throws Exception {
		// as on a device: the shared storage and the app's folders on it are mounted
		Host.mountExternalStorage();
		Host.bindServices();
		Activity activity = Host.launch();
		Host.runUntilInitialised(60_000);

		// The order matters: the download needs the loaded catalogue, and the outage check
		// replaces the app state, so it runs last.
		initBuildsTheServersCatalogue();
		downloadedIssueOpensInPdfReader((P4PBaseActivity) activity);
		catalogueOutageRetriesOnceThenUsesCache();
	}

	/** Titles and issues from the server, in its order (titles by "order", issues newest first) and with its dates. */
	private void initBuildsTheServersCatalogue() throws Exception {
		AppState state = App.get().getState();
		assertNotNull("no state after init", state);
		// LOADED_SERVER shows that init took the catalogue from the network, not from a cache.
		assertEquals(P4PDataSource.STATUS.LOADED_SERVER, state.getDataSourceByKey(PDF_PLACES_KEY).getStatus());
		assertCatalogueOfDataDir(state.getPdfPlaces());
	}

	/** The kiosk's download button: IssueActionPolicy.downloadIssue puts the pages where the PDF reader opens them. */
	private void downloadedIssueOpensInPdfReader(P4PBaseActivity activity) throws Exception {
		Issue issue = null;
		// Uses the newest issue of the first group whose newest issue is a plain PDF. Page-by-page
		// issues are skipped because the check below expects a single id.pdf file.
		for (Group g : App.get().getState().getPdfPlaces().getGroups()) {
			Issue latest = g.getDocuments().isEmpty() ? null : g.getDocuments().get(0);
			if (latest != null && latest.isTypePdf() && !latest.getFlagPageByPage()) {
				issue = latest;
				break;
			}
		}
		assertNotNull("no PDF issue in the catalogue", issue);
		JsonObject data = dataIssue(issue.getId());

		// the platform hands the zip only to a device with access (secure download): join the app id holding an abo
		String appId = appIdWithAboOf(issue.getGroupId());
		App.get().getUserIdPolicy().performRegisterDevice(appId);
		long joined = System.currentTimeMillis() + 60_000;
		while (!issue.hasAccess() && System.currentTimeMillis() < joined)
			Host.idleFor(100);
		assertTrue("no access to " + issue.getId() + " after joining " + appId, issue.hasAccess());

		// Counting before and after isolates this download's zip requests from earlier ones;
		// exactly one means no retry and no duplicate fetch.
		int before = requested("/" + issue.getIssueZip());
		assertTrue("download not started", App.get().getIssueActionPolicy().downloadIssue(issue, this));
		long end = System.currentTimeMillis() + 60_000;
		while (issue.getDir().getStatus() != IssueDir.STATUS_READY && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertEquals("download status", IssueDir.STATUS_READY, issue.getDir().getStatus());
		assertEquals("issue zip requests", 1, requested("/" + issue.getIssueZip()) - before);

		File dir = App.get().getStoragePolicy().getIssueDirForDoc(issue).getDirFile();
		File pdf = new File(dir, issue.getId() + ".pdf");
		assertTrue("no " + pdf, pdf.isFile());

		// The opener's intent must point at the same PDF file the download wrote.
		PdfReader.Opener opener = App.get().getIssueActionPolicy().preparePdfOpener(activity, issue, -1, false);
		assertNotNull("the reader finds nothing to open in " + dir, opener);
		String path = opener.getIntent().getStringExtra(PdfReaderBaseActivity.EXTRA_PDF_FILE_PATH);
		assertEquals(pdf.getAbsolutePath(), path);

		// Loading the file with the PDF engine proves it is readable, and its page count must
		// equal the pages listed for the issue in the data dir.
		PDFCore core = new PDFCore(path, 16);
		assertTrue("the PDF does not load: " + path, core.load());
		assertEquals("pages of " + issue.getId(), data.getAsJsonArray("pages").size(), core.getPageCount());
		core.closeFile(false);
	}

	/** A catalogue answered with a server error: loaded once more from the server, then taken from the cache. */
	private void catalogueOutageRetriesOnceThenUsesCache() throws Exception {
		// The current state object is kept so the wait below can tell when the refresh has
		// replaced it.
		AppState first = App.get().getState();
		backend.setOutage(CATALOGUE_PATH, 503);
		try {
			int before = requested(CATALOGUE_PATH);
			App.get().getAppInitPolicy().onUserDataRefreshRequest();
			long end = System.currentTimeMillis() + 60_000;
			while (App.get().getState() == first && System.currentTimeMillis() < end)
				Host.idleFor(100);
			// One more idle second lets late requests arrive before counting.
			Host.idleFor(1000);

			AppState state = App.get().getState();
			assertNotSame("no new state after the refresh", first, state);
			// Two catalogue requests are expected, the first try and one retry, matching
			// getServerLoadTrials below.
			assertEquals("catalogue requests during the outage", 2, requested(CATALOGUE_PATH) - before);
			P4PDataSource places = state.getDataSourceByKey(PDF_PLACES_KEY);
			assertEquals(P4PDataSource.STATUS.LOADED_CACHE, places.getStatus());
			assertEquals(2, places.getServerLoadTrials());
			// The catalogue taken from the cache must still match the data dir exactly.
			assertCatalogueOfDataDir(state.getPdfPlaces());
		} finally {
			// Clearing the outage in finally keeps it from affecting later requests even when an
			// assertion fails.
			backend.setOutage(CATALOGUE_PATH, 0);
		}
	}

	//----------------------------------------------------

	private static int requested(String pathPart) {
		int n = 0;
		for (String r : backend.requests()) {
			// Each recorded request is cut at its first space and at any query, so "GET
			// /p4p/pdfplaces.zip?v=2" yields "/p4p/pdfplaces.zip", which then matches by suffix.
			String path = r.substring(r.indexOf(' ') + 1);
			int q = path.indexOf('?');
			if ((q < 0 ? path : path.substring(0, q)).endsWith(pathPart))
				n++;
		}
		return n;
	}

	/** The group files of the data dir, ordered as the platform orders titles: by "order", then by id. */
	private static List<JsonObject> dataGroups() throws Exception {
		// Only the .json files of the groups folder count as titles.
		File[] files = new File(backend.dataDir(), "groups").listFiles((d, n) -> n.endsWith(".json"));
		List<JsonObject> groups = new ArrayList<>();
		for (File f : files) {
			try (Reader r = new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8)) {
				groups.add(JsonParser.parseReader(r).getAsJsonObject());
			}
		}
		// Sorts by order, with ties broken by groupId: orders 1, 0, 1 with ids 5, 9, 3 give ids 9,
		// 3, 5.
		groups.sort((a, b) -> a.get("order").getAsInt() != b.get("order").getAsInt()
				? Integer.compare(a.get("order").getAsInt(), b.get("order").getAsInt())
				: Integer.compare(a.get("groupId").getAsInt(), b.get("groupId").getAsInt()));
		return groups;
	}

	private static JsonObject dataIssue(int id) throws Exception {
		for (JsonObject g : dataGroups())
			for (JsonElement i : g.getAsJsonArray("issues"))
				if (i.getAsJsonObject().get("id").getAsInt() == id)
					return i.getAsJsonObject();
		// A missing id fails the test with a message instead of returning null.
		throw new AssertionError("issue " + id + " is not in the data dir");
	}

	/** An app id in the data dir holding an abo (a purchase of the whole title) of the group. */
	private static String appIdWithAboOf(int groupId) throws Exception {
		// An issueID of -1 marks a purchase of the whole title. The first matching app id in file
		// order is returned, an order Gson's JsonObject keeps.
		try (Reader r = new InputStreamReader(Files.newInputStream(new File(backend.dataDir(), "appids.json").toPath()), StandardCharsets.UTF_8)) {
			for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet())
				for (JsonElement p : e.getValue().getAsJsonObject().getAsJsonArray("purchases"))
					if (p.getAsJsonObject().get("groupID").getAsInt() == groupId && p.getAsJsonObject().get("issueID").getAsInt() == -1)
						return e.getKey();
		}
		throw new AssertionError("no app id with a purchase of group " + groupId);
	}

	private static void assertCatalogueOfDataDir(PdfPlaces places) throws Exception {
		assertNotNull("no catalogue in the state", places);
		// Days are formatted in GMT so the comparison does not depend on the test machine's time
		// zone.
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		day.setTimeZone(TimeZone.getTimeZone("GMT"));
		List<JsonObject> expected = dataGroups();
		List<Group> groups = places.getGroups();
		assertEquals(expected.size(), groups.size());
		for (int gi = 0; gi < expected.size(); gi++) {
			JsonObject eg = expected.get(gi);
			Group g = groups.get(gi);
			assertEquals(eg.get("groupId").getAsInt(), g.getGroupId());
			assertEquals(eg.get("groupName").getAsString(), g.getName());
			List<JsonObject> issues = new ArrayList<>();
			for (JsonElement e : eg.getAsJsonArray("issues"))
				issues.add(e.getAsJsonObject());
			// The expected issue order compares the raw date strings as text, descending.
			issues.sort((a, b) -> b.get("date").getAsString().compareTo(a.get("date").getAsString()));
			List<Issue> docs = g.getDocuments();
			assertEquals("issues of " + g.getName(), issues.size(), docs.size());
			for (int ii = 0; ii < issues.size(); ii++) {
				JsonObject ei = issues.get(ii);
				Issue doc = docs.get(ii);
				assertEquals(ei.get("id").getAsInt(), doc.getId());
				assertEquals(g.getGroupId(), doc.getGroupId());
				// The data dir's date goes through backend.served before it is compared with the
				// app's release date formatted as a GMT day.
				assertEquals("date of " + doc.getId(), backend.served(ei.get("date").getAsString()), day.format(doc.getReleaseDateFull()));
				assertEquals(ei.getAsJsonArray("pages").size(), doc.getPagesCount());
				// The file type comes from the issue, else from its group, else it defaults to
				// pdf.
				String filetype = ei.has("filetype") ? ei.get("filetype").getAsString()
						: eg.has("filetype") ? eg.get("filetype").getAsString() : "pdf";
				assertEquals(filetype, doc.getFiletype());
			}
		}
	}
}
