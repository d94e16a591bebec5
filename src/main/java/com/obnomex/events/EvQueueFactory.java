/*
 * Default factory; each call to createEvQueueInstance returns a new plain EvQueue.
 */
package com.obnomex.events;

/**
 * Builds the EvQueue instance. EvQueue.setFactory takes a subclass to supply another queue.
 */
public class EvQueueFactory {

	public EvQueueFactory(){
	}

	public EvQueue createEvQueueInstance(){
		return new EvQueue();
	}
}
