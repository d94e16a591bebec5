/*
 * Span that draws its text range in a given font and colour, on top of what TypefaceSpan does with
 * the family name.
 */
package com.obnomex.app.gui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Typeface span that takes a loaded Typeface (e.g. a font resource) and a text colour. A null
 * typeface keeps the font family given by name.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface mTypeface;
    private final int mColor;

    public CustomTypefaceSpan(String family, Typeface typeface, int color) {
        super(family);
        mTypeface = typeface;
        mColor = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The base span sets the named family first, so the loaded typeface applied next replaces
        // it.
        super.updateDrawState(ds);
        applyTypeface(ds);
        ds.setColor(mColor);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        super.updateMeasureState(paint);
        // Measuring uses the same typeface as drawing, so measured widths match drawn ones; the
        // colour matters only when drawing.
        applyTypeface(paint);
    }

    private void applyTypeface(Paint paint) {
        if (mTypeface != null) {
            paint.setTypeface(mTypeface);
        }
    }
}
