/*
 * Covers the library job from start to end: a device joins an app id that holds an abo of the
 * latest PDF issue's title, downloads that issue and finds it in the "Meine Ausgaben" grid. It
 * then deletes the issue through the edit popup. The backend's appids.json supplies the purchase,
 * and the order matters: access before the download, the download before the library lists the
 * issue, and edit mode on before marking. listed reads the library's edit-mode state or its grid
 * adapter. tagged finds the cover view by the comma-separated tags, and every wait is a poll with
 * Host.idleFor and a deadline.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The job "my issues": an issue the user may read is downloaded, the "Meine Ausgaben" tab lists it, and the
 * library's edit mode deletes it again, with its files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LibraryJobTest {

	/**
	 * Shared by the class: started before the test and stopped after it; readData reads its data
	 * dir.
	 */
	private static BackendServer backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = BackendServer.start(BackendServer.defaultDataDir(), 0);
		// The app is pointed at this server before the launch below.
		backend.setAsAppBackend();
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Test
	public void downloadedIssueIsListedAndDeletedInLibrary() throws Exception {
		Host.mountExternalStorage();
		Host.bindServices();
		MainActivity activity = (MainActivity) Host.launch();
		Host.runUntilInitialised(60_000);

		// The first group whose first document is a PDF and not page by page; index 0 is taken as
		// the group's latest.
		Issue issue = latestPdfIssue();

		// access as the user gets it: this device joins the app id that holds a purchase of the issue's title
		JsonObject purchase = aboOf(issue.getGroupId());
		String appId = purchase.get("appId").getAsString();
		String product = purchase.get("productId").getAsString();
		App.get().getUserIdPolicy().performRegisterDevice(appId);
		// Polls for up to 60 s until both the product and the issue's access are there; the
		// assertion after it checks only the issue.
		long end = System.currentTimeMillis() + 60_000;
		while (!(App.get().getAccessPolicy().hasProduct(product) && issue.hasAccess()) && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertTrue("no access to " + issue.getId() + " after joining " + appId, issue.hasAccess());

		// After the download starts, the issue dir's status is polled until STATUS_READY, and the
		// dir must then hold at least one file.
		assertTrue("download not started", App.get().getIssueActionPolicy().downloadIssue(issue, this));
		end = System.currentTimeMillis() + 60_000;
		while (issue.getDir().getStatus() != IssueDir.STATUS_READY && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertEquals("download status", IssueDir.STATUS_READY, issue.getDir().getStatus());
		File dir = issue.getDir().getDirFile();
		assertTrue("no files of the downloaded issue", dir.isDirectory() && dir.list().length > 0);

		// the "Meine Ausgaben" tab
		assertTrue(activity.findViewById(R.id.meine_ausgaben_button).performClick());
		Host.idleFor(1500);
		assertTrue("current fragment is " + activity.getCurrentFragment(),
				activity.getCurrentFragment() instanceof LibraryNavigationFragment);
		LibraryFragment library = (LibraryFragment) ((LibraryNavigationFragment) activity.getCurrentFragment()).getBaseFragment();
		end = System.currentTimeMillis() + 30_000;
		// Waits until the library is resumed and lists the issue, checked through listed.
		while ((!library.isResumed() || !listed(library, issue)) && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertTrue("library is not resumed", library.isResumed());
		assertTrue("downloaded issue " + issue.getId() + " not in the library list " + library.getEditMode().getCurrentState(),
				listed(library, issue));

		RecyclerView grid = library.requireView().findViewById(R.id.libGrid);
		Host.idleFor(500);
		// The holder is looked up by item id, so the grid's item ids are issue ids.
		RecyclerView.ViewHolder holder = grid.findViewHolderForItemId(issue.getId());
		assertNotNull("no item view of the issue", holder);
		assertTrue(holder instanceof LibraryFragment.LibraryIssueItemViewHolder);
		assertEquals(issue.getId(), ((LibraryFragment.LibraryIssueItemViewHolder) holder).getIssue().getId());
		assertTrue("item view not shown", holder.itemView.isAttachedToWindow());

		// edit: the edit button's popup, "single issue", mark the issue, confirm
		assertTrue(library.requireView().findViewById(R.id.libEditBtn).performClick());
		Host.idleFor(1000);
		// The edit popup is a DialogFragment found by its tag, and it must have its view before
		// its single-issue option is clicked.
		Fragment popup = activity.getSupportFragmentManager().findFragmentByTag("LibraryEditModePopup");
		assertTrue("no edit popup", popup instanceof DialogFragment && popup.getView() != null);
		assertTrue(popup.requireView().findViewById(R.id.libEditModeSingleIssue).performClick());
		Host.idleFor(1000);
		assertTrue("edit mode not on", library.getEditMode().isOn());
		holder = grid.findViewHolderForItemId(issue.getId());
		assertNotNull("no item view of the issue in edit mode", holder);
		// In edit mode, the click on the cover tagged "openBtn" marks the issue instead of opening
		// it, so exactly one item is marked afterwards.
		View cover = tagged(holder.itemView, "openBtn");
		assertNotNull("item view has no cover to tap", cover);
		assertTrue(cover.performClick());
		Host.idleFor(500);
		assertEquals("marked items", 1, library.getEditMode().getMarkedItemCount());
		assertTrue("issue not marked", library.getEditMode().isMarked(issue));
		View confirm = library.requireView().findViewById(R.id.libEditConfirmBtn);
		// Confirm is enabled only with a marked item here; its click starts the deletion.
		assertTrue("confirm not enabled", confirm.isEnabled());
		assertTrue(confirm.performClick());

		end = System.currentTimeMillis() + 30_000;
		// Polls for up to 30 s until the issue's dir is gone and the list no longer holds it; edit
		// mode must then be off and the status STATUS_NONE.
		while ((dir.exists() || listed(library, issue)) && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertFalse("edit mode still on", library.getEditMode().isOn());
		assertFalse("issue files still on disk: " + dir, dir.exists());
		assertEquals(IssueDir.STATUS_NONE, issue.getDir().getStatus());
		assertFalse("deleted issue still in the library list", listed(library, issue));
		Host.idleFor(500);
		// After a further idle, the grid must have no holder left for the issue's id.
		assertEquals("item view of the deleted issue", null, grid.findViewHolderForItemId(issue.getId()));
	}

	//----------------------------------------------------

	private static boolean listed(LibraryFragment library, Issue issue) {
		// Without a view nothing is listed; in edit mode the list is the edit mode's current
		// state, otherwise the adapter's items, and a null list counts as not listed.
		if (library.getView() == null)
			return false;
		List<Object> items = library.getEditMode().isOn() ? library.getEditMode().getCurrentState() : adapterItems(library);
		if (items == null)
			return false;
		// Issues match by id and not by identity, since either list may hold a different Issue
		// object for the same id.
		for (Object o : items)
			if (o instanceof Issue && ((Issue) o).getId() == issue.getId())
				return true;
		return false;
	}

	/** The first view below root whose tag list (comma separated, as IssueItemViewHolder reads it) holds tag. */
	private static View tagged(View root, String tag) {
		// Depth first, the root before its children; the tag is split on commas exactly, so a
		// space beside a comma becomes part of a tag.
		if (root.getTag() instanceof String && Arrays.asList(((String) root.getTag()).split(",")).contains(tag))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = tagged(((ViewGroup) root).getChildAt(i), tag);
				if (found != null)
					return found;
			}
		return null;
	}

	private static List<Object> adapterItems(LibraryFragment library) {
		RecyclerView grid = library.requireView().findViewById(R.id.libGrid);
		// The cast assumes the grid's adapter is a LibraryGridAdapter; its item list is returned
		// as it stands.
		return ((LibraryFragment.LibraryGridAdapter) grid.getAdapter()).getItems();
	}

	private static Issue latestPdfIssue() {
		for (Group g : App.get().getState().getPdfPlaces().getGroups()) {
			Issue latest = g.getDocuments().isEmpty() ? null : g.getDocuments().get(0);
			if (latest != null && latest.isTypePdf() && !latest.getFlagPageByPage())
				return latest;
		}
		throw new AssertionError("no PDF issue in the catalogue");
	}

	private static JsonObject readData(String name) throws Exception {
		// The named file in the data dir is read as UTF-8, with a JSON object at the top level.
		try (Reader r = new InputStreamReader(Files.newInputStream(new File(backend.dataDir(), name).toPath()), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(r).getAsJsonObject();
		}
	}

	/** A purchase of the whole title (an abo of the group) in the data dir, with the app id holding it as "appId". */
	private static JsonObject aboOf(int groupId) throws Exception {
		// Each key of appids.json is an app id, and its "purchases" are searched; issueID -1 marks
		// a purchase of the whole group, and the first match wins.
		for (Map.Entry<String, JsonElement> e : readData("appids.json").entrySet())
			for (JsonElement p : e.getValue().getAsJsonObject().getAsJsonArray("purchases")) {
				JsonObject purchase = p.getAsJsonObject();
				if (purchase.get("groupID").getAsInt() == groupId && purchase.get("issueID").getAsInt() == -1) {
					// The property is added to a copy, and the parsed purchase itself is left
					// unchanged.
					JsonObject found = purchase.deepCopy();
					found.addProperty("appId", e.getKey());
					return found;
				}
			}
		throw new AssertionError("no app id with a purchase of group " + groupId);
	}
}
