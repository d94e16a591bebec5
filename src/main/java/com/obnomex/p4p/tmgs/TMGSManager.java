/*
 * Coordinates topic monitoring, search, bookmarks and topic push subscriptions for the app, with
 * an app-supplied TMGSAppCallback providing IDs, settings and bookmark storage. Server work goes
 * through TMGSQuery objects: public methods build and start queries, and finished queries come
 * back through uiEvent as EV_QUERY_RESULT_SET_UPDATED. uiEvent then updates the shared folder
 * lists, hit counts and last queries, and posts EV_* events for listeners. Per-folder unread
 * counts and push subscription IDs are kept in memory and mirrored to default SharedPreferences.
 * Push subscription requests run on a single-thread executor. A StartupTrigger gathers app events
 * and then starts the initial topic monitor loads.
 */
package com.obnomex.p4p.tmgs;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.events.EventAccumulator;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.model.Issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class TMGSManager implements EvReceiver
{
    /**
     * SharedPreferences key for per-folder unread counts, stored as a JSON object that maps GS
     * folder id to count.
     */
    public static final String CACHE_UNREAD_ARTICLES = "UNREAD_ARTICLES";
    /**
     * PUSH_SUBSCRIPTIONS is a SharedPreferences string-set key. SUGGESTIONS and BOOKMARKS_ORGANIZE
     * are cache keys passed to TMGSQuery cache loads.
     */
    public static final String CACHE_PUSH_SUBSCRIPTIONS = "PUSH_SUBSCRIPTIONS", CACHE_SUGGESTIONS = "SUGGESTIONS", CACHE_BOOKMARKS_ORGANIZE = "BOOKMARKS_ORGANIZE";
    /**
     * Cache keys used by loadTopicMonitorOnStart and uiEvent for the topic monitor get and list
     * queries.
     */
    public static final String CACHE_TM_GET = "TOPIC_MONITOR_GET";
    public static final String CACHE_TM_LIST = "TOPIC_MONITOR_LIST";

    /**
     * Boolean preference set by searchInfoPopupShown and read by shouldShowSearchInfoPopup.
     */
    public static final String PREF_SEARCH_INFO_WAS_SHOWN = "prefTmgsSearchInfoWasShown";

    /**
     * Posted after a push subscription change is confirmed by the server: with the folder for add
     * and delete, and with null after a full refresh.
     */
    public static final String EV_TOPIC_PUSH_STATE_CHANGED = "EV_TOPIC_PUSH_STATE_CHANGED";
    /**
     * The only event this manager registers for. It carries a finished TMGSQuery to uiEvent.
     */
    public static final String EV_QUERY_RESULT_SET_UPDATED = "EV_QUERY_RESULT_SET_UPDATED";
    /**
     * Posted with an Integer total, or with a TMGSTopicFolder after a per-folder reset.
     */
    public static final String EV_NEW_TM_HITS_COUNT = "EV_NEW_TM_HITS_COUNT";
    public static final String EV_SUGGESTION_FOLDERS_UPDATED = "EV_SUGGESTION_FOLDERS_UPDATED";
    public static final String EV_TOPIC_FOLDERS_UPDATED = "EV_TOPIC_FOLDERS_UPDATED";

    public static final String EV_TOPIC_FOLDERS_STATE_CHANGED = "EV_TOPIC_FOLDERS_STATE_CHANGED";
    public static final String EV_BOOKMARKS_LOADED = "EV_BOOKMARKS_LOADED";
    public static final String EV_REMOVE_TMGS_ITEM = "EV_TMGS_ITEM";
    public static final String EV_BOOKMARKS_SYNC_STATUS_CHANGED = "EV_BOOKMARKS_SYNC_STATUS_CHANGED";
    public static final boolean DBG = false;
    private static final String TAG = "TMGSManager";
    /**
     * Set by init. get() returns null until init has run.
     */
    protected static TMGSManager mSingleton;

	/* APP callback */
    protected TMGSAppCallback mAppCallback;

	/* State */
    protected StartupTrigger mStartupTrigger;
    /**
     * Last queries are kept so later calls can reuse them; for example, a topic add, delete or
     * merge reloads with mLastTmGetQuery's filter.
     */
    protected TMGSQuery mLastSearchQuery;
    protected TMGSQuery mLastTmGetQuery;
    protected TMGSQuery mLastBookmarksQuery;
    /**
     * Comma-separated issue ID strings, built on first use and cleared by destroyCache so they are
     * rebuilt from the callback's current documents.
     */
    protected String mAccessibleIssuesIdsStringCache;
    protected String mDownloadedIssuesIdsStringCache;
    /**
     * A single worker thread, so push subscription tasks run one at a time in the order they were
     * submitted.
     */
    protected Executor mExecutor = Executors.newSingleThreadScheduledExecutor();

    /* Topic management */
    protected List<TMGSTopicFolder> mTopicFolders;
    /**
     * Folder list and both lookup maps are replaced together in updateFolders. A non-null map
     * therefore implies a non-null mTopicFolders.
     */
    protected List<TMGSTopicFolder> mSuggestionFolders;
    protected Map<String, TMGSTopicFolder> mTopicFoldersByPhrase, mTopicFoldersByGsId;
    /**
     * Null means not yet loaded from preferences. Only counts above zero are loaded, and the map
     * is replaced wholesale by each SEARCH_COUNT result.
     */
    protected Map<String, Integer> mTmNewHitscountByGsId;
    /**
     * Total from the last TOPIC_MONITOR_NEW_HITS_COUNT result. It is returned when the per-folder
     * map is unused or absent.
     */
    protected int mTmNewHitscount = 0;
    /**
     * These three fields debounce the delayed save and sync in removeBookmark(b, true).
     */
    private Handler bookmarksSaveAndSyncHandler = null;
    private Runnable bookmarksSaveAndSyncRunnable = null;
    private boolean bookmarsSaveAndSyncTaskRunning = false;
    /**
     * A copy-on-write set, so the push executor thread can change it while other threads iterate
     * without ConcurrentModificationException.
     */
    private Set<String> mSubscribedTopicsIds;

    /**
     * Subclasses can override createStartupTrigger. It is called during construction, before the
     * event registration.
     */
    protected TMGSManager(TMGSAppCallback appCallback)
    {
        mAppCallback = appCallback;

        mStartupTrigger = createStartupTrigger();
        EV.register(EV_QUERY_RESULT_SET_UPDATED, this);
    }

    public static TMGSManager get()
    {
        return mSingleton;
    }

    /**
     * Calling again with the same callback is a no-op. A different callback creates a fresh
     * manager. The startup check lets an app whose state already exists begin loading at once.
     */
    public static void init(TMGSAppCallback appCallback)
    {
        if (mSingleton != null && mSingleton.getAppCallback() == appCallback) return;

        mSingleton = new TMGSManager(appCallback);
        mSingleton.getStartupTrigger().checkStartupTrigger();
    }

    /**
     * Reads the JSON kept under CACHE_UNREAD_ARTICLES and drops zero or negative counts, so
     * {"f1":4,"f2":0} loads as {f1=4}. A missing or empty preference, or a parse failure, leaves
     * the map null, and later callers will try again.
     */
    private void loadNewHitsByGsId()
    {
        if (mTmNewHitscountByGsId == null)
        {
            Map<String, Integer> newHitsByGsId = new HashMap<>();
            SharedPreferences prefs = App.get().getDefaultPreferences();
            String foldersHistJson = prefs.getString(CACHE_UNREAD_ARTICLES, null);

            if(foldersHistJson == null || foldersHistJson.length() <= 0) return;

            JSONObject foldersHistObject;
            try
            {
                foldersHistObject = new JSONObject(foldersHistJson);
                Iterator<String> it = foldersHistObject.keys();
                while (it.hasNext())
                {
                    String key = it.next();
                    int val = foldersHistObject.optInt(key, 0);
                    if (val > 0) newHitsByGsId.put(key, val);
                }
                mTmNewHitscountByGsId = newHitsByGsId;
            }
            catch (Throwable ignored) { }
        }
    }

    /**
     * Copies the stored string set into a new set instead of keeping the one preferences returns.
     * The field ends up non-null even when nothing was stored.
     */
    private void loadSubscribedTopicIds()
    {
        if (mSubscribedTopicsIds == null)
        {
            mSubscribedTopicsIds = new CopyOnWriteArraySet<>();
            SharedPreferences prefs = App.get().getDefaultPreferences();

            Set<String> topicsIds = prefs.getStringSet(CACHE_PUSH_SUBSCRIPTIONS, null);
            if (topicsIds != null && topicsIds.size() > 0)
            {
                mSubscribedTopicsIds.addAll(topicsIds);
            }
        }
    }

    /**
     * Writes the in-memory counts back as a JSON object, in the same format loadNewHitsByGsId
     * reads. apply() stores asynchronously, and any error is silently dropped.
     */
    private void saveNewHitsByGsId()
    {
        if (mTmNewHitscountByGsId != null)
        {
            SharedPreferences.Editor prefs = App.get().getDefaultPreferences().edit();

            try
            {
                JSONObject folderInfo = new JSONObject();

                for (String gsId : mTmNewHitscountByGsId.keySet())
                {
                    folderInfo.put(gsId, mTmNewHitscountByGsId.get(gsId));
                }
                prefs.putString(CACHE_UNREAD_ARTICLES, folderInfo.toString());
                prefs.apply();
            }
            catch (Throwable ignore){}
        }
    }

    /**
     * Saves the whole current subscription set. Called after the server confirms an add, delete or
     * refresh.
     */
    private void updateSubscribedTopicIds()
    {
        if (mSubscribedTopicsIds != null)
        {
            SharedPreferences.Editor prefs = App.get().getDefaultPreferences().edit();
            prefs.putStringSet(CACHE_PUSH_SUBSCRIPTIONS, mSubscribedTopicsIds);
            prefs.apply();
        }
    }

    /* Bookmarks */
    public TMGSBookmark addBookmark(TMGSArticle item)
    {
        // The bookmark is saved and synced immediately, unlike removeBookmark's delayed mode.
        TMGSBookmark bk = mAppCallback.getBookmarksIO().addBookmark(item);
        mAppCallback.getBookmarksIO().saveAndSync();
        return bk;
    }

    /**
     * Adds the folder ID to the in-memory set at once, so hasPushSubscription reports true before
     * the server replies. Preferences are written and the event posted only if the server answers
     * with status "OK".
     */
    public void addPushSubscription(final TMGSTopicFolder folder)
    {
        if (mAppCallback == null || !mAppCallback.useTopicPushSubscriptions()) return;
        if (folder == null) return;

        final String folderId = folder.getGsFolderId();
        if (folderId == null || folderId.length() == 0) return;

        if (mSubscribedTopicsIds == null) loadSubscribedTopicIds();
        // The set ignores duplicates, so the contains check only skips a needless add.
        if (!mSubscribedTopicsIds.contains(folderId)) mSubscribedTopicsIds.add(folderId);

        Runnable addPushSubscription = new Runnable()
        {
            @Override
            public void run()
            {
                String url = mAppCallback.tmgsGetAPIBaseUrl();
                if (url == null) return;

                Uri.Builder builder = Uri.parse(url + "/push_subscriptions/add").buildUpon();

                builder.appendQueryParameter("applicationId", mAppCallback.getApplicationId());
                builder.appendQueryParameter("appId", mAppCallback.getAppId());

                String udid = mAppCallback.getUDID();
                // Without a device id the request is not sent at all, and the in-memory change
                // stays unsaved.
                if (udid == null) return;
                builder.appendQueryParameter("udid", udid);

                builder.appendQueryParameter("folderId", folderId);

                // execSync blocks, which is fine here because this runs on the push executor
                // thread, not the caller's.
                P4PHttp.Response response = App.get().p4pHttp().POST(builder.build().toString()).execSync();

                if (response.success())
                {
                    try
                    {
                        String responseString = response.getContentStr();
                        JSONObject jsonResponse = new JSONObject(responseString);

                        if (jsonResponse.optString("status").equalsIgnoreCase("OK"))
                        {
                            updateSubscribedTopicIds();
                            EV.post(EV_TOPIC_PUSH_STATE_CHANGED, folder);
                        }
                    }
                    catch (Throwable ignore) {}
                }
            }
        };

        getPushExecutor().execute(addPushSubscription);
    }

    protected StartupTrigger createStartupTrigger()
    {
        // Starts with 2000 and four event names. onAccumulatedEvents acts on evAppInitDone and
        // evDocAccessUpdated through the shouldLoad checks below.
        return new StartupTrigger(2000, "evAppInitDone", "evDocAccessUpdated", "evIssueDirUpdate", "evSsoStateChanged");
    }

    /**
     * Mirrors addPushSubscription. The ID leaves the in-memory set immediately, and the server
     * call to the delete endpoint confirms the change.
     */
    public void deletePushSubscription(final TMGSTopicFolder folder)
    {
        if (mAppCallback == null || !mAppCallback.useTopicPushSubscriptions()) return;
        if (folder == null) return;

        final String folderId = folder.getGsFolderId();
        if (folderId == null || folderId.length() == 0) return;

        if (mSubscribedTopicsIds == null) loadSubscribedTopicIds();
        if (mSubscribedTopicsIds.contains(folderId)) mSubscribedTopicsIds.remove(folderId);

        Runnable deletePushSubscription = new Runnable()
        {
            @Override
            public void run()
            {
                String url = mAppCallback.tmgsGetAPIBaseUrl();
                if (url == null) return;

                Uri.Builder builder = Uri.parse(url + "/push_subscriptions/delete").buildUpon();

                builder.appendQueryParameter("applicationId", mAppCallback.getApplicationId());
                builder.appendQueryParameter("appId", mAppCallback.getAppId());

                String udid = mAppCallback.getUDID();
                if (udid == null) return;
                builder.appendQueryParameter("udid", udid);

                builder.appendQueryParameter("folderId", folderId);

                P4PHttp.Response response = App.get().p4pHttp().POST(builder.build().toString()).execSync();

                if (response.success())
                {
                    try
                    {
                        String responseString = response.getContentStr();
                        JSONObject jsonResponse = new JSONObject(responseString);

                        if (jsonResponse.optString("status").equalsIgnoreCase("OK"))
                        {
                            updateSubscribedTopicIds();
                            EV.post(EV_TOPIC_PUSH_STATE_CHANGED, folder);
                        }
                    }
                    catch (Throwable ignore) {}
                }
            }
        };

        getPushExecutor().execute(deletePushSubscription);
    }

    /**
     * Clears the callback's cache and both lazily built issue ID strings. StartupTrigger calls
     * this before every startup load.
     */
    public void destroyCache()
    {
        mAppCallback.destroyCache();
        mAccessibleIssuesIdsStringCache = null;
        mDownloadedIssuesIdsStringCache = null;
    }

    /**
     * The merge result arrives in uiEvent, which updates folders and then reloads the topic
     * monitor.
     */
    public void executeTopicMonitorMerge()
    {
        TMGSQuery.Builder qBuilder = new TMGSQuery.Builder();
        qBuilder.setType(TMGSQuery.TYPE.TOPIC_MONITOR_MERGE)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid());

        TMGSQuery q = qBuilder.build();
        q.execute();
    }

    public String getAccessibleIssuesIdsString()
    {
        if (mAccessibleIssuesIdsStringCache == null)
        {
            // Built once from the callback's accessible documents and reused until destroyCache.
            mAccessibleIssuesIdsStringCache = Issue.genIssuesIdsCommaSeparatedString(mAppCallback.getAccessibleDocuments());
        }
        return mAccessibleIssuesIdsStringCache;
    }

    /**
     * Joins the callback's base URL with a path for each query type. For example, base ".../api"
     * and TOPIC_MONITOR_NEW_HITS_COUNT give ".../api/tm/newarticlesnum". A null base URL is
     * reported as an exception, printed, and returned as null. Types not listed also return null.
     */
    public String getApiUrl(TMGSQuery.TYPE type)
    {
        String url = null;

        try
        {
            String baseUrl = mAppCallback.tmgsGetAPIBaseUrl();
            if (baseUrl == null) throw new IllegalStateException("TM/GS/BM base api url ( GSBaseURL param ) not set!");

            switch (type)
            {
                case SEARCH:
                    url = baseUrl + "/search";
                    break;
                case SEARCH_COUNT:
                    url = baseUrl + "/search/count";
                    break;
                case SEARCH_COUNT_RESET:
                    url = baseUrl + "/search/reset";
                    break;
                case TOPIC_MONITOR_GET:
                    url = baseUrl + "/tm/get";
                    break;
                case TOPIC_MONITOR_MERGE:
                    url = baseUrl + "/tm/merge";
                    break;
                case TOPIC_MONITOR_ADD:
                    url = baseUrl + "/tm/add";
                    break;
                case TOPIC_MONITOR_DELETE:
                    url = baseUrl + "/tm/delete";
                    break;
                case TOPIC_MONITOR_LIST:
                    url = baseUrl + "/tm/list";
                    break;
                case TOPIC_MONITOR_NEW_HITS_COUNT:
                    url = baseUrl + "/tm/newarticlesnum";
                    break;
                case TOPIC_MONITOR_SUGGESTIONS:
                    // Only suggestions carry a query parameter in the URL itself, the callback's
                    // applicationId.
                    url = baseUrl + "/predefinedtopic?applicationId=" + mAppCallback.getApplicationId();
                    break;
                case BOOKMARKS_ORGANIZE:
                    url = baseUrl + "/bookmarks";
                default:
                    break;
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return url;
    }

    public TMGSAppCallback getAppCallback()
    {
        return mAppCallback;
    }

    public TMGSBookmark getBookmark(TMGSArticle item)
    {
        return mAppCallback.getBookmarksIO().getBookmarkForArticle(item);
    }

    /**
     * Returns the query without starting it. The caller decides whether to execute or load it.
     */
    public TMGSQuery getBookmarks(TMGSFilter filter)
    {
        TMGSQuery.Builder qBuilder = new TMGSQuery.Builder();
        qBuilder.setType(TMGSQuery.TYPE.BOOKMARKS_ORGANIZE).setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid());
        // The query holds the callback's current bookmarks, as they are when this is called.
        qBuilder.setFilter(filter).setBookmarks(mAppCallback.getBookmarksIO().getBookmarks());
        TMGSQuery q = qBuilder.build();

        return q;
    }

    public String getDownloadedIssuesIdsString()
    {
        if (mDownloadedIssuesIdsStringCache == null)
        {
            mDownloadedIssuesIdsStringCache = Issue.genIssuesIdsCommaSeparatedString(mAppCallback.getDownloadedIssues());
        }
        return mDownloadedIssuesIdsStringCache;
    }

    public Executor getExecutor()
    {
        return mExecutor;
    }

    public TMGSQuery getLastBookmarksQuery()
    {
        return mLastBookmarksQuery;
    }

    public TMGSQuery getLastSearchQuery()
    {
        return mLastSearchQuery;
    }

    public TMGSQuery getLastTmQuery()
    {
        return mLastTmGetQuery;
    }

    protected Executor getPushExecutor()
    {
        return getExecutor();
    }

    public StartupTrigger getStartupTrigger()
    {
        return mStartupTrigger;
    }

    public long getTimestampMillis()
    {
        return System.currentTimeMillis();
    }

    public List<TMGSTopicFolder> getSuggestionFolders()
    {
        return mSuggestionFolders;
    }

    /**
     * With the unread indicator on and the map loaded, this returns the sum of the per-folder
     * counts. For example, {a=3, b=5} gives 8. Otherwise it returns the server total from the last
     * new-hits query.
     */
    public int getTmNewHitsCount()
    {
        if (mTmNewHitscountByGsId == null || mAppCallback == null || !mAppCallback.useTopicUnreadIndicator())
        {
            return mTmNewHitscount;
        }

        int count = 0;
        for (String gsId : mTmNewHitscountByGsId.keySet())
        {
            count += mTmNewHitscountByGsId.get(gsId);
        }

        return count;

    }

    /**
     * Loads the stored counts on first use. Returns 0 when the indicator is off, the folder has no
     * GS id, or the folder has no entry.
     */
    public int getTmNewHitsCount(TMGSTopicFolder folder)
    {
        if (mAppCallback == null || !mAppCallback.useTopicUnreadIndicator()) return 0;
        if (mTmNewHitscountByGsId == null) loadNewHitsByGsId();
        if (folder == null || folder.getGsFolderId() == null || folder.getGsFolderId().length() == 0)
            return 0;

        if (mTmNewHitscountByGsId != null)
        {
            Integer count = mTmNewHitscountByGsId.get(folder.getGsFolderId());
            if (count == null) return 0;
            else return count.intValue();
        }

        return 0;
    }

    public TMGSTopicFolder getTopicFolderByGsId(String gsId)
    {
        if (mTopicFoldersByGsId == null) return null;
        return mTopicFoldersByGsId.get(gsId);
    }

    /**
     * Tries an exact match on the lowercased phrase first, then a case-insensitive scan of the
     * folder list. The phrase must be non-null. Returns null before any folders have loaded.
     */
    public TMGSTopicFolder getTopicFolderByPhrase(String phrase)
    {
        if (mTopicFoldersByPhrase == null) return null;

        phrase = phrase.toLowerCase();

        TMGSTopicFolder answer = mTopicFoldersByPhrase.get(phrase);
        if (answer != null) return answer;

        // Safe to call getTopicFolders here because the phrase map and folder list are always set
        // together.
        for (TMGSTopicFolder folder : getTopicFolders())
        {
            if (folder.getPhrase().equalsIgnoreCase(phrase)) return folder;
        }

        return null;

    }

    public List<TMGSTopicFolder> getTopicFolders()
    {
        return mTopicFolders;
    }

    /**
     * Builds an unstarted TOPIC_MONITOR_GET query with persisted filters for the given folders.
     * Any builder failure is returned as null.
     */
    public TMGSQuery getTopicMonitor(TMGSFilter filter, List<TMGSTopicFolder> topicFolders)
    {
        TMGSQuery tmQuery = null;

        try
        {
            TMGSQuery.Builder tmbuilder = new TMGSQuery.Builder();
            tmQuery = tmbuilder.setType(TMGSQuery.TYPE.TOPIC_MONITOR_GET)
                    .setAppId(mAppCallback.getAppId())
                    .setSsoId(mAppCallback.getSsoid())
                    .setTopicFolders(topicFolders).setPersistFilters(true)
                    .setFilter(filter)
                    .build();

            return tmQuery;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Compares IDs ignoring case, scanning the whole set. Loads the stored set first if needed.
     */
    public boolean hasPushSubscription(TMGSTopicFolder folder)
    {
        if (mAppCallback == null || !mAppCallback.useTopicPushSubscriptions() || folder == null || folder.getGsFolderId() == null) return false;

        boolean answer = false;

        if(mSubscribedTopicsIds == null) loadSubscribedTopicIds();

        for (String subscribedId : mSubscribedTopicsIds)
        {
            if (subscribedId.equalsIgnoreCase(folder.getGsFolderId()))
            {
                answer = true;
                break;
            }
        }

        return answer;
    }

    public boolean hasPushSubscription(String phrase)
    {
        if (mAppCallback == null || !mAppCallback.useTopicPushSubscriptions() || phrase == null || phrase.length() == 0) return false;

        // An unknown phrase gives a null folder, which the overload answers with false.
        return hasPushSubscription(getTopicFolderByPhrase(phrase));
    }

    /**
     * Both length bounds are inclusive. With min 3 and max 50, "ab" fails and "abc" passes.
     */
    public boolean isValidSearchTerm(String term)
    {
        return !(term == null
                || term.length() < mAppCallback.getMinSearchPhraseLength()
                || term.length() > mAppCallback.getMaxSearchPhraseLength());

    }

    /**
     * When no bookmark result exists yet and caching is allowed, the cached result is loaded first
     * and kept as the last query. A fresh query is then always loaded from the server and cached
     * under the same key.
     */
    public void loadBookmarksOnStart(boolean noCache)
    {
        if (mLastBookmarksQuery == null && !noCache)
        {
            TMGSQuery.Builder qBuilder = new TMGSQuery.Builder();
            qBuilder.setType(TMGSQuery.TYPE.BOOKMARKS_ORGANIZE).setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid());
            qBuilder.setFilter(mAppCallback.getDefaultBookmarksFilter()).setBookmarks(mAppCallback.getBookmarksIO().getBookmarks());
            mLastBookmarksQuery = qBuilder.build();
            mLastBookmarksQuery.loadFromCache(CACHE_BOOKMARKS_ORGANIZE);
        }

        TMGSQuery.Builder qBuilder = new TMGSQuery.Builder();
        qBuilder.setType(TMGSQuery.TYPE.BOOKMARKS_ORGANIZE).setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid());
        qBuilder.setFilter(mAppCallback.getDefaultBookmarksFilter()).setBookmarks(mAppCallback.getBookmarksIO().getBookmarks());
        TMGSQuery q = qBuilder.build();
        q.loadFromServerAndCache(CACHE_BOOKMARKS_ORGANIZE);
    }

    /**
     * The cache pass, again run only when caching is allowed and no TM get result exists, requests
     * the cached get, and suggestions when enabled, before the server loads. The server pass
     * always loads the topic list and the topic monitor, then refreshes new-hit counts,
     * suggestions and push subscriptions.
     */
    public void loadTopicMonitorOnStart(boolean noCache)
    {
        if (mLastTmGetQuery == null && !noCache)
        {
            TMGSQuery.Builder tmbuilder = new TMGSQuery.Builder();
            mLastTmGetQuery = tmbuilder.setType(TMGSQuery.TYPE.TOPIC_MONITOR_GET)
                    .setAppId(mAppCallback.getAppId())
                    .setSsoId(mAppCallback.getSsoid())
                    .setTopicFolders(mTopicFolders)
                    .build();

            mLastTmGetQuery.loadFromCache(CACHE_TM_GET);

            if (mAppCallback != null && mAppCallback.useTopicSuggestions())
            {
                TMGSQuery.Builder builder = new TMGSQuery.Builder();
                TMGSQuery q = builder.setType(TMGSQuery.TYPE.TOPIC_MONITOR_SUGGESTIONS).setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid()).build();
                q.loadFromCache(CACHE_SUGGESTIONS);
            }
        }

        TMGSQuery.Builder tmbuilder = new TMGSQuery.Builder();
        TMGSQuery tmQuery = tmbuilder.setType(TMGSQuery.TYPE.TOPIC_MONITOR_LIST)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid())
                .build();

        tmQuery.loadFromServerAndCache(CACHE_TM_LIST);

        tmbuilder = new TMGSQuery.Builder();
        tmQuery = tmbuilder.setType(TMGSQuery.TYPE.TOPIC_MONITOR_GET)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid())
                .setTopicFolders(mTopicFolders)
                .build();

        tmQuery.loadFromServerAndCache(CACHE_TM_GET);

        refreshTopicMonitorNewHitsIndicator();
        refreshTopicMonitorSuggestions();

        refreshPushSubscriptions();
    }

    /**
     * Each folder update, changed or not, starts a SEARCH_COUNT query with the default filter. Its
     * result refreshes the per-folder unread counts in uiEvent.
     */
    protected void onFoldersUpdated(TMGSQuery query, boolean notify)
    {
        if (notify) EV.post(EV_TOPIC_FOLDERS_UPDATED, query);

        if (getAppCallback() != null)
            refreshTopicMonitorNewHitsIndicatorForTopics(getAppCallback().getDefaultFilter());
    }

    /**
     * Replaces the local subscription set with the server's list. IDs the server lacks are
     * removed, and IDs it has are added.
     */
    public void refreshPushSubscriptions()
    {
        if (mAppCallback == null || !mAppCallback.useTopicPushSubscriptions()) return;
        if(mSubscribedTopicsIds == null) loadSubscribedTopicIds();

        Runnable refreshit = new Runnable()
        {
            @Override
            public void run()
            {
                String url = mAppCallback.tmgsGetAPIBaseUrl();
                if (url == null) return;

                Uri.Builder builder = Uri.parse(url + "/push_subscriptions/list").buildUpon();

                builder.appendQueryParameter("applicationId", mAppCallback.getApplicationId());
                builder.appendQueryParameter("appId", mAppCallback.getAppId());

                String udid = mAppCallback.getUDID();
                if (udid == null) return;
                builder.appendQueryParameter("udid", udid);

                P4PHttp.Response response = App.get().p4pHttp().GET(builder.build().toString()).execSync();

                if (response.success())
                {
                    try
                    {
                        List<String> subscribedIds = new ArrayList<>();

                        String responseString = response.getContentStr();
                        JSONObject jsonResponse = new JSONObject(responseString);

                        if (jsonResponse.optString("status").equalsIgnoreCase("OK"))
                        {
                            JSONObject data = jsonResponse.optJSONObject("data");
                            // A missing "data" object throws here, lands in the catch, and leaves
                            // the set unchanged.
                            JSONArray folders = data.optJSONArray("folders");

                            if (folders != null)
                            {
                                for (int i = 0; i < folders.length(); i++)
                                {
                                    String gsFolderId = folders.optString(i);
                                    if (gsFolderId != null) if (gsFolderId.length() > 0) subscribedIds.add(gsFolderId);
                                }
                            }

                            // Retain then add makes the set equal to the server list. For example,
                            // local {a,b} with server [b,c] becomes {b} and then {b,c}. Clearing
                            // and refilling instead would leave a moment with an empty set.
                            mSubscribedTopicsIds.retainAll(subscribedIds);
                            mSubscribedTopicsIds.addAll(subscribedIds);

                            updateSubscribedTopicIds();

                            EV.post(EV_TOPIC_PUSH_STATE_CHANGED, null);
                        }
                    }
                    catch (Throwable ignore) {}
                }
            }
        };

        getPushExecutor().execute(refreshit);
    }

    /**
     * Requests the server's total of new topic hits. uiEvent stores it in mTmNewHitscount and
     * posts EV_NEW_TM_HITS_COUNT.
     */
    public void refreshTopicMonitorNewHitsIndicator()
    {
        TMGSQuery.Builder qBuilder = new TMGSQuery.Builder();
        qBuilder.setType(TMGSQuery.TYPE.TOPIC_MONITOR_NEW_HITS_COUNT)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid());

        TMGSQuery q = qBuilder.build();
        q.execute();

    }

    /**
     * Loads stored counts before the request so they are available until the SEARCH_COUNT result
     * replaces them.
     */
    public void refreshTopicMonitorNewHitsIndicatorForTopics(TMGSFilter filter)
    {
        if (mAppCallback == null || !mAppCallback.useTopicUnreadIndicator()) return;
        if (mTmNewHitscountByGsId == null) loadNewHitsByGsId();

        TMGSQuery.Builder qBuilder = new TMGSQuery.Builder();
        qBuilder.setType(TMGSQuery.TYPE.SEARCH_COUNT)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid())
                .setFilter(filter);

        TMGSQuery q = qBuilder.build();
        q.execute();
    }

    public void refreshTopicMonitorSuggestions()
    {
        if (mAppCallback == null || !mAppCallback.useTopicSuggestions()) return;
        TMGSQuery.Builder builder = new TMGSQuery.Builder();
        builder.setType(TMGSQuery.TYPE.TOPIC_MONITOR_SUGGESTIONS)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid())
                .setHttpMethod("GET");

        // Results are cached under CACHE_SUGGESTIONS and applied through updateSuggestions.
        TMGSQuery query = builder.build();
        query.loadFromServerAndCache(CACHE_SUGGESTIONS);
    }

    public boolean removeBookmark(TMGSBookmark b)
    {
        return removeBookmark(b, false);
    }

    /**
     * Removes the bookmark at once. Only saving and syncing is either immediate or delayed by the
     * debounce below.
     */
    public boolean removeBookmark(TMGSBookmark b, boolean delayed)
    {
        boolean answer = mAppCallback.getBookmarksIO().removeBookmark(b);

        // In delayed mode the save + sync runs after a 2 second delay, restarted by every further call

        if (delayed)
        {
            if (bookmarksSaveAndSyncHandler == null)
            {
                // new Handler() binds to the calling thread's Looper, so delayed calls must come
                // from a thread that has one, such as the main thread.
                bookmarksSaveAndSyncHandler = new Handler();
            }

            // A single runnable is created once and reused. After it runs it clears the running
            // flag, so the next call simply posts it again.
            if (bookmarksSaveAndSyncRunnable != null)
            {
                if (bookmarsSaveAndSyncTaskRunning)
                {
                    // Cancel - restart the still pending execution
                    bookmarksSaveAndSyncHandler.removeCallbacks(bookmarksSaveAndSyncRunnable);
                    bookmarsSaveAndSyncTaskRunning = false;
                }
            }
            else
            {
                bookmarksSaveAndSyncRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mAppCallback.getBookmarksIO().saveAndSync();
                        bookmarsSaveAndSyncTaskRunning = false;
                    }
                };
            }

            // Each call restarts the 2000 ms wait. For example, removals 1 s apart give one save
            // and sync 2 s after the last removal.
            bookmarsSaveAndSyncTaskRunning = true;
            bookmarksSaveAndSyncHandler.postDelayed(bookmarksSaveAndSyncRunnable, 2000);
        }
        else
        {
            mAppCallback.getBookmarksIO().saveAndSync();
        }

        return answer;
    }

    public boolean removeBookmarksForItems(Collection<TMGSItem> items)
    {
        return removeBookmarksForItems(items, true);
    }

    /**
     * Collects the bookmarks attached to the items and removes them in one batch. Returns true
     * only if that removal reports success. Errors are swallowed, and save and sync still runs
     * when requested, even with nothing removed.
     */
    public boolean removeBookmarksForItems(Collection<TMGSItem> items, boolean saveAndSync)
    {
        boolean answer = false;

        try
        {
            int n = items.size();
            List<TMGSBookmark> dels = new ArrayList<>(n);

            for (TMGSItem item : items)
            {
                if (item.getBookmark() != null) dels.add(item.getBookmark());
            }

            if (dels.size() > 0)
            {
                if (mAppCallback.getBookmarksIO().removeBookmarks(dels))
                {
                    answer = true;
                }
            }
        }
        catch (Throwable t)
        {
        }

        if (saveAndSync) mAppCallback.getBookmarksIO().saveAndSync();
        return answer;
    }

    public void resetLastSearchQuery()
    {
        mLastSearchQuery = null;
    }

    /**
     * Clears the in-memory counts only when the unread indicator is on, without rewriting
     * preferences. In every case it requests a fresh total from the server.
     */
    public void resetTmNewHitsCount()
    {
        if (mAppCallback != null && mAppCallback.useTopicUnreadIndicator())
        {
            mTmNewHitscount = 0;
            if (mTmNewHitscountByGsId != null) mTmNewHitscountByGsId.clear();
        }

        refreshTopicMonitorNewHitsIndicator();
    }

    /**
     * Does nothing unless the folder currently has a stored count. The count is then dropped
     * locally and saved, and a SEARCH_COUNT_RESET query is sent. Its result posts
     * EV_NEW_TM_HITS_COUNT with the folder.
     */
    public void resetTmNewHitsCount(TMGSTopicFolder folder)
    {
        if (mAppCallback == null || !mAppCallback.useTopicUnreadIndicator() || folder == null || folder.getGsFolderId() == null || folder.getGsFolderId().length() == 0) return;
        if (mTmNewHitscountByGsId == null) return;
        if (!mTmNewHitscountByGsId.containsKey(folder.getGsFolderId())) return;

        mTmNewHitscountByGsId.remove(folder.getGsFolderId());
        saveNewHitsByGsId();

        TMGSQuery.Builder builder = new TMGSQuery.Builder();
        builder.setType(TMGSQuery.TYPE.SEARCH_COUNT_RESET).setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid()).setTopicFolder(folder).build().execute();
    }

    /**
     * Throws IllegalArgumentException for an invalid term or a null filter. Returns null if
     * building fails. The built query is not started, but it is kept as the last search.
     */
    public TMGSQuery search(String searchPhrase, TMGSFilter filter)
    {
        if (!isValidSearchTerm(searchPhrase) || filter == null) throw new IllegalArgumentException();

        TMGSQuery.Builder qBuilder = null;
        try
        {
            qBuilder = new TMGSQuery.Builder();
            qBuilder
                    .setAppId(mAppCallback.getAppId())
                    .setSsoId(mAppCallback.getSsoid())
                    .setSearchPhrase(searchPhrase)
                    .setSecondSearch(true)
                    .setFilter(filter);

            mLastSearchQuery = qBuilder.build();

            return mLastSearchQuery;
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    public void searchInfoPopupShown()
    {
        App.get().getDefaultPreferences().edit().putBoolean(PREF_SEARCH_INFO_WAS_SHOWN, true).apply();
    }

    /**
     * The add result is handled in uiEvent, which updates folders and reloads the topic monitor.
     */
    public void setTopicForPhrase(String phrase)
    {
        TMGSQuery.Builder qBuilder = new TMGSQuery.Builder();
        qBuilder.setType(TMGSQuery.TYPE.TOPIC_MONITOR_ADD)
                .setSearchPhrase(phrase)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid());

        TMGSQuery q = qBuilder.build();
        q.execute();
    }

    /**
     * Shows the popup only while topic monitoring is active and only until searchInfoPopupShown
     * has stored the flag.
     */
    public boolean shouldShowSearchInfoPopup()
    {
        if (!mAppCallback.isThemenMonitorActive()) return false;

        boolean shown = App.get().getDefaultPreferences().getBoolean(PREF_SEARCH_INFO_WAS_SHOWN, false);
        return !shown;
    }

    /**
     * Handles only successful queries that have a response and dispatches on their type. It always
     * returns true, for every event.
     */
    @Override
    public boolean uiEvent(String name, Object data)
    {
        if (name.equals(EV_QUERY_RESULT_SET_UPDATED))
        {
            final TMGSQuery query = (TMGSQuery) data;

            if (query.isSuccess() && query.getReponse() != null)
            {
                switch (query.getType())
                {
                    case SEARCH:
                        updateFolders(query);
                        break;
                    case TOPIC_MONITOR_GET:
                        mLastTmGetQuery = query;
                        updateFolders(query);
                        break;
                    // Topic changes update the folders, then reload the full topic monitor with
                    // the last used filter, or null if none, and cache the result.
                    case TOPIC_MONITOR_ADD:
                    case TOPIC_MONITOR_DELETE:
                    case TOPIC_MONITOR_MERGE:
                    {
                        updateFolders(query);

                        TMGSFilter filter = mLastTmGetQuery == null ? null : mLastTmGetQuery.getFilter();

                        getTopicMonitor(filter, mTopicFolders).loadFromServerAndCache(CACHE_TM_GET);
                        break;
                    }

                    case TOPIC_MONITOR_LIST:
                        updateFolders(query);
                        break;
                    case TOPIC_MONITOR_NEW_HITS_COUNT:
                        mTmNewHitscount = query.getReponse().mTotalResults;
                        EV.post(EV_NEW_TM_HITS_COUNT, mTmNewHitscount);
                        break;
                    case SEARCH_COUNT:
                        // The server's per-folder counts replace the local map entirely and are
                        // saved. The posted total is then the sum of these counts.
                        mTmNewHitscountByGsId = query.getReponse().mTopicResultsByGsId;
                        saveNewHitsByGsId();
                        EV.post(EV_NEW_TM_HITS_COUNT, getTmNewHitsCount());
                        break;
                    case SEARCH_COUNT_RESET:
                        EV.post(EV_NEW_TM_HITS_COUNT, query.mTopicFolder);
                        break;
                    case TOPIC_MONITOR_SUGGESTIONS:
                        updateSuggestions(query);
                        break;
                    case BOOKMARKS_ORGANIZE:
                        mLastBookmarksQuery = query;
                        EV.post(EV_BOOKMARKS_LOADED, query);
                        break;
                    default:
                        break;
                }
            }
        }

        return true;
    }

    /**
     * Does nothing if the ID is not among the loaded folders, for example before any folder result
     * has arrived.
     */
    public void unsetTopicByGsId(String folderGsId)
    {
        TMGSTopicFolder folder = getTopicFolderByGsId(folderGsId);
        if (folder == null) return;

        TMGSQuery.Builder qBuilder = new TMGSQuery.Builder();
        qBuilder.setType(TMGSQuery.TYPE.TOPIC_MONITOR_DELETE)
                .setTopicFolder(folder)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid());

        TMGSQuery q = qBuilder.build();
        q.execute();
    }

    public void unsetTopicForPhrase(String phrase)
    {
        TMGSTopicFolder folder = getTopicFolderByPhrase(phrase);
        if (folder == null) return;

        TMGSQuery.Builder qBuilder = new TMGSQuery.Builder();
        qBuilder.setType(TMGSQuery.TYPE.TOPIC_MONITOR_DELETE)
                .setTopicFolder(folder)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid());

        TMGSQuery q = qBuilder.build();
        q.execute();
    }

    /**
     * A null or unchanged folder list keeps the current state and posts no update, but still
     * refreshes counts. A changed list replaces the list and both lookup maps from the same
     * response.
     */
    protected void updateFolders(TMGSQuery query)
    {
        List<TMGSTopicFolder> topicFolders = query.getReponse().getTopicFolders();
        if (topicFolders == null || topicFolders.equals(mTopicFolders))
        {
            onFoldersUpdated(query, false);
        }
        else
        {
            mTopicFolders = topicFolders;
            mTopicFoldersByPhrase = query.getReponse().getTopicFoldersByPhrase();
            mTopicFoldersByGsId = query.getReponse().getTopicFoldersByGsId();
            onFoldersUpdated(query, true);
        }
    }

    /**
     * Stores and announces suggestions only when the response has a list that differs from the
     * current one.
     */
    protected void updateSuggestions(TMGSQuery query)
    {
        List<TMGSTopicFolder> suggestions = query.getReponse().getTopicFolders();
        if (suggestions != null && !suggestions.equals(mSuggestionFolders))
        {
            mSuggestionFolders = suggestions;
            EV.post(EV_SUGGESTION_FOLDERS_UPDATED, query);
        }
    }

    /**
     * Collects the startup events named in createStartupTrigger and runs the initial topic monitor
     * load when they are delivered together.
     */
    public class StartupTrigger extends EventAccumulator
    {
        public StartupTrigger(long initialDebounceMillis, String... eventNames)
        {
            super(initialDebounceMillis, eventNames);
        }

        /**
         * When the app state already exists, this injects an evAppInitDone event, so startup does
         * not depend on catching that event later.
         */
        public void checkStartupTrigger()
        {
            if (App.get().getState() != null)
            {
                uiEvent("evAppInitDone", App.get().getState());
            }
        }

        /**
         * Cache loading wins over no-cache loading. For example, [evDocAccessUpdated,
         * evAppInitDone] with no TM get result yet loads with cache. Batches that match neither
         * check only clear the caches.
         */
        @Override
        public void onAccumulatedEvents(List<AccumulatedEvent> eventList)
        {
            // The processingStarted and processingDone calls bracket the whole load, including
            // destroyCache.
            processingStarted();

            TMGSManager.this.destroyCache();

            boolean shouldLoadWithCache = false;
            boolean shouldLoadWithNoCache = false;

            for (AccumulatedEvent event : eventList)
            {
                if (shouldLoadWithCache(event))
                {
                    shouldLoadWithCache = true;
                }
                else if (shouldLoadWithNoCache(event))
                {
                    shouldLoadWithNoCache = true;
                }
            }

            if (shouldLoadWithCache)
            {
                loadTopicMonitorOnStart(false);
            }
            else if (shouldLoadWithNoCache)
            {
                loadTopicMonitorOnStart(true);
            }

            processingDone();

        }

        /**
         * True only for app init while no topic monitor get result exists. Once mLastTmGetQuery is
         * set, a later init event alone triggers no reload.
         */
        protected boolean shouldLoadWithCache(@NonNull AccumulatedEvent event)
        {
            return event.eventName.equals("evAppInitDone") && mLastTmGetQuery == null;
        }

        protected boolean shouldLoadWithNoCache(@NonNull AccumulatedEvent event)
        {
            return event.eventName.equals("evDocAccessUpdated");
        }
    }
}
