/*
 * Builds and sends paged requests to a search, topic-monitor and bookmark API, then turns the
 * streamed JSON reply into items for a list. A Builder fills one TMGSQuery with POST parameters
 * chosen by its TYPE. execute, loadNextSubset and loadFromServerAndCache then send the request on
 * the manager's executor. A static per-type registry makes a query return without sending once a
 * newer query of the same type has been started. Replies are parsed by a Response subclass picked
 * by createResponse, and later pages are merged after earlier ones. Each finished load posts
 * EV_QUERY_RESULT_SET_UPDATED, and the page index moves forward only after a success.
 */
package com.obnomex.p4p.tmgs;

import android.util.SparseArray;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4plib.R;
import com.obnomex.util.DateUtils;
import com.obnomex.util.SimpleGMTDateFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves both as the stream processor handed to the HTTP layer (processJson) and as an event
 * receiver for completed requests and data sources. While a request is in flight mHttpReq is
 * non-null, and the send methods return early in that state.
 */
public class TMGSQuery extends P4PHttp.GSONStreamProcessor implements EvReceiver {
	// posledna spustena query pre kazdy typ; starsie query sa uz nevykonaju

	private static final boolean DBG = false;

	/**
	 * The key is TYPE.ordinal(). Queries are registered on the caller's thread and checked on the
	 * executor thread, so every access synchronizes on this array.
	 */
	private static SparseArray<TMGSQuery> mLatestQueryByType = new SparseArray<TMGSQuery>();

	/**
	 * Names of the POST parameters. build fills them in, and the send methods change some of them.
	 */
	public static final String PARAM_ACCESSIBLE_ISSUES_IDS = "boughtDocumentsIds";
	public static final String PARAM_APP_ID = "appId";
	public static final String PARAM_DOWNLOADED_ISSUES_IDS = "downloadedDocumentsIds";
	public static final String PARAM_DEACTIVATE_FOLDERS = "deactivateFolders";
	public static final String PARAM_FOLDER_ID = "folderId";
	public static final String PARAM_PHRASE = "phrase";
	public static final String PARAM_RANGE = "range";
	public static final String PARAM_SECOND_SEARCH = "secondSearch";
	public static final String PARAM_PERSIST = "persist";
	public static final String PARAM_PERSIST_FILTERS = "persistFilters";
	public static final String PARAM_NUM_ITEMS_PER_PAGE = "numItemsPerPage";
	/**
	 * This key is not set in build. Each send method writes it from mNextResultsPageIdx just
	 * before sending.
	 */
	public static final String PARAM_PAGE_IDX = "pageNum";
	public static final String PARAM_SSO_ID = "ssoId";

	/**
	 * Read by generateDisplayedItems. When true, header rows are grouped by section id; when
	 * false, they are grouped by date.
	 */
	public static boolean USES_SECTION_SEPARATOR = false;
	/**
	 * Used only to parse article dates inside the "docs" array. The formatter is a
	 * SimpleGMTDateFormat, so dates are read as GMT.
	 */
	private static final String GS_RESULT_DATE_FORMAT = "yyyy-MM-dd'T'hh:mm:ss'Z'";

	public static final String PARAM_BOOKMARKS = "bookmarks";

	/**
	 * The same keys are used when reading the server's "filters" object in parseFilters and when
	 * writing filter parameters in build.
	 */
	public static final String K_DATE_START = "dateStart";
	public static final String K_DATE_END = "dateEnd";
	public static final String K_GROUPS_IDS = "pdfPlacesIds";
	public static final String K_CONTENT_TYPE = "docType";
	public static final String K_ONLY_ACCESSIBLE = "onlyBought";
	public static final String K_ONLY_DOWNLOADED = "onlyDownloaded";

	/**
	 * The type picks the type-specific POST parameters in build, the Response subclass in
	 * createResponse, the API URL through the manager, and the registry slot.
	 */
	public enum TYPE {
		SEARCH,
		TOPIC_MONITOR_GET,
		TOPIC_MONITOR_ADD,
		TOPIC_MONITOR_DELETE,
		TOPIC_MONITOR_LIST,
		TOPIC_MONITOR_NEW_HITS_COUNT, // len zisti kolko novych klipingov je v tejto tm priecinku.
		TOPIC_MONITOR_MERGE,
		BOOKMARKS_ORGANIZE,
		TOPIC_MONITOR_SUGGESTIONS,
		SEARCH_COUNT, // getoi pocet vysledkom pre z td.priecinkov
		SEARCH_COUNT_RESET
	}

	/**
	 * This is an inner, non-static class, so it must be created through a query instance, as in
	 * mReq.new Response(). It reads the outer mType, mMaxItemsPerPage, mBookmarks and mSdf while
	 * parsing.
	 */
	public class Response extends P4PDataSource.DataSourceObject {

		private static final String EMPTY_STRING = "";
		public static final String K_BODY = "body";
		public static final String K_BODY_HIGHLIGHT = "body_highlight";
		public static final String K_COUNT = "count";
		public static final String K_DATA = "data";
		public static final String K_DOCS = "docs";
		public static final String K_FILTERS = "filters";
		public static final String K_FOLDER_ID = "folderId";
		public static final String K_GSID = "id";
		public static final String K_HIGHLIGHTING = "highlighting";
		public static final String K_IMAGE_SRC = "image_src";
		public static final String K_RESPONSE = "response";
		public static final String K_RESPONSE_HEADER = "responseHeader";
		public static final String K_SECOND_SEARCH_RESULTS = "secondSearch";
		public static final String K_START = "start";
		public static final String K_SUBTITLE = "subtitle";
		public static final String K_SUBTITLE_HIGHLIGHT = "subtitle_highlight";
		public static final String K_TITLE = "title";
		public static final String K_TITLE_HIGHLIGHT = "title_highlight";
		public static final String K_TM_FOLDERS = "folders";
		public static final String K_TOTAL_NUM_FOUND = "numFound";

		protected TMGSFilter mFilter;

		/**
		 * mResultItems holds article items in server order. mDisplayedItems is that list plus
		 * header rows and special rows. mHighlightItemsById maps a gsId from the "highlighting"
		 * object to its item.
		 */
		protected List<TMGSItem> mDisplayedItems = new ArrayList<TMGSItem>();
		protected List<TMGSItem> mResultItems = new ArrayList<TMGSItem>();
		protected Map<String, TMGSItem> mHighlightItemsById = new HashMap<String, TMGSItem>();

		protected List<TMGSTopicFolder> mTopicFolders = new ArrayList<TMGSTopicFolder>();
		protected Map<String, TMGSTopicFolder> mTopicFoldersByPhrase = new HashMap<String, TMGSTopicFolder>();
		protected Map<String, TMGSTopicFolder> mTopicFoldersByGsId = new HashMap<String, TMGSTopicFolder>();

		/**
		 * Docs in the order the server sent them. After parsing, entries with no matching
		 * highlight item are removed from this list.
		 */
		protected List<TMGSArticle> mArticlesSortedFromServer = new ArrayList<TMGSArticle>();
		protected int mStartIdx = 0;
		/**
		 * A value of -1 means the reply carried no numFound.
		 */
		protected int mTotalResults = -1;

		protected Map<String, Integer> mTopicResultsByGsId = new HashMap<String, Integer>();

		protected boolean mDisplayingSecondSearchResults = false;

		// ak dojdu menej ako mMaxItemsPerPage, canLoadMoreResults nastavi na false.
		// ak ich dojde presne mMaxItemsPerPage, nastavi true, aj tak to nie 100%.
		protected boolean mCanLoadMoreResults = false;

		/**
		 * Non-string entries that nextString rejects (objects, arrays, booleans, null) are
		 * skipped, and the rest are kept in order. Returns null rather than an empty list when
		 * nothing was kept, so the caller then leaves the item's image sources unset.
		 */
		private List<String> parseImgSourcesArray(JsonReader jr) throws IOException {
			List<String> imgSources = null;
			jr.beginArray();
			while (jr.peek() != JsonToken.END_ARRAY) {
				try {
					String imgSrc = jr.nextString();
					if (imgSources == null) {
						imgSources = new ArrayList<String>();
					}
					imgSources.add(imgSrc);

				} catch (Throwable t) {
					jr.skipValue();
				}
			}

			jr.endArray();
			return imgSources;
		}

		public boolean canLoadMoreResults() {
			return mCanLoadMoreResults;
		}

		/**
		 * Rebuilds the list from scratch. Order: an optional notice row for second-search results,
		 * then header-plus-item rows, then a load-more row if more pages may exist. Example
		 * without section separators: items dated D1, D1, D2 give header D1, item, item, header
		 * D2, item.
		 */
		protected void generateDisplayedItems() {
			mDisplayedItems.clear();
			int num = mResultItems.size();

			if (mDisplayingSecondSearchResults) {
				TMGSItem displayingOtherSearchItem = new TMGSItem(
						R.layout.p4p_tmgs_item_displaying_other_results);
				mDisplayedItems.add(displayingOtherSearchItem);
			}

			if (USES_SECTION_SEPARATOR) {
				// Starting from an empty id gives the first item a header unless its section id is
				// also empty.
				String lastSectionId = "";
				for (int i = 0; i < num; i++) {
					TMGSItem item = mResultItems.get(i);
					if (!lastSectionId.equals(item.getSectionId())) {
						mDisplayedItems.add(new TMGSItem(item.getDate(), item.getSectionId()));
						lastSectionId = item.getSectionId();
					}
					mDisplayedItems.add(item);
				}
			} else {
				// Starting from epoch zero gives the first item a header unless its date is
				// exactly the epoch. Date.equals compares to the millisecond.
				Date lastDate = new Date(0);
				for (int i = 0; i < num; i++) {
					TMGSItem item = mResultItems.get(i);
					if (!lastDate.equals(item.getDate())) {
						mDisplayedItems.add(new TMGSItem(item.getDate()));
						lastDate = item.getDate();
					}
					mDisplayedItems.add(item);
				}
			}

			if (mCanLoadMoreResults) {
				TMGSItem item = new TMGSItem(R.layout.p4p_tmgs_item_load_more);
				mDisplayedItems.add(item);
			}
		}

		public List<TMGSItem> getArticleItems() {
			return mResultItems;
		}

		public List<TMGSItem> getDisplayedItems() {
			return mDisplayedItems;
		}

		public TMGSFilter getFilter() {
			return mFilter;
		}

		public int getStartIdx() {
			return mStartIdx;
		}

		public List<TMGSTopicFolder> getTopicFolders() {
			return mTopicFolders;
		}

		public Map<String, TMGSTopicFolder> getTopicFoldersByGsId() {
			return mTopicFoldersByGsId;
		}

		public Map<String, TMGSTopicFolder> getTopicFoldersByPhrase() {
			return mTopicFoldersByPhrase;
		}

		public int getTotalResults() {
			return mTotalResults;
		}

		public boolean isDisplayingSecondSearchResults() {
			return mDisplayingSecondSearchResults;
		}

		@Override
		public void loadStateFromOriginalStream(long size, InputStream in)
				throws IOException, ParseException {
			// This path is used by P4PDataSource loads and does not go through processJson, so the
			// parsed result is not merged with earlier pages.
			JsonReader jr = new JsonReader(new InputStreamReader(in, "utf-8"));
			parse(jr);
			jr.close();
		}

		/**
		 * In processJson this is called as newPage.merge(accumulated), so next's items come first
		 * and earlier pages stay ahead of the new one. Only the items and this page's topic
		 * folders are carried over. Example with 20 items per page: accumulated 40 and new page 20
		 * gives load-more true, while a new page of 7 gives false.
		 */
		public Response merge(Response next) {
			Response res = new Response();
			res.mResultItems.addAll(next.mResultItems);
			res.mResultItems.addAll(this.mResultItems);

			res.mTopicFolders = this.mTopicFolders;

			if (this.mResultItems.size() >= mMaxItemsPerPage
					&& next.mResultItems.size() >= mMaxItemsPerPage) {
				res.mCanLoadMoreResults = true;
			} else {
				res.mCanLoadMoreResults = false;
			}

			res.generateDisplayedItems();
			return res;
		}

		/**
		 * The top-level value must be an object, otherwise IllegalArgumentException is thrown.
		 * Keys are matched case-insensitively. Docs and highlighting are joined only after
		 * endObject, so they may arrive in either order.
		 */
		public void parse(JsonReader jr) throws IOException, ParseException {
			if (jr.peek() != JsonToken.BEGIN_OBJECT) {
				throw new IllegalArgumentException();
			}
			jr.beginObject();

			while (jr.hasNext()) {
				String key = jr.nextName();

				if (key.equalsIgnoreCase(K_TM_FOLDERS)) {
					parseFolders(jr);
				} else if (key.equalsIgnoreCase(K_RESPONSE)) {
					parseResponse(jr);
				} else if (key.equalsIgnoreCase(K_RESPONSE_HEADER)) {
					parseResponseHeader(jr);
				} else if (key.equalsIgnoreCase(K_FILTERS)) {
					parseFilters(jr);
				} else if (key.equalsIgnoreCase(K_HIGHLIGHTING)) {
					parseHighlighting(jr);
				} else if (key.equalsIgnoreCase(K_SECOND_SEARCH_RESULTS)) {
					mDisplayingSecondSearchResults = jr.nextBoolean();
				} else {
					jr.skipValue();
				}

			}

			jr.endObject();

			// For bookmark organizing, a doc becomes an item only if it has both a highlight entry
			// and a bookmark. The bookmark is looked up in mBookmarks by the article's bookmark
			// id, and setBookmarks keys that map by the decimal id. Unmatched docs are removed
			// from the sorted list.
			if (mType == TYPE.BOOKMARKS_ORGANIZE) {
				for (Iterator<TMGSArticle> it = mArticlesSortedFromServer.iterator(); it.hasNext();) {
					TMGSArticle art = it.next();
					TMGSItem item = mHighlightItemsById.get(art.getGsId());

					if (item == null) {
						it.remove();
						continue;
					}

					String bookmarkId = art.getBookmarkId();

					TMGSBookmark bookmark = mBookmarks.get(bookmarkId);
					if (bookmark == null) {
						it.remove();
						continue;
					}
					
					if (bookmark.getType() == TMGSBookmark.TYPE.ARTICLE) {
						bookmark.setArticle(art);
					}

					item.setBookmark(bookmark);
					mResultItems.add(item);
				}
				// The count is taken after removals. Example with 20 per page: the server sends 20
				// docs and one lacks a highlight, so 19 remain and load-more becomes false.
				mCanLoadMoreResults = (mArticlesSortedFromServer.size() == mMaxItemsPerPage) ? true : false;
			} else {
				for (Iterator<TMGSArticle> it = mArticlesSortedFromServer.iterator(); it.hasNext();) {
					TMGSArticle art = it.next();
					TMGSItem item = mHighlightItemsById.get(art.getGsId());

					if (item == null) {
						it.remove();
					} else {
						item.setArticle(art);
						mResultItems.add(item);
					}
				}
				// Load-more is true only when exactly a full page remains. A page of more than
				// mMaxItemsPerPage also gives false.
				mCanLoadMoreResults = (mArticlesSortedFromServer.size() == mMaxItemsPerPage) ? true : false;
			}

			generateDisplayedItems();
		}

		/**
		 * Returns the first string element of the array, and any further elements are skipped. An
		 * empty array, or a first element nextString rejects, leaves "".
		 */
		protected String parseContentArray(JsonReader jr) throws IOException {
			String content = EMPTY_STRING;
			jr.beginArray();

			if (jr.peek() != JsonToken.END_ARRAY) {
				try {
					content = jr.nextString();
				} catch (Throwable t) {

				}
			}

			while (jr.hasNext()) {
				jr.skipValue();
			}

			jr.endArray();
			return content;
		}

		protected void parseDocsArray(JsonReader jr) throws IOException {
			jr.beginArray();

			// One formatter is created per docs array and shared by every TMGSArticle parsed from
			// it.
			SimpleGMTDateFormat sdf = new SimpleGMTDateFormat(GS_RESULT_DATE_FORMAT, Locale.getDefault());

			while (jr.hasNext()) {
				TMGSArticle art = new TMGSArticle(jr, sdf);
				mArticlesSortedFromServer.add(art);
			}

			jr.endArray();
		}

		/**
		 * For bookmark organizing, parsing starts from the app's default bookmarks filter, so keys
		 * the server omits keep those defaults. Other types start from a fresh builder. Dates use
		 * the outer "yyyy-MM-dd" GMT formatter, and a ParseException propagates out of parse.
		 */
		protected void parseFilters(JsonReader jr) throws IOException, ParseException {
			jr.beginObject();
			TMGSFilter.Builder b = null;

			if (getType() == TMGSQuery.TYPE.BOOKMARKS_ORGANIZE) {
				b = new TMGSFilter.Builder(TMGSManager.get().getAppCallback().getDefaultBookmarksFilter());
			} else {
				b = new TMGSFilter.Builder();
			}

			while (jr.hasNext()) {
				String key = jr.nextName();

				if (key.equals(K_ONLY_ACCESSIBLE)) {
					b.setOnlyAccessible(jr.nextBoolean());
				} else if (key.equals(K_ONLY_DOWNLOADED)) {
					b.setOnlyDownloaded(jr.nextBoolean());
				} else if (key.equals(K_CONTENT_TYPE)) {
					b.setSelectedContentTypeOption(jr.nextString());
				} else if (key.equals(K_DATE_START)) {
					b.setStartDate(mSdf.parse(jr.nextString()));
				} else if (key.equals(K_DATE_END)) {
					b.setEndDate(mSdf.parse(jr.nextString()));
				} else if (key.equals(K_GROUPS_IDS)) {
					// The value is a comma-separated list, and empty parts are skipped, so "3,,7"
					// selects groups 3 and 7. A non-numeric part throws and ends the loop, but ids
					// parsed before it stay selected.
					try {
						String gIds = jr.nextString();
						String[] gIdsArray = gIds.split(",");
						for (int i = 0; i < gIdsArray.length; i++) {
							if (gIdsArray[i].length() > 0) {
								int groupId = Integer.parseInt(gIdsArray[i]);
								b.setGroupSelected(groupId, true);
							}
						}
					} catch (Throwable t) {

					}

				} else {
					jr.skipValue();
				}

			}

			jr.endObject();

			mFilter = b.build();

		}

		/**
		 * The phrase map is keyed by the lower-cased clean phrase and the id map by the folder id.
		 * For duplicates the later folder wins in the maps, while the list keeps both. An entry
		 * whose folder constructor throws is skipped.
		 */
		protected void parseFolders(JsonReader jr) throws IOException {
			jr.beginArray();
			while (jr.hasNext()) {
				try {
					TMGSTopicFolder f = new TMGSTopicFolder(jr);
					mTopicFolders.add(f);
					mTopicFoldersByPhrase.put(f.getCleanPhrase().toLowerCase(), f);
					mTopicFoldersByGsId.put(f.getGsFolderId(), f);

				} catch (Throwable t) {
					jr.skipValue();
				}
			}
			jr.endArray();
		}

		protected void parseHighlighting(JsonReader jr) throws IOException {
			jr.beginObject();
			while (jr.hasNext()) {
				// Each key of the highlighting object is a document id, and its value holds
				// highlighted fields. Fields that are missing stay "".
				String gsId = jr.nextName();
				jr.beginObject();

				List<String> imgSources = null;
				String title = EMPTY_STRING;
				String subtitle = EMPTY_STRING;
				String body = EMPTY_STRING;

				while (jr.hasNext()) {
					String nextKey = jr.nextName();

					if (nextKey.equals(K_TITLE_HIGHLIGHT)) {
						title = parseContentArray(jr);
					} else if (nextKey.equals(K_SUBTITLE_HIGHLIGHT)) {
						subtitle = parseContentArray(jr);
					} else if (nextKey.equals(K_BODY_HIGHLIGHT)) {
						body = parseContentArray(jr);
					} else if (nextKey.equals(K_IMAGE_SRC)) {
						imgSources = parseImgSourcesArray(jr);
					} else {
						jr.skipValue();
					}
				}

				jr.endObject();

				TMGSItem item = new TMGSItem(gsId, title, subtitle, body);
				if (imgSources != null) {
					item.setImgSources(imgSources);
				}

				mHighlightItemsById.put(item.getGsId(), item);

			}

			jr.endObject();
		}

		/**
		 * Reads the docs array together with the numFound and start counters. Other keys are
		 * skipped.
		 */
		protected void parseResponse(JsonReader jr) throws IOException {
			jr.beginObject();

			while (jr.hasNext()) {
				String key = jr.nextName();

				if (key.equals(K_DOCS)) {
					parseDocsArray(jr);
				} else if (key.equals(K_TOTAL_NUM_FOUND)) {
					mTotalResults = jr.nextInt();
				} else if (key.equals(K_START)) {
					mStartIdx = jr.nextInt();
				} else {
					jr.skipValue();
				}
			}

			jr.endObject();
		}

		protected void parseResponseHeader(JsonReader jr) throws IOException {
			// The header is consumed whole and ignored.
			jr.skipValue();
		}
	}

	/**
	 * Each Builder wraps exactly one TMGSQuery from construction onward. Call the setters, then
	 * build, which fills the POST parameters and returns that same instance. build must run before
	 * any send method, since those write into mReqPostParams.
	 */
	public static class Builder {

		protected TMGSQuery mReq;
		protected SimpleDateFormat mSdf = new SimpleGMTDateFormat("yyyy-MM-dd");

		public Builder() {
			mReq = new TMGSQuery();
		}

		/**
		 * Replaces the response with num placeholder items. Every third item (i = 0, 3, 6) uses
		 * the headline as its title. The date moves forward one day after each i divisible by 4 or
		 * 7. Example: num=5 puts item 0 on day D and items 1 to 4 on D+1, which gives two date
		 * headers.
		 */
		public Builder addDummyItems(int num) {
			Calendar cal = DateUtils.getCalendar();
			mReq.mResp = mReq.new Response();

			if (mReq.mResp.mResultItems.size() > 0) {
				cal.setTime(mReq.mResp.mResultItems.get(mReq.mResp.mResultItems.size() - 1).getDate());
			}

			for (int i = 0; i < num; i++) {
				String title = "";
				String headline = "Dummy item headline / subtitle for dummy item " + i + " with longer extended text to test varying item height";
				String introText = "Dummy item intro text. Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum.";


				if (i % 3 == 0) {
					title = headline;
				} else {
					title = "Dummy item title " + i;
				}

				TMGSItem item = new TMGSItem("dummyGsId-" + i, title, headline, introText);
				item.setArticle(new TMGSArticle(cal.getTime()));
				mReq.mResp.mResultItems.add(item);

				if (i % 4 == 0 || i % 7 == 0) {
					cal.add(Calendar.DAY_OF_YEAR, 1);
				}
			}
			mReq.mResp.generateDisplayedItems();
			return this;
		}

		public TMGSQuery build() {
			// Common parameters come first: app id, optional SSO id, issue id lists, page size and
			// place ranges. Filter values are added only when a filter was set, and dates are sent
			// as "yyyy-MM-dd" in GMT.
			mReq.mReqPostParams = new HashMap<String, String>();
			mReq.mReqPostParams.put(PARAM_APP_ID, mReq.mAppId);

			if (mReq.mSsoId != null) {
				mReq.mReqPostParams.put(PARAM_SSO_ID, mReq.mSsoId);
			}

			mReq.mReqPostParams.put(PARAM_APP_ID, mReq.mAppId);
			mReq.mReqPostParams.put(PARAM_ACCESSIBLE_ISSUES_IDS, TMGSManager.get().getAccessibleIssuesIdsString());
			mReq.mReqPostParams.put(PARAM_DOWNLOADED_ISSUES_IDS, TMGSManager.get().getDownloadedIssuesIdsString());
			mReq.mReqPostParams.put(PARAM_NUM_ITEMS_PER_PAGE, Integer.toString(TMGSManager.get().getAppCallback().getResultsPagingItemsCount()));
			mReq.mReqPostParams.put(PARAM_RANGE, TMGSManager.get().getAppCallback().getPdfPlaceRanges(mReq.mType).toString());

			if (mReq.mFilter != null) {
				mReq.mReqPostParams.put(K_ONLY_ACCESSIBLE, Boolean.toString(mReq.mFilter.getFlagOnlyAccessibleIssues()));
				mReq.mReqPostParams.put(K_ONLY_DOWNLOADED, Boolean.toString(mReq.mFilter.getFlagOnlyDownloadedIssues()));

				String contentTypeString = mReq.mFilter.getSelectedContentTypeString();
				if (contentTypeString != null) {
					mReq.mReqPostParams.put(K_CONTENT_TYPE, contentTypeString);
				}

				mReq.mReqPostParams.put(K_GROUPS_IDS, mReq.mFilter.getSelectedPdfGroupsIdsString());
				mReq.mReqPostParams.put(K_DATE_START, mSdf.format(mReq.mFilter.getStartDate()));
				mReq.mReqPostParams.put(K_DATE_END, mSdf.format(mReq.mFilter.getEndDate()));
			}

			// Type-specific parameters. The two count types remove the issue id lists that were
			// added above, so those lists are never sent for them.
			switch (mReq.mType) {
				case SEARCH:
					mReq.mReqPostParams.put(PARAM_SECOND_SEARCH, Boolean.toString(mReq.mCanPerformSecondSearch));
					mReq.mReqPostParams.put(PARAM_PERSIST, Boolean.toString(mReq.mPersist));
					mReq.mReqPostParams.put(PARAM_PHRASE, mReq.mPhrase);
					break;
				case TOPIC_MONITOR_GET:
					if (mReq.mDeactivatedThemeFolderIds != null) {
						mReq.mReqPostParams.put(
								PARAM_DEACTIVATE_FOLDERS,
								mReq.mDeactivatedThemeFolderIds);
					}

					mReq.mReqPostParams.put(
							PARAM_PERSIST_FILTERS,
							Boolean.toString(mReq.mPersistFilters));
					break;
				case TOPIC_MONITOR_ADD:
					mReq.mReqPostParams.put(PARAM_PHRASE, mReq.mPhrase);
					break;
				// Delete needs a topic folder set through setTopicFolder, because its id is read
				// here.
				case TOPIC_MONITOR_DELETE:
					mReq.mReqPostParams.put(
							PARAM_FOLDER_ID,
							mReq.mTopicFolder.getGsFolderId());
					break;

				case BOOKMARKS_ORGANIZE:
					// Each bookmark is sent as an object with id, documentId, articleId ("" when
					// absent) and createdAt. If an exception occurs, the bookmarks added so far
					// are kept, and the array is sent even when empty.
					JSONArray list = new JSONArray();
					try {
						if (mReq.mBookmarks != null) {
							for (TMGSBookmark b : mReq.mBookmarks.values()) {
								JSONObject json = new JSONObject();
								json.put("id", b.getId());
								json.put("documentId", b.getIssueId());
								json.put("articleId", b.getArticleId() == null ? "" : b.getArticleId());
								json.put("createdAt", b.getCreatedAt());
								list.put(json);
							}
						}
					} catch (Throwable t) {

					}
					mReq.mReqPostParams.put(
							PARAM_BOOKMARKS,
							list.toString());
					break;

				case TOPIC_MONITOR_LIST:
					break;
				case TOPIC_MONITOR_NEW_HITS_COUNT:
					break;
				case SEARCH_COUNT_RESET:
					// The device id is added only when the app callback supplies one.
					String udid = TMGSManager.get().getAppCallback().getUDID();
					if (udid != null) {
						mReq.mReqPostParams.put("udid", udid);
					}

					if (mReq.mTopicFolder != null) {
						mReq.mReqPostParams.put(
								PARAM_FOLDER_ID,
								mReq.mTopicFolder.getGsFolderId());
					}

					mReq.mReqPostParams.remove(PARAM_ACCESSIBLE_ISSUES_IDS);
					mReq.mReqPostParams.remove(PARAM_DOWNLOADED_ISSUES_IDS);
					break;

				case SEARCH_COUNT:
					mReq.mReqPostParams.remove(PARAM_ACCESSIBLE_ISSUES_IDS);
					mReq.mReqPostParams.remove(PARAM_DOWNLOADED_ISSUES_IDS);
					break;

				default:
					break;

			}


			return mReq;
		}

		public Builder setAppId(String id) {
			mReq.mAppId = id;
			return this;
		}

		/**
		 * Keys are the decimal form of the bookmark id, the same form parse looks up. Repeated
		 * calls add to the map, and a repeated id replaces the earlier bookmark.
		 */
		public Builder setBookmarks(List<TMGSBookmark> bookmarks) {
			if (mReq.mBookmarks == null) {
				mReq.mBookmarks = new HashMap<String, TMGSBookmark>();
			}
			for (TMGSBookmark b : bookmarks) {
				mReq.mBookmarks.put(Integer.toString(b.getId()), b);
			}
			return this;
		}

		public Builder setFilter(TMGSFilter filter) {
			mReq.mFilter = filter;
			return this;
		}

		public Builder setHttpMethod(String method) {
			mReq.mHttpMethod = method;
			return this;
		}

		public Builder setPersist(boolean persist) {
			mReq.mPersist = persist;
			return this;
		}

		public Builder setPersistFilters(boolean persist) {
			mReq.mPersistFilters = persist;
			return this;
		}

		public Builder setSearchPhrase(String phrase) {
			mReq.mPhrase = phrase;
			return this;
		}

		public Builder setSecondSearch(boolean flag) {
			mReq.mCanPerformSecondSearch = flag;
			return this;
		}

		public Builder setSsoId(String ssoId) {
			mReq.mSsoId = ssoId;
			return this;
		}

		public Builder setTopicFolder(TMGSTopicFolder folder) {
			mReq.mTopicFolder = folder;
			return this;
		}

		/**
		 * Collects the ids of inactive folders joined by commas, with the trailing comma removed.
		 * Example: active A, inactive "12", inactive "40" gives "12,40". With no inactive folders
		 * the value is "", which is still sent. A null list gives null, and the parameter is left
		 * out.
		 */
		public Builder setTopicFolders(List<TMGSTopicFolder> folders) {
			mReq.mThemeFolders = folders;

			if (folders == null) {
				mReq.mDeactivatedThemeFolderIds = null;
			} else {
				StringBuilder sb = new StringBuilder();

				for (TMGSTopicFolder folder : folders) {
					if (!folder.isActive()) {
						sb.append(folder.getGsFolderId());
						sb.append(',');
					}
				}

				if (sb.length() > 0) {
					sb.deleteCharAt(sb.length() - 1);
				}
				mReq.mDeactivatedThemeFolderIds = sb.toString();
			}

			return this;
		}

		public Builder setType(TYPE type) {
			mReq.mType = type;
			return this;
		}
	}

	/**
	 * Reads only numFound from a flat object. No items or display rows are built, so the item
	 * lists stay empty.
	 */
	class NewHitsCountResponse extends Response {
		NewHitsCountResponse() {
			super();
		}

		@Override
		public void parse(JsonReader jr) throws IOException {
			jr.beginObject();
						
			while (jr.hasNext()) {
				String key = jr.nextName();
				
				if (key.equals(K_TOTAL_NUM_FOUND)) {
					mTotalResults = jr.nextInt();
				} else {
					jr.skipValue();
				}
				
			}
			
			jr.endObject();
		}
	}

	/**
	 * Reads the "data" array of {folderId, count} objects into mTopicResultsByGsId. parseFolders
	 * is overridden, so here it reads counts rather than topic folders.
	 */
	class SearchCountResponse extends Response {
		SearchCountResponse() {
			super();
		}

		private void parseTopicResultCount(JsonReader jr) throws IOException {
			jr.beginObject();
			String folderId = null;
			int count = -1;
			
			while (jr.hasNext()) {
				String key = jr.nextName();
				
				if (key.equals(K_FOLDER_ID)) {
					folderId = jr.nextString();
				} else if (key.equals(K_COUNT)) {
					count = jr.nextInt();
				} else {
					jr.skipValue();
				}
			}
			
			jr.endObject();
			
			// Entries with a missing folder id or a count of zero or less are not stored.
			if (folderId != null && count > 0) {
				mTopicResultsByGsId.put(folderId, count);
			}
		}


		@Override
		public void parse(JsonReader jr) throws IOException {
			jr.beginObject();
			
			while (jr.hasNext()) {
				String key = jr.nextName();
				
				if (key.equals(K_DATA)) {
					parseFolders(jr);
				} else {
					jr.skipValue();
				}
			}
			
			jr.endObject();
		}

		@Override
		public void parseFolders(JsonReader jr) throws IOException {
			jr.beginArray();
			while (jr.hasNext()) {
				parseTopicResultCount(jr);
			}
			jr.endArray();
		}
	}

	/**
	 * The reply body is a bare array of topic folders, not an object.
	 */
	class TopicFoldersResponse extends Response {
		TopicFoldersResponse() {
			super();
		}

		@Override
		public void parse(JsonReader jr) throws IOException {
			parseFolders(jr);
		}
	}

	static boolean isLatestQuery(TMGSQuery q) {
		return isLatestQueryForItsType(q);
	}

	private static TMGSQuery getLatestQueryByType(TYPE type) {
		synchronized (mLatestQueryByType) {
			return mLatestQueryByType.get(type.ordinal());
		}
	}

	/**
	 * Add and delete requests always count as latest, so several of them sent in a row all run.
	 * Other types must still be the registered instance for their type.
	 */
	private static boolean isLatestQueryForItsType(TMGSQuery q) {
		if (q.getType() == TYPE.TOPIC_MONITOR_ADD ||
				q.getType() == TYPE.TOPIC_MONITOR_DELETE) {
			return true;
		}

		synchronized (mLatestQueryByType) {
			return (mLatestQueryByType.get(q.getType().ordinal()) == q);
		}
	}

	private static void setLatestQueryByType(TMGSQuery query) {
		synchronized (mLatestQueryByType) {
			mLatestQueryByType.put(query.getType().ordinal(), query);
		}
	}

	protected String mAppId;
	protected HashMap<String, TMGSBookmark> mBookmarks;
	protected TMGSFilter mFilter;
	protected String mHttpMethod = "POST";
	/**
	 * Set on the executor thread and read by the send guards and uiEvent, hence volatile. A
	 * non-null value blocks a new send.
	 */
	protected volatile P4PHttp.Request mHttpReq;
	protected String mPhrase;
	protected boolean mPersist;
	protected boolean mPersistFilters;
	/**
	 * processJson replaces this when a page arrives, and the data-source loads replace it when
	 * they start.
	 */
	protected volatile Response mResp;
	protected Map<String, String> mReqPostParams;

	// data type
	protected TYPE mType;

	protected SimpleDateFormat mSdf = new SimpleGMTDateFormat("yyyy-MM-dd");
	protected String mSsoId;
	protected List<TMGSTopicFolder> mThemeFolders;
	protected TMGSTopicFolder mTopicFolder;
	protected String mDeactivatedThemeFolderIds = null;

	protected boolean mSuccess = false;
	protected long mTimestampMillis;

	protected boolean mCanPerformSecondSearch;
	/**
	 * Page size used for the load-more decision. It is read once in the constructor and is not
	 * changed by loadNextSubsetSync.
	 */
	protected int mMaxItemsPerPage;
	/**
	 * Page index, 1-based. It is sent with each request and incremented only after a successful
	 * load.
	 */
	protected int mNextResultsPageIdx;
	
	

	/**
	 * Subscribes to both completion events and reads the manager's timestamp and the page size.
	 * The type defaults to SEARCH until setType is called.
	 */
	protected TMGSQuery() {
		EV.register("P4PHttp_asyncReqDone", this);
		EV.register("evP4PDataSourceLoaded", this);
		mTimestampMillis = TMGSManager.get().getTimestampMillis();

		mCanPerformSecondSearch = false;
		mMaxItemsPerPage = TMGSManager.get().getAppCallback().getResultsPagingItemsCount();
		mNextResultsPageIdx = 1; // first page

		mType = TYPE.SEARCH;
	}

	/**
	 * The list, add, delete and suggestions types share the folder-array reply. Counts get their
	 * own parsers, and everything else uses the full Response.
	 */
	protected Response createResponse() {
		switch (mType) {
			case TOPIC_MONITOR_LIST:
			case TOPIC_MONITOR_ADD:
			case TOPIC_MONITOR_DELETE:
			case TOPIC_MONITOR_SUGGESTIONS:
				return new TopicFoldersResponse();
			case TOPIC_MONITOR_NEW_HITS_COUNT:
				return new NewHitsCountResponse();
			case SEARCH_COUNT:
			case SEARCH_COUNT_RESET:
				return new SearchCountResponse();
			default:
				return new Response();
		}
	}

	/**
	 * spusti query v background threade
	 */
	public void execute() {

		if (mHttpReq != null) {
			return; // len jeden request touto instaciou query
		}

		// Registered before dispatch. If another query of the same type is started before the
		// runnable runs, this one returns without sending.
		setLatestQueryByType(this);

		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = TMGSManager.get().getApiUrl(mType);

				if (url == null || !TMGSQuery.isLatestQuery(TMGSQuery.this)) {
					return;
				}

				P4PHttp.RequestBuilder rb = null;

				if (getHttpMethod() != null && getHttpMethod().equals("GET")) {
					rb = App.get().p4pHttp().GET(url);
				} else {
					rb = App.get().p4pHttp().POST(url);
				}

				// Because the index is read here and incremented on success, repeated calls fetch
				// pages 1, 2, 3 and so on.
				mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
				rb.postParams(mReqPostParams);
				rb.processResponseWith(TMGSQuery.this);
				mHttpReq = rb.build();
				// The reply is streamed into processJson during this call, which updates mResp
				// before finalizeQueryRequest runs.
				mHttpReq.execSync();

				finalizeQueryRequest();
			}
		};

		TMGSManager.get().getExecutor().execute(r);
	}

	/**
	 * Requires mHttpReq to be set, and clears it so another send may start. The update event is
	 * posted even on failure, so listeners should check isSuccess.
	 */
	protected void finalizeQueryRequest() {
		if (mHttpReq.getLastResponse().success()) {
			mSuccess = true;
			mNextResultsPageIdx++;
		}

		mHttpReq = null;
		EV.post("EV_QUERY_RESULT_SET_UPDATED", this);
	}

	protected void finalizeQueryRequest(P4PDataSource<Response> dataSource) {
		// evP4PDataSourceLoaded is received for any data source, so only the one holding this
		// query's current response is handled.
		if (dataSource.getData() == mResp) {
			if (dataSource.getStatus() == P4PDataSource.STATUS.LOADED_CACHE
					|| dataSource.getStatus() == P4PDataSource.STATUS.LOADED_SERVER) {
				mSuccess = true;
				mNextResultsPageIdx++;
			}

			EV.post("EV_QUERY_RESULT_SET_UPDATED", this);
		}
	}

	public TMGSFilter getFilter() {
		return mFilter;
	}

	public String getHttpMethod() {
		return mHttpMethod;
	}

	public String getPhrase() {
		return mPhrase;
	}

	public Response getReponse() {
		return mResp;
	}

	public long getTimestampMillis() {
		return mTimestampMillis;
	}

	public TYPE getType() {
		return mType;
	}

	public boolean isPersistFilters() {
		return mPersistFilters;
	}

	public boolean isSuccess() {
		return mSuccess;
	}

	/**
	 * Reads cached data through P4PDataSource on the executor, without registering in the registry
	 * and without setting a page index. Completion arrives later through uiEvent. Returns early
	 * when a request is in flight or the response is still loading.
	 */
	public void loadFromCache(String cacheKey) {
		String url = TMGSManager.get().getApiUrl(mType);

		if (url == null
				|| mHttpReq != null
				|| (mResp != null && mResp.getStatus() == P4PDataSource.STATUS.LOADING)) {
			return;
		}

		mResp = createResponse();

		P4PHttp.RequestBuilder rb = null;

		if (getHttpMethod() != null && getHttpMethod().equals("GET")) {
			rb = App.get().p4pHttp().GET(url);
			rb.postParams(mReqPostParams);
		} else {
			rb = App.get().p4pHttp().POST(url);
			rb.postParams(mReqPostParams);
		}

		P4PDataSource<Response> ds = new P4PDataSource<Response>(
				cacheKey,
				rb,
				App.get().currDate());
		ds.loadFromCache(mResp, TMGSManager.get().getExecutor());
	}

	public void loadFromServerAndCache(final String cacheKey) {

		if (mHttpReq != null
				|| (mResp != null && mResp.getStatus() == P4PDataSource.STATUS.LOADING)) {
			return;
		}

		setLatestQueryByType(this);

		Runnable r = new Runnable() {
			@Override
			public void run() {

				String url = TMGSManager.get().getApiUrl(mType);

				if (url == null
						|| !TMGSQuery.isLatestQuery(TMGSQuery.this)) {
					return;
				}

				// A fresh response replaces the accumulated one, so this path starts the result
				// set over instead of appending a page.
				mResp = createResponse();

				P4PHttp.RequestBuilder rb = null;
				mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));

				if (getHttpMethod() != null && getHttpMethod().equals("GET")) {
					rb = App.get().p4pHttp().GET(url);
					rb.postParams(mReqPostParams);
				} else {
					rb = App.get().p4pHttp().POST(url);
					rb.postParams(mReqPostParams);
				}
				P4PDataSource<Response> ds = new P4PDataSource<Response>(
						cacheKey,
						rb,
						App.get().currDate());
				ds.loadFromServer(mResp, false);

				// loadFromServer is called without waiting, so the status checked in
				// finalizeQueryRequest decides whether the page counts as a success.
				finalizeQueryRequest(ds);
			}
		};

		TMGSManager.get().getExecutor().execute(r);
	}

	/**
	 * Sends the next page exactly as execute does, and the result is merged after the pages
	 * already loaded.
	 */
	public void loadNextSubset() {

		if (mHttpReq != null) {
			return; // len jeden request touto instaciou query
		}

		setLatestQueryByType(this);

		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = TMGSManager.get().getApiUrl(mType);

				if (url == null || !TMGSQuery.isLatestQuery(TMGSQuery.this)) {
					return;
				}

				P4PHttp.RequestBuilder rb = null;

				if (getHttpMethod() != null && getHttpMethod().equals("GET")) {
					rb = App.get().p4pHttp().GET(url);
				} else {
					rb = App.get().p4pHttp().POST(url);
				}

				mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
				rb.postParams(mReqPostParams);
				rb.processResponseWith(TMGSQuery.this);
				mHttpReq = rb.build();
				mHttpReq.execSync();

				finalizeQueryRequest();
			}
		};

		TMGSManager.get().getExecutor().execute(r);
	}

	
	/**
	 * Runs on the caller's thread, always as POST. It overwrites the page size and sends the
	 * accessible-issues parameter as a single integer. Both overrides stay in mReqPostParams for
	 * later sends.
	 */
	public void loadNextSubsetSync(int numOfItemsPerPage, int accessibleIssuesIds) {
		String url = TMGSManager.get().getApiUrl(mType);

		setLatestQueryByType(this); 

		if (url == null || !TMGSQuery.isLatestQuery(TMGSQuery.this)) {
			return;
		}

		P4PHttp.RequestBuilder rb = null;

		rb = App.get().p4pHttp().POST(url);

		mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
		mReqPostParams.put(PARAM_NUM_ITEMS_PER_PAGE, Integer.toString(numOfItemsPerPage));
		mReqPostParams.put(PARAM_ACCESSIBLE_ISSUES_IDS, Integer.toString((accessibleIssuesIds)));
		rb.postParams(mReqPostParams);
		rb.processResponseWith(TMGSQuery.this);
		mHttpReq = rb.build();
		mHttpReq.execSync();

		finalizeQueryRequest();
	}
	
	
	@Override
	public void processJson(JsonReader jr) {
		// The first page is stored directly. Later pages are merged so that older results stay
		// first. Any parse failure is swallowed and leaves mResp unchanged.
		Response resp = createResponse();

		try {
			resp.parse(jr);
			if (mResp == null) {
				mResp = resp;
			} else {
				mResp = resp.merge(mResp);
			}
		} catch (Throwable t) {
		}
	}

	@Override
	public boolean uiEvent(String evType, Object evData) {
		// Matches a finished HTTP request by identity first. Otherwise a data-source load event is
		// passed on to the data-source finalizer, which checks ownership itself. Always returns
		// true.
		if (evData == mHttpReq) {
			finalizeQueryRequest();
		} else if (evType.equals("evP4PDataSourceLoaded")) {
			finalizeQueryRequest((P4PDataSource<Response>) evData);
		}

		return true;
	}
}
