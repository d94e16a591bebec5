/*
 * Holds the hooks the topic-monitor and search feature needs from the host app. Subclasses supply
 * image loading, API base URL, ids, issue access checks and the raw lists of downloaded issues,
 * searchable groups and place ranges. This base class caches those lists lazily and derives the
 * accessible issues, an id lookup and the search date bounds from them. It also places the topic
 * monitor, search and bookmarks fragments into containers, reusing a fragment found by tag or
 * creating one through a lazily made factory. The caches stay until destroyCache clears them, and
 * nothing here is synchronized.
 */
package com.obnomex.p4p.tmgs;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.core.P4PBaseFragment;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4plib.R;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

@SuppressWarnings("NewApi")
public abstract class TMGSAppCallback {

    /**
     * Created on the first getFragmentFactory call, through createFragmentFactory.
     */
    protected TMGSFragmentFactory mFragmentFactory;
    /**
     * Only read here, by getBookmarksIO, so it stays null unless a subclass assigns it.
     */
    protected TMGSBookmarksIO mBookmarksIO;
    /**
     * Filled lazily by getAccessibleDocuments. Like the other cache fields below, destroyCache
     * resets it to null.
     */
    protected List<Issue> mAccessibleIssuesCache;
    protected List<Issue> mDownloadedIssuesCache;
    /**
     * Keyed by TMGSQuery.TYPE ordinal, with one genPdfPlaceRanges result per type.
     */
    protected SparseArray<JSONArray> mGroupRangesCache;
    protected List<Group> mSearchableGroupsCache;
    /**
     * Built from the accessible issues list and keyed by issue id. A later issue with the same id
     * replaces an earlier one.
     */
    protected SparseArray<Issue> mAccessibleIssuesByIdCache;

    /**
     * Day-start bounds from genMinSearchDate and genMaxSearchDate. A failed generation leaves them
     * null, so the next getter call tries again.
     */
    protected Date mCurrMinSearchDateCache;
    protected Date mCurrMaxSearchDateCache;

    /**
     * Set by appSessionStarted and cleared by appSessionEnded. isAppSessionStarted also consults
     * the session policy.
     */
    private boolean mAppSessionStarted = false;

    public boolean contentTypeFilterEnabled() {
        return false;
    }

    /**
     * Returns the fragment already registered under this tag in the activity's manager, so a shown
     * instance is reused. Otherwise it returns a fresh, not yet added fragment from the factory.
     */
    public TMGSFragment getTopicMonitorFragment(P4PBaseActivity activity) {
        TMGSFragment fragment = (TMGSTopicMonitorFragment) activity.getSupportFragmentManager().findFragmentByTag("TMGSTopicMonitorFragment");
        fragment = (fragment == null) ? getFragmentFactory().createTopicMonitorFragment() : fragment;
        return fragment;
    }

    public TMGSFragment getSearchFragment(P4PBaseActivity activity) {
        TMGSFragment fragment = (TMGSSearchFragment) activity.getSupportFragmentManager().findFragmentByTag("TMGSSearchFragment");
        fragment = (fragment == null) ? getFragmentFactory().createSearchFragment() : fragment;
        return fragment;
    }

    public TMGSFragment getBookmarksFragment(P4PBaseActivity activity) {

        TMGSFragment fragment = (TMGSBookmarksFragment) activity.getSupportFragmentManager().
                findFragmentByTag("TMGSBookmarksFragment");
        fragment = (fragment == null) ? getFragmentFactory().createBookmarksFragment() : fragment;

        return fragment;

    }

    /**
     * Replaces the container's fragment without adding a back stack entry.
     */
    public void showTopicMonitorFragment(P4PBaseActivity activity, int container) {
        showTopicMonitorFragment(activity, container, false);
    }

    public void showTopicMonitorFragment(P4PBaseActivity activity, int container, boolean replaceContainerId) {

        if (activity == null) {
            return;
        }

        // Returns early if the container already holds a topic monitor, so no duplicate
        // transaction is committed.
        Fragment f = activity.getSupportFragmentManager().findFragmentById(container);
        if (f instanceof TMGSTopicMonitorFragment) {
            return;
        }

        // With the flag set, the replace is put on the back stack under the tag name, so Back
        // restores the container's previous fragment.
        if (replaceContainerId) {
            activity.getSupportFragmentManager().beginTransaction().replace(container, getTopicMonitorFragment(activity), "TMGSTopicMonitorFragment").addToBackStack("TMGSTopicMonitorFragment").commit();
        } else {
            activity.getSupportFragmentManager().beginTransaction().replace(container, getTopicMonitorFragment(activity), "TMGSTopicMonitorFragment").commit();
        }

    }

    /**
     * Uses the current activity and the main container. A null current activity makes this a no-op
     * through the guard above.
     */
    public void showTopicMonitorFragment() {
        showTopicMonitorFragment(App.get().getCurrentActivity(), getLayoutMainContainer());
    }

    public void showSearchFragment() {
        showSearchFragment(App.get().getCurrentActivity(), getLayoutFullscreenContainer(), false, null);
    }

    /**
     * forAddTopic is passed as CALLED_TO_ADD_TOPIC, and a non-null s as PHRASE_TO_FILL_IN.
     */
    public void showSearchFragment(P4PBaseActivity activity, int container, boolean forAddTopic, String s) {

        if (activity == null) {
            return;
        }

        Fragment fr = activity.getSupportFragmentManager().findFragmentById(container);
        // Only a fresh placement gets a new arguments bundle. A search fragment already in the
        // container just gets its add-topic flag changed, and any phrase it was given earlier
        // stays in its arguments.
        if (!(fr instanceof TMGSSearchFragment)) {

            fr = getSearchFragment(activity);
            Bundle b = new Bundle();
            b.putBoolean("CALLED_TO_ADD_TOPIC", forAddTopic);
            if (s != null) {
                b.putString("PHRASE_TO_FILL_IN", s);
            }
            fr.setArguments(b);
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(container, fr, "TMGSSearchFragment").commit();

        } else {
            // Writes into the bundle set when the fragment was placed by the branch above, so the
            // fragment must have been given arguments.
            fr.getArguments().putBoolean("CALLED_TO_ADD_TOPIC", forAddTopic);
        }

    }

    public void showSearchFragmentToAddTopic(String s) {
        // The manager's last query is reset before the search fragment is shown or updated in
        // add-topic mode.
        TMGSManager.get().resetLastSearchQuery();
        showSearchFragment(App.get().getCurrentActivity(), getLayoutFullscreenContainer(), true, s);
    }

    public void showBookmarksFragment(P4PBaseActivity activity, int container) {

        if (activity == null) {
            return;
        }

        Fragment fr = activity.getSupportFragmentManager().findFragmentById(container);
        if (!(fr instanceof TMGSBookmarksFragment)) {
            fr = getBookmarksFragment(activity);
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(container, fr, "TMGSBookmarksFragment").commit();
        }

    }

    /**
     * Nests the bookmarks fragment in the parent fragment's child manager, so it is added and
     * removed with that parent. A null parent fragment makes this a no-op.
     */
    public void showBookmarksFragment(P4PBaseActivity parentActivity, P4PBaseFragment parentFragment,
                                      int container) {

        if (parentFragment == null) {
            return;
        }

        FragmentManager fm = parentFragment.getChildFragmentManager();
        Fragment fr = fm.findFragmentById(container);
        if (!(fr instanceof TMGSBookmarksFragment)) {
            fr = getBookmarksFragment(parentActivity);
            fm.beginTransaction().replace(container, fr, "TMGSBookmarksFragment")
                    .commit();
        }

    }

    /**
     * commitAllowingStateLoss lets the removal go through even after the activity state has been
     * saved, where commit would throw.
     */
    public void onSearchFragmentBackPressed(TMGSFragment fr, P4PBaseActivity activity) {
        activity.getSupportFragmentManager().beginTransaction().remove(fr).commitAllowingStateLoss();
    }

    /**
     * Lazy creation. A subclass can override createFragmentFactory to return its own factory, and
     * the first result is kept for later calls.
     */
    public TMGSFragmentFactory getFragmentFactory() {
        if (mFragmentFactory == null) {
            mFragmentFactory = createFragmentFactory();
        }
        return mFragmentFactory;
    }

    public TMGSFragmentFactory createFragmentFactory() {
        return new TMGSFragmentFactory();
    }

    /**
     * The no-argument showTopicMonitorFragment uses this container. The search show methods use
     * the full-screen one below.
     */
    protected int getLayoutMainContainer() {
        return R.id.main_container;
    }

    protected int getLayoutFullscreenContainer() {
        return R.id.main_full_screen_container;
    }

    public int getMaxTopicDisplayedCharCount() {
        return 22;
    }

    /**
     * Any Throwable from App, including a missing instance, gives null instead of propagating.
     */
    public String getUDID() {
        try {
            return App.get().getUDID();
        } catch (Throwable t) {
            return null;
        }
    }

    public boolean isSmartphone() {
        return App.get().isSmartphoneUi();
    }

    public abstract void loadImage(Activity ctx, String uri, String versDate, ImageView dest);

    public abstract void loadImage(Fragment ctx, String uri, String versDate, ImageView dest);

    public abstract String tmgsGetAPIBaseUrl();

    public abstract String getAppId();

    /**
     * The id of the app build (the same for every installation), sent as "applicationId"; getAppId() is the
     * installation's id.
     */
    public String getApplicationId() {
        return App.get().getAppConsts().APPLICATION_ID();
    }

    public abstract String getSsoid();

    public abstract boolean isIssueAccessible(Issue i);

    @SuppressWarnings("unused")
    public boolean isUserSelectedGroup(Group gr) { return false; }

    protected abstract List<Issue> genDownloadedIssues();

    protected abstract JSONArray genPdfPlaceRanges(TMGSQuery.TYPE type);

    protected abstract List<Group> genSearchableGroups();

    public String getSelectableDateRangeLimitParam() {
        return null;
    }

    /**
     * The default is seven comma-separated tokens, returned as one string.
     */
    public String getFilterDateSetParam() {
        return "0,0d,1d,2d,1w,2w,4w";
    }

    /**
     * Both length limits come from integer resources, so resource overlays can change them without
     * code.
     */
    public int getMinSearchPhraseLength() {
        return App.get().getResources().getInteger(R.integer.p4p_tmgs_min_search_phrase_length);
    }

    public int getMaxSearchPhraseLength() {
        return App.get().getResources().getInteger(R.integer.p4p_tmgs_max_search_phrase_length);
    }

    public Date getMinSelectableDate() {
        return null;
    }

    public int getResultsPagingItemsCount() {
        return 20;
    }

    /**
     * Topic monitor loading runs only when App already has a state, but the session flag is set
     * either way.
     */
    public void appSessionStarted() {
        if (App.get().getState() != null) {
            TMGSManager.get().loadTopicMonitorOnStart(false);
        }
        mAppSessionStarted = true;
    }

    public TMGSFilter getDefaultFilter(){
        return new TMGSFilter.Builder().build();
    }

    public TMGSFilter getDefaultBookmarksFilter(){
        return new TMGSFilter.Builder().build();
    }

    public void appSessionEnded() {
        mAppSessionStarted = false;

    }

    /**
     * True only when the app parameters hold GSHideGrNaBIsNa equal to 0. A missing key yields -1,
     * and any exception, such as a null state, yields false.
     */
    public boolean showExtendedGroupName() {
        try {
            return App.get().getState().getP4PAppData().getParameters().
                    optInt("GSHideGrNaBIsNa", -1) == 0;
        } catch (Throwable t) {

        }
        return false;
    }

    /**
     * True from appSessionStarted until appSessionEnded, or whenever the session policy reports
     * the app active.
     */
    public boolean isAppSessionStarted() {
        return mAppSessionStarted
                || App.get().getAppSessionPolicy().isAppActive();
    }

    public String[] getValidKeysForTMGSContent() {
        return null;
    }

    public boolean useTopicSuggestions() {
        return false;
    }

    public boolean useTopicUnreadIndicator() {
        return false;
    }

    public boolean isThemenMonitorActive() { return true; }

    public boolean useTopicPushSubscriptions() {
        return false;
    }

    public boolean disableIssuesFilter(Fragment fragment, TMGSFilterController.FILTER_POPUP filterPopup) {
        return false;
    }

    /**
     * Cached on the first call. A null from genDownloadedIssues is not kept, so it is generated
     * again on the next call.
     */
    public final List<Issue> getDownloadedIssues() {
        if (mDownloadedIssuesCache == null) {
            mDownloadedIssuesCache = genDownloadedIssues();
        }
        return mDownloadedIssuesCache;
    }

    /**
     * Creates the map lazily, then fills one slot per query type. A null result stores nothing
     * retrievable, so a later call for that type generates again.
     */
    public final JSONArray getPdfPlaceRanges(TMGSQuery.TYPE type) {
        //not thread safe
        if (mGroupRangesCache == null) {
            mGroupRangesCache = new SparseArray<>();
        }

        if (mGroupRangesCache.get(type.ordinal()) == null) {
            mGroupRangesCache.put(type.ordinal(), genPdfPlaceRanges(type));
        }
        return mGroupRangesCache.get(type.ordinal());
    }

    /**
     * True only if the id is a key of the map built from the accessible documents.
     */
    public boolean isIssueAccessible(int issueId) {
        SparseArray<Issue> issues = getAccessibleDocumentsById();
        if (issues == null) {
            return false;
        }

        if (issues.get(issueId) != null) {
            return true;
        }

        return false;
    }

    /**
     * Built once from getAccessibleDocuments. For example, issues with ids 5 and 9 give a map
     * where get(5) and get(9) return them and any other id returns null.
     */
    public final SparseArray<Issue> getAccessibleDocumentsById() {

        if (mAccessibleIssuesByIdCache == null) {
            SparseArray<Issue> tmp = new SparseArray<Issue>();
            for (Issue i : getAccessibleDocuments()) {
                tmp.put(i.getId(), i);
            }
            mAccessibleIssuesByIdCache = tmp;
        }
        return mAccessibleIssuesByIdCache;
    }

    /**
     * Final, so subclasses change the content through genAccessibleDocuments, not the caching.
     */
    public final List<Issue> getAccessibleDocuments() {

        if (mAccessibleIssuesCache == null) {
            mAccessibleIssuesCache = genAccessibleDocuments();
        }

        return mAccessibleIssuesCache;
    }

    public final List<Group> getSearchableGroups() {
        if (mSearchableGroupsCache == null) {
            mSearchableGroupsCache = genSearchableGroups();
        }

        return mSearchableGroupsCache;
    }

    /**
     * Returns every group whatever the type, null included. Subclasses may override to narrow by
     * type.
     */
    public List<Group> getSearchableGroups(@Nullable TMGSQuery.TYPE type) {
        return getSearchableGroups(); //return all by default
    }

    /**
     * Walks every searchable group for type null and skips groups without documents. It keeps the
     * issues the abstract isIssueAccessible(Issue) accepts, in group then document order. An issue
     * listed in two groups is added twice.
     */
    protected List<Issue> genAccessibleDocuments() {

        List<Issue> tmp = new ArrayList<>();

        List<Group> groups = getSearchableGroups(null);
        for (int i = 0; i < groups.size(); i++) {
            List<Issue> issues = groups.get(i).getDocuments();
            if (issues == null) {
                continue;
            }
            for (int k = 0; k < issues.size(); k++) {
                Issue issue = issues.get(k);
                if (isIssueAccessible(issue)) {
                    tmp.add(issue);
                }
            }
        }

        return tmp;
    }

    public TMGSBookmarksIO getBookmarksIO() {
        return mBookmarksIO;
    }

    /**
     * Clears every lazy cache so the next getter regenerates it. The fragment factory, bookmarks
     * IO and session flag are left as they are.
     */
    public void destroyCache() {
        mGroupRangesCache = null;
        mSearchableGroupsCache = null;
        mAccessibleIssuesCache = null;
        mAccessibleIssuesByIdCache = null;
        mDownloadedIssuesCache = null;
        mCurrMaxSearchDateCache = null;
        mCurrMinSearchDateCache = null;
    }

    /**
     * If generation throws, the current date is returned and nothing is cached, so the next call
     * retries. getMaxSearchDate below works the same way.
     */
    public final Date getMinSearchDate() {
        if (mCurrMinSearchDateCache == null) {
            try {
                mCurrMinSearchDateCache = genMinSearchDate();
            } catch (Throwable t) {
                return App.get().currDate();
                //dont cache
            }
        }
        return mCurrMinSearchDateCache;
    }

    public final Date getMaxSearchDate() {
        if (mCurrMaxSearchDateCache == null) {
            try {
                mCurrMaxSearchDateCache = genMaxSearchDate();
            } catch (Throwable t) {
                return App.get().currDate();
                //dont cache
            }
        }
        return mCurrMaxSearchDateCache;
    }

    /**
     * Takes the earliest release date over the downloaded issues and every searchable group's
     * documents, then cuts it to day start. For example, issues released on day 3 at 10:00 and on
     * day 1 at 18:30 give day 1 at 00:00. A cached value is returned at once.
     */
    public Date genMinSearchDate() {

        if (mCurrMinSearchDateCache != null) {
            return mCurrMinSearchDateCache;
        }

        Date max = null;

        List<Issue> issues = getDownloadedIssues();
        if (issues != null) {
            for (Issue i : issues) {
                // before() keeps the earlier date. An equal date leaves the held value unchanged.
                if ((max == null || i.getReleaseDateFull().before(max))) {
                    max = i.getReleaseDateFull();
                }
            }
        }

        List<Group> groups = getSearchableGroups(null);
        for (Group gr : groups) {
            List<Issue> docs = gr.getDocuments();
            if (docs == null) {
                continue;
            }

            for (Issue i : docs) {
                if ((max == null || i.getReleaseDateFull().before(max))) {
                    max = i.getReleaseDateFull();
                }
            }
        }

        // With no issues in either source, the value handed to normalizeToDayStart is null.
        mCurrMinSearchDateCache = DateUtils.normalizeToDayStart(max);
        return mCurrMinSearchDateCache;
    }

    /**
     * Same walk as genMinSearchDate, with after() in place of before(), giving the latest release
     * date at day start.
     */
    public Date genMaxSearchDate() {

        if (mCurrMaxSearchDateCache != null) {
            return mCurrMaxSearchDateCache;
        }

        Date max = null;

        List<Issue> issues = getDownloadedIssues();
        if (issues != null) {
            for (Issue i : issues) {
                if ((max == null || i.getReleaseDateFull().after(max))) {
                    max = i.getReleaseDateFull();
                }
            }
        }

        List<Group> groups = getSearchableGroups(null);
        for (Group gr : groups) {
            List<Issue> docs = gr.getDocuments();
            if (docs == null) {
                continue;
            }

            for (Issue i : docs) {
                if ((max == null || i.getReleaseDateFull().after(max))) {
                    max = i.getReleaseDateFull();
                }
            }
        }
        mCurrMaxSearchDateCache = DateUtils.normalizeToDayStart(max);
        return mCurrMaxSearchDateCache;
    }

    /**
     * @param article      -> article to be opened
     * @param currFragment -> fragment that called the action
     */
    public abstract boolean articleClicked(P4PBaseFragment currFragment, TMGSArticle article);

    public abstract boolean noNetworkForTMGSAction();

    /**
     * @param bookmark     -> article or page to be opened
     * @param currFragment -> fragment that called the action
     */
    public abstract boolean onBookmarkClicked(P4PBaseFragment currFragment, TMGSBookmark bookmark);

}
