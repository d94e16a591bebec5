package com.obnomex.uilib;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.obnomex.p4p.core.P4PBaseDialogFragment;

/**
 * A dialog fragment shown at a chosen place of the screen: either at a fixed position
 * ({@link #setPositionX(int, View)}, {@link #setPositionY(int, View)}) or next to an anchor view
 * ({@link #setPositionXStickyTo}, {@link #setPositionYStickyTo}). The position is applied to the
 * dialog window when the fragment resumes. On smartphones ({@link #isSmartphone()}) the dialog
 * spans the whole width.
 */
public class PositionableDialogFragment extends P4PBaseDialogFragment {

    /** marks a position or size that is not set */
    public static final int UNSET = Integer.MIN_VALUE;

    private int mGravity = Gravity.TOP | Gravity.LEFT;

    private int mPosX = UNSET;
    private int mPosY = UNSET;
    private int mWidth = UNSET;
    private int mHeight = UNSET;

    private View mAnchorX;
    private int mAnchorXGravity;
    private int mAnchorXOffset;

    private View mAnchorY;
    private int mAnchorYGravity;
    private int mAnchorYOffset;

    /**
     * @return the theme of the dialog (0 for the default dialog theme)
     */
    protected int getStyle() {
        return 0;
    }

    /**
     * @return true when the dialog is shown on a smartphone (it then spans the whole width)
     */
    public boolean isSmartphone() {
        if (getContext() == null) return false;
        Configuration c = getContext().getResources().getConfiguration();
        return c.smallestScreenWidthDp < 600;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getStyle());
    }

    @Override
    public void onResume() {
        super.onResume();
        applyPosition();
    }

    // ---- position API

    /**
     * @param gravity the window gravity the positions refer to (default TOP|LEFT)
     */
    public void setGravity(int gravity) {
        mGravity = gravity;
    }

    /**
     * @param x the left edge, relative to the visible window frame
     * @param ref a view of the window the dialog belongs to
     */
    public void setPositionX(int x, View ref) {
        mAnchorX = null;
        mPosX = x;
    }

    /**
     * @param y the top edge in screen coordinates (as from getGlobalVisibleRect)
     * @param ref a view of the window, used to find the visible window frame
     */
    public void setPositionY(int y, View ref) {
        mAnchorY = null;
        Rect frame = new Rect();
        if (ref != null) ref.getWindowVisibleDisplayFrame(frame);
        mPosY = y - frame.top;
    }

    /**
     * @param widthPx the dialog width; UNSET to wrap the content
     */
    public void setWidth(int widthPx) {
        mWidth = widthPx;
    }

    /**
     * @param heightPx the dialog height; UNSET to wrap the content
     */
    public void setHeight(int heightPx) {
        mHeight = heightPx;
    }

    /**
     * Places the dialog horizontally next to anchor.
     *
     * @param gravity CENTER: centered on the anchor; END/RIGHT: right edges aligned, moved inwards by
     *                offsetPx; START/LEFT: left edges aligned, moved inwards by offsetPx
     * @param widthPx the dialog width; UNSET to wrap the content
     */
    public void setPositionXStickyTo(View anchor, int gravity, int offsetPx, int widthPx) {
        mAnchorX = anchor;
        mAnchorXGravity = gravity;
        mAnchorXOffset = offsetPx;
        mWidth = widthPx;
    }

    /**
     * Places the dialog vertically next to anchor.
     *
     * @param gravity BOTTOM: below the anchor, offsetPx away; TOP: above the anchor, offsetPx away
     * @param heightPx the dialog height; UNSET to wrap the content
     */
    public void setPositionYStickyTo(View anchor, int gravity, int offsetPx, int heightPx) {
        mAnchorY = anchor;
        mAnchorYGravity = gravity;
        mAnchorYOffset = offsetPx;
        mHeight = heightPx;
    }

    // ---- applying

    protected void applyPosition() {
        if (getDialog() == null) return;
        Window window = getDialog().getWindow();
        if (window == null) return;

        WindowManager.LayoutParams lp = window.getAttributes();
        int horizontal = mGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vertical = mGravity & Gravity.VERTICAL_GRAVITY_MASK;
        lp.width = mWidth == UNSET ? ViewGroup.LayoutParams.WRAP_CONTENT : mWidth;
        lp.height = mHeight == UNSET ? ViewGroup.LayoutParams.WRAP_CONTENT : mHeight;
        if (mPosX != UNSET) lp.x = mPosX;
        if (mPosY != UNSET) lp.y = mPosY;

        if (mAnchorX != null) {
            Rect frame = new Rect();
            mAnchorX.getWindowVisibleDisplayFrame(frame);
            int[] loc = new int[2];
            mAnchorX.getLocationOnScreen(loc);
            int left = loc[0] - frame.left;
            int right = left + mAnchorX.getWidth();
            int width = mWidth == UNSET ? 0 : mWidth;
            int g = Gravity.getAbsoluteGravity(mAnchorXGravity, mAnchorX.getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
            int x;
            if (g == Gravity.RIGHT) {
                x = right - width - mAnchorXOffset;
            } else if (g == Gravity.CENTER_HORIZONTAL) {
                x = (left + right) / 2 - width / 2 + mAnchorXOffset;
            } else {
                x = left + mAnchorXOffset;
            }
            // keep the dialog on the screen
            x = Math.max(0, Math.min(x, frame.width() - width));
            lp.x = x;
            horizontal = Gravity.LEFT;
        }

        if (mAnchorY != null) {
            Rect frame = new Rect();
            mAnchorY.getWindowVisibleDisplayFrame(frame);
            int[] loc = new int[2];
            mAnchorY.getLocationOnScreen(loc);
            int top = loc[1] - frame.top;
            int bottom = top + mAnchorY.getHeight();
            if ((mAnchorYGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
                // above the anchor: measured from the bottom of the frame
                lp.y = frame.height() - top + mAnchorYOffset;
                vertical = Gravity.BOTTOM;
            } else {
                lp.y = bottom + mAnchorYOffset;
                vertical = Gravity.TOP;
            }
        }

        if (isSmartphone() && (mAnchorX != null || mPosX != UNSET)) {
            lp.x = 0;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            horizontal = Gravity.LEFT;
        }

        lp.gravity = horizontal | vertical;
        window.setAttributes(lp);
    }
}
