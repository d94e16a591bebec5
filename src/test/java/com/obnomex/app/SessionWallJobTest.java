/*
 * Tests the device-limit wall in one test, because the app starts once per test class. The
 * within-limit case runs first and the over-limit case after it. An account within its limit logs
 * in and must get no wall. An account over its limit then replaces it, and the wall's subtitle,
 * oldest session and session list are checked. The expected oldest session is computed from the
 * server's sessions.json using the app's own Session formatting. Deleting the first session must
 * close the wall, give this device a session and let the issue open in the HTML reader.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.htmlreader.HtmlActivity;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.app.multisession.model.Session;
import com.obnomex.app.multisession.view.PhoneSessionWallFragment;
import com.obnomex.app.policies.FAZAccessPolicy;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.stubs.backend.BackendServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;

/**
 * The job "device limit": from the program's start, an account whose active sessions (stand-in data
 * sessions.json) exceed the app's limit logs in; the session wall comes up with the account's sessions and offers
 * the least recently active one;
 * removing one closes it and the account's issue opens. Before, an account within its limit sees no wall
 * (one test: the app starts once per test class).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionWallJobTest {

	/**
	 * The issue that the over-limit account reads once the wall is gone.
	 */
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
	public void overLimitAccountRemovesASessionAndReads() throws Exception {
		Host.mountExternalStorage();
		Host.bindServices();
		P4PBaseActivity kiosk = (P4PBaseActivity) Host.launch();
		Host.runUntilInitialised(60_000);

		// an account within its limit: its sessions arrive, no wall
		login("leser@example.org", "lesen-2026");
		// Polls until the app has asked for the account's sessions. The extra second afterwards
		// gives a wall time to appear before the assertion that none did.
		long end = System.currentTimeMillis() + 30_000;
		while (backend.requests().stream().noneMatch(r -> r.startsWith("GET /multisession/sessions")) && System.currentTimeMillis() < end)
			Host.idleFor(100);
		Host.idleFor(1000);
		assertTrue("sessions not asked for", backend.requests().stream().anyMatch(r -> r.startsWith("GET /multisession/sessions")));
		assertNull("wall shown within the limit", wall(kiosk));

		// the account over its limit (it replaces the first login)
		login("geraete@example.org", "geraete-2026");

		// The wall counts as shown only when it is added, has a view, that view is shown and it
		// has been laid out with a height.
		Host.waitFor(() -> wall(kiosk) != null && wall(kiosk).getView() != null && wall(kiosk).getView().isShown() && wall(kiosk).getView().getHeight() > 0, 30_000);
		PhoneSessionWallFragment wall = wall(kiosk);
		assertNotNull("no session wall after the login", wall);
		View v = wall.requireView();
		assertTrue("wall not shown", v.isShown() && v.getHeight() > 0);
		// The subtitle states the account's active device count, 2 here, matching the two list
		// rows checked below.
		assertEquals("Ihr Zugang ist bereits auf 2 Geräten aktiv.", ((TextView) v.findViewById(R.id.subtitle)).getText().toString());

		// the tab "Geräte abmelden", then the list of all devices
		v.findViewById(R.id.unregister_devices_tab).performClick();
		Host.idleFor(200);
		// it offers the session that was least recently active, as the stand-in serves the sessions
		TextView oldest = v.findViewById(R.id.oldest_session_description);
		assertTrue("oldest session not shown", oldest.isShown());
		// The expected text is derived from the server's data rather than written out. endsWith
		// allows the view to put its own prefix before the date and device.
		String expected = oldestSession("geraete@example.org");
		assertTrue("oldest session shown: " + oldest.getText() + ", expected: " + expected, oldest.getText().toString().endsWith(expected));
		v.findViewById(R.id.all_sessions_button).performClick();
		RecyclerView list = v.findViewById(R.id.all_sessions_list);
		// Rows are created asynchronously after the button is pressed, so the test waits until
		// exactly two child views exist.
		Host.waitFor(() -> list.isShown() && list.getChildCount() == 2, 10_000);
		assertTrue("session list not shown", list.isShown() && list.getHeight() > 0);
		assertEquals("sessions listed", 2, list.getChildCount());
		String first = ((TextView) list.getChildAt(0).findViewById(R.id.session_device_description)).getText().toString();
		assertTrue(first, first.contains("Firefox via Windows"));

		// end the first session: the wall closes, this device gets the free place
		list.getChildAt(0).findViewById(R.id.session_delete_button).performClick();
		end = System.currentTimeMillis() + 30_000;
		while (wall(kiosk) != null && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertNull("wall still shown", wall(kiosk));
		assertTrue(backend.requests().contains("DELETE /multisession/session/s-geraete-1"));
		FAZExternalAbo abo = ((FAZAccessPolicy) App.get().getAccessPolicy()).findFAZExternalAbo();
		end = System.currentTimeMillis() + 30_000;
		// The device's own session is set up after the wall closes, so it is polled for
		// separately.
		while (abo.getSessionManager().getCurrentSession() == null && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertNotNull("this device got no session", abo.getSessionManager().getCurrentSession());
		// Idles 1 s more to catch the wall coming back once the new session is in place.
		Host.idleFor(1000);
		assertNull("wall shown again", wall(kiosk));

		// the account's issue downloads and opens in the reader
		Issue issue = App.get().getState().getPdfPlaces().findGroupById(GROUP_ID).getDocumentById(ISSUE_ID);
		// Asserted without waiting: access is already in place by the time the device holds a
		// session.
		assertTrue("no access", issue.hasAccess());
		assertTrue("download not started", App.get().getIssueActionPolicy().downloadIssue(issue, this));
		end = System.currentTimeMillis() + 60_000;
		while (issue.getDir().getStatus() != IssueDir.STATUS_READY && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertTrue("issue not opened", App.get().getIssueActionPolicy().openIssue(kiosk, issue, this));
		Intent started = shadowOf(kiosk).getNextStartedActivity();
		assertEquals(HtmlActivity.class.getName(), started.getComponent().getClassName());
	}

	//----------------------------------------------------

	/** Login as the login screen does. */
	private static void login(String user, String password) throws Exception {
		// Registers the abo with the access policy and polls isValid for up to 30 s, failing with
		// the user's name if it never becomes valid.
		FAZExternalAbo abo = new FAZExternalAbo(user, password);
		App.get().getAccessPolicy().addExternalAbo(abo);
		long end = System.currentTimeMillis() + 30_000;
		while (!abo.isValid() && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertTrue("login of " + user + " failed", abo.isValid());
	}

	/** "dd.MM.yyyy — HH:mm Uhr\nBrowser via OS" of the user's least recently active session in the served sessions.json. */
	private static String oldestSession(String user) throws Exception {
		// Looks only at the given user's account. Each lastActivity is passed through
		// backend.served before parsing, and the session with the earliest instant wins. Because
		// isBefore is strict, a tie keeps the one listed first. If the user is missing, the result
		// is null.
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File(backend.dataDir(), "sessions.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		Instant at = null;
		String oldest = null;
		for (JsonElement a : data.getAsJsonArray("accounts"))
			if (a.getAsJsonObject().get("username").getAsString().equals(user))
				for (JsonElement e : a.getAsJsonObject().getAsJsonArray("sessions")) {
					JsonObject s = e.getAsJsonObject();
					Instant last = Instant.parse(backend.served(s.get("lastActivity").getAsString()));
					if (at == null || last.isBefore(at)) {
						at = last;
						// The text is built through the app's Session model, so the date has the
						// same format as the wall shows.
						Session session = new Session(s.get("browser").getAsString(), last.toString(), "", "", s.get("os").getAsString(), false, false);
						oldest = session.getActivityDate() + " Uhr\n" + session.getBrowser() + " via " + session.getOs();
					}
				}
		return oldest;
	}

	private static PhoneSessionWallFragment wall(P4PBaseActivity activity) {
		// isAdded excludes wall fragments that are still listed but already removed, so null means
		// no wall is present.
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof PhoneSessionWallFragment && f.isAdded())
				return (PhoneSessionWallFragment) f;
		return null;
	}
}
