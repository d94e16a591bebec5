/*
 * Checks that launching the app reaches MainActivity with the splash gone and the kiosk tab
 * selected, and that each tab button and the kiosk's settings button swap the fragment held in
 * main_container. One backend server is started for the whole class and set as the app's backend
 * before any test launches the activity. After each click, Host.waitUntil retries a lambda of
 * assertions until they all pass or the time runs out. The helpers check three things: the current
 * fragment (assertCurrent), which tab is activated (assertOnly) and how much of the shown page is
 * visible (assertContentShown).
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.app.gui.NavigationFragment;
import com.obnomex.app.settings.SettingsNavigationFragment;
import com.obnomex.app.tmgs.MerkzettelNavigationFragment;
import com.obnomex.p4p.core.P4PBaseFragment;
import com.obnomex.stubs.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The program starts from the manifest's application and launcher: MainActivity comes up past its
 * splash with the kiosk tab selected, and each tab of its navigation opens its fragment, whose page is shown at
 * a real size; settings opens as an opaque page over the kiosk.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityStartTest {

	/**
	 * Every tab that assertOnly inspects; each id is compared with the selected one, so their
	 * order does not matter.
	 */
	private static final int[] TABS = {
			R.id.kiosk_button, R.id.meine_ausgaben_button, R.id.merkzettel_button, R.id.themensuche_button};

	private static BackendServer backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		// Runs once before any test, so the app is pointed at this server before Host.launch
		// starts it.
		backend = BackendServer.start(BackendServer.defaultDataDir(), 0);
		backend.setAsAppBackend();
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Test
	public void startsPastSplashOnKioskAndOpensEachTab() throws Exception {
		// Services are bound before the launch, and runUntilInitialised then lets the app
		// initialise for up to 60 s before anything on screen is checked.
		Host.bindServices();
		Activity launched = Host.launch();
		assertTrue("launcher activity is " + launched.getClass().getName(), launched instanceof MainActivity);
		MainActivity activity = (MainActivity) launched;
		Host.runUntilInitialised(60_000);

		// start: splash gone, kiosk tab selected and shown
		View splash = activity.findViewById(R.id.main_splash);
		assertNotNull(splash);
		// The splash hides some time after initialisation, so these assertions are retried for up
		// to 10 s instead of being checked once.
		Host.waitUntil(() -> {
			assertFalse("splash still visible", splash.getVisibility() == View.VISIBLE);
			assertFalse(activity.splashDisplayed());
			assertOnly(activity, R.id.kiosk_button);
			assertCurrent(activity, KioskFragment.class);
		}, 10_000);

		// each tab of the navigation, as MainActivity.onClick maps it
		clickTab(activity, R.id.meine_ausgaben_button, LibraryNavigationFragment.class);
		clickTab(activity, R.id.merkzettel_button, MerkzettelNavigationFragment.class);
		clickTab(activity, R.id.themensuche_button, ThemeSucheNavigationFragment.class);
		// Going back to the kiosk last leaves the kiosk fragment current, which is where the
		// settings button is looked up next.
		clickTab(activity, R.id.kiosk_button, KioskFragment.class);

		// settings: the kiosk's settings button calls MainActivity.showSettings
		View settingsButton = activity.getCurrentFragment().requireView().findViewById(R.id.settings_button);
		assertNotNull("kiosk has no settings button", settingsButton);
		assertTrue(settingsButton.performClick());
		Host.waitUntil(() -> assertCurrent(activity, SettingsNavigationFragment.class), 10_000);
		assertSame(activity.getCurrentFragment(),
				activity.getSupportFragmentManager().findFragmentByTag(MainActivity.SETTINGS_FRAGMENT_TAG));
		// -1 matches no tab id, so every tab's icon and text must be deactivated while settings is
		// shown.
		assertOnly(activity, -1);
		assertContentShown(activity);
		// The settings page must have an opaque background drawable; a null background fails the
		// check just as a translucent one does.
		Drawable background = activity.getCurrentFragment().requireView().getBackground();
		assertTrue("settings page lets the kiosk show through",
				background != null && background.getOpacity() == PixelFormat.OPAQUE);
	}

	/**
	 * performClick returns true only when a click listener is set, so an unwired tab fails here
	 * before the up to 10 s wait for the expected fragment, the activated tab and a visible page.
	 */
	private static void clickTab(MainActivity activity, int tabId, Class<? extends P4PBaseFragment> expected)
			throws InterruptedException {
		View tab = activity.findViewById(tabId);
		assertNotNull(tab);
		assertTrue(tab.performClick());
		Host.waitUntil(() -> {
			assertCurrent(activity, expected);
			assertOnly(activity, tabId);
			assertContentShown(activity);
		}, 10_000);
	}

	/** The current page (a navigation's top fragment, else the fragment itself) shows over most of the tab area. */
	private static void assertContentShown(MainActivity activity) {
		// For a navigation fragment the visible page is its own top fragment, so that page's view
		// is measured instead of the navigation's container.
		P4PBaseFragment current = activity.getCurrentFragment();
		View content = current instanceof NavigationFragment
				? ((NavigationFragment) current).getCurrentFragment().requireView() : current.requireView();
		int area = activity.findViewById(R.id.main_container).getHeight();
		Rect shown = new Rect();
		// getGlobalVisibleRect fills shown with the part of the view on screen; for example, with
		// a 1000 px tall main_container the page must show more than 500 px.
		boolean visible = content.isShown() && content.getGlobalVisibleRect(shown);
		assertTrue(current.getClass().getSimpleName() + " page shows " + shown.height() + " of " + content.getHeight()
				+ " px in a tab area of " + area + " px", visible && shown.height() > area / 2);
	}

	/**
	 * Passes only if the current fragment has the expected type, is resumed, and has a view
	 * attached to the window whose direct parent is main_container.
	 */
	private static void assertCurrent(MainActivity activity, Class<? extends P4PBaseFragment> expected) {
		P4PBaseFragment current = activity.getCurrentFragment();
		assertNotNull("no current fragment, expected " + expected.getSimpleName(), current);
		assertTrue("current fragment is " + current.getClass().getName() + ", expected " + expected.getName(),
				expected.isInstance(current));
		assertTrue(expected.getSimpleName() + " not resumed", current.isResumed());
		View view = current.getView();
		assertNotNull(expected.getSimpleName() + " has no view", view);
		assertTrue(expected.getSimpleName() + " view not attached", view.isAttachedToWindow());
		assertSame(activity.findViewById(R.id.main_container), view.getParent());
	}

	/** Icon (child 0) and text (child 1) of the selected tab are activated, those of all others not. */
	private static void assertOnly(MainActivity activity, int selectedId) {
		// Each tab is assumed to be a ViewGroup with an icon at child 0 and a text at child 1; the
		// resource entry name only labels failure messages.
		for (int id : TABS) {
			ViewGroup tab = activity.findViewById(id);
			boolean selected = id == selectedId;
			String name = activity.getResources().getResourceEntryName(id);
			assertEquals(name + " icon activated", selected, tab.getChildAt(0).isActivated());
			assertEquals(name + " text activated", selected, tab.getChildAt(1).isActivated());
		}
	}
}
