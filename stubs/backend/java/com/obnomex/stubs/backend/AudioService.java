/*
 * Stand-in for the publisher's audio platform (no real service), served by BackendServer below
 * PATH: the read-aloud lists of issues (app data parameter "p4pAudio", P4PAudioContentManager),
 * podcast episodes ("fazAudio", FAZAudioContentManager) and the mp3 files both name. Everything
 * is built from data/audio.json and the issues of data/groups on each request: a list item takes
 * its title, teaser and ressort from the article it reads, and each mp3 is generated as silent
 * MPEG-2 Layer III frames (16 kHz mono, 8 kbit/s) of the length the data gives, with Range.
 *
 * data/audio.json:
 *   {"issues": {"<issueId>": [{"page": n, "article": n, "seconds": s}, ...]},
 *    "episodes": [{"episodeId": n, "title", "summary", "seconds": s, "version": n,
 *                  "chapters": [{"title", "start": s}], "subscriptions": [{"title", "url"}]}]}
 */
package com.obnomex.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AudioService {

	/** Path prefix of every audio call. */
	static final String PATH = "/p4p/audio/";

	private static final Pattern LIST = Pattern.compile(PATH + "p4p/download/list_v2/([^/]+)/(\\d+)");
	private static final Pattern EPISODE = Pattern.compile(PATH + "faz/episode/(\\d+)/?");
	private static final Pattern ISSUE_MP3 = Pattern.compile(PATH + "files/(\\d+)-(\\d+)-(\\d+)\\.mp3");
	private static final Pattern EPISODE_MP3 = Pattern.compile(PATH + "files/episode-(\\d+)\\.mp3");

	/** MPEG-2 Layer III, 8 kbit/s, 16000 Hz, mono, no CRC: 36 bytes and 576 samples (36 ms) a frame. */
	private static final byte[] FRAME_HEADER = {(byte) 0xFF, (byte) 0xF3, (byte) 0x18, (byte) 0xC0};
	private static final int FRAME_BYTES = 36;
	private static final int FRAME_MICROS = 36_000;

	private AudioService() {
	}

	/** Answers a request below PATH. */
	static void answer(HttpExchange ex, PlatformData d, String path) throws IOException {
		String base = d.baseUrl;
		JsonObject audio = d.optObject(new File(d.dir, "audio.json"));
		Matcher m;
		if ((m = LIST.matcher(path)).matches() && m.group(1).equals(d.applicationId())) {
			JsonArray items = issueList(d, audio, base, Integer.parseInt(m.group(2)));
			if (items != null) {
				send(ex, 200, "application/json; charset=utf-8", items.toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
		} else if ((m = EPISODE.matcher(path)).matches()) {
			JsonObject e = episode(audio, Integer.parseInt(m.group(1)));
			if (e != null) {
				byte[] b = episodeJson(d, audio, base, e).toString().getBytes(StandardCharsets.UTF_8);
				send(ex, 200, "application/json; charset=utf-8", b);
				return;
			}
		} else if ((m = ISSUE_MP3.matcher(path)).matches()) {
			JsonObject item = listEntry(audio, m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
			if (item != null) {
				mp3(ex, PlatformData.num(item, "seconds", 0), d.groupsModified);
				return;
			}
		} else if ((m = EPISODE_MP3.matcher(path)).matches()) {
			JsonObject e = episode(audio, Integer.parseInt(m.group(1)));
			if (e != null) {
				mp3(ex, PlatformData.num(e, "seconds", 0), new File(d.dir, "audio.json").lastModified());
				return;
			}
		}
		send(ex, 404, "text/plain; charset=utf-8", ("404 not found: " + path + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/** The link an article of the data gives to its podcast episode (the podcast URL the app loads). */
	static String podcastLink(PlatformData d, int episodeId) {
		try {
			return "obnomex://podcast/play?url=" + URLEncoder.encode(episodeUrl(d, d.baseUrl, episodeId), "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ issue lists

	/** The read-aloud list of the issue, or null when the data has none for it. */
	private static JsonArray issueList(PlatformData d, JsonObject audio, String base, int issueId) {
		PlatformData.Issue issue = d.issue(issueId);
		JsonArray entries = PlatformData.arr(audio.getAsJsonObject("issues"), Integer.toString(issueId));
		if (issue == null || entries.size() == 0)
			return null;
		JsonArray out = new JsonArray();
		int n = 0;
		for (JsonElement e : entries) {
			JsonObject entry = e.getAsJsonObject();
			int page = PlatformData.num(entry, "page", 1);
			int idx = PlatformData.num(entry, "article", 1);
			if (page < 1 || page > issue.pageCount() || idx < 1 || idx > issue.pages.get(page - 1).articles.size())
				continue;
			PlatformData.Article art = issue.pages.get(page - 1).articles.get(idx - 1);
			String articleId = IssueFiles.articleId(issue, page, idx);
			JsonObject o = new JsonObject();
			o.addProperty("id", issueId * 100 + (++n));
			o.addProperty("uuid", BackendServer.md5("audio/" + articleId));
			o.addProperty("url", base + PATH + "files/" + articleId + ".mp3");
			o.addProperty("title", art.headline);
			o.addProperty("subtitle", art.kicker);
			o.addProperty("teaser", art.teaser);
			o.addProperty("ressort", issue.pages.get(page - 1).title);
			o.addProperty("artworkUrl", "");
			o.addProperty("duration", PlatformData.num(entry, "seconds", 0));
			o.addProperty("dateModified", PlatformData.fmt("yyyy-MM-dd'T'H:mm:ss").format(new Date(issue.updateMillis)));
			JsonArray ids = new JsonArray();
			JsonObject id = new JsonObject();
			id.addProperty("articleId", articleId);
			ids.add(id);
			o.add("identityCollection", ids);
			out.add(o);
		}
		return out;
	}

	private static JsonObject listEntry(JsonObject audio, String issueId, int page, int article) {
		for (JsonElement e : PlatformData.arr(audio.getAsJsonObject("issues"), issueId)) {
			JsonObject o = e.getAsJsonObject();
			if (PlatformData.num(o, "page", 1) == page && PlatformData.num(o, "article", 1) == article)
				return o;
		}
		return null;
	}

	// ------------------------------------------------------------------ podcasts

	private static String episodeUrl(PlatformData d, String base, int episodeId) {
		return d.prop("parameter.fazAudio", "").replace("{base}", base) + "episode/" + episodeId + "/";
	}

	private static JsonObject episode(JsonObject audio, int episodeId) {
		for (JsonElement e : PlatformData.arr(audio, "episodes"))
			if (PlatformData.num(e.getAsJsonObject(), "episodeId", -1) == episodeId)
				return e.getAsJsonObject();
		return null;
	}

	private static JsonObject episodeJson(PlatformData d, JsonObject audio, String base, JsonObject e) {
		int id = PlatformData.num(e, "episodeId", -1);
		int seconds = PlatformData.num(e, "seconds", 0);
		JsonObject o = new JsonObject();
		o.addProperty("episodeId", id);
		o.addProperty("title", PlatformData.str(e, "title", ""));
		o.addProperty("summary", PlatformData.str(e, "summary", ""));
		o.addProperty("duration", seconds);
		o.addProperty("version", PlatformData.num(e, "version", 1));
		JsonArray sources = new JsonArray();
		JsonObject src = new JsonObject();
		src.addProperty("url", base + PATH + "files/episode-" + id + ".mp3");
		src.addProperty("mimeType", "audio/mpeg");
		src.addProperty("size", mp3Size(seconds));
		sources.add(src);
		o.add("audio", sources);
		o.add("subscriptions", PlatformData.arr(e, "subscriptions"));
		JsonArray chapters = new JsonArray();
		for (JsonElement c : PlatformData.arr(e, "chapters")) {
			JsonObject co = new JsonObject();
			co.addProperty("title", PlatformData.str(c.getAsJsonObject(), "title", ""));
			co.addProperty("startDuration", PlatformData.num(c.getAsJsonObject(), "start", 0));
			chapters.add(co);
		}
		o.add("chapters", chapters);
		// the other episodes of the data, as the podcast's playlist
		JsonArray playlist = new JsonArray();
		for (JsonElement x : PlatformData.arr(audio, "episodes")) {
			JsonObject p = new JsonObject();
			p.addProperty("episodeId", PlatformData.num(x.getAsJsonObject(), "episodeId", -1));
			p.addProperty("title", PlatformData.str(x.getAsJsonObject(), "title", ""));
			playlist.add(p);
		}
		o.add("playlist", playlist);
		o.addProperty("podcastInfoUrl", episodeUrl(d, base, id));
		return o;
	}

	// ------------------------------------------------------------------ mp3

	private static int frames(int seconds) {
		return (int) ((seconds * 1_000_000L + FRAME_MICROS - 1) / FRAME_MICROS);
	}

	private static int mp3Size(int seconds) {
		return frames(seconds) * FRAME_BYTES;
	}

	/** Silent frames: header, zero side info (no main data) and zero padding up to the frame length. */
	static byte[] silentMp3(int seconds) {
		byte[] b = new byte[mp3Size(seconds)];
		for (int f = 0; f < frames(seconds); f++)
			System.arraycopy(FRAME_HEADER, 0, b, f * FRAME_BYTES, FRAME_HEADER.length);
		return b;
	}

	/** The mp3 answer; honours "Range: bytes=a-", "bytes=a-b" and "bytes=-n" with 206 (416 past the end). */
	private static void mp3(HttpExchange ex, int seconds, long modified) throws IOException {
		byte[] body = silentMp3(seconds);
		Headers h = ex.getResponseHeaders();
		h.set("Accept-Ranges", "bytes");
		h.set("Last-Modified", PlatformData.fmt("EEE, dd MMM yyyy HH:mm:ss 'GMT'").format(new Date(modified)));
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
		if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
			long len = body.length;
			long from = m.group(1).isEmpty() ? Math.max(0, len - Long.parseLong(m.group(2))) : Long.parseLong(m.group(1));
			long to = m.group(1).isEmpty() || m.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(m.group(2)));
			if (from >= len || from > to) {
				h.set("Content-Range", "bytes */" + len);
				send(ex, 416, "text/plain; charset=utf-8", "416 range not satisfiable\n".getBytes(StandardCharsets.UTF_8));
				return;
			}
			h.set("Content-Range", "bytes " + from + "-" + to + "/" + len);
			send(ex, 206, "audio/mpeg", Arrays.copyOfRange(body, (int) from, (int) to + 1));
			return;
		}
		send(ex, 200, "audio/mpeg", body);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
	}
}
