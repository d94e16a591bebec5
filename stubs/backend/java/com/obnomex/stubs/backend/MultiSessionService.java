/*
 * Stand-in for the publisher's multisession service (no real service): the device limit of an
 * account, for the app's SessionManager (app data parameter "MultiSessionURL" = <base>/multisession).
 * Calls: GET sessions?t=&h= (the account's active sessions), POST user-access?t=&h= (a new session
 * for this app, refused while the account's sessions are at its limit), POST session/<id> (refresh),
 * DELETE session/<id> (end a session). t and h are the two halves of the login token "<t>__<h>" that
 * BackendServer's login hands out. The active sessions of each account live in this object (run-time
 * state), seeded on first use from data/sessions.json: {"accounts": [{"username", "maxAllowedSessions",
 * "sessions": [{id, browser, os, lastActivity, expireDate, isAppSession, isMobileSession}]}]}.
 */
package com.obnomex.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MultiSessionService {

	/** Path of the service below the server root. */
	static final String PATH = "/multisession/";

	private static final long SESSION_DAYS = 30;

	private final BackendServer server;
	private final SecureRandom random = new SecureRandom();
	/** username -> the account's active sessions */
	private final Map<String, List<JsonObject>> sessions = new HashMap<>();
	/** username -> the account's limit */
	private final Map<String, Integer> limits = new HashMap<>();

	MultiSessionService(BackendServer server) {
		this.server = server;
	}

	/** Answers one call ("sessions", "user-access", "session/<id>"); the caller closes the exchange. */
	void handle(HttpExchange ex, String method, String call, Map<String, String> params, String body, PlatformData d) throws IOException {
		synchronized (sessions) {
			if (call.startsWith("session/")) {
				String id = call.substring("session/".length());
				JsonObject s = null;
				List<JsonObject> owner = null;
				for (List<JsonObject> l : sessions.values())
					for (JsonObject x : l)
						if (PlatformData.str(x, "id", "").equals(id)) {
							s = x;
							owner = l;
						}
				if (s == null) {
					send(ex, 404, null);
				} else if (method.equals("DELETE")) {
					owner.remove(s);
					send(ex, 204, null);
				} else if (method.equals("POST")) {
					s.addProperty("lastActivity", iso(System.currentTimeMillis()));
					JsonObject o = new JsonObject();
					o.add("session", s);
					send(ex, 200, o);
				} else {
					send(ex, 405, null);
				}
				return;
			}
			String user = server.loginUser(params.get("t") + "__" + params.get("h"));
			if (user == null) {
				send(ex, 401, null);
				return;
			}
			List<JsonObject> active = sessionsOf(user, d);
			int max = limits.get(user);
			if (call.equals("sessions") && method.equals("GET")) {
				JsonObject o = new JsonObject();
				o.addProperty("maxAllowedSessions", max);
				o.add("activeSessions", array(active));
				send(ex, 200, o);
			} else if (call.equals("user-access") && method.equals("POST")) {
				if (active.size() >= max) {
					send(ex, 403, null);
					return;
				}
				JsonObject req = JsonParser.parseString(body).getAsJsonObject();
				long now = System.currentTimeMillis();
				JsonObject s = new JsonObject();
				s.addProperty("id", "s-" + Long.toHexString(random.nextLong()));
				s.addProperty("browser", PlatformData.str(req, "browser", ""));
				s.addProperty("os", PlatformData.str(req, "os", ""));
				s.addProperty("lastActivity", iso(now));
				s.addProperty("expireDate", iso(now + SESSION_DAYS * 24 * 3600 * 1000));
				s.addProperty("isAppSession", PlatformData.bool(req, "isAppSession", false));
				s.addProperty("isMobileSession", true);
				active.add(s);
				JsonObject data = new JsonObject();
				data.add("session", s);
				data.add("activeSessions", array(active));
				data.addProperty("maxAllowedSessions", max);
				data.addProperty("validSession", true);
				JsonObject o = new JsonObject();
				o.add("sessionData", data);
				send(ex, 200, o);
			} else {
				send(ex, 404, null);
			}
		}
	}

	/** The account's active sessions, seeded from the data folder the first time it is asked for. */
	private List<JsonObject> sessionsOf(String user, PlatformData d) throws IOException {
		List<JsonObject> l = sessions.get(user);
		if (l != null)
			return l;
		l = new ArrayList<>();
		int max = 0;
		JsonObject data = d.optObject(new File(d.dir, "sessions.json"));
		for (JsonElement e : PlatformData.arr(data, "accounts")) {
			JsonObject acc = e.getAsJsonObject();
			if (PlatformData.str(acc, "username", "").equalsIgnoreCase(user)) {
				max = PlatformData.num(acc, "maxAllowedSessions", 0);
				for (JsonElement s : PlatformData.arr(acc, "sessions"))
					l.add(s.getAsJsonObject().deepCopy());
			}
		}
		sessions.put(user, l);
		limits.put(user, max);
		return l;
	}

	private static JsonArray array(List<JsonObject> l) {
		JsonArray a = new JsonArray();
		for (JsonObject o : l)
			a.add(o);
		return a;
	}

	private static String iso(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(PlatformData.GMT);
		return f.format(new Date(millis));
	}

	/** A JSON answer, or for null an empty one (204) or the status as plain text. */
	private static void send(HttpExchange ex, int code, JsonObject o) throws IOException {
		byte[] b = (o != null ? o.toString() : code + "\n").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", o != null ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
		if (code == 204) {
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}
}
