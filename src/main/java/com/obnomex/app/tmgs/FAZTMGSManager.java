/*
 * Keeps the topic-monitor folder list on top of TMGSManager, laying local additions and removals
 * that the server has not yet confirmed over the server's folders. addTopic and
 * unsetTopicForPhrase change the pending list and set under the mPendingTopics lock, persist them
 * to the default SharedPreferences and send add or delete queries. onFoldersUpdated drops pending
 * entries the server has confirmed, and on its first run it reloads persisted pending changes and
 * sends them again. getTopicFolders merges server folders and pending state into a cached list
 * that is reset whenever pending state is saved. Startup loading has two phases: the folder list
 * is read from cache first, and uiEvent resumes the load once a TOPIC_MONITOR_LIST result arrives.
 */
package com.obnomex.app.tmgs;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EventAccumulator;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.tmgs.TMGSAppCallback;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.p4p.tmgs.TMGSQuery;
import com.obnomex.p4p.tmgs.TMGSTopicFolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Installed as the base class's singleton by init; get() casts that shared singleton, so it
 * returns this type only after init has run.
 */
public  class FAZTMGSManager extends TMGSManager {

    /**
     * Cache keys for the topic and author result queries; loadTopicMonitorOnStart also uses the
     * same values as string literals for its server refresh.
     */
    public static final String CACHE_TM_GET_TOPICS = "TOPIC_MONITOR_GET_TOPICS";
    public static final String CACHE_TM_GET_AUTHORS = "TOPIC_MONITOR_GET_AUTHORS";

    private static final String TAG = FAZTMGSManager.class.getSimpleName();
    /**
     * SharedPreferences keys under which the pending additions (raw phrases) and pending removals
     * are stored.
     */
    public static final String CACHE_PENDING_FOLDERS = "PENDING_FOLDERS";
    public static final String CACHE_PENDING_FOLDERS_TO_REMOVE = "PENDING_FOLDERS_TO_REMOVE";

    /**
     * Id given to every folder created locally, before the server has assigned one.
     */
    private static final int K_UNIQUE_ID_PENDING = -1;
    /**
     * Set by the first onFoldersUpdated once persisted pending state is loaded and replayed, so
     * the replay happens at most once per instance.
     */
    private boolean mPendingTopicsLoaded = false;
    /**
     * Merged view built by getTopicFolders; null means it must be rebuilt, which happens after
     * savePendingTopics, or after onFoldersUpdated reports changed dates.
     */
    private List<TMGSTopicFolder> mCachedTopics = null;
    /**
     * Folders added locally but not yet in the server list; this list is also the lock for all
     * pending state and for the merged cache.
     */
    private final List<TMGSTopicFolder> mPendingTopics = new ArrayList<>();
    /**
     * Phrases removed locally while the server list still holds them, kept as the raw strings
     * passed to unsetTopicForPhrase.
     */
    private final Set<String> mPendingTopicsToRemove = new HashSet<>();
    /**
     * True while startup waits for the folder list; the second flag remembers whether the resumed
     * load must skip the cache.
     */
    private boolean mPendingLoadTopicMonitorOnStart = false;
    private boolean mPendingLoadTopicMonitorOnStartForceNoCache = false;
    /**
     * Latest topic and author result queries, set by the startup cache load or by successful
     * TOPIC_MONITOR_GET results in uiEvent.
     */
    private FAZTMGSTopicQuery mLastTopicsQuery, mLastAuthorsQuery;

    protected FAZTMGSManager(final TMGSAppCallback cb) {
        super(cb);
    }

    /**
     * A new instance is made only when none exists or the callback differs, so repeated calls with
     * the same callback keep the current instance and its pending state; each new instance checks
     * its startup trigger at once.
     */
    public static void init(final TMGSAppCallback cb) {
        if (mSingleton == null || mSingleton.getAppCallback() != cb) {
            mSingleton = new FAZTMGSManager(cb);
            mSingleton.getStartupTrigger().checkStartupTrigger();
        }
    }

    private static boolean containsTopicPhrase(final List<TMGSTopicFolder> topicFolders,
                                               final TMGSTopicFolder tf) {
        // Matching is done by hasSameTopicPhrase, so it ignores case and compares both phrase
        // forms.
        return indexOfTopicPhrase(topicFolders, tf) > -1;
    }

    private static boolean containsTopicPhrase(final List<TMGSTopicFolder> topicFolders,
                                               final String tf) {
        return indexOfTopicPhrase(topicFolders, tf) > -1;
    }

    public static FAZTMGSManager get() {
        return (FAZTMGSManager) mSingleton;
    }

    /**
     * Returns author_id from the first search parameter whose field_name is authors_ids, ignoring
     * case. For example [{"field_name":"authors_ids","author_id":"42"}] gives "42"; a matching
     * object without author_id gives the empty string, because optString returns it for missing
     * keys.
     */
    public static String getAuthorId(final TMGSTopicFolder tf) {
        if (tf == null || tf.getSearchParameters() == null) {
            return null;
        }

        for (int i = 0; i < tf.getSearchParameters().length(); i++) {
            final JSONObject o = tf.getSearchParameters().optJSONObject(i);
            if (o != null) {
                if (o.optString("field_name").equalsIgnoreCase("authors_ids")) {
                    return o.optString("author_id");
                }
            }
        }

        return null;
    }

    public static String getDisplayedNameForTopic(final String displayPhrase) {
        if (displayPhrase != null) {
            // The raw phrase is passed both as the source of the search parameters and as the two
            // fallback values.
            return TMGSTopicFolder.getDisplayPhrase(TMGSTopicFolder.getSearchParameters(displayPhrase), displayPhrase, displayPhrase);
        }

        return null;
    }

    /**
     * Two folders match when the raw or clean phrase of one equals the raw or clean phrase of the
     * other, ignoring case; all four pairings are checked.
     */
    private static boolean hasSameTopicPhrase(final TMGSTopicFolder tf1, final TMGSTopicFolder tf2) {
        if (tf1 == null && tf2 == null) {
            return true;
        } else { // at least one not null
            return (tf1.getPhrase().equalsIgnoreCase(tf2.getPhrase())
                    || tf1.getCleanPhrase().equalsIgnoreCase(tf2.getPhrase())
                    || tf1.getPhrase().equalsIgnoreCase(tf2.getCleanPhrase())
                    || tf1.getCleanPhrase().equalsIgnoreCase(tf2.getCleanPhrase()));
        }
    }

    /**
     * Matches when either the folder's raw phrase or its clean phrase equals the given string,
     * ignoring case.
     */
    private static boolean hasSameTopicPhrase(final TMGSTopicFolder tf1, final String phrase) {
        if (tf1 == null && phrase == null) {
            return true;
        } else { // at least one not null
            return (tf1.getPhrase().equalsIgnoreCase(phrase) || tf1.getCleanPhrase().equalsIgnoreCase(phrase));
        }
    }

    /**
     * Returns the index of the first folder that matches, or -1 when there is no match or when the
     * list or the folder is null.
     */
    private static int indexOfTopicPhrase(final List<TMGSTopicFolder> topicFolders,
                                          final TMGSTopicFolder tf) {
        if (topicFolders == null || tf == null) {
            return -1;
        }

        for (int i = 0; i < topicFolders.size(); i++) {
            if (hasSameTopicPhrase(topicFolders.get(i), tf)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Same as the folder variant, but matches against a plain phrase string; a null list or phrase
     * gives -1.
     */
    private static int indexOfTopicPhrase(final List<TMGSTopicFolder> topicFolders,
                                          final String phrase) {
        if (topicFolders == null || phrase == null) {
            return -1;
        }

        for (int i = 0; i < topicFolders.size(); i++) {
            if (hasSameTopicPhrase(topicFolders.get(i), phrase)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * A folder counts as an author topic when any search parameter has field_name authors_ids,
     * ignoring case; without parameters it is a plain topic.
     */
    public static boolean isAuthorTopic(final TMGSTopicFolder tf) {
        if (tf == null || tf.getSearchParameters() == null) {
            return false;
        }

        for (int i = 0; i < tf.getSearchParameters().length(); i++) {
            final JSONObject jO = tf.getSearchParameters().optJSONObject(i);
            if (jO != null) {
                if (jO.optString("field_name").equalsIgnoreCase("authors_ids")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same test as for a folder, with the parameters parsed from the display phrase by
     * TMGSTopicFolder.
     */
    public static boolean isAuthorTopic(final String displayPhrase) {
        if (displayPhrase != null) {
            final JSONArray parameters = TMGSTopicFolder.getSearchParameters(displayPhrase);
            if (parameters != null) {
                for (int i = 0; i < parameters.length(); i++) {
                    final JSONObject jO = parameters.optJSONObject(i);
                    if (jO != null) {
                        if (jO.optString("field_name").equalsIgnoreCase("authors_ids")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Merges the persisted sets into the in-memory ones without clearing them first; each stored
     * phrase becomes a folder with the pending id. Duplicate phrases are skipped, and a key that
     * is absent reads as null and adds nothing.
     */
    private void loadPendingFolders() {
        synchronized (mPendingTopics) {
            final SharedPreferences pref = App.get().getDefaultPreferences();
            final Set<String> source = pref.getStringSet(CACHE_PENDING_FOLDERS, null);
            if (source != null) {
                for (final String displayPhrase : source) {
                    final TMGSTopicFolder tf = new TMGSTopicFolder(K_UNIQUE_ID_PENDING, displayPhrase);
                    if (!containsTopicPhrase(mPendingTopics, tf)) {
                        mPendingTopics.add(tf);
                    }
                }
            }

            final Set<String> sourceRemove = pref.getStringSet(CACHE_PENDING_FOLDERS_TO_REMOVE, null);
            if (sourceRemove != null) {
                for (final String displayPhrase : sourceRemove) {
                    if (!mPendingTopicsToRemove.contains(displayPhrase)) {
                        mPendingTopicsToRemove.add(displayPhrase);
                    }
                }
            }
        }
    }

    /* The topic list is loaded first; topic and author results are loaded once it is available */
    private void loadTopicMonitorOnStart(final boolean forceNoCache, final boolean listLoaded) {
        // Resumed from uiEvent after the list arrived: the wait ends and the load goes straight on
        // to the result queries.
        if (listLoaded) {
            mPendingLoadTopicMonitorOnStart = false;
        } else {
            // Suggestions are read from cache on every call that allows the cache, even while the
            // folder list is still missing.
            if (!forceNoCache) {
                final TMGSQuery.Builder sqb = new TMGSQuery.Builder();
                sqb.setType(TMGSQuery.TYPE.TOPIC_MONITOR_SUGGESTIONS).setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid());
                sqb.build().loadFromCache("SUGGESTIONS");
            }

            // The first call without a folder list only asks for the cached list and returns;
            // uiEvent calls back with listLoaded set once a TOPIC_MONITOR_LIST result arrives.
            if (mTopicFolders == null && !mPendingLoadTopicMonitorOnStart) {
                mPendingLoadTopicMonitorOnStart = true;
                mPendingLoadTopicMonitorOnStartForceNoCache = forceNoCache;
                final TMGSQuery.Builder sqb = new TMGSQuery.Builder();
                sqb.setType(TMGSQuery.TYPE.TOPIC_MONITOR_LIST).setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid());
                sqb.build().loadFromCache("TOPIC_MONITOR_LIST");
                return;
            } else if (mPendingLoadTopicMonitorOnStart) { // the list load is still pending
                if (!forceNoCache) {
                    mPendingLoadTopicMonitorOnStartForceNoCache = false;
                }
                return;
            }
        }

        // load cached items, will be overridden once remote data loaded if something new
        if (!forceNoCache) {
            // The cached result queries are built only once; after that they are replaced only by
            // uiEvent.
            if (mLastTopicsQuery == null) {
                final FAZTMGSTopicQuery.Builder sqb = new FAZTMGSTopicQuery.Builder();
                sqb.setAuthors(false).setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid()).setTopicFolders(getTopicFolders(false));
                mLastTopicsQuery = sqb.build();
                mLastTopicsQuery.loadFromCache(CACHE_TM_GET_TOPICS);
            }

            if (mLastAuthorsQuery == null) {
                final FAZTMGSTopicQuery.Builder sqb = new FAZTMGSTopicQuery.Builder();
                sqb.setAuthors(true).setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid()).setTopicFolders(getTopicFolders(true));
                mLastAuthorsQuery = sqb.build();
                mLastAuthorsQuery.loadFromCache(CACHE_TM_GET_AUTHORS);
            }
        }

        // refresh caches with fresh server data
        {
            // The server refresh of the list, topics and authors runs on every call that gets this
            // far, whether or not the cache was skipped.
            final TMGSQuery.Builder sqb = new TMGSQuery.Builder();
            sqb.setType(TMGSQuery.TYPE.TOPIC_MONITOR_LIST).setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid());
            sqb.build().loadFromServerAndCache("TOPIC_MONITOR_LIST");
        }

        {
            final FAZTMGSTopicQuery.Builder sqb = new FAZTMGSTopicQuery.Builder();
            sqb.setAuthors(false).setLoadCached(false).setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid()).setTopicFolders(getTopicFolders(false));
            sqb.build().loadFromServerAndCache("TOPIC_MONITOR_GET_TOPICS");
        }

        {
            final FAZTMGSTopicQuery.Builder sqb = new FAZTMGSTopicQuery.Builder();
            sqb.setAuthors(true).setLoadCached(false).setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid()).setTopicFolders(getTopicFolders(true));
            sqb.build().loadFromServerAndCache("TOPIC_MONITOR_GET_AUTHORS");
        }

        // Refreshes the new-hits indicator with the callback's default filter, then suggestions
        // and push subscriptions, after the queries above have been queued.
        refreshTopicMonitorNewHitsIndicatorForTopics(getAppCallback().getDefaultFilter());
        refreshTopicMonitorSuggestions();
        refreshPushSubscriptions();
    }

    /**
     * Writes the raw phrases of the pending additions and the removal set to preferences with
     * apply, then resets the merged cache so that the next getTopicFolders reflects the change.
     */
    private void savePendingTopics() {
        synchronized (mPendingTopics) {
            final SharedPreferences pref = App.get().getDefaultPreferences();
            final SharedPreferences.Editor edit = pref.edit();
            final Set<String> displayPhraseSet = new HashSet<>(mPendingTopics.size());
            for (final TMGSTopicFolder tf : mPendingTopics) {
                displayPhraseSet.add(tf.getPhrase());
            }

            edit.putStringSet(CACHE_PENDING_FOLDERS, displayPhraseSet);
            edit.putStringSet(CACHE_PENDING_FOLDERS_TO_REMOVE, mPendingTopicsToRemove);
            edit.apply();

            mCachedTopics = null;
        }
    }

    /**
     * Adds new topic
     * @param tf topic folder to add
     */
    public void addTopic(final TMGSTopicFolder tf) {
        addTopic(tf, true);
    }

    /**
     * Adds new topic
     * @param tf topic folder to add
     * @param notify whether to post the folder update event
     */
    public void addTopic(final TMGSTopicFolder tf, final boolean notify) {
        // Adding a phrase cancels any pending removal that matches it, so unsetting and then
        // re-adding a topic leaves no removal on record. Preferences are written only when the
        // list or the removal set changed.
        synchronized (mPendingTopics) {
            boolean change = false;
            final Iterator<String> it = mPendingTopicsToRemove.iterator();
            while (it.hasNext()) {
                if (hasSameTopicPhrase(tf, it.next())) {
                    it.remove();
                    change = true;
                }
            }

            if (!containsTopicPhrase(mPendingTopics, tf)) {
                mPendingTopics.add(tf);
                savePendingTopics();
            } else if (change) {
                savePendingTopics();
            }
        }

        // The event is posted before the server request, so listeners see the pending folder
        // through getTopicFolders at once.
        if (notify) { EV.post("EV_TOPIC_FOLDERS_UPDATED", null); }

        // The add request is sent even when the folder was already pending; its result is handled
        // by the TOPIC_MONITOR_ADD case in uiEvent.
        final TMGSQuery.Builder builder = new TMGSQuery.Builder();
        builder.setType(TMGSQuery.TYPE.TOPIC_MONITOR_ADD);
        builder.setSearchPhrase(tf.getPhrase());
        builder.setAppId(mAppCallback.getAppId());
        builder.setSsoId(mAppCallback.getSsoid());
        builder.build().loadFromServerAndCache("TOPIC_MONITOR_LIST");
    }

    public TMGSFilter adjustFiltersForSelectedGroups(final TMGSFilter oldFilter) {

        // Returns null when no change is needed, including when the filter has no non-default
        // group selection.
        if (oldFilter == null || oldFilter.getSelectedGroupsIds() == null ||
                oldFilter.getSelectedGroupsIds().size() == 0 || !oldFilter.isNonDefaultSelectedGroupsSetup()) {
            return null;
        }
        final List<Group> groups = getAppCallback().getSearchableGroups();
        final List<Integer> selectedGroupIds = new ArrayList<>(oldFilter.getSelectedGroupsIds());
        final List<Integer> groupsToBeRemoved = new ArrayList<>();
        final List<Integer> groupsToBeAdded = new ArrayList<>();

        // selected groups that are not searchable get replaced by the other groups of their type
        selectedGroups:
        for (final Integer selectedGroupId : selectedGroupIds) {
            for (final Group group : groups) {
                if (group.getGroupId() == selectedGroupId) {
                    // The labelled continue moves on to the next selected id as soon as it is
                    // found to be searchable.
                    continue selectedGroups;
                }
            }

            groupsToBeRemoved.add(selectedGroupId);
            if (App.get().getState() != null) {
                final Group pdfPlace = App.get().getState().getPdfPlaces().findGroupById(selectedGroupId);
                if (pdfPlace != null) {
                    final List<Group> newPdfPlaces = FAZUserIssuesPolicy.getGroupsForType(FAZUserIssuesPolicy.GroupType.fromGroup(pdfPlace));
                    for (final Group newPdfPlace : newPdfPlaces) {
                        if (newPdfPlace.getGroupId() != selectedGroupId) {
                            groupsToBeAdded.add(newPdfPlace.getGroupId());
                        }
                    }
                }
            }
        }

        if (groupsToBeRemoved.size() > 0 || groupsToBeAdded.size() > 0) {
            final TMGSFilter.Builder filterBuilder = new TMGSFilter.Builder(oldFilter);

            for (int groupIdToBeRemoved : groupsToBeRemoved) {
                filterBuilder.setGroupSelected(groupIdToBeRemoved, false);
            }
            for (int groupIdToBeAdded : groupsToBeAdded) {
                filterBuilder.setGroupSelected(groupIdToBeAdded, true);
            }
            // A new filter is returned only if the builder reports a real change, for example not
            // when the added groups were already selected.
            if (filterBuilder.didChange()) {
                return filterBuilder.build();
            }
        }
        return null;
    }

    /**
     * Get the author topicFolder whose search parameters carry the given authorId
     */
    public TMGSTopicFolder authorTopicForAuthorId(final String authorId) {
        // Searches the merged list, so pending additions are found and pending removals are not;
        // the id is compared ignoring case. The list of server folders must have been loaded.
        if (authorId != null && authorId.length() != 0 && mTopicFolders != null) {
            for (final TMGSTopicFolder tf : getTopicFolders()) {
                final String cmp = getAuthorId(tf);
                if (cmp != null && cmp.equalsIgnoreCase(authorId)) {
                    return tf;
                }
            }
        }

        return null;
    }

    @Override
    protected StartupTrigger createStartupTrigger() {
        // The trigger fires on these events after the given delay; the overrides below decide
        // which events load with the cache and which load without it.
        return new FAZStartupTrigger(2000, "evAppInitDone", "evDocAccessUpdated", "evIssueDirUpdate", "ISSUES_TYPE_CHANGED");
    }

    @Override
    public FAZTMGSAppCallback getAppCallback() {
        return (FAZTMGSAppCallback) mAppCallback;
    }

    /**
     * Returns the last author or topic result query, or null before any has been built or
     * received.
     */
    public FAZTMGSTopicQuery getLastTmQuery(final boolean authors) {
        if (authors) {
            return mLastAuthorsQuery;
        }

        return mLastTopicsQuery;
    }

    @Override
    protected Executor getPushExecutor() {
        // Push subscription work runs on the app's serial P4P executor.
        return App.get().getP4PSerialExecutor();
    }

    @Override
    public TMGSTopicFolder getTopicFolderByPhrase(String phrase) {
        // The map lookup uses the lowercased phrase. A hit that matches a pending removal is
        // reported as absent, which hides topics the user has just removed.
        if (mTopicFoldersByPhrase == null) { return null; }
        phrase = phrase.toLowerCase();
        final TMGSTopicFolder base = mTopicFoldersByPhrase.get(phrase);
        if (base != null) {
            for (final String pending : mPendingTopicsToRemove) {
                if (hasSameTopicPhrase(base, pending)) { return null; }
            }

            return base;
        }

        // fall back to a case-insensitive search over all folders
        if (base == null) {
            for (final TMGSTopicFolder tf : getTopicFolders()) {
                if (tf.getPhrase().equalsIgnoreCase(phrase)) {
                    return tf;
                }
            }
        }

        return null;
    }

    @Override
    public List<TMGSTopicFolder> getTopicFolders() {
        // Returns null until the server list is known. Otherwise it returns the shared cached
        // list, so every caller holds the same instance until the next reset.
        if (mTopicFolders == null) { return null; }
        synchronized (mPendingTopics) {
            // Rebuild order: server folders, then pending folders whose phrase is not already
            // present, then removal of the first match for each pending removal. For example,
            // server [A, B], pending [C, a] and removals {"b"} give [A, C], since "a" matches A.
            if (mCachedTopics == null) {
                mCachedTopics = new ArrayList<>(mTopicFolders.size() + mPendingTopics.size());
                mCachedTopics.addAll(mTopicFolders);

                for (final TMGSTopicFolder tf : mPendingTopics) {
                    if (!containsTopicPhrase(mCachedTopics, tf)) {
                        mCachedTopics.add(tf);
                    }
                }

                for (final String tfToRemove : mPendingTopicsToRemove) {
                    final int index = indexOfTopicPhrase(mCachedTopics, tfToRemove);
                    if (index != -1) {
                        mCachedTopics.remove(index);
                    }
                }
            }
        }
        return mCachedTopics;
    }

    public List<TMGSTopicFolder> getTopicFolders(final boolean authors) {
        final List<TMGSTopicFolder> topicFolders = getTopicFolders();
        if (topicFolders == null) { return null; }
        final List<TMGSTopicFolder> authorFolders = new ArrayList<>();
        // Keeps only author or only plain folders. Each match is inserted at the front, so [A1,
        // T1, A2] with authors set gives [A2, A1].
        for (final TMGSTopicFolder tf : topicFolders) {
            // inserted at the front, so the order is reversed
            if (isAuthorTopic(tf) == authors) {
                authorFolders.add(0, tf);
            }
        }

        return authorFolders;
    }

    @Override
    public FAZTMGSTopicQuery getTopicMonitor(final TMGSFilter filters, final List<TMGSTopicFolder> tf) {
        // Queries must be built through the overload with the authors flag, which picks the
        // matching folders itself.
        throw new UnsupportedOperationException();
    }

    /**
     * Builds, without sending, a query that persists its filters over the author or plain folders;
     * any failure while building returns null instead of throwing.
     */
    public FAZTMGSTopicQuery getTopicMonitor(final TMGSFilter filters, final boolean authors, final boolean cached) {
        try {
            final FAZTMGSTopicQuery.Builder builder = new FAZTMGSTopicQuery.Builder();
            builder.setAuthors(authors).setLoadCached(cached).setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid()).setTopicFolders(getTopicFolders(authors)).setPersistFilters(true).setFilter(filters);
            final FAZTMGSTopicQuery query = builder.build();
            return query;
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public boolean isValidSearchTerm(final String rawPhrase) {
        // A phrase is valid only when it is non-null and at least as long as the callback's
        // minimum length.
        return rawPhrase != null && rawPhrase.length() >= mAppCallback.getMinSearchPhraseLength();
    }

    @Override
    public void loadTopicMonitorOnStart(final boolean forceNoCache) {
        loadTopicMonitorOnStart(forceNoCache, false);
    }

    @Override
    protected void onFoldersUpdated(final TMGSQuery sq, final boolean didUpdateDates) {
        // Changed dates make the merged list stale, so it is rebuilt on next access.
        if (didUpdateDates) {
            mCachedTopics = null;
        }
        synchronized (mPendingTopics) {
            if (!mPendingTopicsLoaded) {
                loadPendingFolders();
            }

            // With a server list present, pending additions the server now has, and pending
            // removals the server no longer has, count as confirmed and are dropped; the result is
            // then saved.
            if (mTopicFolders != null) {
                List<TMGSTopicFolder> pendingToRemove = new ArrayList<>();
                for (final TMGSTopicFolder pendingTopic : mPendingTopics) {
                    if (containsTopicPhrase(mTopicFolders, pendingTopic)) {
                        pendingToRemove.add(pendingTopic);
                    }
                }
                mPendingTopics.removeAll(pendingToRemove);
                final List<String> pendingRemoveToRemove = new ArrayList<>();
                for (final String topicPhraseToRemove : mPendingTopicsToRemove) {
                    if (!containsTopicPhrase(mTopicFolders, topicPhraseToRemove)) {
                        pendingRemoveToRemove.add(topicPhraseToRemove);
                    }
                }
                mPendingTopicsToRemove.removeAll(pendingRemoveToRemove);
                savePendingTopics();
            }

            // On the first update only, the remaining pending additions are sent again through
            // addTopic without an event. The folders are already in the list, so addTopic does not
            // change it during this loop.
            if (!mPendingTopicsLoaded) {
                for (final TMGSTopicFolder pendingTopic : mPendingTopics) {
                    addTopic(pendingTopic, false);
                }

                for (final String tfToRemove : mPendingTopicsToRemove) {
                    // The lookup hides phrases pending removal, so the delete request is built
                    // here from the server folder, and the set is not changed while iterated.
                    final int index = indexOfTopicPhrase(mTopicFolders, tfToRemove);
                    if (index != -1) {
                        final TMGSQuery.Builder builder = new TMGSQuery.Builder();
                        builder.setType(TMGSQuery.TYPE.TOPIC_MONITOR_DELETE);
                        builder.setTopicFolder(mTopicFolders.get(index));
                        builder.setAppId(mAppCallback.getAppId());
                        builder.setSsoId(mAppCallback.getSsoid());
                        builder.build().loadFromServerAndCache("TOPIC_MONITOR_LIST");
                    }
                }

                mPendingTopicsLoaded = true;
            }
        }

        // The base class is updated only after the pending state has been reconciled.
        super.onFoldersUpdated(sq, didUpdateDates);
    }

    public void setAuthorSelected(final String authorId, final String authorName, final boolean add) {
        if (authorId == null || authorId.length() == 0) {
            return;
        }

        // Removing unsets the author's folder by its clean phrase and is tracked as a removal;
        // nothing happens if no folder carries that author id.
        if (!add) {
            final TMGSTopicFolder author = authorTopicForAuthorId(authorId);
            if (author != null) {
                unsetTopicForPhrase(author.getCleanPhrase());
                FAZTrackingManager.get().trackTopicAction(author.getCleanPhrase(), add, isAuthorTopic(author));
            }
        } else {
            // get generic author.searchParameters from suggestions
            String displayedPhrase = null;
            String authorNameNew = null;
            if (mSuggestionFolders != null) {
                // A suggestion with the same author id supplies both the display phrase and the
                // name, ignoring case, so the new topic takes the server's own parameters.
                for (final TMGSTopicFolder authorSuggestion : mSuggestionFolders) {
                    final String tmpAuthorId = getAuthorId(authorSuggestion);
                    if (tmpAuthorId != null && tmpAuthorId.equalsIgnoreCase(authorId)) {
                        displayedPhrase = authorSuggestion.getPhrase();
                        authorNameNew = authorSuggestion.getCleanPhrase();
                        break;
                    }
                }
            }


            if (displayedPhrase == null) {
                // build the phrase from the configured template, or the default one
                String authorDisplayedPhrase = App.get().getState().getP4PAppData().getSettings().getSetting("authorPhrase", null);
                if (authorDisplayedPhrase == null) {
                    authorDisplayedPhrase = "%2$s [{\"field_name\":\"authors_ids\",\"phrase\":\"%1$s\",\"search_type\":\"equals\",\"author_id\":\"%1$s\"}]";
                }
                authorNameNew = authorName;
                // The template takes the id as %1$s and the name as %2$s; the default, with id
                // "42" and name "X", gives X
                // [{"field_name":"authors_ids","phrase":"42","search_type":"equals","author_id":"42"}].
                displayedPhrase = String.format(authorDisplayedPhrase, authorId, authorName);
            }

            // Goes through setTopicForPhrase, so the author becomes a pending addition with the
            // pending id until the server confirms it.
            setTopicForPhrase(displayedPhrase);
            FAZTrackingManager.get().trackTopicAction(authorNameNew, add, true);
        }
    }

    @Override
    public void setTopicForPhrase(final String displayPhrase) {
        // Wraps the phrase in a pending-id folder and adds it with the update event posted.
        addTopic(new TMGSTopicFolder(K_UNIQUE_ID_PENDING, displayPhrase));
    }

    @Override
    public boolean shouldShowSearchInfoPopup() {
        return false;
    }

    @Override
    public boolean uiEvent(final String eventName, final Object data) {
        // Only query result updates are handled here; every other event is passed to the base
        // class.
        if (eventName.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            final TMGSQuery sq = (TMGSQuery) data;
            // During the startup wait, a list result first goes to the base class and then resumes
            // the load, and it is consumed even if the query failed.
            if (sq.getType() == TMGSQuery.TYPE.TOPIC_MONITOR_LIST && mPendingLoadTopicMonitorOnStart) {
                super.uiEvent(eventName, data);
                loadTopicMonitorOnStart(mPendingLoadTopicMonitorOnStartForceNoCache, true);
                return true;
            }

            // Failed or empty results are left to the base class.
            if (!sq.isSuccess() || sq.getReponse() == null ) {
                return super.uiEvent(eventName, data);
            }

            switch (sq.getType()) {
                case TOPIC_MONITOR_GET: {
                    // Only the app's own topic query type is recorded, and the author flag decides
                    // which slot it fills.
                    if (data instanceof FAZTMGSTopicQuery) {
                        final FAZTMGSTopicQuery tmq = (FAZTMGSTopicQuery) sq;
                        if (tmq.isAuthors()) {
                            mLastAuthorsQuery = tmq;
                        } else {
                            mLastTopicsQuery = tmq;
                        }
                    }
                    break;
                }

                case TOPIC_MONITOR_ADD:
                case TOPIC_MONITOR_DELETE:
                case TOPIC_MONITOR_MERGE: {
                    // After an add, delete or merge result, the folders are updated and the topic
                    // and author results are reloaded from server and cache under their cache
                    // keys.
                    updateFolders(sq);
                    /* reload topics, authors */
                    getTopicMonitor(null, false /* topics */, true /* from cache */).loadFromServerAndCache(CACHE_TM_GET_TOPICS);
                    getTopicMonitor(null, true /* authors */, true /* from cache */).loadFromServerAndCache(CACHE_TM_GET_AUTHORS);
                    break;
                }

                default:
                    return super.uiEvent(eventName, data);
            }

            return true;
        } else {
            return super.uiEvent(eventName, data);
        }
    }

    @Override
    public void unsetTopicForPhrase(final String phrase) {
        // Posts the update event by default.
        unsetTopicForPhrase(phrase, true);
    }

    /**
     * Remove topic
     * @param phrase phrase of the topic to remove
     * @param notify whether to post the folder update event
     */
    public void unsetTopicForPhrase(final String phrase, final boolean notify) {
        // The lookup hides phrases already pending removal, so a second unset of the same phrase
        // returns here without sending another delete.
        final TMGSTopicFolder tf = getTopicFolderByPhrase(phrase);

        if (tf == null) { return; }

        final TMGSQuery.Builder builder = new TMGSQuery.Builder();
        builder.setType(TMGSQuery.TYPE.TOPIC_MONITOR_DELETE);
        builder.setTopicFolder(tf);
        builder.setAppId(mAppCallback.getAppId());
        builder.setSsoId(mAppCallback.getSsoid());
        // The delete is sent before the local state is changed.
        builder.build().loadFromServerAndCache("TOPIC_MONITOR_LIST");

        synchronized (mPendingTopics) {
            boolean change = false;
            // The raw phrase is recorded for removal, and any pending addition matching the folder
            // is dropped. So adding and then unsetting "x" before the server answers leaves only
            // the removal, and preferences are saved only when something changed.
            if (!mPendingTopicsToRemove.contains(phrase)) {
                mPendingTopicsToRemove.add(phrase);
                change = true;
            }

            int index = indexOfTopicPhrase(mPendingTopics, tf);
            if (index != -1) {
                mPendingTopics.remove(index);
                savePendingTopics();
            } else if (change) {
                savePendingTopics();
            }
        }

        if (notify) { EV.post("EV_TOPIC_FOLDERS_UPDATED", null); }
    }

    /**
     * Startup trigger whose two overrides choose between a cached and an uncached load for each
     * accumulated event.
     */
    protected class FAZStartupTrigger extends StartupTrigger {
        public FAZStartupTrigger(final long postDelay, final String... events) {
            super(postDelay, events);
        }

        @Override
        protected boolean shouldLoadWithCache(@NonNull final EventAccumulator.AccumulatedEvent aEvent) {
            // Only evAppInitDone allows loading from the cache.
            return aEvent.eventName.equals("evAppInitDone");
        }

        @Override
        protected boolean shouldLoadWithNoCache(@NonNull final EventAccumulator.AccumulatedEvent aEvent) {
            // A change in document access or in the issues type forces a load without the cache.
            return aEvent.eventName.equals("evDocAccessUpdated") || aEvent.eventName.equals("ISSUES_TYPE_CHANGED");
        }
    }
}
