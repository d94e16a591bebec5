/*
 * Declares the single callback through which the event queue hands over an event name and its
 * data.
 */
package com.obnomex.events;

/**
 * Receiver of EV events. EvQueue calls it on the main thread and keeps only a weak reference to
 * it, so the owner must hold the receiver. Returning false drops this registration for the event
 * name.
 */
public interface EvReceiver {
	boolean uiEvent(String eventName, Object data);
}
