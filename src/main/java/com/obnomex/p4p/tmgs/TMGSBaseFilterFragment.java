/*
 * Base popup that reads the current filter and the close event name from its arguments in
 * onCreate, then starts an editable copy of that filter through modify(). Subclasses change that
 * builder while the popup is open. On dismiss, postResult builds the new filter and posts it
 * through EV on the close event, or posts null when the edit equals the starting filter.
 * mResultPosted limits this to one post per opening, even when a subclass calls postResult before
 * onDismiss calls it again.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.uilib.PositionableDialogFragment;

/**
 * Base of the filter popups opened by TMGSFilterController. The popup edits a copy of the filter it got
 * (argument TMGSFilterController.ARG_FILTER_OBJ) in mNewFilterBuilder. When it closes, the new filter is
 * posted with the close event named in TMGSFilterController.ARG_FILTER_POPUP_CLOSE_EVENT, or null if
 * nothing changed.
 */
public abstract class TMGSBaseFilterFragment extends PositionableDialogFragment {

    /**
     * The filter as it was when the popup opened.
     */
    protected TMGSFilter mCurrFilter;

    /**
     * The filter being edited.
     */
    protected TMGSFilter.Builder mNewFilterBuilder;

    /**
     * Event name the result is posted on; when the argument is absent, postResult never posts
     * anything.
     */
    protected String mCloseEvent;
    protected boolean mResultPosted = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mCurrFilter = args.getParcelable(TMGSFilterController.ARG_FILTER_OBJ);
            mCloseEvent = args.getString(TMGSFilterController.ARG_FILTER_POPUP_CLOSE_EVENT);
        }
        // A missing argument falls back to an empty default filter, so the builder and the equals
        // check never see null.
        if (mCurrFilter == null) {
            mCurrFilter = new TMGSFilter.Builder().build();
        }
        mNewFilterBuilder = mCurrFilter.modify();
        // Each onCreate starts a fresh opening that may post exactly once.
        mResultPosted = false;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        postResult();
    }

    /**
     * Posts the edited filter once per opening.
     */
    protected void postResult() {
        if (mResultPosted || mCloseEvent == null || mNewFilterBuilder == null) {
            return;
        }
        mResultPosted = true;

        TMGSFilter newFilter = mNewFilterBuilder.build();
        // TMGSFilter.equals decides whether anything changed; posting null tells the listener to
        // keep its current filter.
        if (newFilter.equals(mCurrFilter)) {
            EV.post(mCloseEvent, (Object) null);
        } else {
            EV.post(mCloseEvent, newFilter);
        }
    }
}
