/*
 * Configures and launches a PDF reader activity. Initializer checks through the PackageManager
 * that each supplied activity class, and the page-by-page service when that mode is on, is
 * declared in the manifest under the expected process name. init() then publishes one static
 * PdfReader holding those classes and the text-search flags. Opener, obtainable only after init,
 * builds an Intent for the reader activity with the file path and search flags, takes further
 * extras through chained setters, and starts it. Last-read page indexes are stored per article in
 * shared preferences, and template directories are resolved lazily and cached.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.SparseArray;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;

import java.io.File;

/**
 * Application configuration class
 * Instead of calling directly its constructor use Initializer to properly initialize it
 */
public class PdfReader {

	public static final String TAG = "PdfReader";
	public static final boolean DBG = false;
	
	/**
	 * Stays null until Initializer.init() runs; get() then returns null and both opener()
	 * overloads throw IllegalStateException.
	 */
	protected static PdfReader singleton = null;

	/**
	 * These fields are filled only by Initializer.init(); unset optional classes remain null.
	 */
	protected Class<? extends PdfArticleViewActivity> mArticleViewActivityClass;
	protected Class<? extends PdfReaderActivity> mPdfReaderActivityClass;
	protected Class<? extends PdfIndexActivity> mPdfIndexActivityClass;
	protected Class<? extends PdfHTML5Activity> mHTML5ActivityClass;
	/**
	 * Both default to true and become the default search extras of every Opener built from this
	 * instance.
	 */
	protected boolean mServerTextSearchEnabled = true;
	protected boolean mLocalTextSearchEnabled = true;

	public static final String IMAGE_CACHE_KEY = "pdfCache";
	public static final String EXTRA_CUSTOM_AV_TEMPLATE_PATH = "pdfAVCustomTemplatePath";

	/**
	 * Appended to the package name in the Initializer constructor; being empty, the reader
	 * activity must run in the process named exactly after the package.
	 */
	public static final String PDFREADER_ACTIVITY_PROCESSNAME_SUFFIX = "";
	public static final String PDFREADER_RICHMEDIA_ACTIVITY_PROCESSNAME_SUFFIX = "";


	public static final float SCROLL_FILTER_MDPI_PX = 10;


	/**
	 * Unlike the final sizes beside it, this one and the other non-final limits below can be
	 * reassigned at runtime by other code.
	 */
	public static int MAX_MEM_PER_NATIVE_PDF_MB = 64;
	public static final int MAX_MEM_PER_PPD_NATIVE_PDF_MB = 16;
	public static final int MAX_MEM_PER_NATIVE_SELECTED_PAGE_CACHE_MB = 64;


	public static int MAX_LARGE_TILE_SINGLE_PAGE_MEM_MB = 64;
	public static final int MAX_LARGE_TILE_DOUBLE_PAGE_MEM_MB = 128;
	public static int MAX_LARGE_TILE_FRAGMENT_WIDTH = 512;


	public static final int PPD_CORE_MAX_SINGLE_PDFS_LOADED = 4;
	public static final long DBG_SIM_SLOW_PDF_RENDER_TIME_MILLIS = 0;


	public static final int LAST_READ_PAGE = -1;

	/**
	 * Name of the shared preferences file; keys are article ids written as decimal strings.
	 */
	private static final String LAST_READ_PAGE_PREFS = "pdfReaderLastReadPagePrefs";


	/**
	 * Built on first call to the no-argument getter and reused afterwards.
	 */
	private static File mArticleViewHtmlTemplateDir = null;
	/**
	 * Keyed by custom group id and filled lazily by the int overload of the getter.
	 */
	private static SparseArray<File> mArticleViewHtmlTemplateDirsPerGroup = new SparseArray<File>();



	/**
	 * @param tDocDir
	 * @return true if old cache was successfully deleted
	 */
	public static boolean deleteOldReaderCache(final File tDocDir){

		// Scans the siblings of tDocDir, i.e. the entries of its parent directory, not tDocDir
		// itself.
		File [] chck = tDocDir.getParentFile().listFiles();
		File cache = null;
		for(File c : chck){
			// Only the first match in listing order is taken; listFiles gives no order, so if
			// several ".thumbs" entries exist only one is deleted per call.
			if(c.getName().endsWith(".thumbs")){
				cache = c;
				break;
			}
		}

		if(cache != null){
			// File.delete removes a file or an empty directory and returns false otherwise.
			return cache.delete();
		}
		return false;
	}


	/** singleton **/
	public PdfReader(){

	}



	public static PdfReader get(){
		return singleton;
	}

	public static File getArticleViewHtmlTemplateDir() {
		// The base downloads directory is read only once; after caching, later changes to the
		// storage policy do not move this path.
		if(mArticleViewHtmlTemplateDir == null)
			mArticleViewHtmlTemplateDir = new File(App.get().getStoragePolicy().getBaseDownloadsDir(), "avHtmlTemplate");
		return mArticleViewHtmlTemplateDir;
	}

	public static File getArticleViewHtmlTemplateDir(int customGroupId) {
		File groupDir = mArticleViewHtmlTemplateDirsPerGroup.get(customGroupId);
		if(groupDir == null) {
			// For group 7 this yields "avHtmlTemplate-7" under the base downloads directory,
			// stored so later calls return the same File.
			groupDir = new File(App.get().getStoragePolicy().getBaseDownloadsDir(), "avHtmlTemplate-" + customGroupId);
			mArticleViewHtmlTemplateDirsPerGroup.put(customGroupId, groupDir);
		}
		return groupDir;
	}

	public static Opener opener(Context ctx, File articleFile){
		if(singleton == null)
			throw new IllegalStateException("PdfReader not initialized!");
		// The Opener reads the reader class and search flags at construction, so a later init()
		// does not change Openers already built.
		return new Opener(singleton, ctx, articleFile);
	}

	public static Opener opener(Context ctx, String path){
		if(singleton == null)
			throw new IllegalStateException("PdfReader not initialized!");
		// Wraps the path in a File and goes through the same constructor as the File overload.
		return new Opener(singleton, ctx, path);
	}

	public Class<? extends PdfArticleViewActivity> getArticleViewActivityClass(){
		return mArticleViewActivityClass;	
	}

	public Class<? extends PdfHTML5Activity> getHTML5ActivityClass(){
		return mHTML5ActivityClass;	
	}

	/**
	 * 
	 * @param articleId
	 * @param def default value
	 */
	public int getLastReadPageIdx(int articleId, int def){
		// MODE_MULTI_PROCESS lets a process other than the writer's see values stored by
		// setLastReadPageIdx; article 42 reads key "42" and yields def when nothing is stored.
		return App.get().getSharedPreferences(LAST_READ_PAGE_PREFS, App.MODE_PRIVATE | App.MODE_MULTI_PROCESS).getInt(Integer.toString(articleId), def);
	}

	public Class<? extends PdfIndexActivity> getPdfIndexActivityClass(){
		return mPdfIndexActivityClass;	
	}

	/**
	 * 
	 * @param articleId
	 * @param lastReadPageIdx
	 */
	public void setLastReadPageIdx(int articleId, int lastReadPageIdx){
		// apply() commits to memory at once and writes to disk asynchronously, reporting no
		// failure.
		App.get().getSharedPreferences(LAST_READ_PAGE_PREFS, App.MODE_PRIVATE | App.MODE_MULTI_PROCESS)
		.edit().putInt(Integer.toString(articleId), lastReadPageIdx).apply();
	}


	/**
	 * Call order: constructor, optional setters, then init(); init copies the current field
	 * values, so setters called after it do not affect the published reader.
	 */
	public static class Initializer {

		protected Context mAppContext;
		protected Class<? extends PdfReaderActivity> mPdfReaderActivityClass = null;
		protected Class<? extends PdfArticleViewActivity> mArticleViewActivityClass = null;
		protected Class<? extends PdfIndexActivity> mPdfIndexActivity = null;
		protected Class<? extends PdfHTML5Activity> mHTML5ActivityClass = null;
		protected String mPackageName;
		protected boolean mServerTextSearchEnabled = true;
		protected boolean mLocalTextSearchEnabled = true;

		public Initializer(Context ctx, Class<? extends PdfReaderActivity>  readerActivityClass) {
			// Only the application context is kept, so the Initializer does not hold on to an
			// Activity passed in.
			this.mAppContext = ctx.getApplicationContext();
			if(readerActivityClass == null)
				throw new IllegalArgumentException("NULL PdfReaderActivity"); 

			mPackageName = mAppContext.getPackageName();
			ComponentName comp = new ComponentName(mAppContext, readerActivityClass);
			ActivityInfo info = null;
			// Any failure here, including a NameNotFoundException or the process mismatch thrown
			// inside the try, is rethrown as one IllegalArgumentException carrying the original
			// message.
			try {
				info = mAppContext.getPackageManager().getActivityInfo(comp, PackageManager.GET_META_DATA);
				String processName = mPackageName + PDFREADER_ACTIVITY_PROCESSNAME_SUFFIX;
				if(!info.processName.equals(processName)){
					throw new IllegalArgumentException("processName IS:" + info.processName + " SHOULD BE: " + processName);
				}
			} catch (Throwable e) {
				throw new IllegalArgumentException("PdfReaderActivity (or it's subclass) not properly defined in Manifest!" +
						"\nERRMSG: " +  e.getMessage());
			}

			this.mPdfReaderActivityClass = readerActivityClass;

			// The service is checked only when the app uses page-by-page PDFs; it must run in the
			// process named exactly after the package.
			if(App.get().getAppConsts().USES_PAGE_BY_PAGE_PDF()){
				ComponentName effectService = new ComponentName(mAppContext, PdfPPDService.class);
				ServiceInfo serviceInfo = null;
				try {
					serviceInfo = mAppContext.getPackageManager().getServiceInfo(effectService, PackageManager.GET_META_DATA);
					String processName = mPackageName;
					if(!serviceInfo.processName.equals(processName)){
						throw new IllegalArgumentException("processName IS:" + serviceInfo.processName + " SHOULD BE: " + processName);
					}
				} catch (Throwable e) {
					throw new IllegalArgumentException("PdfPPDService not properly defined in Manifest!" +
							"\nERRMSG: " +  e.getMessage());
				}
			}

		}

		/**
		 * Each call creates a fresh PdfReader and replaces the singleton.
		 */
		public void init(){
			PdfReader readr = new PdfReader();
			singleton = readr;
			readr.mPdfReaderActivityClass = mPdfReaderActivityClass;
			readr.mArticleViewActivityClass = mArticleViewActivityClass;
			readr.mHTML5ActivityClass = mHTML5ActivityClass;
			readr.mPdfIndexActivityClass = mPdfIndexActivity;
			readr.mServerTextSearchEnabled = mServerTextSearchEnabled;
			readr.mLocalTextSearchEnabled = mLocalTextSearchEnabled;
		}


		/**
		 * Same manifest check as the constructor, except the required process is the bare package
		 * name; returns this for chaining.
		 */
		public Initializer setPdfArticleViewActivityClass(Class<? extends PdfArticleViewActivity> articleViewCls){
			if(articleViewCls == null)
				throw new IllegalArgumentException("NULL PdfArticleViewActivity");

			mPackageName = mAppContext.getPackageName();
			ComponentName comp = new ComponentName(mAppContext, articleViewCls);
			ActivityInfo info = null;
			try {
				info = mAppContext.getPackageManager().getActivityInfo(comp, PackageManager.GET_META_DATA);
				String processName = mPackageName;
				if(!info.processName.equals(processName)){
					throw new IllegalArgumentException("processName IS:" + info.processName + " SHOULD BE: " + processName);
				}
			} catch (Throwable e) {
				throw new IllegalArgumentException("PdfArticleViewActivity (or it's subclass) not properly defined in Manifest!" +
						"\nERRMSG: " +  e.getMessage());
			} 
			mArticleViewActivityClass = articleViewCls;
			return this;
		}

		/**
		 * Validates the class the same way as setPdfArticleViewActivityClass before storing it.
		 */
		public Initializer setHtml5ActivityClass(Class<? extends PdfHTML5Activity> html5cls){
			if(html5cls == null)
				throw new IllegalArgumentException("NULL PdfHTML5Activity");

			mPackageName = mAppContext.getPackageName();
			ComponentName comp = new ComponentName(mAppContext, html5cls);
			ActivityInfo info = null;
			try {
				info = mAppContext.getPackageManager().getActivityInfo(comp, PackageManager.GET_META_DATA);
				String processName = mPackageName;
				if(!info.processName.equals(processName)){
					throw new IllegalArgumentException("processName IS:" + info.processName + " SHOULD BE: " + processName);
				}
			} catch (Throwable e) {
				throw new IllegalArgumentException("PdfArticleViewActivity (or it's subclass) not properly defined in Manifest!" +
						"\nERRMSG: " +  e.getMessage());
			}
			mHTML5ActivityClass = html5cls;
			return this;
		}

		/**
		 * Validates the class the same way as setPdfArticleViewActivityClass before storing it.
		 */
		public Initializer setPdfIndexActivityClass(Class<? extends PdfIndexActivity> indexcls)	{
			if(indexcls == null)
				throw new IllegalArgumentException("NULL PdfIndexActivity");

			mPackageName = mAppContext.getPackageName();
			ComponentName comp = new ComponentName(mAppContext, indexcls);
			ActivityInfo info = null;
			try {
				info = mAppContext.getPackageManager().getActivityInfo(comp, PackageManager.GET_META_DATA);
				String processName = mPackageName;
				if(!info.processName.equals(processName)){
					throw new IllegalArgumentException("processName IS:" + info.processName + " SHOULD BE: " + processName);
				}
			} catch (Throwable e) {
				throw new IllegalArgumentException("PdfArticleViewActivity (or it's subclass) not properly defined in Manifest!" +
						"\nERRMSG: " +  e.getMessage());
			}
			mPdfIndexActivity = indexcls;
			return this;
		}

		/**
		 * Only records the flags; they reach the reader when init() copies them.
		 */
		public Initializer setTextSearchOptions(boolean localSearchAllowed, boolean serverSearchAllowed) {
			mLocalTextSearchEnabled = localSearchAllowed;
			mServerTextSearchEnabled = serverSearchAllowed;
			return this;
		}
	}


	public static class Opener{
		Intent intent;
		Context ctx;
		Issue issue;

		public Intent getIntent(){
			return intent;
		}

		/**
		 * The intent targets the reader activity class, carries the absolute file path and the
		 * reader's search flags, and the chained setters add further extras to it.
		 */
		protected Opener(PdfReader manager, Context ctx, File articleFile){
			this.ctx = ctx;
			this.intent = new Intent(ctx, manager.mPdfReaderActivityClass);

			this.intent.putExtra("PDF_FILE_PATH", articleFile.getAbsolutePath());
			this.intent.putExtra("SERVER_TEXT_SEARCH_ENABLED", manager.mServerTextSearchEnabled);
			this.intent.putExtra("LOCAL_TEXT_SEARCH_ENABLED", manager.mLocalTextSearchEnabled);
		}

		protected Opener(PdfReader manager, Context ctx, String filePath){
			this(manager, ctx, new File(filePath));
		}


		/**
		 * Starts from the Activity passed in, not the stored context; any Throwable, such as an
		 * unresolvable activity, is turned into false.
		 */
		public boolean openForResult(Activity ctx, int requestCode){
			try {
				ctx.startActivityForResult(intent, requestCode);
				return true;
			} catch (Throwable e) {
				return false;
			}
		}

		public boolean openForResult(Activity ctx, int requestCode, Bundle b){
			try {
				// Extras from b are merged into the shared intent and stay there for later open
				// calls on this Opener.
				this.intent.putExtras(b);
				ctx.startActivityForResult(intent, requestCode);
				return true;
			} catch (Throwable e) {
				return false;
			}
		}



		/*
		 * returns true if started
		 */
		public boolean open(){
			try {
				Activity act = App.get().getCurrentActivity();
				// Refuses to start when the current activity is already a PdfReaderBaseActivity,
				// returning false without launching.
				if(act != null && act instanceof PdfReaderBaseActivity ){
					return false;
				}
				// Launches from the context given at construction; any exception is swallowed and
				// reported as false below.
				this.ctx.startActivity(intent);
				return true;
			} catch (Throwable e) {

			}
			return false;
		}

		public Opener setPdfStartLogicalPageIdx(int pageIdx){
			this.intent.putExtra("PDF_START_LOGICAL_PAGE_IDX", pageIdx);
			return this;
		}


		/**
		 * 
		 * @param pageIdx 0 based pdf
		 */
		public Opener setPdfStartRawPageIdx(int pageIdx){
			this.intent.putExtra("PDF_START_RAW_PAGE_IDX", pageIdx);
			return this;
		}


		public Opener setPdfPreviewModeFullPdf(){
			// Writes 0 under the same key as setPdfPreviewModeMaxPages, so whichever of the two is
			// called last wins.
			this.intent.putExtra("PDF_PREVIEW_MAX_PAGES", 0);
			return this;
		}

		/**
		 * @param pdfPreviewModeMaxPages maximum number of pages viewable in preview mode
		 */
		public Opener setPdfPreviewModeMaxPages(int pdfPreviewModeMaxPages){
			this.intent.putExtra("PDF_PREVIEW_MAX_PAGES", pdfPreviewModeMaxPages);
			return this;
		}


		public Opener setPdfTitle(String title){

			this.intent.putExtra("PDF_TITLE", title);
			return this;
		}

		public Opener setPdfBookmarksPreffix(String prefix){
			if(prefix == null)
				this.intent.removeExtra("PDF_BOOKMARKS_PREFFIX");
			this.intent.putExtra("PDF_BOOKMARKS_PREFFIX", prefix);
			return this;
		}

		public Opener setPdfLandscape50Zoom(boolean zoom50){
			this.intent.putExtra("pdfLandscape50zoom", zoom50);
			return this;
		}
		public Opener setPdfPortrait50Zoom(boolean zoom50){
			this.intent.putExtra("pdfPortrait50zoom", zoom50);
			return this;
		}
		public Opener setPdfHasMedia(boolean pdfHasMedia){
			this.intent.putExtra("PDF_HAS_MEDIA", pdfHasMedia);
			return this;
		}
		public Opener setPdfSendPageByEmail(boolean allow){
			this.intent.putExtra("PDF_SEND_PAGE_BY_EMAIL", allow);
			return this;
		}
		/**
		 * Overrides the defaults the constructor took from the PdfReader; note the server flag is
		 * the second parameter.
		 */
		public Opener setTextSearchFlags(boolean allowLocalSearch, boolean allowServerSearch){
			this.intent.putExtra("SERVER_TEXT_SEARCH_ENABLED", allowServerSearch);
			this.intent.putExtra("LOCAL_TEXT_SEARCH_ENABLED", allowLocalSearch);
			return this;
		}

		public Opener setIssue(Issue iss){
			this.issue = iss;
			return this;
		}
	}

}
