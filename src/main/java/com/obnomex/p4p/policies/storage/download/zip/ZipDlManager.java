/*
 * Manages a process-wide singleton that tracks zip directories under one base download directory
 * and downloads them one at a time from a queue whose head is the entry being started. init or
 * initWithPrimaryStorage must run before get returns anything. The queue is built lazily by
 * notInitialized, which each lookup and purge calls first and which rescans the disk until it
 * succeeds. getZipDir resolves a name against the current download, the queue and the disk, in
 * that order. addToQueue appends entries, and onDownloadFinished removes the finished one and
 * starts the next head that accepts. The instance monitor guards the queue and the current
 * download.
 */
package com.obnomex.p4p.policies.storage.download.zip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.AvTemplateModel;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.p4p.policies.storage.P4PStorageManager;
import com.obnomex.util.FilesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZipDlManager {

    /**
     * 5 per-mille of the 1000 steps in MAX_DOWNLOAD_PROGRESS is the 0.5% noted.
     */
    public static final long HTTP_DL_PROMILS_TO_UPDATE_PROGRES = 5; // 0.5%
    public static final long HTTP_DL_PROGRESS_UPDATE_INTERVAL = 333;

    public static final long HTTP_READ_LOOP_SLEEP_MS = 5;
    public static final int HTTP_TIMEOUT_MS = 1000 * 15; // 15 seconds
    public static final int HTTP_READ_BUFFER_SIZE = 128 * 1024;

    public static final int MAX_DOWNLOAD_PROGRESS = 1000;
    /**
     * Equals one read buffer, 128 * 1024 = 131072 bytes.
     */
    public static final int MIN_RETRY_DOWNLOADED_SIZE_BYTES = HTTP_READ_BUFFER_SIZE;
    public static final int MAX_RETRY_DOWNLOAD_WITH_ZERO_PROGRESS = 3;
    /**
     * 1000 * 60 * 2 = 120000 ms, two minutes.
     */
    public static final int MAX_WAIT_FOR_CONNECTION_ON_RETRY_MILLIS = 1000 * 60 * 2;

    public static final String ROOT_DIR = ".zips";

    public static final int ZIP_SIZE_UNKNOWN = 0;

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount and every other state give false.
     */
    static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        if( state.equals( Environment.MEDIA_MOUNTED ) ) { return true; }
        return false;
    }

    public static boolean DBG;
    public static final String DBG_TAG = "DlManager";

    /**
     * Returns whatever FilesUtil.deleteDirSize reports for the removed tree, and purge passes that
     * value on.
     */
    public static long deleteDir( final File file ) {
        return FilesUtil.deleteDirSize( file );
    }

    /**
     * A single worker thread, so tasks handed out through getTaskExecutor run one at a time in
     * submission order.
     */
    static ExecutorService executor = Executors.newSingleThreadExecutor();

    private static ZipDlManager smInstance = null;
    /**
     * Null until init or initWithPrimaryStorage has run.
     */
    public static ZipDlManager get() { return smInstance; }
    public static Executor getTaskExecutor() { return executor; }

    public static void init( final Context context, final File baseDir ) {
        if( context == null )
            throw new IllegalArgumentException( "DlManager.init(...): context MAY NOT be null" );
        if( baseDir == null )
            throw new IllegalArgumentException( "DlManager.init(...): baseDir MAY NOT be null" );

        if( DBG )
            Log.i( DBG_TAG, "init(...)" );

        // A previous manager is shut down and released first; smInstance is assigned the
        // replacement only after it is fully set up.
        if( smInstance != null ) {
            if( DBG )
                Log.i( DBG_TAG, "clear old instance" );
            smInstance.shutDown();
            smInstance = null;
            System.gc();
        }
        ZipDlManager manager = new ZipDlManager();
        manager.mContext = context;
        manager.mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        manager.mBaseDir = baseDir;
        // test once at the start:
        if( manager.notInitialized() ) {
            if( DBG ) Log.e( DBG_TAG, "Failed to initialize at start, will try later" );
        }
        // The manager is published even when that first scan fails; each later getZipDir and
        // purgeZipDir call retries the scan through notInitialized.
        smInstance = manager;
    }

    @SuppressWarnings( "deprecation" )
    public static void initWithPrimaryStorage(Context context, P4PStorageManager.Storage storage) {
        // Without accessible storage an InactiveZipDlManager is installed with no base directory;
        // its overrides of getZipDir, getAllZipDirs and stopAllTasks do not read one.
        if (storage == null || !storage.isAccessible()) {
            if (DBG)
                Log.i(DBG_TAG, "initWithPrimaryStorage( no accessible primary storage )");

            if (smInstance != null) {
                if (DBG)
                    Log.i(DBG_TAG, "clear old instance");
                smInstance.shutDown();
                smInstance = null;
                System.gc();
            }
            ZipDlManager manager = new InactiveZipDlManager();
            manager.mContext = context;
            manager.mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            smInstance = manager;
        } else {
            // Otherwise the base directory comes from the app's storage policy for the storage
            // root, and init replaces any current instance.
            ZipDlManager.init( context, App.get().getStoragePolicy().getBaseDownloadsDir( storage.getRootDir() ) );
        }
    }

    /**
     * Idle means no current download, and having no manager at all also counts as idle. The lock
     * is the manager instance, the same monitor its own methods use.
     */
    public static boolean isIdle() {
        if( smInstance == null )
            return true;

        synchronized( smInstance ) {
            return smInstance.mCurrDownload == null;
        }
    }

    private Context mContext;
    private ConnectivityManager mConnectivityManager;
    private File mBaseDir;
    /**
     * Built by notInitialized; stays null until that scan succeeds and is reset to null when it
     * fails.
     */
    private LinkedList<ZipDir> mDownloadQueue;
    /**
     * The entry recorded through setCurrDownload; null when there is none.
     */
    private ZipDir mCurrDownload = null;

    /**
     * Requires an active network that is both available and connected; having no active network
     * gives false.
     */
    boolean isNetworkAvailable() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();

        return info != null && info.isAvailable() && info.isConnected();
    }

    public void shutDown() {
    }

    /**
     * Returns false at once when the queue exists and the base directory is on disk, which is the
     * path taken after the first success. Otherwise it creates the directory if needed and
     * rebuilds the queue from the subdirectories found there.
     */
    private boolean notInitialized() {
        synchronized( this ) {
            if( mDownloadQueue != null && mBaseDir.exists() )
                return false;

            mDownloadQueue = new LinkedList<ZipDir>();
            if( !mBaseDir.exists() )
                mBaseDir.mkdirs();
            try {
                File[] files = mBaseDir.listFiles();
                for( int i = 0; i < files.length; i++ ) {
                    File entry = files[ i ];
                    if( AvTemplateModel.isAvTemplateDir( entry ) )
                        continue; // ignore template dirs
                    if( entry.isDirectory() ) {
                        try {
                            ZipDir zipDir = new ZipDir( this, entry );
                            // Only directories whose status reads 2 are queued. Others stay on
                            // disk untouched, while any that fail to load are deleted.
                            if( zipDir.getStatus() == 2 ) {
                                mDownloadQueue.add( zipDir );
                            }
                        } catch( Exception ex ) {
                            // invalid dir or zip
                            deleteDir( entry );
                        }
                    }
                }
                // Sorts ascending by timestamp, so the smallest timestamp becomes the head and is
                // started first. Only the sign of the difference is used.
                Collections.sort( mDownloadQueue, new Comparator() {
                    int compareByTimestamp( ZipDir pA, ZipDir pB ) {
                        if( pA.getTimestamp() - pB.getTimestamp() < 0 )
                            return -1;
                        if( pA.getTimestamp() - pB.getTimestamp() > 0 )
                            return 1;
                        return 0;
                    }

                    @Override
                    public int compare( Object pL, Object pR ) {
                        return compareByTimestamp( (ZipDir) pL, (ZipDir) pR );
                    }
                } );
                if( mDownloadQueue.size() > 0 )
                    mDownloadQueue.getFirst().download( true ).startDownload();

                return false;
            } catch( Exception ex ) {
                mDownloadQueue = null;
                return true;
            }
        }

    }

    /**
     * Returns -1 without touching anything when external storage is not mounted; otherwise it
     * deletes baseDir/.zips and returns the deleteDir result.
     */
    public static long purge( final File baseDir ) {
        if( !isStorageMounted() )
            return -1;

        final File rootDir = new File( baseDir, ROOT_DIR );

        return deleteDir( rootDir );
    }

    /**
     * Linear scan by name where the first match wins; it requires a built queue, since it
     * dereferences mDownloadQueue.
     */
    private ZipDir queueGet( final String dirName ) {
        synchronized( this ) {
            for( ZipDir zipDir : mDownloadQueue ) {
                if( zipDir.getName().equals( dirName ) )
                    return zipDir;
            }
            return null;
        }
    }

    /**
     * Removes the finished entry and clears the current download if it was that entry. It then
     * asks each head in turn to start, dropping any that refuse, until one starts or the queue is
     * empty. Example: [A, B, C] after A finishes becomes [B, C]; if B refuses it becomes [C] and C
     * is started.
     */
    void onDownloadFinished( final ZipDownload task ) {
        synchronized( this ) {
            mDownloadQueue.remove( task.getZipDir() );
            if( mCurrDownload == task.getZipDir() )
                mCurrDownload = null;

            boolean taskStarted = false;
            while( mDownloadQueue.size() > 0 && !taskStarted ) {
                taskStarted = mDownloadQueue.getFirst().download( true ).startDownload();
                if( !taskStarted )
                    mDownloadQueue.pollFirst();
            }
        }
    }

    int addToQueue( final ZipDir download ) {
        synchronized( this ) {
            // drop a head entry that is neither downloading (1) nor in state 3
            if( mDownloadQueue.size() > 0 && mDownloadQueue.getFirst().getStatus() != 1 && mDownloadQueue.getFirst().getStatus() != 3 ) {
                mDownloadQueue.removeFirst();
                if( !mDownloadQueue.isEmpty() )
                    mDownloadQueue.getFirst().download( true ).startDownload();
            }

            // Returns the entry's position: an entry already queued keeps its index, and a new one
            // is appended at the old size. Example: with [X, Y] queued, a new Z goes to index 2,
            // while asking again for Y returns 1.
            int index = mDownloadQueue.size();
            if( index > 0 && mDownloadQueue.contains( download ) )
                index = mDownloadQueue.indexOf( download );
            else
                mDownloadQueue.add( download );

            return index;
        }
    }

    /**
     * Unlike the startup scan, this wraps every subdirectory regardless of status and without the
     * template-directory check. A listing failure returns whatever was collected so far, possibly
     * an empty list.
     */
    public List<ZipDir> getAllZipDirs() {
        List<ZipDir> out = new ArrayList<>();

        try {
            File[] files = mBaseDir.listFiles();
            for( int i = 0; i < files.length; i++ ) {
                File entry = files[ i ];
                if( entry.isDirectory() ) {
                    try {
                        ZipDir zipDir = new ZipDir( this, entry );
                        out.add( zipDir );
                    } catch( Exception ex ) {
                        // invalid dir or zip
                        deleteDir( entry );
                    }
                }
            }
        } catch( Throwable t ) { }

        return out;
    }

    public File getBaseDir() { return mBaseDir; }

    /**
     * Copies the queue under the lock, so the caller gets a snapshot it can iterate while the
     * queue changes.
     */
    public List<IssueDir> getQueue() {
        synchronized( this ) {
            List<IssueDir> list = new ArrayList<IssueDir>();
            for( int i = 0; i < mDownloadQueue.size(); i++ ) {
                list.add( mDownloadQueue.get( i ) );
            }
            return list;
        }
    }

    /**
     * Resolves dirName against the current download, then a queued entry, then an existing
     * directory, then a new directory. An IllegalStateException while loading an existing
     * directory returns null and keeps it on disk; any other failure deletes it so a fresh one is
     * created below.
     */
    public ZipDir getZipDir( String dirName, String urlEnc, String md5, long iLength ) {
        if( notInitialized() )
            return null;

        if( mCurrDownload != null && mCurrDownload.getName().equals( dirName ) )
            return mCurrDownload;

        ZipDir zipDir = queueGet( dirName );
        if( zipDir != null )
            return zipDir;

        File zipDirFile = new File( mBaseDir, dirName );
        if( zipDirFile.exists() ) {
            try {
                return new ZipDir( this, zipDirFile, urlEnc, md5, iLength );
            } catch( IllegalStateException ex ) {
                return null;
            } catch( Exception ex ) {
                // unusable dir: delete it and create a new one below
                deleteDir( zipDirFile );
            }
        }
        try {
            return new ZipDir( this, mBaseDir, dirName, urlEnc, md5, iLength );
        } catch( Exception ex2 ) {
            return null;
        }
    }

    /**
     * Same lookup as the other getZipDir, with the URL given as segments instead of one encoded
     * string.
     */
    public ZipDir getZipDir( String dirName, String[] urlSegments, String md5, long iLength ) {
        if( notInitialized() )
            return null;

        if( mCurrDownload != null && mCurrDownload.getName().equals( dirName ) )
            return mCurrDownload;

        ZipDir zipDir = queueGet( dirName );
        if( zipDir != null )
            return zipDir;

        File zipDirFile = new File( mBaseDir, dirName );
        if( zipDirFile.exists() ) {
            try {
                return new ZipDir( this, zipDirFile, urlSegments, md5, iLength );
            } catch( IllegalStateException ex ) {
                return null;
            } catch( Exception ex ) {
                // unusable dir: delete it and create a new one below
                deleteDir( zipDirFile );
            }
        }
        try {
            return new ZipDir( this, mBaseDir, dirName, urlSegments, md5, iLength );
        } catch( Exception ex2 ) {
            return null;
        }
    }

    /**
     * The current download is cleared before its purge, so getZipDir's first check no longer
     * matches it. A queued entry purges itself; otherwise only a directory on disk is deleted, and
     * a name with none does nothing.
     */
    public void purgeZipDir( String dirName ) {
        if( notInitialized() )
            return;

        if( mCurrDownload != null && mCurrDownload.getName().equals( dirName ) ) {
            ZipDir download = mCurrDownload;
            mCurrDownload = null;
            download.purge();
            return;
        }

        ZipDir zipDir = queueGet( dirName );
        if( zipDir != null ) {
            zipDir.purge();
            return;
        }

        File zipDirFile = new File( mBaseDir, dirName );
        if( zipDirFile.exists() )
            deleteDir( zipDirFile );
    }

    /**
     * The previous entry's task is stopped before the replacement is recorded.
     */
    public void setCurrDownload( final ZipDir zipDir ) {
        synchronized( this ) {
            if( mCurrDownload != null ) {
                mCurrDownload.download( false ).stop();
            }
            mCurrDownload = zipDir;
        }
    }

    /**
     * Stops the current task, then drains the queue, polling each entry and stopping its task if
     * it has one, so the queue ends empty. A Throwable from any stop sets problem, which the next
     * pass only clears, so one failing task does not halt the draining.
     */
    public void stopAllTasks() {
        synchronized( this ) {
            boolean problem = false;
            if( mCurrDownload != null ) {
                try {
                    mCurrDownload.getDownloadTask().stop();
                } catch( Throwable throwable ) {
                    problem = true;
                }
            }
            for( ;; ) {
                if( problem ) {
                    problem = false;
                    continue;
                }
                if( mDownloadQueue.isEmpty() )
                    break;
                try {
                    ZipDir zipDir = mDownloadQueue.pollFirst();
                    if( zipDir.getDownloadTask() != null )
                        zipDir.getDownloadTask().stop();
                } catch( Throwable throwable ) {
                    problem = true;
                }
            }
        }
    }

}
