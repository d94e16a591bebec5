/*
 * Base dialog fragment whose dialog sends back presses to handleBackPressed before the default
 * dismissal. It adds helpers to attach a dismiss button, hide the soft keyboard, and ask the host
 * P4PBaseActivity whether the UI is smartphone or tablet sized. Nine final helpers set a view's
 * visibility to GONE, INVISIBLE or VISIBLE. Each can take one id under a parent, several ids under
 * a parent, or view references directly. Each returns false when its input is null or empty.
 */
package com.obnomex.p4p.core;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class P4PBaseDialogFragment extends DialogFragment implements BackPressHandler {

    /**
     * One listener instance is shared by every button passed to addDismissBtn, and it dismisses
     * this fragment.
     */
    private View.OnClickListener mDismissFragmentOnClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * If the id is missing, findViewById returns null and the NullPointerException is swallowed,
     * so the call silently does nothing.
     */
    public void addDismissBtn(View view, int dismissBtnId) {
        try {

            View mDismissBtn = view.findViewById(dismissBtnId);
            mDismissBtn.setOnClickListener(mDismissFragmentOnClickHandler);

        } catch (Throwable t) {
        }
    }

    /**
     * Returns true only while the fragment is resumed and not being removed.
     */
    public boolean canHandleUIEvent() {
        return isResumed() && !isRemoving();
    }

    /**
     * The cast throws ClassCastException if the host is another activity type. The method returns
     * null while the fragment is detached.
     */
    public P4PBaseActivity getP4PBaseActivity() {
        return ((P4PBaseActivity) getActivity());
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    public void hideKeyboard(View v) {
        try {
            // getActivity() is null when detached, and the resulting exception is swallowed like
            // any other.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        } catch (Throwable t) {
        }
    }

    public boolean isSmartphoneUi() {
        // This delegates to the host's resource flag. It throws NullPointerException when the
        // fragment is not attached.
        return ((P4PBaseActivity) getP4PBaseActivity()).isSmartphoneUi();
    }

    public boolean isTabletUi() {
        return ((P4PBaseActivity) getP4PBaseActivity()).isTabletUi();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog uses the fragment's theme. Overriding onBackPressed routes the key through
        // handleBackPressed first.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (handleBackPressed()) return;
                super.onBackPressed();
            }
        };
    }

    /**
     * A call with a single id picks this fixed-arity overload over the varargs one. It returns
     * false if the parent is null or the id is not found.
     */
    public final boolean viewGONE(View parent, int viewIdToHide) {
        if (parent == null) return false;
        View view = parent.findViewById(viewIdToHide);
        if (view == null) return false;
        view.setVisibility(View.GONE);
        return true;
    }

    /**
     * Missing ids are skipped, and the result is still true. For example, viewGONE(root, a, b)
     * with only a present hides a and returns true.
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
     * Null entries are skipped, and the method returns true for any non-empty array.
     */
    public final boolean viewGONE(View... views) {
        if (views == null || views.length == 0) return false;
        for (int i = 0; i < views.length; i++) {
            if (views[i] != null) views[i].setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * This behaves like viewGONE but keeps the view's layout space.
     */
    public final boolean viewINVISIBLE(View parent, int viewIdToHide) {
        if (parent == null) return false;
        View view = parent.findViewById(viewIdToHide);
        if (view == null) return false;
        view.setVisibility(View.INVISIBLE);
        return true;
    }

    /**
     * As with viewGONE, missing ids do not change the true result.
     */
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
     * Returns true whenever the parent and a non-empty id array are given, even if no id matched.
     */
    public final boolean viewVISIBLE(View parent, int... viewIdsToShow) {
        if (parent == null || viewIdsToShow == null || viewIdsToShow.length == 0) return false;
        for (int i = 0; i < viewIdsToShow.length; i++) {
            View v = parent.findViewById(viewIdsToShow[i]);
            if (v != null) v.setVisibility(View.VISIBLE);
        }
        return true;
    }

    public final boolean viewVISIBLE(View... views) {
        if (views == null || views.length == 0) return false;
        for (int i = 0; i < views.length; i++) {
            if (views[i] != null) views[i].setVisibility(View.VISIBLE);
        }
        return true;
    }

}
