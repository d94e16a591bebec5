/*
 * Builds its dialog from the arguments like AlertPopupFragment, but parses the subtitle as HTML so
 * anchors become link spans. The close button keeps the layout's text, and the binding lives only
 * as long as the view.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.app.databinding.FragmentAlertWithLinkPopupBinding;
import com.obnomex.app.gui.BaseDialogFragment;

/**
 * Modal message like AlertPopupFragment whose text is HTML with clickable links. Arguments:
 * "argTitle" and "argSubtitle"; absent keys keep the layout's texts.
 */
public class AlertWithLinksPopupFragment extends BaseDialogFragment implements View.OnClickListener {

    public static final String ARG_TITLE = "argTitle";
    public static final String ARG_SUBTITLE = "argSubtitle";

    private FragmentAlertWithLinkPopupBinding mBinding;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToParent is false because the fragment framework adds the returned root to the
        // container itself.
        mBinding = FragmentAlertWithLinkPopupBinding.inflate(inflater, container, false);

        // Argument texts replace the layout's texts. The link handling set below applies either
        // way, so links in the layout's own text work too.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARG_TITLE)) mBinding.loginConfirmationHeaderText.setText(args.getString(ARG_TITLE));
            if (args.containsKey(ARG_SUBTITLE)) {
                // A present key with a null value clears the text. Otherwise the one-argument
                // Html.fromHtml parses it, e.g. "See <a href=\"x\">terms</a>" shows "See terms"
                // with "terms" clickable.
                String text = args.getString(ARG_SUBTITLE);
                mBinding.loginConfirmationText.setText(text != null ? Html.fromHtml(text) : null);
            }
        }
        // Links in the text open on click.
        mBinding.loginConfirmationText.setMovementMethod(LinkMovementMethod.getInstance());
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
        // mBinding is non-null only between onCreateView and onDestroyView.
        mBinding = null;
    }
}
