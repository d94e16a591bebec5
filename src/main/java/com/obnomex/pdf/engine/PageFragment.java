/*
 * Base fragment for a single page view: it holds a PdfViewPage and an index mIdx, and its
 * selection, back-press and invalidate hooks do nothing unless a subclass overrides them.
 * getPostion reports -1 when its page still sits at mIdx in the given list and -2 otherwise.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.util.List;

public class PageFragment extends Fragment {

    /**
     * This stays -2 until a subclass sets it. No list index equals -2, so until then getPostion
     * returns -2.
     */
    protected int mIdx = -2;


    protected PdfViewPage mViewPage;

    public PageFragment() {
        setRetainInstance(false);
        
    }

    
    @Override
    public String toString() {
    	return "Fragment: " + mViewPage;
    }

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public boolean onBackPressed() {
        return false;
    }

    public void onSelected(
    		PageFragment selectedFragment ) {

    }

    public void onDeselected(
    		PageFragment deselectedFragment ) {

    }

    public int getPostion(List<PdfViewPage> allOrbPages) {
        
    	PdfViewPage p = getViewPage();

        if( p == null ) {
            return -2;
        }
        
        for (int i = 0; i < allOrbPages.size(); i++) {
            if (allOrbPages.get(i) == p) {
                // Pages are compared by identity, so an equal but distinct PdfViewPage object does
                // not count as a match.
                return i == mIdx ? -1 : -2;
            }
        }
        
        return -2;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    public final PdfViewPage getViewPage() {
    	return mViewPage;
	}


	public void postInvalidate(int bookPage) {


    }
}
