/*
 * Checks that the settings feedback entry starts an app chooser wrapping a mailto intent. The
 * intent must be addressed to the feedback address from the stub backend's platform data, and its
 * text must hold the app id. The backend runs for the whole class. The test launches the app,
 * opens the settings and waits until the child fragment tagged navigationRoot is resumed. It then
 * clears the activities recorded so far, clicks the entry and inspects the next started activity.
 */
package com.obnomex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obnomex.app.settings.SettingsNavigationFragment;
import com.obnomex.app.settings.SettingsRootFragment;
import com.obnomex.p4p.core.App;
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
import java.util.Properties;

/**
 * The job "send feedback": from the kiosk the user opens the settings and taps the feedback entry; a mail to the
 * platform's feedback address is started through the app chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackMailJobTest {

	/**
	 * Shared by the class; its data directory is also where feedbackAddress reads the expected
	 * recipient.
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
	public void feedbackEntryStartsMailToFeedbackAddress() throws Exception {
		Host.bindServices();
		MainActivity activity = (MainActivity) Host.launch();
		Host.runUntilInitialised(60_000);

		// The settings button is looked up on the activity right after init, without waiting for
		// any kiosk fragment.
		assertTrue(activity.findViewById(R.id.settings_button).performClick());
		Host.waitFor(() -> activity.getCurrentFragment() instanceof SettingsNavigationFragment, 10_000);
		assertTrue("current fragment is " + activity.getCurrentFragment(),
				activity.getCurrentFragment() instanceof SettingsNavigationFragment);
		SettingsNavigationFragment navigation = (SettingsNavigationFragment) activity.getCurrentFragment();
		// A waitFor written out by hand: it runs idleFor(100) until the child fragment tagged
		// navigationRoot is a resumed SettingsRootFragment, or until 10 s pass, and the assertion
		// below reports what was found.
		long end = System.currentTimeMillis() + 10_000;
		while (!(navigation.getChildFragmentManager().findFragmentByTag("navigationRoot") instanceof SettingsRootFragment
				&& navigation.getChildFragmentManager().findFragmentByTag("navigationRoot").isResumed()) && System.currentTimeMillis() < end)
			Host.idleFor(100);
		SettingsRootFragment settings = (SettingsRootFragment) navigation.getChildFragmentManager().findFragmentByTag("navigationRoot");
		assertTrue("settings not resumed: " + settings, settings != null && settings.isResumed());
		// Drops the activities started during launch and navigation, so the next started activity
		// below is the one the feedback click produced.
		shadowOf(activity).clearNextStartedActivities();

		assertTrue(settings.requireView().findViewById(R.id.settings_feedback).performClick());
		// peekNextStartedActivity leaves the intent recorded, so getNextStartedActivity can still
		// take it on the next line.
		Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10_000);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertNotNull("nothing started", chooser);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail is not started itself; it travels as the chooser's EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertNotNull("chooser without a mail", mail);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		// Exactly one recipient is expected, and it must equal the address from the platform data.
		assertArrayEquals(new String[]{feedbackAddress()}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The app id comes from the user id that init produced; the text must contain it verbatim.
		assertTrue("mail text without the app id: " + text, text.contains(App.get().getUserIdPolicy().getUserId().appId));
	}

	/** The German feedback address in the platform's data. */
	private static String feedbackAddress() throws Exception {
		// Reads through a UTF-8 Reader, so non-ASCII values survive; Properties.load from a raw
		// InputStream would decode as ISO-8859-1 instead.
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(Files.newInputStream(new File(backend.dataDir(), "platform.properties").toPath()), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		// Gives null when the key is absent, and the recipient comparison then fails against a
		// null element.
		return p.getProperty("feedbackEmail.de");
	}
}
