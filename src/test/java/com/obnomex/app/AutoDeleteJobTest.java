/*
 * Runs the whole app under Robolectric against a BackendServer started once for the class. The
 * test picks a title with an issue older than the auto-delete age and a newer one. It gains access
 * to both by registering the device under an app id that holds the title's abo, then downloads the
 * old issue. After switching auto-delete on in the library settings, it downloads the newer issue,
 * which must remove the old issue's folder and reset its status while the newer one stays ready.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import androidx.appcompat.widget.SwitchCompat;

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
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The job "auto-delete": an issue older than the setting's days is downloaded, the user switches auto-delete on in
 * the library's settings, and after the next change of the library (a newer issue downloaded) the old issue is
 * deleted with its files while the newer one stays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AutoDeleteJobTest {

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
	public void oldIssueIsDeletedAfterTheNextLibraryChange() throws Exception {
		Host.mountExternalStorage();
		Host.bindServices();
		MainActivity activity = (MainActivity) Host.launch();
		Host.runUntilInitialised(60_000);

		// a title with an issue older than the setting's days and a newer one
		long cutoff = System.currentTimeMillis() - App.get().getDeleteObsoleteIssuesPolicy().getOldIssuesAutoDeleteDays() * 24L * 3600 * 1000;
		// The cutoff above multiplies by 24L because the product in milliseconds overflows int: 30
		// days are 2,592,000,000 ms, above 2,147,483,647.
		Issue old = null, newer = null;
		// Both issues must come from one group. Within a group the last issue before the cutoff
		// and the last one at or after it, in iteration order, are kept, and a later group with
		// both replaces an earlier one.
		for (Group g : App.get().getState().getPdfPlaces().getGroups()) {
			Issue o = null, n = null;
			for (Issue i : g.getDocuments())
				if (i.getReleaseDateFull().getTime() < cutoff)
					o = i;
				else
					n = i;
			if (o != null && n != null) {
				old = o;
				newer = n;
			}
		}
		// old and newer are always assigned together, so a non-null old means newer is set too.
		assertNotNull("no title with an issue older than the setting's days and a newer one", old);

		// the user subscribes to the title: this device joins the app id that holds a subscription of it
		String appId = PdfReaderJobTest.aboOf(backend.dataDir(), old.getGroupId()).get("appId").getAsString();
		App.get().getUserIdPolicy().performRegisterDevice(appId);
		// Access can arrive asynchronously after registering, so the loop polls every 100 ms for
		// up to 60 seconds.
		long end = System.currentTimeMillis() + 60_000;
		while (!(old.hasAccess() && newer.hasAccess()) && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertTrue("no access to " + old.getId() + " and " + newer.getId() + " after joining " + appId, old.hasAccess() && newer.hasAccess());

		download(old);
		// The folder is captured now because, after deletion, only its existence can be checked.
		File oldFiles = old.getDir().getDirFile();
		// Three idle seconds give any deletion job a chance to run; the old issue must still be
		// ready because the switch is still off.
		Host.idleFor(3000);
		assertEquals("old issue deleted while auto-delete is off", IssueDir.STATUS_READY, old.getDir().getStatus());

		// "Meine Ausgaben", its settings, the auto-delete switch
		assertTrue(activity.findViewById(R.id.meine_ausgaben_button).performClick());
		Host.waitFor(() -> activity.getCurrentFragment() instanceof LibraryNavigationFragment
				&& ((LibraryNavigationFragment) activity.getCurrentFragment()).getBaseFragment() instanceof LibraryFragment
				&& ((LibraryNavigationFragment) activity.getCurrentFragment()).getBaseFragment().getView() != null, 10_000);
		LibraryFragment library = (LibraryFragment) ((LibraryNavigationFragment) activity.getCurrentFragment()).getBaseFragment();
		assertTrue(library.requireView().findViewById(R.id.libSettingsBtn).performClick());
		Host.waitFor(() -> activity.findViewById(R.id.settings_delete_switch) != null, 10_000);
		SwitchCompat autoDelete = activity.findViewById(R.id.settings_delete_switch);
		autoDelete.performClick();
		assertTrue(App.get().getDeleteObsoleteIssuesPolicy().oldIssuesAutoDeleteEnabled());

		// the next change of the library
		download(newer);
		end = System.currentTimeMillis() + 30_000;
		// Waits up to 30 seconds for the folder to vanish, then checks both statuses.
		while (oldFiles.exists() && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertEquals("status of the old issue", IssueDir.STATUS_NONE, old.getDir().getStatus());
		assertTrue("files of the old issue still on disk: " + oldFiles, !oldFiles.exists());
		assertEquals("status of the newer issue", IssueDir.STATUS_READY, newer.getDir().getStatus());
	}

	private static void download(Issue issue) throws InterruptedException {
		// downloadIssue returns false when the download does not start, which fails the test at
		// once.
		assertTrue("download not started", App.get().getIssueActionPolicy().downloadIssue(issue, AutoDeleteJobTest.class));
		long end = System.currentTimeMillis() + 60_000;
		while (issue.getDir().getStatus() != IssueDir.STATUS_READY && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertEquals("download status of " + issue.getId(), IssueDir.STATUS_READY, issue.getDir().getStatus());
	}

}
