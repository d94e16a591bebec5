/*
 * Tests restoring purchases against a server that runs on a private copy of the default data,
 * because the test rewrites appids.json while it runs. The device first joins an app id whose
 * earlier purchase is granted on joining. A second purchase is then added to that app id's data,
 * and the paywall's restore button must bring it in. The test counts the list requests before and
 * after the click, counts the messages shown, saves a picture of the screen with the dialogs drawn
 * over it, and finally opens the issue.
 */
package com.obnomex.app;

import static com.obnomex.app.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnomex.app.gui.BaseActivity;
import com.obnomex.app.pdfreader.PdfActivity;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.stubs.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The job "restore purchases": the device joins an app id of the platform, a single issue is bought on the
 * app id's other device, and the paywall's restore button brings it back: the message shows once, the issue
 * is unlocked and opens in the PDF reader. No store answers here (Play Billing under Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RestorePurchasesJobTest {

	private static BackendServer backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		// Every regular file is copied to the same relative path under a temporary directory, with
		// its parent directories created first. Writing appids.json there later leaves the default
		// data untouched for other test classes.
		Path src = BackendServer.defaultDataDir().toPath();
		Path dst = Files.createTempDirectory("restore-data");
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : (Iterable<Path>) files::iterator)
				if (!Files.isDirectory(p))
					Files.copy(p, Files.createDirectories(dst.resolve(src.relativize(p).toString()).getParent())
							.resolve(p.getFileName()), StandardCopyOption.REPLACE_EXISTING);
		}
		// Started on the copy, so the purchase written below is what this server reads.
		backend = BackendServer.start(dst.toFile(), 0);
		backend.setAsAppBackend();
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Test
	public void restoreButtonOfPaywallBringsBackPlatformPurchase() throws Exception {
		Host.mountExternalStorage();
		Host.bindServices();
		Activity kiosk = Host.launch();
		Host.runUntilInitialised(60_000);

		// the device joins the app id that holds the purchase of a Sunday issue: it is restored on joining
		File appIds = new File(backend.dataDir(), "appids.json");
		// The whole appids.json file is parsed so that one app id's purchases can be extended and
		// the file written back in full.
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(appIds.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject appId = data.getAsJsonObject("HV3N8R2TLC");
		Issue sunday = App.get().getState().getPdfPlaces().findGroupById(200).getDocumentById(200206);
		App.get().getUserIdPolicy().performRegisterDevice("HV3N8R2TLC");
		// Waits up to 60 s for joining to grant the purchase already held for issue 200206 of
		// group 200.
		waitFor(() -> sunday.hasAccess(), 60_000);
		assertTrue("single-issue purchase of HV3N8R2TLC not restored on joining", sunday.hasAccess());

		// the app id's other device buys a daily issue; here it is still locked
		Issue issue = App.get().getState().getPdfPlaces().findGroupById(100).getDocumentById(100511);
		// The purchase entry takes its product id (the first in the list) and its date from what
		// dataIssue returns for issue 100511.
		JsonObject written = PurchaseJobTest.dataIssue(backend.dataDir(), issue.getId());
		JsonObject bought = JsonParser.parseString("{\"groupID\":100,\"issueID\":" + issue.getId() + ",\"productId\":" + written.getAsJsonArray("products").get(0)
				+ ",\"date\":" + written.get("date") + ",\"days\":1,\"sys\":\"android\",\"orderId\":\"GPA.3317-0003-2026\",\"transactionId\":\"P4P-D-3\"}").getAsJsonObject();
		appId.getAsJsonArray("purchases").add(bought);
		// The entry is appended to the app id's purchases and the file rewritten. The app is not
		// told about it, so it can learn of the purchase only by asking again.
		Files.write(appIds.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		// After 1 s of idling the issue must still be locked. This proves that the access checked
		// later comes from the restore.
		Host.idleFor(1000);
		assertFalse("access to " + issue.getId() + " before the restore", issue.hasAccess());

		// the paywall of the issue, its restore button
		assertTrue(App.get().getIssueActionPolicy().buyIssue((P4PBaseActivity) kiosk, issue, this));
		// The modal popup must be a BuyFragment and resumed before its button is clicked, because
		// its view exists only after it is created.
		Host.waitFor(() -> ((FragmentActivity) kiosk).getSupportFragmentManager().findFragmentByTag(BaseActivity.MODAL_POPUP_FRAGMENT_TAG) instanceof BuyFragment
				&& ((FragmentActivity) kiosk).getSupportFragmentManager().findFragmentByTag(BaseActivity.MODAL_POPUP_FRAGMENT_TAG).isResumed(), 10_000);
		Fragment shown = ((FragmentActivity) kiosk).getSupportFragmentManager().findFragmentByTag(BaseActivity.MODAL_POPUP_FRAGMENT_TAG);
		assertTrue("no paywall shown: " + shown, shown instanceof BuyFragment);
		View restore = shown.requireView().findViewById(R.id.buy_RestoreInAppPurchases);
		// The count before the click lets the later assertion prove that the restore made at least
		// one new list request.
		long lists = backend.requests().stream().filter(r -> r.startsWith("GET /p4p/payments/list")).count();
		assertTrue(restore.performClick());
		String done = kiosk.getString(R.string.restore_finished);
		// Waits for the first finish message, then idles 5 s so that a second one would have time
		// to appear before exactly one is required.
		waitFor(() -> messages(done) > 0, 30_000);
		Host.idleFor(5000); // the store gives up after 2 s: no second message
		assertEquals("restore messages", 1, messages(done));
		assertTrue("restore did not ask the platform", backend.requests().stream().filter(r -> r.startsWith("GET /p4p/payments/list")).count() > lists);
		assertTrue("no access to " + issue.getId() + " after the restore", issue.hasAccess());
		// Saves the screen with the message dialog still showing.
		writeScreen(kiosk, new File("target/restore-screen.png"));

		// OK, close the paywall; the kiosk downloads the issue and opens it
		ShadowDialog.getLatestDialog().dismiss();
		assertTrue(shown.requireView().findViewById(R.id.buy_closeButton).performClick());
		assertTrue(App.get().getIssueActionPolicy().downloadIssue(issue, this));
		waitFor(() -> issue.getDir().getStatus() == IssueDir.STATUS_READY, 60_000);
		assertTrue("reader not opened", App.get().getIssueActionPolicy().openIssue((P4PBaseActivity) kiosk, issue, this));
		Intent started = shadowOf(kiosk).getNextStartedActivity();
		assertNotNull("no activity started", started);
		// Checks that the started intent names PdfActivity: openIssue only records an intent here.
		assertEquals(PdfActivity.class.getName(), started.getComponent().getClassName());
	}

	/** Shown dialogs with that message. */
	static int messages(String text) {
		// Goes through Robolectric's record of shown dialogs. Dialogs without the standard message
		// view are skipped, and the text is compared with contentEquals because getText may return
		// a styled CharSequence.
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView msg = d.findViewById(android.R.id.message);
			if (msg != null && text.contentEquals(msg.getText()))
				n++;
		}
		return n;
	}

	/** The activity's window with the showing dialogs drawn over it, centred. */
	private static void writeScreen(Activity activity, File png) throws Exception {
		// Dialogs live in windows of their own, outside the activity's decor view. So the activity
		// is drawn first, then each showing dialog on top of it.
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!d.isShowing())
				continue;
			View top = d.getWindow().getDecorView();
			canvas.save();
			// Centres the dialog. For example, a root 720 px wide and a dialog 600 px wide give a
			// shift of (720 − 600) / 2 = 60 px. save and restore keep the shifts from adding up
			// from one dialog to the next.
			canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
