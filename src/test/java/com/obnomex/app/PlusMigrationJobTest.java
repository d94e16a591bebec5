/*
 * Drives the hand-over of a login from a companion app. MainActivity is started with the launcher
 * intent carrying the companion app's id and token extras, first with an unknown token and then,
 * through newIntent on the same activity, with a real token the test gets by logging in at the
 * stub backend as the companion app would. Each outcome is read from the message of the dialog the
 * kiosk shows, and the backend's request log proves the token went to the platform. After success,
 * the latest issue of the account's first abo is downloaded and opened, and the reader intent must
 * carry that issue's id.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnomex.app.pdfreader.PdfActivity;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Group;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The job "take the login over from the companion app": the companion app starts the kiosk with its app id and the
 * login token it holds; the kiosk logs the account in with it, tells the user, and the account's issue opens.
 * A token the platform does not know fails.
 */
@RunWith(RobolectricTestRunner.class)
public class PlusMigrationJobTest {

	/**
	 * Started once for the class; the test reads the account and issues from its data dir and
	 * checks its request log.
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
	public void tokenOfTheCompanionAppLogsInAndOpensTheAccountsIssue() throws Exception {
		Host.mountExternalStorage();
		FAZApp.get().setOnboardingShown(); // seen on an earlier start
		Host.bindServices();

		// a token the platform does not know: the take-over fails
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, fromCompanionApp("kein-token")).setup();
		MainActivity kiosk = controller.get();
		Host.runUntilInitialised(60_000);
		assertEquals(App.get().getString(R.string.migration_failure), awaitMessage(null));
		// After a failed take-over, the access policy must hold no external abo.
		assertNull("a login from an unknown token", FAZApp.get().getAccessPolicy().findFAZExternalAbo());

		// the companion app's login hands its token over: the account is logged in
		JsonObject account = HtmlReaderJobTest.account(backend.dataDir(), "leser@example.org");
		String token = companionLogin(account);
		// The failure dialog is kept as the "before" dialog so awaitMessage skips it and waits for
		// a newer one; without this it would return the failure text again.
		Dialog failure = ShadowDialog.getLatestDialog();
		failure.dismiss();
		// newIntent hands the token to the activity already running, as a second start from the
		// companion app would.
		controller.newIntent(fromCompanionApp(token));
		assertEquals(App.get().getString(R.string.migration_success), awaitMessage(failure));
		// The request log holds entries starting with method and path, so this matches an abolist
		// query whose text contains the token.
		assertTrue("token not checked with the platform", backend.requests().stream()
				.anyMatch(r -> r.startsWith("GET /faz/abo?") && r.contains("action=abolist") && r.contains(token)));

		// the account's issue: the kiosk's download button, then its open button
		Issue issue = latestIssueOf(account.getAsJsonArray("abos").get(0).getAsJsonObject().get("pdfplaceId").getAsString());
		assertTrue("no access to " + issue.getId() + " after the take-over", issue.hasAccess());
		assertTrue("download not started", App.get().getIssueActionPolicy().downloadIssue(issue, this));
		long end = System.currentTimeMillis() + 60_000;
		while (issue.getDir().getStatus() != IssueDir.STATUS_READY && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertEquals("download status", IssueDir.STATUS_READY, issue.getDir().getStatus());
		assertTrue("issue not opened", App.get().getIssueActionPolicy().openIssue(kiosk, issue, this));
		Intent started = shadowOf(kiosk).getNextStartedActivity();
		assertNotNull("no reader started", started);
		assertEquals(PdfActivity.class.getName(), started.getComponent().getClassName());
		// The default of -1 makes a missing PDF_ISSUE_ID extra fail the comparison.
		assertEquals(issue.getId(), started.getIntExtra("PDF_ISSUE_ID", -1));
	}

	//----------------------------------------------------

	/** The launcher intent with the extras the companion app puts in. */
	private static Intent fromCompanionApp(String token) {
		// The companion app id is fixed, and only the token differs between the two starts.
		Application app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				.putExtra("EXTRA_PLUS_APPID", "plus-app-4711").putExtra("EXTRA_PLUS_TOKEN", token);
	}

	/** The message of the next dialog other than before that shows up, within 60 s. */
	private static String awaitMessage(Dialog before) throws InterruptedException {
		// The loop polls the latest dialog until it is not null, not the earlier one and showing,
		// or until 60 s pass; the message is read from the platform's android.R.id.message view.
		long end = System.currentTimeMillis() + 60_000;
		Dialog dialog;
		while (((dialog = ShadowDialog.getLatestDialog()) == null || dialog == before || !dialog.isShowing())
				&& System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertNotNull("no message shown", dialog);
		TextView message = dialog.findViewById(android.R.id.message);
		return message.getText().toString();
	}

	/** The companion app's own login at the platform; it hands the token it got over. */
	private static String companionLogin(JsonObject account) throws Exception {
		// setDoOutput(true) makes HttpURLConnection send a POST with a form-encoded body, with
		// both fields URL-encoded as UTF-8.
		HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/faz/abo").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("action=login&username=" + URLEncoder.encode(account.get("username").getAsString(), "UTF-8")
					+ "&password=" + URLEncoder.encode(account.get("password").getAsString(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		try (Reader r = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
			// The reply is a JSON array, and the token comes from its first element.
			return JsonParser.parseReader(r).getAsJsonArray().get(0).getAsJsonObject().get("token").getAsString();
		}
	}

	private static Issue latestIssueOf(String externalId) {
		// Groups without documents are skipped, the first document of the matching group is
		// returned, and no match fails the test.
		for (Group g : App.get().getState().getPdfPlaces().getGroups())
			if (externalId.equals(g.getProperties().getExternalAboId()) && !g.getDocuments().isEmpty())
				return g.getDocuments().get(0);
		throw new AssertionError("no title with external id " + externalId);
	}

}
