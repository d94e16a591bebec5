package com.obnomex.p4p.policies.userissues;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PdfPlaces;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mutable staging copy of a UserIssuesModel. mChanged records whether any edit happened, so
 * buildAndUpdate(false) can skip an unneeded rebuild.
 */
public class UserIssuesModelBuilder {
    // ########################################
    // Static Constants
    // ########################################

    public static final String TAG = "P4PLib2";

    // ########################################
    // Variables
    // ########################################

    protected SparseArray<ArrayList<Issue>> mIssuesByMainGroupId;
    protected SparseArray<ArrayList<Issue>> mIssuesByGroupId;

    protected SparseBooleanArray mHiddenIssuesById;
    protected SparseBooleanArray mHiddenGroupsById;
    protected SparseArray<Issue> mIssuesById;
    protected SparseArray<String[]> mProductsPerIssueId;

    protected SparseBooleanArray mIssuesWithLocalAccessById;

    protected boolean mChanged = false;

    // ########################################
    // Methods
    // ########################################

    public UserIssuesModelBuilder() {
        // The two group indexes stay null until build() calls generateIssuesByGroupId.
        mIssuesById = new SparseArray<Issue>();
        mProductsPerIssueId = new SparseArray<String[]>();
        mHiddenIssuesById = new SparseBooleanArray();
        mHiddenGroupsById = new SparseBooleanArray();
        mIssuesWithLocalAccessById = new SparseBooleanArray();
    }

    /**
     * Rebuilds both indexes from scratch. Null issues are skipped, so every stored list is
     * non-empty. Within a list, issues follow ascending issue id.
     */
    private void generateIssuesByGroupId(SparseArray<Issue> issues) {
        mIssuesByGroupId = new SparseArray<ArrayList<Issue>>();
        mIssuesByMainGroupId = new SparseArray<ArrayList<Issue>>();

        for(int i = 0;i < issues.size();i++) {
            Issue currIssue = issues.valueAt(i);

            if (currIssue == null) { continue; }

            Group currGroup = currIssue.getGroup();

            int currGroupId = currGroup.getGroupId();
            // The main-group key comes from getParentGroupIdOrSelfId(), so an issue may be filed
            // under the same id in both maps.
            int currParentGroupId = currGroup.getParentGroupIdOrSelfId();

            ArrayList<Issue> currGroupIssues = mIssuesByGroupId.get(currGroupId);

            if(currGroupIssues == null) {
                currGroupIssues = new ArrayList<Issue>();
                mIssuesByGroupId.put(currGroupId, currGroupIssues);
            }

            currGroupIssues.add(currIssue);

            ArrayList<Issue> currParentGroupIssues = mIssuesByMainGroupId.get(currParentGroupId);

            if(currParentGroupIssues == null) {
                currParentGroupIssues = new ArrayList<Issue>();
                mIssuesByMainGroupId.put(currParentGroupId, currParentGroupIssues);
            }

            currParentGroupIssues.add(currIssue);
        }
    }

    /**
     *
     * @param issue
     * @param overwriteExisting
     * @return True if an existing issue was overwritten.
     */
    public boolean addIssue(Issue issue, boolean overwriteExisting) {
        // True whenever the id was already present, even when overwriteExisting is false and
        // nothing is written.
        boolean ret = mIssuesById.get(issue.getId()) != null;

        if(!ret || overwriteExisting) {
            mChanged = true;

            // Add issue to local data
            mIssuesById.put(issue.getId(), issue);

            // Update accessible products
            String[] curr = App.get().getAccessPolicy().getDocAccessProducts(issue);
            // Products and the local-access flag are queried again from the access policy on every
            // add or overwrite.
            boolean localAccess = App.get().getAccessPolicy().hasExternalAboAccess(issue);

            setIssueLocalDocAccess(issue.getId(), localAccess);

            // Afterwards the id and its group are unhidden. This is needed because setIssueHidden
            // and setGroupHidden refuse to hide while a matching issue is present, so those flags
            // would otherwise stay stale.
            mProductsPerIssueId.put(issue.getId(), curr);

            // Add new issue to model as non-hidden
            setIssueHidden(issue.getId(), false);

            // Add group as non-hidden
            setGroupHidden(issue.getGroupId(), false);
        }

        return ret;
    }

    /**
     * The model receives this builder's maps without copying. Any edit made through this builder
     * after build() also changes the built model.
     */
    public UserIssuesModel build() {
        UserIssuesModel ret = new UserIssuesModel();

        // Keep references to non-swappable data
        ret.mIssuesById = mIssuesById;
        ret.mProductsPerIssueId = mProductsPerIssueId;
        ret.mHiddenIssuesById = mHiddenIssuesById;
        ret.mHiddenGroupsById = mHiddenGroupsById;
        ret.mIssuesWithLocalAccessById = mIssuesWithLocalAccessById;

        // Generate swappable data
        generateIssuesByGroupId(ret.mIssuesById);
        // The indexes are placed on ret before the policy calls below, so those calls receive a
        // model that already has them.
        ret.mIssuesByGroupId = mIssuesByGroupId;
        ret.mIssuesByMainGroupId = mIssuesByMainGroupId;

        //Accessible issues based on products
        ret.mAccessibleIssuesById = App.get().getUserIssuesPolicy().generateAccessibleUserIssues(ret);

        //Processed groups & issues (GroupStacks)
        ret.mUserIssuesProcessed = App.get().getUserIssuesPolicy().processUserIssues(ret);

        return ret;
    }

    /**
     *
     * Does nothing if this builder has not changed and forceUpdate is false.
     * Otherwise this will call build() on this builder on the serial executor
     * and hand the resulting model to the user issues policy.
     *
     * @param forceUpdate If true, the model will be rebuilt even if it hasn't
     *                    changed.
     */
    public void buildAndUpdate(boolean forceUpdate) {
        // With no recorded change and no force, nothing is queued.
        if(!hasChanged() && !forceUpdate) {
            return;
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the P4P serial executor, not on the caller's thread. Any Throwable
                    // is dropped; if build() throws, setUserIssuesModel is never called and the
                    // current model stays in place.
                    UserIssuesModel model = build();

                    App.get().getUserIssuesPolicy().setUserIssuesModel(model);
                } catch (Throwable t) {
                }
            }
        };

        App.get().getP4PSerialExecutor().execute(r);
    }

    /**
     * Clones, so later edits here leave the source model unchanged. mChanged is not set, so a
     * builder with only a copy is skipped by buildAndUpdate(false).
     */
    public void copy(UserIssuesModel toCopy) {
        mIssuesById = toCopy.mIssuesById.clone();
        mProductsPerIssueId = toCopy.mProductsPerIssueId.clone();
        mHiddenIssuesById = toCopy.mHiddenIssuesById.clone();
        mHiddenGroupsById = toCopy.mHiddenGroupsById.clone();
        mIssuesWithLocalAccessById = toCopy.mIssuesWithLocalAccessById.clone();
    }

    /**
     * Go through the list of hidden issues and hidden groups and keep only
     * issues that are contained within the provided issues model.
     *
     * This uses the contents of the issues model to determine if an issue
     * is stale and can be removed. An empty default model should not be
     * passed to this method or all hidden issues will be lost.
     *
     * @param docEntries The model which determines if a hidden issue can be
     *                   removed.
     * @return The number of items removed.
     */
    public int filterOutUnavailableHiddenGroupsAndIssues(PdfPlaces docEntries) {
        int ret = 0;

        if(docEntries == null) {
            //No doc entries? Better not do anything
            return ret;
        }

        int key;

        // Stale ids are set to false rather than deleted, so the indexes stay valid during the
        // loop. toJson writes only true values, so these entries disappear after a save and
        // reload.
        for(int i = 0;i < mHiddenGroupsById.size();i++) {
            key = mHiddenGroupsById.keyAt(i);

            if(docEntries.findGroupById(key) == null) {
                mHiddenGroupsById.put(key, false);
                ret++;
            }
        }

        for(int i = 0;i < mHiddenIssuesById.size();i++) {
            key = mHiddenIssuesById.keyAt(i);

            if(docEntries.findDocumentById(key) == null) {
                mHiddenIssuesById.put(key, false);
                ret++;
            }
        }

        if (ret > 0) {
            mChanged = true;
        }

        return ret;
    }

    public boolean hasChanged() { return mChanged; }

    /**
     * Expects the format written by toJson. An issue that fails to parse is skipped on its own.
     * Any other error stops parsing: later sections stay unread, and whatever was already loaded
     * is kept. mChanged is not set.
     */
    public void loadFromJson(JSONObject userIssues) {
        try {
            // Parsing Issues
            // Recreate from Json
            JSONArray json = userIssues.getJSONArray(UserIssuesModel.K_ISSUES);
            Issue issue;

            for (int i = 0; i < json.length(); i++) {
                try {
                    issue = Issue.fromUserIssuesModelJSON(json.getJSONObject(i));

                    mIssuesById.put(issue.getId(), issue);
                } catch (Throwable t1) {

                }
            }

            // Parse access products per issue
            // Recreating from Json
            JSONArray accessProducts = userIssues.getJSONArray(UserIssuesModel.K_PRODUCTS);

            for (int i = 0; i < accessProducts.length(); i++) {
                JSONArray productAccessPerIssue = accessProducts.getJSONArray(i);

                int issueIdAtIndex = productAccessPerIssue.getInt(0);

                // Element 0 is the issue id, so [42, "a", "b"] yields the products {"a", "b"}.
                String[] products = new String[productAccessPerIssue.length() - 1];

                for (int z = 1; z < productAccessPerIssue.length(); z++) {
                    products[z - 1] = productAccessPerIssue.getString(z);
                }

                mProductsPerIssueId.put(issueIdAtIndex, products);
            }

            // Parse hidden Issues
            // Recreating from Json
            JSONArray hiddenIssues = userIssues.getJSONArray(UserIssuesModel.K_HIDDEN_ISSUES);

            for (int i = 0; i < hiddenIssues.length(); i++) {
                int idOfHiddenIssue = hiddenIssues.getInt(i);

                mHiddenIssuesById.put(idOfHiddenIssue, true);
            }

            // Parse hidden groups
            // Recreating from Json
            JSONArray hiddenGroups = userIssues.getJSONArray(UserIssuesModel.K_HIDDEN_GROUPS);

            for (int i = 0; i < hiddenGroups.length(); i++) {
                int idOfHiddenGroup = hiddenGroups.getInt(i);

                mHiddenGroupsById.put(idOfHiddenGroup, true);
            }

            // Parse issues with local doc acc
            JSONArray issuesWithLocalAccess = userIssues.optJSONArray(UserIssuesModel.K_ISSUES_WITH_LOCAL_ACCESS);

            // A missing array is allowed; the loop then does not run.
            for (int i = 0; issuesWithLocalAccess != null && i < issuesWithLocalAccess.length(); i++) {
                int idOfIssue = issuesWithLocalAccess.getInt(i);

                mIssuesWithLocalAccessById.put(idOfIssue, true);
            }
        } catch (Throwable t) {
        }
    }

    /**
     *
     * @param issueId
     * @return True if the issue was removed.
     */
    public boolean removeIssue(int issueId) {
        boolean ret = false;
        // Hidden flags and products for the id are left as they are. Once the issue is gone,
        // setIssueHidden can hide the id, which it refuses while the issue is present.
        int index = mIssuesById.indexOfKey(issueId);

        if(index >= 0) {
            mChanged = true;

            mIssuesById.removeAt(index);
            mIssuesWithLocalAccessById.delete(issueId);

            ret = true;
        }

        return ret;
    }

    /**
     * Attempt to set whether or not the group with the provided group id is
     * hidden.
     *
     * Note that this can fail if hidden is true and issues within this
     * builder are configured with the provided group id. In some cases, if
     * hidden is false and this groups wasn't previously hidden, false can
     * also be returned.
     *
     * If true is returned, the hidden group was set to the provided hidden
     * value.
     *
     * If false is returned, no action was taken.
     *
     * @param groupId The group to mark as hidden/not hidden.
     * @param hidden True to mark the provided group id as hidden.
     * @return True if hidden was applied to the provided group id.
     */
    public boolean setGroupHidden(int groupId, boolean hidden) {
        // Hiding fails while any issue belongs to the group. The method returns true only when the
        // stored state actually changes.
        boolean alreadyHidden = mHiddenGroupsById.get(groupId, false);

        if(hidden) {
            //Check if any of the issues registered in this builder have
            //the provided group id. If so, don't hide and return fail.
            //Also, only add to hidden if it wasn't already hidden.
            for(int i = 0;i < mIssuesById.size();i++) {
                // Only the issue's own group id is compared, so a group that is merely the parent
                // of present issues can still be hidden.
                if(mIssuesById.valueAt(i).getGroupId() == groupId) {
                    //It appears we have an issue that is shown for this
                    //group. Indicate failure.

                    return false;
                }
            }

            if(!alreadyHidden) {
                //It appears the group isn't currently hidden. Hide it.
                mHiddenGroupsById.put(groupId, true);
                mChanged = true;

                return true;
            }

            //If it was already hidden, we didn't add it to hidden, but it is
            //hidden. Return false to indicate no action was taken.
            return false;
        } else {
            if(alreadyHidden) {
                mHiddenGroupsById.delete(groupId);
                mChanged = true;

                return true;
            }

            return false;
        }
    }

    /**
     * Attempt to mark the provided issue id as hidden or not hidden.
     *
     * If true is returned, the provided issue id was marked as hidden.
     *
     * If false is returned, the provided issue id was not hidden. This could
     * occur if there is an issue registered in this model with the provided
     * issue id and hidden was set to true.
     *
     * If false is returned, hidden is also false and the provided issue id was
     * never hidden, this can also return false.
     *
     * @param issueId The issue id to attempt to hide.
     * @param hidden True to mark the provided issue id as hidden.
     * @return True if the provided issue id was marked as hidden.
     */
    public boolean setIssueHidden(int issueId, boolean hidden) {
        // Unlike setGroupHidden, hiding returns true even when the id was already hidden, and it
        // fails while the issue is present. Unhiding returns true only if the id was hidden
        // before.
        boolean alreadyHidden = mHiddenIssuesById.get(issueId, false);

        if(hidden) {
            //Check if we have an issue in the builder with this issue id,
            //if so, return false
            if(mIssuesById.indexOfKey(issueId) < 0) {
                //There is no issue now, add to hidden if necessary
                if (!alreadyHidden) {
                    mHiddenIssuesById.put(issueId, true);
                    mChanged = true;
                }

                return true;
            } else {
                //There is an issue here, don't hide and return failure
                return false;
            }
        } else if(alreadyHidden) {
            mHiddenIssuesById.delete(issueId);
            mChanged = true;

            return true;
        }

        return false;
    }

    /**
     * Stores only true values; false deletes the entry. mChanged is set only when the stored state
     * actually changes.
     */
    public void setIssueLocalDocAccess(int issueId, boolean localDocAccess) {
        boolean alreadyHasAccess = mIssuesWithLocalAccessById.get(issueId, false);

        if (localDocAccess) {
            if (!alreadyHasAccess) {
                mIssuesWithLocalAccessById.put(issueId, true);

                mChanged = true;
            }
        } else {
            if (alreadyHasAccess) {
                mIssuesWithLocalAccessById.delete(issueId);

                mChanged = true;
            }
        }
    }
}
