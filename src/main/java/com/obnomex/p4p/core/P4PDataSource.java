/*
 * Keeps one remote data set available to the app through a pair of rotating raw cache files and an
 * optional optimized cache file, filling a caller-supplied DataSourceObject either from disk or
 * from the server. A server load hands the object to the HTTP request as its response processor,
 * and CopyingInputStream copies every parsed byte into the cache file that is not current. On
 * success that file is stamped with the expected date, and setupFilesAndDates swaps it in as
 * current. Cache loads try the optimized file first and fall back to the current raw file. The
 * shared mStatus refuses a new load while LOADING, and loads run on an executor or asynchronously
 * announce completion with evP4PDataSourceLoaded.
 */
package com.obnomex.p4p.core;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.util.FilesUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;

/**
 * T is the concrete data object type; the source is also an event receiver so that it learns when
 * its asynchronous request finishes.
 */
public class P4PDataSource<T extends P4PDataSource.DataSourceObject> implements EvReceiver {

    public static final String TAG = "P4PLib2";

    /**
     * LOADING is set when either load starts, the LOADED_ and FAILED_ values record the outcome,
     * and UNKNOWN is the initial state and is also set when cache work begins.
     */
    public static enum STATUS {
        UNKNOWN,
        LOADING, LOADED_SERVER, LOADED_CACHE,
        FAILED_SERVER, FAILED_CACHE
    }

    /**
     * Written only by dumpOptimizedCache and read first by cache loads; unlike the raw files it
     * does not rotate.
     */
    protected File mOptimizedCacheFile;
    /**
     * Raw cache files that take turns; the one with the later modification time is the current
     * cache.
     */
    protected File mCacheFile0, mCacheFile1;
    /**
     * After setupFilesAndDates both fields point at one of mCacheFile0 and mCacheFile1, never at
     * the same one.
     */
    protected File mCurrDataCacheFile;
    protected File mNewDataCacheFile;

    /**
     * A value of 0 means no usable cache, as checked by isCacheAvailable.
     */
    protected Date mCacheLastModified;
    /**
     * Date the server data is expected to carry, kept in whole seconds.
     */
    protected Date mCurrLastModified;

    /**
     * Volatile because executor runnables write it while other threads read it through getStatus.
     */
    protected volatile STATUS mStatus = STATUS.UNKNOWN;
    /**
     * The builder is reused for every server load; mCurrLoadRequest holds the latest built
     * request, which uiEvent matches by identity.
     */
    protected P4PHttp.RequestBuilder mCurrLoadRequestBuilder;
    protected P4PHttp.Request mCurrLoadRequest;
    /**
     * Taken from the object passed to a load and used by the no-argument overloads and getByClass;
     * null until the first load.
     */
    protected Class mObjectClass;
    protected int mCacheLoadTrials = 0, mServerLoadTrials = 0;
    protected T mData;
    protected String mKey;

    //----------------------------------------------------

    public P4PDataSource(String pKey, String pURL, Date pLastModified) {
        // Wraps the URL in a GET request builder from the app's P4PHttp.
        this(pKey, App.get().p4pHttp().p4pGET(pURL), pLastModified);
    }

    public P4PDataSource(String pKey, P4PHttp.RequestBuilder pRequestBuilder, Date pLastModified) {
        mKey = pKey;
        mCurrLoadRequestBuilder = pRequestBuilder;
        // Drops the milliseconds, e.g. 1700000000123 becomes 1700000000000, so the stamp written
        // by newDataLoaded and the value compared in isUpToDate are whole seconds.
        long timeSec = (pLastModified.getTime() / 1000);
        mCurrLastModified = new Date(timeSec * 1000);

        File homeDir = App.get().getStoragePolicy().getBaseCacheDir();
        // File names derive only from the key, so two sources with the same key share their files.
        mOptimizedCacheFile = new File(homeDir, (pKey + "-opt-0"));
        mCacheFile0 = new File(homeDir, (pKey + "-0"));
        mCacheFile1 = new File(homeDir, (pKey + "-1"));

        // mNewDataCacheFile is still null here, so the equal-dates branch cannot run and the newer
        // existing file becomes current.
        setupFilesAndDates();
    }

    //----------------------------------------------------

    public static <T> P4PDataSource getByClass(List<P4PDataSource> pList, Class<T> pClass) {
        // Linear search where the first match wins; sources that have never loaded have a null
        // class and are skipped, and null is returned when nothing matches.
        for (int i = 0; i < pList.size(); ++i) {
            P4PDataSource c = pList.get(i);
            if (c.mObjectClass != null && c.mObjectClass.equals(pClass)) {
                return c;
            }
        }
        return null;
    }

    //----------------------------------------------------

    private void newDataLoaded(boolean pSuccess) {
        // On success the freshly written file gets the expected date and is re-ranked; e.g. with a
        // new stamp of 1700000000000 against an older other file, setupFilesAndDates makes it
        // current.
        if (pSuccess) {
            FilesUtil.setLastModified(mNewDataCacheFile, mCurrLastModified.getTime());
            setupFilesAndDates();
            mStatus = STATUS.LOADED_SERVER;

        } else {
            // A stamp of 0 makes the partly written file rank as oldest the next time files are
            // ranked.
            FilesUtil.setLastModified(mNewDataCacheFile, 0);
            mStatus = STATUS.FAILED_SERVER;
        }
    }

    //----------------------------------------------------

    private InputStream openCurrentDataCacheInputStream() throws FileNotFoundException, UnsupportedEncodingException {
        // Returns null when no current file exists yet.
        if (mCurrDataCacheFile != null && mCurrDataCacheFile.exists()) {
            // Every stream opener uses the same app constant as US-ASCII bytes, so files written
            // here must be read back with that same constant.
            byte[] password = App.get().getAppConsts().CACHE_PASSWORD().getBytes("US-ASCII");
            InputStream s = FilesUtil.openXorFileInputStream(mCurrDataCacheFile, password);
            return s;

        } else {
            return null;
        }
    }

    private OutputStream openNewDataCacheOutputStream() throws IOException {
        // No existence check here, because this file is a write target.
        if (mNewDataCacheFile == null) {
            return null;

        } else {
            byte[] password = App.get().getAppConsts().CACHE_PASSWORD().getBytes("US-ASCII");
            OutputStream s = FilesUtil.openXorFileOutputStream(mNewDataCacheFile, password);
            return s;
        }
    }

    /**
     * Returns null when no optimized file has been written.
     */
    private InputStream openOptimizedCacheInputStream() throws FileNotFoundException, UnsupportedEncodingException {
        if (mOptimizedCacheFile != null && mOptimizedCacheFile.exists()) {
            byte[] password = App.get().getAppConsts().CACHE_PASSWORD().getBytes("US-ASCII");
            InputStream s = FilesUtil.openXorFileInputStream(mOptimizedCacheFile, password);
            return s;

        } else {
            return null;
        }
    }

    /**
     * Only a null file yields null.
     */
    private OutputStream openOptimizedCacheOutputStream() throws IOException {
        if (mOptimizedCacheFile == null) {
            return null;

        } else {
            byte[] password = App.get().getAppConsts().CACHE_PASSWORD().getBytes("US-ASCII");
            OutputStream s = FilesUtil.openXorFileOutputStream(mOptimizedCacheFile, password);
            return s;
        }
    }

    //----------------------------------------------------

    /**
     * Picks the more recently modified of the two cache files as the
     * current cache and the other one as the target for new data.
     * If both have the same date and a new data file is set, the new
     * data file becomes current and the other file is reset.
     */
    private void setupFilesAndDates() {
        // A missing file keeps a stamp of 0 and so ranks as oldest.
        long l0 = 0, l1 = 0;
        if (mCacheFile0.exists()) {
            l0 = FilesUtil.getLastModified(mCacheFile0);
        }
        if (mCacheFile1.exists()) {
            l1 = FilesUtil.getLastModified(mCacheFile1);
        }

        // A tie after a download means the new file holds the latest data; e.g. with both stamps
        // at 1700000000000 and mCacheFile1 as the new file, mCacheFile1 becomes current and
        // mCacheFile0 is reset to 0.
        if (l0 == l1 && mNewDataCacheFile != null) {
            mCacheLastModified = new Date(l0);
            mCurrDataCacheFile = mNewDataCacheFile;
            mNewDataCacheFile = (mCurrDataCacheFile == mCacheFile0) ? mCacheFile1 : mCacheFile0;
            FilesUtil.setLastModified(mNewDataCacheFile, 0);

        } else if (l0 > l1) {
            // File 0 is newer, e.g. l0=5000 and l1=0.
            mCacheLastModified = new Date(l0);
            mCurrDataCacheFile = mCacheFile0;
            mNewDataCacheFile = mCacheFile1;

        } else {
            // Ties with no known new file also land here, e.g. both files missing at construction
            // gives 0 and 0, so file 1 is current with date 0 and isCacheAvailable returns false.
            mCacheLastModified = new Date(l1);
            mCurrDataCacheFile = mCacheFile1;
            mNewDataCacheFile = mCacheFile0;
        }
    }

    //----------------------------------------------------

    public void dumpOptimizedCache(ScheduledExecutorService executor) {

        // Writes mData's state into the optimized file, ignoring every error; the default
        // writeStateToCacheStream writes nothing, which leaves a file that cache loads skip when
        // its length is 0.
        Runnable dumpR = new Runnable() {
            @Override
            public void run() {
                OutputStream s = null;
                try {
                    s = openOptimizedCacheOutputStream();
                    mData.writeStateToCacheStream(s);
                } catch (Throwable t) {}
                try { s.flush(); s.close(); } catch (Throwable t) {}
            }
        };

        // With no executor the dump runs on the caller's thread.
        if (executor == null) {
            dumpR.run();
        } else {
            executor.execute(dumpR);
        }
    }

    //----------------------------------------------------

    public int getCacheLoadTrials() { return mCacheLoadTrials; }

    /**
     * Returns date 0 when no cache has been written.
     */
    public Date getCachedDate() {
        return mCacheLastModified;
    }

    public T getData() { return mData; };

    public Class getDataObjectClass() {
        return mObjectClass;
    }

    public String getKey() {
        return mKey;
    }

    public int getServerLoadTrials() { return mServerLoadTrials; }

    public STATUS getStatus() {
        return mStatus;
    }

    //----------------------------------------------------

    public boolean isCacheAvailable() { return mCacheLastModified != null && mCacheLastModified.getTime() > 0; }

    /**
     * E.g. a cache stamped 1700000000000 against an expected 1700000000000 is up to date, and a
     * cache stamped 0 is not unless the expected date is also 0.
     */
    public boolean isUpToDate() {
        boolean o = ( mCacheLastModified.getTime() >= mCurrLastModified.getTime() );
        return o;
    }

    //----------------------------------------------------

    public boolean loadFromCache(final Executor loadInThisThread) {
        // Creates a fresh object from the recorded class through its no-argument constructor; if
        // that fails, dp stays null and the overload returns false.
        T dp = null;
        try {
            dp = (T) mObjectClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean ok = loadFromCache(dp, loadInThisThread);
        return ok;
    }

    public boolean loadFromCache(final T pDataObject, final Executor loadInThisThread) {
        // Refuses while another load is LOADING or when there is no object, in which case the
        // trial counter is left unchanged.
        if (mStatus != STATUS.LOADING && pDataObject != null) {
            mStatus = STATUS.LOADING;
            mObjectClass = pDataObject.getClass();
            ++mCacheLoadTrials;

            try {
                mData = pDataObject;
                // The flag is set before the work runs, so it holds even if the load then fails.
                mData.mIsLoadedFromCache = true;

                Runnable loadFromCacheR = new Runnable() {

                    @Override
                    public void run() {
                        // The status goes from LOADING to UNKNOWN, and the stages below then set
                        // the outcome.
                        mStatus = STATUS.UNKNOWN;

                        InputStream s1 = null, s2 = null;
                        try {
                            // File.length() is 0 for a missing file, so missing and empty files
                            // both skip straight to the fallback with status UNKNOWN.
                            if (mOptimizedCacheFile == null || mOptimizedCacheFile.length() <= 0) {
                                s1 = null;

                            } else {
                                s1 = openOptimizedCacheInputStream();
                                // The default readStateFromCacheStream throws, so objects that do
                                // not override it always fall back to the raw cache.
                                mData.readStateFromCacheStream(mOptimizedCacheFile.length(), s1);
                                mStatus = STATUS.LOADED_CACHE;
                            }

                        } catch (Throwable t) {
                            mStatus = STATUS.FAILED_CACHE;
                        }
                        // Closes the stream, ignoring errors, including when s1 is null.
                        try { s1.close(); } catch (Throwable t) {}

                        // fall back to the original cache data when the optimized cache was not usable
                        if (mStatus != STATUS.LOADED_CACHE) {
                            try {
                                s2 = openCurrentDataCacheInputStream();
                                // The raw cache holds the bytes copied from the server, so it is
                                // parsed by the same method as a server response.
                                mData.loadStateFromOriginalStream(mCurrDataCacheFile.length(), s2);
                                mStatus = STATUS.LOADED_CACHE;
                                // Copies the outcome onto the data object.
                                mData.mStatus = mStatus;

                            } catch (Throwable t) {
                                mStatus = STATUS.FAILED_CACHE;
                                // A stamp of 0 makes the file that failed to parse rank as oldest
                                // the next time files are ranked.
                                FilesUtil.setLastModified(mCurrDataCacheFile, 0);
                            }
                            try { s2.close(); } catch (Throwable t) {}
                        }

                        // The event is posted only for executor runs; a synchronous caller reads
                        // the outcome from getStatus after the call returns.
                        if (loadInThisThread != null) {
                            EV.post("evP4PDataSourceLoaded", P4PDataSource.this);
                        }
                    }
                };

                if (loadInThisThread == null) {
                    loadFromCacheR.run();
                } else {
                    loadInThisThread.execute(loadFromCacheR);
                }

            } catch (final Throwable t) {
                t.printStackTrace();
            }

        } else {
            return false;
        }

        // True means the load was started, not that it succeeded.
        return true;
    }

    //----------------------------------------------------

    public boolean loadFromServer(boolean pAsync) {
        // Same class-based construction as loadFromCache; a failed construction makes the overload
        // return false.
        T dp = null;
        try {
            dp = (T) mObjectClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean ok = loadFromServer(dp, pAsync);
        return ok;
    }

    public boolean loadFromServer(final T pDataObject, boolean pAsync) {
        // Refuses while a load is running or when there is no object, leaving the counter
        // unchanged.
        if (mStatus == STATUS.LOADING || pDataObject == null) return false;

        mStatus = STATUS.LOADING;
        mObjectClass = pDataObject.getClass();
        ++mServerLoadTrials;

        try {
            mData = pDataObject;
            mData.mLoadingFromServerStartTime = System.currentTimeMillis();
            mData.mIsLoadedFromCache = false;
            mData.mKey = mKey;

            // The provider opens the non-current cache file only when the response arrives, so the
            // download never overwrites the file that cache loads read.
            mData.setOutputProvider(new OutputStreamProvider() {
                @Override
                public OutputStream openOutputStream() throws IOException {
                    OutputStream s = openNewDataCacheOutputStream();
                    return s;
                }
            });

            // mData becomes the response processor, and the built request is kept for the identity
            // check in uiEvent.
            P4PHttp.Request r = mCurrLoadRequest = mCurrLoadRequestBuilder.processResponseWith(mData).build();

            if (pAsync) {
                // Registration comes before execAsync so that the completion event reaches
                // uiEvent.
                EV.register("P4PHttp_asyncReqDone", this);
                mCurrLoadRequest.execAsync();

            } else {
                // Runs on the caller's thread; on failure mData is dropped.
                P4PHttp.Response o = r.execSync();
                boolean ok = o.success();
                newDataLoaded(ok);

                if (ok) {
                    mData.mStatus = mStatus;
                } else {
                    mData = null;
                }
            }

        } catch (final Throwable t) {
            // An exception while building or running the request ends as FAILED_SERVER, and the
            // new file is stamped 0.
            t.printStackTrace();
            newDataLoaded(false);
        }

        // Also returns true after a caught exception; the outcome is in getStatus.
        return true;
    }

    //----------------------------------------------------

    @Override
    public String toString() {
        // E.g. "P4PDataSource{ key=k class=Foo-LOADED_SERVER--UpToDate}".
        StringBuilder sb = new StringBuilder()
                .append("P4PDataSource{ key=").append(mKey).append(" class=")
                .append(mObjectClass == null ? "null" : mObjectClass.getSimpleName()).append("-")
                .append(getStatus().name()).append("-").append(isUpToDate()? "-UpToDate" : "Old")
                .append('}');

        return sb.toString();
    }

    //----------------------------------------------------

    public static abstract class DataSourceObject implements P4PHttp.ResponseProcessor {

        protected String mKey;
        protected STATUS mStatus;
        protected boolean mIsLoadedFromCache = false;
        protected long mLoadingFromServerStartTime = 0;
        /**
         * The provider is set by loadFromServer, and outputStream holds the stream opened for the
         * current response.
         */
        OutputStreamProvider outputProvider;
        OutputStream outputStream;

        void setOutputProvider(OutputStreamProvider p) {
            outputProvider = p;
        }

        public STATUS getStatus() { return mStatus; }
        public boolean isLoadedFromCache() { return mIsLoadedFromCache; }

        /**
         * Subclasses parse either a server body or a raw cache file with this method, so both must
         * use the same format.
         */
        public abstract void loadStateFromOriginalStream(long streamBytes,
                                                         InputStream pCacheStream)
                throws IOException, ParseException, JSONException ;

        /**
         * Throws by default, so the optimized cache is opt-in, paired with an override of
         * writeStateToCacheStream.
         */
        public void readStateFromCacheStream(long length, InputStream pCacheStream) throws Exception { throw new Exception(); }

        @Override
        public final P4PHttp.Response processResponse(P4PHttp.Response pResponse) {
            try {

                long streamBytes = pResponse.mOkResponse.body().contentLength();
                InputStream originalStream = pResponse.mOkResponse.body().byteStream();

                if (outputProvider != null) {
                    outputStream = outputProvider.openOutputStream();
                }

                // copy the downloaded data into the cache while it is parsed
                if (outputStream != null) {
                    // Every byte the parser reads is also written to the cache file.
                    originalStream = new CopyingInputStream(originalStream, outputStream);
                }

                loadStateFromOriginalStream(streamBytes, originalStream);

            } catch (Throwable t) {
                // Errors are recorded on the response instead of being thrown.
                pResponse.setProcessingError(t);

            } finally {
                // The body is closed whether parsing succeeded or failed.
                pResponse.mOkResponse.body().close();
            }

            // CopyingInputStream may already have closed this stream at end of input; errors from
            // the second close are ignored.
            if (outputStream != null) { try { outputStream.close(); } catch (Throwable t2) {} }

            return pResponse;
        }

        /**
         * No-op by default, so dumpOptimizedCache writes nothing unless a subclass overrides it.
         */
        public void writeStateToCacheStream(OutputStream pOutputStream) throws IOException {}
    }

    //----------------------------------------------------

    @Override
    public boolean uiEvent(String pEvName, Object pObject) {
        // Only the event object identical to the current request is handled, whatever the event
        // name.
        if (pObject != null && pObject == mCurrLoadRequest) {
            P4PHttp.Response o = mCurrLoadRequest.getLastResponse();
            boolean ok = o.success();
            newDataLoaded(ok);

            if (ok) {
                mData.mStatus = mStatus;
            } else {
                mData = null;
            }

            // Posted after mStatus and mData are final for this response.
            EV.post("evP4PDataSourceLoaded", this);
            return false;
        }

        return true;
    }

    //----------------------------------------------------

    /**
     * Buffered stream that writes every byte read into the sink stream.
     */
    private static class CopyingInputStream extends BufferedInputStream {

        /**
         * Set to null after end of input so that later reads write nothing.
         */
        protected OutputStream sink;

        CopyingInputStream(final InputStream original, OutputStream copy) {
            // Buffers 16 * 1024 = 16384 bytes of the source.
            super(original, 16 * 1024);
            sink = copy;
        }

        @Override
        public void close() throws IOException {
            // Closes the source first, then flushes and closes the sink.
            super.close();
            sink.flush();
            sink.close();
        }

        @Override
        public boolean markSupported() {
            // Returning false keeps callers from using mark and reset, which would replay bytes
            // already copied and duplicate them in the sink.
            return false;
        }

        @Override
        public int read() throws IOException {
            // A result of -1 at end of input flushes and closes the sink instead of writing.
            int i = super.read();
            if (sink != null) {
                if (i < 0) {
                    sink.flush();
                    sink.close();
                    sink = null;

                } else {
                    sink.write(i);
                }
            }
            return i;
        }

        @Override
        public int read(byte[] b) throws IOException {
            // Calls the buffered parent's three-argument read, not this class's override, so each
            // byte is copied exactly once.
            int i = super.read(b, 0, b.length);
            if (sink != null) {
                if (i < 0) {
                    sink.flush();
                    sink.close();
                    sink = null;

                } else {
                    sink.write(b, 0, i);
                }
            }
            return i;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Copies exactly the i bytes that were read, starting at off.
            int i = super.read(b, off, len);
            if (sink != null) {
                if (i < 0) {
                    sink.flush();
                    sink.close();
                    sink = null;

                } else {
                    sink.write(b, off, i);
                }
            }
            return i;
        }
    }
}
