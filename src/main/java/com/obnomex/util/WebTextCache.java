/*
 * Caches downloaded web pages as files in an external cache folder, one numbered file per URL.
 * Known URLs sit in a JSON array persisted in the default preferences, and a URL's position in
 * that array is its file name, so entries are only appended. get registers a new URL and then
 * fetches either on the calling thread or on a new thread that reports to a callback. Successful
 * downloads have relative href and src links made absolute before being saved.
 */
package com.obnomex.util;

import android.content.Context;

import com.obnomex.p4p.core.App;

import java.io.File;

import org.json.JSONArray;

/**
 * Will fetch web texts, cache them and return them on subsequent access when
 * there is no connection or the download fails.
 */
public class WebTextCache {

	public static final String PREF_KEY = "WebTextCacheFiles";
	public static final String CACHE_DIR_NAME = ".webtextcache";

	/**
	 * Lets the worker thread started in get call the private download method on the given cache.
	 */
	static String fetchCached(WebTextCache cache, File file, String url) {
		return cache.downloadOrGetCached(file, url);
	}

	private static WebTextCache mSingleton;

	public static WebTextCache get() {
		if (mSingleton == null)
			mSingleton = new WebTextCache();
		return mSingleton;
	}

	protected File mCacheDir;
	protected JSONArray mUrls;

	protected WebTextCache() {
		mCacheDir = new File(getContext().getExternalCacheDir(), CACHE_DIR_NAME);
		if (!mCacheDir.exists())
			mCacheDir.mkdirs();

		// A stored list that fails to parse is replaced by an empty one, which leaves earlier
		// cache files with no URL mapped to them.
		try {
			String json = App.get().getDefaultPreferences()
					.getString(PREF_KEY, "[]");
			mUrls = new JSONArray(json);
		} catch (Throwable t) {
			mUrls = new JSONArray();
		}
	}

	/**
	 * Leaves the value alone when :// occurs between start and firstQuote, or when it begins with
	 * mailto:, data: or #; anything else, including values starting with / or //, gets a prefix.
	 */
	private boolean shouldAddBaseUrl(StringBuilder s, int start, int firstQuote) {
		// check for :// between href=" and "
		int protoStart = s.indexOf("://", start);
		if (protoStart >= start && protoStart < firstQuote)
			return false;

		String[] doNotAdd = { "mailto:", "data:", "#" };

		for (String entry : doNotAdd) {
			if (s.indexOf(entry, start) == start)
				return false;
		}
		return true;
	}

	/**
	 * Offline, reads the cached file. Online, saves the rewritten HTML on HTTP OK and otherwise
	 * falls back to the cached file, also when the download throws. Returns null when no copy
	 * exists or reading it throws.
	 */
	private String downloadOrGetCached(File file, String url) {
		String html = null;
		try {
			if (!App.get().getNetworkPolicy().hasActiveNetwork()) {
				if (file.exists())
					html = TextUtils.loadTextFile(file);
			} else {
				HttpHelper.Response<String> response = HttpHelper.RequestGet(HttpHelper.getHttpClient(), url);
				if (response.httpOK()) {
					html = processHtmlBeforeSave(url, response.getContent());
					TextUtils.saveTextToFile(file, html);
				} else if (file.exists()) {
					html = TextUtils.loadTextFile(file);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			if (html == null && file.exists()) {
				try {
					html = TextUtils.loadTextFile(file);
				} catch (Throwable t2) {
					t2.printStackTrace();
				}
			}
		}
		return html;
	}

	public String get(String url) {
		synchronized (this) {
			return get(url, null);
		}
	}

	public String get(final String url, final Callback callback) {
		synchronized (this) {
			int index = -1;
			try {
				for (int i = 0; i < mUrls.length(); i++) {
					if (mUrls.getString(i).equals(url)) {
						index = i;
						break;
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}

			// A new URL is appended and the whole list committed before its file is used, so the
			// index mapping survives a restart.
			if (index < 0) {
				index = mUrls.length();
				mUrls.put(url);
				App.get()
						.getDefaultPreferences()
						.edit()
						.putString(PREF_KEY,
								mUrls.toString())
						.commit();
			}

			final File f = new File(mCacheDir, Integer.toString(index));
			if (callback == null)
				return downloadOrGetCached(f, url);
			else {
				// The fetch runs on a new thread outside the lock and the method returns null at
				// once; the callback runs on that thread, may get null html, and any exception it
				// throws is swallowed.
				new Thread() {
					@Override
					public void run() {
						final String html = fetchCached(WebTextCache.this, f, url);
						try {
							callback.onWebTextCacheLoaded(url, html);
						} catch (Throwable t) {
						}
					}
				}.start();
				return null;
			}

		}

	}

	protected Context getContext() {
		return App.get();
	}

	public boolean hasCachedUrl(String url) {
		try {
			for (int i = 0; i < mUrls.length(); i++) {
				if (mUrls.getString(i).equals(url)) {
					File f = new File(mCacheDir, Integer.toString(i));
					return f.exists();
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

	protected String processHtmlBeforeSave(String url, String html) {
		// asuming last element of url is a resource
		int indexOfLastSlash = url.lastIndexOf('/');
		String base = url.substring(0, indexOfLastSlash + 1);
		int schemeEnd = url.indexOf("://");
		int pathStart = schemeEnd < 0 ? -1 : url.indexOf('/', schemeEnd + 3);
		String scheme = url.substring(0, schemeEnd + 1);
		String root = pathStart < 0 ? url : url.substring(0, pathStart);
		
		String[] tokens = { "href=\"", "src=\"" };

		StringBuilder out = new StringBuilder(html);
		for (String t : tokens) {
			int len = t.length();
			int index = out.indexOf(t, 0);
			while (index >= 0) {
				int nextIndex = index + len;

				int firstQuote = out.indexOf("\"", nextIndex);

				if (shouldAddBaseUrl(out, nextIndex, firstQuote)) {
					String prefix = base;
					if (out.indexOf("//", nextIndex) == nextIndex)
						prefix = scheme;
					else if (out.indexOf("/", nextIndex) == nextIndex)
						prefix = root;
					out.insert(nextIndex, prefix);
					nextIndex += prefix.length();
				}

				index = out.indexOf(t, nextIndex);
			}
		}
		return out.toString();
	}

	public interface Callback {
		public void onWebTextCacheLoaded(String url, String html);
	}

}
