/*
 * A background service fetches the per-page PDF parts of a document into its directory in priority
 * order, unpacks them and tells registered listeners which pages are ready. The static request
 * methods put a directory path and URL templates into intents. onStartCommand turns each intent
 * into PPDTask entries in one queue guarded by the service's monitor. A single WorkerThread keeps
 * taking the lowest-sorting task until the queue is empty, and then the service stops itself. A
 * page-list task loads the pages map and queues a download task for each page that is not ready.
 * After each task a package-local broadcast, keyed by the directory name, reaches
 * PPDBroadcastReceiver.
 */
package com.obnomex.pdf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.storage.download.zip.ZipDlManager;
import com.obnomex.p4p.policies.storage.download.zip.ZipDownload;
import com.obnomex.p4p.policies.storage.download.zip.ZipDownloadCompletedListener;
import com.obnomex.p4p.policies.userid.UserIdPolicy;
import com.obnomex.pdf.engine.PPDPagesMap;
import com.obnomex.util.FilesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PdfPPDService extends Service {
    /**
     * Sentinel sent in the directory-path extra; onStartCommand compares against it before
     * treating the extra as a path.
     */
    private static final String CANCEL_ALL = "CANCEL_ALL_TASKS";   // when cancel all tasks requested
    /**
     * Shared by every caller of loadPagesMap; setCustomPagesMapFactory can replace it, and null
     * makes loadPagesMap return null.
     */
    private static PdfPPDPagesMapFactory mPagesMapFactory = new PdfPPDPagesMapFactory();


    // used to indicate new page available for PPDBroadcastReceiver
    public static final String PPD_PAGE_AVAILABLE_EXTRA = "ppdNewPageAvailable";
    /**
     * Boolean array from pagesMap.getPagesAvailable(), sent on every task broadcast.
     */
    public static final String PPD_AVAILABLE_PAGES_EXTRA = "ppdAvailablePages";

    public static final String PPD_PDF_DIR_PATH_EXTRA = "ppdPdfDirPath";
    public static final String PPD_URL_TEMPLATE_EXTRA = "ppdUrlTemplate";
    public static final String PPD_CURRENT_PAGES_EXTRA = "ppdCurrentPages";
    public static final String PPD_FLAG_IS_OPENED_EXTRA = "ppdFlagIsOpened";
    public static final String PPD_FLAG_CANCEL_EXTRA = "ppdFlagCancel";
    public static final String PPD_AKAMAI_URL_TEMPLATE_EXTRA = "ppdAkamaiUrlTemplate";
    public static final String PPD_PAGE_COUNT_EXTRA = "ppdPageCount";
    public static final String PPD_NETWORK_ACTIVE_EXTRA = "ppdNetworkActive";
    public static final String PPD_URL_SECURE_DOWNLOAD = "ppdSecureDownload";
    public static final String PAGES_MAP_FILE = "PagesMap.json";
    /**
     * Added to the order of every queued task whose page is not among the newly requested current
     * pages, which pushes those tasks behind the new ones.
     */
    public static final int PPD_PAGE_ORDER_INCREMENT = 500;
    /**
     * Base order for on-demand pages; the n-th valid page in a request gets this plus n, so pages
     * 3 and 4 get -10000 and -9999.
     */
    public static final int PPD_CURRENT_PAGE_ORDER = -10000;

    public final static String TAG = PdfPPDService.class.getSimpleName();
    /**
     * Partial lock with a 30-minute timeout, replaced on every accepted start command.
     */
    protected PowerManager.WakeLock mWakeLock;
    public final static boolean FLOG = false;
    public final static boolean DBG = false;

    /**
     * Pending tasks only; the task being run has already been removed. Every access holds the
     * service's monitor.
     */
    private List<PPDTask> mTasks;

    /**
     * Null whenever no worker is running; putTask starts one and getNextTask clears it when the
     * queue runs dry, both under the same lock.
     */
    private WorkerThread mWorkerThread = null;
    /**
     * Set by requests flagged as opened and read by the task comparator so that this directory's
     * tasks sort first.
     */
    private File mLastOpenedPdfDir;

    /**
     * For example, page 7 maps to "7.zip" inside pdfDir; downloadPage appends to this file so that
     * a partial download can resume.
     */
    public static File getPartZipFile(File pdfDir, int pageNo) {
        return new File(pdfDir, pageNo + ".zip");
    }

    public static File getTmpPartPdfFile(File pdfDir, int pageNo) {
        return new File(pdfDir, pageNo + ".tmppdf");
    }

    /**
     * Delegates to the current factory; returns null when no factory is set.
     */
    public static PPDPagesMap loadPagesMap(File dir) {
        if (mPagesMapFactory == null)
            return null;
        return mPagesMapFactory.loadPagesMap(dir);
    }

    public PdfPPDService() {
        mTasks = new LinkedList<>();
    }

    /**
     * The receiver only hears broadcasts for pdfDirPath's name and is not exported, so other apps
     * cannot deliver to it. The caller owns it and must unregister it.
     */
    public static PPDBroadcastReceiver registerPPDBroadcastReceiver(Context ctx, File pdfDirPath, PPDListener listener) {
        PPDBroadcastReceiver r = new PPDBroadcastReceiver(listener);
        ContextCompat.registerReceiver(ctx, r, getBroadcastIntentFilter(ctx, pdfDirPath), ContextCompat.RECEIVER_NOT_EXPORTED);
        return r;
    }

    static String getPpdBroadcastAction(Context ctx, File pdfDirPath) {
        return getBroadcastAction(ctx, pdfDirPath);
    }

    /**
     * Only the directory's last path segment is used: "/a/issue42" in package "x.y" gives
     * "x.y.PPDaction.issue42", so two directories with the same name share one action.
     */
    private static String getBroadcastAction(Context ctx, File pdfDirPath) {
        return ctx.getPackageName() + ".PPDaction." + pdfDirPath.getName();
    }

    private static IntentFilter getBroadcastIntentFilter(Context ctx, File pdfDirPath) {
        return new IntentFilter(getBroadcastAction(ctx, pdfDirPath));
    }

    /**
     * No current-pages extra is sent, so onStartCommand queues a page-list task for the directory.
     * urlTemplate becomes the optional first-choice template and pdfUrlTemplate the fallback. Any
     * failure to start the service, such as a refused background start, is swallowed and the
     * request is dropped.
     */
    public static void requestVerifyAndDownloadPagePdfs(Context ctx, File pdfDirPath,
                                                        String urlTemplate, String pdfUrlTemplate,
                                                        boolean usePpdUrl, boolean bringToTop) {
        try {
            Intent i = new Intent(ctx.getApplicationContext(), PdfPPDService.class);
            i.putExtra(PPD_PDF_DIR_PATH_EXTRA, pdfDirPath.getAbsolutePath());
            i.putExtra(PPD_URL_TEMPLATE_EXTRA, pdfUrlTemplate);
            i.putExtra(PPD_URL_SECURE_DOWNLOAD, usePpdUrl);
            if (urlTemplate != null)
                i.putExtra(PPD_AKAMAI_URL_TEMPLATE_EXTRA, urlTemplate);

            i.putExtra(PPD_FLAG_IS_OPENED_EXTRA, bringToTop);
            i.putExtra(PPD_FLAG_CANCEL_EXTRA, false);

            // Runs onStartCommand on the main thread; the service may already be running, in which
            // case the task joins the existing queue.
            ctx.startService(i);

        } catch (Throwable t) {
        }
    }

    /**
     * Queues a download task for each page number above -1, ahead of earlier work. An empty or
     * null list sends nothing.
     */
    public static void requestDownloadCurrentPages(Context ctx, File pdfDirPath,
                                                   String urlTemplate, String pdfUrlTemplate,
                                                   boolean usePpdUrl, int... currentPages) {

        if (currentPages == null || currentPages.length == 0) return;

        try {
            Intent i = new Intent(ctx.getApplicationContext(), PdfPPDService.class);
            i.putExtra(PPD_PDF_DIR_PATH_EXTRA, pdfDirPath.getAbsolutePath());
            i.putExtra(PPD_URL_TEMPLATE_EXTRA, pdfUrlTemplate);
            i.putExtra(PPD_URL_SECURE_DOWNLOAD, usePpdUrl);
            if (urlTemplate != null)
                i.putExtra(PPD_AKAMAI_URL_TEMPLATE_EXTRA, urlTemplate);

            // Always marks the directory as opened, so its tasks also sort ahead of other
            // directories.
            i.putExtra(PPD_FLAG_IS_OPENED_EXTRA, true);
            i.putExtra(PPD_FLAG_CANCEL_EXTRA, false);
            i.putExtra(PPD_CURRENT_PAGES_EXTRA, currentPages);

            ctx.startService(i);

        } catch (Throwable t) {
        }
    }


    /**
     * The sentinel in place of a path makes onStartCommand clear the whole queue instead of
     * building a File.
     */
    public static void requestCancelAllTasks(Context ctx) {
        try {
            Intent i = new Intent(ctx.getApplicationContext(), PdfPPDService.class);
            i.putExtra(PPD_PDF_DIR_PATH_EXTRA, CANCEL_ALL);
            i.putExtra(PPD_FLAG_CANCEL_EXTRA, true);
            ctx.startService(i);
        } catch (Throwable t) {
        }
    }

    /**
     * Removes only the queued tasks whose directory equals pdfDirPath; a task that is already
     * running is not in the queue.
     */
    public static void cancelRequests(Context ctx, File pdfDirPath) {
        try {
            Intent i = new Intent(ctx.getApplicationContext(), PdfPPDService.class);
            i.putExtra(PPD_PDF_DIR_PATH_EXTRA, pdfDirPath.getAbsolutePath());
            i.putExtra(PPD_FLAG_CANCEL_EXTRA, true);
            ctx.startService(i);
        } catch (Throwable t) {
        }
    }

    static File getLastOpenedPdfDir(PdfPPDService service) {
        return service.mLastOpenedPdfDir;
    }

    /**
     * Static, so it affects loadPagesMap for every instance and caller from then on.
     */
    public static void setCustomPagesMapFactory(PdfPPDPagesMapFactory customFactory) {
        mPagesMapFactory = customFactory;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseWakeLock();
    }

    /**
     * Drops any earlier lock first, so at most one lock object is held. Failures are swallowed and
     * the service then runs without a lock.
     */
    protected void requestWakeLock() {
        try {
            releaseWakeLock();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            // Not reference counted, so a single release frees the lock however many times acquire
            // was called.
            mWakeLock.setReferenceCounted(false);
            mWakeLock.acquire(30 * 60 * 1000L /*30min*/);

        } catch (Throwable t) {
        }

    }

    /**
     * mWakeLock is null until the first request; the resulting exception, or one from releasing an
     * expired lock, is caught.
     */
    protected void releaseWakeLock() {
        try {
            mWakeLock.release();
        } catch (Throwable t) {
        }
    }

    /**
     * A cancel flag removes tasks, a current-pages array queues on-demand page downloads, and
     * anything else queues a page-list task. The sticky result asks the system to restart the
     * service; a restart delivers a null intent, the lookup throws, and the catch returns
     * START_NOT_STICKY. The same happens when the path extra is missing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String pdfDirPath = intent.getStringExtra(PPD_PDF_DIR_PATH_EXTRA);
            if (pdfDirPath.equals(CANCEL_ALL)) {
                cancelAllTasks();
                return START_NOT_STICKY;
            } else {
                File pdfDir = new File(pdfDirPath);
                // Recorded before the cancel check, so even a cancel intent flagged as opened
                // changes which directory sorts first.
                if (intent.getBooleanExtra(PPD_FLAG_IS_OPENED_EXTRA, false)) {
                    mLastOpenedPdfDir = pdfDir;
                }
                int[] currentPages = intent.getIntArrayExtra(PPD_CURRENT_PAGES_EXTRA);
                if (intent.getBooleanExtra(PPD_FLAG_CANCEL_EXTRA, false)) {
                    cancelTasks(pdfDir);
                } else if (currentPages != null) {
                    // Any queued task for the directory supplies the templates and the shared
                    // pages map. If none is queued, a new page-list task is built only as a
                    // template and is never queued.
                    PPDTask parentTask = getParentTask(pdfDir);
                    if (parentTask == null) {
                        parentTask =
                                new PPDTask(pdfDir,
                                        intent.getStringExtra(PPD_URL_TEMPLATE_EXTRA),
                                        intent.getStringExtra(PPD_AKAMAI_URL_TEMPLATE_EXTRA),
                                        intent.getBooleanExtra(PPD_URL_SECURE_DOWNLOAD, false));
                    }
                    // Counts only accepted pages, so for {-1, 5, 8} page 5 gets order -10000 and
                    // page 8 gets -9999.
                    int tempOrder = 0;
                    for (int pageNo : currentPages) {
                        if (pageNo > -1) {
                            putTask(new PPDTask(parentTask, pageNo, PPD_CURRENT_PAGE_ORDER + tempOrder));
                            tempOrder++;
                        }
                    }
                    // Runs after the new tasks are added but skips them by page number. Page-list
                    // tasks have page -1, so they are also skipped if the array holds -1.
                    updateTaskOrder(currentPages);
                } else {
                    // Queued with order -1 and no page; when it runs it fans out into one download
                    // task per page that is not ready.
                    putTask(new PPDTask(pdfDir,
                            intent.getStringExtra(PPD_URL_TEMPLATE_EXTRA),
                            intent.getStringExtra(PPD_AKAMAI_URL_TEMPLATE_EXTRA),
                            intent.getBooleanExtra(PPD_URL_SECURE_DOWNLOAD, false)));
                }
            }
            // Every accepted non-cancel command renews the 30-minute lock; it is only released in
            // onDestroy or by its timeout.
            requestWakeLock();
            return START_STICKY;
        } catch (Throwable t) {
            return START_NOT_STICKY;
        }
    }

    /**
     * Example: with queued tasks for pages 2 (order 40) and 9 (order 90), a request for {9} leaves
     * page 9 at 90 and moves page 2 to 540.
     */
    private void updateTaskOrder(int[] currentPages) {
        synchronized (this) {
            taskLoop:
            for (PPDTask task : mTasks) {
                for (int pageNo : currentPages) {
                    if (task.requestedPageNo == pageNo) {
                        continue taskLoop;
                    }
                }
                task.order += PPD_PAGE_ORDER_INCREMENT;
            }
        }
    }

    /**
     * Called from both the main thread and the worker, which re-queues failed downloads through
     * it.
     */
    public void putTask(PPDTask task) {
        synchronized (this) {
            // Uses equals, which compares the outer service, the kind, the directory, the page and
            // the order, so the same page queued with a different order counts as a new task.
            if (!mTasks.contains(task)) {
                mTasks.add(task);
            }
            // A running worker picks the task up on its next getNextTask; otherwise a new worker
            // starts at once, since its constructor calls start().
            if ((mWorkerThread == null) && !mTasks.isEmpty()) {
                mWorkerThread = new WorkerThread();
            }
        }
    }

    /**
     * The queue is always empty after this, so the service stops once the worker is idle. A task
     * already running finishes on the worker.
     */
    public void cancelAllTasks() {
        synchronized (this) {
            // Iterates over a copy so that removing from the LinkedList does not disturb the loop.
            List<PPDTask> tasks = new ArrayList<>(mTasks);
            for (PPDTask task : tasks) {
                mTasks.remove(task);
            }
            if (mTasks.isEmpty() && mWorkerThread == null) {
                mWorkerThread = null;
                mLastOpenedPdfDir = null;
                stopSelf();
            }
        }
    }

    /**
     * A null directory does nothing. The service stops at once only when the queue empties and no
     * worker exists; otherwise the worker stops it on its next empty fetch.
     */
    public void cancelTasks(File pdfDir) {
        synchronized (this) {
            if (pdfDir != null) {
                List<PPDTask> tasks = new ArrayList<>(mTasks);
                for (PPDTask task : tasks) {
                    if (task.getPdfDir() != null && pdfDir.equals(task.getPdfDir()))
                        mTasks.remove(task);

                }
                if (mTasks.isEmpty() && mWorkerThread == null) {
                    mWorkerThread = null;
                    mLastOpenedPdfDir = null;
                    stopSelf();
                }
            }
        }
    }

    /**
     * Sorting on every fetch lets order changes made by updateTaskOrder and by new last-opened
     * directories apply to the tasks already queued.
     */
    public PPDTask getNextTask() {
        PPDTask task;
        synchronized (this) {
            if (!mTasks.isEmpty()) {
                if (mTasks.size() > 1) {
                    // The sort is stable, so tasks that compare equal keep their insertion order.
                    Collections.sort(mTasks);
                }
                task = mTasks.remove(0);
            } else {
                // Clearing the worker under the lock means a putTask arriving after this point
                // starts a new worker instead of relying on the one that is exiting.
                mWorkerThread = null;
                mLastOpenedPdfDir = null;
                stopSelf();
                task = null;
            }
        }
        return task;

    }

    /**
     * Returns the first queued task for the directory in list order, whether it is a page-list
     * task or a download task.
     */
    private PPDTask getParentTask(File pdfDir) {
        PPDTask parentTask = null;
        synchronized (this) {
            if (pdfDir != null) {
                for (PPDTask task : mTasks) {
                    File taskDir = task.getPdfDir();
                    if (taskDir != null && taskDir.equals(pdfDir)) {
                        parentTask = task;
                        break;
                    }
                }
            }
        }
        return parentTask;
    }

    /**
     * Exits when getNextTask returns null, which has already stopped the service. Anything thrown
     * by a task is swallowed so the loop continues.
     */
    private class WorkerThread extends Thread {
        /**
         * Starts itself, so creating the object in putTask is enough to begin work.
         */
        public WorkerThread() {
            start();
        }

        @Override
        public void run() {
            PPDTask task;
            long time;
            while ((task = getNextTask()) != null) {
                try {
                    time = System.currentTimeMillis();
                    task.runTask();
                } catch (Throwable t) {
                }

            }
        }
    }

    /**
     * Either a page-list task (isDownloadTask false, page -1) or a download task for one page,
     * ordered by compareToTask.
     */
    private class PPDTask implements Comparable {
        boolean isDownloadTask = true;
        int requestedPageNo;    // page to download on demand
        int order;              // the order in which next pages will be downloaded, less - first
        /**
         * Decremented on each failed run; a task gets five runs before the failure is tracked.
         */
        int trialsLeft = 5; // the number of trial until failure
        File pdfDir;                // pdf dir containing the page parts
        String ppdUrlTemplate;   // single page pdf url template
        String akamaiUrlTemplate;   // Akamai single page pdf url template
        boolean secureDownload;
        /**
         * Shared with the parent when created from one, so download tasks from one page-list task
         * reuse its loaded map.
         */
        PPDPagesMap pagesMap;


        /**
         * Download task that copies the directory, templates, secure flag and map reference from
         * the parent.
         */
        protected PPDTask(PPDTask parentTask, int pageNo, int order) {
            this.pdfDir = parentTask.pdfDir;
            this.ppdUrlTemplate = parentTask.ppdUrlTemplate;
            this.akamaiUrlTemplate = parentTask.akamaiUrlTemplate;
            this.secureDownload = parentTask.secureDownload;
            this.requestedPageNo = pageNo;
            this.order = order;
            this.pagesMap = parentTask.pagesMap;
        }

        /**
         * Page-list task: its map stays null until queuePages loads it.
         */
        protected PPDTask(File pdfDir, String ppdUrlTemplate, String akamaiUrlTemplate, boolean secureDownload) {
            this.isDownloadTask = false;
            this.pdfDir = pdfDir;
            this.ppdUrlTemplate = ppdUrlTemplate;
            this.akamaiUrlTemplate = akamaiUrlTemplate;
            this.requestedPageNo = -1; // page will be initialized
            this.order = -1; // default order
            this.secureDownload = secureDownload;
        }

        /**
         * Tasks for the same dir sort by ascending order. Across dirs, the last opened dir goes
         * first and any other pair sorts by dir path. Collections.sort is stable, so equal tasks
         * keep their insertion order.
         */
        public int compareToTask(PPDTask o) {   // first is smaller
            // Plain subtraction; the orders used here stay near the small range between -10000 and
            // the page orders plus multiples of 500, far from overflow.
            if (this.pdfDir.equals(o.pdfDir)) {
                return this.order - o.order;
            } else {
                // With no last-opened directory both flags are false and the order falls back to
                // comparing paths.
                boolean t1last = pdfDir.equals(getLastOpenedPdfDir(PdfPPDService.this));
                boolean t2last = o.pdfDir.equals(getLastOpenedPdfDir(PdfPPDService.this));
                if (t1last && !t2last) return -1;
                else if (t2last && !t1last) return 1;
                else
                    return this.pdfDir.compareTo(o.pdfDir);
            }
        }

        /**
         * Broadcasts after either kind of task, success or not. If the map failed to load, the
         * broadcast throws on the null map and the catch returns false.
         */
        protected boolean runTask() {
            try {
                boolean result = (isDownloadTask) ? downloadPage() : queuePages();
                sendPageBroadcast();
                return result;
            } catch (Throwable t) {
            }
            return false;
        }

        /**
         * Returns true when the page is ready, either already or after this download. A failed run
         * re-queues this same object with its order kept until the tries run out, then reports the
         * failure to tracking.
         */
        private
        boolean downloadPage() {
            // Only when no map came from a parent: loads it and verifies every page once, so
            // readiness reflects the files on disk.
            if (pagesMap == null) {
                pagesMap = loadPagesMap(pdfDir);
                if (pagesMap == null) return false;
                for (int i = 0; i < pagesMap.getPageCount(); i++)
                    pagesMap.getPageAt(i).verifyAndPreparePage();
            }
            PPDPagesMap.PPDPage ppdPage = pagesMap.getPage(requestedPageNo);

            if (ppdPage == null) return false;
            // Already prepared pages cost no network request.
            if (ppdPage.isPdfDataReady()) return true;

            byte[] buffer = new byte[1024 * 128];
            InputStream in = null;
            FileOutputStream fo = null;
            // Kept across runs, so a run that failed before deleting it resumes from its current
            // length.
            File zipFile = getPartZipFile(pdfDir, requestedPageNo);
            boolean akamaiFailed = false;

            try {
                List<String> urls = new ArrayList<>();
                // Tried first when present; the template's format specifier gets the page number,
                // so a template ending in "p%d.zip" gives "p12.zip" for page 12.
                if (akamaiUrlTemplate != null) {
                    urls.add(String.format(akamaiUrlTemplate, requestedPageNo));
                }               
                urls.add(String.format(ppdUrlTemplate, requestedPageNo));

                // Each URL is tried in turn; a failed download deletes the zip and moves on, and
                // only a successful download reaches the unpacking below.
                for (int j = 0; j < urls.size(); j++) { //trial loop
                    String urlString = urls.get(j);
                    try {
                        long resumePos;
                        try {
                            // Read before creating the file, so a missing file gives 0 and a full
                            // download.
                            resumePos = zipFile.length();
                            if (!zipFile.exists()) zipFile.createNewFile();
                            fo = new FileOutputStream(zipFile, true);
                        } catch (Exception ex) {
                            zipFile.delete();
                            continue;
                        }
                        try {

                            // The UDID parameter is joined to match the URL: "/p3.zip" gets
                            // "?UDID=", "/p3.zip?" or "/p3.zip?a=1&" get "UDID=", and
                            // "/p3.zip?a=1" gets "&UDID=". APPID and SSOID always follow with "&",
                            // and SSOID is empty when absent.
                            if (secureDownload) {
                                urlString = urlString.replace("http://", "https://");
                                UserIdPolicy.UserId userId = App.get().getUserIdPolicy().getUserId();
                                String udid = userId.udid;
                                String appId = userId.appId;
                                String ssoId = userId.p4pSsoId;

                                if (!urlString.contains("?"))
                                    urlString += "?UDID=" + udid;
                                else if (urlString.endsWith("?") || urlString.endsWith("&"))
                                    urlString += "UDID=" + udid;
                                else
                                    urlString += "&UDID=" + udid;

                                urlString += "&APPID=" + appId +
                                        "&SSOID=" + ((ssoId == null) ? "" : ssoId);

                                // Set only by an HTTP status of 400 or more on an earlier URL in
                                // this run, so the fallback request can report it.
                                if (akamaiFailed) {
                                    urlString += "&AKAMAIFAILED=1";
                                }
                            }

                            Request.Builder builder = new Request.Builder().url(urlString);
                            builder.header("User-Agent", App.get().p4pInstanceParams().getUserAgent());

                            // Example: 40000 bytes already on disk send "Range: bytes=40000-" and
                            // the body is appended after them.
                            if (resumePos > 0) {
                                if (ZipDlManager.DBG)
                                    Log.d("DlManager", "Starting download with range from " + resumePos + " for:\n" + zipFile.getParentFile().getName());
                                builder.header("Range", "bytes=" + resumePos + "-");
                            } else {
                                if (ZipDlManager.DBG)
                                    Log.d("DlManager", "Starting download for:\n" + zipFile.getParentFile().getName());
                                // nothing is set as we want to download full file
                            }

                            Request request = builder.build();
                            Response response = App.get().p4pHttp().getP4PHttpClient().newCall(request).execute();

                            int returnCode = response.code();
                            // The flag is set before throwing; the catch below deletes the partial
                            // zip, so the next URL starts from byte 0.
                            if (returnCode >= 400) {
                                akamaiFailed = true;
                                throw new Exception("Bad HTTP response-" + returnCode + " " + response.message());
                            }

                            ResponseBody body = response.body();
                            in = body.byteStream();
                            int read = in.read(buffer);
                            while (read > 0) {
                                fo.write(buffer, 0, read);
                                // Pauses 5 ms after each chunk; an interrupt only ends that pause.
                                try {
                                    Thread.sleep(5);
                                } catch (Exception ex) {
                                }
                                read = FilesUtil.readStreamToFillBuffer(in, buffer);
                            }
                        } catch (Exception ex) {
                            zipFile.delete();
                            continue;
                        } finally {
                            try {
                                fo.close();
                            } catch (Exception ex) {
                            }
                            try {
                                in.close();
                            } catch (Exception ex) {
                            }
                        }

                        // Names of zip entries that are themselves zips; they are opened after the
                        // outer archive is fully extracted.
                        Vector<String> zipFileNames = new Vector<>(5);
                        ZipFile zf = null;
                        ZipFile innerZip = null;
                        // distinguishes a failure to open the zip from a failure while unpacking it
                        boolean zipOpened = false;
                        try {
                            zf = new ZipFile(zipFile);
                            zipOpened = true;
                            // First pass only records nested zip names; extraction happens in the
                            // second pass.
                            for (Enumeration e = zf.entries(); e.hasMoreElements(); ) {
                                ZipEntry entry = (ZipEntry) e.nextElement();
                                if (!entry.isDirectory()) {
                                    if (entry.getName().endsWith(".zip")) {
                                        zipFileNames.add(entry.getName());
                                    }
                                    long size = entry.getSize();
                                }
                            }
                            Enumeration<? extends ZipEntry> entries = zf.entries();
                            while (entries.hasMoreElements()) {
                                ZipEntry entry = entries.nextElement();
                                if (entry.isDirectory()) {
                                    continue;
                                }
                                // Entries are written relative to pdfDir. Any name whose canonical
                                // path is not strictly under pdfDir, such as "../x", throws, and
                                // the catch below counts it as an unpack failure.
                                File tmp = new File(pdfDir, entry.getName());
                                String canonicalPath = tmp.getCanonicalPath();
                                if (!canonicalPath.startsWith(pdfDir.getCanonicalPath() + File.separator)) {
                                    throw new SecurityException("zt");
                                }
                                File pdf = tmp;
                                File parentDir = pdf.getParentFile();
                                if (!parentDir.exists()) {
                                    parentDir.mkdirs();
                                }
                                FileOutputStream out = new FileOutputStream(pdf);
                                InputStream in2 = zf.getInputStream(entry);

                                int read = in2.read(buffer);
                                while (read > 0) {
                                    out.write(buffer, 0, read);
                                    read = in2.read(buffer);
                                }
                                out.close();
                            }

                            zf.close();

                            // A plain archive is complete here: the outer zip is removed and the
                            // page's own check decides the result.
                            if (zipFileNames.isEmpty()) {
                                zipFile.delete();
                                return pagesMap.getPage(requestedPageNo).verifyAndPreparePage();
                            }

                            Vector<ZipFile> zipFiles = new Vector<>(5);

                            // Nested archives are read from the copies just extracted into pdfDir.
                            for (String zipFileName : zipFileNames) {
                                File zipArchive = new File(pdfDir, zipFileName);
                                innerZip = new ZipFile(zipArchive);
                                zipFiles.add(innerZip);
                                for (Enumeration e = innerZip.entries(); e.hasMoreElements(); ) {
                                    ZipEntry entry = (ZipEntry) e.nextElement();
                                    if (!entry.isDirectory()) {
                                        long size = entry.getSize();
                                    }
                                }
                            }
                            // Same path check as for the outer archive. A nested entry ending in
                            // ".zip" is further unpacked into a sibling directory named with dots
                            // replaced by underscores, so "a.zip" goes to "a_zip".
                            for (ZipFile zipFile1 : zipFiles) {
                                innerZip = zipFile1;
                                entries = innerZip.entries();
                                while (entries.hasMoreElements()) {
                                    ZipEntry entry = entries.nextElement();
                                    if (entry.isDirectory()) {
                                        continue;
                                    }
                                    File tmp = new File(pdfDir, entry.getName());
                                    String canonicalPath = tmp.getCanonicalPath();
                                    if (!canonicalPath.startsWith(pdfDir.getCanonicalPath() + File.separator)) {
                                        throw new SecurityException("zt");
                                    }

                                    File pdf = tmp;
                                    File parentDir = pdf.getParentFile();
                                    if (!parentDir.exists()) {
                                        parentDir.mkdirs();
                                    }
                                    FileOutputStream out = new FileOutputStream(pdf);
                                    InputStream in2 = innerZip.getInputStream(entry);

                                    int read = in2.read(buffer);
                                    while (read > 0) {
                                        out.write(buffer, 0, read);
                                        read = in2.read(buffer);
                                    }
                                    out.close();
                                      
                                    // check if zip file is recursive, only a single level recursive is supported currently
                                    if (pdf.getName().endsWith(".zip")) {
                                        File unzippedDir = new File(pdfDir, pdf.getName().replace('.', '_'));
                                        FilesUtil.zipFileUnpack(pdf, unzippedDir, true);
                                    }
                                }
                                innerZip.close();
                            }
                            // Removes the extracted nested archives once their contents are on
                            // disk.
                            for (String zipFileName : zipFileNames) {
                                new File(pdfDir, zipFileName).delete();
                            }

                        } catch (Throwable t1) {
                            // Deleting the zip means the retry downloads again from scratch
                            // instead of resuming.
                            zipFile.delete();
                            // Re-queues this object with its current order; on the last try the
                            // tracking reason tells whether the archive could not be opened or
                            // failed while unpacking.
                            if (--trialsLeft > 0) {
                                putTask(this);
                            } else {
                                App.get().p4pTracking().trackPageByPageDownloadFail(pdfDir, requestedPageNo,
                                        zipOpened ? "UNZIP FILE" : "OPEN ZIP FILE");
                            }
                            return false;
                        }
                        // The downloaded archive is no longer needed once its contents are on
                        // disk.
                        zipFile.delete();

                        return pagesMap.getPage(requestedPageNo).verifyAndPreparePage();

                    } catch (Throwable t) {
                        // Anything else thrown here, including an Error from the download block,
                        // ends the run with false and without a retry.
                        return false;
                    }
                }
                // Reached only when every URL failed to download; this counts as one try.
                if (--trialsLeft > 0) {
                    putTask(this);
                    return false;
                }
                App.get().p4pTracking().trackPageByPageDownloadFail(pdfDir, requestedPageNo, "DOWNLOAD FAILED");
                return false;
            } catch (Throwable t) {
                return false;
            }
        }

        /**
         * Always reloads the map, verifies every page, and queues a download task for each page
         * that is not ready, using that page's own order. Pages already queued with the same order
         * are not duplicated.
         */
        private
        boolean queuePages() {
            pagesMap = loadPagesMap(pdfDir);
            if (pagesMap == null) return false;
            for (int i = 0; i < pagesMap.getPageCount(); i++) {
                PPDPagesMap.PPDPage ppdPage = pagesMap.getPageAt(i);
                if (!ppdPage.verifyAndPreparePage()) {
                    putTask(new PPDTask(this, ppdPage.getPageNo(), ppdPage.getOrder()));
                }
            }
            return true;
        }


        private PdfPPDService getOuterService() {
            return PdfPPDService.this;
        }

        @Override
        public int compareTo(Object o) {
            return compareToTask((PPDTask) o);
        }

        /**
         * 1231 and 1237 are the values Boolean.hashCode uses. order is left out, which still
         * agrees with equals because tasks that are equal have equal hashes.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterService().hashCode();
            result = prime * result + (isDownloadTask ? 1231 : 1237);
            result = prime * result + ((pdfDir == null) ? 0 : pdfDir.hashCode());
            result = prime * result + requestedPageNo;
            return result;
        }

        /**
         * Includes order, so queue membership in putTask depends on it; requeued retries are the
         * same object and are caught by the identity check.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            PPDTask other = (PPDTask) obj;
            if (!getOuterService().equals(other.getOuterService()))
                return false;
            if (isDownloadTask != other.isDownloadTask)
                return false;
            if (pdfDir == null) {
                if (other.pdfDir != null)
                    return false;
            } else if (!pdfDir.equals(other.pdfDir))
                return false;
            if (requestedPageNo != other.requestedPageNo)
                return false;
            return order == other.order;
        }

        protected File getPdfDir() {
            return pdfDir;
        }

        @Override
        public String toString() {
            return "Task{" +
                    "mIsDownloadTask=" + isDownloadTask +
                    ", mDownloadTrialsLeft=" + trialsLeft +
                    ", mPdfDir=" + pdfDir +
                    ", mPPDUrlTemplate='" + ppdUrlTemplate + '\'' +
                    ", mRequestedPageNo=" + requestedPageNo +
                    ", mOrder=" + order +
                    '}';
        }

        /**
         * Sent only within this package and keyed to the directory name. Page-list tasks omit the
         * page extra, so receivers read -1.
         */
        protected void sendPageBroadcast() {
            Intent i = new Intent(getPpdBroadcastAction(getApplicationContext(), pdfDir));
            i.setPackage(getPackageName());
            if (isDownloadTask) {
                i.putExtra(PPD_PAGE_AVAILABLE_EXTRA, requestedPageNo);
            }
            // Throws when the map is null; runTask catches this and no broadcast is sent.
            i.putExtra(PPD_AVAILABLE_PAGES_EXTRA, pagesMap.getPagesAvailable());
            getApplicationContext().sendBroadcast(i);
        }
    }

    /**
     * Called on the thread that delivers the receiver's broadcasts, once per finished task of the
     * watched directory.
     */
    public interface PPDListener {
        void ppdPagePdfReady(int pageNo, int pageOrder, boolean[] pagesAvailable);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Forwards each directory broadcast to its listener and unregisters itself if the listener
     * throws.
     */
    public static class PPDBroadcastReceiver extends BroadcastReceiver {
        PPDListener listener;

        public PPDBroadcastReceiver(PPDListener l) {
            listener = l;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to -1 when the extra is absent, as for page-list tasks.
            int page = intent.getIntExtra(PdfPPDService.PPD_PAGE_AVAILABLE_EXTRA, -1);

            // Example: an extra of 5 calls the listener with page 5 and pageOrder 4; a missing
            // extra gives -1 and -2.
            page--;
            boolean[] pagesAvailable = intent.getBooleanArrayExtra(PdfPPDService.PPD_AVAILABLE_PAGES_EXTRA);
            if (listener != null) {
                try {
                    listener.ppdPagePdfReady(page + 1, page, pagesAvailable);
                } catch (Throwable t) {
                    // Stops later deliveries after the first listener failure.
                    context.unregisterReceiver(this);
                }
            }
        }
    }

    /**
     * Adapts a zip download's completion into a page-list request for the same directory.
     */
    public static class PPDPartsDownload implements ZipDownloadCompletedListener {
        private File mPdfDir;
        private String mPPDUrlTemplate;
        private String mPPDAkamaiUrlTemplate;
        private boolean mIsOpened;
        private boolean mSecureDownload;

        public PPDPartsDownload(File pdfDir, String ppdAkamaiUrlTemplate, String ppdUrlTemplate, boolean secureDownload, boolean isOpened) {
            mPdfDir = pdfDir;
            mPPDUrlTemplate = ppdUrlTemplate;
            mPPDAkamaiUrlTemplate = ppdAkamaiUrlTemplate;
            mIsOpened = isOpened;
            mSecureDownload = secureDownload;
        }

        @Override
        public void onZipDownloadCompleted(ZipDownload zipDownload) {
            // Only this status starts page processing; any other completion status is ignored.
            if (zipDownload.getZipDir().getStatus() == 3) {
                PdfPPDService.requestVerifyAndDownloadPagePdfs(App.get(), mPdfDir, mPPDAkamaiUrlTemplate, mPPDUrlTemplate, mSecureDownload, mIsOpened);
            }
        }
    }


}
