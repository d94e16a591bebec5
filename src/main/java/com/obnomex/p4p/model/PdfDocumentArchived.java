/*
 * Reconciles a server copy and a saved copy of an Issue into one record. The PDF timestamp decides
 * which whole issue is copied. The media JSON timestamp, and the media timestamp together with the
 * media size, are then taken from whichever side is newer, overriding what was copied. The change
 * flags stay set until markUpdateDone clears them.
 */
package com.obnomex.p4p.model;

import com.obnomex.util.DateUtils;

import java.util.Calendar;

public class PdfDocumentArchived extends Issue {


	protected boolean mPdfUpdated = false;
	protected boolean mMediaUpdated = false;
	protected boolean mMediaJsonUpdated = false;
	protected boolean mUpdated = false;

	public PdfDocumentArchived(Issue pSaved) {
		super();
		copyFrom(pSaved);
	}

	public PdfDocumentArchived(Issue pSrv, Issue pSaved) {
		super();

		//try to determine most recent version 
		long diff = pSrv.mPdfUpdate.getTime() - pSaved.mPdfUpdate.getTime();
		// Example: server 2000 ms and saved 1000 ms give a diff of 1000, so the server issue is
		// copied; a negative diff keeps the saved one.
		if (diff != 0) {
			mUpdated = true;
			mPdfUpdated = true;
			if (diff > 0) {
				copyFrom(pSrv);
			} else {
				copyFrom(pSaved);
			}
		} else {
			// With equal PDF timestamps, the server copy wins only when it carries a full release
			// date string.
			if (pSrv.mReleaseDateFullStr != null) {
				copyFrom(pSrv);
			} else {
				copyFrom(pSaved);
			}
		}
		diff = pSrv.mMediaJsonUpdate.getTime() - pSaved.mMediaJsonUpdate.getTime();
		if (diff != 0) {
			mUpdated = true;
			mMediaJsonUpdated = true;
			if (diff > 0) {
				mMediaJsonUpdate = pSrv.mMediaJsonUpdate;
			} else {
				mMediaJsonUpdate = pSaved.mMediaJsonUpdate;
			}
		}

		diff = pSrv.mMediaUpdate.getTime() - pSaved.mMediaUpdate.getTime();
		if (diff != 0) {
			mUpdated = true;
			mMediaUpdated = true;
			if (diff > 0) {
				mMediaUpdate = pSrv.mMediaUpdate;
				mMediaSize = pSrv.mMediaSize;
			} else {
				mMediaUpdate = pSaved.mMediaUpdate;
				mMediaSize = pSaved.mMediaSize;
			}
		}

	}

	@Override
	public PdfDocumentArchived cloneWithDate(String pFullDate) {
		PdfDocumentArchived clone = new PdfDocumentArchived(this);

		// The string is set before parsing, so it holds pFullDate even when parsing fails.
		clone.mReleaseDateFullStr = pFullDate;
		try {
			clone.mReleaseDateFull = rsdf.parse(pFullDate);
			Calendar cal = DateUtils.getCalendar();
			cal.setTime(clone.mReleaseDateFull);
			clone.mYear = cal.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so a January date stores 0.
			clone.mMonth = cal.get(Calendar.MONTH);
		} catch (Throwable pE) {
			// unparsable date: the clone keeps its previous year and month
		}

		return clone;
	}

	public boolean isMediaJsonUpdated() {
		return mMediaJsonUpdated;
	}

	public boolean isMediaUpdated() {
		return mMediaUpdated;
	}

	public boolean isPdfUpdated() {
		return mPdfUpdated;
	}

	public boolean isUpdated() {
		return mUpdated;
	}

	/**
	 * After this, isUpdated returns false until another instance is built by the reconciling
	 * constructor.
	 */
	public void markUpdateDone() {
		mUpdated = false;
		mPdfUpdated = false;
		mMediaUpdated = false;
		mMediaJsonUpdated = false;
	}

}
