/*
 * Stand-in for the publisher's P4P platform (no real service): builds the files the platform
 * would deliver for an issue - a small PDF per page or per issue, the zips in the layouts the app
 * unpacks, PagesMap.json, content.xml with page and article HTML (and picture galleries) for HTML
 * issues, media.json with the article areas and texts of a PDF issue, and PNG covers.
 * Everything is computed from the data folder's issue description; the bytes are deterministic, so
 * the sizes in the catalogue equal the bytes served.
 */
package com.obnomex.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class IssueFiles {

	static final int PAGE_W = 595;
	static final int PAGE_H = 842;

	private IssueFiles() {
	}

	// ------------------------------------------------------------------ zips

	/** The full issue zip ("issue_zip"). */
	static byte[] fullZip(PlatformData.Group g, PlatformData.Issue i) {
		Map<String, byte[]> entries = new LinkedHashMap<>();
		if (i.isHtml()) {
			entries.put("content.xml", contentXml(g, i, i.pageCount()));
			entries.put(HTML_CSS, css());
			if (!i.pageByPage) {
				for (int n = 1; n <= i.pageCount(); n++)
					putHtmlPage(entries, g, i, n);
			}
		} else if (i.pageByPage) {
			// page mode: the map comes with the issue zip, the pages with the page zips
			entries.put("PagesMap.json", pagesMap(i.pageCount()));
			for (int n = 1; n <= i.pageCount(); n++)
				entries.put("Page_" + n + ".png", pageThumb(g, i, n));
		} else {
			entries.put(i.id + ".pdf", pdf(g, i, 1, i.pageCount()));
		}
		if (hasMedia(i))
			entries.put("media.json", mediaJson(i));
		return zip(entries, i.releaseMillis);
	}

	/** The zip of one page (1-based) of a page-by-page issue; null when there is no such page. */
	static byte[] pageZip(PlatformData.Group g, PlatformData.Issue i, int page) {
		if (!i.pageByPage || page < 1 || page > i.pageCount())
			return null;
		Map<String, byte[]> entries = new LinkedHashMap<>();
		if (i.isHtml())
			putHtmlPage(entries, g, i, page);
		else
			entries.put(i.id + "." + page + ".pdf", pdf(g, i, page, page));
		return zip(entries, i.releaseMillis);
	}

	/** The preview zip: the first {@code pages} pages in the full-issue layout. */
	static byte[] previewZip(PlatformData.Group g, PlatformData.Issue i, int pages) {
		int n = pages <= 0 || pages > i.pageCount() ? i.pageCount() : pages;
		Map<String, byte[]> entries = new LinkedHashMap<>();
		if (i.isHtml()) {
			entries.put("content.xml", contentXml(g, i, n));
			entries.put(HTML_CSS, css());
			for (int p = 1; p <= n; p++)
				putHtmlPage(entries, g, i, p);
		} else {
			entries.put(i.id + ".pdf", pdf(g, i, 1, n));
		}
		return zip(entries, i.releaseMillis);
	}

	static byte[] zip(Map<String, byte[]> entries, long time) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (ZipOutputStream zos = new ZipOutputStream(bos)) {
				for (Map.Entry<String, byte[]> e : entries.entrySet()) {
					ZipEntry ze = new ZipEntry(e.getKey());
					ze.setTime(time);
					zos.putNextEntry(ze);
					zos.write(e.getValue());
					zos.closeEntry();
				}
			}
			return bos.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] pagesMap(int pages) {
		StringBuilder b = new StringBuilder("{");
		for (int n = 1; n <= pages; n++) {
			if (n > 1)
				b.append(',');
			b.append('"').append(n).append("\":{\"PageNumber\":").append(n).append(",\"RealPageNumber\":").append(n)
					.append(",\"DoublePage\":false,\"Box\":\"{{0, 0}, {").append(PAGE_W).append(", ").append(PAGE_H).append("}}\"}");
		}
		return b.append('}').toString().getBytes(StandardCharsets.UTF_8);
	}

	// ------------------------------------------------------------------ HTML issue

	static final String HTML_CSS = "styles-app.min.css";

	static String pagePath(int page) {
		return "pages/page-" + page + ".html";
	}

	static String articlePath(int page, int idx) {
		return "articles/article-" + page + "-" + idx + ".html";
	}

	static String articleId(PlatformData.Issue i, int page, int idx) {
		return i.id + "-" + page + "-" + idx;
	}

	static String galleryId(PlatformData.Issue i, int page, int idx) {
		return "g" + articleId(i, page, idx);
	}

	static String galleryFile(PlatformData.Issue i, int page, int idx, int picture) {
		return "gallery-" + articleId(i, page, idx) + "-" + picture + ".png";
	}

	static String galleryPath(PlatformData.Issue i, int page, int idx, int picture) {
		return "images/" + galleryFile(i, page, idx, picture);
	}

	/** The article's own page as a share link shows it (a whole HTML document). */
	static byte[] articleHtml(PlatformData.Group g, PlatformData.Issue i, int page, int idx) {
		Map<String, byte[]> entries = new LinkedHashMap<>();
		putHtmlPage(entries, g, i, page);
		return entries.get(articlePath(page, idx));
	}

	private static void putHtmlPage(Map<String, byte[]> entries, PlatformData.Group g, PlatformData.Issue i, int page) {
		PlatformData.Page p = i.pages.get(page - 1);
		StringBuilder b = new StringBuilder();
		b.append("<!DOCTYPE html>\n<html lang=\"de\"><head><meta charset=\"utf-8\"><title>").append(xml(p.title))
				.append("</title><link rel=\"stylesheet\" href=\"../").append(HTML_CSS).append("\"></head><body>\n");
		b.append("<h1>").append(xml(p.title)).append("</h1>\n<p class=\"issue\">").append(xml(g.name)).append(" &middot; ")
				.append(xml(i.displayDate())).append(" &middot; Seite ").append(page).append("</p>\n<ul>\n");
		for (int a = 1; a <= p.articles.size(); a++) {
			b.append("<li><a href=\"../").append(articlePath(page, a)).append("\">")
					.append(xml(p.articles.get(a - 1).headline)).append("</a></li>\n");
		}
		b.append("</ul>\n</body></html>\n");
		entries.put(pagePath(page), b.toString().getBytes(StandardCharsets.UTF_8));
		for (int a = 1; a <= p.articles.size(); a++) {
			PlatformData.Article art = p.articles.get(a - 1);
			StringBuilder ab = new StringBuilder();
			ab.append("<!DOCTYPE html>\n<html lang=\"de\"><head><meta charset=\"utf-8\"><title>").append(xml(art.headline))
					.append("</title><link rel=\"stylesheet\" href=\"../").append(HTML_CSS).append("\"></head><body>\n<article>\n");
			if (!art.kicker.isEmpty())
				ab.append("<p class=\"kicker\">").append(xml(art.kicker)).append("</p>\n");
			ab.append("<h1>").append(xml(art.headline)).append("</h1>\n");
			if (!art.teaser.isEmpty())
				ab.append("<p class=\"teaser\">").append(xml(art.teaser)).append("</p>\n");
			if (!art.author.isEmpty())
				ab.append("<p class=\"author\">Von ").append(xml(art.author)).append("</p>\n");
			for (String para : art.text)
				ab.append("<p>").append(xml(para)).append("</p>\n");
			if (!art.gallery.isEmpty()) {
				String gid = galleryId(i, page, a);
				ab.append("<p class=\"gallery\"><a href=\"obnomex://gallery/").append(gid).append("\"><img src=\"../")
						.append(galleryPath(i, page, a, 1)).append("\" width=\"100%\" alt=\"\"></a><br>")
						.append("<a href=\"obnomex://gallery/").append(gid).append("\">Bildergalerie (").append(art.gallery.size())
						.append(" Bilder)</a> &middot; <a href=\"obnomex://gallery-ps/").append(gid).append("\">Vollbild</a></p>\n");
				for (int k = 1; k <= art.gallery.size(); k++)
					entries.put(galleryPath(i, page, a, k), galleryPicture(g, i, page * 10 + k));
			}
			if (art.podcast > 0)
				ab.append("<p class=\"podcast\"><a href=\"").append(xml(AudioService.podcastLink(g.data, art.podcast))).append("\">Podcast anhören</a></p>\n");
			ab.append("</article>\n</body></html>\n");
			entries.put(articlePath(page, a), ab.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	static byte[] contentXml(PlatformData.Group g, PlatformData.Issue i, int pages) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		b.append("<content version=\"1\" date=\"").append(i.isoDate()).append("\" id=\"").append(i.id).append("\">\n");
		for (int n = 1; n <= pages; n++) {
			PlatformData.Page p = i.pages.get(n - 1);
			StringBuilder ids = new StringBuilder();
			for (int a = 1; a <= p.articles.size(); a++) {
				if (a > 1)
					ids.append(',');
				ids.append(articleId(i, n, a));
			}
			b.append(" <page nr=\"").append(n).append("\" title=\"").append(xml(p.title)).append("\" type=\"page\" path=\"")
					.append(pagePath(n)).append("\" previewArticleIds=\"").append(ids).append("\" previewImagePath=\"\" adPositionId=\"\">\n");
			for (int a = 1; a <= p.articles.size(); a++) {
				PlatformData.Article art = p.articles.get(a - 1);
				b.append("  <article id=\"").append(articleId(i, n, a)).append("\" pdfArticleId=\"\" kicker=\"").append(xml(art.kicker))
						.append("\" path=\"").append(articlePath(n, a)).append("\" share=\"").append(articleId(i, n, a)).append("\">")
						.append("<headline>").append(xml(art.headline)).append("</headline>")
						.append("<teaser>").append(xml(art.teaser)).append("</teaser><subtitle></subtitle><authors>");
				if (!art.author.isEmpty())
					b.append("<author id=\"").append(Math.abs(art.author.hashCode())).append("\">").append(xml(art.author)).append("</author>");
				b.append("</authors></article>\n");
			}
			for (int a = 1; a <= p.articles.size(); a++) {
				PlatformData.Article art = p.articles.get(a - 1);
				if (art.gallery.isEmpty())
					continue;
				String gid = galleryId(i, n, a);
				b.append("  <gallery id=\"").append(gid).append("\"><name>").append(xml(art.headline)).append("</name>");
				for (int k = 1; k <= art.gallery.size(); k++) {
					String[] pic = art.gallery.get(k - 1);
					b.append("<picture id=\"").append(gid).append('-').append(k).append("\" position=\"").append(k)
							.append("\" filename=\"").append(galleryFile(i, n, a, k)).append("\" path=\"").append(galleryPath(i, n, a, k))
							.append("\"><credit>").append(xml(pic[1])).append("</credit><description>").append(xml(pic[0]))
							.append("</description></picture>");
				}
				b.append("</gallery>\n");
			}
			b.append(" </page>\n");
		}
		b.append("</content>\n");
		return b.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] css() {
		return ("body{font-family:serif;margin:1em}h1{font-size:1.4em}.kicker{text-transform:uppercase;font-size:.8em}"
				+ ".teaser{font-weight:bold}.issue,.author{color:#555;font-size:.8em}\n").getBytes(StandardCharsets.UTF_8);
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ------------------------------------------------------------------ PDF

	/** A PDF with the pages from..to (1-based, inclusive) of the issue, each with its title line. */
	static byte[] pdf(PlatformData.Group g, PlatformData.Issue i, int from, int to) {
		List<String> objects = new ArrayList<>();
		int pageCount = to - from + 1;
		// 1 catalog, 2 pages, 3 font, then per page: page object, content stream
		StringBuilder kids = new StringBuilder();
		for (int k = 0; k < pageCount; k++)
			kids.append(4 + 2 * k).append(" 0 R ");
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pageCount + " >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		for (int k = 0; k < pageCount; k++) {
			int page = from + k;
			PlatformData.Page p = i.pages.get(page - 1);
			StringBuilder c = new StringBuilder();
			c.append("BT /F1 28 Tf 50 770 Td (").append(pdfText(p.title)).append(") Tj ET\n");
			c.append("BT /F1 12 Tf 50 740 Td (").append(pdfText(PlatformData.str(g.json, "fullname", g.name) + " - " + i.displayDate()))
					.append(") Tj ET\n");
			List<int[]> lines = articleLines(p);
			for (int a = 0; a < lines.size(); a++) {
				PlatformData.Article art = p.articles.get(a);
				c.append("BT /F1 16 Tf 50 ").append(lines.get(a)[0]).append(" Td (").append(pdfText(art.headline)).append(") Tj ET\n");
				if (lines.get(a)[1] > 0)
					c.append("BT /F1 11 Tf 50 ").append(lines.get(a)[1]).append(" Td (").append(pdfText(art.teaser)).append(") Tj ET\n");
			}
			c.append("BT /F1 10 Tf 50 40 Td (Seite ").append(page).append(" von ").append(i.pageCount()).append(") Tj ET\n");
			c.append("0.5 w 50 760 m 545 760 l S\n");
			String stream = c.toString();
			int len = stream.getBytes(StandardCharsets.ISO_8859_1).length;
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PAGE_W + " " + PAGE_H + "] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ (5 + 2 * k) + " 0 R >>");
			objects.add("<< /Length " + len + " >>\nstream\n" + stream + "endstream");
		}
		StringBuilder out = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.size()];
		for (int k = 0; k < objects.size(); k++) {
			offsets[k] = out.toString().getBytes(StandardCharsets.ISO_8859_1).length;
			out.append(k + 1).append(" 0 obj\n").append(objects.get(k)).append("\nendobj\n");
		}
		int xref = out.toString().getBytes(StandardCharsets.ISO_8859_1).length;
		out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
		for (int off : offsets)
			out.append(String.format("%010d 00000 n \n", off));
		out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return out.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Baselines (PDF units from the bottom) of the headline and teaser (0: none) of each article drawn on the page. */
	private static List<int[]> articleLines(PlatformData.Page p) {
		List<int[]> out = new ArrayList<>();
		int y = 700;
		for (PlatformData.Article a : p.articles) {
			if (y < 80)
				break;
			int headline = y;
			y -= 22;
			int teaser = 0;
			if (!a.teaser.isEmpty() && y >= 80) {
				teaser = y;
				y -= 30;
			}
			out.add(new int[]{headline, teaser});
		}
		return out;
	}

	/** A PDF issue has media (article areas with their texts) where one of its articles has a text. */
	static boolean hasMedia(PlatformData.Issue i) {
		if (i.isHtml())
			return false;
		for (PlatformData.Page p : i.pages)
			for (PlatformData.Article a : p.articles)
				if (!a.text.isEmpty())
					return true;
		return false;
	}

	/** media.json: per page an "article_json" area over each article as pdf() draws it (top-left origin). */
	static byte[] mediaJson(PlatformData.Issue i) {
		JsonArray pages = new JsonArray();
		for (int n = 1; n <= i.pageCount(); n++) {
			PlatformData.Page p = i.pages.get(n - 1);
			JsonObject page = new JsonObject();
			page.addProperty("pageNo", n);
			page.addProperty("width", PAGE_W);
			page.addProperty("height", PAGE_H);
			JsonArray media = new JsonArray();
			List<int[]> lines = articleLines(p);
			for (int a = 0; a < lines.size(); a++) {
				PlatformData.Article art = p.articles.get(a);
				int top = PAGE_H - (lines.get(a)[0] + 18);
				int bottom = PAGE_H - ((lines.get(a)[1] > 0 ? lines.get(a)[1] : lines.get(a)[0]) - 6);
				JsonObject item = new JsonObject();
				item.addProperty("type", "article_json");
				item.addProperty("id", articleId(i, n, a + 1));
				item.addProperty("x", 45);
				item.addProperty("y", top);
				item.addProperty("width", PAGE_W - 90);
				item.addProperty("height", bottom - top);
				JsonObject content = new JsonObject();
				content.addProperty("articleId", articleId(i, n, a + 1));
				content.addProperty("title", art.headline);
				content.addProperty("topline", art.kicker);
				content.addProperty("teaser", art.teaser);
				content.addProperty("author", art.author.isEmpty() ? "" : "Von " + art.author);
				StringBuilder body = new StringBuilder();
				for (String para : art.text)
					body.append("<p>").append(xml(para)).append("</p>");
				content.addProperty("body", body.toString());
				content.addProperty("ressort", p.title);
				content.addProperty("category", p.title);
				item.add("content", content);
				media.add(item);
			}
			page.add("media", media);
			pages.add(page);
		}
		JsonObject root = new JsonObject();
		root.add("pages", pages);
		return root.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** PDF string literal body in WinAnsi (Latin-1 here); other characters become '?'. */
	private static String pdfText(String s) {
		StringBuilder b = new StringBuilder();
		for (char ch : s.toCharArray()) {
			if (ch == '(' || ch == ')' || ch == '\\')
				b.append('\\').append(ch);
			else if (ch == '\u2013' || ch == '\u2014')
				b.append('-');
			else if (ch < 32 || ch > 255)
				b.append('?');
			else
				b.append(ch);
		}
		return b.toString();
	}

	// ------------------------------------------------------------------ images (PNG, no AWT)

	/** Cover of the issue: a title band in the group's colour and grey text lines, one per article. */
	static byte[] cover(PlatformData.Group g, PlatformData.Issue i, boolean big) {
		int w = big ? 420 : 210;
		int h = big ? 594 : 297;
		int[] px = new int[w * h];
		java.util.Arrays.fill(px, 0xFFFFFF);
		int color = g.color();
		fill(px, w, 0, 0, w, h / 8, color);
		// a darker mark whose width follows the day of month, so covers of the same title differ
		int day = i.dayOfMonth();
		fill(px, w, w / 20, h / 8 + h / 40, (w - w / 10) * day / 31, h / 60 + 1, darker(color));
		int y = h / 4;
		int line = Math.max(3, h / 60);
		PlatformData.Page first = i.pages.get(0);
		int lines = Math.max(3, first.articles.size() * 3);
		for (int k = 0; k < lines && y + line < h - h / 20; k++) {
			int len = (w - w / 10) * (60 + (k * 37 + i.id) % 40) / 100;
			fill(px, w, w / 20, y, len, line, k % 3 == 0 ? 0x333333 : 0xAAAAAA);
			y += line * 2 + (k % 3 == 2 ? line * 2 : 0);
		}
		return png(w, h, px);
	}

	/** A gallery picture: a landscape in the title's colour with a sun whose place follows the seed. */
	static byte[] galleryPicture(PlatformData.Group g, PlatformData.Issue i, int seed) {
		int w = 320, h = 213;
		int[] px = new int[w * h];
		java.util.Arrays.fill(px, 0xCFE3F2);
		fill(px, w, 0, h * 2 / 3, w, h / 3, g.color());
		int sx = 30 + (seed * 53 + i.id) % (w - 80);
		fill(px, w, sx, 30, 36, 36, 0xF2C14E);
		return png(w, h, px);
	}

	/** Small grey thumb of a page. */
	static byte[] pageThumb(PlatformData.Group g, PlatformData.Issue i, int page) {
		int w = 60, h = 85;
		int[] px = new int[w * h];
		java.util.Arrays.fill(px, 0xFFFFFF);
		fill(px, w, 3, 3, w - 6, 8, 0x444444);
		PlatformData.Page p = i.pages.get(Math.max(0, Math.min(page, i.pageCount()) - 1));
		int y = 16;
		for (int k = 0; k < Math.max(2, p.articles.size() * 4) && y < h - 4; k++) {
			fill(px, w, 3, y, (w - 6) * (50 + (k * 29 + page) % 50) / 100, 2, 0x999999);
			y += 5;
		}
		return png(w, h, px);
	}

	private static int darker(int rgb) {
		return ((rgb >> 17 & 0x7F) << 16) | ((rgb >> 9 & 0x7F) << 8) | (rgb >> 1 & 0x7F);
	}

	private static void fill(int[] px, int w, int x0, int y0, int fw, int fh, int rgb) {
		int h = px.length / w;
		for (int y = Math.max(0, y0); y < Math.min(h, y0 + fh); y++)
			for (int x = Math.max(0, x0); x < Math.min(w, x0 + fw); x++)
				px[y * w + x] = rgb;
	}

	static byte[] png(int w, int h, int[] rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(9))) {
				for (int y = 0; y < h; y++) {
					z.write(0);
					for (int x = 0; x < w; x++) {
						int c = rgb[y * w + x];
						z.write(c >> 16 & 0xFF);
						z.write(c >> 8 & 0xFF);
						z.write(c & 0xFF);
					}
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			writeInt(ihdr, w);
			writeInt(ihdr, h);
			ihdr.write(new byte[]{8, 2, 0, 0, 0});
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		writeInt(out, data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24 & 0xFF);
		out.write(v >>> 16 & 0xFF);
		out.write(v >>> 8 & 0xFF);
		out.write(v & 0xFF);
	}
}
