/*
 * Stand-in for the DaltaLix audience-measurement SDK (de.daltalix.lib), which no registry serves.
 * Only the members the app calls. No measurement service is reached: events are kept in memory and dropped.
 */
package de.daltalix.lib;

import android.content.Context;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * One session per type. Events are logged only between initIOLSession and terminateSession, and
 * sendLoggedEvents drops them instead of sending.
 */
public class IOLSession {
	private static final Map<IOLSessionType, IOLSession> sessions = new EnumMap<>(IOLSessionType.class);

	private final List<IOLEvent> loggedEvents = new ArrayList<>();
	private boolean active;

	private IOLSession() {
	}

	public static synchronized IOLSession getSessionForType(IOLSessionType type) {
		IOLSession session = sessions.get(type);
		if (session == null) {
			session = new IOLSession();
			sessions.put(type, session);
		}
		return session;
	}

	public synchronized void initIOLSession(Context context, String offerIdentifier, boolean debugModeEnabled, IOLSessionPrivacySetting privacySetting) {
		active = true;
	}

	public synchronized void logEvent(IOLEvent event) {
		if (active && event != null)
			loggedEvents.add(event);
	}

	public synchronized void sendLoggedEvents() {
		loggedEvents.clear();
	}

	public synchronized void terminateSession() {
		loggedEvents.clear();
		active = false;
	}
}
