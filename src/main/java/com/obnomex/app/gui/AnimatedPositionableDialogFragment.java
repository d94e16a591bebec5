/*
 * A positionable dialog fragment with a background-free style and a popup window animation, which
 * can be pinned horizontally centred on an anchor view and vertically at its bottom edge.
 * Dismissing it resumes the MainActivity's current fragment when hosted there. The
 * smartphone-layout check asks the hosting activity first and falls back to the application. The
 * setAnchorView overloads chain down to the three-argument form, filling in a width from resources
 * and Integer.MIN_VALUE as the default offset.
 */
package com.obnomex.app.gui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.htmlreader.HtmlActivity;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.uilib.PositionableDialogFragment;

public class AnimatedPositionableDialogFragment extends PositionableDialogFragment {
    @Override
    public void dismiss ()
    {
        super.dismiss();
        // The instanceof test guards the unchecked cast in getMainActivity, and the current
        // fragment's onResume runs again once the dialog has gone.
        if (this.getActivity() instanceof MainActivity && getMainActivity() != null
                && getMainActivity().getCurrentFragment() != null){
            getMainActivity().getCurrentFragment().onResume();
        }
    }

    public MainActivity getMainActivity() {
        // Unchecked cast: a base activity that is not a MainActivity throws ClassCastException, so
        // callers test the host type first, as dismiss does.
        return (MainActivity)getP4PBaseActivity();
    }

    @Override
    protected int getStyle(){
        return R.style.PositionableDialogThemeNoBackground;
    }

    @Override
    public boolean isSmartphone() {
        if (getActivity() instanceof P4PBaseActivity){
            return  ((P4PBaseActivity) getActivity()).isSmartphoneUi();
        }
        if (getActivity() instanceof HtmlActivity){
            return  ((HtmlActivity) getActivity()).isSmartphoneUi();
        }
        return App.get().isSmartphoneUi();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        WindowManager.LayoutParams wmlp = d.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.AppTheme_Popup_Window;
        return d;
    }

    public void setAnchorView(View anchorView){
        setAnchorView(anchorView, Integer.MIN_VALUE);
    }

    public void setAnchorView(View anchorView, int offset){
        // The default width comes from the kiosk_popup_width dimension, truncated from float
        // pixels to int.
        setAnchorView(anchorView, (int)anchorView.getResources().
                getDimension(R.dimen.kiosk_popup_width), offset);
    }

    public void setAnchorView(View anchorView, int width, int offset){
        this.setPositionXStickyTo(anchorView, Gravity.CENTER, 0, width);
        // Vertical placement sticks to the anchor's bottom using the kiosk_popup_offset dimension,
        // with the caller's offset passed as the last value.
        setPositionYStickyTo(anchorView, Gravity.BOTTOM,
                (int)anchorView.getResources().getDimension(R.dimen.kiosk_popup_offset), offset);
    }
}
