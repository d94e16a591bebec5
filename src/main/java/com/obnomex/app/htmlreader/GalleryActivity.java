/*
 * Shows a full-screen picture gallery decoded from a JSON intent extra, with a close button, an
 * optional share button and an info overlay on each page. onCreate builds a GalleryFragment
 * argument bundle from the pictures and attaches the fragment. FAZGalleryFragment creates
 * FAZGalleryPageFragment pages and listens for page changes, and a single tap on a picture comes
 * back to onSingleTapUp. The close button's visibility is the shared state: a tap toggles it, and
 * updateFragmentsInfo copies it onto the page views in the pager by running a ShowInfoOp or
 * HideInfoOp. That copy runs again whenever a page is selected or a page fragment resumes.
 */
package com.obnomex.app.htmlreader;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.app.R;
import com.obnomex.app.gui.TouchPictureView;
import com.obnomex.app.htmlreader.model.FAZHtmlArticle;
import com.obnomex.app.htmlreader.model.FAZHtmlPictureGallery;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.util.gallery.GalleryFragment;
import com.obnomex.util.gallery.GalleryPageFragment;

public class GalleryActivity extends P4PBaseActivity implements View.OnClickListener
{

    protected FAZHtmlPictureGallery mGallery;
    protected View mCloseBtn; //if clicked - close the reader completely, or back to article
    protected View mShareBtn;
    /**
     * Share link of the article the gallery belongs to; the share button is shown only when this
     * is non-empty, and the share helper returns it.
     */
    protected String mArticleShareUrl;
    protected String mArticleHeadline;
    protected GalleryFragment mGalleryFragment;

    private HtmlShareHelper mShareHelper;

    /**
     * Intent extra keys for the gallery JSON, share URL, headline, group name and woche flag; the
     * activity closes when the JSON extra yields no gallery.
     */
    public static final String EXTRA_GALLERY_JSON_STR="fazplusGalleryJson";
    public static final String EXTRA_GALLERY_ARTICLE_SHARE_URL="fazplusGalleryArticleShareUrl";
    public static final String EXTRA_GALLERY_ARTICLE_HEADLINE = "fazplusGalleryArticleHeadline";
    public static final String EXTRA_GALLERY_GROUP_NAME = "fazplusGalleryGroupName";
    public static final String EXTRA_GALLERY_GROUP_IS_WOCHE = "fazplusGalleryGroupIsWoche";

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        FAZTrackingManager.get().onNewIntent(this,intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The activity picker started from onClick with request code 3 reports back here, and the
        // result is handed to the share helper.
        mShareHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an app state the gallery cannot run, so it closes before inflating its layout.
        if (App.get().getState()==null) {
            finish();
            return;
        }
        setContentView(getLayoutId());

        mGallery=FAZHtmlPictureGallery.fromJson(getIntent().getStringExtra(EXTRA_GALLERY_JSON_STR));
        // When fromJson yields no gallery the activity closes at once.
        if (mGallery==null) {
            closeActivity();
            return;
        }

        mArticleShareUrl=getIntent().getStringExtra(EXTRA_GALLERY_ARTICLE_SHARE_URL);
        mArticleHeadline=getIntent().getStringExtra(EXTRA_GALLERY_ARTICLE_HEADLINE);

        mCloseBtn=findViewById(R.id.galleryCloseBtn);
        mCloseBtn.setOnClickListener(this);

        mShareBtn=findViewById(R.id.galleryShareBtn);
        // The share button may be missing from a layout supplied through getLayoutId; it is set
        // GONE when there is no share URL, and the tap toggle later leaves a GONE button hidden.
        if (mShareBtn!=null)
        {
            mShareBtn.setOnClickListener(this);
            if (mArticleShareUrl!=null && mArticleShareUrl.length()>0)
                mShareBtn.setVisibility(View.VISIBLE);
            else
                mShareBtn.setVisibility(View.GONE);
        }

        mGalleryFragment=createGalleryFragment();

        GalleryFragment.ArgBundleBuilder bundleBuilder=GalleryFragment.newArgBundleBuilder();
        final int size=mGallery.getPictures().size();
        String credit;
        // Each picture gets a counter label of its position over the total, e.g. position 2 of 5
        // becomes "2/5"; its credit is wrapped in the gallery_credit string only when non-empty.
        for (int i=0;i<size;i++)
        {
            FAZHtmlPictureGallery.GalleryPicture picture = mGallery.getPictures().get(i);

            credit=picture.getCredit();
            if (credit!=null && credit.length()>0)
                credit=getString(R.string.gallery_credit, credit);
            bundleBuilder.addPicture(picture.getPictureFileUri(), picture.getPosition()+"/"+size, credit, picture.getDescription());
        }
        mGalleryFragment.setArguments(bundleBuilder.build());
        // After recreation the fragment manager has already restored the gallery fragment, so the
        // restored one is kept and the newly built one is dropped; adding it again would put a
        // second gallery in the container.
        if (savedInstanceState!=null && getSupportFragmentManager().findFragmentById(R.id.galleryContainer) instanceof GalleryFragment)
            mGalleryFragment=(GalleryFragment) getSupportFragmentManager().findFragmentById(R.id.galleryContainer);
        else
            getSupportFragmentManager().beginTransaction().add(R.id.galleryContainer,mGalleryFragment).commit();

        // The share helper is fed from the intent extras rather than an article, so getArticle
        // returns null and the headline and URL come from the fields read above.
        mShareHelper=new HtmlShareHelper(this) {
            @Override
            public String getArticleHeadline(FAZHtmlArticle article) {
                return mArticleHeadline;
            }

            @Override
            public String getArticleShareUrl(FAZHtmlArticle article) {
                return mArticleShareUrl;
            }

            @Override
            public FAZHtmlArticle getArticle() {
                return null;
            }

            @Override
            public String getGroupName() {
                return getIntent().getStringExtra(EXTRA_GALLERY_GROUP_NAME);
            }

            @Override
            public boolean isWoche() {
                return getIntent().getBooleanExtra(EXTRA_GALLERY_GROUP_IS_WOCHE, false);
            }
        };
    }

    /**
     * Subclasses can override this and getLayoutId to supply another fragment or layout; the
     * layout must hold galleryCloseBtn and galleryContainer.
     */
    protected GalleryFragment createGalleryFragment()
    {
        return new FAZGalleryFragment();
    }

    protected int getLayoutId()
    {
        return R.layout.activity_gallery;
    }

    private void closeActivity()
    {
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v==mCloseBtn)
        {
            closeActivity();
        }else if (v==mShareBtn)
        {
            // Share opens the system activity picker over a plain-text ACTION_SEND; the chosen
            // activity comes back through onActivityResult to the share helper.
            Intent mainShareIntent = new Intent(Intent.ACTION_SEND);
            mainShareIntent.setType("text/plain");

            Intent pickerIntent = new Intent() ;
            pickerIntent.setAction(Intent.ACTION_PICK_ACTIVITY) ;

            pickerIntent.putExtra(Intent.EXTRA_INTENT, mainShareIntent) ;
            startActivityForResult(pickerIntent, 3);
        }
    }

    /**
     * Toggles the chrome on each single tap on a picture. The close button's visibility decides
     * which way to go, and the share button follows unless it is GONE. The picture info of the
     * pager's page views is shown or hidden to match, and the method always returns false.
     */
    public boolean onSingleTapUp() {

        if (mCloseBtn.getVisibility()==View.VISIBLE)
        {
            mCloseBtn.setVisibility(View.INVISIBLE);
            if (mShareBtn!=null && mShareBtn.getVisibility()!=View.GONE)
                mShareBtn.setVisibility(View.INVISIBLE);

            if (mGalleryFragment instanceof GalleryActivity.FAZGalleryFragment)
                ((FAZGalleryFragment) mGalleryFragment).requestOpForVisibleViews(hideInfo);
        }else
        {
            mCloseBtn.setVisibility(View.VISIBLE);
            if (mShareBtn!=null && mShareBtn.getVisibility()!=View.GONE)
                mShareBtn.setVisibility(View.VISIBLE);

            if (mGalleryFragment instanceof GalleryActivity.FAZGalleryFragment)
                ((FAZGalleryFragment) mGalleryFragment).requestOpForVisibleViews(showInfo);
        }

        return false;
    }

    /**
     * Reused for every toggle; each op is an inner-class instance bound to this activity.
     */
    private PageViewOp showInfo =new ShowInfoOp(this);
    private PageViewOp hideInfo =new HideInfoOp(this);

    /**
     * Action run on one page view of the pager by requestOpForVisibleViews.
     */
    abstract class PageViewOp
    {
        public abstract void applyToPageView(View pageView);
    }

    /**
     * Page fragment that forwards taps on its TouchPictureView to the activity and re-syncs the
     * info overlay when it resumes.
     */
    public static class FAZGalleryPageFragment extends GalleryPageFragment implements TouchPictureView.PictureTouchListener
    {

        @Override
        public void onResume() {
            super.onResume();
            if (getActivity() instanceof GalleryActivity)
                GalleryActivity.refreshFragmentsInfo((GalleryActivity) getActivity());
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The number label is shown only when a number was passed, which FAZGalleryFragment
            // does only for galleries with more than one page.
            if (mNumberTextView!=null)
                if (mNumberStr != null)
                    mNumberTextView.setVisibility(View.VISIBLE);
                else
                    mNumberTextView.setVisibility(View.GONE);

            if (mPictureView!=null && mPictureView instanceof TouchPictureView)
                ((TouchPictureView)mPictureView).setPictureTouchListener(this);
        }

        @Override
        public boolean onSingleTapUp() {
            if (getActivity() instanceof  GalleryActivity)
                return ((GalleryActivity)getActivity()).onSingleTapUp();
            else return false;
        }
    }

    public static class FAZGalleryFragment extends GalleryFragment implements ViewPager.OnPageChangeListener
    {
        @Override
        public GalleryPageFragment createGalleryPageFragmentWithArguments(String mediaFileUri, String number, String galleryCredit, String galleryDescription) {
            GalleryPageFragment pageFragment=createGalleryPageFragment();

            Bundle args=pageFragment.getArguments();
            if (args==null)
                args=new Bundle();
            args.putString("galleryFileUri",mediaFileUri);
            // With a single page, or before the pager has an adapter, no number is stored, so the
            // page hides its counter.
            if (mPager !=null && mPager.getAdapter()!=null && mPager.getAdapter().getCount()>1)
                args.putString("galleryItemNumber",number);
            args.putString("galleryCredit",galleryCredit);
            args.putString("galleryDescription",galleryDescription);
            pageFragment.setArguments(args);
            return pageFragment;
        }

        @Override
        public GalleryPageFragment createGalleryPageFragment() {
            return new FAZGalleryPageFragment();
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Registers for page changes so each newly selected page gets the current info
            // visibility.
            mPager.addOnPageChangeListener(this);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (getActivity() instanceof GalleryActivity)
                GalleryActivity.refreshFragmentsInfo((GalleryActivity) getActivity());
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        /**
         * Applies the op to the pager's attached child views, which include the pages the pager
         * keeps loaded next to the current one; a null op does nothing.
         */
        public void requestOpForVisibleViews(PageViewOp pageViewOp)
        {
            synchronized (this){
                if (pageViewOp==null)
                    return;

                for (int i=0;i< mPager.getChildCount();i++)
                    pageViewOp.applyToPageView(mPager.getChildAt(i));
            }
        }
    }

    /**
     * Re-applies the current state, read from the close button's visibility, without toggling it.
     */
    private void updateFragmentsInfo()
    {
        if (mCloseBtn.getVisibility()==View.VISIBLE)
        {
            if (mGalleryFragment instanceof GalleryActivity.FAZGalleryFragment)
                ((FAZGalleryFragment)mGalleryFragment).requestOpForVisibleViews(showInfo);
        }else
        {
            if (mGalleryFragment instanceof GalleryActivity.FAZGalleryFragment)
                ((FAZGalleryFragment)mGalleryFragment).requestOpForVisibleViews(hideInfo);
        }
    }

    /**
     * Static entry point that the nested fragments use to reach the private updateFragmentsInfo.
     */
    static void refreshFragmentsInfo(GalleryActivity activity)
    {
        activity.updateFragmentsInfo();
    }
}
