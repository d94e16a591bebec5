/*
 * Connects the TMGS bookmark screens to the app's bookmarks policy. The inner IO class converts
 * each policy bookmark into a TMGSBookmark for display and keeps a map of bookmarked articles by
 * article id. Article additions go straight to the policy, while removals of policy bookmarks are
 * only queued and are applied in saveAndSync, which rebuilds the model and then reloads the TMGS
 * list. The nested factory supplies the app's search, topics, bookmarks, filter and info screens.
 */
package com.obnomex.p4p.tmgs;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.obnomex.app.SearchFragment;
import com.obnomex.app.TopicsFragment;
import com.obnomex.app.tmgs.FAZTMGSBookmarksFragment;
import com.obnomex.app.tmgs.FAZTMGSFilterGroupsFragment;
import com.obnomex.app.tmgs.FAZTMGSSearchInfoDialogFragment;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.bookmarks.Bookmark;
import com.obnomex.p4p.policies.bookmarks.BookmarksModel;
import com.obnomex.p4p.policies.bookmarks.BookmarksModelBuilder;
import com.obnomex.p4p.policies.bookmarks.BookmarksPolicy;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmark;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * App callback whose TMGS bookmarks are the bookmarks of the app's BookmarksPolicy: article bookmarks are
 * the policy's article view (AV) bookmarks, and page and cut-out bookmarks are listed with them.
 */
public abstract class AppBookmarkPolicyAppCallback extends BaseP4PAppCallback {

    public AppBookmarkPolicyAppCallback() {
        super();
        // mBookmarksIO is inherited; assigning it here makes TMGS read and write bookmarks through
        // the policy.
        mBookmarksIO = new AppBookmarkPolicyBookmarksIO();
    }

    /**
     * TMGSBookmarksIO over App.get().getBookmarksPolicy().
     */
    protected class AppBookmarkPolicyBookmarksIO extends TMGSBookmarksIO {

        /**
         * Bookmarks of the policy removed since the last saveAndSync.
         */
        protected final List<Bookmark> mPendingRemovals = new ArrayList<>();

        @Override
        public List<TMGSBookmark> getBookmarks() {
            // The map is built fresh and swapped in at the end, so anyone holding the old map
            // never sees one that is half filled.
            List<TMGSBookmark> result = new ArrayList<>();
            HashMap<String, TMGSBookmark> byArticleId = new HashMap<>();

            BookmarksModel model = App.get().getBookmarksPolicy().getBookmarksModel();
            // A null model gives an empty list and an empty map.
            if (model != null) {
                for (Bookmark bm : model.getAllBookmarks()) {
                    // Queued removals are hidden, so the list matches what the user sees before
                    // saveAndSync runs.
                    synchronized (mPendingRemovals) {
                        if (mPendingRemovals.contains(bm)) {
                            continue;
                        }
                    }
                    TMGSBookmark tb = toTMGSBookmark(bm);
                    if (tb == null) {
                        continue;
                    }
                    result.add(tb);
                    // Only article bookmarks with an id enter the map; a page bookmark, for
                    // example, is listed but not mapped.
                    if (tb.getType() == TMGSBookmark.TYPE.ARTICLE && tb.getArticleId() != null) {
                        byArticleId.put(tb.getArticleId(), tb);
                    }
                }
            }

            mBookmarkedArticlesById = byArticleId;
            return result;
        }

        /**
         * @return the TMGS form of a policy bookmark, or null for kinds TMGS does not list (text cuts, epub)
         */
        protected TMGSBookmark toTMGSBookmark(Bookmark bm) {
            // A bookmark that is not a cloud bookmark keeps createdAt 0, no article id and group
            // -1.
            long createdAt = 0;
            String articleId = null;
            int groupId = -1;
            if (bm instanceof CloudBookmark) {
                CloudBookmark cb = (CloudBookmark) bm;
                createdAt = cb.getTimestamp();
                articleId = cb.getArticleId();
                groupId = cb.getGroupId();
            }

            TMGSBookmark tb = null;
            Issue issue = bm.getIssue();
            // The article kinds need an article id, so a non-cloud article bookmark yields null;
            // page and cut-out bookmarks need a known issue.
            switch (bm.getType()) {
                case TEXT_ARTICLE:
                case AV_BOOKMARK:
                    if (articleId != null) {
                        // When the issue is known, its group id is used in place of the stored
                        // one.
                        tb = new TMGSBookmark(TMGSBookmark.TYPE.ARTICLE, bm.getIssueId(), articleId,
                                issue != null ? issue.getGroupId() : groupId, createdAt);
                    }
                    break;
                case BOOKMARK:
                    if (issue != null) {
                        tb = new TMGSBookmark(TMGSBookmark.TYPE.PAGE, issue, bm.getRawPageNo(), createdAt, null);
                    }
                    break;
                case CUTOUT:
                    if (issue != null) {
                        File f = bm.getDataFile();
                        // The cut-out's data file, when there is one, is passed as a file URI
                        // string.
                        tb = new TMGSBookmark(TMGSBookmark.TYPE.CUT, issue, bm.getRawPageNo(), createdAt,
                                f != null ? Uri.fromFile(f).toString() : null);
                    }
                    break;
                default:
                    break;
            }
            if (tb != null) {
                // The source object lets removeBookmark find the policy bookmark again.
                tb.setSrcObject(bm);
            }
            return tb;
        }

        @Override
        public TMGSBookmark addBookmark(TMGSArticle article) {
            // Written to the policy at once, unlike removals. The returned bookmark has no source
            // object, so removing it later goes through unsetAvBookmark.
            App.get().getBookmarksPolicy().setAvBookmark(article.getGroupId(), article.getIssueId(), article.getArticleId());

            TMGSBookmark tb = new TMGSBookmark(article);
            // The map is copied and replaced, so a reader holding the old map sees it unchanged.
            HashMap<String, TMGSBookmark> byArticleId = new HashMap<>(mBookmarkedArticlesById);
            byArticleId.put(article.getArticleId(), tb);
            mBookmarkedArticlesById = byArticleId;
            return tb;
        }

        @Override
        public boolean removeBookmark(TMGSBookmark bookmark) {
            if (bookmark == null) {
                return false;
            }

            // A bookmark from the model is only queued here; the model itself changes in
            // saveAndSync.
            if (bookmark.getSrcObject() instanceof Bookmark) {
                synchronized (mPendingRemovals) {
                    mPendingRemovals.add((Bookmark) bookmark.getSrcObject());
                }
            } else if (bookmark.getType() == TMGSBookmark.TYPE.ARTICLE) {
                // added in this session, not yet in the policy's model
                App.get().getBookmarksPolicy().unsetAvBookmark(bookmark.getGroupId(), bookmark.getIssueId(), bookmark.getArticleId());
            } else {
                // A non-article bookmark without a source object cannot be removed.
                return false;
            }

            // The map entry goes at once, so the article shows as not bookmarked before the save.
            if (bookmark.getArticleId() != null) {
                HashMap<String, TMGSBookmark> byArticleId = new HashMap<>(mBookmarkedArticlesById);
                byArticleId.remove(bookmark.getArticleId());
                mBookmarkedArticlesById = byArticleId;
            }
            return true;
        }

        @Override
        public boolean removeBookmarks(List<TMGSBookmark> bookmarks) {
            boolean removed = false;
            for (TMGSBookmark b : bookmarks) {
                // The non-short-circuit |= tries every bookmark. The result is true if at least
                // one was removed, and an empty list gives false.
                removed |= removeBookmark(b);
            }
            return removed;
        }

        /**
         * Hands the removals to the policy and has it build (and sync) a new model; after removals the
         * bookmarks list is loaded again.
         */
        @Override
        public void saveAndSync() {
            BookmarksPolicy policy = App.get().getBookmarksPolicy();
            BookmarksModel model = policy.getBookmarksModel();
            // With no model, removals reach a fresh builder unchanged, because inModel then
            // returns bm as it is.
            BookmarksModelBuilder builder = model != null ? model.modify() : policy.newBookmarksModelBuilder();

            boolean removed;
            // The queue is drained under the lock, so a removal added meanwhile lands in either
            // this build or the next.
            synchronized (mPendingRemovals) {
                removed = !mPendingRemovals.isEmpty();
                for (Bookmark bm : mPendingRemovals) {
                    // Each queued bookmark is swapped for the current model's object for the same
                    // entry.
                    builder.remove(inModel(model, bm));
                }
                mPendingRemovals.clear();
            }

            // Runs on every call, whether or not anything was removed.
            builder.buildAndUpdate(true);
            // The reload passes through the serial executor and then to the UI thread, so it runs
            // after work already queued on that executor. Without removals, no reload is made.
            if (removed) {
                // the list is asked for again once the model without them is in place
                App.get().getP4PSerialExecutor().execute(() -> App.get().runOnUiThread(() -> TMGSManager.get().loadBookmarksOnStart(true)));
            }
        }

        /**
         * The model's bookmark for the same entry (cloud key or file name) as bm, which may come from an
         * earlier model (each sync builds new objects); bm itself when the model has none.
         */
        protected Bookmark inModel(BookmarksModel model, Bookmark bm) {
            // A bookmark with neither a cloud key nor a file name cannot be matched and is
            // returned as it is.
            String key = keyOf(bm);
            if (model != null && key != null) {
                // Linear scan in which the first match wins.
                for (Bookmark m : model.getAllBookmarks()) {
                    if (key.equals(keyOf(m))) {
                        return m;
                    }
                }
            }
            return bm;
        }

        private String keyOf(Bookmark bm) {
            if (!(bm instanceof CloudBookmark)) {
                return null;
            }
            CloudBookmark cb = (CloudBookmark) bm;
            // The key-value key takes precedence, and the file name is used only when there is no
            // key.
            return cb.getCloudKV() != null ? cb.getCloudKV().key() : cb.getCloudFile() != null ? cb.getCloudFile().getName() : null;
        }
    }

    /**
     * Fragments of the app's topic search screens.
     */
    public static class FAZTMGSFragmentFactory extends TMGSFragmentFactory {

        @Override
        public TMGSFragment createSearchFragment() {
            return new SearchFragment();
        }

        @Override
        public TMGSFragment createTopicMonitorFragment() {
            return new TopicsFragment();
        }

        /**
         * The topics screen in authors mode.
         */
        public TMGSFragment createTopicMonitorAuthorsFragment() {
            // Has no @Override, so it is reached only by callers that know this factory type.
            TopicsFragment fragment = new TopicsFragment();
            Bundle args = new Bundle();
            args.putBoolean(TopicsFragment.ARG_AUTHORS, true);
            // The flag is carried in the fragment arguments, so it survives the fragment being
            // recreated.
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public TMGSFragment createBookmarksFragment() {
            return new FAZTMGSBookmarksFragment();
        }

        @Override
        public TMGSFilterGroupsFragment createFilterGroupsFragment() {
            return new FAZTMGSFilterGroupsFragment();
        }

        @Override
        public DialogFragment createSearchInfoFragment() {
            return new FAZTMGSSearchInfoDialogFragment();
        }
    }
}
