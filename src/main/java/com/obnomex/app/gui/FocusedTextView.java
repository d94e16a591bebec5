/*
 * Overrides three focus hooks so the text view behaves as if it never loses focus. isFocused
 * answers true whatever the real state is, and both view and window focus losses are dropped
 * before they reach the superclass.
 */
package com.obnomex.app.gui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that always reports itself as focused and only forwards gained focus events.
 */
public class FocusedTextView extends AppCompatTextView {

    public FocusedTextView(Context context) {
        super(context);
    }

    public FocusedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        // Anything that checks isFocused, including the superclass's own drawing logic, sees this
        // view as focused.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // A loss of focus never reaches the superclass, so its unfocused handling does not run.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // The same filtering applies to window focus: only a regained window focus is forwarded.
        if (focused)
            super.onWindowFocusChanged(focused);
    }

}
