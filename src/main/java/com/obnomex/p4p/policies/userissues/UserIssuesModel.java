/*
 * Holds one user's issues by id, the lists derived from them by group and by main group, hidden
 * issue and group flags, access products per issue, local access flags, and a processed list of
 * groups and issues. UserIssuesModelBuilder.build fills every field: it hands over its own maps by
 * reference, derives the group lists, and asks the current policy for the accessible subset and
 * the processed list. Changes go through modify(), which clones the maps into a new builder whose
 * build produces a replacement model. toJson writes only the issues, products, hidden ids and
 * local access ids, in the layout that loadFromJson reads back; everything else is rebuilt on
 * build.
 */
package com.obnomex.p4p.policies.userissues;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PdfPlaces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *
 * Clients should call "modify()" instead!
 *
 */
public class UserIssuesModel {
    // ########################################
    // Static Constants
    // ########################################

    public static final String TAG = "P4PLib2";

    // Constants used in toJson method
    public static final String K_ISSUES = "issues";
    /**
     * Each entry is an array whose first element is the issue id and whose remaining elements are
     * that issue's product strings, for example [42, "a", "b"].
     */
    public static final String K_PRODUCTS = "accessProducts";
    public static final String K_HIDDEN_ISSUES = "hiddenIssues";
    public static final String K_HIDDEN_GROUPS = "hiddenGroups";
    /**
     * loadFromJson reads this key with optJSONArray, so JSON without it still loads, whereas the
     * other keys are read with getJSONArray.
     */
    public static final String K_ISSUES_WITH_LOCAL_ACCESS = "issuesWithLocalAccess";

    // ########################################
    // Variables
    // ########################################

    public SparseArray<Issue> mIssuesById;

    // Issue "lists" by group ids
    protected SparseArray<ArrayList<Issue>> mIssuesByMainGroupId;
    /**
     * Lists are created only when an issue is added to them, so none is empty; getGroups and
     * getMainGroups depend on this when they call get(0). The main-group map is keyed by
     * getParentGroupIdOrSelfId.
     */
    protected SparseArray<ArrayList<Issue>> mIssuesByGroupId;

    protected SparseArray<String[]> mProductsPerIssueId;
    /**
     * Entries can be stored with a false value (filterOutUnavailableHiddenGroupsAndIssues writes
     * false), so readers check the value and not just whether the key is present.
     */
    protected SparseBooleanArray mHiddenIssuesById;
    protected SparseBooleanArray mHiddenGroupsById;
    protected SparseArray<Issue> mAccessibleIssuesById;
    /**
     * The builder stores only true values here and deletes the entry when access is cleared, so
     * the presence of a key means the issue has local access.
     */
    protected SparseBooleanArray mIssuesWithLocalAccessById;

    // Processed issue page, containing both groups & issues
    public List<Object> mUserIssuesProcessed;

    // ########################################
    // Methods
    // ########################################

    public List<Issue> getAllAccessibleUserIssues(Comparator<Issue> issueComparator) {
        return getAllAccessibleUserIssues(issueComparator, false);
    }

    /**
     * Builds a new list, so callers can sort or change it without touching the map; with a null
     * comparator the order is ascending issue id, as SparseArray keeps its keys sorted.
     */
    public List<Issue> getAllAccessibleUserIssues(Comparator<Issue> issueComparator, boolean onlyOnline) {
        ArrayList<Issue> ret = new ArrayList<>(mAccessibleIssuesById.size());

        for(int i = 0;i < mAccessibleIssuesById.size();i++) {
            if(onlyOnline) {
                if(mAccessibleIssuesById.valueAt(i).getDir().getStatus() == 3) {
                    ret.add(mAccessibleIssuesById.valueAt(i));
                }
            } else {
                ret.add(mAccessibleIssuesById.valueAt(i));
            }
        }

        if (issueComparator != null) {
            Collections.sort(ret, issueComparator);
        }

        return ret;
    }

    public List<Issue> getAllUserIssues(Comparator<Issue> issueComparator) {
        ArrayList<Issue> ret = new ArrayList<Issue>(mIssuesById.size());

        for(int i = 0;i < mIssuesById.size();i++) {
            ret.add(mIssuesById.valueAt(i));
        }

        if(issueComparator != null) {
            Collections.sort(ret, issueComparator);
        }

        return ret;
    }

    /**
     * Returns one Group per group id, taken from the first issue in that id's list.
     */
    public List<Group> getGroups(Comparator<Group> groupComparator) {
        List<Group> ret = new ArrayList<Group>();

        for(int i = 0;i < mIssuesByGroupId.size();i++) {
            ret.add(mIssuesByGroupId.valueAt(i).get(0).getGroup());
        }

        if(groupComparator != null) {
            Collections.sort(ret, groupComparator);
        }

        return ret;
    }

    /**
     * A null docEntries gives an empty list. Hidden ids that docEntries cannot resolve, and
     * entries whose value is false, are skipped.
     */
    public List<Issue> getHiddenIssues(PdfPlaces docEntries, Comparator<Issue> comparator) {
        ArrayList<Issue> ret = new ArrayList<>();

        if(docEntries == null) {
            return ret;
        }

        for(int i = 0;i < mHiddenIssuesById.size();i++) {
            if(mHiddenIssuesById.valueAt(i)) {
                Issue de = docEntries.findDocumentById(mHiddenIssuesById.keyAt(i));

                if(de != null) {
                    ret.add(de);
                }
            }
        }

        return ret;
    }

    public Issue getIssueById(int docId) {
        return mIssuesById.get(docId);
    }

    public List<Issue> getIssuesForGroup(int groupId, Comparator<Issue> issueComparator) {
        ArrayList<Issue> ret = mIssuesByGroupId.get(groupId);

        if(ret == null) {
            return new ArrayList<>(0);
        }

        // Sorting the shared list in place would reorder the model's own data, so the list is
        // copied first.
        ret = new ArrayList<>(ret);

        if(issueComparator != null) {
            Collections.sort(ret, issueComparator);
        }

        return ret;
    }

    public Set<Integer> getLocalAccessIssueIds() {
        Set<Integer> ret = new HashSet<>();

        for(int i = 0;i < mIssuesWithLocalAccessById.size();i++) {
            ret.add(mIssuesWithLocalAccessById.keyAt(i));
        }

        return ret;
    }

    public List<Group> getMainGroups(Comparator<Group> groupComparator) {
        List<Group> ret = new ArrayList<Group>();

        for(int i = 0;i < mIssuesByMainGroupId.size();i++) {
            // Adds getGroup() of the first issue in each main-group list.
            ret.add(mIssuesByMainGroupId.valueAt(i).get(0).getGroup());
        }

        if(groupComparator != null) {
            Collections.sort(ret, groupComparator);
        }

        return ret;
    }

    public List<Object> getProcessedIssues() {
        return mUserIssuesProcessed;
    }

    public boolean hasAccessibleIssue(int id) {
        return mAccessibleIssuesById.indexOfKey(id) >= 0;
    }

    public boolean hasIssue(int id) {
        return mIssuesById.indexOfKey(id) >= 0;
    }

    public boolean hasLocalDocAccess(int issueId) { return mIssuesWithLocalAccessById.get(issueId, false); }

    /**
     * Checks run in order: the issue's group, then its parent group (only when the parent id is >=
     * 0), then the issue itself. Example: an issue in group 12 whose parent is 3, with hidden
     * groups {3: true}, returns true at the second check even though the issue itself is not
     * hidden.
     */
    public boolean isIssueHiddenOrInHiddenGroup(Issue issue) {
        Group group = issue.getGroup();

        //If the group of the issue is hidden by user, return true
        if (mHiddenGroupsById.get(group.getGroupId(), false)) {
            return true;
        }

        //if the parent group of this issue is also hidden, return true
        if (group.getParentGroupId() >= 0 && mHiddenGroupsById.get(group.getParentGroupId(), false)) {
            return true;
        }

        //Final check if the issue is not hidden by user and map. This is needed even if the group is checked above
        return mHiddenIssuesById.get(issue.getId(), false);
    }

    /**
     * The builder comes from the current policy and starts with clones of this model's maps.
     * Changes made to it do not affect this model, but the Issue objects are shared between the
     * two.
     */
    public UserIssuesModelBuilder modify() {
        UserIssuesModelBuilder builder = App.get().getUserIssuesPolicy().newUserIssuesModelBuilder();

        builder.copy(this);

        return builder;
    }

    /**
     * Output looks like {"issues":[...], "accessProducts":[[id,p1,...]], "hiddenIssues":[ids],
     * "hiddenGroups":[ids], "issuesWithLocalAccess":[ids]}.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject ret = new JSONObject();

        // Issues
        JSONArray issueArray = new JSONArray();

        for (int i = 0; i < mIssuesById.size(); i++) {
            issueArray.put(mIssuesById.valueAt(i).toUserIssuesModelJson());
        }

        ret.put(K_ISSUES, issueArray);

        // Products
        JSONArray productsArray = new JSONArray();

        for (int i = 0; i < mProductsPerIssueId.size(); i++) {
            JSONArray currIssueProducts = new JSONArray();

            // The id is put at index 0, and loadFromJson reads index 0 as the id and the remaining
            // elements as products.
            currIssueProducts.put(mProductsPerIssueId.keyAt(i));

            String[] products = mProductsPerIssueId.valueAt(i);

            for (int z = 0; z < products.length; z++) { currIssueProducts.put(products[z]); }

            productsArray.put(currIssueProducts);
        }

        ret.put(K_PRODUCTS, productsArray);


        // Hidden Issues
        JSONArray hiddenIssuesArray = new JSONArray();

        for (int i = 0; i < mHiddenIssuesById.size(); i++) {
            // Only true entries are written, so false entries are dropped when the model is saved
            // and reloaded.
            if (mHiddenIssuesById.valueAt(i)) {
                hiddenIssuesArray.put(mHiddenIssuesById.keyAt(i));
            }
        }

        ret.put(K_HIDDEN_ISSUES, hiddenIssuesArray);

        // Hidden Groups
        JSONArray hiddenGroupsArray = new JSONArray();

        for (int i = 0; i < mHiddenGroupsById.size(); i++) {
            if (mHiddenGroupsById.valueAt(i)) {
                hiddenGroupsArray.put(mHiddenGroupsById.keyAt(i));
            }
        }

        ret.put(K_HIDDEN_GROUPS, hiddenGroupsArray);

        // Issues with local doc access
        JSONArray localAccessIssuesArray = new JSONArray();

        for (int i = 0; i < mIssuesWithLocalAccessById.size(); i++) {
            if (mIssuesWithLocalAccessById.valueAt(i)) {
                localAccessIssuesArray.put(mIssuesWithLocalAccessById.keyAt(i));
            }
        }

        ret.put(K_ISSUES_WITH_LOCAL_ACCESS, localAccessIssuesArray);

        return ret;
    }


}
