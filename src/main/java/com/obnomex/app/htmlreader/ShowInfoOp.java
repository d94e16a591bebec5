/*
 * Makes the galleryPageInfoView of one gallery page view visible; null views are skipped.
 */
package com.obnomex.app.htmlreader;

import android.view.View;

import com.obnomex.app.R;

class ShowInfoOp extends GalleryActivity.PageViewOp {
    final GalleryActivity activity;

    ShowInfoOp(GalleryActivity a)
    {
        // The enclosing activity must be passed because PageViewOp is an inner class.
        a.super();
        activity=a;
    }

    @Override
    public void applyToPageView(View v) {
        if (v==null)
            return;

        View infoContainer=v.findViewById(R.id.galleryPageInfoView);
        if (infoContainer!=null)
            infoContainer.setVisibility(View.VISIBLE);
    }
}
