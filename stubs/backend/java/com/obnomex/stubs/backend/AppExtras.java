/*
 * Stand-in for the publisher's P4P platform (no real service): the app data entries for the
 * feedback mail, the hello messages and the article view template, and the calls that go with
 * them - hello message pages, the template zip, the article pages behind share links, and the
 * push-open tracking call of P4PLife. Everything is built from the data folder on each request
 * (platform.properties, hello/, avtemplate/, groups/); the push opens are run-time state.
 */
package com.obnomex.stubs.backend;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AppExtras {

	/** Hello message pages: hello/&lt;Type&gt;-&lt;lang&gt;.html. */
	private static final Pattern HELLO = Pattern.compile("(Normal|Update|EOL)-([a-z]{2})\\.html");
	/** Article id of a share link: &lt;issue&gt;-&lt;page&gt;-&lt;article&gt; (IssueFiles.articleId). */
	private static final Pattern SHARE = Pattern.compile("(\\d+)-(\\d+)-(\\d+)");

	/** udid -> track ids of the pushes the device reported as opened. */
	private final Map<String, Set<String>> pushOpens = new HashMap<>();

	/** Adds feedbackEmail, messageActive + helloMessages and avTemplateZipUrl + avTemplateZipModified. */
	void addAppData(JsonObject o, PlatformData d, String base) {
		// feedbackEmail.<country>=address -> {"<country>": address}
		JsonObject mails = new JsonObject();
		for (String k : d.props.stringPropertyNames())
			if (k.startsWith("feedbackEmail."))
				mails.addProperty(k.substring("feedbackEmail.".length()), d.prop(k, ""));
		o.add("feedbackEmail", mails);

		o.addProperty("messageActive", Integer.parseInt(d.prop("messageActive", "0")));
		JsonObject hello = new JsonObject();
		for (File f : files(new File(d.dir, "hello"))) {
			Matcher m = HELLO.matcher(f.getName());
			if (!m.matches())
				continue;
			JsonObject msg = new JsonObject();
			msg.addProperty("messageUrl", base + "/p4p/hello/" + f.getName());
			msg.addProperty("messageModified", PlatformData.sql(f.lastModified()));
			JsonObject type = hello.has(m.group(1)) ? hello.getAsJsonObject(m.group(1)) : new JsonObject();
			for (String ui : new String[]{"androidSm", "androidTab"}) {
				JsonObject langs = type.has(ui) ? type.getAsJsonObject(ui) : new JsonObject();
				langs.add(m.group(2), msg);
				type.add(ui, langs);
			}
			hello.add(m.group(1), type);
		}
		o.add("helloMessages", hello);

		File av = new File(d.dir, "avtemplate");
		if (new File(av, "index.html").isFile()) {
			o.addProperty("avTemplateZipUrl", base + "/p4p/avtemplate.zip");
			o.addProperty("avTemplateZipModified", PlatformData.sql(newest(av)));
		}
	}

	/** Answers the request if it is one of these calls; false leaves it to the caller. */
	boolean route(BackendServer.Req r, PlatformData d) throws Exception {
		String p = r.path;
		if (p.startsWith("/p4p/hello/")) {
			File f = new File(new File(d.dir, "hello"), p.substring("/p4p/hello/".length()));
			if (!HELLO.matcher(f.getName()).matches() || !f.isFile())
				throw new BackendServer.HttpError(404, "no such message");
			BackendServer.file(r, "text/html; charset=utf-8", Files.readAllBytes(f.toPath()), f.lastModified());
		} else if (p.equals("/p4p/avtemplate.zip")) {
			File av = new File(d.dir, "avtemplate");
			if (!new File(av, "index.html").isFile())
				throw new BackendServer.HttpError(404, "no template");
			Map<String, byte[]> entries = new LinkedHashMap<>();
			for (File f : files(av))
				entries.put(f.getName(), Files.readAllBytes(f.toPath()));
			long modified = newest(av);
			BackendServer.file(r, "application/zip", IssueFiles.zip(entries, modified), modified);
		} else if (p.startsWith("/p4p/share/")) {
			Matcher m = SHARE.matcher(p.substring("/p4p/share/".length()));
			PlatformData.Issue i = m.matches() ? d.issue(Integer.parseInt(m.group(1))) : null;
			int page = i == null ? 0 : Integer.parseInt(m.group(2));
			int idx = i == null ? 0 : Integer.parseInt(m.group(3));
			if (i == null || !i.isHtml() || page < 1 || page > i.pageCount() || idx < 1 || idx > i.pages.get(page - 1).articles.size())
				throw new BackendServer.HttpError(404, "no such article");
			BackendServer.file(r, "text/html; charset=utf-8", IssueFiles.articleHtml(i.group, i, page, idx), i.updateMillis);
		} else if (p.equals("/p4p/life/push/open")) {
			JsonObject o = new JsonObject();
			String udid = r.p("udid");
			String trackId = r.p("trackId");
			if (udid == null || trackId == null) {
				o.addProperty("status", "error");
				o.addProperty("error", "udid or trackId missing");
			} else {
				synchronized (pushOpens) {
					pushOpens.computeIfAbsent(udid, k -> new LinkedHashSet<>()).add(trackId);
				}
				o.addProperty("status", "ok");
			}
			BackendServer.json(r, o);
		} else {
			return false;
		}
		return true;
	}

	private static File[] files(File dir) {
		File[] f = dir.listFiles(File::isFile);
		if (f == null)
			return new File[0];
		Arrays.sort(f);
		return f;
	}

	private static long newest(File dir) {
		long t = 0;
		for (File f : files(dir))
			t = Math.max(t, f.lastModified());
		return t / 1000 * 1000;
	}
}
