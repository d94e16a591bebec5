/*
 * Exercises push from token to settings. Host.push with a token hands over a new token, and with a
 * RemoteMessage delivers an incoming push. Registration is proved through the backend's request
 * log, the notification through Robolectric's shadow NotificationManager, and its content intent
 * is sent to check that MainActivity starts with the push text. The test then opens settings,
 * scrolls, changes the format tab and switches a group push on, counting push_subscriptions/list
 * requests to see that the refresh happens while the switch and its stored state stay on. The
 * qualifiers fix the screen at 360x640 dp, xhdpi, so the swipe's pixel coordinates always land in
 * the same place.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.app.policies.FAZPushMessagesPolicy;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.notifications.NotificationsPolicy;
import com.obnomex.stubs.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The job "a push of the platform": the device hands the app its push token, which the app registers at the push
 * server; a push of the platform through the manifest's messaging service shows its notification, and tapping it
 * opens the app's MainActivity with the push's texts. There a newspaper group's push that the user switches on in the
 * settings stays on through the app's refresh of the topic push subscriptions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushNotificationJobTest {

	/**
	 * The same value is handed to the app and searched for in the register request by
	 * registered().
	 */
	private static final String TOKEN = "device-token-1";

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
	public void platformPushShowsNotificationThatOpensMainActivity() throws Exception {
		Host.bindServices();
		Activity first = Host.launch();
		// The token is handed over before initialisation completes; the loop below gives the
		// register request up to 30 s more.
		Host.push(TOKEN, null);
		Host.runUntilInitialised(60_000);
		long end = System.currentTimeMillis() + 30_000;
		while (!registered() && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertTrue("token not registered at the push server: " + backend.requests(), registered());
		assertEquals(TOKEN, App.get().getPushMessagesPolicy().getToken());

		RemoteMessage push = new RemoteMessage.Builder("push@fcm.googleapis.com")
				.addData("title", "Neue Ausgabe")
				.addData("message", "Die Ausgabe vom 12.12.2026 ist da")
				.addData("action", "{\"trackId\":\"t-16\"}")
				.build();
		Host.push(null, push);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Host.waitFor(() -> shadowOf(nm).getAllNotifications().stream()
				.anyMatch(n -> "Neue Ausgabe".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))), 10_000);
		Notification shown = null;
		// The last notification whose title matches is kept, and its text must be the push's
		// message.
		for (Notification n : shadowOf(nm).getAllNotifications())
			if ("Neue Ausgabe".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
				shown = n;
		assertNotNull("no notification of the push among " + shadowOf(nm).getAllNotifications(), shown);
		assertEquals("Die Ausgabe vom 12.12.2026 ist da", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));

		// the user has left the app and taps the notification
		first.finish();
		shown.contentIntent.send();
		// Sending the content intent starts the activity from the application context, so the
		// intent is read from the application's shadow.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("tapping the notification started nothing", started);
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Die Ausgabe vom 12.12.2026 ist da", started.getStringExtra(NotificationsPolicy.EXTRA_NOTIFICATION_DESCRIPTION));
		MainActivity opened = Robolectric.buildActivity(MainActivity.class, started).setup().get();
		Host.waitFor(() -> opened.getCurrentFragment() != null, 10_000);
		assertTrue("MainActivity not shown", !opened.isFinishing() && opened.getWindow().getDecorView().isAttachedToWindow());
		assertNotNull("MainActivity shows no fragment", opened.getCurrentFragment());

		// in the settings the user picks the e-paper format and switches the push of a newspaper group on; the
		// format change makes the app reload its topic monitor, which refreshes the topic push subscriptions: the
		// group push stays on
		Host.tap(opened.findViewById(R.id.settings_button));
		Host.waitFor(() -> opened.findViewById(R.id.settings_section) != null && opened.findViewById(R.id.settings_section).isShown(), 10_000);
		// At xhdpi, 360x640 dp is 720x1280 px, so x 360 is the screen's centre and the drag from y
		// 1100 up to 300 scrolls the settings upward.
		Host.finger(opened.getWindow().getDecorView(), 360, 1100, 360, 300);
		// the scroll comes to rest, and the refresh of the app's start passes
		Host.waitFor(() -> requests("push_subscriptions/list") > 0, 20_000);
		Host.idleFor(2500);
		int refreshes = requests("push_subscriptions/list");
		TabLayout format = opened.findViewById(R.id.settings_section);
		Host.tap(format.getTabAt(1).view);
		assertEquals("issue format not changed", 1, format.getSelectedTabPosition());
		Host.tap(opened.findViewById(R.id.settings_push_button));
		Host.waitFor(() -> opened.findViewById(R.id.settings_push_item_switch) != null && opened.findViewById(R.id.settings_push_item_switch).isShown(), 10_000);
		CompoundButton group = opened.findViewById(R.id.settings_push_item_switch);
		// The first group channel's second value is the key under which the push policy stores
		// that group's state.
		String channel = ((FAZPushMessagesPolicy) App.get().getPushMessagesPolicy()).getGroupChannels().get(0).second;
		assertFalse("group push already on", group.isChecked());
		Host.tap(group);
		assertTrue("group push not switched on", group.isChecked());
		// The refresh counts only if the request count rises above the baseline. The extra second
		// lets its reply be applied before the switch and stored state are checked.
		Host.waitFor(() -> requests("push_subscriptions/list") > refreshes, 20_000);
		Host.idleFor(1000);
		assertTrue("no refresh of the push subscriptions", requests("push_subscriptions/list") > refreshes);
		assertTrue("group switch turned off by the refresh", group.isChecked());
		assertTrue("group push stored off", ((FAZPushMessagesPolicy) App.get().getPushMessagesPolicy()).getGroupPushState(channel));
	}

	private static int requests(String path) {
		// Counts every logged request whose text contains the path anywhere, not only as its exact
		// path.
		return (int) backend.requests().stream().filter(r -> r.contains(path)).count();
	}

	private static boolean registered() {
		// True only when a single request carries both the register opcode and this test's token.
		for (String r : backend.requests())
			if (r.contains("opcode=register") && r.contains("token=" + TOKEN))
				return true;
		return false;
	}
}
