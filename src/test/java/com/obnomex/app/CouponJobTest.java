/*
 * Drives the coupon screen of the launched app against a stub backend and counts the messages that
 * each send tap produces. The backend is started once for the whole class and stopped after all
 * tests. openGutscheinScreen takes the app from launch to the coupon form, and tap fills the
 * field, clicks send and then lets the answers run. The test first sends an unknown code, expects
 * one failure message and closes its dialog. It then sends a known code, expects one success
 * message, and expects access to an issue that had none before.
 */
package com.obnomex.app;

import static com.obnomex.app.Host.waitFor;
import static com.obnomex.app.RestorePurchasesJobTest.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.stubs.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/**
 * The job "redeem a coupon" on the settings screen "Gutschein einlösen": each tap gives one message, and a coupon
 * of the platform opens the title's issues of its period.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponJobTest {

	/**
	 * Shared by every test of the class; set in startBackend and stopped only in stopBackend.
	 */
	private static BackendServer backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = BackendServer.start(BackendServer.defaultDataDir(), 0);
		// Done once here, before any test launches the app.
		backend.setAsAppBackend();
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Test
	public void oneCouponTapGivesOneMessage() throws Exception {
		Activity activity = openGutscheinScreen();
		// Looked up before any tap, so the access check at the end reads the same object; the
		// assertion below makes sure any access comes from the redeemed coupon.
		Issue issue = App.get().getState().getPdfPlaces().findGroupById(100).getDocumentById(100512);
		assertFalse(issue.hasAccess());

		// the screen is busy while the platform answers: every state event of the request is delivered afterwards
		tap(activity, R.id.Settings_Gutschein_EditText, "UNBEKANNT1", R.id.Settings_Gutschein_SendButton);
		assertEquals("failure messages for one tap", 1, messages(activity.getString(R.string.gutschein_failed)));
		// Dismissed so the second tap is not made with the failure dialog still open.
		ShadowDialog.getLatestDialog().dismiss();

		tap(activity, R.id.Settings_Gutschein_EditText, "WINTER26", R.id.Settings_Gutschein_SendButton);
		assertEquals("success messages for one tap", 1, messages(activity.getString(R.string.gutschein_success)));
		assertTrue("no access to " + issue.getId() + " after redeeming the coupon", issue.hasAccess());
	}

	/** The app started; the kiosk's settings button, then the settings' coupon entry. */
	static Activity openGutscheinScreen() throws Exception {
		// Storage is mounted and services are bound before the launch, so the app's first binds
		// and storage checks already see them.
		Host.mountExternalStorage();
		Host.bindServices();
		MainActivity activity = (MainActivity) Host.launch();
		Host.runUntilInitialised(60_000);
		// Waits up to 30 s for a user id with an appId. It does not fail if that time runs out, so
		// a missing id would show up as a failed click or wait below.
		waitFor(() -> App.get().getUserIdPolicy().getUserId() != null && App.get().getUserIdPolicy().getUserId().appId != null, 30_000);
		assertTrue(activity.getCurrentFragment().requireView().findViewById(R.id.settings_button).performClick());
		// Each click changes screens through the main looper, so each is followed by a wait for
		// the next view to exist.
		waitFor(() -> activity.findViewById(R.id.settings_gutscheins) != null, 10_000);
		assertTrue(activity.findViewById(R.id.settings_gutscheins).performClick());
		waitFor(() -> activity.findViewById(R.id.Settings_Gutschein_SendButton) != null, 10_000);
		assertNotNull("no coupon screen", activity.findViewById(R.id.Settings_Gutschein_SendButton));
		return activity;
	}

	/** Enters the code and taps the button; the main thread runs again only after the platform's answers. */
	static void tap(Activity activity, int field, String code, int button) throws Exception {
		((EditText) activity.findViewById(field)).setText(code);
		assertTrue(activity.findViewById(button).performClick());
		// Sleeps without running the main looper, so everything the request posts back in these 3
		// s is held and then all runs inside idleFor. A tap that produced one message per state
		// event would therefore show more than one.
		Thread.sleep(3000);
		Host.idleFor(2000);
	}
}
