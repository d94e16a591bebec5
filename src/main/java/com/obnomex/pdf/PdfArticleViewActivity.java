/*
 * Shows one or more PDF page articles in a swipeable pager, with one WebView fragment per article.
 * showArticle packs a page's media JSON, the chosen item index and the media folder into an
 * Intent. onCreate decodes these into mArticles with the chosen item first, then onCreateSpec
 * builds the page control and the ViewPager. The adapter makes ArticleFragments that read
 * mArticles, mSize and the shared JSON loader from the host activity, so these must be set before
 * the pager is attached. The font step in mSize is saved per instance and in preferences, and is
 * applied by reloading the current fragment, or other fragments when they next become primary.
 */
package com.obnomex.pdf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.pdfmedia.PdfArticleJsonHtmlLoader;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.tracking.ArticleTimeTracker;
import com.obnomex.p4p.tracking.DisabledArticleTimeTracker;
import com.obnomex.p4plib.R;
import com.obnomex.util.gui.PageControl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PdfArticleViewActivity extends PdfReaderBaseActivity implements PageControl.PageControlDelegate, ViewPager.OnPageChangeListener{

    public final static String EXTRA_PAGE_MEDIA_JSON = "pdfMediaJson";
    public final static String EXTRA_MEDIA_DIR_PATH = "pdfMediaDirPath";
    public final static String EXTRA_RAW_PAGE_IDX = "pdfRawPageIdx";
    public final static String EXTRA_SELECTED_MEDIA_IDX = "pdfSelectedMediaIdx";
    public final static String EXTRA_CUSTOM_ARTICLE_JSON_LIST = "CustomSetOfArticles";
    public final static String EXTRA_CUSTOM_ARTICLE_LIST_FILE = "CustomSetOfArticlesFilePath";
    public final static String EXTRA_KILL_PROCESS_ON_EXIT = "killProcessOnExit";

    public static boolean USE_HTML_TEMPLATE_DIR_AS_BASE_URL = false;

    /**
     * Returns false without starting anything when no article activity class is configured or when
     * building the Intent throws. The raw page index chooses which page's media JSON is sent, and
     * article.getIdx() is the item's position within that page list.
     */
    public static boolean showArticle(Activity activity, PdfMedia.PdfMediaItem article, PdfMedia media){
        try{

            if(PdfReader.get().mArticleViewActivityClass==null)return false;
            Intent intent = new Intent(activity, PdfReader.get().mArticleViewActivityClass);
            intent.putExtra(PdfArticleViewActivity.EXTRA_PAGE_MEDIA_JSON, media.getPageMediaJSON(article.getRawPageIdx()).toString());
            intent.putExtra(PdfArticleViewActivity.EXTRA_SELECTED_MEDIA_IDX, article.getIdx());
            intent.putExtra(PdfArticleViewActivity.EXTRA_MEDIA_DIR_PATH, media.getMediaDir().getAbsolutePath());
            intent.putExtra(PdfArticleViewActivity.EXTRA_RAW_PAGE_IDX, article.getRawPageIdx());
            activity.startActivity(intent);
            return true;

        }catch (Throwable t){
            Log.e("PDF", "Error launching article", t);
            return false;
        }

    }

    protected int mRawPageIdx;
    protected JSONArray mPageMedia;
    protected File mMediaDir;
    protected PdfMedia mPdfMedia;


    /**
     * Articles in pager order; these positions are also the fragment indexes and page control
     * positions, and in the normal launch path index 0 is the item chosen at launch.
     */
    protected List<PdfMedia.PdfMediaItem> mArticles;


    public static final int SIZE_SMALL = 0;
    public static final int SIZE_MEDIUM = 1;
    public static final int SIZE_BIG = 2;

    /**
     * Indexed by mSize, so its length bounds the font steps: with three entries incFontSize,
     * decFontSize and setFontSize keep mSize within 0 to 2.
     */
    protected String[] mArticleJsonHtmlTemplateFontSizes = new String[]{"100%", "130%", "160%"};
    protected int mJsonArticleSize = SIZE_SMALL;


    protected PageControl mPageCtrl;
    protected ViewPager mPager;
    protected ArticlePagerAdapter mAdapter;
    protected ViewGroup mPageCtrlContainer;
    protected TextView mPageNoText;
    protected String mPageTextTemplate;
    protected int mPageNo;
    protected ArticleFragment mCurrArticleFragment;
    protected int mSelectedArticleIdx=0;

    /**
     * Current font step, taken from saved instance state or else from preferences in onCreate;
     * fragments compare it with the size they last loaded.
     */
    protected int mSize = SIZE_MEDIUM;

    protected SparseArray<String> mModifiedArticles = new SparseArray<String>();

    /**
     * mShouldKillProcessOnExit comes from the launch Intent and is copied into
     * mKillProcessOnDestroy only on back, so onDestroy ends the process only after a back press,
     * not after other finishes such as a failed onCreate.
     */
    protected boolean mShouldKillProcessOnExit=false;
    protected boolean mKillProcessOnDestroy=false;


    public class ArticlePagerAdapter extends FragmentStatePagerAdapter{

        public ArticlePagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public int getCount() {
            return mArticles.size();
        }

        @Override
        public Fragment getItem(int pos) {
            return createArticleFragment(pos);
        }

        /**
         * Runs each time the pager settles on a page. Keeping the fragment lets the font buttons
         * reload it, and setup makes a fragment built before a font change catch up when it is
         * shown.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            if(object!=null) {
                mCurrArticleFragment = (ArticleFragment) object;
                mCurrArticleFragment.setup();
            }
        }
    }

    /**
     * The base version always returns false, so a launch carrying either custom-list extra is
     * closed through layoutOnBackBtn; an override fills the given list and returns true to keep
     * the activity open.
     */
    protected boolean decodeCustomArticleJsonList(List<PdfMedia.PdfMediaItem> mArticles, Intent data){
        return false;
    }

    public ArticleFragment createArticleFragment(){
        return new ArticleFragment();
    }

    /**
     * The index goes into the arguments bundle so a fragment recreated by the state adapter still
     * knows which entry of mArticles it shows.
     */
    public ArticleFragment createArticleFragment(int idx){
        ArticleFragment f = createArticleFragment();
        Bundle args = new Bundle();
        args.putInt(ArticleFragment.ARG_IDX, idx);
        f.setArguments(args);
        return f;
    }

    public ArticlePagerAdapter createArticlePagerAdapter(){
        return new ArticlePagerAdapter(getSupportFragmentManager());
    }

    /**
     * Each call returns a new tracker instance, so the start and stop calls from onPageSelected,
     * onResume and onPause reach separate objects unless an override returns a shared one.
     */
    public ArticleTimeTracker getTimeTracker(){
        return new DisabledArticleTimeTracker();
    }

    /**
     * Static, so one loader is kept across activity instances; getArticleJsonLoader replaces it
     * when its media folder differs from this activity's.
     */
    protected static PdfArticleJsonHtmlLoader mArticleJsonHtmlLoader;

    public List<PdfMedia.PdfMediaItem> getArticles(){
        return mArticles;
    }

    /**
     * Returns at once if onCreate has already finished the activity, for example after a rejected
     * custom list, so no layout is built.
     */
    protected void onCreateSpec(Bundle savedInstanceState){
        if(isFinishing())return;
        setContentView(R.layout.pdf_article_activity);

        mPageCtrlContainer = (ViewGroup)findViewById(R.id.pdfArticlePageCtrlContainer);

        mPageCtrl = new PageControl(mPageCtrlContainer, this, getArticleCount());

        // Restores the page control highlight only; the pager is moved later in onResume from
        // mSelectedArticleIdx.
        if(savedInstanceState!=null){
            mPageCtrl.select(savedInstanceState.getInt("artIdx", 0), false);
        }


        mPageNoText = (TextView) findViewById(R.id.pdfArticlePageNoTextView);
        mPageTextTemplate = getString(R.string.pdf_singlePageFormat);

        if (mPageNoText != null) {
            mPageNoText.setText(String.format(mPageTextTemplate, getPageNo()));
        }

        mAdapter = createArticlePagerAdapter();

        mPager = (ViewPager) findViewById(R.id.pdfArticleViewPager);
        // The view does not save pager state; the position comes back through the artIdx key
        // written in onSaveInstanceState.
        mPager.setSaveEnabled(false);
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mShouldKillProcessOnExit = getIntent().getBooleanExtra(EXTRA_KILL_PROCESS_ON_EXIT, false);

        try{

            // A recreated instance reuses its own saved size; a fresh launch reads the last size
            // stored by onStop.
            if(savedInstanceState!=null){

                mSize = savedInstanceState.getInt("mSize", SIZE_MEDIUM);
            }else{

                mSize = loadFontSize();
            }

            mArticles = new ArrayList<PdfMedia.PdfMediaItem>();

            // A missing media dir extra makes new File throw on null, and the catch below turns
            // that into finish.
            mMediaDir = new File(getIntent().getStringExtra(EXTRA_MEDIA_DIR_PATH));

            mPdfMedia = PdfMediaManager.getMedia(mMediaDir);

            String mediaJson = getIntent().getStringExtra(EXTRA_PAGE_MEDIA_JSON);

            mRawPageIdx = getIntent().getIntExtra(EXTRA_RAW_PAGE_IDX, 0);

            // A missing JSON extra gives an empty page list.
            mPageMedia = (mediaJson == null) ? new JSONArray() : new JSONArray(mediaJson);


            List<PdfMedia.PdfMediaItem> articles = mPdfMedia.decodeMediaFromJson(mPageMedia, mRawPageIdx);


            if (getIntent().hasExtra(EXTRA_CUSTOM_ARTICLE_JSON_LIST) || getIntent().hasExtra(EXTRA_CUSTOM_ARTICLE_LIST_FILE)) {
                if (decodeCustomArticleJsonList(mArticles, getIntent())) {
                    mSelectedArticleIdx = getIntent().getIntExtra(EXTRA_SELECTED_MEDIA_IDX, 0);
                }else{
                    layoutOnBackBtn(null);
                }
            }else{
                // Example: decoded items [A html, B of another type, C json] with selected index 2
                // give mArticles [C, A]. The chosen item leads even if it is not an article type,
                // and mSelectedArticleIdx stays 0 because it sits first. An index outside the list
                // throws, and the activity finishes.
                int selectedArticleIdx = getIntent().getIntExtra(EXTRA_SELECTED_MEDIA_IDX, 0);
                PdfMedia.PdfMediaItem selected = articles.remove(selectedArticleIdx);

                // Only this path sets mPageNo, so in the custom path the page label shows the
                // default 0.
                mPageNo = selected.getPageNo();
                mArticles.add(selected);

                for (int i = 0; i < articles.size(); i++) {
                    PdfMedia.PdfMediaItem item = articles.get(i);
                    if (item instanceof PdfMedia.PdfArticleHtml || item instanceof PdfMedia.PdfArticleJson) {
                        mArticles.add(item);
                    }
                }
            }


            // After recreation, the saved pager position overrides the one from the Intent.
            if (savedInstanceState != null) {
                mSelectedArticleIdx = savedInstanceState.getInt("artIdx",0);
            }

            onCreateSpec(savedInstanceState);

        }catch (Throwable t){
            Log.e("PDF", "Error launching article act", t);
            finish();
            return;
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Set only by onBackPressed when the launch asked for it; System.exit ends the whole
        // process after the activity is torn down.
        if(mKillProcessOnDestroy){
            System.exit(0);
        }
    }

    protected int getArticleCount(){
        return mArticles.size();
    }

    public void layoutOnBackBtn(View view){
        onBackPressed();
    }

    @Override
    public void onPageControlPageSelect(int pos) {
        mPager.setCurrentItem(pos);
    }

    @Override
    public View onPageControlRequestItemView(int pos) {
        return LayoutInflater.from(this).inflate(R.layout.pdf_article_page_ctrl_item, mPageCtrlContainer, false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mSelectedArticleIdx = position;
        mPageCtrl.select(position, false);
        getTimeTracker().startReading(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Non-HTML articles give null; any mSize other than 0 or 1 falls through to the big file.
     */
    protected String getArticleFileUri(int pos){

        if(mArticles.get(pos) instanceof PdfMedia.PdfArticleHtml) {
            switch (mSize) {
                case SIZE_SMALL:
                    return ((PdfMedia.PdfArticleHtml) mArticles.get(pos)).getFileUriSmall();
                case SIZE_MEDIUM:
                    return ((PdfMedia.PdfArticleHtml) mArticles.get(pos)).getFileUriMedium();

                default:
                case SIZE_BIG:
                    return ((PdfMedia.PdfArticleHtml) mArticles.get(pos)).getFileUriBig();

            }
        }else{
            return null;
        }
    }

    /**
     * Builds a loader when none exists, or when both folders are known and their absolute paths
     * differ; if either folder is null, the existing loader is reused. A failed creation finishes
     * the activity and returns the previous value, which may be null, so reloadArticle's catch
     * absorbs the failure.
     */
    protected PdfArticleJsonHtmlLoader getArticleJsonLoader(){

        if (mArticleJsonHtmlLoader == null || (mArticleJsonHtmlLoader!=null && ((mArticleJsonHtmlLoader.getPdfMediaDir() != null && getMediaDir()!=null) &&
                !mArticleJsonHtmlLoader.getPdfMediaDir().getAbsolutePath().equals(getMediaDir().getAbsolutePath())))) {
            try {
                mArticleJsonHtmlLoader = createPdfArticleJsonHtmlLoader();
            } catch (Throwable t) {
                t.printStackTrace();
                finish();
            }
        }
        return mArticleJsonHtmlLoader;
    }

    protected PdfArticleJsonHtmlLoader createPdfArticleJsonHtmlLoader(){
        return new PdfArticleJsonHtmlLoader(getArticleViewHtmlTemplateDir(), mMediaDir, mArticleJsonHtmlTemplateFontSizes, mSize);
    }

    /**
     * Falls back to medium when the key is absent or preferences cannot be read.
     */
    protected int loadFontSize(){
        try{
            SharedPreferences preferences = getSharedPreferences("pdfAV", MODE_PRIVATE);
            return preferences.getInt("pdfAvFontSize", SIZE_MEDIUM);
        }catch (Throwable t){
            return SIZE_MEDIUM;
        }
    }

    /**
     * commit writes synchronously; failures are ignored so stopping never throws.
     */
    protected void saveFontSize(int size){
        try{
            SharedPreferences preferences = getSharedPreferences("pdfAV", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("pdfAvFontSize", size);
            editor.commit();
        }catch (Throwable t){
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static class ArticleFragment extends Fragment {

        public static final String ARG_IDX = "fragmentIdxARG";

        /**
         * -1 never matches a real size, so the first setup always loads the article.
         */
        protected int fontSizeUsed = -1;
        protected int mIdx = 0;//used to restore page upon screen orientation

        protected WebView mWebView;

        public WebView getArticleWebView(){
            return mWebView;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if(savedInstanceState!=null){
                mIdx = savedInstanceState.getInt(ARG_IDX);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Saved state is preferred over the arguments; both store the index under the same
            // key.
            if(savedInstanceState!=null){
                mIdx = savedInstanceState.getInt(ARG_IDX);
            }else{
                mIdx = getArguments().getInt(ARG_IDX);
            }

            mWebView = new WebView(getActivity());
            // JavaScript and file access serve local article files and the JSON template, while
            // universal access from file URLs stays off.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);


            // Loads the content now; setup does nothing if the fragment is not attached.
            setup();

            return mWebView;
        }

        /**
         * Stops and destroys the WebView and drops the reference, so a later reloadArticle sees
         * null and returns without loading.
         */
        @Override
        public void onDestroyView() {
            super.onDestroyView();
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView=null;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt(ARG_IDX, mIdx);
        }

        protected void setup(){

            PdfArticleViewActivity act = (PdfArticleViewActivity)getActivity();

            if(act==null)return;


            // Reloads only when the size has changed since the last load, so repeated
            // setPrimaryItem calls for the same page do not reload it.
            if(fontSizeUsed != act.mSize){
                reloadArticle(mIdx);
            }
        }

        /**
         * pos indexes the host's mArticles. fontSizeUsed is updated before loading so that setup
         * treats the page as current. HTML items load a size-specific file URI, JSON items are
         * rendered by the shared loader at that size, other types load nothing, and any error is
         * only printed.
         */
        public void reloadArticle(int pos){

            try {
                PdfArticleViewActivity act = (PdfArticleViewActivity) getActivity();

                if (mWebView == null || act == null) return;

                PdfMedia.PdfMediaItem item = act.mArticles.get(pos);

                fontSizeUsed = act.mSize;
                if (item instanceof PdfMedia.PdfArticleHtml) {
                    String url = act.getArticleFileUri(pos);
                    mWebView.loadUrl(url);

                } else if (item instanceof PdfMedia.PdfArticleJson) {
                    act.getArticleJsonLoader().loadToWebView((PdfMedia.PdfArticleJson) item, mWebView, fontSizeUsed);
                }
            }catch(Throwable t){t.printStackTrace();}
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        getTimeTracker().stopReading();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Position 0 is the pager's starting page, so only a later index needs moving, and the
        // move is not animated.
        if(mSelectedArticleIdx>0){
            mPager.setCurrentItem(mSelectedArticleIdx, false);
        }

        getTimeTracker().startReading(mSelectedArticleIdx);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mSize", mSize);
        // Stores the pager's current item, not mSelectedArticleIdx, under the key read by onCreate
        // and onCreateSpec.
        outState.putInt("artIdx", mPager.getCurrentItem());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving on every stop makes the last chosen size the default for the next launch.
        saveFontSize(mSize);
    }


    @Override
    public void onBackPressed() {
        // The kill flag is set right after finish; onDestroy runs later and reads it.
        finish();
        mKillProcessOnDestroy = mShouldKillProcessOnExit;

    }

    protected int getPageNo(){
        return mPageNo;
    }

 /*.********       Layout LISTENERS     **********.*/

    protected boolean incFontSize(){

        // Example with three sizes: mSize 1 becomes 2 and the method returns true; at 2 it returns
        // false and callers skip the reload.
        if(mSize < mArticleJsonHtmlTemplateFontSizes.length-1){
            ++mSize;
            return true;
        }else{
            return false;
        }
    }

    /**
     * Out-of-range sizes are ignored; a missing current fragment or pager throws, and the error is
     * swallowed.
     */
    protected void setFontSize(int size){
        try {
            if(size>=0 && size<mArticleJsonHtmlTemplateFontSizes.length){
                mSize = size;
                mCurrArticleFragment.reloadArticle(mPager.getCurrentItem());
            }
        }catch(Throwable t){}
    }

    protected boolean decFontSize(){

        if(mSize > 0){
            --mSize;
            return true;
        }else{
            return false;
        }
    }


    /**
     * Reloads only the current page; other fragments pick up the new size in setup when they are
     * shown.
     */
    public void layoutOnIncFontSize(View view){
        try{
            if(incFontSize()){
                mCurrArticleFragment.reloadArticle(mPager.getCurrentItem());
            }
        }catch(Throwable t){}
    }

    public void layoutOnDecFontSize(View view){
        try{
            if(decFontSize()){
                mCurrArticleFragment.reloadArticle(mPager.getCurrentItem());
            }
        }catch(Throwable t){}
    }

    protected File getMediaDir() {
        return mMediaDir;
    }

    protected PdfMedia getPdfMedia() {
        return mPdfMedia;
    }

    protected JSONArray getPageMedia() {
        return mPageMedia;
    }
}
