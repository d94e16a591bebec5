/*
 * Hides the galleryPageInfoView of one gallery page view; a null view, or one without that child,
 * is left unchanged.
 */
package com.obnomex.app.htmlreader;

import android.view.View;

import com.obnomex.app.R;

class HideInfoOp extends GalleryActivity.PageViewOp {
    final GalleryActivity activity;

    HideInfoOp(GalleryActivity a)
    {
        // PageViewOp is an inner class, so it needs an enclosing activity.
        a.super();
        activity=a;
    }

    @Override
    public void applyToPageView(View v) {

        if (v==null)
            return;

        View infoContainer=v.findViewById(R.id.galleryPageInfoView);
        if (infoContainer!=null)
            infoContainer.setVisibility(View.INVISIBLE);
    }
}
