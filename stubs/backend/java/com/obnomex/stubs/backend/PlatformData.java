/*
 * Stand-in for the publisher's P4P platform (no real service): reads the stand-in's data folder
 * (titles with their issues, accounts, app ids with purchases, coupons, web pages). The folder is
 * read again for every request, so a changed file changes the next answer.
 *
 * The data is written for one day, "dataDay" in platform.properties. Every date in its JSON files
 * ("2026-12-12", also inside "2026-12-12 06:00:00" or a product id "faz.single.2026_12_12") is read
 * moved by the whole weeks from that day to the day the server runs, so the data keeps its age and
 * its weekdays on any day.
 *
 * Layout (all UTF-8):
 *   platform.properties   application id, company id, min app version, switches and extra parameters
 *   groups/*.json         one title (group) each, with its products and issues
 *   accounts.json         logins, print subscribers, print codes, auto-login devices
 *   appids.json           known app ids with their devices and purchases
 *   coupons.json          coupon codes
 *   adverts.json, bundles.json, push-channels.json   optional arrays
 *   html/<name>.html      impressum, faq, termsOfUse, privacy, generalTerms
 *   hello/<Type>-<lang>.html   hello messages (Type: Normal, Update, EOL)
 *   avtemplate/           the article view's HTML template (index.html), served as a zip
 *   audio.json            read-aloud lists of issues and podcast episodes (AudioService)
 */
package com.obnomex.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PlatformData {

	static final TimeZone GMT = TimeZone.getTimeZone("GMT");
	static final long DAY = 24L * 3600 * 1000;
	/** A date in the data's texts: yyyy-MM-dd, or yyyy_MM_dd in product ids. */
	private static final Pattern DATE = Pattern.compile("(?<!\\d)(\\d{4})([-_])(\\d\\d)\\2(\\d\\d)(?!\\d)");

	final File dir;
	final Properties props = new Properties();
	final List<Group> groups = new ArrayList<>();
	final JsonObject accounts;
	final JsonObject appIds;
	final JsonArray coupons;
	/** Newest modification time of the group files (ms). */
	long groupsModified;
	/** Root URL of the server answering with this data, for URLs inside the files it builds. */
	String baseUrl = "";
	/** Days that the data's dates move: the whole weeks from "dataDay" to today (GMT days). */
	final long shiftDays;

	PlatformData(File dir, long today) throws IOException {
		this.dir = dir;
		File pf = new File(dir, "platform.properties");
		if (pf.isFile()) {
			try (Reader r = new InputStreamReader(new FileInputStream(pf), StandardCharsets.UTF_8)) {
				props.load(r);
			}
		}
		String written = prop("dataDay", "");
		shiftDays = written.isEmpty() ? 0 : Math.floorDiv(Math.floorDiv(today, DAY) - parseDay(written) / DAY, 7) * 7;
		File[] groupFiles = new File(dir, "groups").listFiles((d, n) -> n.endsWith(".json"));
		if (groupFiles != null) {
			Arrays.sort(groupFiles);
			for (File f : groupFiles) {
				groups.add(new Group(readJson(f).getAsJsonObject(), f.lastModified()));
				groupsModified = Math.max(groupsModified, f.lastModified());
			}
		}
		Collections.sort(groups, (a, b) -> a.order != b.order ? Integer.compare(a.order, b.order) : Integer.compare(a.id, b.id));
		for (Group g : groups)
			g.data = this;
		accounts = optObject(new File(dir, "accounts.json"));
		appIds = optObject(new File(dir, "appids.json"));
		JsonElement c = optJson(new File(dir, "coupons.json"));
		coupons = c != null && c.isJsonArray() ? c.getAsJsonArray() : new JsonArray();
	}

	String prop(String key, String def) {
		return props.getProperty(key, def).trim();
	}

	String applicationId() {
		return prop("applicationId", "com.obnomex.faz");
	}

	int companyId() {
		return Integer.parseInt(prop("companyId", "1"));
	}

	Group group(int id) {
		for (Group g : groups)
			if (g.id == id)
				return g;
		return null;
	}

	Issue issue(int id) {
		for (Group g : groups)
			for (Issue i : g.issues)
				if (i.id == id)
					return i;
		return null;
	}

	// ------------------------------------------------------------------ files

	/** The JSON file with its dates moved by shiftDays. */
	JsonElement readJson(File f) throws IOException {
		try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
			return shifted(JsonParser.parseReader(r));
		}
	}

	JsonElement optJson(File f) throws IOException {
		return f.isFile() ? readJson(f) : null;
	}

	JsonObject optObject(File f) throws IOException {
		JsonElement e = optJson(f);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
	}

	static String str(JsonObject o, String key, String def) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? def : e.getAsString();
	}

	static int num(JsonObject o, String key, int def) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? def : e.getAsInt();
	}

	static boolean bool(JsonObject o, String key, boolean def) {
		JsonElement e = o == null ? null : o.get(key);
		if (e == null || e.isJsonNull())
			return def;
		if (e.getAsJsonPrimitive().isBoolean())
			return e.getAsBoolean();
		String s = e.getAsString();
		return s.equals("1") || s.equalsIgnoreCase("true");
	}

	static JsonArray arr(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}

	// ------------------------------------------------------------------ dates

	private JsonElement shifted(JsonElement e) {
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString())
			return new JsonPrimitive(shifted(e.getAsString()));
		if (e.isJsonArray())
			for (int k = 0; k < e.getAsJsonArray().size(); k++)
				e.getAsJsonArray().set(k, shifted(e.getAsJsonArray().get(k)));
		if (e.isJsonObject())
			for (String k : new ArrayList<>(e.getAsJsonObject().keySet()))
				e.getAsJsonObject().add(k, shifted(e.getAsJsonObject().get(k)));
		return e;
	}

	/** The text with each date in it moved by shiftDays (its separator kept). */
	String shifted(String s) {
		Matcher m = DATE.matcher(s);
		if (shiftDays == 0 || !m.find())
			return s;
		StringBuilder b = new StringBuilder();
		do {
			String day = day(parseDay(m.group(1) + "-" + m.group(3) + "-" + m.group(4)) + shiftDays * DAY);
			m.appendReplacement(b, day.replace("-", m.group(2)));
		} while (m.find());
		m.appendTail(b);
		return b.toString();
	}

	static SimpleDateFormat fmt(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(GMT);
		return f;
	}

	static String sql(long millis) {
		return fmt("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	static String day(long millis) {
		return fmt("yyyy-MM-dd").format(new Date(millis));
	}

	static long parseDay(String s) {
		try {
			return fmt("yyyy-MM-dd").parse(s).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("bad date " + s);
		}
	}

	static long parseDateOrSql(String s) {
		try {
			return s.length() > 10 ? fmt("yyyy-MM-dd HH:mm:ss").parse(s).getTime() : parseDay(s);
		} catch (ParseException e) {
			throw new IllegalArgumentException("bad date " + s);
		}
	}

	// ------------------------------------------------------------------ model

	/** A title (P4P "pdf place") with its products and issues, newest issue first. */
	static final class Group {
		final JsonObject json;
		final int id;
		final String name;
		final int order;
		final long modified;
		final List<Issue> issues = new ArrayList<>();
		PlatformData data;

		Group(JsonObject json, long modified) {
			this.json = json;
			this.id = json.get("groupId").getAsInt();
			this.name = str(json, "groupName", "Titel " + id);
			this.order = num(json, "order", 0);
			this.modified = modified;
			for (JsonElement e : arr(json, "issues"))
				issues.add(new Issue(this, e.getAsJsonObject()));
			issues.sort((a, b) -> a.releaseMillis != b.releaseMillis ? Long.compare(b.releaseMillis, a.releaseMillis) : Integer.compare(b.id, a.id));
		}

		JsonObject properties() {
			JsonElement e = json.get("groupProperties");
			return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
		}

		/** "externalId" group property: the id login/print abos name in "pdfplaceId"; -1 if none. */
		int externalId() {
			try {
				return Integer.parseInt(str(properties(), "externalId", "-1"));
			} catch (NumberFormatException e) {
				return -1;
			}
		}

		int pagesReview() {
			try {
				return Integer.parseInt(str(properties(), "pagesreview", "0"));
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		int probeAboDays() {
			try {
				return Integer.parseInt(str(properties(), "probeaboDays", "0"));
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		String shortName() {
			return str(json, "shortname", name);
		}

		int color() {
			String c = str(json, "color", null);
			if (c != null && c.startsWith("#"))
				return Integer.parseInt(c.substring(1), 16);
			return 0x204080 ^ (id * 0x3F1D & 0x7F7F7F);
		}

		/** The group's product with this id, or null. */
		JsonObject product(String productId) {
			for (JsonElement e : arr(json, "products")) {
				JsonObject p = e.getAsJsonObject();
				if (str(p, "productId", "").equalsIgnoreCase(productId))
					return p;
			}
			return null;
		}

		Issue issueByDate(long millis) {
			for (Issue i : issues)
				if (i.releaseMillis <= millis && millis < i.releaseMillis + 24L * 3600 * 1000)
					return i;
			return null;
		}
	}

	static final class Article {
		final String headline, teaser, kicker, author;
		final List<String> text = new ArrayList<>();
		/** Picture gallery of the article: [description, credit] per picture. */
		final List<String[]> gallery = new ArrayList<>();
		/** Episode id of the podcast the article links to, 0 for none. */
		int podcast;

		Article(JsonObject o) {
			headline = str(o, "headline", "");
			podcast = num(o, "podcast", 0);
			teaser = str(o, "teaser", "");
			kicker = str(o, "kicker", "");
			author = str(o, "author", "");
			for (JsonElement e : arr(o, "text"))
				text.add(e.getAsString());
			for (JsonElement e : arr(o, "gallery"))
				gallery.add(new String[]{str(e.getAsJsonObject(), "description", ""), str(e.getAsJsonObject(), "credit", "")});
		}

		Article(String headline) {
			this.headline = headline;
			teaser = "";
			kicker = "";
			author = "";
		}
	}

	static final class Page {
		final String title;
		final List<Article> articles = new ArrayList<>();

		Page(JsonElement e) {
			if (e.isJsonPrimitive()) {
				title = e.getAsString();
				articles.add(new Article(title));
			} else {
				JsonObject o = e.getAsJsonObject();
				title = str(o, "title", "");
				for (JsonElement a : arr(o, "articles"))
					articles.add(new Article(a.getAsJsonObject()));
			}
		}
	}

	static final class Issue {
		final Group group;
		final JsonObject json;
		final int id;
		final String name;
		final String filetype;
		final boolean pageByPage;
		final long releaseMillis;
		final long updateMillis;
		final List<Page> pages = new ArrayList<>();
		final List<String> products = new ArrayList<>();

		Issue(Group group, JsonObject o) {
			this.group = group;
			this.json = o;
			id = o.get("id").getAsInt();
			releaseMillis = parseDay(str(o, "date", null));
			name = str(o, "name", group.name + " " + fmt("dd.MM.yyyy").format(new Date(releaseMillis)));
			filetype = str(o, "filetype", str(group.json, "filetype", "pdf"));
			pageByPage = bool(o, "pageByPage", false);
			String upd = str(o, "updated", null);
			// without an explicit date the issue counts as changed whenever its title file changed
			updateMillis = upd != null ? parseDateOrSql(upd) : Math.max(releaseMillis, group.modified / 1000 * 1000);
			for (JsonElement e : arr(o, "pages"))
				pages.add(new Page(e));
			if (pages.isEmpty())
				throw new IllegalArgumentException("issue " + id + " has no pages");
			for (JsonElement e : arr(o, "products"))
				products.add(e.getAsString());
		}

		boolean isHtml() {
			return filetype.equals("html");
		}

		int pageCount() {
			return pages.size();
		}

		/** Zip file name, e.g. "faz_20261212_100101.zip". */
		String zipName() {
			return group.shortName().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "") + "_"
					+ fmt("yyyyMMdd").format(new Date(releaseMillis)) + "_" + id + ".zip";
		}

		String isoDate() {
			return day(releaseMillis);
		}

		String displayDate() {
			return fmt("dd.MM.yyyy").format(new Date(releaseMillis));
		}

		int dayOfMonth() {
			Calendar c = Calendar.getInstance(GMT);
			c.setTimeInMillis(releaseMillis);
			return c.get(Calendar.DAY_OF_MONTH);
		}

		/** Day of week of the release, "monday".."sunday". */
		String weekday() {
			SimpleDateFormat f = new SimpleDateFormat("EEEE", Locale.ENGLISH);
			f.setTimeZone(GMT);
			return f.format(new Date(releaseMillis)).toLowerCase(Locale.ROOT);
		}
	}
}
