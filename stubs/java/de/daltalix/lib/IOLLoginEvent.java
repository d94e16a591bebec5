/*
 * Stand-in for the DaltaLix audience-measurement SDK (de.daltalix.lib), which no registry serves.
 * Only the members the app calls. No measurement service is reached: events are kept in memory and dropped.
 */
package de.daltalix.lib;

public class IOLLoginEvent extends IOLEvent {
	public enum IOLLoginEventType {
		Succeeded, Failed, Logout
	}

	private final IOLLoginEventType type;

	public IOLLoginEvent(IOLLoginEventType type, String category, String comment) {
		super(category, comment);
		this.type = type;
	}

	public IOLLoginEventType getType() {
		return type;
	}
}
