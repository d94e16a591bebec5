/*
 * Stand-in for the DaltaLix audience-measurement SDK (de.daltalix.lib), which no registry serves.
 * Only the members the app calls. No measurement service is reached: events are kept in memory and dropped.
 */
package de.daltalix.lib;

/** Common base of the events handed to {@link IOLSession#logEvent(IOLEvent)}. */
public abstract class IOLEvent {
	private final String category;
	private final String comment;

	protected IOLEvent(String category, String comment) {
		this.category = category;
		this.comment = comment;
	}

	public String getCategory() {
		return category;
	}

	public String getComment() {
		return comment;
	}
}
