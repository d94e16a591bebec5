/*
 * The constructor loads the server word index once into a sorted map from lower-cased word to
 * 0-based page indexes. A search first computes the hit pages from that map. It then runs a
 * PdfTextSearchTask over all pages of the PdfLib, whose scanPage reports one result per hit page,
 * so results reach the listener as they would from a text scan. Only one task runs at a time: a
 * new search cancels the previous one, and access to the current task is synchronized.
 */
package com.obnomex.pdf.components.search;

import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Searches an issue through the word index the server puts into the issue dir ("WordIndex.json":
 * an object mapping each word to the 1-based numbers of the pages it is on, the numbering of
 * PagesMap.json). A page is a hit when every word of the phrase starts a word that is on it.
 */
public class PdfServerWordIndexSearchProvider implements PdfTextSearchProvider {

	public static final String WORD_INDEX_FILE = "WordIndex.json";

	protected final File mPdfDir;
	protected final PdfLib mPdfLib;
	/** lower-case word -> 0-based raw page indexes */
	protected final TreeMap<String, Set<Integer>> mIndex = new TreeMap<>();
	protected PdfTextSearchTask mCurrentTask;

	public PdfServerWordIndexSearchProvider(File pdfDir, PdfLib pdfLib) {
		mPdfDir = pdfDir;
		mPdfLib = pdfLib;
		loadIndex();
	}

	protected void loadIndex() {
		if (mPdfDir == null) {
			return;
		}
		// A missing dir or file leaves the index empty, which makes isSearchAvailable false.
		File f = new File(mPdfDir, WORD_INDEX_FILE);
		if (!f.isFile()) {
			return;
		}
		try {
			JSONObject json = new JSONObject(readFile(f));
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String word = keys.next();
				// Entries whose value is not an array are skipped.
				JSONArray pages = json.optJSONArray(word);
				if (pages == null) {
					continue;
				}
				// Words differing only in case merge into one set, e.g. "Berlin" and "berlin"
				// share "berlin". The same locale lowers the phrase in findPages, so both sides
				// match.
				String key = word.toLowerCase(Locale.GERMAN);
				Set<Integer> set = mIndex.get(key);
				if (set == null) {
					set = new TreeSet<>();
					mIndex.put(key, set);
				}
				for (int i = 0; i < pages.length(); i++) {
					int pageNo = pages.optInt(i, 0);
					// Page numbers are 1-based, so 3 becomes index 2; 0, negatives and non-numbers
					// (optInt default 0) are dropped.
					if (pageNo > 0) {
						set.add(pageNo - 1);
					}
				}
			}
		} catch (Throwable t) {
			// Any parse failure empties the whole index rather than keeping a partial one.
			mIndex.clear();
		}
	}

	private static String readFile(File f) throws Exception {
		InputStream in = new FileInputStream(f);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// Reads 8 KB chunks until read returns -1. The bytes are decoded as UTF-8 only once at
			// the end, so characters split across chunks stay intact.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			// The stream is closed in every case, including when reading throws.
			in.close();
		}
	}

	@Override
	public boolean isSearchAvailable() {
		return !mIndex.isEmpty() && mPdfLib != null;
	}

	/**
	 * Raw page indexes that hold every word of the phrase (each as the start of an index word),
	 * or an empty set.
	 */
	protected Set<Integer> findPages(String phrase) {
		Set<Integer> result = null;
		// The trimmed phrase is split on whitespace. A blank phrase yields one empty part, which
		// is skipped, so result stays null.
		for (String part : phrase.toLowerCase(Locale.GERMAN).trim().split("\\s+")) {
			if (part.length() == 0) {
				continue;
			}
			Set<Integer> pages = new TreeSet<>();
			// tailMap starts at the first key >= part; because keys are sorted, every key with
			// that prefix follows directly and the first one without it ends the run, e.g. "zei"
			// visits "zeit" and "zeitung", then stops at "zelt".
			for (Map.Entry<String, Set<Integer>> e : mIndex.tailMap(part, true).entrySet()) {
				if (!e.getKey().startsWith(part)) {
					break;
				}
				pages.addAll(e.getValue());
			}
			if (result == null) {
				result = pages;
			} else {
				// A page must hold every part, e.g. "bund" on {1, 4} and "tag" on {4, 7} leave
				// {4}.
				result.retainAll(pages);
			}
			// Once the set is empty, no later part can add pages, so the loop stops early.
			if (result.isEmpty()) {
				break;
			}
		}
		// A phrase without words gives an empty set, so no page is a hit.
		return result != null ? result : Collections.<Integer>emptySet();
	}

	@Override
	public PdfTextSearchTask searchText(final String text, PdfTextSearchListener listener) {
		// The previous task is cancelled before the new one is built and started.
		cancel();
		final Set<Integer> hits = findPages(text);
		// getAllPages needs mPdfLib to be non-null, which isSearchAvailable checks.
		PdfTextSearchTask task = new PdfTextSearchTask(text, mPdfLib.getAllPages(), listener) {
			@Override
			protected List<PdfTextSearchResult> scanPage(PdfRawPage page) {
				List<PdfTextSearchResult> found = new ArrayList<>();
				// page.getIdx() is compared with the 0-based indexes; each hit page yields one
				// result without a position (null).
				if (hits.contains(page.getIdx())) {
					found.add(new PdfTextSearchResult(page, text, null));
				}
				return found;
			}
		};
		// The assignment shares the lock with cancel, so a cancel from another thread sees the new
		// task; start runs outside the lock.
		synchronized (this) {
			mCurrentTask = task;
		}
		task.start();
		return task;
	}

	@Override
	public synchronized void cancel() {
		if (mCurrentTask != null) {
			// The reference is cleared after cancelling, so a second cancel does nothing.
			mCurrentTask.cancel();
			mCurrentTask = null;
		}
	}
}
