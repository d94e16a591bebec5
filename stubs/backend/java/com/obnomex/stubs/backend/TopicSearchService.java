/*
 * Stand-in for the publisher's topic search service (no real service): the search over the
 * articles of the data folder's issues, the topics an app id follows (topic monitor) with their
 * new-article counts and push subscriptions, the topic suggestions and the bookmark list, under
 * the app data parameter "GSBaseURL" (= base URL + PATH, see platform.properties). Articles are
 * those IssueFiles builds into the issues (ids issue-page-index); every answer is computed from
 * the data folder, the topics and subscriptions of each app id live in this object.
 */
package com.obnomex.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class TopicSearchService {

	/** Path below the server's base URL (the app data parameter GSBaseURL points here). */
	static final String PATH = "/gs";

	/** app id -> followed topics (folders), in the order they were added. */
	private final Map<String, List<JsonObject>> topics = new HashMap<>();
	/** folder id -> ids of the articles counted as read for it (all hits at its creation or last reset). */
	private final Map<String, Set<String>> seen = new HashMap<>();
	/** app id -> folder ids with a push subscription. */
	private final Map<String, Set<String>> pushes = new HashMap<>();
	private int folderCounter;

	/** One article of an issue, as IssueFiles builds it. */
	private static final class Doc {
		final PlatformData.Group group;
		final PlatformData.Issue issue;
		final PlatformData.Page page;
		final PlatformData.Article article;
		final String id;

		Doc(PlatformData.Issue issue, int page, int idx) {
			this.group = issue.group;
			this.issue = issue;
			this.page = issue.pages.get(page - 1);
			this.article = this.page.articles.get(idx - 1);
			this.id = IssueFiles.articleId(issue, page, idx);
		}

		String text() {
			return String.join(" ", article.headline, article.teaser, article.kicker, article.author, String.join(" ", article.text))
					.toLowerCase(Locale.ROOT);
		}
	}

	void handle(HttpExchange ex, String sub, Map<String, String> p, PlatformData d) throws IOException {
		String appId = p.get("appId");
		JsonElement answer;
		synchronized (this) {
			switch (sub) {
				case "/search":
					answer = search(d, appId, p);
					break;
				case "/search/count":
					answer = counts(d, appId, p);
					break;
				case "/search/reset":
					Set<String> s = seen.get(p.get("folderId"));
					JsonObject f = folder(appId, p.get("folderId"));
					if (s != null && f != null)
						s.addAll(ids(hits(d, f.get("phrase").getAsString(), null)));
					answer = counts(d, appId, p);
					break;
				case "/tm/newarticlesnum":
					int sum = 0;
					for (JsonElement c : counts(d, appId, p).getAsJsonArray("data"))
						sum += c.getAsJsonObject().get("count").getAsInt();
					JsonObject n = new JsonObject();
					n.addProperty("numFound", sum);
					answer = n;
					break;
				case "/tm/list":
					answer = folders(appId);
					break;
				case "/tm/add":
					addTopic(d, appId, p.get("ssoId"), p.get("phrase"));
					answer = folders(appId);
					break;
				case "/tm/delete":
					List<JsonObject> list = topics.get(appId);
					if (list != null)
						list.removeIf(o -> o.get("id").getAsString().equals(p.get("folderId")));
					if (pushes.containsKey(appId))
						pushes.get(appId).remove(p.get("folderId"));
					answer = folders(appId);
					break;
				case "/tm/merge":
					// the topics stay with the app id: the merged list is the app id's list
					answer = result(new ArrayList<>(), p, folders(appId), false, 1, 20, null);
					break;
				case "/predefinedtopic":
					answer = suggestions(d);
					break;
				case "/bookmarks":
					answer = bookmarks(d, p);
					break;
				case "/push_subscriptions/list": {
					JsonObject o = status("OK");
					JsonObject data = new JsonObject();
					JsonArray ids = new JsonArray();
					for (String id : pushes.getOrDefault(appId, new HashSet<>()))
						ids.add(id);
					data.add("folders", ids);
					o.add("data", data);
					answer = o;
					break;
				}
				case "/push_subscriptions/add":
				case "/push_subscriptions/delete":
					if (folder(appId, p.get("folderId")) == null && sub.endsWith("/add")) {
						answer = status("ERROR");
					} else {
						Set<String> ids = pushes.computeIfAbsent(appId, k -> new LinkedHashSet<>());
						if (sub.endsWith("/add"))
							ids.add(p.get("folderId"));
						else
							ids.remove(p.get("folderId"));
						answer = status("OK");
					}
					break;
				default:
					answer = null;
			}
		}
		byte[] body = answer == null ? ("404 not found: " + PATH + sub + "\n").getBytes(StandardCharsets.UTF_8)
				: answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", answer == null ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
		ex.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	// ------------------------------------------------------------------ search

	/** All articles of the data, newest issue first, then in page and article order. */
	private static List<Doc> allDocs(PlatformData d) {
		List<Doc> docs = new ArrayList<>();
		List<PlatformData.Issue> issues = new ArrayList<>();
		for (PlatformData.Group g : d.groups)
			issues.addAll(g.issues);
		issues.sort((a, b) -> a.releaseMillis != b.releaseMillis ? Long.compare(b.releaseMillis, a.releaseMillis) : Integer.compare(b.id, a.id));
		for (PlatformData.Issue i : issues)
			for (int n = 1; n <= i.pageCount(); n++)
				for (int a = 1; a <= i.pages.get(n - 1).articles.size(); a++)
					docs.add(new Doc(i, n, a));
		return docs;
	}

	/**
	 * The articles that match the phrase: every word of its text part in the article's text, and
	 * for an author topic (search parameters "authors_ids" in brackets) the author's id; then the
	 * form's filters, when given.
	 */
	private static List<Doc> hits(PlatformData d, String phrase, Map<String, String> filters) {
		String text = phrase == null ? "" : phrase;
		String authorId = null;
		int open = text.indexOf('['), close = text.lastIndexOf(']');
		if (open >= 0 && close > open) {
			try {
				for (JsonElement e : JsonParser.parseString(text.substring(open, close + 1)).getAsJsonArray()) {
					JsonObject o = e.getAsJsonObject();
					if ("authors_ids".equalsIgnoreCase(PlatformData.str(o, "field_name", "")))
						authorId = PlatformData.str(o, "author_id", null);
				}
				text = text.substring(0, open) + text.substring(close + 1);
			} catch (RuntimeException e) {
				// not a parameter list: searched as text
			}
		}
		List<String> words = new ArrayList<>();
		for (String w : text.toLowerCase(Locale.ROOT).split("\\s+"))
			if (!w.isEmpty())
				words.add(w);
		List<Doc> res = new ArrayList<>();
		if (words.isEmpty() && authorId == null)
			return res;
		for (Doc doc : allDocs(d)) {
			if (authorId != null) {
				if (doc.article.author.isEmpty() || !authorId.equals(authorId(doc.article.author)))
					continue;
			} else {
				String t = doc.text();
				boolean all = true;
				for (String w : words)
					all &= t.contains(w);
				if (!all)
					continue;
			}
			if (filters == null || passes(doc.issue, filters))
				res.add(doc);
		}
		return res;
	}

	/** The author id that content.xml gives the author. */
	static String authorId(String author) {
		return Integer.toString(Math.abs(author.hashCode()));
	}

	/** The filters the search form sends: titles, content type, dates, only bought / only downloaded issues. */
	private static boolean passes(PlatformData.Issue i, Map<String, String> f) {
		Set<String> groups = idList(f.get("pdfPlacesIds"));
		if (groups.isEmpty() && f.get("range") != null) {
			try {
				for (JsonElement e : JsonParser.parseString(f.get("range")).getAsJsonArray())
					groups.addAll(e.getAsJsonObject().keySet());
			} catch (RuntimeException e) {
				// no ranges
			}
		}
		if (!groups.isEmpty() && !groups.contains(Integer.toString(i.group.id)))
			return false;
		String type = f.get("docType");
		if (type != null && !type.isEmpty() && !type.equalsIgnoreCase(i.filetype))
			return false;
		String day = i.isoDate();
		if (f.get("dateStart") != null && day.compareTo(f.get("dateStart")) < 0)
			return false;
		if (f.get("dateEnd") != null && day.compareTo(f.get("dateEnd")) > 0)
			return false;
		if ("true".equals(f.get("onlyBought")) && !idList(f.get("boughtDocumentsIds")).contains(Integer.toString(i.id)))
			return false;
		return !"true".equals(f.get("onlyDownloaded")) || idList(f.get("downloadedDocumentsIds")).contains(Integer.toString(i.id));
	}

	private static Set<String> idList(String s) {
		Set<String> ids = new HashSet<>();
		if (s != null)
			for (String x : s.split(","))
				if (!x.trim().isEmpty())
					ids.add(x.trim());
		return ids;
	}

	private static Set<String> ids(List<Doc> docs) {
		Set<String> ids = new HashSet<>();
		for (Doc doc : docs)
			ids.add(doc.id);
		return ids;
	}

	private JsonObject search(PlatformData d, String appId, Map<String, String> p) {
		List<Doc> docs = hits(d, p.get("phrase"), p);
		boolean second = false;
		// the form allows a second search: without its filters, when they leave nothing
		if (docs.isEmpty() && "true".equals(p.get("secondSearch"))) {
			docs = hits(d, p.get("phrase"), null);
			second = !docs.isEmpty();
		}
		return result(docs, p, folders(appId), second, num(p.get("pageNum"), 1), num(p.get("numItemsPerPage"), 20), null);
	}

	/** A search answer: the page of docs, a highlighting entry for each, the filters sent, the topics. */
	private static JsonObject result(List<Doc> docs, Map<String, String> p, JsonArray folders, boolean second, int page, int perPage,
									 List<String> bookmarkIds) {
		int from = Math.max(0, (page - 1) * perPage);
		JsonArray list = new JsonArray();
		JsonObject highlighting = new JsonObject();
		SimpleDateFormat df = PlatformData.fmt("yyyy-MM-dd'T'hh:mm:ss'Z'");
		String[] words = words(p.get("phrase"));
		for (int k = from; k < Math.min(docs.size(), from + perPage); k++) {
			Doc doc = docs.get(k);
			String gsId = bookmarkIds == null ? doc.id : "bm-" + bookmarkIds.get(k);
			JsonObject o = new JsonObject();
			o.addProperty("id", gsId);
			o.addProperty("document_id", doc.issue.id);
			o.addProperty("pdf_place_id", doc.group.id);
			o.addProperty("release_date", df.format(new Date(doc.issue.releaseMillis)));
			o.addProperty("article_id", doc.id);
			if (bookmarkIds != null)
				o.addProperty("bookmarkId", bookmarkIds.get(k));
			o.addProperty("section_id", doc.page.title);
			o.addProperty("mainCategory", doc.page.title);
			o.addProperty("rubrik", doc.page.title);
			o.addProperty("title", doc.article.headline);
			o.addProperty("author", doc.article.author);
			list.add(o);
			JsonObject h = new JsonObject();
			h.add("title_highlight", one(mark(doc.article.headline, words)));
			h.add("subtitle_highlight", one(mark(doc.article.teaser, words)));
			String body = doc.article.text.isEmpty() ? "" : doc.article.text.get(0);
			for (String para : doc.article.text)
				if (!mark(para, words).equals(IssueFiles.xml(para))) {
					body = para;
					break;
				}
			h.add("body_highlight", one(mark(body, words)));
			highlighting.add(gsId, h);
		}
		JsonObject response = new JsonObject();
		response.add("docs", list);
		response.addProperty("numFound", docs.size());
		response.addProperty("start", from);
		JsonObject filters = new JsonObject();
		for (String k : Arrays.asList("onlyBought", "onlyDownloaded"))
			if (p.get(k) != null)
				filters.addProperty(k, Boolean.parseBoolean(p.get(k)));
		for (String k : Arrays.asList("docType", "dateStart", "dateEnd", "pdfPlacesIds"))
			if (p.get(k) != null)
				filters.addProperty(k, p.get(k));
		JsonObject o = new JsonObject();
		o.add("response", response);
		o.add("highlighting", highlighting);
		o.add("filters", filters);
		if (folders != null)
			o.add("folders", folders);
		o.addProperty("secondSearch", second);
		return o;
	}

	private static String[] words(String phrase) {
		if (phrase == null)
			return new String[0];
		int open = phrase.indexOf('[');
		String t = (open >= 0 ? phrase.substring(0, open) : phrase).trim().toLowerCase(Locale.ROOT);
		return t.isEmpty() ? new String[0] : t.split("\\s+");
	}

	/** The text as HTML with each occurrence of a word in &lt;em&gt;. */
	private static String mark(String s, String[] words) {
		StringBuilder b = new StringBuilder();
		String low = s.toLowerCase(Locale.ROOT);
		int k = 0;
		while (k < s.length()) {
			int len = 0;
			for (String w : words)
				if (low.startsWith(w, k))
					len = Math.max(len, w.length());
			if (len > 0) {
				b.append("<em>").append(IssueFiles.xml(s.substring(k, k + len))).append("</em>");
				k += len;
			} else {
				b.append(IssueFiles.xml(s.substring(k, k + 1)));
				k++;
			}
		}
		return b.toString();
	}

	private static JsonArray one(String s) {
		JsonArray a = new JsonArray();
		a.add(s);
		return a;
	}

	private static int num(String s, int def) {
		try {
			return Math.max(1, Integer.parseInt(s));
		} catch (RuntimeException e) {
			return def;
		}
	}

	private static JsonObject status(String s) {
		JsonObject o = new JsonObject();
		o.addProperty("status", s);
		return o;
	}

	// ------------------------------------------------------------------ topics

	private JsonArray folders(String appId) {
		JsonArray a = new JsonArray();
		for (JsonObject f : topics.getOrDefault(appId, new ArrayList<>()))
			a.add(f.deepCopy());
		return a;
	}

	private JsonObject folder(String appId, String folderId) {
		for (JsonObject f : topics.getOrDefault(appId, new ArrayList<>()))
			if (f.get("id").getAsString().equals(folderId))
				return f;
		return null;
	}

	private void addTopic(PlatformData d, String appId, String ssoId, String phrase) {
		if (appId == null || phrase == null || phrase.trim().isEmpty())
			return;
		List<JsonObject> list = topics.computeIfAbsent(appId, k -> new ArrayList<>());
		for (JsonObject f : list)
			if (f.get("phrase").getAsString().equalsIgnoreCase(phrase) || f.get("cleanPhrase").getAsString().equalsIgnoreCase(phrase))
				return;
		String id = "tm-" + (++folderCounter);
		JsonObject f = topicFolder(id, phrase, System.currentTimeMillis());
		f.addProperty("appId", appId);
		if (ssoId != null)
			f.addProperty("ssoId", ssoId);
		else
			f.add("ssoId", JsonNull.INSTANCE);
		list.add(f);
		// what the topic finds now counts as read
		seen.put(id, ids(hits(d, phrase, null)));
	}

	private static JsonObject topicFolder(String id, String phrase, long created) {
		int open = phrase.indexOf('[');
		String clean = (open > 0 ? phrase.substring(0, open) : phrase).trim();
		JsonObject f = new JsonObject();
		f.addProperty("id", id);
		f.addProperty("phrase", phrase);
		f.addProperty("cleanPhrase", clean);
		f.addProperty("title", clean);
		f.addProperty("active", true);
		f.addProperty("created", created);
		return f;
	}

	/** Per topic of the app id: its hits (with the form's filters) not yet counted as read. */
	private JsonObject counts(PlatformData d, String appId, Map<String, String> p) {
		JsonArray data = new JsonArray();
		for (JsonObject f : topics.getOrDefault(appId, new ArrayList<>())) {
			String id = f.get("id").getAsString();
			Set<String> fresh = ids(hits(d, f.get("phrase").getAsString(), p));
			fresh.removeAll(seen.getOrDefault(id, new HashSet<>()));
			JsonObject c = new JsonObject();
			c.addProperty("folderId", id);
			c.addProperty("count", fresh.size());
			data.add(c);
		}
		JsonObject o = new JsonObject();
		o.add("data", data);
		return o;
	}

	/** Suggested topics: the authors of the articles (author topics) and the page titles. */
	private static JsonArray suggestions(PlatformData d) {
		String template = d.prop("setting.authorPhrase", "%2$s");
		Set<String> authors = new LinkedHashSet<>(), sections = new LinkedHashSet<>();
		for (Doc doc : allDocs(d)) {
			if (!doc.article.author.isEmpty())
				authors.add(doc.article.author);
			sections.add(doc.page.title);
		}
		JsonArray a = new JsonArray();
		for (String author : authors) {
			JsonObject f = topicFolder("author-" + authorId(author), String.format(template, authorId(author), author), 0);
			f.addProperty("cleanPhrase", author);
			f.addProperty("title", author);
			a.add(f);
		}
		for (String s : sections)
			a.add(topicFolder("section-" + Math.abs(s.hashCode()), s, 0));
		return a;
	}

	// ------------------------------------------------------------------ bookmarks

	/** The sent bookmarks' articles (a page bookmark without article: its issue's first article), newest bookmark first. */
	private static JsonObject bookmarks(PlatformData d, Map<String, String> p) {
		List<JsonObject> sent = new ArrayList<>();
		try {
			for (JsonElement e : JsonParser.parseString(p.getOrDefault("bookmarks", "[]")).getAsJsonArray())
				sent.add(e.getAsJsonObject());
		} catch (RuntimeException e) {
			// no bookmarks
		}
		sent.sort((a, b) -> Long.compare(b.get("createdAt").getAsLong(), a.get("createdAt").getAsLong()));
		List<Doc> all = allDocs(d);
		List<Doc> docs = new ArrayList<>();
		List<String> ids = new ArrayList<>();
		for (JsonObject b : sent) {
			String issue = b.get("documentId").getAsString();
			String article = PlatformData.str(b, "articleId", "");
			for (Doc doc : all) {
				if (Integer.toString(doc.issue.id).equals(issue) && (doc.id.equals(article) || article.isEmpty()) && passes(doc.issue, p)) {
					docs.add(doc);
					ids.add(b.get("id").getAsString());
					break;
				}
			}
		}
		Map<String, String> q = new HashMap<>(p);
		q.remove("phrase");
		return result(docs, q, null, false, num(p.get("pageNum"), 1), num(p.get("numItemsPerPage"), 20), ids);
	}
}
