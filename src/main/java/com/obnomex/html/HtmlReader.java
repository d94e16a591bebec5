/*
 * Opens an HTML reader activity for an index file and remembers the last page read for each issue.
 * Initializer.init must run first: it creates the shared instance and gives it the activity class,
 * and until then the static opener methods throw IllegalStateException. An Opener builds an
 * explicit intent for that class with the absolute index path plus optional title, start page,
 * preview limit and bookmark prefix extras. It then starts the activity plainly or for a result,
 * reporting failure as false instead of throwing.
 */
package com.obnomex.html;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;

import java.io.File;

public class HtmlReader {
    public static final int LAST_READ_PAGE = -1;
    private static final String LAST_READ_PAGE_PREFS = "htmlReaderLastReadPagePrefs";
    public static final String TAG = "HtmlReader";
    public static final boolean DBG = false;

    protected static HtmlReader singleton;

    protected Class<? extends HtmlReaderActivity> mHtmlReaderActivityClass;

    /**
     * Returns null until Initializer.init has run.
     */
    public static HtmlReader get() {
        return singleton;
    }

    public static HtmlReader.Opener opener(Context context, File htmlIndexFile) {
        if (singleton == null) {
            throw new IllegalStateException("HtmlReader not initialized!");
        }
        return new HtmlReader.Opener(singleton, context, htmlIndexFile);
    }

    public static HtmlReader.Opener opener(Context context, String htmlIndexFilePath) {
        if (singleton == null) {
            throw new IllegalStateException("HtmlReader not initialized!");
        }
        return new HtmlReader.Opener(singleton, context, htmlIndexFilePath);
    }

    public int getLastReadPageIdx(int issueId, int defaultValue) {
        // All issues share one preferences file keyed by the issue id as a decimal string, so
        // issue 42 is stored under "42"; the default comes back when nothing is stored.
        SharedPreferences sp = App.get().getSharedPreferences(LAST_READ_PAGE_PREFS, Context.MODE_MULTI_PROCESS);
        defaultValue = sp.getInt(Integer.toString(issueId), defaultValue);
        return defaultValue;
    }

    public void setLastReadPageIdx(int issueId, int page) {
        SharedPreferences sp = App.get().getSharedPreferences(LAST_READ_PAGE_PREFS, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = sp.edit();
        // commit writes synchronously, so the call returns only after the value is stored.
        edit.putInt(Integer.toString(issueId), page).commit();
    }

    public static class Initializer {
        protected Context mAppContext;
        protected String mPackageName;

        protected Class<? extends HtmlReaderActivity> mHtmlReaderActivityClass = null;

        public Initializer(Context context, Class<? extends HtmlReaderActivity> htmlReaderActivityClass) {
            // Keeps the application context, so the Initializer holds no reference to an activity.
            mAppContext = context.getApplicationContext();
            if (htmlReaderActivityClass == null) {
                throw new IllegalArgumentException("NULL HtmlReaderActivity");
            }

            mPackageName = mAppContext.getPackageName();
            mHtmlReaderActivityClass = htmlReaderActivityClass;
        }

        public void init(){
            // Each call replaces the shared instance; Openers built earlier keep the intent made
            // with the previous class.
            singleton = new HtmlReader();
            singleton.mHtmlReaderActivityClass = mHtmlReaderActivityClass;
        }
    }

    public static class Opener {
        Context context;
        Intent intent;
        Issue issue;

        protected Opener(HtmlReader reader, Context context, String htmlIndexFilePath) {
            // Converting to a File means the intent always carries the absolute path.
            this(reader, context, new File(htmlIndexFilePath));
        }

        protected Opener(HtmlReader reader, Context context, File htmlIndexFile) {
            this.context = context;
            // Explicit intent aimed at the activity class set during initialization.
            intent = new Intent(context, reader.mHtmlReaderActivityClass);
            intent.putExtra("HTML_INDEX_FILE_PATH", htmlIndexFile.getAbsolutePath());
        }

        public Intent getIntent() {
            return intent;
        }

        public boolean open() {
            try {
                // Any failure to start, such as an activity that is not declared, returns false.
                context.startActivity(intent);
                return true;
            } catch (Throwable t) {
                return false;
            }

        }

        public boolean openForResult(Activity activity, int requestCode) {
            try {
                activity.startActivityForResult(intent, requestCode);
                return true;
            } catch (Throwable t) {
                return false;
            }
        }

        public boolean openForResult(Activity activity, int requestCode, Bundle extras) {
            try {
                // putExtras merges into the Opener's own intent, so these extras stay for later
                // opens through it, even when this start fails.
                intent.putExtras(extras);
                activity.startActivityForResult(intent, requestCode);
                return true;
            } catch (Throwable t) {
                return false;
            }
        }


        public Opener setIssue(Issue issue) {
            // Kept on the Opener only; it is not added to the intent.
            this.issue = issue;
            return this;
        }

        /**
         * Sets the activity's title.
         * 
         * @param title The activity title.
         * @return this
         */
        public Opener setHtmlTitle(String title) {
            intent.putExtra("HTML_TITLE", title);
            return this;
        }        
        
        /** 
         * Sets the page index at which to start.
         * @param pageIdx 
         * @return this
         */
        public Opener setHtmlStartPageIdx(int pageIdx) {
        	intent.putExtra("HTML_START_PAGE_IDX", pageIdx);
        	return this;
        }
        
        /***
         * Sets the maximum number of pages shown in preview mode.
         * @param maxPages
         * @return this
         */
        public Opener setHtmlPreviewModeMaxPages(int maxPages) {
        	intent.putExtra("HTML_PREVIEW_MAX_PAGES", maxPages);
        	return this;
        }
        
        /**
         * Sets the preview mode to the full html.
         * @return this
         */
        public Opener setHtmlPreviewModeFullHtml() {
        	// Same extra and value as setHtmlPreviewModeMaxPages(0), so a limit of zero stands for
        	// the full HTML.
        	intent.putExtra("HTML_PREVIEW_MAX_PAGES", 0);
        	return this;
        }
        
        public Opener setHtmlBookmarksPreffix(String preffix) {
        	if (preffix == null) {
        		intent.removeExtra("HTML_BOOKMARKS_PREFFIX");
        	}
        	intent.putExtra("HTML_BOOKMARKS_PREFFIX", preffix);
        	return this;        	
        }
    }
}
