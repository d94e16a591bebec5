/*
 * Exercises EV against a fresh EvQueue in each test. Receivers register by event name, and posts
 * are delivered on the main looper, which the tests run by hand. A receiver's boolean answer
 * decides whether it stays registered. Recorder keeps every payload in arrival order.
 */
package com.obnomex.events;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnomex.testing.BareApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** EV over EvQueue: delivery by name with payload, dropped receivers, delays and the multi-process broadcast. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BareApp.class)
public class EVTest {

	/** Records what reaches it. */
	static class Recorder implements EvReceiver {
		final List<Object> got = new ArrayList<>();
		/**
		 * Returned from uiEvent; false has the queue drop this receiver after the delivery.
		 */
		boolean keep = true;

		@Override
		public boolean uiEvent(String eventName, Object data) {
			got.add(data);
			return keep;
		}
	}

	@Before
	public void freshQueue() {
		// the queue registers its broadcast receiver with the application of the test that creates it
		EvQueue.setFactory(new EvQueueFactory());
	}

	private static void idle() {
		// Delivery runs through the main looper, so every post is followed by idle before its
		// result is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void deliversOnlyToReceiversOfThatNameWithPayload() {
		Recorder a = new Recorder(), b = new Recorder();
		EV.register("evA", a);
		EV.register("evB", b);
		EV.post("evA", "one");
		EV.post("evA", "x", 2);
		idle();
		assertEquals(2, a.got.size());
		assertEquals("one", a.got.get(0));
		// A post with several payload values arrives as one Object[] that holds them in order.
		assertArrayEquals(new Object[]{"x", 2}, (Object[]) a.got.get(1));
		assertTrue(b.got.isEmpty());
	}

	@Test
	public void dropsCollectedAndRefusingReceivers() throws Exception {
		Recorder refusing = new Recorder();
		refusing.keep = false;
		EV.register("evDrop", refusing);
		WeakReference<Recorder> collected = registerUnreferenced("evDrop");
		// The receiver was created and registered inside another method, so nothing here holds it
		// strongly. Up to 20 rounds of gc give the weak reference time to clear.
		for (int i = 0; i < 20 && collected.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertEquals(null, collected.get());
		EV.post("evDrop", 1);
		idle();
		EV.post("evDrop", 2);
		idle();
		// The refusing receiver got only the first post, because it returned false and was removed
		// before the second.
		assertEquals(List.of(1), refusing.got);
		Field f = EvQueue.class.getDeclaredField("mReceivers");
		f.setAccessible(true);
		// Reads the private receiver map by reflection. The list for this name is empty once both
		// receivers are gone.
		assertTrue(((Map<?, ? extends List<?>>) f.get(EvQueue.get())).get("evDrop").isEmpty());
	}

	private static WeakReference<Recorder> registerUnreferenced(String name) {
		Recorder r = new Recorder();
		EV.register(name, r);
		return new WeakReference<>(r);
	}

	@Test
	public void postDelayedArrivesAfterTheDelay() {
		Recorder r = new Recorder();
		EV.register("evLater", r);
		EV.postDelayed("evLater", "late", 500);
		// 400 ms of the 500 ms delay pass with nothing delivered, and the next 200 ms cross the
		// delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(r.got.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(List.of("late"), r.got);
	}

	@Test
	public void postMultiProcessArrivesThroughTheBroadcastAsString() {
		Recorder r = new Recorder();
		EV.register("evMp", r);
		EV.postMultiProcess("evMp", 42);
		idle();
		// The integer payload comes back as its string form "42", since it travels through the
		// broadcast.
		assertEquals(List.of("42"), r.got);
	}
}
