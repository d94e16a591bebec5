/*
 * Dialog fragment base that fills the whole window and picks a popup or full theme from an
 * argument. It closes itself on a click on its clickable root view, or on cancel in tablet layout.
 * After dismiss it resumes the MainActivity's current fragment, and tablet detection asks the
 * hosting activity first before falling back to the application. The popup flag is read in
 * onCreate, so arguments must be set before the fragment is created.
 */
package com.obnomex.app.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.htmlreader.HtmlActivity;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.core.P4PBaseDialogFragment;

public class BaseDialogFragment extends P4PBaseDialogFragment {
    /**
     * BaseActivity writes this boolean for web view dialogs, and isPopupStyle reads it.
     */
    public static final String ARG_STYLE_POPUP = "argStylePopup";

    /** Closes the dialog when its background is clicked */
    private View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseDialogFragment.this.dismiss();
        }
    };

    @Override
    public void dismiss(){
        super.dismiss();
        if (this.getActivity() instanceof MainActivity){
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null && activity.getCurrentFragment() != null){
                activity.getCurrentFragment().onResume();
            }
        }
    }

    /**
     * Returns the activity as popup provider, or null if it is none.
     */
    public BaseActivityPopupProvider getPopupProvider() {
        if (getActivity() instanceof BaseActivityPopupProvider)
            return (BaseActivityPopupProvider) getActivity();
        else return null;
    }

    @Override
    public boolean handleBackPressed() {
        // Never consumes the back press, so BaseActivity's handling goes on to the current
        // fragment.
        return false;
    }

    protected boolean isPopupStyle(){
        if (getArguments() != null){
            // A missing arguments bundle and a missing key both default to popup style.
            return getArguments().getBoolean(ARG_STYLE_POPUP, true);
        }
        else {
            return true;
        }
    }

    @Override
    public boolean isTabletUi() {
        if (getActivity() instanceof P4PBaseActivity){
            return  getP4PBaseActivity().isTabletUi();
        }
        if (getActivity() instanceof HtmlActivity){
            return  ((HtmlActivity) getActivity()).isTabletUi();
        }
        return App.get().isTabletUi();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // On tablet layout a cancel also runs dismiss, which in turn resumes the MainActivity's
        // current fragment.
        if (isTabletUi()){
            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, isPopupStyle() ? R.style.AppTheme_DialogPopupFragmentTheme : R.style.AppTheme_DialogFragmentTheme);
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            // This is reapplied on every resume: touches outside cancel the dialog, and the window
            // is stretched to match parent in both directions with FILL gravity.
            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();

            WindowManager.LayoutParams windowParams = window.getAttributes();

            window.setGravity(Gravity.FILL);
            windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            windowParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(windowParams);
        }
        // Click on background to dismiss dialog
        if (getView() != null && getView().isClickable()){
            getView().setOnClickListener(dismissListener);
        }
    }
}
