/*
 * Stand-in for the publisher's cloud store (no real service): the key/value store and file store
 * that the app's CloudManager / CloudSync keep bookmarks and last read pages in, under the app data
 * parameters "cloudServiceUrl" (= base URL + PATH + "service/") and "cloudContentUrl" (= base URL +
 * PATH + "content/"), with the salt "cloudSalt" (see platform.properties). Calls: GET/POST
 * service/kvstore (form "set" = JSON object, "del" = JSON array) -> {errorCode, data:{key:value}};
 * POST service/add (multipart: name, metadata, lastModified, file), POST service/del (name),
 * GET service/merge (app id's store into the SSO account's) -> {errorCode}; GET
 * content/md5(user+salt)/index.json (array of {name, lastModified, metadata}) and
 * content/md5(user+salt)/name. The user is the "ssoId" when given, else the "appId"; the stores
 * live in this object.
 */
package com.obnomex.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class CloudStore {

	/** Path below the server's base URL. */
	static final String PATH = "/cloud/";

	private static final class StoredFile {
		final byte[] bytes;
		final String lastModified;
		final JsonObject metadata;

		StoredFile(byte[] bytes, String lastModified, JsonObject metadata) {
			this.bytes = bytes;
			this.lastModified = lastModified;
			this.metadata = metadata;
		}
	}

	/** user ("sso:&lt;id&gt;" or "app:&lt;id&gt;") -> key/value store. */
	private final Map<String, Map<String, String>> values = new HashMap<>();
	/** user -> file name -> file. */
	private final Map<String, Map<String, StoredFile>> files = new HashMap<>();

	void handle(HttpExchange ex, String sub, Map<String, String> p, byte[] body, PlatformData d) throws IOException {
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.toLowerCase().startsWith("multipart/form-data"))
			multipart(ct, body, p);
		String ssoId = p.get("ssoId");
		String appId = p.get("appId");
		String user = ssoId != null && !ssoId.isEmpty() ? "sso:" + ssoId : appId != null && !appId.isEmpty() ? "app:" + appId : null;
		synchronized (this) {
			if (sub.startsWith("content/")) {
				content(ex, sub.substring("content/".length()), d);
				return;
			}
			if (user == null) {
				send(ex, 400, "text/plain; charset=utf-8", "400 no appId\n".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Map<String, String> kv = values.computeIfAbsent(user, k -> new LinkedHashMap<>());
			Map<String, StoredFile> fs = files.computeIfAbsent(user, k -> new LinkedHashMap<>());
			JsonObject o = new JsonObject();
			o.addProperty("errorCode", "OK");
			switch (sub) {
				case "service/kvstore":
					if (ex.getRequestMethod().equalsIgnoreCase("POST")) {
						try {
							if (p.get("set") != null)
								for (Map.Entry<String, JsonElement> e : JsonParser.parseString(p.get("set")).getAsJsonObject().entrySet())
									kv.put(e.getKey(), e.getValue().getAsString());
							if (p.get("del") != null)
								for (JsonElement e : JsonParser.parseString(p.get("del")).getAsJsonArray())
									kv.remove(e.getAsString());
						} catch (RuntimeException e) {
							o = error("invalid set/del: " + e.getMessage());
							break;
						}
					}
					JsonObject data = new JsonObject();
					for (Map.Entry<String, String> e : kv.entrySet())
						data.addProperty(e.getKey(), e.getValue());
					o.add("data", data);
					break;
				case "service/add":
					if (p.get("name") == null || !p.containsKey("\0file")) {
						o = error("name and file needed");
						break;
					}
					JsonObject meta;
					try {
						meta = JsonParser.parseString(p.getOrDefault("metadata", "{}")).getAsJsonObject();
					} catch (RuntimeException e) {
						meta = new JsonObject();
					}
					fs.put(p.get("name"), new StoredFile(p.get("\0file").getBytes(StandardCharsets.ISO_8859_1), p.getOrDefault("lastModified", ""), meta));
					break;
				case "service/del":
					if (fs.remove(p.getOrDefault("name", "")) == null)
						o = error("no such file");
					break;
				case "service/merge":
					if (ssoId == null || appId == null) {
						o = error("appId and ssoId needed");
						break;
					}
					Map<String, String> appKv = values.remove("app:" + appId);
					Map<String, StoredFile> appFiles = files.remove("app:" + appId);
					if (appKv != null)
						appKv.forEach(kv::putIfAbsent);
					if (appFiles != null)
						appFiles.forEach(fs::putIfAbsent);
					break;
				default:
					send(ex, 404, "text/plain; charset=utf-8", ("404 not found: " + sub + "\n").getBytes(StandardCharsets.UTF_8));
					return;
			}
			send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** content/&lt;md5(user id + salt)&gt;/index.json or .../&lt;file name&gt;. */
	private void content(HttpExchange ex, String rest, PlatformData d) throws IOException {
		int slash = rest.indexOf('/');
		String hash = slash < 0 ? rest : rest.substring(0, slash);
		String name = slash < 0 ? "" : rest.substring(slash + 1);
		String salt = d.prop("parameter.cloudSalt", "");
		Map<String, StoredFile> fs = null;
		for (Map.Entry<String, Map<String, StoredFile>> e : files.entrySet())
			if (md5(e.getKey().substring(4) + salt).equals(hash))
				fs = e.getValue();
		if (fs != null && name.equals("index.json")) {
			JsonArray index = new JsonArray();
			for (Map.Entry<String, StoredFile> e : fs.entrySet()) {
				JsonObject f = new JsonObject();
				f.addProperty("name", e.getKey());
				f.addProperty("lastModified", e.getValue().lastModified);
				f.add("metadata", e.getValue().metadata);
				index.add(f);
			}
			send(ex, 200, "application/json; charset=utf-8", index.toString().getBytes(StandardCharsets.UTF_8));
		} else if (fs != null && fs.containsKey(name)) {
			send(ex, 200, "application/octet-stream", fs.get(name).bytes);
		} else {
			send(ex, 404, "text/plain; charset=utf-8", "404 no such file\n".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static JsonObject error(String msg) {
		JsonObject o = new JsonObject();
		o.addProperty("errorCode", "ERROR");
		o.addProperty("error", msg);
		return o;
	}

	/** Puts the parts of a multipart/form-data body into p; the file part's bytes under "\0file" (as ISO-8859-1). */
	private static void multipart(String contentType, byte[] body, Map<String, String> p) {
		int b = contentType.indexOf("boundary=");
		if (b < 0)
			return;
		String boundary = "--" + contentType.substring(b + 9).replace("\"", "").trim();
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0)
				continue;
			String headers = part.substring(0, head);
			String value = part.substring(head + 4);
			if (value.endsWith("\r\n"))
				value = value.substring(0, value.length() - 2);
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (!m.find())
				continue;
			if (headers.contains("filename="))
				p.put("\0file", value);
			else
				p.putIfAbsent(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}

	static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				b.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
	}
}
