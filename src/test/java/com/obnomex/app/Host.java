package com.obnomex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.obnomex.p4p.core.App;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Plays the parts of the Android host that Robolectric leaves to the test: services that the app binds are
 * created from the manifest and handed out on bind, and the launcher activity is started as the launcher would.
 */
public final class Host {

	private Host() {
	}

	/** Makes bindService reach the real media browser service that the manifest declares. */
	public static void bindServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent browse = new Intent("android.media.browse.MediaBrowserService").setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentServices(browse, PackageManager.GET_META_DATA)) {
			ComponentName name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
			Class<? extends Service> cls = Class.forName(name.getClassName()).asSubclass(Service.class);
			Service service = Robolectric.buildService(cls, browse).create().get();
			shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(browse));
		}
	}

	/** Starts the activity that the manifest names for the launcher. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs the main looper until the app's init has produced its state, at most timeoutMs, then a little more. */
	public static void runUntilInitialised(long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end && App.get().getState() == null) {
			idleFor(50);
		}
		idleFor(3000);
	}

	/** Runs the main looper, its clock along with real time, for about ms, letting background work post back. */
	public static void idleFor(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Plays the push service: creates the messaging service that the manifest registers for the messaging events and
	 * hands it a new token and a message, each when not null, as the device would.
	 */
	public static void push(String token, com.google.firebase.messaging.RemoteMessage message) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveService(event, 0);
		Class<? extends com.google.firebase.messaging.FirebaseMessagingService> cls = Class.forName(info.serviceInfo.name)
				.asSubclass(com.google.firebase.messaging.FirebaseMessagingService.class);
		com.google.firebase.messaging.FirebaseMessagingService service = Robolectric.buildService(cls, event).create().get();
		if (token != null)
			service.onNewToken(token);
		if (message != null)
			service.onMessageReceived(message);
	}

	/**
	 * Starts the app's process as Android does: its ApplicationInfo names the process (Robolectric leaves the name
	 * null there, and WorkManager runs work only in the app's default process), and the content providers that the
	 * manifest declares are created (Robolectric creates a provider only when its authority is first used), e.g.
	 * androidx.startup's InitializationProvider, which initialises WorkManager.
	 */
	public static void installProviders() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.getApplicationInfo().processName = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).processName;
		android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
		for (android.content.pm.ProviderInfo provider : info.providers)
			Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class)).create(provider);
	}
}
