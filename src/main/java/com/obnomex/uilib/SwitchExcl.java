package com.obnomex.uilib;

import android.view.View;
import android.widget.Checkable;

/**
 * Makes a group of views work like radio buttons: exactly one (or none) is selected. A click on an
 * option selects it and calls the listener; when the listener returns false, the previous
 * selection is restored.
 */
public class SwitchExcl implements View.OnClickListener {

    public interface Callback {
        /**
         * @param selectedIdx the index of the selected option (-1 for none)
         * @param selectedViewId the id of the selected view (View.NO_ID for none)
         * @return false to refuse the selection
         */
        boolean onSwitchExclOptionSelected(SwitchExcl sw, int selectedIdx, int selectedViewId);
    }

    private final View[] mOptions;
    private int mSelectedIdx = -1;
    private Callback mListener;

    public SwitchExcl(int selectedIdx, View... options) {
        mOptions = options == null ? new View[0] : options;
        for (View v : mOptions) {
            if (v != null) v.setOnClickListener(this);
        }
        setSelection(selectedIdx, false);
    }

    public void setListener(Callback cb) {
        mListener = cb;
    }

    public int getSelection() {
        return mSelectedIdx;
    }

    /**
     * @param idx the option to select; -1 (or any index out of range) selects none
     * @param notifyListener true to call the listener
     */
    public void setSelection(int idx, boolean notifyListener) {
        if (idx < 0 || idx >= mOptions.length) idx = -1;
        mSelectedIdx = idx;
        for (int i = 0; i < mOptions.length; i++) {
            View v = mOptions[i];
            if (v == null) continue;
            v.setSelected(i == idx);
            if (v instanceof Checkable) ((Checkable) v).setChecked(i == idx);
        }
        if (notifyListener && mListener != null) {
            mListener.onSwitchExclOptionSelected(this, idx, getViewId(idx));
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < mOptions.length; i++) {
            if (mOptions[i] == v) {
                int previous = mSelectedIdx;
                setSelection(i, false);
                if (mListener != null && !mListener.onSwitchExclOptionSelected(this, i, getViewId(i))) {
                    setSelection(previous, false);
                }
                return;
            }
        }
    }

    private int getViewId(int idx) {
        return idx < 0 || mOptions[idx] == null ? View.NO_ID : mOptions[idx].getId();
    }
}
