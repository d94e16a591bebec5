/*
 * Runs an edit mode in which the user marks objects and deletes them. Clicks on the activate,
 * cancel and delete buttons arrive at onClick(View). Activate hides one set of views and shows
 * another, and cancel reverses that and clears the marks. Delete either asks through a yes/no
 * dialog or goes straight to onDeleteConfirm. toggleMark enables the delete button when it adds a
 * mark and disables it when the last mark is removed, and subclasses supply onDeleteConfirm and
 * onEditModeStateChanged.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.obnomex.p4plib.R;

import java.util.HashSet;

public abstract class EditModeController implements View.OnClickListener, DialogInterface.OnClickListener {

	private boolean mIsEditMode = false;
	/**
	 * Marked objects, compared by equals and hashCode; cleared on each deactivate.
	 */
	private HashSet<Object> mMarked = new HashSet<Object>();
	
	private View[] mViewsToHideOnEdit;
	private View[] mViewsToShowOnEdit;

	private View mActivateButton;
	private View mCancelButton;
	private View mDeleteConfirmButton;
	private AlertDialog mConfirmDialog;
	private ProgressDialog mDeleteProgressDialog;


	/**
	 * @param activateButton can be null to be handled elsewhere
	 * @param confirmMessage can be null to delete without a confirmation dialog
	 */
	public EditModeController(Activity context, View activateButton, View cancelButton, View deleteConfirmButton, View[] viewsToShowOnEdit, View[] viewsToHideOnEdit, CharSequence confirmMessage, CharSequence progressMessage) {
		mActivateButton = activateButton;

		if (activateButton != null) {
			activateButton.setOnClickListener(this);
		}

		// Unlike the activate button, the cancel and delete buttons must be non-null, since
		// listeners are set on them unconditionally.
		mCancelButton = cancelButton;
		mCancelButton.setOnClickListener(this);

		mDeleteConfirmButton = deleteConfirmButton;
		mDeleteConfirmButton.setOnClickListener(this);

		mViewsToHideOnEdit = viewsToHideOnEdit;
		mViewsToShowOnEdit = viewsToShowOnEdit;

		if (confirmMessage != null) {
			mConfirmDialog = new AlertDialog.Builder(context).setMessage(confirmMessage).setPositiveButton(R.string.yes, this).setNegativeButton(R.string.no, this).create();
		}
		// The dialog is only prepared here, not shown; the user cannot cancel it, so the subclass
		// has to dismiss it.
		mDeleteProgressDialog = new ProgressDialog(context, R.style.AppTheme_Dialog);
		mDeleteProgressDialog.setIndeterminate(true);
		mDeleteProgressDialog.setCancelable(false);
		mDeleteProgressDialog.setMessage(progressMessage);
	}

	public EditModeController(Context context, View activateButton, View cancelButton, View deleteConfirmButton, View[] viewsToShowOnEdit, View[] viewsToHideOnEdit, CharSequence confirmMessage, CharSequence progressMessage) {
		mActivateButton = activateButton;

		if (activateButton != null) {
			activateButton.setOnClickListener(this);
		}

		mCancelButton = cancelButton;
		mCancelButton.setOnClickListener(this);

		mDeleteConfirmButton = deleteConfirmButton;
		mDeleteConfirmButton.setOnClickListener(this);

		mViewsToHideOnEdit = viewsToHideOnEdit;
		mViewsToShowOnEdit = viewsToShowOnEdit;

		// This constructor always builds the confirmation dialog, even for a null message, so the
		// delete button always asks first.
		mConfirmDialog = new AlertDialog.Builder(context).setMessage(confirmMessage).setPositiveButton(R.string.yes, this).setNegativeButton(R.string.no, this).create();

		mDeleteProgressDialog = new ProgressDialog(context, R.style.AppTheme_Dialog);
		mDeleteProgressDialog.setIndeterminate(true);
		mDeleteProgressDialog.setCancelable(false);
		mDeleteProgressDialog.setMessage(progressMessage);
	}


	public void activate() {
		for (int i = 0; i < mViewsToHideOnEdit.length; i++) {
			mViewsToHideOnEdit[i].setVisibility(View.INVISIBLE);
		}

		for (int i = 0; i < mViewsToShowOnEdit.length; i++) {
			mViewsToShowOnEdit[i].setVisibility(View.VISIBLE);
		}
		// Delete stays disabled until toggleMark adds a first mark.
		mDeleteConfirmButton.setEnabled(false);

		setEditMode(true);
	}
	
	public void cancel() {
		
		// Routes through the click path, so cancelling from code matches pressing the button.
		onClick(mCancelButton);
	}
	
	public void deactivate() {
		for (int i = 0; i < mViewsToShowOnEdit.length; i++) {
			mViewsToShowOnEdit[i].setVisibility(View.INVISIBLE);
		}

		for (int i = 0; i < mViewsToHideOnEdit.length; i++) {
			mViewsToHideOnEdit[i].setVisibility(View.VISIBLE);
		}

		// The mode change is reported before the marks are cleared, so
		// onEditModeStateChanged(false) can still read them.
		setEditMode(false);
		mMarked.clear();
	}

	public HashSet<Object> getMarked() {
		// Returns the live set; changes made through it do not update the delete button.
		return mMarked;
	}

	public boolean isEditMode() {
		return mIsEditMode;
	}

	public boolean isMarked(Object obj) {
		return mMarked.contains(obj);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which) {
		case Dialog.BUTTON_POSITIVE:
			// A copy is passed because the cancel click on the next line clears mMarked, which
			// would otherwise empty the set handed to onDeleteConfirm.
			onDeleteConfirm(new HashSet<Object>(mMarked), mDeleteProgressDialog);
			onClick(mCancelButton);
			break;
		case Dialog.BUTTON_NEGATIVE:
			onDeleteCancel();
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {
		if (view == mActivateButton) {
			activate();
		} else if (view == mCancelButton) {
			deactivate();
		} else if (view == mDeleteConfirmButton) {
			// The dialog is null only when the Activity constructor got a null confirmMessage.
			if (mConfirmDialog == null) {
				onDeleteConfirm(new HashSet<Object>(mMarked), mDeleteProgressDialog);
			} else {
				mConfirmDialog.show();
			}
		}
	}

	public void onDeleteCancel() {

	}

	/** This method must manage the progress dialog and call delete methods accordingly. */
	public abstract void onDeleteConfirm(HashSet<Object> items, ProgressDialog dialog);

	public abstract void onEditModeStateChanged(boolean isEditMode);

	public void onSaveInstanceState(Bundle outState) {

	}

	protected void setEditMode(boolean isEditMode) {
		mIsEditMode = isEditMode;
		onEditModeStateChanged(isEditMode);
	}

	/**
	 * @return true iff object is marked after toggling
	 */
	public boolean toggleMark(Object obj) {
		// Example: marking A enables delete and returns true; toggling A again empties the set,
		// disables delete and returns false.
		if (mMarked.remove(obj)) {
			if (mMarked.size() == 0) {
				mDeleteConfirmButton.setEnabled(false);
				mDeleteConfirmButton.postInvalidate();
			}
			return false;
		} else {
			mMarked.add(obj);
			mDeleteConfirmButton.setEnabled(true);
			mDeleteConfirmButton.postInvalidate();
			return true;
		}
	}


}
