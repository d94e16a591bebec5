/*
 * Turns a string into a Bitmap: it sets the string on the TextView with id textView in an inflated
 * layout, measures and lays out an off-screen FrameLayout, and draws the TextView onto an
 * ARGB_8888 canvas. Instances come from withLayout, optionally widthPx, then create. create must
 * run before createBitmapWithText or setWidth, because both use the parent and TextView it sets.
 */
package com.obnomex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obnomex.p4p.core.App;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;

/**
 * Renders text through an inflated layout into a bitmap.
 */
public class TextImageRenderer {

    /**
     * Negative values mean the size is not fixed.
     */
    int layoutWidth = -1;
    int layoutHeight = -1;

    /**
     * Measure specs set by applyLayout. A negative size gives mode 0 (UNSPECIFIED) with size 0;
     * width 300 gives EXACTLY 300.
     */
    protected int mParentWidthMS;
    protected int mParentHeightMS;

    protected TextView mTextView;
    protected FrameLayout mParent;

    int layoutResId;

    public static Builder withLayout(int layoutResId) {
        Builder b = new Builder();
        b.renderer = new TextImageRenderer();
        b.renderer.layoutResId = layoutResId;
        return b;
    }

    public static class Builder{
        TextImageRenderer renderer;

        public TextImageRenderer create(){

            // applyLayout runs here on the still-empty parent, and again in createBitmapWithText
            // once the text is set.
            renderer.mParent = new FrameLayout(App.get());
            renderer.applyLayout();

            LayoutInflater inflater = LayoutInflater.from(PdfReaderActivity.get());
            // With a root given, the view is attached to mParent and mParent is returned, so
            // findViewById searches the inflated children.
            final View layout = inflater.inflate(renderer.layoutResId,
                    renderer.mParent);
            renderer.mTextView = (TextView) layout.findViewById(R.id.textView);

            return renderer;
        }

        /**
         * Must be called before create for the first layout to use the width. A negative value
         * keeps the width as wrap-content.
         */
        public Builder widthPx(int widthInPixels) {
            renderer.layoutWidth = widthInPixels;
            return this;
        }
    }

    /**
     * Measures and lays out the parent with the current width and height.
     */
    protected void applyLayout(){
        mParentWidthMS = View.MeasureSpec.makeMeasureSpec(layoutWidth < 0 ? 0 : layoutWidth, layoutWidth < 0 ? 0 : View.MeasureSpec.EXACTLY);
        mParentHeightMS = View.MeasureSpec.makeMeasureSpec(layoutHeight < 0 ? 0 : layoutHeight, layoutHeight < 0 ? 0 : View.MeasureSpec.EXACTLY);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                layoutWidth < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : layoutWidth ,
                layoutHeight < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : layoutHeight ) ;
        mParent.setLayoutParams(lp);
        // Measuring and then laying out at the measured size gives the TextView the real width and
        // height that createBitmapWithText reads.
        mParent.measure(mParentWidthMS, mParentHeightMS);
        mParent.layout(0, 0, mParent.getMeasuredWidth(), mParent.getMeasuredHeight());

    }

    public Bitmap createBitmapWithText(String text) {

        mTextView.setText(text);

        applyLayout();

        // The bitmap takes the TextView's laid-out size. createBitmap throws
        // IllegalArgumentException if either size is 0.
        Bitmap bitmap = Bitmap.createBitmap(mTextView.getWidth(), mTextView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        mTextView.draw(canvas);
        return bitmap;
    }

    /**
     * Re-lays out only when the width actually changes; the else branch stores the same value
     * again.
     */
    public void setWidth(int width) {
        if (layoutWidth != width) {
            layoutWidth = width;
            applyLayout();
        } else {
            layoutWidth = width;
        }
    }
}
