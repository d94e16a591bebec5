/*
 * Builds and shows dialogs, snackbars and toasts against whichever activity App reports as
 * current, and switches to the UI thread before showing anything. MsgPopup and SnackbarPopup are
 * fluent builders: setters only store values, and show() creates the platform object lazily on the
 * UI thread and caches it for later calls. A dialog button either runs a RunnableAction or posts
 * an EV event. An optional timeout dismisses the dialog through the popup's own run(). Errors
 * thrown while building or showing are printed and swallowed, so callers never see them.
 */
package com.obnomex.p4p.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.RunnableAction;
import com.obnomex.p4plib.R;

public class PopupsHelper {

    //******************************************** Public methods ********************************************//
    public MsgPopup newMsg(int msgResource) {
        // The resource is resolved to text immediately, when the popup is created, not when it is
        // shown.
        return new MsgPopup(App.get().getString(msgResource));
    }
    public MsgPopup newMsg(CharSequence msg) {
        return new MsgPopup(msg);
    }
    public SnackbarPopup newSnackbar(CharSequence txt){
        return new SnackbarPopup(txt);
    }

    /**
     * Strips ContextWrapper layers until it reaches an Activity or a context that is not a
     * wrapper. A dialog's context can be a themed wrapper around its activity, so show() compares
     * this unwrapped value, not the raw context, with the current activity. A base context that is
     * not an Activity is returned as is and so never matches.
     */
    private Context unwrapContext(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c;
    }


    /**
     * Describes one alert dialog. mAlertDialog keeps the built dialog between shows and is the one
     * that run() dismisses when the timeout fires.
     */
    public class MsgPopup implements Runnable{
        protected AlertDialog mAlertDialog;

        protected boolean mModal = false;
        protected CharSequence mMsg;
        protected CharSequence mNegativeBtn;
        protected RunnableAction mNegativeBtnAction;
        protected String mNegativeBtnEventName;
        protected Object mNegativeBtnEventData;
        protected CharSequence mPositiveBtn;
        protected RunnableAction mPositiveBtnAction;
        protected String mPositiveBtnEventName;
        protected Object mPositiveBtnEventData;
        protected CharSequence mNeutralBtn;
        protected RunnableAction mNeutralBtnAction;
        protected String mNeutralBtnEventName;
        protected Object mNeutralBtnEventData;
        protected CharSequence mTitle;
        protected RunnableAction mCancelledAction;
        /**
         * Milliseconds until the dialog dismisses itself; zero or a negative value means it stays
         * until closed.
         */
        protected int mTimeoutMs = 0;

        public MsgPopup(CharSequence msg) {
            this.mMsg = msg;
        }

        /**
         * Builds against the current activity with the app's dialog style, and a button whose text
         * is null is left out. For each button an action takes precedence over an event name. A
         * button with neither only closes the dialog.
         */
        protected AlertDialog build() {
            AlertDialog.Builder builder = new AlertDialog.Builder(App.get().getCurrentActivity(), R.style.AppTheme_Dialog);

            if (mMsg != null) {
                builder.setMessage(mMsg);
            }
            if (mTitle != null) {
                builder.setTitle(mTitle);
            }
            if (mPositiveBtn != null) {
                if (mPositiveBtnAction != null) {
                    builder.setPositiveButton(mPositiveBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mPositiveBtnAction.execute();
                        }
                    });
                } else if (mPositiveBtnEventName != null) {
                    builder.setPositiveButton(mPositiveBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            EV.post(mPositiveBtnEventName, mPositiveBtnEventData);
                        }
                    });
                } else {
                    builder.setPositiveButton(mPositiveBtn, null);
                }
            }
            if (mNeutralBtn != null) {
                if (mNeutralBtnAction != null) {
                    builder.setNeutralButton(mNeutralBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mNeutralBtnAction.execute();
                        }
                    });
                } else if (mNeutralBtnEventName != null) {
                    builder.setNeutralButton(mNeutralBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            EV.post(mNeutralBtnEventName, mNeutralBtnEventData);
                        }
                    });
                } else {
                    builder.setNeutralButton(mNeutralBtn, null);
                }
            }
            if (mNegativeBtn != null) {
                if (mNegativeBtnAction != null) {
                    builder.setNegativeButton(mNegativeBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mNegativeBtnAction.execute();
                        }
                    });
                } else if (mNegativeBtnEventName != null) {
                    builder.setNegativeButton(mNegativeBtn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            EV.post(mNegativeBtnEventName, mNegativeBtnEventData);
                        }
                    });
                } else {
                    builder.setNegativeButton(mNegativeBtn, null);
                }
            }
            // A cancel action keeps the dialog cancelable even when it is modal, so back still
            // cancels it and runs the action. Only a modal dialog without a cancel action blocks
            // back-press cancelling.
            if (mCancelledAction != null) {
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        mCancelledAction.execute();
                    }
                });
            } else if (mModal) {
                builder.setCancelable(false);
            }

            AlertDialog ret = builder.create();
            // Applies to every modal dialog, including one with a cancel action, so an outside
            // touch never cancels it.
            if (mModal) {
                ret.setCanceledOnTouchOutside(false);
            }
            return ret;
        }

        /**
         * Entry point for the timeout. Errors are ignored, such as when the dialog was never built
         * or its window is gone.
         */
        @Override
        public void run() {
            try {
                mAlertDialog.dismiss();
            } catch (Throwable t) { /* Ignore */ }
        }

        public MsgPopup setModal(boolean modal) {
            this.mModal = modal;
            return this;
        }

        public MsgPopup setMsg(CharSequence msg) {
            this.mMsg = msg;
            return this;
        }

        public MsgPopup setNegativeBtn(final int negativeBtnTextResourceId, final RunnableAction runnableAction) {
            return setNegativeBtn(App.get().getText(negativeBtnTextResourceId), runnableAction);
        }

        public MsgPopup setNegativeBtn(final int negativeBtnTextResourceId, final String eventName, final Object eventData) {
            return setNegativeBtn(App.get().getText(negativeBtnTextResourceId), eventName, eventData);
        }

        /**
         * Each text-plus-action setter clears the event form and each event setter clears the
         * action, so the last call decides what the button does.
         */
        public MsgPopup setNegativeBtn(CharSequence negativeBtnText, RunnableAction runnableAction) {
            this.mNegativeBtn = negativeBtnText;
            this.mNegativeBtnAction = runnableAction;
            this.mNegativeBtnEventName = null;
            this.mNegativeBtnEventData = null;
            return this;
        }

        public MsgPopup setNegativeBtn(CharSequence negativeBtnText, String eventName, Object eventData) {
            this.mNegativeBtn = negativeBtnText;
            this.mNegativeBtnEventName = eventName;
            this.mNegativeBtnEventData = eventData;
            this.mNegativeBtnAction = null;
            return this;
        }

        public MsgPopup setNeutralBtn(final int neutralBtnTextResourceId, final RunnableAction runnableAction) {
            return setNeutralBtn(App.get().getText(neutralBtnTextResourceId), runnableAction);
        }

        public MsgPopup setNeutralBtn(final int neutralBtnTextResourceId, final String eventName, final Object eventData) {
            return setNeutralBtn(App.get().getText(neutralBtnTextResourceId), eventName, eventData);
        }

        public MsgPopup setNeutralBtn(CharSequence neutralBtnText, RunnableAction runnableAction) {
            this.mNeutralBtn = neutralBtnText;
            this.mNeutralBtnAction = runnableAction;
            this.mNeutralBtnEventName = null;
            this.mNeutralBtnEventData = null;
            return this;
        }

        public MsgPopup setNeutralBtn(CharSequence neutralBtnText, String eventName, Object eventData) {
            this.mNeutralBtn = neutralBtnText;
            this.mNeutralBtnEventName = eventName;
            this.mNeutralBtnEventData = eventData;
            this.mNeutralBtnAction = null;
            return this;
        }

        public MsgPopup setOnCancelled(RunnableAction runnableAction) {
            this.mCancelledAction = runnableAction;
            return this;
        }

        public MsgPopup setPositiveBtn(final int positiveBtnTextResourceId, final RunnableAction runnableAction) {
            return setPositiveBtn(App.get().getText(positiveBtnTextResourceId), runnableAction);
        }

        public MsgPopup setPositiveBtn(final int positiveBtnTextResourceId, final String eventName, final Object eventData) {
            return setPositiveBtn(App.get().getText(positiveBtnTextResourceId), eventName, eventData);
        }

        public MsgPopup setPositiveBtn(CharSequence positiveBtnText, RunnableAction runnableAction) {
            this.mPositiveBtn = positiveBtnText;
            this.mPositiveBtnAction = runnableAction;
            this.mPositiveBtnEventName = null;
            this.mPositiveBtnEventData = null;
            return this;
        }

        public MsgPopup setPositiveBtn(CharSequence positiveBtnText, String eventName, Object eventData) {
            this.mPositiveBtn = positiveBtnText;
            this.mPositiveBtnEventName = eventName;
            this.mPositiveBtnEventData = eventData;
            this.mPositiveBtnAction = null;
            return this;
        }

        /**
         * Besides storing the delay, drops the cached dialog so the next show() builds a fresh
         * one.
         */
        public MsgPopup setTimeout(int timeoutMs) {
            this.mAlertDialog = null;
            this.mTimeoutMs = timeoutMs;
            return this;
        }

        public MsgPopup setTitle(int titleResourceId) {
            return setTitle(App.get().getText(titleResourceId));
        }

        public MsgPopup setTitle(CharSequence title) {
            this.mTitle = title;
            return this;
        }

        /**
         * Runs on the UI thread and reuses the cached dialog unless none exists or its activity is
         * no longer current. Setters other than setTimeout leave a cached dialog as it is.
         * Example: after a show in activity A, calling show() while B is current rebuilds the
         * dialog against B. With a timeout of 3000, this popup is posted to the current activity's
         * decor view and dismisses the dialog three seconds after it appears.
         */
        public void show() {
            App.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Dialog currentDialog = mAlertDialog;
                        if (currentDialog == null || unwrapContext(currentDialog.getContext()) != App.get().getCurrentActivity()) {
                            mAlertDialog = build();
                        }

                        mAlertDialog.show();

                        if (mTimeoutMs > 0){
                            App.get().getCurrentActivity().getWindow().getDecorView().postDelayed(MsgPopup.this, mTimeoutMs);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The Snackbar is built on the first show() and reused by later calls, so calling duration()
     * or rootView() after that has no effect.
     */
    public class SnackbarPopup{

        protected Snackbar mSnackbar;
        protected CharSequence mText;
        /**
         * Passed unchanged to Snackbar.make unless duration() sets another value.
         */
        protected int mDuration = -1;
        protected View mRootView;

        public SnackbarPopup(CharSequence text){
            this.mText = text;
        }

        /**
         * When no root view is set, the current activity's content view is looked up once and kept
         * for later builds.
         */
        protected Snackbar build(){
            if (mRootView == null){
                mRootView =  App.get().getCurrentActivity().getWindow().getDecorView().findViewById(android.R.id.content);
            }

            Snackbar snackbar =  Snackbar.make(mRootView, mText,mDuration);

            return snackbar;
        }

        public SnackbarPopup duration(int duration){
            this.mDuration = duration;
            return this;
        }

        /**
         * Stores the root of the given view's hierarchy rather than the view itself. A null
         * argument is ignored and leaves any earlier value in place.
         */
        public SnackbarPopup rootView(View v){
            if (v != null)
            this.mRootView = v.getRootView();

            return this;
        }

        public void show(){
            App.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mSnackbar == null) {
                            mSnackbar = build();
                        }

                        if (mSnackbar != null){
                            mSnackbar.show();

                        }

                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The toast helpers resolve resource ids through App and then show the toast on the UI thread,
     * using the current activity as context.
     */
    public void toastLong(final int resId) {
        toastLong(App.get().getString(resId));
    }
    public void toastLong(final CharSequence toastMsg) {
        App.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(App.get().getCurrentActivity(), toastMsg, Toast.LENGTH_LONG).show();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }
    public void toastShort(final int resId) {
        toastShort(App.get().getString(resId));
    }
    public void toastShort(final CharSequence toastMsg) {
        App.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(App.get().getCurrentActivity(), toastMsg, Toast.LENGTH_SHORT).show();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }
}
