/*
 * Stand-in for the publisher's P4P platform (no real service): a small HTTP server on this
 * machine's loopback (JDK com.sun.net.httpserver) that answers the calls the app makes - app data,
 * catalogue zip, covers, issue and page zips, app-id registration, login and subscription checks,
 * payments list and sync, coupons, trial check, push state - from its data folder (see
 * PlatformData). Nothing is canned: every answer is built from the folder when it is asked for.
 * Its port answers plain HTTP and TLS alike (the app's secure downloads keep the port and switch to
 * https): a front socket pipes each connection to an inner HTTP server, or, where it opens with a TLS
 * record, to an inner HTTPS server (the loopback test certificate TLS_KEYSTORE), both on loopback.
 * It grants no access its data does not hold; the free-mode parameter "aboFallback" is written
 * only as the data sets it (default 0).
 *
 * Use: BackendServer s = BackendServer.start(dataDir, 0); s.setAsAppBackend() (system properties
 * "consts.PROD_BASE_URL" = s.baseUrl() etc., read by com.obnomex.app.Consts); the app data path is
 * APP_DATA_PATH, the default of consts.MAIN_JSON_COMPANY_PATH.
 */
package com.obnomex.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

	/** Path of the app data JSON below the base URL (the app's MAIN_JSON_COMPANY_PATH). */
	public static final String APP_DATA_PATH = "/p4p/appdata.json";

	/** PKCS12 key store (password "loopback") of the stand-in's test certificate for 127.0.0.1 / localhost. */
	public static final String TLS_KEYSTORE = "stubs/backend/loopback-tls.p12";

	static final String[] HTML_FILES = {"impressum", "faq", "termsOfUse", "privacy", "generalTerms"};

	private static final Pattern FILES = Pattern.compile("/pdf/published/company/(\\d+)/pdfplace/(\\d+)/files/(\\d+)/([^/]+)");
	private static final Pattern COVER = Pattern.compile("/pdf/published/company/(\\d+)/pdfplace/(\\d+)/pages/(\\d+)/pdf-(\\d+)-page-0-cover(-big)?\\.jpg");
	private static final Pattern THUMB = Pattern.compile("/pdf/company/(\\d+)/pdfplace/(\\d+)/pages/(\\d+)/pdf-(\\d+)-page-(\\d+)-thumb-gs\\.jpg");

	private final File dataDir;
	/** When the server started: the data's dates move by the whole weeks from its "dataDay" to this day. */
	private final long started = System.currentTimeMillis();
	private final HttpServer server;
	private final HttpsServer secure;
	private final ServerSocket front;
	private final ExecutorService executor;
	private final SecureRandom random = new SecureRandom();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** path -> HTTP status every request to it is answered with (an outage of that part of the platform). */
	private final Map<String, Integer> outages = new java.util.concurrent.ConcurrentHashMap<>();

	// run-time state of the platform (what the app's own calls created)
	private final Object lock = new Object();
	/** udid -> app id; "" = the device was unregistered and takes no app id from the data any more. */
	private final Map<String, String> udidAppIds = new HashMap<>();
	private final Set<String> createdAppIds = new HashSet<>();
	private final Set<String> pendingResets = new HashSet<>();
	/** app id -> purchases made through the payments calls. */
	private final Map<String, List<JsonObject>> purchases = new HashMap<>();
	/** login token -> [username, udid] */
	private final Map<String, String[]> loginTokens = new HashMap<>();
	/** udid -> abos reported as found by the app's external abo checks (print customer code / print code). */
	private final Map<String, Set<String>> printLogins = new HashMap<>();
	private final Map<String, Map<String, String>> aboReports = new HashMap<>();
	private final Map<String, String> pushTokens = new HashMap<>();
	private final Map<String, Boolean> pushStates = new HashMap<>();
	private final Map<String, Set<String>> pushChannels = new HashMap<>();
	private final Map<String, Integer> lifeInapp = new HashMap<>();
	private final Map<String, Set<String>> confirmedMsgs = new HashMap<>();
	private final MultiSessionService multiSessions = new MultiSessionService(this);
	private final AppExtras extras = new AppExtras();
	private int transactionCounter;
	private final TopicSearchService topicSearch = new TopicSearchService();
	private final CloudStore cloudStore = new CloudStore();

	private BackendServer(File dataDir, int port) throws IOException {
		this.dataDir = dataDir.getAbsoluteFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		try (FileInputStream in = new FileInputStream(TLS_KEYSTORE)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, "loopback".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "loopback".toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			// sets up the JDK's TLS classes now: they fail to start once Robolectric has put Conscrypt first
			ctx.createSSLEngine();
			secure.setHttpsConfigurator(new HttpsConfigurator(ctx));
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-stand-in");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		secure.setExecutor(executor);
		secure.createContext("/", this::handle);
	}

	/** Starts the server on the loopback address; port 0 picks a free port. */
	public static BackendServer start(File dataDir, int port) throws IOException {
		if (!new File(dataDir, "groups").isDirectory())
			throw new IOException("no data folder with groups/ at " + dataDir);
		BackendServer s = new BackendServer(dataDir, port);
		s.server.start();
		s.secure.start();
		s.executor.execute(s::acceptFront);
		return s;
	}

	/** Takes the public port's connections: one that opens with a TLS record (0x16) goes to the HTTPS server. */
	private void acceptFront() {
		while (!front.isClosed()) {
			try {
				Socket c = front.accept();
				executor.execute(() -> {
					try {
						int first = c.getInputStream().read();
						if (first < 0)
							throw new IOException("closed before a byte");
						Socket inner = new Socket(InetAddress.getLoopbackAddress(), (first == 0x16 ? secure : server).getAddress().getPort());
						inner.getOutputStream().write(first);
						executor.execute(() -> pipe(inner, c));
						pipe(c, inner);
					} catch (IOException | RuntimeException e) {
						close(c);
					}
				});
			} catch (IOException | RuntimeException e) {
				// stop() closed the port
			}
		}
	}

	/** Copies until either side ends, then closes both. */
	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException ignored) {
		} finally {
			close(from);
			close(to);
		}
	}

	private static void close(java.io.Closeable s) {
		try {
			s.close();
		} catch (IOException ignored) {
		}
	}

	/** The data folder: system property "p4p.backend.data", else stubs/backend/data below the working dir. */
	public static File defaultDataDir() {
		String p = System.getProperty("p4p.backend.data");
		return new File(p != null && !p.isEmpty() ? p : "stubs/backend/data");
	}

	/** Server root without a trailing slash, e.g. "http://127.0.0.1:41234" (the app's PROD_BASE_URL). */
	public String baseUrl() {
		return "http://127.0.0.1:" + front.getLocalPort();
	}

	public int port() {
		return front.getLocalPort();
	}

	public File dataDir() {
		return dataDir;
	}

	/** The text of the data (e.g. a date or product id of it) with its dates moved as this server serves them. */
	public String served(String dataText) throws IOException {
		return new PlatformData(dataDir, started).shifted(dataText);
	}

	/**
	 * Points the app's settings at this server: sets the system properties that
	 * com.obnomex.app.Consts reads over its settings file ("consts.&lt;KEY&gt;"). Call before
	 * Consts.create() / the app's start.
	 */
	public void setAsAppBackend() {
		System.setProperty("consts.PROD_BASE_URL", baseUrl());
		System.setProperty("consts.PREPROD_BASE_URL", baseUrl());
		System.setProperty("consts.STA_BASE_URL", baseUrl());
		System.setProperty("consts.MAIN_JSON_COMPANY_PATH", APP_DATA_PATH);
		// the app's default trust manager (Robolectric's Conscrypt takes the JDK's, which reads these) trusts the stand-in
		System.setProperty("javax.net.ssl.trustStore", new File(TLS_KEYSTORE).getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", "loopback");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	public void stop() {
		close(front);
		server.stop(0);
		secure.stop(0);
		executor.shutdownNow();
	}

	/** "METHOD path?query" of every request so far, in arrival order. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	/**
	 * Makes every request to the path (e.g. "/p4p/pdfplaces.zip") answer the HTTP error status with a
	 * plain-text body, as a platform outage would; status 0 ends the outage.
	 */
	public void setOutage(String path, int status) {
		if (status == 0)
			outages.remove(path);
		else if (status < 400)
			throw new IllegalArgumentException("not an error status: " + status);
		else
			outages.put(path, status);
	}

	public static void main(String[] args) throws Exception {
		File dir = args.length > 0 ? new File(args[0]) : defaultDataDir();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
		BackendServer s = start(dir, port);
		System.out.println("P4P stand-in on " + s.baseUrl() + " (app data " + s.baseUrl() + APP_DATA_PATH + "), data " + s.dataDir());
		Thread.currentThread().join();
	}

	// ------------------------------------------------------------------ HTTP plumbing

	static final class Req {
		final HttpExchange ex;
		final String method;
		final String path;
		final Map<String, String> params = new LinkedHashMap<>();
		final String body;
		final byte[] raw;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
			path = ex.getRequestURI().getPath();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			byte[] b = readAll(ex.getRequestBody());
			body = new String(b, StandardCharsets.UTF_8);
			raw = b;
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
				Map<String, String> form = new LinkedHashMap<>();
				parseForm(body, form);
				for (Map.Entry<String, String> e : form.entrySet())
					params.putIfAbsent(e.getKey(), e.getValue());
			}
		}

		String p(String key) {
			String v = params.get(key);
			return v == null || v.isEmpty() ? null : v;
		}

		/** First non-empty value of the keys (the std params come in several spellings). */
		String p(String... keys) {
			for (String k : keys) {
				String v = p(k);
				if (v != null)
					return v;
			}
			return null;
		}
	}

	private static void parseForm(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty())
			return;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (Exception e) {
				into.put(k, v);
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	static final class HttpError extends Exception {
		final int code;

		HttpError(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
			Req r = new Req(ex);
			Integer outage = outages.get(r.path);
			if (outage != null)
				throw new HttpError(outage, "service unavailable");
			PlatformData d = new PlatformData(dataDir, started);
			d.baseUrl = baseUrl();
			route(r, d);
		} catch (HttpError e) {
			send(ex, e.code, "text/plain; charset=utf-8", (e.code + " " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (Throwable t) {
			send(ex, 500, "text/plain; charset=utf-8", ("500 " + t + "\n").getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
		if (code == 204 || code == 304) {
			ex.sendResponseHeaders(code, -1);
			return;
		}
		if (head) {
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

	static void json(Req r, JsonElement e) throws IOException {
		send(r.ex, 200, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A file answer; honours "Range: bytes=a-" / "bytes=a-b" with 206 (416 past the end). */
	static void file(Req r, String type, byte[] body, long lastModified) throws IOException {
		Headers h = r.ex.getResponseHeaders();
		h.set("Accept-Ranges", "bytes");
		h.set("Last-Modified", httpDate(lastModified));
		String range = r.ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
		if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
			long len = body.length;
			long from, to;
			if (m.group(1).isEmpty()) { // suffix range
				from = Math.max(0, len - Long.parseLong(m.group(2)));
				to = len - 1;
			} else {
				from = Long.parseLong(m.group(1));
				to = m.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(m.group(2)));
			}
			if (from >= len || from > to) {
				h.set("Content-Range", "bytes */" + len);
				send(r.ex, 416, "text/plain; charset=utf-8", "416 range not satisfiable\n".getBytes(StandardCharsets.UTF_8));
				return;
			}
			byte[] part = java.util.Arrays.copyOfRange(body, (int) from, (int) to + 1);
			h.set("Content-Range", "bytes " + from + "-" + to + "/" + len);
			send(r.ex, 206, type, part);
			return;
		}
		send(r.ex, 200, type, body);
	}

	private static String httpDate(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(millis));
	}

	// ------------------------------------------------------------------ routing

	private void route(Req r, PlatformData d) throws Exception {
		String p = r.path;
		Matcher m;
		if (p.equals(APP_DATA_PATH)) {
			json(r, appDataArray(d));
		} else if (p.equals("/p4p/pdfplaces.zip")) {
			Map<String, byte[]> e = new LinkedHashMap<>();
			e.put("pdfplaces.json", catalogue(d).toString().getBytes(StandardCharsets.UTF_8));
			file(r, "application/zip", IssueFiles.zip(e, d.groupsModified), d.groupsModified);
		} else if (p.equals("/p4p/adverts.json")) {
			json(r, optArrayWithBase(d, "adverts.json"));
		} else if (p.equals("/p4p/products.json")) {
			json(r, optArrayWithBase(d, "bundles.json"));
		} else if (p.startsWith("/p4p/files/")) {
			htmlFile(r, d, p.substring("/p4p/files/".length()));
		} else if ((m = FILES.matcher(p)).matches()) {
			issueFile(r, d, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), m.group(4));
		} else if ((m = COVER.matcher(p)).matches()) {
			PlatformData.Issue i = issueAt(d, m.group(1), m.group(2), m.group(3), m.group(4));
			file(r, "image/png", IssueFiles.cover(i.group, i, m.group(5) != null), i.updateMillis);
		} else if ((m = THUMB.matcher(p)).matches()) {
			PlatformData.Issue i = issueAt(d, m.group(1), m.group(2), m.group(3), m.group(4));
			int page = Integer.parseInt(m.group(5));
			if (page < 0 || page > i.pageCount())
				throw new HttpError(404, "no such page");
			file(r, "image/png", IssueFiles.pageThumb(i.group, i, Math.max(1, page)), i.updateMillis);
		} else if (p.startsWith("/p4p/appid/")) {
			appId(r, d, p.substring("/p4p/appid/".length()));
		} else if (p.equals("/p4p/abo/report")) {
			aboReport(r);
		} else if (p.equals("/faz/abo")) {
			loginCheck(r, d);
		} else if (p.equals("/faz/autologin")) {
			JsonObject o = new JsonObject();
			String udid = r.p("udid");
			o.addProperty("result", Boolean.toString(udid != null && contains(PlatformData.arr(d.accounts, "autoLoginDevices"), udid)));
			json(r, o);
		} else if (p.equals("/faz/printabo")) {
			printCheck(r, d, "printAbos", r.p("username"), r.p("password"));
		} else if (p.equals("/faz/printcode")) {
			printCheck(r, d, "printCodes", r.p("code"), null);
		} else if (p.startsWith("/p4p/payments/")) {
			payments(r, d, p.substring("/p4p/payments/".length()));
		} else if (p.equals("/p4p/mobile/push")) {
			push(r);
		} else if (p.equals("/p4p/push/directpush/puchannel")) {
			pushChannels(r, d);
		} else if (p.equals("/p4p/life/channels")) {
			lifeChannels(r, d);
		} else if (p.startsWith("/p4p/life/msg/inappmsg/")) {
			inAppMsgs(r, d, p.substring("/p4p/life/msg/inappmsg/".length()));
		} else if (p.startsWith(MultiSessionService.PATH)) {
			multiSessions.handle(r.ex, r.method, p.substring(MultiSessionService.PATH.length()), r.params, r.body, d);
		} else if (extras.route(r, d)) {
			// hello pages, av template zip, share pages, push-open tracking
		} else if (p.startsWith(AudioService.PATH)) {
			AudioService.answer(r.ex, d, p);
		} else if (p.startsWith(TopicSearchService.PATH + "/")) {
			topicSearch.handle(r.ex, p.substring(TopicSearchService.PATH.length()), r.params, d);
		} else if (p.startsWith(CloudStore.PATH)) {
			cloudStore.handle(r.ex, p.substring(CloudStore.PATH.length()), r.params, r.raw, d);
		} else {
			throw new HttpError(404, "not found: " + p);
		}
	}

	// ------------------------------------------------------------------ E1 app data

	private JsonArray appDataArray(PlatformData d) throws IOException {
		JsonArray a = new JsonArray();
		a.add(appData(d));
		return a;
	}

	JsonObject appData(PlatformData d) throws IOException {
		String base = baseUrl();
		// The app rewrites "http:" to "https:" in these URLs; the scheme is written in capitals (schemes are
		// case-insensitive) so they stay plain HTTP. Secure downloads go to https on the same port.
		// PROD_BASE_URL stays lower case: the image loader (covers, thumbs) takes only "http"/"https".
		String baseNoRewrite = "HTTP" + base.substring(4);
		JsonObject o = new JsonObject();
		o.addProperty("appId", d.applicationId());
		o.addProperty("companyId", d.companyId());
		o.addProperty("pubPdfPlacesJSONZIP", base + "/p4p/pdfplaces.zip");
		o.addProperty("pdfPlacesJSONUpdate", PlatformData.sql(d.groupsModified));
		o.addProperty("advertisementsJSON", base + "/p4p/adverts.json");
		o.addProperty("advertisementsJSONUpdate", PlatformData.sql(new File(dataDir, "adverts.json").lastModified()));
		o.addProperty("productsJSON", baseNoRewrite + "/p4p/products.json");
		o.addProperty("productsJSONUpdate", PlatformData.sql(new File(dataDir, "bundles.json").lastModified()));
		o.addProperty("getAppIdUrl", base + "/p4p/appid/get");
		o.addProperty("setResetFlagUrl", base + "/p4p/appid/resetflag");
		o.addProperty("registerDeviceUrl", base + "/p4p/appid/register");
		o.addProperty("unregisterDeviceUrl", base + "/p4p/appid/unregister");
		o.addProperty("resetAppIdUrl", base + "/p4p/appid/reset");
		o.addProperty("externalAbo", base + "/p4p/abo/report");
		o.addProperty("pushServerUrl", baseNoRewrite + "/p4p/mobile/push");
		o.addProperty("p4plifeApiUrl", base + "/p4p/life");
		// issue and page zips ("akamai": 1) are downloaded from here: the same files below /pdf/
		o.addProperty("akamaiUrl", baseNoRewrite + "/pdf/");
		o.addProperty("paymentsBuyV2", base + "/p4p/payments/buy");
		o.addProperty("paymentsList", base + "/p4p/payments/list");
		o.addProperty("paymentsProbeAbo", base + "/p4p/payments/probeabo");
		o.addProperty("couponCheck", base + "/p4p/payments/coupon");
		o.addProperty("probeAboOncePerApp", d.prop("probeAboOncePerApp", "1"));
		o.addProperty("inAppMsg", Boolean.parseBoolean(d.prop("inAppMsg", "false")));
		extras.addAppData(o, d, base);
		JsonObject files = new JsonObject();
		for (String name : HTML_FILES) {
			File f = new File(dataDir, "html/" + name + ".html");
			if (f.isFile()) {
				JsonObject fo = new JsonObject();
				fo.addProperty("url", base + "/p4p/files/" + name + ".html");
				fo.addProperty("modified", PlatformData.sql(f.lastModified()));
				files.add(name, fo);
			}
		}
		o.add("filesHTML", files);
		String min = d.prop("minAndroidAppVersion", "0.0.0");
		o.addProperty("minAndroidAppVersion", min);
		o.addProperty("updateText", d.prop("updateText", ""));
		o.addProperty("androidStoreLink", d.prop("androidStoreLink", ""));
		JsonObject settings = new JsonObject();
		JsonObject android = new JsonObject();
		JsonObject def = new JsonObject();
		JsonObject minVersion = new JsonObject();
		JsonObject params = new JsonObject();
		for (String k : d.props.stringPropertyNames()) {
			if (k.startsWith("setting."))
				def.addProperty(k.substring(8), withBase(d.prop(k, "")));
			else if (k.startsWith("minVersion."))
				minVersion.addProperty(k.substring(11), d.prop(k, ""));
			else if (k.startsWith("parameter."))
				params.addProperty(k.substring(10), withBase(d.prop(k, "")));
		}
		minVersion.addProperty("default", min);
		android.add("default", def);
		android.add("minVersion", minVersion);
		settings.add("Android", android);
		settings.add("forAll", new JsonObject());
		o.add("settings", settings);
		params.addProperty("secureDownload", d.prop("secureDownload", "0"));
		params.addProperty("aboFallback", d.prop("aboFallback", "0"));
		params.addProperty("fazAboServerUrl", base + "/faz/abo");
		params.addProperty("fazAutoLoginUrl", base + "/faz/autologin");
		params.addProperty("PrintAboEnabled", Boolean.parseBoolean(d.prop("PrintAboEnabled", "false")));
		params.addProperty("PrintAboUrl", base + "/faz/printabo");
		params.addProperty("printHavarie", Boolean.parseBoolean(d.prop("printHavarie", "false")));
		params.addProperty("HavarieCodeURL", base + "/faz/printcode");
		params.addProperty("homeScreenIssues", Integer.parseInt(d.prop("homeScreenIssues", "7")));
		o.add("parameters", params);
		return o;
	}

	private String withBase(String s) {
		return s.replace("{base}", baseUrl());
	}

	private JsonElement withBase(JsonElement e) {
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString())
			return new JsonPrimitive(withBase(e.getAsString()));
		if (e.isJsonArray()) {
			JsonArray a = new JsonArray();
			for (JsonElement x : e.getAsJsonArray())
				a.add(withBase(x));
			return a;
		}
		if (e.isJsonObject()) {
			JsonObject o = new JsonObject();
			for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet())
				o.add(x.getKey(), withBase(x.getValue()));
			return o;
		}
		return e;
	}

	private JsonArray optArrayWithBase(PlatformData d, String name) throws IOException {
		JsonElement e = d.optJson(new File(dataDir, name));
		return e != null && e.isJsonArray() ? withBase(e).getAsJsonArray() : new JsonArray();
	}

	private void htmlFile(Req r, PlatformData d, String name) throws Exception {
		for (String n : HTML_FILES) {
			if ((n + ".html").equals(name)) {
				File f = new File(dataDir, "html/" + name);
				if (!f.isFile())
					break;
				file(r, "text/html; charset=utf-8", Files.readAllBytes(f.toPath()), f.lastModified());
				return;
			}
		}
		throw new HttpError(404, "no such page");
	}

	// ------------------------------------------------------------------ E2 catalogue

	JsonArray catalogue(PlatformData d) {
		JsonArray groups = new JsonArray();
		for (PlatformData.Group g : d.groups) {
			JsonObject o = new JsonObject();
			o.addProperty("groupId", g.id);
			o.addProperty("groupName", g.name);
			o.addProperty("shortname", g.shortName());
			o.addProperty("fullname", PlatformData.str(g.json, "fullname", g.name));
			o.addProperty("languageCode", PlatformData.str(g.json, "languageCode", "de"));
			o.addProperty("order", g.order);
			o.addProperty("hidden", PlatformData.num(g.json, "hidden", 0));
			o.addProperty("eol", PlatformData.num(g.json, "eol", 0));
			o.addProperty("localEdition", 0);
			o.addProperty("groupPicUpdate", PlatformData.sql(g.modified));
			o.addProperty("lastModified", g.modified);
			if (g.json.has("languages"))
				o.add("languages", g.json.get("languages"));
			o.add("groupProperties", g.properties());
			JsonArray products = new JsonArray();
			for (JsonElement pe : PlatformData.arr(g.json, "products")) {
				JsonObject p = pe.getAsJsonObject();
				JsonObject po = new JsonObject();
				po.addProperty("productId", PlatformData.str(p, "productId", ""));
				po.addProperty("available", PlatformData.num(p, "available", 1));
				po.addProperty("subscriptionPeriod", PlatformData.num(p, "subscriptionPeriod", 0));
				po.addProperty("sapId", PlatformData.str(p, "sapId", ""));
				po.addProperty("webprice", PlatformData.str(p, "webprice", ""));
				products.add(po);
			}
			// the issues' single-issue products are the title's products too (a restored purchase is looked up there)
			for (PlatformData.Issue i : g.issues) {
				for (String pid : i.products) {
					JsonObject po = new JsonObject();
					po.addProperty("productId", pid);
					po.addProperty("available", 1);
					po.addProperty("subscriptionPeriod", 1);
					po.addProperty("sapId", "");
					products.add(po);
				}
			}
			o.add("products", products);
			JsonArray docs = new JsonArray();
			for (PlatformData.Issue i : g.issues) // newest first
				docs.add(document(g, i));
			o.add("documents", docs);
			groups.add(o);
		}
		return groups;
	}

	private JsonObject document(PlatformData.Group g, PlatformData.Issue i) {
		JsonObject o = new JsonObject();
		o.addProperty("id", i.id);
		o.addProperty("groupId", g.id);
		o.addProperty("filetype", i.filetype);
		o.addProperty("issue_zip", i.zipName());
		o.addProperty("pdf_size", IssueFiles.fullZip(g, i).length);
		o.addProperty("release_date_full_ts", i.releaseMillis / 1000);
		o.addProperty("release_date_full", PlatformData.fmt("dd/MM/yy").format(new Date(i.releaseMillis)));
		o.addProperty("pdf_update_ts", i.updateMillis / 1000);
		o.addProperty("pdf_update", PlatformData.sql(i.updateMillis));
		o.addProperty("media_size", IssueFiles.hasMedia(i) ? IssueFiles.mediaJson(i).length : 0);
		o.addProperty("hasMedia", IssueFiles.hasMedia(i));
		o.addProperty("compression", "zip");
		o.addProperty("name", i.name);
		o.addProperty("pages", i.pageCount());
		o.addProperty("pageByPage", i.pageByPage ? 1 : 0);
		o.addProperty("akamai", 1);
		o.addProperty("hidden", PlatformData.num(i.json, "hidden", 0));
		JsonArray products = new JsonArray();
		for (String pid : i.products) {
			JsonObject po = new JsonObject();
			po.addProperty("productId", pid);
			po.addProperty("available", 1);
			po.addProperty("sapId", "");
			products.add(po);
		}
		o.add("products", products);
		JsonObject props = new JsonObject();
		props.addProperty("title", i.name);
		o.add("properties", props);
		return o;
	}

	// ------------------------------------------------------------------ E7/E8/E9 files

	private PlatformData.Issue issueAt(PlatformData d, String company, String group, String issue, String issue2) throws HttpError {
		if (Integer.parseInt(company) != d.companyId() || !issue.equals(issue2))
			throw new HttpError(404, "not found");
		PlatformData.Issue i = d.issue(Integer.parseInt(issue));
		if (i == null || i.group.id != Integer.parseInt(group))
			throw new HttpError(404, "no such issue");
		return i;
	}

	private void issueFile(Req r, PlatformData d, int company, int groupId, int issueId, String name) throws Exception {
		PlatformData.Issue i = issueAt(d, Integer.toString(company), Integer.toString(groupId), Integer.toString(issueId), Integer.toString(issueId));
		String zip = i.zipName();
		String base = zip.substring(0, zip.length() - 4);
		byte[] body;
		Matcher pm = Pattern.compile(Pattern.quote(base) + "\\.(\\d+)\\.zip").matcher(name);
		if (name.equals(zip))
			body = IssueFiles.fullZip(i.group, i);
		else if (name.equals(zip + ".preview.zip")) {
			if (i.group.pagesReview() == 0)
				throw new HttpError(404, "no preview");
			body = IssueFiles.previewZip(i.group, i, i.group.pagesReview());
		} else if (pm.matches())
			body = IssueFiles.pageZip(i.group, i, Integer.parseInt(pm.group(1)));
		else
			body = null;
		if (body == null)
			throw new HttpError(404, "no such file");
		// secure download: the app sends its ids; the platform answers 204 where the ids hold no access
		String udid = r.p("UDID");
		if (udid != null && !name.endsWith(".preview.zip") && !hasAccess(d, udid, i)) {
			send(r.ex, 204, "text/plain", new byte[0]);
			return;
		}
		file(r, "application/zip", body, i.updateMillis);
	}

	// ------------------------------------------------------------------ access (what the data holds)

	/** True where a purchase of the device's app id, a login or print abo of the device, or free mode covers the issue. */
	boolean hasAccess(PlatformData d, String udid, PlatformData.Issue i) {
		if (Integer.parseInt(d.prop("aboFallback", "0")) > 0)
			return true;
		String appId = appIdOf(d, udid);
		if (appId != null) {
			for (JsonObject p : allPurchases(d, appId))
				if (covers(d, p, i))
					return true;
		}
		synchronized (lock) {
			for (String[] t : loginTokens.values()) {
				if (udid.equals(t[1])) {
					JsonObject acc = find(PlatformData.arr(d.accounts, "logins"), "username", t[0]);
					if (acc != null && abosCover(PlatformData.arr(acc, "abos"), i))
						return true;
				}
			}
			Set<String> print = printLogins.get(udid);
			if (print != null) {
				for (String key : print) {
					String[] kv = key.split(":", 2);
					JsonObject acc = find(PlatformData.arr(d.accounts, kv[0]), kv[0].equals("printAbos") ? "customerCode" : "code", kv[1]);
					if (acc != null && abosCover(PlatformData.arr(acc, "abos"), i))
						return true;
				}
			}
		}
		return contains(PlatformData.arr(d.accounts, "autoLoginDevices"), udid);
	}

	private static boolean abosCover(JsonArray abos, PlatformData.Issue i) {
		int ext = i.group.externalId();
		for (JsonElement e : abos) {
			JsonObject a = e.getAsJsonObject();
			if (ext < 0 || !Integer.toString(ext).equals(PlatformData.str(a, "pdfplaceId", "")))
				continue;
			String since = PlatformData.str(a, "since", null);
			if (since != null && PlatformData.parseDay(since) > i.releaseMillis)
				continue;
			if (a.has("restrictionsWeekdays") && !contains(a.getAsJsonArray("restrictionsWeekdays"), i.weekday()))
				continue;
			return true;
		}
		return false;
	}

	private static boolean covers(PlatformData d, JsonObject p, PlatformData.Issue i) {
		String pid = PlatformData.str(p, "productId", "");
		int period = PlatformData.num(p, "subscriptionPeriod", 0);
		if (period == 1 || i.products.contains(pid)) {
			int issueId = PlatformData.num(p, "issueID", -1);
			return i.products.contains(pid) && (issueId == i.id || issueId == -1);
		}
		PlatformData.Group g = d.group(PlatformData.num(p, "groupID", -1));
		// a title's purchase covers its own issues, those of a title offering its product, and those of the title with its externalId
		if (g == null || (g.id != i.group.id && i.group.product(pid) == null && (g.externalId() < 0 || g.externalId() != i.group.externalId())))
			return false;
		long start = PlatformData.parseDay(PlatformData.str(p, "date", "1970-01-01"));
		long end = start + PlatformData.num(p, "days", 0) * 24L * 3600 * 1000;
		return i.releaseMillis >= start && i.releaseMillis < end;
	}

	private static JsonObject find(JsonArray a, String key, String value) {
		if (value == null)
			return null;
		for (JsonElement e : a)
			if (e.isJsonObject() && value.equals(PlatformData.str(e.getAsJsonObject(), key, null)))
				return e.getAsJsonObject();
		return null;
	}

	private static boolean contains(JsonArray a, String value) {
		for (JsonElement e : a)
			if (e.isJsonPrimitive() && e.getAsString().equalsIgnoreCase(value))
				return true;
		return false;
	}

	// ------------------------------------------------------------------ E10 app id

	/** The app id the device is registered with, or null. */
	private String appIdOf(PlatformData d, String udid) {
		if (udid == null)
			return null;
		synchronized (lock) {
			String a = udidAppIds.get(udid);
			if (a != null)
				return a.isEmpty() ? null : a;
		}
		for (Map.Entry<String, JsonElement> e : d.appIds.entrySet())
			if (contains(PlatformData.arr(e.getValue().getAsJsonObject(), "udids"), udid))
				return e.getKey();
		return null;
	}

	private boolean appIdKnown(PlatformData d, String appId) {
		synchronized (lock) {
			return appId != null && (d.appIds.has(appId) || createdAppIds.contains(appId));
		}
	}

	private Set<String> devicesOf(PlatformData d, String appId) {
		Set<String> out = new HashSet<>();
		JsonElement e = d.appIds.get(appId);
		if (e != null)
			for (JsonElement u : PlatformData.arr(e.getAsJsonObject(), "udids"))
				out.add(u.getAsString());
		synchronized (lock) {
			for (Map.Entry<String, String> x : udidAppIds.entrySet()) {
				if (x.getValue().equals(appId))
					out.add(x.getKey());
				else
					out.remove(x.getKey());
			}
		}
		return out;
	}

	private String newAppId(PlatformData d) {
		String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		while (true) {
			StringBuilder b = new StringBuilder();
			for (int k = 0; k < 10; k++)
				b.append(alphabet.charAt(random.nextInt(alphabet.length())));
			if (!appIdKnown(d, b.toString())) {
				createdAppIds.add(b.toString());
				return b.toString();
			}
		}
	}

	private void appId(Req r, PlatformData d, String op) throws Exception {
		String udid = r.p("udid");
		JsonObject o = new JsonObject();
		if (udid == null) {
			o.addProperty("status", "error");
			o.addProperty("error", "udid missing");
			json(r, o);
			return;
		}
		synchronized (lock) {
			switch (op) {
				case "get": {
					String appId = appIdOf(d, udid);
					boolean isNew = false;
					boolean reset = pendingResets.contains(udid);
					String old = r.p("old_udid");
					if (appId == null && old != null && appIdOf(d, old) != null) {
						appId = appIdOf(d, old);
						udidAppIds.put(old, "");
					}
					if (appId == null) {
						appId = newAppId(d);
						isNew = !reset;
					}
					udidAppIds.put(udid, appId);
					o.addProperty("status", "ok");
					o.addProperty("appId", appId);
					String sso = r.p("p4pssoId");
					if (sso != null)
						o.addProperty("p4pssoId", sso);
					o.addProperty("new", isNew ? 1 : 0);
					o.addProperty("reset", reset ? 1 : 0);
					SimpleDateFormat berlin = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
					berlin.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
					o.addProperty("currentDate", berlin.format(new Date()));
					break;
				}
				case "resetflag":
					pendingResets.remove(udid);
					o.addProperty("status", "ok");
					break;
				case "register": {
					String appId = r.p("appid");
					if (!appIdKnown(d, appId)) {
						o.addProperty("status", "error");
						o.addProperty("error", "Unbekannte App-ID");
					} else {
						udidAppIds.put(udid, appId);
						o.addProperty("status", "ok");
						o.add("payments", paymentsOf(d, appId));
					}
					break;
				}
				case "unregister": {
					String appId = r.p("appid");
					if (appId == null || !appId.equals(appIdOf(d, udid))) {
						o.addProperty("status", "error");
						o.addProperty("error", "Gerät ist nicht mit dieser App-ID verbunden");
					} else {
						udidAppIds.put(udid, "");
						o.addProperty("status", "ok");
					}
					break;
				}
				case "reset": {
					String appId = r.p("appid");
					if (appId == null || !appId.equals(appIdOf(d, udid))) {
						o.addProperty("status", "error");
						o.addProperty("error", "Gerät ist nicht mit dieser App-ID verbunden");
					} else {
						for (String other : devicesOf(d, appId)) {
							if (!other.equals(udid)) {
								udidAppIds.put(other, "");
								pendingResets.add(other);
							}
						}
						o.addProperty("status", "ok");
					}
					break;
				}
				default:
					throw new HttpError(404, "not found");
			}
		}
		json(r, o);
	}

	// ------------------------------------------------------------------ E14 logins and abo checks

	private void loginCheck(Req r, PlatformData d) throws IOException {
		JsonArray logins = PlatformData.arr(d.accounts, "logins");
		String action = r.p("action");
		JsonObject o = new JsonObject();
		JsonObject acc = null;
		String token = null;
		if ("login".equals(action)) {
			acc = find(logins, "username", r.p("username"));
			if (acc != null && !PlatformData.str(acc, "password", "").equals(r.params.get("password")))
				acc = null;
			if (acc != null) {
				String user = PlatformData.str(acc, "username", "");
				String t = hex(randomBytes(16));
				token = t + "__" + md5(t + user).substring(0, 16);
				synchronized (lock) {
					loginTokens.put(token, new String[]{user, r.p("udid") == null ? "" : r.p("udid")});
				}
			} else {
				o.addProperty("error", "Benutzername oder Passwort ist falsch.");
				o.addProperty("httpResponseCode", 401);
			}
		} else if ("abolist".equals(action)) {
			token = r.p("token");
			String[] t;
			synchronized (lock) {
				t = token == null ? null : loginTokens.get(token);
				if (t != null && r.p("udid") != null)
					t[1] = r.p("udid");
			}
			acc = t == null ? null : find(logins, "username", t[0]);
			if (acc == null) {
				o.addProperty("error", "Anmeldung abgelaufen.");
				o.addProperty("httpResponseCode", 401);
				token = null;
			}
		} else {
			o.addProperty("error", "unknown action");
			o.addProperty("httpResponseCode", 400);
		}
		if (acc != null) {
			String user = PlatformData.str(acc, "username", "");
			o.addProperty("status", "ok");
			o.addProperty("token", token);
			JsonObject u = new JsonObject();
			u.addProperty("ssoIdHash", md5("sso:" + user));
			u.addProperty("emailHash", md5(PlatformData.str(acc, "email", user).toLowerCase(Locale.ROOT)));
			u.addProperty("userNameHash", md5(user.toLowerCase(Locale.ROOT)));
			o.add("user", u);
			o.add("abos", PlatformData.arr(acc, "abos"));
		} else {
			o.addProperty("status", "error");
		}
		JsonArray a = new JsonArray();
		a.add(o);
		json(r, a);
	}

	/** The username a login token was handed out to, or null. */
	String loginUser(String token) {
		synchronized (lock) {
			String[] t = loginTokens.get(token);
			return t == null ? null : t[0];
		}
	}

	private void printCheck(Req r, PlatformData d, String list, String code, String secret) throws IOException {
		JsonObject acc = find(PlatformData.arr(d.accounts, list), list.equals("printAbos") ? "customerCode" : "code", code);
		if (acc != null && secret != null && !PlatformData.str(acc, "password", "").equalsIgnoreCase(secret))
			acc = null;
		if (acc != null && acc.has("validUntil") && PlatformData.parseDay(PlatformData.str(acc, "validUntil", "")) + 24L * 3600 * 1000 < System.currentTimeMillis())
			acc = null;
		JsonObject o = new JsonObject();
		if (acc != null) {
			o.addProperty("status", "ok");
			o.add("abos", PlatformData.arr(acc, "abos"));
			String udid = r.p("udid");
			if (udid != null) {
				synchronized (lock) {
					printLogins.computeIfAbsent(udid, k -> new HashSet<>()).add(list + ":" + code);
				}
			}
		} else {
			o.addProperty("status", "error");
			o.addProperty("error", list.equals("printAbos") ? "Kundennummer oder Name ist falsch." : "Der Code ist ungültig.");
			o.addProperty("httpResponseCode", 403);
		}
		JsonArray a = new JsonArray();
		a.add(o);
		json(r, a);
	}

	private void aboReport(Req r) throws IOException {
		String udid = r.p("udid");
		synchronized (lock) {
			if (udid != null)
				aboReports.put(udid + "/" + r.p("abotype"), new LinkedHashMap<>(r.params));
		}
		JsonObject o = new JsonObject();
		o.addProperty("status", "ok");
		json(r, o);
	}

	/** The last external-abo status the app reported for the device (form fields), or null. */
	public Map<String, String> lastAboReport(String udid, String abotype) {
		synchronized (lock) {
			return aboReports.get(udid + "/" + abotype);
		}
	}

	// ------------------------------------------------------------------ E21 payments

	/** The purchases that the data lists for the app id. */
	private static List<JsonObject> dataPurchases(PlatformData d, String appId) {
		List<JsonObject> out = new ArrayList<>();
		JsonElement e = d.appIds.get(appId);
		if (e != null) {
			for (JsonElement p : PlatformData.arr(e.getAsJsonObject(), "purchases")) {
				JsonObject po = p.getAsJsonObject().deepCopy();
				if (!po.has("subscriptionPeriod"))
					po.addProperty("subscriptionPeriod", periodOf(d, po));
				out.add(po);
			}
		}
		return out;
	}

	private List<JsonObject> allPurchases(PlatformData d, String appId) {
		List<JsonObject> out = dataPurchases(d, appId);
		synchronized (lock) {
			List<JsonObject> run = purchases.get(appId);
			if (run != null)
				out.addAll(run);
		}
		return out;
	}

	private static int periodOf(PlatformData d, JsonObject p) {
		String pid = PlatformData.str(p, "productId", "");
		PlatformData.Group g = d.group(PlatformData.num(p, "groupID", -1));
		JsonObject prod = g == null ? null : g.product(pid);
		if (prod != null)
			return PlatformData.num(prod, "subscriptionPeriod", 0);
		PlatformData.Issue i = d.issue(PlatformData.num(p, "issueID", -1));
		if (i != null && i.products.contains(pid))
			return 1;
		return PlatformData.num(p, "days", 0);
	}

	/** The purchases of the app id grouped as P4P lists them: [{groupID, issueID, product, purchases}]. */
	private JsonArray paymentsOf(PlatformData d, String appId) {
		Map<String, JsonObject> byKey = new LinkedHashMap<>();
		for (JsonObject p : allPurchases(d, appId)) {
			String key = PlatformData.num(p, "groupID", -1) + "/" + PlatformData.num(p, "issueID", -1) + "/" + PlatformData.str(p, "productId", "");
			JsonObject entry = byKey.get(key);
			if (entry == null) {
				entry = paymentEntry(p);
				byKey.put(key, entry);
			} else {
				entry.getAsJsonArray("purchases").add(purchaseItem(p));
			}
		}
		JsonArray a = new JsonArray();
		for (JsonObject e : byKey.values())
			a.add(e);
		return a;
	}

	private static JsonObject paymentEntry(JsonObject p) {
		JsonObject entry = new JsonObject();
		entry.addProperty("groupID", PlatformData.num(p, "groupID", -1));
		entry.addProperty("issueID", PlatformData.num(p, "issueID", -1));
		JsonObject prod = new JsonObject();
		prod.addProperty("productId", PlatformData.str(p, "productId", ""));
		prod.addProperty("subscriptionPeriod", PlatformData.num(p, "subscriptionPeriod", 0));
		entry.add("product", prod);
		JsonArray list = new JsonArray();
		list.add(purchaseItem(p));
		entry.add("purchases", list);
		return entry;
	}

	private static JsonObject purchaseItem(JsonObject p) {
		JsonObject o = new JsonObject();
		o.addProperty("date", PlatformData.str(p, "date", ""));
		o.addProperty("days", PlatformData.num(p, "days", 0));
		o.addProperty("sys", PlatformData.str(p, "sys", "android"));
		for (String k : new String[]{"orderId", "transactionId", "gpToken", "originalStoreProductId"})
			if (p.has(k))
				o.addProperty(k, PlatformData.str(p, k, ""));
		return o;
	}

	private void payments(Req r, PlatformData d, String op) throws Exception {
		String appId = appIdOf(d, r.p("udid"));
		JsonObject o = new JsonObject();
		if (appId == null) {
			o.addProperty("status", "error");
			o.addProperty("error", "Unbekanntes Gerät");
			json(r, o);
			return;
		}
		switch (op) {
			case "list":
				o.addProperty("status", "ok");
				o.add("payments", paymentsOf(d, appId));
				break;
			case "buy":
				buy(r, d, appId, o);
				break;
			case "probeabo": {
				PlatformData.Group g = groupParam(d, r.p("groupID"));
				String pid = r.p("productId");
				JsonObject prod = g == null || pid == null ? null : g.product(pid);
				boolean available = prod != null && pid.startsWith("probeAbo.") && PlatformData.num(prod, "available", 1) > 0
						&& g.probeAboDays() > 0 && !hadTrial(d, appId, g);
				o.addProperty("status", "ok");
				o.addProperty("available", available ? 1 : 0);
				break;
			}
			case "coupon":
				coupon(r, d, appId, o);
				break;
			default:
				throw new HttpError(404, "not found");
		}
		json(r, o);
	}

	private static PlatformData.Group groupParam(PlatformData d, String id) {
		try {
			return id == null ? null : d.group(Integer.parseInt(id));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private boolean hadTrial(PlatformData d, String appId, PlatformData.Group g) {
		for (JsonObject p : allPurchases(d, appId))
			if (PlatformData.num(p, "groupID", -1) == g.id && PlatformData.str(p, "productId", "").startsWith("probeAbo."))
				return true;
		return false;
	}

	private void buy(Req r, PlatformData d, String appId, JsonObject o) {
		String pid = r.p("productId");
		PlatformData.Group g = groupParam(d, r.p("groupID"));
		int issueId = parseInt(r.p("issueID"), -1);
		String date = r.p("date") != null ? r.p("date") : PlatformData.day(System.currentTimeMillis());
		int days = 0;
		String error = null;
		JsonObject existing = null;
		JsonObject prod = g == null || pid == null ? null : g.product(pid);
		PlatformData.Issue issue = d.issue(issueId);
		if (pid == null || g == null) {
			error = "Unbekanntes Produkt";
		} else if (prod != null && pid.startsWith("probeAbo.")) {
			days = g.probeAboDays();
			if (days <= 0 || PlatformData.num(prod, "available", 1) <= 0)
				error = "Probeabo nicht verfügbar";
			else if (hadTrial(d, appId, g))
				error = "Probeabo bereits genutzt";
		} else if (prod != null || (issue != null && issue.group.id == g.id && issue.products.contains(pid))) {
			// a store purchase: no store here confirms its receipt, so only a receipt that the data lists for the app id
			// counts, with the data's date and the product's period
			existing = receipt(d, appId, pid, r.p("orderId"), r.p("gpToken"));
			if (existing == null)
				error = r.p("gpToken", "orderId") == null ? "Kein Kaufbeleg" : "Kaufbeleg nicht bestätigt";
		} else {
			// a coupon confirms the purchase the coupon check recorded
			for (JsonObject p : allPurchases(d, appId))
				if (PlatformData.str(p, "productId", "").equalsIgnoreCase(pid) && "coupon".equals(PlatformData.str(p, "sys", "")))
					existing = p;
			if (existing == null)
				error = "Unbekanntes Produkt";
		}
		if (error != null) {
			o.addProperty("status", "error");
			o.addProperty("error", error);
			return;
		}
		if (existing == null) {
			// the trial
			JsonObject p = new JsonObject();
			p.addProperty("groupID", g.id);
			p.addProperty("issueID", issueId);
			p.addProperty("productId", pid);
			p.addProperty("subscriptionPeriod", 0);
			p.addProperty("date", date);
			p.addProperty("days", days);
			p.addProperty("sys", r.p("sys") != null ? r.p("sys") : "android");
			for (String k : new String[]{"orderId", "gpToken", "originalStoreProductId"})
				if (r.p(k) != null)
					p.addProperty(k, r.p(k));
			synchronized (lock) {
				p.addProperty("transactionId", "P4P-" + (++transactionCounter));
				purchases.computeIfAbsent(appId, k -> new ArrayList<>()).add(p);
			}
			existing = p;
		}
		o.addProperty("status", "ok");
		o.addProperty("transactionId", PlatformData.str(existing, "transactionId", ""));
		JsonArray a = new JsonArray();
		a.add(paymentEntry(existing));
		o.add("payments", a);
	}

	/** The purchase of the product that the data lists for the app id with this store receipt (order id or token), or null. */
	private static JsonObject receipt(PlatformData d, String appId, String pid, String orderId, String gpToken) {
		for (JsonObject p : dataPurchases(d, appId))
			if (pid.equalsIgnoreCase(PlatformData.str(p, "productId", ""))
					&& (orderId != null && orderId.equals(PlatformData.str(p, "orderId", null)) || gpToken != null && gpToken.equals(PlatformData.str(p, "gpToken", null))))
				return p;
		return null;
	}

	private void coupon(Req r, PlatformData d, String appId, JsonObject o) {
		String code = r.p("code");
		JsonObject c = null;
		for (JsonElement e : d.coupons)
			if (code != null && code.trim().equalsIgnoreCase(PlatformData.str(e.getAsJsonObject(), "code", "")))
				c = e.getAsJsonObject();
		long now = System.currentTimeMillis();
		String error = null;
		if (c == null)
			error = "NOT_EXISTS";
		else if (c.has("validFrom") && PlatformData.parseDay(PlatformData.str(c, "validFrom", "")) > now)
			error = "NOT_VALID_YET";
		else if (c.has("validUntil") && PlatformData.parseDay(PlatformData.str(c, "validUntil", "")) + 24L * 3600 * 1000 < now)
			error = "NOT_EXISTS";
		else if (c.has("apps") && !contains(c.getAsJsonArray("apps"), d.applicationId()))
			error = "NOT_VALID_FOR_APP";
		else if (d.group(PlatformData.num(c, "groupId", -1)) == null)
			error = "NOT_VALID_FOR_APP";
		if (error != null) {
			o.addProperty("status", "error");
			o.addProperty("error", error);
			return;
		}
		String pid = PlatformData.str(c, "productId", "COUPON-" + PlatformData.str(c, "code", "").toUpperCase(Locale.ROOT));
		boolean have = false;
		for (JsonObject p : allPurchases(d, appId))
			if (PlatformData.str(p, "productId", "").equalsIgnoreCase(pid))
				have = true;
		if (!have) {
			int days = PlatformData.num(c, "days", 30);
			JsonObject p = new JsonObject();
			p.addProperty("groupID", PlatformData.num(c, "groupId", -1));
			p.addProperty("issueID", -1);
			p.addProperty("productId", pid);
			p.addProperty("subscriptionPeriod", days);
			p.addProperty("date", PlatformData.str(c, "since", PlatformData.day(now)));
			p.addProperty("days", days);
			p.addProperty("sys", "coupon");
			p.addProperty("orderId", PlatformData.str(c, "code", ""));
			synchronized (lock) {
				p.addProperty("transactionId", "P4P-" + (++transactionCounter));
				purchases.computeIfAbsent(appId, k -> new ArrayList<>()).add(p);
			}
		}
		o.addProperty("status", "ok");
		o.addProperty("productId", pid);
	}

	// ------------------------------------------------------------------ E13 push, E12/E11 p4plife

	private void push(Req r) throws IOException {
		String op = r.p("opcode");
		String udid = r.p("udid");
		JsonObject o = new JsonObject();
		synchronized (lock) {
			if ("register".equals(op) && r.p("token") != null && udid != null) {
				pushTokens.put(udid, r.p("token"));
				o.addProperty("errorCode", "OK");
			} else if ("getpushstate".equals(op) && udid != null) {
				Boolean s = pushStates.get(udid);
				o.addProperty("errorCode", "OK");
				o.addProperty("state", Boolean.toString(s == null || s));
			} else if (("setpushstateon".equals(op) || "setpushstateoff".equals(op)) && udid != null) {
				pushStates.put(udid, op.equals("setpushstateon"));
				o.addProperty("errorCode", "OK");
			} else {
				o.addProperty("errorCode", "ERROR");
				o.addProperty("error", "unknown opcode or device");
			}
		}
		json(r, o);
	}

	private void pushChannels(Req r, PlatformData d) throws Exception {
		String udid = r.p("udid");
		if (udid == null)
			throw new HttpError(400, "udid missing");
		JsonElement ch = d.optJson(new File(dataDir, "push-channels.json"));
		JsonArray all = ch != null && ch.isJsonArray() ? ch.getAsJsonArray() : new JsonArray();
		String op = r.p("opcode");
		synchronized (lock) {
			Set<String> subs = pushChannels.computeIfAbsent(udid, k -> new HashSet<>());
			if (op != null) {
				List<String> ids = new ArrayList<>();
				for (String s : (r.p("channel") == null ? "" : r.p("channel")).split(","))
					if (!s.isEmpty() && find(all, "id", s) != null)
						ids.add(s);
				if (op.equals("unsubscribe"))
					subs.removeAll(ids);
				else if (op.equals("subscribe"))
					subs.addAll(ids);
				else if (op.equals("bulksubscribe")) {
					// the whole set: a channel it leaves out is switched off
					subs.clear();
					subs.addAll(ids);
				}
				JsonObject o = new JsonObject();
				o.addProperty("errorCode", "OK");
				json(r, o);
				return;
			}
			JsonArray out = new JsonArray();
			for (JsonElement e : all) {
				JsonObject c = e.getAsJsonObject();
				JsonObject x = new JsonObject();
				x.addProperty("id", PlatformData.str(c, "id", ""));
				x.addProperty("name", PlatformData.str(c, "name", ""));
				x.addProperty("subscribed", subs.contains(PlatformData.str(c, "id", "")));
				out.add(x);
			}
			json(r, out);
		}
	}

	private void lifeChannels(Req r, PlatformData d) throws Exception {
		String udid = r.p("udid");
		JsonObject o = new JsonObject();
		if (udid == null) {
			o.addProperty("status", "ERROR");
			o.addProperty("error", "udid missing");
			json(r, o);
			return;
		}
		synchronized (lock) {
			if (r.method.equals("POST") && r.p("channels") != null) {
				JsonObject ch = com.google.gson.JsonParser.parseString(r.p("channels")).getAsJsonObject();
				lifeInapp.put(udid, PlatformData.num(ch, "inapp", 0));
			}
			Integer v = lifeInapp.get(udid);
			o.addProperty("status", "OK");
			o.addProperty("inapp", v != null ? v : Integer.parseInt(d.prop("trackingDefault", "0")));
		}
		o.addProperty("application_id", d.applicationId());
		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
		o.addProperty("currentDate", f.format(new Date()));
		json(r, o);
	}

	private void inAppMsgs(Req r, PlatformData d, String op) throws Exception {
		String udid = r.p("udid");
		JsonObject o = new JsonObject();
		JsonArray a = new JsonArray();
		a.add(o);
		if (udid == null) {
			o.addProperty("status", "error");
			o.addProperty("error", "udid missing");
			json(r, a);
			return;
		}
		synchronized (lock) {
			Set<String> done = confirmedMsgs.computeIfAbsent(udid, k -> new HashSet<>());
			if (op.equals("confirm")) {
				if (r.p("msgId") != null)
					done.add(r.p("msgId"));
				o.addProperty("status", "ok");
			} else if (op.equals("get")) {
				JsonArray msgs = new JsonArray();
				for (JsonElement e : optArrayWithBase(d, "inappmsgs.json"))
					if (!done.contains(PlatformData.str(e.getAsJsonObject(), "id", "")))
						msgs.add(e);
				o.addProperty("status", "ok");
				o.add("messages", msgs);
			} else {
				throw new HttpError(404, "not found");
			}
		}
		json(r, a);
	}

	// ------------------------------------------------------------------ helpers

	private static int parseInt(String s, int def) {
		try {
			return s == null ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x & 0xFF));
		return s.toString();
	}

	static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
