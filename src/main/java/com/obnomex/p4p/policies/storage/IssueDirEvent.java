/*
 * Immutable pair of an IssueDir and what happened to it, posted on the issue dir update event. The
 * type is reachable only through the boolean queries. Equality is overloaded so that an event
 * compares equal to the Issue it concerns, while hashCode stays identity-based.
 */
package com.obnomex.p4p.policies.storage;

import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.download.zip.ZipDir;

/**
 * Payload of the event "evIssueDirUpdate".
 */
public class IssueDirEvent {

	/**
	 * Only READY, REMOVED, DOWNLOAD_PROGRESS and the three error types can be queried;
	 * DOWNLOAD_STARTED and DOWNLOAD_PAUSED are carried but not exposed.
	 */
	public enum TYPE {
		DOWNLOAD_STARTED,
		DOWNLOAD_PROGRESS,
		DOWNLOAD_PAUSED,
		DOWNLOAD_ERROR,
		DOWNLOAD_ERROR_INVALID_ZIP,
		DOWNLOAD_ERROR_UNZIP,
		READY,
		REMOVED
	}

	private final IssueDir mDir;
	private final TYPE mType;

	public IssueDirEvent(IssueDir dir, TYPE type) {
		mDir = dir;
		mType = type;
	}

	public IssueDir getDir() {
		return mDir;
	}


	public boolean isReady() {
		return mType == TYPE.READY;
	}

	public boolean isError() {
		return mType == TYPE.DOWNLOAD_ERROR || mType == TYPE.DOWNLOAD_ERROR_INVALID_ZIP || mType == TYPE.DOWNLOAD_ERROR_UNZIP;
	}

	public boolean isRemoved() {
		return mType == TYPE.REMOVED;
	}

	public boolean isDownloadProgress() {
		return mType == TYPE.DOWNLOAD_PROGRESS;
	}

	/**
	 * True when this event is about the directory of the given issue (full or preview).
	 */
	public boolean equals(Issue issue) {
		if (issue == null || mDir == null) {
			return false;
		}
		// For a ZipDir, the leading number of the dir name is compared with the issue id, so both
		// "42" and "42.preview.zip" match issue 42. Any other dir must match the issue's dir name
		// exactly.
		if (mDir instanceof ZipDir) {
			return ((ZipDir) mDir).getIssueId() == issue.getId();
		}
		return mDir.getDirFile() != null && mDir.getDirFile().getName().equals(issue.getDirName());
	}

	/**
	 * Receivers test an Object payload with data.equals(issue), so an Issue argument is matched
	 * like equals(Issue).
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Issue) {
			return equals((Issue) o);
		}
		return this == o;
	}

	@Override
	public int hashCode() {
		// An identity hash stays consistent with equals(Object), which is identity for every
		// argument that is not an Issue.
		return System.identityHashCode(this);
	}
}
