/*
 * Drives the app under Robolectric against a BackendServer. Once the network is set to Wi-Fi and
 * the app has initialised, the device registers under an app id holding one title's abo, and an
 * issue without access is found. Auto-download is switched on in the library settings, and push
 * messages carrying an action JSON with pdfDocumentIds are delivered through Host.push. The bought
 * issue must become ready and the unbought one must stay at none. A page-by-page issue must end
 * with one PDF file per page.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.widget.SwitchCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.stubs.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;


/**
 * The job "auto-download": the user switches auto-download on in the library's settings; a push of the platform
 * naming two issues, one of a title the user subscribes to and one not bought, downloads the bought one and not the other;
 * after joining the Sunday title's abo, a push naming its page-by-page issue downloads each of its pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AutoDownloadJobTest {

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
	public void pushDownloadsTheBoughtIssueOnly() throws Exception {
		Host.mountExternalStorage();
		// the device is on Wi-Fi, the network that auto-downloads wait for unless mobile data is allowed
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network is set on the shadow ConnectivityManager before providers,
		// services and the activity start, so every later network check sees it.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Host.installProviders();
		Host.bindServices();
		MainActivity activity = (MainActivity) Host.launch();
		// This first push call carries a device token and no message.
		Host.push("device-token-2", null);
		Host.runUntilInitialised(60_000);

		// this device joins the app id that holds a subscription of a title; an issue of another title stays unbought
		Issue bought = null;
		// Takes the first issue of the first group whose first issue is a PDF and not page by
		// page; later groups are ignored once one is found.
		for (Group g : App.get().getState().getPdfPlaces().getGroups())
			if (bought == null && !g.getDocuments().isEmpty() && g.getDocuments().get(0).isTypePdf() && !g.getDocuments().get(0).getFlagPageByPage())
				bought = g.getDocuments().get(0);
		String appId = PdfReaderJobTest.aboOf(backend.dataDir(), bought.getGroupId()).get("appId").getAsString();
		App.get().getUserIdPolicy().performRegisterDevice(appId);
		long end = System.currentTimeMillis() + 60_000;
		while (!bought.hasAccess() && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertTrue("no access to " + bought.getId() + " after joining " + appId, bought.hasAccess());
		Issue other = null;
		// The last issue in getAllDocs order that still has no access after joining becomes the
		// unbought one.
		for (Issue i : App.get().getState().getPdfPlaces().getAllDocs())
			if (!i.hasAccess())
				other = i;
		assertNotNull("every issue is open to " + appId, other);

		// "Meine Ausgaben", its settings, the auto-download switch
		assertTrue(activity.findViewById(R.id.meine_ausgaben_button).performClick());
		Host.waitFor(() -> activity.getCurrentFragment() instanceof LibraryNavigationFragment
				&& ((LibraryNavigationFragment) activity.getCurrentFragment()).getBaseFragment() instanceof LibraryFragment
				&& ((LibraryNavigationFragment) activity.getCurrentFragment()).getBaseFragment().getView() != null, 10_000);
		LibraryFragment library = (LibraryFragment) ((LibraryNavigationFragment) activity.getCurrentFragment()).getBaseFragment();
		assertTrue(library.requireView().findViewById(R.id.libSettingsBtn).performClick());
		Host.waitFor(() -> activity.findViewById(R.id.settings_download_switch) != null, 10_000);
		SwitchCompat autoDownload = activity.findViewById(R.id.settings_download_switch);
		autoDownload.performClick();
		// Three idle seconds let asynchronous handling of the switch settle. The switch must still
		// be checked afterwards, and the policy must report auto-download on.
		Host.idleFor(3000);
		assertTrue("auto-download switch went off again", autoDownload.isChecked());
		assertTrue(App.get().getDownloadPolicy().isAutoDownloadEnabled());

		// The action data is JSON text built by concatenation, for example
		// {"download":{"pdfDocumentIds":[12,34]}} for ids 12 and 34.
		Host.push(null, new RemoteMessage.Builder("push@fcm.googleapis.com")
				.addData("action", "{\"download\":{\"pdfDocumentIds\":[" + bought.getId() + "," + other.getId() + "]}}")
				.build());
		end = System.currentTimeMillis() + 90_000;
		while (bought.getDir().getStatus() != IssueDir.STATUS_READY && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertEquals("status of the bought issue", IssueDir.STATUS_READY, bought.getDir().getStatus());
		// Three more seconds pass before checking the other issue, so a late download of it would
		// still be caught.
		Host.idleFor(3000);
		assertEquals("status of the unbought issue", IssueDir.STATUS_NONE, other.getDir().getStatus());

		// the device joins the app id of the Sunday title's abo, whose issues come page by page; a push names one
		Issue sunday = App.get().getState().getPdfPlaces().findDocumentById(200213);
		assertTrue(sunday.getFlagPageByPage());
		App.get().getUserIdPolicy().performRegisterDevice(PdfReaderJobTest.aboOf(backend.dataDir(), 200).get("appId").getAsString());
		Host.waitFor(sunday::hasAccess, 60_000);
		assertTrue("no access to " + sunday.getId(), sunday.hasAccess());
		Host.push(null, new RemoteMessage.Builder("push@fcm.googleapis.com")
				.addData("action", "{\"download\":{\"pdfDocumentIds\":[" + sunday.getId() + "]}}")
				.build());
		// each of its pages arrives as its PDF in the issue's folder
		Host.waitUntil(() -> {
			// Each page is expected as the issue id, a dot, the page number and .pdf in the issue
			// folder: an issue 12 with 3 pages needs 12.1.pdf, 12.2.pdf and 12.3.pdf.
			for (int n = 1; n <= sunday.getPagesCount(); n++)
				assertTrue("page " + n + " of " + sunday.getId() + " not downloaded",
						new java.io.File(sunday.getDir().getDirFile(), sunday.getId() + "." + n + ".pdf").exists());
		}, 90_000);
	}

}
