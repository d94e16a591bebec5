/*
 * Stand-in for the DaltaLix audience-measurement SDK (de.daltalix.lib), which no registry serves.
 * Only the members the app calls. No measurement service is reached: events are kept in memory and dropped.
 */
package de.daltalix.lib;

public class IOLDeviceOrientationEvent extends IOLEvent {
	public enum IOLDeviceOrientationEventType {
		Changed
	}

	private final IOLDeviceOrientationEventType type;

	public IOLDeviceOrientationEvent(IOLDeviceOrientationEventType type) {
		super(null, null);
		this.type = type;
	}

	public IOLDeviceOrientationEventType getType() {
		return type;
	}
}
