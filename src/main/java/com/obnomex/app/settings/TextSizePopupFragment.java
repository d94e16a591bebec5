/*
 * Shows a popup with a seek bar that reads and writes the app-wide text size setting, with an
 * arrow pointing toward its anchor. The caller sets the anchor's vertical gravity and anchor view.
 * onCreateView uses that gravity to pick the arrow and the vertical bias. onResume loads the
 * stored size into the bar, releasing the thumb saves the new size, and tapping the root view
 * dismisses the popup.
 */
package com.obnomex.app.settings;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.gui.AnimatedPositionableDialogFragment;

public class TextSizePopupFragment extends AnimatedPositionableDialogFragment implements SeekBar.OnSeekBarChangeListener {

    private static final int DEFAULT_ANCHOR_VERTICAL_GRAVITY = Gravity.TOP;

    public static final String EV_TEXT_SIZE_CHANGED = "evTextSizeChanged";

    private ConstraintLayout mPopupLayout;
    private SeekBar mTextSizeSeekBar;
    private View mArrowUp;
    private View mArrowDown;

    /**
     * Read in onCreateView and setAnchorView, so setAnchorVerticalPosition must be called before
     * both for the arrow and position to match the anchor.
     */
    private int mAnchorVerticalGravity = DEFAULT_ANCHOR_VERTICAL_GRAVITY;

    private void dismissPopup(View v) {
        dismiss();
    }

    /**
     * TOP shows the down arrow and biases the layout 0.8 toward the bottom of its parent. BOTTOM
     * shows the up arrow and pins the layout to the top. Any other gravity leaves the inflated
     * arrows and bias untouched.
     */
    private void setPopupVerticalPosition() {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mPopupLayout.getLayoutParams();

        if (mAnchorVerticalGravity == Gravity.TOP) {
            mArrowUp.setVisibility(View.GONE);
            mArrowDown.setVisibility(View.VISIBLE);
            layoutParams.verticalBias = 0.8f;
        } else if (mAnchorVerticalGravity == Gravity.BOTTOM) {
            mArrowUp.setVisibility(View.VISIBLE);
            mArrowDown.setVisibility(View.GONE);
            layoutParams.verticalBias = 0f;
        }

        mPopupLayout.setLayoutParams(layoutParams);
    }

    /**
     * The bar holds the setting offset by 16: a stored size of 20 gives progress 4, and with the
     * maximum of 16 the bar spans sizes 16 to 32.
     */
    private void updateTextSize() {
        int textSize = FAZApp.get().getSettingTextSize() - 16;
        mTextSizeSeekBar.setProgress(textSize);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_textsize, container, false);

        mTextSizeSeekBar = (SeekBar) v.findViewById(R.id.settings_textsize_seekbar);
        mTextSizeSeekBar.setOnSeekBarChangeListener(this);
        mTextSizeSeekBar.setMax(16);

        mPopupLayout = v.findViewById(R.id.settings_textsize_popup_layout);
        mArrowDown = v.findViewById(R.id.content_down_arrow);
        mArrowUp = v.findViewById(R.id.content_down_up);

        setPopupVerticalPosition();

        v.setOnClickListener(this::dismissPopup);

        return v;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

    }

    @Override
    public void onResume() {
        super.onResume();
        updateTextSize();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saved only when the thumb is released, not on every progress change; progress 4 is
        // stored as size 20.
        int textSize = seekBar.getProgress() + 16;
        FAZApp.get().setSettingTextSize(textSize);
    }

    public void setAnchorVerticalPosition(int anchorVerticalGravity) {
        mAnchorVerticalGravity = anchorVerticalGravity;
    }

    @Override
    public void setAnchorView(View anchorView) {
        // The horizontal offset is the two popup offset dimensions minus half the anchor's
        // measured width, so the anchor must already have been measured.
        int positionX = (int) anchorView.getResources().getDimension(R.dimen.textsize_popup_offset) + (int) anchorView.getResources().getDimension(R.dimen.kiosk_popup_offset) - anchorView.getMeasuredWidth() / 2;
        int layoutX = (int) anchorView.getResources().getDimension(R.dimen.textsize_popup_width);

        setPositionXStickyTo(anchorView, Gravity.END, positionX, layoutX);

        int positionY = - (int) anchorView.getResources().getDimension(R.dimen.kiosk_popup_offset);
        int layoutY = (int) anchorView.getResources().getDimension(R.dimen.textsize_popup_height);

        setPositionYStickyTo(anchorView, mAnchorVerticalGravity, positionY, layoutY);
    }

    @Override
    public void setAnchorView(View anchorView, int position, int offset) {

    }

}
