package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The RelativeLayout used as root of the TMGS filter popups (layout p4p_tmgs_filter_dates_popup).
 */
public class StrictBoundsRelativeLayout extends RelativeLayout {

    public StrictBoundsRelativeLayout(Context context) {
        super(context);
    }

    public StrictBoundsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StrictBoundsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
