/*
 * Provides a user issues policy that does nothing: adding issues, loading, saving, update requests
 * and UI events have no effect, and every query returns a new empty list or SparseArray.
 * getUserIssuesModel reads mCurrUserIssuesModel while holding this instance's lock, but
 * setUserIssuesModel never assigns it, so the getter returns whatever value the field already had.
 */
package com.obnomex.p4p.policies.userissues;

import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.RegionModel;
import com.obnomex.p4p.policies.access.DocAccessFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class InactiveUserIssuesPolicy extends UserIssuesPolicy {
    // ########################################
    // Abstract Methods
    // ########################################
    @Override
    public boolean addUserIssues(boolean replaceExisting, Issue... issues) { return false; }

    /**
     * UserIssuesModelBuilder.build stores this result as the model's accessible issues, so a model
     * built while this policy is in use has no accessible issues and getAllAccessibleUserIssues
     * returns an empty list.
     */
    @Override
    public SparseArray<Issue> generateAccessibleUserIssues(UserIssuesModel userIssuesModel) { return new SparseArray<>(); }

    @Override
    @Nullable
    protected List<Object> getAllUserAvailableIssuesAsGroupStacks(UserIssuesModel userIssuesModel, boolean putIssueFirst) { return new ArrayList<>(); }

    @Override
    public List<Issue> getAllVisibleIssuesMerged(Collection<Issue> customIssues,
                                                 Comparator<Issue> comparator,
                                                 DocAccessFilter docFilter) {
        return new ArrayList<>();
    }

    @Override
    public List<Object> getAllVisibleIssuesMergedAsGroupStacks(UserIssuesModel userIssuesModel, RegionModel regionModel, Collection<Issue> customIssues, final Comparator<Object> groupComparator, Comparator<Issue> issueComparator, DocAccessFilter docFilter) { return new ArrayList<>(); }

    @Override
    public UserIssuesModel getUserIssuesModel() { synchronized (this) { return mCurrUserIssuesModel; } }

    @Override
    protected void loadSavedUserIssuesModel() { /* NOP */ }

    /**
     * build stores this as the model's processed list, so getProcessedIssues on such a model
     * returns an empty list.
     */
    @Override
    public List<Object> processUserIssues(UserIssuesModel userIssuesModel) { return new ArrayList<>(); }

    /**
     * The result is empty and only sized to the input; none of the elements of in are carried
     * over, and a null in throws a NullPointerException from size().
     */
    @Override
    public List<Object> replaceSingleIssueStacksWithIssue(List<Object> in, boolean copyOnChange) { return new ArrayList<>(in   .size()); }

    @Override
    public void requestModelUpdate(boolean forceUpdate) { /* NOP */ }

    @Override
    public void saveUserIssueModel(UserIssuesModel userIssuesModel) { /* NOP */ }

    /**
     * The lock is taken but nothing is stored, so a model passed in by
     * UserIssuesModelBuilder.buildAndUpdate is discarded.
     */
    @Override
    public void setUserIssuesModel(UserIssuesModel userIssuesModel) { synchronized (this) {  } }

    @Override
    public boolean uiEvent(String event, Object par) { return false; }
}
