/*
 * Lazily creates one shared instance under the class lock. saveOnExit does nothing, so calling it
 * at any time changes no state.
 */
package com.obnomex.pdf.interactive.android;

/**
 * Singleton for the interactive objects of the reader. The reader calls saveOnExit when it closes;
 * no interactive object of this app keeps state, so there is nothing to write.
 */
public class InteractiveObjectsManager {

	private static InteractiveObjectsManager sInstance;

	public static synchronized InteractiveObjectsManager get() {
		if (sInstance == null) {
			sInstance = new InteractiveObjectsManager();
		}
		return sInstance;
	}

	protected InteractiveObjectsManager() {
	}

	public void saveOnExit() {
	}
}
