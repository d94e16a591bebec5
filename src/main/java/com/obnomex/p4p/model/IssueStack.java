/*
 * Groups issues under one cover issue, with a stack id taken from the cover's group id.
 * Constructors take a single issue, a list (whose first element becomes the default cover) or
 * another stack, whose list is copied shallowly. appendIssue merges new issues by issue id.
 */
package com.obnomex.p4p.model;

import com.obnomex.util.FF;

import java.util.ArrayList;
import java.util.List;

public class IssueStack {
	protected List<Issue> mIssues;
	protected long mUniqueId = 0;
	protected Issue mCoverIssue;

	/**
	 * Delegates with an empty list and then adds the issue, so the cover is also the only element.
	 */
	public IssueStack(Issue singleIssue) {
		this(new ArrayList<Issue>(),singleIssue);
		mIssues.add(singleIssue);
	}

	public IssueStack(IssueStack stackToCopy){
		// The list is new but holds the same Issue objects, so appending to the copy leaves the
		// original's list unchanged.
		mIssues = new ArrayList<Issue>(stackToCopy.mIssues);
		mCoverIssue = stackToCopy.mCoverIssue;
		mUniqueId = stackToCopy.mUniqueId;
	}

	public IssueStack(List<Issue> data) {
		this(data, (data!=null && data.size()>0)?data.get(0):null);
	}

	public IssueStack(List<Issue> data, Issue coverIssue) {
		super();
		// The given list is stored as it is, so later appends also change the caller's list.
		mIssues = data;
		mCoverIssue = coverIssue;
		FF.assertNotNull(mCoverIssue);
		// A null cover gives id 0; otherwise the cover's group id becomes the stack's id.
		mUniqueId = (mCoverIssue!=null)?mCoverIssue.getGroupId():0;
	}


	/**
	 * adds the issue unless one with the same id is already in;
	 * an existing one is replaced if replaceIfExists is true
	 * @param issue
	 * @param replaceIfExists
	 */
	public void appendIssue(Issue issue, boolean replaceIfExists){
		for (int i = 0; i < mIssues.size(); i++) {
			if(mIssues.get(i).getId()==issue.getId()){
				if (replaceIfExists){
					mIssues.set(i, issue);
				}
				return;
			}
		}
		mIssues.add(issue);
	}

	public void appendIssues(List<Issue> data, boolean replaceIfExists)
	{
		for (Issue issue : data) {
			appendIssue(issue, replaceIfExists);
		}
	}

	public Issue getCoverIssue() {
		return mCoverIssue;
	}

	public List<Issue> getIssues(){
		return mIssues;
	}

	public List<Object> getIssuesAsObjects(){
		List<Object> res = new ArrayList<Object>(mIssues.size());
		// Copies the element references into a List<Object>, because a List<Issue> cannot be
		// assigned to List<Object>.
		for (Object o : mIssues) {
			res.add(o);
		}
		return res;
	}


	public long getUniqueId() {
		return mUniqueId;
	}

	public void setCoverIssue(Issue newCoverIssue) {
		mCoverIssue = newCoverIssue;
		mUniqueId = (mCoverIssue==null)?0:mCoverIssue.getGroupId();
	}

	public void setUniqueId(long uniqueId) {
		this.mUniqueId = uniqueId;
	}
}
