/*
 * Static entry points that forward registration and posting to the EvQueue singleton from
 * EvQueue.get(). Local posts go straight to the queue, with the varargs packed by payload.
 * Multi-process posts are wrapped in an intent built here and then handed to the queue.
 */
package com.obnomex.events;

import android.content.Intent;

import com.obnomex.p4p.core.App;

/**
 * Static face of the EvQueue singleton: register receivers for event names and post events to
 * them.
 */
public final class EV {

	private EV(){
	}

	/**
	 * The receiver is held weakly: it stays registered only while its owner keeps it.
	 */
	public static void register(String eventName, EvReceiver receiver){
		EvQueue.get().register(eventName, receiver);
	}

	/**
	 * One value is delivered as is, several as an Object[] in the given order, none (or a null
	 * array) as null.
	 */
	public static void post(String eventName, Object... data){
		EvQueue.get().post(eventName, payload(data), 0L);
	}

	/**
	 * Unlike post, the data passes through unpacked, so an array arrives as that same array.
	 */
	public static void postDelayed(String eventName, Object data, long delayMs){
		EvQueue.get().post(eventName, data, delayMs);
	}

	/**
	 * Sent as a broadcast restricted to this app, so it reaches the queues of all its processes,
	 * this one included. The data arrives as its toString(), or null.
	 */
	public static void postMultiProcess(String eventName, Object data){
		Intent intent = new Intent(EvQueue.ACTION_EV);
		intent.setPackage(App.get().getPackageName());
		intent.putExtra(EvQueue.EVENT_NAME_KEY, eventName);
		intent.putExtra(EvQueue.EVENT_DATA_KEY, data == null ? null : data.toString());
		EvQueue.get().postMultiProcess(intent);
	}

	/**
	 * Example: post("x", a, b) delivers new Object[]{a, b}, while post("x", a) delivers a itself
	 * and post("x") delivers null.
	 */
	private static Object payload(Object[] data){
		if (data == null || data.length == 0) return null;
		if (data.length == 1) return data[0];
		return data;
	}
}
