/*
 * Shows a GAdvert as a full page inside the PDF reader's pager. The ad view is attached to this
 * page's frame on every resume, whatever its current parent, and detached when the fragment is
 * destroyed. Lifecycle steps are logged through AdManager.logAdEvent.
 */
package com.obnomex.app.pdfreader;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obnomex.app.R;
import com.obnomex.app.model.AdManager;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfViewPage;

public class GoogleAdPageFragment extends PageFragment {

    protected static final String TAG = "GoogleAdPageFragment";
    private static final boolean DBG = false;

    protected TextView infoTextView;
    protected AdManager.GAdvert mAdvert;
    protected RelativeLayout frameLayout;

    /**
     * Used when the framework recreates the fragment; mAdvert is then null, so every ad step below
     * is skipped.
     */
    public GoogleAdPageFragment() {
    }

    /**
     * Index, page and advert are set directly rather than stored in the arguments, so they are not
     * restored after recreation.
     */
    @SuppressLint("ValidFragment")
    public GoogleAdPageFragment(int idx, PdfViewPage vPage, AdManager.GAdvert advert) {
        mIdx = idx;
        mAdvert = advert;
        mViewPage = vPage;
    }

    /**
     * Returns null when detached or when the host is not a PdfActivity; load then receives null.
     */
    private PdfActivity getPdfReaderActivity(){
        FragmentActivity a = getActivity();
        if (a != null && a instanceof PdfActivity){
            return ((PdfActivity)a);
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_pdf_google_ad, container, false);

        infoTextView = (TextView) fragmentView.findViewById(R.id.infoTextView);
        frameLayout = (RelativeLayout) fragmentView.findViewById(R.id.pageAdFragmentFrame);

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdvert != null) {
            AdManager.logAdEvent("AdManager", "AD: " + mAdvert.getAdUnitId() + " onDestroy");
            mAdvert.detach(frameLayout);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdvert != null) {
            AdManager.logAdEvent("AdManager", "AD: " + mAdvert.getAdUnitId() + " onResume");

            // Four cases: no ad view yet, so load it; a view with no parent, so re-add it and
            // report loaded; a view inside another container, so move it here; a view already in
            // this frame, so only report loaded.
            if (mAdvert.getAdView() == null) {
                AdManager.logAdEvent("AdManager", "AD: " + mAdvert.getAdUnitId() + " onResume0");
                mAdvert.load(frameLayout, getPdfReaderActivity());
            } else if (mAdvert.getAdView() != null && mAdvert.getAdView().getParent() == null) {
                AdManager.logAdEvent("AdManager", "AD: " + mAdvert.getAdUnitId() + " onResume1");
                mAdvert.load(frameLayout, getPdfReaderActivity());
                mAdvert.onAdLoaded();
            } else if (mAdvert.getAdView() != null && mAdvert.getAdView().getParent() != frameLayout) {
                AdManager.logAdEvent("AdManager", "AD: " + mAdvert.getAdUnitId() + " onResume2");
                // An Android view can have only one parent, so it must leave its old container
                // before load adds it to this frame.
                mAdvert.detach((ViewGroup) mAdvert.getAdView().getParent());
                mAdvert.load(frameLayout, getPdfReaderActivity());
                mAdvert.onAdLoaded();

            } else {
                AdManager.logAdEvent("AdManager", "AD: " + mAdvert.getAdUnitId() + " onResume3");
                mAdvert.onAdLoaded();
            }

            // -1 is MATCH_PARENT, so the ad fills the whole page frame.
            if (mAdvert.getAdView() != null) {
                ViewGroup.LayoutParams lp = mAdvert.getAdView().getLayoutParams();
                lp.height = -1;
                lp.width = -1;
                mAdvert.getAdView().setLayoutParams(lp);
            }
        }

    }

    /**
     * Lets the pager record an impression by hand when this page is shown.
     */
    public void recordImpression() {
        if (mAdvert != null) {
            AdManager.logAdEvent("AdManager", "AD: " + mAdvert.getAdUnitId() + " recordManualImpression");
            mAdvert.recordAdImpression();
        }
    }


}
