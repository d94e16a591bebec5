/*
 * Reads one bundle entry from JSON and checks it against PdfPlaces, keeping the resolved group and
 * issue.
 */
package com.obnomex.p4p.model;

import org.json.JSONObject;

/**
 * One element of an issue bundle: a product of a group, optionally pinned to one issue.
 */
public class IssueBundleItem {

	protected final int mGroupId;
	protected final int mIssueId;
	protected final String mProductId;

	/**
	 * Filled by isValid from the places the bundle is checked against.
	 */
	public Issue mIssue;
	public Group mGroup;

	public IssueBundleItem(JSONObject json) {
		// Older key names act as fallbacks: groupId, else pdfPlaceId, else -1; issueId works the
		// same way with documentId.
		mGroupId = json.optInt("groupId", json.optInt("pdfPlaceId", -1));
		mIssueId = json.optInt("issueId", json.optInt("documentId", -1));
		mProductId = json.optString("productId", null);
	}

	/**
	 * The element is valid when its group exists in the places and holds its issue (or, without a
	 * pinned issue, any issue: the latest one is taken).
	 */
	public boolean isValid(PdfPlaces places) {
		mGroup = places != null ? places.findGroupById(mGroupId) : null;
		if (mGroup == null) {
			mIssue = null;
			return false;
		}
		// A negative issue id, including the -1 default, means no pinned issue, so the group's
		// latest document is used.
		mIssue = mIssueId >= 0 ? mGroup.getDocumentById(mIssueId) : mGroup.getLatestDoc();
		return mIssue != null;
	}

	public String getProductId() {
		return mProductId;
	}

	public int getGroupId() {
		return mGroupId;
	}
}
