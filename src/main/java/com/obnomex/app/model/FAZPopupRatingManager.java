/*
 * Adjusts the rating popup: the start dialog gains a neutral close button, and mail feedback goes
 * to the app's own sendFeedback.
 */
package com.obnomex.app.model;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.uilib.P4PPopupRatingManager;

public class FAZPopupRatingManager extends P4PPopupRatingManager {

    public FAZPopupRatingManager(Activity ctx) {
        super(ctx);
    }

    @Override
    protected AlertDialog.Builder createStartPopupDialog() {
        // The neutral button shares mStartDialogListener with the buttons the superclass sets up.
        return super.createStartPopupDialog().setNeutralButton(R.string.close_popup, mStartDialogListener);
    }

    @Override
    protected void launchMailFeedbackImpl() {
        FAZApp.get().sendFeedback(null, null);
    }

}
