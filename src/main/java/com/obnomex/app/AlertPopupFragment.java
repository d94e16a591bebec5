/*
 * Dialog fragment that fills its view binding from the arguments each time the view is created, so
 * a recreated view shows the same texts. The close button dismisses the dialog, and the binding is
 * dropped when the view is destroyed.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.app.databinding.FragmentAlertPopupBinding;
import com.obnomex.app.gui.BaseDialogFragment;

/**
 * Modal message with a title, a text and a close button. Arguments: "argTitle", "argSubtitle" and
 * optionally "argButton" (the close button's text); absent keys keep the layout's texts.
 */
public class AlertPopupFragment extends BaseDialogFragment implements View.OnClickListener {

    public static final String ARG_TITLE = "argTitle";
    public static final String ARG_SUBTITLE = "argSubtitle";
    public static final String ARG_BUTTON = "argButton";

    private FragmentAlertPopupBinding mBinding;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToParent is false because the fragment framework adds the returned root to the
        // container itself.
        mBinding = FragmentAlertPopupBinding.inflate(inflater, container, false);

        Bundle args = getArguments();
        if (args != null) {
            // A key that is present with a null value clears the text instead of keeping the
            // layout's text.
            if (args.containsKey(ARG_TITLE)) mBinding.loginConfirmationHeaderText.setText(args.getString(ARG_TITLE));
            if (args.containsKey(ARG_SUBTITLE)) mBinding.loginConfirmationText.setText(args.getString(ARG_SUBTITLE));
            if (args.containsKey(ARG_BUTTON)) mBinding.closeRedBtn.setText(args.getString(ARG_BUTTON));
        }
        mBinding.closeRedBtn.setOnClickListener(this);

        return mBinding.getRoot();
    }

    @Override
    public void onClick(View v) {
        // Compared by identity with the bound button, so clicks from any other view are ignored.
        if (v == mBinding.closeRedBtn) {
            dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // mBinding is non-null only between onCreateView and onDestroyView, so the fragment, which
        // can outlive its view, holds no destroyed views.
        mBinding = null;
    }
}
