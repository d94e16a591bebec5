/*
 * Redeems a print code on the voucher settings screen and expects the issue to open, using
 * openGutscheinScreen and tap from CouponJobTest. The issue is looked up by fixed group and issue
 * ids and must be locked first. After the code is sent, the test waits up to 60 s for the activity
 * to start another one and then checks access and the reader intent.
 */
package com.obnomex.app;

import static com.obnomex.app.CouponJobTest.openGutscheinScreen;
import static com.obnomex.app.CouponJobTest.tap;
import static com.obnomex.app.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.obnomex.app.pdfreader.PdfActivity;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.stubs.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The job "print emergency code" on the settings screen "Gutschein einlösen": the code of the platform is
 * accepted and the title's issue of the code's date is downloaded and opens in the PDF reader.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintCodeJobTest {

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
	public void printEmergencyCodeOpensIssue() throws Exception {
		Activity activity = openGutscheinScreen();
		Issue issue = App.get().getState().getPdfPlaces().findGroupById(100).getDocumentById(100512);
		assertFalse(issue.hasAccess());
		// The voucher container must be visible before the code is typed into it.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Settings_Havarie_Gutschein_Container).getVisibility());

		tap(activity, R.id.Settings_Havarie_Gutschein_EditText, "HAVARIE2026", R.id.Settings_Havarie_Gutschein_SendButton);
		// peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
		// returns it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 60_000);
		assertTrue("no access to " + issue.getId() + " with the print code", issue.hasAccess());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull("issue not opened", started);
		assertEquals(PdfActivity.class.getName(), started.getComponent().getClassName());
	}
}
