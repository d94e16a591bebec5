/*
 * Stand-in for the DaltaLix audience-measurement SDK (de.daltalix.lib), which no registry serves.
 * Only the members the app calls. No measurement service is reached: events are kept in memory and dropped.
 */
package de.daltalix.lib;

public class IOLViewEvent extends IOLEvent {
	public enum IOLViewEventType {
		Appeared
	}

	private final IOLViewEventType type;

	public IOLViewEvent(IOLViewEventType type, String category, String comment) {
		super(category, comment);
		this.type = type;
	}

	public IOLViewEventType getType() {
		return type;
	}
}
