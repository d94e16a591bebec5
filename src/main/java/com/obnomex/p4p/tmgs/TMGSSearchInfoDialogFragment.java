/*
 * Builds the info screen in code: the explanation text, a checked but inert copy of the
 * save-as-topic switch, and a right-aligned OK button. Whoever shows it decides whether it is a
 * dialog or a fragment in a container, and close() handles both cases. The OK path and onDismiss
 * both call markShown, so the manager learns the info was seen however the popup goes away. When
 * OK dismisses a dialog, that call happens twice.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.p4p.core.P4PBaseDialogFragment;
import com.obnomex.p4plib.R;

/**
 * Shown before the first search: explains the search and how a search is kept as a topic with the topic
 * switch. On smartphones it fills the search's full screen container, else it is a dialog. Closing it marks
 * the info as shown (TMGSManager.searchInfoPopupShown()).
 */
public class TMGSSearchInfoDialogFragment extends P4PBaseDialogFragment implements View.OnClickListener {

    /**
     * The texts are fixed in code rather than taken from resources, so they do not follow the
     * device language.
     */
    protected static final String INFO_TEXT = "Durchsuchen Sie alle Ausgaben nach Stichworten. "
            + "Mit dem Schalter \u201eAls Thema speichern\u201c wird Ihre Suche zum Thema: "
            + "neue Artikel dazu finden Sie dann in Ihren Themen.";
    protected static final String SWITCH_TEXT = "Als Thema speichern";
    protected static final String CLOSE_TEXT = "OK";

    protected View mCloseBtn;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 16dp in pixels, e.g. 48 px at density 3.0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout rootView = new LinearLayout(getContext());
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setPadding(padding, padding, padding, padding);
        // A clickable root consumes taps, so when it fills a container, touches do not fall
        // through to the views beneath.
        rootView.setClickable(true);

        TextView info = new TextView(getContext());
        info.setId(R.id.p4p_tmgs_search_info_text);
        info.setText(INFO_TEXT);
        rootView.addView(info);

        // shows the switch the search fragment offers; it does nothing here
        SwitchCompat topicSwitch = new SwitchCompat(getContext());
        topicSwitch.setId(R.id.tmgsSetThemeSwitch);
        topicSwitch.setText(SWITCH_TEXT);
        topicSwitch.setChecked(true);
        // The switch can be neither toggled nor focused, so it stays checked and only illustrates
        // the real one.
        topicSwitch.setClickable(false);
        topicSwitch.setFocusable(false);
        rootView.addView(topicSwitch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button close = new Button(getContext());
        close.setText(CLOSE_TEXT);
        close.setOnClickListener(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Gravity on the layout params aligns only this button to the right inside the vertical
        // layout.
        lp.gravity = Gravity.END;
        rootView.addView(close, lp);
        mCloseBtn = close;

        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseBtn) {
            close();
        }
    }

    /**
     * Dismisses the dialog, or removes the fragment when it is shown in a container.
     */
    protected void close() {
        // Marked first, so it is recorded even when the fragment is neither a dialog nor added and
        // nothing is removed.
        markShown();
        // When shown as a dialog, dismiss closes it; otherwise the fragment sits in a container
        // and has to be removed by a transaction.
        if (getShowsDialog()) {
            dismiss();
        } else if (isAdded()) {
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state, where commit would throw.
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Covers a dialog closed by back or by tapping outside, which never goes through close().
        markShown();
    }

    protected void markShown() {
        // Without a manager, nothing is recorded.
        if (TMGSManager.get() != null) {
            TMGSManager.get().searchInfoPopupShown();
        }
    }
}
