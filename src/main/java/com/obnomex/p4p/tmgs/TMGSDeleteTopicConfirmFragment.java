/*
 * Builds a small confirm dialog in code: a message, then a right-aligned row holding cancel and OK
 * buttons, both handled by this fragment's onClick. OK reads the GS folder id from the arguments
 * and asks TMGSManager to unset the topic with that id. Either button then dismisses the popup,
 * and cancel only closes it.
 */
package com.obnomex.p4p.tmgs;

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

import com.obnomex.p4plib.R;
import com.obnomex.uilib.PositionableDialogFragment;

/**
 * Popup below a topic asking whether to delete it. The topic is given by its GS folder id (argument
 * "DELETED_TOPIC_GS_ID").
 */
public class TMGSDeleteTopicConfirmFragment extends PositionableDialogFragment implements View.OnClickListener {

    /**
     * Argument key holding the GS id string; without it, OK only closes the popup.
     */
    public static final String ARG_DELETED_TOPIC_GS_ID = "DELETED_TOPIC_GS_ID";

    protected View mConfirmBtn, mCancelBtn;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 16dp converted to pixels, e.g. 16 * 2.0 density = 32 px of padding on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout rootView = new LinearLayout(getContext());
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(getContext());
        message.setText(R.string.p4p_tmgs_topic_delete_confirm_msg);
        rootView.addView(message);

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        // The row is full width so that END gravity pushes the buttons to the right edge.
        rootView.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button cancel = new Button(getContext());
        // Fixed resource ids give these code-built buttons stable ids.
        cancel.setId(R.id.p4p_tmgs_options_delete_cancel);
        cancel.setText(R.string.p4p_tmgs_cancel);
        cancel.setOnClickListener(this);
        buttons.addView(cancel);
        mCancelBtn = cancel;

        Button confirm = new Button(getContext());
        confirm.setId(R.id.p4p_tmgs_options_delete_confirm);
        confirm.setText(R.string.ok);
        confirm.setOnClickListener(this);
        buttons.addView(confirm);
        mConfirmBtn = confirm;

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by identity, so any click that is not on OK skips the delete.
        if (v == mConfirmBtn) {
            String gsId = getArguments() != null ? getArguments().getString(ARG_DELETED_TOPIC_GS_ID) : null;
            // Both the id and the manager are checked, so a missing argument or manager closes the
            // popup without deleting.
            if (gsId != null && TMGSManager.get() != null) {
                TMGSManager.get().unsetTopicByGsId(gsId);
            }
        }
        // Dismiss runs for both buttons, and after the delete when OK was pressed.
        dismiss();
    }
}
