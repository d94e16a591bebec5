/*
 * Base fragment with the same helpers as the dialog base: a UI-event guard, access to the host
 * P4PBaseActivity and its smartphone or tablet flag, keyboard hiding, and nine visibility setters
 * that return false on null or empty input. Back presses are not consumed by default. It adds
 * runOnUiThread, which posts work through the fragment's root view.
 */
package com.obnomex.p4p.core;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

public class P4PBaseFragment extends Fragment implements BackPressHandler {

    /**
     * Returns true only while the fragment is resumed and not being removed.
     */
    public boolean canHandleUIEvent() {
        return isResumed() && !isRemoving();
    }

    public P4PBaseActivity getP4PBaseActivity() {
        // Returns null when detached. The cast fails if the host is not a P4PBaseActivity.
        return ((P4PBaseActivity) getActivity());
    }

    @Override
    public boolean handleBackPressed() {
        // Returning false means the back press is not handled here. Subclasses override it to
        // consume the press.
        return false;
    }

    @SuppressWarnings("unused")//NO REMOVE!
    public void hideKeyboard(View v) {
        try {
            // Any failure, including a null activity after detach, is swallowed.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        } catch (Throwable t) {
        }
    }

    public boolean isSmartphoneUi() {
        // Throws NullPointerException if this is called while the fragment is detached.
        return ((P4PBaseActivity) getP4PBaseActivity()).isSmartphoneUi();
    }

    public boolean isTabletUi() {
        return ((P4PBaseActivity) getP4PBaseActivity()).isTabletUi();
    }

    public void runOnUiThread(Runnable runnable) {
        // getView() is null before onCreateView and after onDestroyView, so calling this then
        // throws. View.post always queues the runnable, even when called on the main thread.
        getView().post(runnable);
    }

    /**
     * A single-id call resolves to this overload. It returns false when the view is absent.
     */
    public final boolean viewGONE(View parent, int viewIdToHide) {
        if (parent == null) return false;
        View view = parent.findViewById(viewIdToHide);
        if (view == null) return false;
        view.setVisibility(View.GONE);
        return true;
    }

    /**
     * Missing ids are skipped, and the result stays true.
     */
    public final boolean viewGONE(View parent, int... viewIdsToHide) {
        if (parent == null || viewIdsToHide == null || viewIdsToHide.length == 0) return false;
        for (int i = 0; i < viewIdsToHide.length; i++) {
            View v = parent.findViewById(viewIdsToHide[i]);
            if (v != null) v.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Null entries are ignored, and the method returns true for any non-empty array.
     */
    public final boolean viewGONE(View... views) {
        if (views == null || views.length == 0) return false;
        for (int i = 0; i < views.length; i++) {
            if (views[i] != null) views[i].setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * The hidden view keeps its layout space, unlike GONE.
     */
    public final boolean viewINVISIBLE(View parent, int viewIdToHide) {
        if (parent == null) return false;
        View view = parent.findViewById(viewIdToHide);
        if (view == null) return false;
        view.setVisibility(View.INVISIBLE);
        return true;
    }

    public final boolean viewINVISIBLE(View parent, int... viewIdsToHide) {
        if (parent == null || viewIdsToHide == null || viewIdsToHide.length == 0) return false;
        for (int i = 0; i < viewIdsToHide.length; i++) {
            View v = parent.findViewById(viewIdsToHide[i]);
            if (v != null) v.setVisibility(View.INVISIBLE);
        }
        return true;
    }

    public final boolean viewINVISIBLE(View... views) {
        if (views == null || views.length == 0) return false;
        for (int i = 0; i < views.length; i++) {
            if (views[i] != null) views[i].setVisibility(View.INVISIBLE);
        }
        return true;
    }

    /**
     * Returns false only for a null parent or a missing id.
     */
    public final boolean viewVISIBLE(View parent, int viewIdToShow) {
        if (parent == null) return false;
        View view = parent.findViewById(viewIdToShow);
        if (view == null) return false;
        view.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Returns true even if none of the ids exist under the parent.
     */
    public final boolean viewVISIBLE(View parent, int... viewIdsToShow) {
        if (parent == null || viewIdsToShow == null || viewIdsToShow.length == 0) return false;
        for (int i = 0; i < viewIdsToShow.length; i++) {
            View v = parent.findViewById(viewIdsToShow[i]);
            if (v != null) v.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * Returns false only for a null or empty array.
     */
    public final boolean viewVISIBLE(View... views) {
        if (views == null || views.length == 0) return false;
        for (int i = 0; i < views.length; i++) {
            if (views[i] != null) views[i].setVisibility(View.VISIBLE);
        }
        return true;
    }

}
