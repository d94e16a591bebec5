/*
 * Delivers named in-app events to registered receivers on the main thread, and also accepts events
 * from broadcasts sent with its own action. register stores each receiver as a weak reference
 * under the event name. post looks up that list and schedules each live receiver's uiEvent on the
 * main looper, optionally after a delay. onReceive turns a broadcast into a post with string data.
 * Receivers that have been collected, or that returned false from uiEvent, are dropped during a
 * later post.
 */
package com.obnomex.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.obnomex.p4p.core.App;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class EvQueue extends BroadcastReceiver {

	public static final String EVENT_NAME_KEY = "broadcast_event_name_key";
	public static final String EVENT_DATA_KEY = "broadcast_event_data_key";
	public static final String ACTION_EV = "com.obnomex.events.EVENT_RECEIVER";
	public static final String TAG = "EvQueue";
	public static boolean DBG;
	
	private static EvQueue mSingleton = null;
	/**
	 * Supplies the instance that get builds; it can be replaced through setFactory.
	 */
	private static EvQueueFactory mFactory = new EvQueueFactory();
	
	private HashMap<String, LinkedList<WeakReference<EvReceiver>>> mReceivers =
			new HashMap<String, LinkedList<WeakReference<EvReceiver>>>();
	
	protected static EvQueue get(){
		// Built lazily on first use; setFactory clears this field, so the next call builds from
		// the new factory.
		if (mSingleton == null) mSingleton = mFactory.createEvQueueInstance();
		return mSingleton;
	}
	
	private Context getContext(){
		return App.get();
	}
	
	public static void setFactory(EvQueueFactory factor){
		mFactory = factor;
		mSingleton = null; //Ensures that a new instance is created from the factory
	}
	
	public EvQueue(){
		Context context = getContext();
		// Registered as not exported, so only broadcasts from within the app reach onReceive.
		ContextCompat.registerReceiver(context, this, new IntentFilter(ACTION_EV), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String evName = intent.getExtras().getString(EVENT_NAME_KEY);
		// Broadcast data is read as a string, so receivers of broadcast events get a String or
		// null as data.
		String evData = intent.getExtras().getString(EVENT_DATA_KEY);
		if( evName != null){
			post(evName, evData, 0L);
		}
	}
	
	protected void post(final String eventName, final Object data, final long delay){
		// Without an application context the event is dropped.
		if (getContext() == null) return;
		
		LinkedList<WeakReference<EvReceiver>> receivers = null;
		// The map lock is held only for the lookup; each list's own lock guards its contents.
		synchronized (mReceivers) {
			receivers = mReceivers.get(eventName);
		}
		if (receivers == null) return;
		
		synchronized (receivers) {
			if (receivers.isEmpty()) return;
			
			// Posting through a main-looper Handler means uiEvent always runs on the main thread,
			// whichever thread called post.
			Handler mainThreadHandler = new Handler(Looper.getMainLooper());
			
			Iterator<WeakReference<EvReceiver>> iter = receivers.iterator();
			
			while (iter.hasNext()) {
				final WeakReference<EvReceiver> receiverRef = iter.next();
				final EvReceiver receiver = receiverRef.get();
				
				// The receiver was collected, so its entry is pruned while iterating.
				if (receiver == null){
					//remove from list;
					iter.remove();
					continue;
				}
				
				//call it from the main thread
				if (delay <= 0){
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							// The runnable keeps a strong reference to the receiver until it runs.
							// A false result clears the weak reference, so the next post for this
							// event removes the entry.
							boolean ok = receiver.uiEvent(eventName, data);
							if (!ok) {
								receiverRef.clear();
							}
						}
					});
				}else{
					mainThreadHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							boolean ok = receiver.uiEvent(eventName, data);
							if (!ok) {
								receiverRef.clear();
							}	
						}
					}, delay);
				}
				
			}
		}
	}
	
	protected void postMultiProcess(Intent intent){
		if (getContext() == null) return;
		// Only intents carrying ACTION_EV match this receiver's filter and come back through
		// onReceive.
		getContext().sendBroadcast(intent);
	}

	protected void register(String eventName, EvReceiver receiver){
		if (receiver == null || eventName == null) return;

		//get the existing list of receivers
		LinkedList<WeakReference<EvReceiver>> receivers = null;
		synchronized (mReceivers) {
			receivers = mReceivers.get(eventName);
			if (receivers == null) {
				receivers = new LinkedList<WeakReference<EvReceiver>>();
				mReceivers.put(eventName, receivers);
			}
		}

		//add the receiver to the list (if it isnt already there)
		synchronized (receivers) {
			for (Iterator<WeakReference<EvReceiver>> iter = receivers.iterator(); iter.hasNext(); ) {
				WeakReference<EvReceiver> valid = iter.next();
				// Identity check, so registering the same object twice under one name leaves a
				// single entry.
				if (valid.get() == receiver){
					return;
				}
			}
			receivers.add(new WeakReference<EvReceiver>(receiver));
		}
	}
}
