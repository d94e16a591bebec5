/*
 * Acts as the device for the tests. A static cache of created services, tied to one Application,
 * serves both bindServices and the delivery of started services. The first service use for an
 * application also rewires that application's media session manager through dynamic proxies.
 * idleFor is the one way tests move time forward: it runs the main looper by the real elapsed time
 * and then delivers newly started services. waitFor, waitUntil and runUntilInitialised are loops
 * over idleFor. The touch helpers dispatch built motion events to a window root and drain the
 * looper, while push and installProviders create manifest components directly.
 */
package com.obnomex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.media.session.MediaSessionManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obnomex.p4p.core.App;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the parts of the Android host that Robolectric leaves to the test: services that the app binds are
 * created from the manifest and handed out on bind, the intents that the app starts services with reach those
 * services' onStartCommand while the looper runs, what a media controller sends reaches its media session (as
 * Android's media session service passes it on), and the launcher activity is started as the launcher would.
 */
public final class Host {

	/** The services created so far for the application servicesApp, one instance per component. */
	private static final Map<ComponentName, Service> services = new HashMap<>();
	/**
	 * The application that the cached services belong to; when the running application differs,
	 * service() empties the cache first.
	 */
	private static Application servicesApp;
	/**
	 * Shared by all services and never reset, so the first delivery of the run gets start id 1 and
	 * each later one gets the next number.
	 */
	private static int lastStartId;

	private Host() {
	}

	/** Makes bindService reach the real media browser service that the manifest declares. */
	public static void bindServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent browse = new Intent("android.media.browse.MediaBrowserService").setPackage(app.getPackageName());
		// Every service answering the media browser action is created and its own onBind result is
		// registered under its component name, so a bind to that name gets that binder.
		for (ResolveInfo info : app.getPackageManager().queryIntentServices(browse, PackageManager.GET_META_DATA)) {
			ComponentName name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
			shadowOf(app).setComponentNameAndServiceForBindService(name, service(app, name, browse).onBind(browse));
		}
	}

	/**
	 * Hands each intent that the app started a service with (Robolectric records them) to that service's
	 * onStartCommand, creating the service on its first start as the Android host does. Intents for no service
	 * of the manifest are dropped, as Android drops them.
	 */
	public static void deliverStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// getNextStartedService is read again each round, so services started from inside an
		// onStartCommand are delivered in this same call.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ComponentName name = intent.getComponent();
			// An implicit intent is resolved and its first match taken; with no match it is
			// dropped.
			if (name == null) {
				List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
				if (found.isEmpty())
					continue;
				name = new ComponentName(found.get(0).serviceInfo.packageName, found.get(0).serviceInfo.name);
			}
			try {
				// An explicit component that the manifest does not declare makes getServiceInfo
				// throw, and its intent is dropped.
				app.getPackageManager().getServiceInfo(name, 0);
			} catch (PackageManager.NameNotFoundException e) {
				continue;
			}
			service(app, name, intent).onStartCommand(intent, 0, ++lastStartId);
		}
	}

	/** The running service of the component, created (onCreate) on first use. */
	private static Service service(Application app, ComponentName name, Intent intent) {
		// Compared by identity. A new application means a new test, so services from an earlier
		// test are never reused, and the media routing is installed once per application, before
		// its first service is created.
		if (servicesApp != app) {
			services.clear();
			servicesApp = app;
			routeMediaSessions(app);
		}
		Service service = services.get(name);
		if (service == null) {
			try {
				Class<? extends Service> cls = Class.forName(name.getClassName()).asSubclass(Service.class);
				// create() runs onCreate, and the intent of the first use becomes the service's
				// intent.
				service = Robolectric.buildService(cls, intent).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("no service class " + name.getClassName(), e);
			}
			services.put(name, service);
		}
		return service;
	}

	/**
	 * Robolectric's media session service answers every call and passes nothing on, so a controller's play, pause
	 * or seek never reaches the session, and what the session sets never reaches the controllers. This wraps it as
	 * Android's media session service works: each session the app creates gets a controller binder that hands the
	 * transport calls (play, pause, seekTo, playFromMediaId, sendCommand, ...) to the session's callback binder,
	 * the caller's package, pid and uid added; the metadata, playback state and extras that the session sets go
	 * to the callbacks that its controllers registered, and each such controller reports them.
	 */
	private static void routeMediaSessions(Application app) {
		try {
			MediaSessionManager manager = app.getSystemService(MediaSessionManager.class);
			// The manager's private service field is swapped for a proxy that forwards every call
			// to the original. Only the result of createSession is wrapped, with the call's second
			// argument kept as the session's callback.
			Field field = MediaSessionManager.class.getDeclaredField("mService");
			field.setAccessible(true);
			Object system = field.get(manager);
			Class<?> managerType = Class.forName("android.media.session.ISessionManager");
			field.set(manager, Proxy.newProxyInstance(managerType.getClassLoader(), new Class<?>[]{managerType}, (proxy, m, args) -> {
				Object result = m.invoke(system, args);
				return m.getName().equals("createSession") ? routedSession(result, args[1]) : result;
			}));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot reach the media session service", e);
		}
	}

	private static Object routedSession(Object session, Object callback) throws ClassNotFoundException {
		Class<?> sessionType = Class.forName("android.media.session.ISession");
		Class<?> controllerType = Class.forName("android.media.session.ISessionController");
		Class<?> callbackType = Class.forName("android.media.session.ISessionCallback");
		List<Object> controllerCallbacks = new CopyOnWriteArrayList<>();
		Map<String, Object> published = new HashMap<>();
		// registerCallback stores the callback and replays everything published so far, so a
		// controller made after the session set its state still receives it.
		Object controller = Proxy.newProxyInstance(controllerType.getClassLoader(), new Class<?>[]{controllerType}, (proxy, m, args) -> {
			if (m.getName().equals("registerCallback")) {
				controllerCallbacks.add(args[1]);
				for (Map.Entry<String, Object> e : published.entrySet())
					report(args[1], e.getKey(), e.getValue());
				return null;
			}
			if (m.getName().equals("unregisterCallback")) {
				controllerCallbacks.remove(args[0]);
				return null;
			}
			// Maps a controller call to the session callback: sendCommand becomes onCommand, and
			// seekTo becomes onSeekTo. The callback must take two more parameters with the same
			// return type. The caller's package stays first, pid and uid follow, and the rest
			// shift by two, so seekTo(pkg, pos) becomes onSeekTo(pkg, pid, uid, pos).
			String name = m.getName().startsWith("send") ? m.getName().substring(4) : m.getName();
			for (Method on : callbackType.getMethods()) {
				if (on.getName().equals("on" + Character.toUpperCase(name.charAt(0)) + name.substring(1))
						&& on.getParameterCount() == m.getParameterCount() + 2 && on.getReturnType() == m.getReturnType()) {
					Object[] calling = new Object[args.length + 2];
					calling[0] = args[0];
					calling[1] = Process.myPid();
					calling[2] = Process.myUid();
					System.arraycopy(args, 1, calling, 3, args.length - 1);
					return on.invoke(callback, calling);
				}
			}
			// Calls without a callback counterpart go to the original session's own controller.
			return m.invoke(session.getClass().getMethod("getController").invoke(session), args);
		});
		return Proxy.newProxyInstance(sessionType.getClassLoader(), new Class<?>[]{sessionType}, (proxy, m, args) -> {
			if (m.getName().equals("getController"))
				return controller;
			if (m.getName().equals("setMetadata") || m.getName().equals("setPlaybackState") || m.getName().equals("setExtras")) {
				// setMetadata becomes Metadata, which is used both as the published key and as the
				// name part for report's setter and callback lookup.
				String what = m.getName().substring(3);
				// A null value clears what later registrants are replayed, while the current
				// callbacks still get the null.
				if (args[0] == null)
					published.remove(what);
				else
					published.put(what, args[0]);
				// CopyOnWriteArrayList lets a callback register or unregister while this loop
				// runs.
				for (Object c : controllerCallbacks)
					report(c, what, args[0]);
			}
			return m.invoke(session, args);
		});
	}

	/** Hands Metadata, PlaybackState or Extras to a controller's callback binder, and to that controller's shadow. */
	private static void report(Object controllerCallback, String what, Object value) throws ReflectiveOperationException {
		// The callback holds its controller weakly; once the controller is gone, only the callback
		// method below is called.
		Field ref = controllerCallback.getClass().getDeclaredField("mController");
		ref.setAccessible(true);
		Object controller = ((java.lang.ref.WeakReference<?>) ref.get(controllerCallback)).get();
		if (controller != null) {
			Object shadow = Shadow.extract(controller);
			// The shadow's matching one-argument setter, such as setPlaybackState, keeps the value
			// the controller reports.
			for (Method set : shadow.getClass().getMethods())
				if (set.getName().equals("set" + what) && set.getParameterCount() == 1)
					set.invoke(shadow, value);
		}
		// Then the callback's own notice runs, such as onMetadataChanged with the same value.
		for (Method on : controllerCallback.getClass().getMethods())
			if (on.getName().equals("on" + what + "Changed") && on.getParameterCount() == 1)
				on.invoke(controllerCallback, value);
	}

	/** Mounts the device's external storage, where the app keeps its issues, as a device with its card in has it. */
	public static void mountExternalStorage() {
		// Sets the global state and the state of the storage root.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
		// Also marks every external files directory of the app as mounted, not only the root.
		for (File d : RuntimeEnvironment.getApplication().getExternalFilesDirs(null))
			ShadowEnvironment.setExternalStorageState(d, Environment.MEDIA_MOUNTED);
	}

	/** Starts the activity that the manifest names for the launcher. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs the lifecycle up to resumed and visible.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs the main looper until the app's init has produced its state, at most timeoutMs, then a little more. */
	public static void runUntilInitialised(long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		// Polls about every 50 ms while the state is null and does not fail at the limit; the 3 s
		// run afterwards comes in either case, so work posted after init can finish.
		while (System.currentTimeMillis() < end && App.get().getState() == null) {
			idleFor(50);
		}
		idleFor(3000);
	}

	/**
	 * Runs the main looper for about ms, letting background work post back; its clock advances by the time that
	 * really passed, however long each step took.
	 */
	public static void idleFor(long ms) throws InterruptedException {
		// At least one step always runs, even for ms 0. The looper clock moves by the measured
		// time: a step that took 35 ms, sleep and looper work together, moves it 35 ms, so delayed
		// posts fire as they would on a device.
		long last = System.currentTimeMillis();
		long end = last + ms;
		do {
			Thread.sleep(20);
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			// Runs after each looper step, so a service started by posted work is handled before
			// the next step.
			deliverStartedServices();
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the main looper until the condition holds, at most ms. */
	public static void waitFor(java.util.function.BooleanSupplier done, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			idleFor(100);
	}

	/** Runs the main looper until the assertions pass, at most ms; then runs them once more, failing as they fail. */
	public static void waitUntil(Runnable assertions, long ms) throws InterruptedException {
		// Assertion errors and runtime exceptions both count as "not yet"; the final run sits
		// outside the loop, so an assertion that still fails throws its own error.
		waitFor(() -> {
			try {
				assertions.run();
				return true;
			} catch (AssertionError | RuntimeException e) {
				return false;
			}
		}, ms);
		assertions.run();
	}

	/** A finger tap on the middle of the view's shown part, on the root of its window; then the tap's click runs. */
	public static void tap(View v) {
		Rect shown = new Rect();
		// Fails at once for a view that is hidden or has no visible part.
		if (!(v.isShown() && v.getGlobalVisibleRect(shown)))
			throw new AssertionError("not shown: " + v);
		// The centre of the visible rect in window coordinates: a rect of x 0–200 and y 100–140
		// gives a tap at (100, 120).
		float x = shown.exactCenterX(), y = shown.exactCenterY();
		long down = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up comes 50 ms after the down at the same point, so it reads as a tap rather than a
		// move or a long press.
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Runs what is due now, including the click that the up posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A finger on the window of root: down at (x0, y0), moved in ten steps to (x1, y1) and lifted there; then
	 * what that posted runs.
	 */
	public static void finger(View root, float x0, float y0, float x1, float y1) {
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Ten moves 10 ms apart, step i at x0 + (x1 − x0)·i/10. For x0 = 0 and x1 = 100 the moves
		// are at 10, 20 … 100, the last one at down + 100, and the lift follows at down + 110.
		for (int i = 1; i <= 10; i++)
			root.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x1, y1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Plays the push service: creates the messaging service that the manifest registers for the messaging events and
	 * hands it a new token and a message, each when not null, as the device would.
	 */
	public static void push(String token, com.google.firebase.messaging.RemoteMessage message) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
		// Resolves the service for the messaging event; each call creates a new instance, with
		// onCreate run, apart from the service cache.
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
		// Copies the process name that the package manager reports into the application's own
		// ApplicationInfo.
		app.getApplicationInfo().processName = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).processName;
		android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
		// Each provider is created with its manifest ProviderInfo, which runs its onCreate now
		// instead of on first use of its authority.
		for (android.content.pm.ProviderInfo provider : info.providers)
			Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class)).create(provider);
	}
}
