/*
 * Stand-in for the DaltaLix audience-measurement SDK (de.daltalix.lib), which no registry serves.
 * Only the members the app calls. No measurement service is reached: events are kept in memory and dropped.
 */
package de.daltalix.lib;

public enum IOLSessionPrivacySetting {
	ACK
}
