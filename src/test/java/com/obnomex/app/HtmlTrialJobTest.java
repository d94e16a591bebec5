/*
 * Checks that the daily title's trial lets a new user read its latest HTML issue, going only
 * through the kiosk's own views. The flow starts a stub backend for the class and launches the
 * kiosk. It waits for the trial dialog and confirms it with a tap. It then scrolls the daily title
 * into view and switches it to its HTML edition. It taps the same download button twice, first to
 * download and then to open, and builds the HtmlActivity from the intent that was recorded. The
 * reader's page titles are compared in order with the backend's data, and the helpers message and
 * swipeUpTo stand in for what a user sees and does with a finger.
 */
package com.obnomex.app;

import static com.obnomex.app.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.obnomex.app.htmlreader.HtmlActivity;
import com.obnomex.app.htmlreader.model.FAZHtmlPage;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The job "read the HTML title with the trial": the daily title's trial starts by itself on the first start and its
 * message is confirmed; in the kiosk the user switches the daily title to its HTML edition and taps the issue's button:
 * the latest HTML issue, open by the trial, downloads in full and then opens in the HTML reader with its pages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HtmlTrialJobTest {

	/**
	 * Shared by the class: started before the test and stopped after it; its data dir supplies the
	 * expected pages.
	 */
	private static BackendServer backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = BackendServer.start(BackendServer.defaultDataDir(), 0);
		// The app is pointed at this server before the test launches it.
		backend.setAsAppBackend();
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Test
	public void trialDownloadsAndOpensHtmlIssue() throws Exception {
		// The same launch sequence as a later start: storage, the onboarding flag and the services
		// first, then up to 60 s until the app is initialised.
		Host.mountExternalStorage();
		FAZApp.get().setOnboardingShown(); // seen on an earlier start
		Host.bindServices();
		MainActivity kiosk = (MainActivity) Host.launch();
		Host.runUntilInitialised(60_000);

		// the trial of the title that offers one starts by itself; its message names its days
		Group trialGroup = null;
		// The trial title is the last group whose getProbeAboProduct(true) is not null.
		for (Group g : App.get().getState().getPdfPlaces().getGroups())
			if (g.getProbeAboProduct(true) != null)
				trialGroup = g;
		assertNotNull("no title with a trial", trialGroup);
		int days = trialGroup.getProperties().getProbeAboDays();
		// The expected message is formatted with the number of days in both placeholders, e.g. 14
		// and 14, and is compared with the dialog's text.
		String text = kiosk.getString(R.string.probeAboMessage, days, days);
		waitFor(() -> message(text) != null, 60_000);
		Dialog trialMessage = message(text);
		assertNotNull("no trial message", trialMessage);
		// button3 is the dialog's neutral button; its tap confirms the message, and the dialog
		// must then stop showing.
		Host.tap(trialMessage.findViewById(android.R.id.button3));
		waitFor(() -> !trialMessage.isShowing(), 10_000);
		assertFalse("trial message still shown", trialMessage.isShowing());

		// the HTML title of the daily title: its latest issue is open by the trial
		Issue issue = App.get().getState().getPdfPlaces().findGroupById(110).getLatestDoc();
		assertEquals("html", issue.getFiletype());
		assertTrue("no access to " + issue.getId() + " with the trial", issue.hasAccess());

		// the kiosk's daily title: its HTML edition, then its button downloads the issue
		KioskFragment.KioskIssueItemViewHolder item = ((KioskFragment) kiosk.getCurrentFragment()).mFazItem;
		View daily = kiosk.findViewById(R.id.kiosk_faz_issue);
		// Scrolls until the daily title is fully on screen, so that taps on its buttons hit them.
		swipeUpTo(daily);
		Host.tap(daily.findViewById(R.id.multimedia_ausgabe_button));
		waitFor(() -> item.getIssue() == issue, 10_000);
		assertEquals("issue in the kiosk", issue, item.getIssue());
		View button = daily.findViewById(R.id.download_button);
		// The first tap downloads; once the status is READY, the same button opens the issue.
		Host.tap(button);
		waitFor(() -> issue.getDir().getStatus() == IssueDir.STATUS_READY, 60_000);
		assertEquals("download status of " + issue.getId(), IssueDir.STATUS_READY, issue.getDir().getStatus());
		writeScreen(kiosk, new File("target/html-trial-screen.png"));

		// the same button opens it
		Host.tap(button);
		// peekNextStartedActivity waits without taking the intent; getNextStartedActivity then
		// takes it to build the reader.
		waitFor(() -> shadowOf(kiosk).peekNextStartedActivity() != null, 10_000);
		Intent started = shadowOf(kiosk).getNextStartedActivity();
		assertNotNull("no reader started", started);
		assertEquals(HtmlActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<HtmlActivity> controller = Robolectric.buildActivity(HtmlActivity.class, started).setup();
		HtmlActivity reader = controller.get();
		waitFor(() -> reader.getCurrentHtmlPagerAdapter() != null || reader.isFinishing(), 30_000);
		assertFalse("the reader closed itself", reader.isFinishing());
		assertNotNull("the reader shows nothing", reader.getCurrentHtmlPagerAdapter());
		// The data's page titles, in order, must equal the reader's titles with advert pages left
		// out.
		JsonArray dataPages = PurchaseJobTest.dataIssue(backend.dataDir(), issue.getId()).getAsJsonArray("pages");
		List<String> titles = new ArrayList<>();
		for (FAZHtmlPage p : reader.getHtmlInterface().getPages())
			if (!p.isAdvertPage())
				titles.add(p.getTitle());
		List<String> expected = new ArrayList<>();
		for (int i = 0; i < dataPages.size(); i++)
			expected.add(dataPages.get(i).getAsJsonObject().get("title").getAsString());
		assertEquals("pages of " + issue.getId(), expected, titles);
		controller.pause().stop().destroy();
	}

	/** The shown dialog with that message, or null. */
	private static Dialog message(String text) {
		// Returns the first dialog that is still showing and whose message view holds exactly the
		// text; contentEquals compares characters only.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView msg = d.findViewById(android.R.id.message);
			if (d.isShowing() && msg != null && text.contentEquals(msg.getText()))
				return d;
		}
		return null;
	}

	/** Finger swipes up the screen until the view is shown in full (at most 10). */
	private static void swipeUpTo(View v) throws InterruptedException {
		View root = v.getRootView();
		Rect shown = new Rect();
		// The loop stops once the view's visible rectangle has the view's full height, or after 10
		// swipes.
		for (int i = 0; i < 10 && !(v.getGlobalVisibleRect(shown) && shown.height() == v.getHeight()); i++) {
			// Each swipe goes from 70% to 30% of the root's height at its horizontal middle, e.g.
			// from y 896 to y 384 on a root 1280 px high, in 10 moves 20 ms apart, with the UP at
			// 220 ms.
			float x = root.getWidth() / 2f, from = root.getHeight() * 0.7f, to = root.getHeight() * 0.3f;
			long t = SystemClock.uptimeMillis();
			root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
			for (int k = 1; k <= 10; k++)
				root.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 20, MotionEvent.ACTION_MOVE, x, from + (to - from) * k / 10, 0));
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, to, 0));
			// A 500 ms idle lets the scroll settle before the visibility check is run again.
			Host.idleFor(500);
		}
	}

	private static void writeScreen(MainActivity activity, File png) throws Exception {
		// Renders the kiosk's decor view into an ARGB_8888 bitmap of its size and saves it as PNG
		// at quality 100.
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
