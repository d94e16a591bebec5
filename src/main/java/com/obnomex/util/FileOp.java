/*
 * Runs a recursive copy, move or delete of a file tree and posts throttled progress events through
 * EV. A caller gets an op from a factory method, which returns null when the source is missing.
 * The caller must then call runStat, which walks the tree into FileNode objects and totals counts
 * and sizes, before runOp, which copies and/or deletes by recursing over that tree. cancel may be
 * called from another thread: it sets a flag checked at every node and changes mState, which
 * decides whether runOp stops, leaves partial results, or removes copied targets through revert.
 * Every directory counts as EMPTY_DIR_SIZE bytes in the size totals.
 */
package com.obnomex.util;

import com.obnomex.events.EV;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileOp {

    public static final String EV_FILE_COPY_STATUS_UPDATE = "eventFileCopyStatuUpdate";
    public static final int EMPTY_DIR_SIZE = 4096;

    /**
     * Decoded form of the argument array posted with EV_FILE_COPY_STATUS_UPDATE.
     */
    public static class EventData {

        public Object[] data;
        public FileOp fileOp;
        public STATE state;
        public int totalFiles;
        public int filesCopied;
        public long totalSize;
        public long sizeProcessed;
        public boolean stateChanged;

        public EventData(Object[] values) {
            decode(values);
        }

        @SuppressWarnings("boxing")
        public boolean decode(Object values[]) {
            try {
                data = values;
                fileOp = (FileOp) values[0];
                STATE oldState = state;
                state = (STATE) values[1];
                // Compared with the state from the previous decode on this instance, so reusing
                // one EventData shows transitions. A fresh instance reports a change on its first
                // decode.
                stateChanged = oldState != state;
                totalFiles = (Integer) values[2];
                filesCopied = (Integer) values[3];
                totalSize = (Long) values[4];
                sizeProcessed = (Long) values[5];
            } catch (Throwable th) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "EventData{" +
                    "data=" + Arrays.toString(data) +
                    ", fileOp=" + fileOp +
                    ", state=" + state +
                    ", totalFiles=" + totalFiles +
                    ", filesCopied=" + filesCopied +
                    ", totalSize=" + totalSize +
                    ", sizeProcessed=" + sizeProcessed +
                    ", stateChanged=" + stateChanged +
                    '}';
        }
    }

    public static enum STATE {
        CALCULATING,
        COPY,
        DELETE,
        DONE,
        REVERT,
        CANCELED,
        CANCELED_DIRTY
    }

    public static enum TYPE {
        STAT,
        COPY,
        MOVE,
        DELETE
    }

    protected FileNode mRoot;
    protected File mRootSrc;
    protected File mRootDst;
    protected STATE mState;
    protected TYPE mType;

    protected int mTotalFilesCount = 0;
    protected int mTotalDirsCount = 0;
    protected int mFilesProcessed = 0;
    protected int mDirsProcessed = 0;
    protected long mTotalFilesSize = 0;
    protected long mFileSizeProcessed = 0;
    protected AtomicBoolean mCanceled = new AtomicBoolean(false);
    protected boolean mCancelTopLevelOnly = false;

    /**
     * One node per file or directory, built during runStat. Each dst mirrors its src path under
     * the root destination. The constructor recurses, so building the root counts the whole tree
     * into the op's totals.
     */
    private class FileNode {

        final File src;
        final File dst;
        final long size;
        final boolean isDirectory;
        final FileNode parent;
        boolean sourceExists;
        boolean targetExists;
        FileNode children[];

        @SuppressWarnings("boxing")
        protected FileNode(FileNode parent, File src, File dst) throws IOException {
            // Checking at every node lets a long scan stop early by throwing, which makes runStat
            // return false.
            checkCanceled();
            this.parent = parent;
            this.src = src;
            this.dst = dst;
            long fileSize = 0;
            isDirectory = src.isDirectory();
            if (isDirectory) {
                File children[] = src.listFiles();
                // listFiles gives null for an unreadable directory, which is then treated as
                // empty.
                if (children == null) children = new File[0];
                this.children = new FileNode[children.length];
                for (int i = 0; i < children.length; i++) {
                    File file = children[i];
                    if (file.isDirectory()) {
                        dst = new File(this.dst, file.getName());
                        this.children[i] = new FileNode(this, file, dst);
                    } else {
                        dst = new File(this.dst, file.getName());
                        this.children[i] = new FileNode(this, file, dst);
                    }
                }
                fileSize = EMPTY_DIR_SIZE;
                mTotalDirsCount++;
                // Progress posted while calculating always reports zero processed, since nothing
                // has been copied yet.
                reportProgress(getTotalCount(), 0, getTotalSrcSize(), 0);
            } else {
                fileSize = src.length();
                mTotalFilesSize += fileSize;
                mTotalFilesCount++;
            }
            this.size = fileSize;
        }

        private void checkCanceled() throws IOException {
            if (mCanceled.get()) {
                // With top-level-only cancelling, only nodes whose parent equals mRoot throw, so
                // deeper nodes of the current entry keep going. During runStat, mRoot is still
                // null, so that matches only the root.
                if (!mCancelTopLevelOnly || parent == mRoot) {
                    throw new IOException("Canceled");
                }
            }
        }

        /**
         * Returns true only when the whole stream was copied without an exception. An existing
         * destination is overwritten from the start. Failures while closing are ignored and do not
         * change the result.
         */
        protected final boolean copyFile(File src, File dest) {
            InputStream is = null;
            OutputStream os = null;
            boolean copied = false;
            try {
                if (!dest.exists()) {
                    dest.createNewFile();
                }
                os = new FileOutputStream(dest);
                is = new FileInputStream(src);
                byte buffer[] = new byte[1024 * 64];
                int read = readChunk(is, buffer);
                while (read > 0) {
                    os.write(buffer, 0, read);
                    read = readChunk(is, buffer);
                }
                copied = true;
            } catch (Throwable th) {
                // ignore
            }
            try {
                is.close();
            } catch (Throwable th) {
                // ignore
            }
            try {
                os.flush();
            } catch (Throwable th) {
                // ignore
            }
            try {
                os.close();
            } catch (Throwable th) {
                // ignore
            }
            return copied;
        }

        /**
         * A directory is created before its children so their parent paths exist. Any failure
         * throws, which aborts the whole operation inside runOp's catch.
         */
        public void copy() throws IOException {
            checkCanceled();
            if (isDirectory) {
                targetExists = dst.exists();
                if (!targetExists) {
                    targetExists = dst.mkdir();
                }
                if (!targetExists) {
                    throw new IOException("Unable to create: " + dst.getAbsolutePath());
                }
                for (int i = 0; i < children.length; i++) {
                    children[i].copy();
                }
                mDirsProcessed++;
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
            } else {
                targetExists = copyFile(src, dst);
                if (!targetExists) {
                    throw new IOException("Unable to copy: " + src.getAbsolutePath() + " to " + dst.getAbsolutePath());
                }
                mFileSizeProcessed += size;
                mFilesProcessed++;
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());

            }
        }

        /**
         * Removes the destination counterparts bottom-up, because File.delete fails on a non-empty
         * directory. A target that is already missing still counts as processed, so the processed
         * count can reach the full total.
         */
        public void revert() throws IOException {
            checkCanceled();
            if (isDirectory) {
                targetExists = dst.exists();
                if (!targetExists) {
                    mDirsProcessed++;
                    return;
                }
                for (int i = 0; i < children.length; i++) {
                    children[i].revert();
                }
                if (deleteSafely(dst)) {
                    targetExists = false;
                    mDirsProcessed++;
                }
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
            } else {
                targetExists = dst.exists();
                if (!targetExists) {
                    mFilesProcessed++;
                    return;
                }
                // The length is read before deleting because a deleted file reports 0.
                long dstLen = dst.length();
                if (deleteSafely(dst)) {
                    targetExists = false;
                    mFilesProcessed++;
                    mFileSizeProcessed += dstLen;
                }
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
            }
        }

        protected final boolean deleteSafely(File file) {
            try {
                return file.delete();
            } catch (Throwable th) {
                // ignore
            }
            return false;
        }

        /**
         * Deletes the sources children-first for the same non-empty-directory reason. A source
         * that is already missing is skipped without being counted.
         */
        public void delete() throws IOException {
            checkCanceled();
            if (isDirectory) {
                sourceExists = src.exists();
                if (!sourceExists) {
                    return;
                }
                for (int i = 0; i < children.length; i++) {
                    children[i].delete();
                }
                if (deleteSafely(src)) {
                    sourceExists = false;
                    mDirsProcessed++;
                }
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
            } else {
                sourceExists = src.exists();
                if (!sourceExists) {
                    return;
                }
                long srcLen = src.length();
                if (deleteSafely(src)) {
                    sourceExists = false;
                    mFilesProcessed++;
                    mFileSizeProcessed += srcLen;
                }
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
            }
        }

        /**
         * Keeps reading until the buffer is full or the stream ends. Example: reads of 1000 and
         * 2000 bytes followed by -1 return 3000. When the first read gives 0 or -1, that value is
         * returned unchanged, which ends the copy loop.
         */
        protected int readChunk(InputStream is, byte buffer[]) throws IOException {
            int available = buffer.length;
            int read = is.read(buffer);
            if (read <= 0) {
                return read;
            }
            int offset = 0;
            while (read > 0 && available > 0) {
                offset += read;
                available -= read;
                read = is.read(buffer, offset, available);
            }
            return offset;
        }

    }

    /**
     * Clears only the processed counters; the totals from runStat stay in place for the next
     * phase.
     */
    private void resetProgress() {
        mFilesProcessed = 0;
        mDirsProcessed = 0;
        mFileSizeProcessed = 0;
    }

    /**
     * Returns true when the cancel took effect and false when the op had already finished or been
     * cancelled. Progress is reset at once, whatever the state.
     */
    public boolean cancel(boolean revertOnCancel) {
        synchronized (this) {
            mCanceled.set(true);
            resetProgress();
            // With no run started yet, the set flag makes a later runStat throw at the root.
            if (mState == null) {
                mState = STATE.CANCELED;
                return true;
            }
            switch (mState) {
                case CALCULATING:
                    mState = STATE.CANCELED;
                    return true;
                case COPY:
                    if (revertOnCancel) {
                        // REVERT tells runOp, once the copy aborts, to delete what was already
                        // copied.
                        mState = STATE.REVERT;
                    } else {
                        mState = STATE.CANCELED_DIRTY;
                    }
                    break;
                case DELETE:
                    mState = STATE.CANCELED_DIRTY;
                    break;
                case DONE:
                case CANCELED:
                case REVERT:
                case CANCELED_DIRTY:
                    // too late.
                    return false;
            }
            return true;
        }
    }

    public static FileOp createCopy(File src, File dst) {
        if (!src.exists()) {
            return null;
        }
        return new FileOp(src, dst, TYPE.COPY);
    }

    public static FileOp createDelete(File src) {
        if (!src.exists()) {
            return null;
        }
        return new FileOp(src, null, TYPE.DELETE);
    }

    public static FileOp createMove(File src, File dst) {
        if (!src.exists()) {
            return null;
        }
        return new FileOp(src, dst, TYPE.MOVE);
    }

    public static FileOp createStat(File path) {
        if (!path.exists()) {
            return null;
        }
        return new FileOp(path, null, TYPE.STAT);
    }

    public final int getCountProcessed() {
        return mFilesProcessed + mDirsProcessed;
    }

    public final long getSizeProcessed() {
        // Example: 10000 bytes of files plus 3 directories gives 10000 + 3 × 4096 = 22288.
        return mFileSizeProcessed + (mDirsProcessed * EMPTY_DIR_SIZE);
    }

    public STATE getState() {
        synchronized (this) {
            return mState;
        }
    }

    public final int getTotalCount() {
        return mTotalFilesCount + mTotalDirsCount;
    }

    public final long getTotalSrcSize() {
        return mTotalFilesSize + (mTotalDirsCount * EMPTY_DIR_SIZE);
    }

    public TYPE getType() {
        return mType;
    }

    public boolean isCanceled() {
        synchronized (this) {
            return mCanceled.get();
        }
    }

    protected FileOp(File src, File dst, TYPE type) {
        this.mRootSrc = src;
        this.mRootDst = dst;
        this.mType = type;
    }

    long lastReportTime = 0L;
    STATE lastReportedState = null;

    protected final void reportProgress(int totalFiles, int filesCopied, long totalSize, long sizeProcessed) {
        long time = System.currentTimeMillis();
        // Posts only when the state changed since the last post or more than 100 ms have passed,
        // so a fast copy does not flood EV while state changes are always sent.
        if (lastReportedState != mState || time - lastReportTime > 100L) {
            lastReportTime = time;
            STATE curState = mState;
            lastReportedState = curState;
            EV.post(EV_FILE_COPY_STATUS_UPDATE, this, curState, totalFiles, filesCopied, totalSize, sizeProcessed);
        }
    }

    @SuppressWarnings("boxing")
    public boolean runOp() {
        boolean ret = true;
        // runStat must have succeeded first, because mRoot is set only there; STAT ops never run
        // here.
        if (mType == TYPE.STAT || mRoot == null) {
            return false;
        }
        try {
            // For MOVE, the copy phase finishes before any source is deleted, so a failed copy
            // leaves the sources untouched.
            if (mType == TYPE.COPY || mType == TYPE.MOVE) {
                setState(STATE.COPY);
                reportProgress(getTotalCount(), 0, getTotalSrcSize(), 0);
                resetProgress();
                mRoot.copy();
            }
            if (mType == TYPE.MOVE || mType == TYPE.DELETE) {
                setState(STATE.DELETE);
                resetProgress();
                reportProgress(getTotalCount(), 0, getTotalSrcSize(), 0);
                mRoot.delete();
            }
            synchronized (this) {
                // Only COPY and DELETE become DONE. A state set by cancel, such as REVERT or
                // CANCELED_DIRTY, is kept.
                if (mState == STATE.COPY || mState == STATE.DELETE) {
                    mState = STATE.DONE;
                }
            }
            reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
        } catch (Throwable th) {
            ret = false;
            th.printStackTrace();
        }
        // Reached after a cancel during copy has made mRoot.copy throw. The flag is cleared first
        // so checkCanceled in revert does not throw straight away. The op ends CANCELED if the
        // rollback completes and CANCELED_DIRTY if it fails, and returns false either way.
        if (mState == STATE.REVERT) {
            try {
                resetProgress();
                mCanceled.set(false);
                mRoot.revert();
                setState(STATE.CANCELED);
            } catch (Throwable th) {
                setState(STATE.CANCELED_DIRTY);
            }
            ret = false;
        }
        return ret;
    }

    public boolean runStat() {
        try {
            setState(STATE.CALCULATING);
            reportProgress(0, 0, 0, 0);
            // mRoot is assigned only when the whole tree was built, so a cancelled or failed scan
            // leaves it unset and runOp refuses to run.
            mRoot = new FileNode(null, mRootSrc, mRootDst);
        } catch (Throwable th) {
            th.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Read by checkCanceled at every node, so it should be set before runStat or runOp starts.
     */
    public void setCancelTopLevelOnly(boolean doTopOnly) {
        mCancelTopLevelOnly = doTopOnly;
    }

    protected void setState(STATE st) {
        synchronized (this) {
            mState = st;
        }
    }

    @Override
    public String toString() {
        return "FileOp={type:" + getType() + ",src:" + (mRootSrc != null ? mRootSrc.getAbsolutePath() : "null") + ",dsr:" + (mRootDst != null ? mRootDst.getAbsolutePath() : "null") + "}";
    }

}
