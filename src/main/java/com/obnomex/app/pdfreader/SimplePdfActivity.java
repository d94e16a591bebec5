/*
 * Opens a PDF given by URL in a minimal reader that has only a close button and a download
 * progress bar. downloadAndOpenPdf picks a cache folder for the URL, trims the cache, and starts
 * this activity with the local path and the URL. firePdfLoadingStart then runs DownloadPdfTask,
 * which fetches the file if it is not cached and hands it to the base loader. Download progress
 * events, matched by URL, drive the progress bar, and the overlay hooks do nothing.
 */
package com.obnomex.app.pdfreader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ProgressBar;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.app.R;
import com.obnomex.events.EV;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.FilesUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class SimplePdfActivity extends PdfReaderActivity implements View.OnClickListener {

    public static final String EXTRA_PDF_URL = "PDF_URL";

    protected String mUrl;

    protected View mMainView;
    protected View mCloseBtn;
    protected ProgressBar mProgress;

    /**
     * The folder name is url.hashCode() in base 36, so a hash of 100 gives "2s" (2*36+28); the
     * file keeps the URL's last path segment. Returns true once the activity is started, since the
     * download happens later in the reader, and false if the folder cannot be made or anything
     * throws.
     */
    public static boolean downloadAndOpenPdf(Activity activity, String url, File cacheDir) {
        try {
            final Uri uri = Uri.parse(url);
            final String urlHash = Integer.toString(url.hashCode(), 36);
            final String fileName = uri.getLastPathSegment();
            File urlPath = new File(cacheDir, urlHash);
            // A new folder gets the current time, so trimming to 3 keeps it. Reusing a folder
            // refreshes its time so it counts as recently used.
            if (!urlPath.exists()) {
                if (urlPath.mkdirs()) {
                    simpleCacheDirClearToMaxNewestItems(cacheDir, 3);
                } else {
                    return false;
                }
            } else {
                urlPath.setLastModified(System.currentTimeMillis());
            }

            File pdfLocalFile = new File(urlPath, fileName);
            Intent intent = new Intent(activity, SimplePdfActivity.class);
            // These extras switch off server and local text search, media and e-mailing pages in
            // the base reader.
            intent.putExtra("PDF_FILE_PATH", pdfLocalFile.getAbsolutePath());
            intent.putExtra(EXTRA_PDF_URL, url);
            intent.putExtra("SERVER_TEXT_SEARCH_ENABLED", false);
            intent.putExtra("LOCAL_TEXT_SEARCH_ENABLED", false);
            //default options:
            intent.putExtra("pdfPortrait50zoom", true);
            intent.putExtra("pdfPortrait50zoom", true);
            intent.putExtra("pdfLandscape50zoom", false);
            intent.putExtra("PDF_HAS_MEDIA", false);
            intent.putExtra("PDF_SEND_PAGE_BY_EMAIL", false);
            activity.startActivity(intent);
            return true;
        } catch (Throwable t) {
            Log.e(PdfReaderActivity.TAG, "downloadAndOpenPdf", t);
        }

        return false;
    }

    /**
     * Sorts oldest first; returning the sign of the difference avoids casting a long difference to
     * int, which could overflow.
     */
    private static Comparator<File> LAST_MODIFIED_COMPARATOR = new Comparator<File>() {
        public int compareLastModified(File f1, File f2) {
            long val = f1.lastModified() - f2.lastModified();
            return val < 0 ? -1 : val > 0 ? 1 : 0;
        }

        @Override
        public int compare(File f1, File f2) {
            return compareLastModified(f1, f2);
        }
    };

    /**
     * Deletes all but the newest newestItemsToKeep entries: with 5 entries and 3 to keep, the two
     * oldest (indices 0 and 1) go, and folders are purged through FilesUtil. A missing folder
     * makes listFiles return null; the exception is caught and printed. The fresh listing is
     * returned.
     */
    public static File[] simpleCacheDirClearToMaxNewestItems(File cacheDir, int newestItemsToKeep) {
        try {
            File[] dirListing = cacheDir.listFiles();
            if (dirListing.length > newestItemsToKeep) {
                Arrays.sort(dirListing, LAST_MODIFIED_COMPARATOR);
                for (int i = 0; i < (dirListing.length - newestItemsToKeep); i++) {
                    File f = dirListing[i];
                    if (f.isDirectory()) {
                        FilesUtil.purgeDir(f, true);
                    } else {
                        f.delete();
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return cacheDir.listFiles();
    }

    @Override
    protected void setupLayoutOnCreate() {
        setContentView(R.layout.activity_simple_pdf_reader);
        mMainView = findViewById(R.id.pdfReaderView);
        if (mMainView != null) {
            mMainView.setOnApplyWindowInsetsListener(new android.view.View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // Each child receives the unchanged insets, so no child consumes them for its
                    // siblings.
                    if (v instanceof ViewGroup) {
                        int i;
                        ViewGroup vg = (ViewGroup) v;
                        // every child gets the original insets; the last child's result is returned
                        WindowInsets childInsets = insets;
                        for (i = 0; i < vg.getChildCount(); i++) {
                            childInsets = vg.getChildAt(i).dispatchApplyWindowInsets(insets);
                        }
                        insets = childInsets;
                    }
                    return insets;
                }
            });
        }
        mPager = (ViewPager) findViewById(R.id.pdfViewPager);
        mCloseBtn = findViewById(R.id.pdfCloseButton);
        mCloseBtn.setOnClickListener(this);
        mProgress = (ProgressBar) findViewById(R.id.pdfReaderProgressBar);
        mProgress.setVisibility(View.INVISIBLE);
        View decorView = getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        // Lays content out behind the system bars; the insets listener above passes the bar sizes
        // on to the children.
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseBtn) {
            this.finish();
        }
    }

    @Override
    public boolean uiEvent(String key, Object obj) {
        // Payload is {url, max, current}; only events for this activity's URL count. The bar stays
        // visible while current < max and hides when the download completes.
        if (key.equals("ev_downloadFileSync_update")) {
            Object[] data = (Object[]) obj;
            if (mUrl.equals((String) data[0])) {
                long max = (Long) data[1];
                long current = (Long) data[2];
                mProgress.setMax((int) max);
                mProgress.setProgress((int) current);
                if (current < max) {
                    if (mProgress.getVisibility() != View.VISIBLE) {
                        mProgress.setVisibility(View.VISIBLE);
                    }
                } else {
                    mProgress.setVisibility(View.INVISIBLE);
                }
            }
        }
        return super.uiEvent(key, obj);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EV.register("ev_downloadFileSync_update", this);
        // Requests a new insets pass so the listener runs again after resuming.
        ViewCompat.requestApplyInsets(mMainView);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Done after resume completes, so the pager's pages also receive insets.
        ViewCompat.requestApplyInsets(mPager);
    }

    @Override
    protected boolean firePdfLoadingStart() {
        try {
            Intent i = getIntent();
            // getPdfFilePath is the path put in the intent by downloadAndOpenPdf; any failure
            // while starting returns false.
            mUrl = i.getStringExtra(EXTRA_PDF_URL);
            File localFile = new File(getPdfFilePath());
            mPdfLoadingTask = new DownloadPdfTask();
            ((DownloadPdfTask) mPdfLoadingTask).execute(localFile);
            return true;
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * This reader has no overlay, so all overlay hooks are empty and isOverlayShown reports false.
     */
    @Override
    protected void initOverlay() {
    }

    @Override
    public void showOverlay(boolean autoHide) {
    }

    @Override
    public void hideOverlay(boolean autoHide) {
    }

    @Override
    public void notifyOverlayDataSetChanged() {
    }

    @Override
    public void refreshOverlayState() {
    }

    @Override
    public boolean isOverlayShown() {
        return false;
    }

    class DownloadPdfTask extends PdfLoadTask {

        @Override
        protected Boolean doInBackground(File... params) {
            final File localFile = params[0];
            // A file already in the cache skips the download and goes straight to loading.
            if (!localFile.exists()) {
                if (mUrl == null) {
                    return Boolean.FALSE;
                }
                // Downloading into a ".dl" file means a partial download never sits at the final
                // name; a failed download deletes it and returns FALSE.
                File localTmpFile = new File(localFile.getParentFile(), localFile.getName() + ".dl");
                if (FilesUtil.downloadFileSync(mUrl, localTmpFile, false)) {
                    localTmpFile.renameTo(localFile);
                } else {
                    localTmpFile.delete();
                    return Boolean.FALSE;
                }
            }
            // The base PdfLoadTask opens the local file once it is in place.
            return super.doInBackground(params);
        }
    }
}
