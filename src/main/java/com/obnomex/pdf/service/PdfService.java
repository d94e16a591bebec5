/*
 * Runs a bound Android service that keeps up to three PDF sources open, each served by its own
 * thread listening on a local socket whose name comes from the PDF id and mode. A client calls
 * setup through the binder to get the socket id, then calls requestRender to queue a page region
 * and get a request id. It then connects to that socket and sends the id; the thread renders into
 * a pooled bitmap and streams acknowledgements, the width, the height and the pixel rows back.
 * Releasing a socket id, or evicting the least recently used entry from the thread cache, shuts
 * that thread down.
 */
package com.obnomex.pdf.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.LruCache;
import android.util.SparseArray;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfTileDiskCache;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PPDCore;
import com.obnomex.pdf.engine.PPDPagesMap;
import com.obnomex.pdf.engine.PdfLib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class PdfService extends Service {
  private final static String TAG = "P4PLib2";
  public final static int STATUS_ERROR = -1;
  public final static int STATUS_READY = 0;
  public static final int SOCKET_IO_TIMEOUT_MILLIS = 2000;
  public static final int SOCKET_BUFFER_SIZE = 102400;
  /**
   * Both markers lie near the minimum of a long, so the reader can tell them apart from the int
   * fields that follow them.
   */
  public final static long STREAM_ACK_MARKER = -9223372036854775708L; //  { -2^63 + 100 }
  public final static long STREAM_BITMAP_START_MARKER = -9223372036854775707L; //  { -2^63 + 101 }
  public static int MAX_MEM_PER_NATIVE_PDF_MB = 64;
  public static int MAX_PDFS_OPENED = 3;
  /**
   * Keyed by socket id; all reads and writes of this cache lock on it. Adding a fourth PDF evicts
   * the least recently used thread.
   */
  protected PdfServerThreadCache mThreads = new PdfServerThreadCache(MAX_PDFS_OPENED);
  protected long mBitmapPoolSize;
  /**
   * Reached only through obtainBitmap and releaseBitmap, which lock on the service, so render
   * threads and binder calls share bitmaps without racing.
   */
  protected BitmapPool mBitmapPool;
  protected int mMemoryClass;
  protected int mPrevRequestId;
  protected int mPdfSinglePageThumbMinPixelWidth;

  protected class PdfServerThreadCache extends LruCache<String, PdfServerThread> {
    public PdfServerThreadCache(int maxSize) {
      super(maxSize);
    }

    /**
     * LruCache calls this on eviction, on remove and on replacement, so a thread that leaves the
     * cache by any path is shut down.
     */
    @Override
    protected void entryRemoved(boolean evicted, String key, PdfServerThread oldValue, PdfServerThread newValue) {
      oldValue.shutdown();
    }
  }

  protected class PdfServerThread extends Thread {
    protected AtomicBoolean mIsActive = new AtomicBoolean(true);
    protected String mSocketId;
    protected String mPdfPath;
    protected LocalServerSocket mLss;
    protected AtomicBoolean mBusy = new AtomicBoolean(false);
    /**
     * Long.MAX_VALUE means "not idle"; setBusy(false) replaces it with the current time.
     */
    protected AtomicLong mIdleStart = new AtomicLong(Long.MAX_VALUE);
    protected SparseArray<PdfRequest> mRequestQueue = new SparseArray<>();
    protected PdfLib mPdfLib;
    protected PdfRequest mCurrRequest;
    protected JSONObject mPagesMapJson;
    protected boolean mSinglePdfPerPage;
    protected int mPdfId;

    protected PdfServerThread(String socketId, String pdfPath, int pdfId, String pdfPassword, boolean singlePdfPerPage) {
      super();
      setPriority(MAX_PRIORITY);
      mSocketId = socketId;
      mPdfPath = pdfPath;
      mPdfId = pdfId;
      mSinglePdfPerPage = singlePdfPerPage;
    }

    private void cleanup() {
      synchronized (mThreads) {
        // The identity check keeps a dying thread from removing a newer thread that has since been
        // stored under the same socket id.
        if (mThreads.get(mSocketId) == this) {
          mThreads.remove(mSocketId);
        }
      }
    }

    /**
     * The return value is the number of requests that were already waiting, plus one if a request
     * is marked current, so the caller learns how far back in line it is.
     */
    public int enqueueRequest(PdfRequest request) {
      synchronized (this) {
        int queueSize = mRequestQueue.size();
        mRequestQueue.put(request.requestId, request);
        queueSize += mCurrRequest == null ? 0 : 1;
        notify();
        return queueSize;
      }
    }

    /**
     * Returns 0 while busy; otherwise the milliseconds since setBusy(false) was called.
     */
    public long getIdleTimeMillis() {
      synchronized (this) {
        return mBusy.get() ? 0 : (System.currentTimeMillis() - mIdleStart.get());
      }
    }

    /**
     * Single-page mode needs a directory and uses PPDCore; otherwise it needs a regular file and
     * uses PDFCore, capped at MAX_MEM_PER_NATIVE_PDF_MB. A missing path throws, and the catch
     * turns that into false, as it does any load failure.
     */
    public boolean openPdf() {
      try {
        long t1 = System.currentTimeMillis();
        if(mSinglePdfPerPage){
          File f = new File(mPdfPath);
          if(f.isDirectory() && f.exists()){
            mPdfLib = new PPDCore(f);
          }else{
            throw new IllegalStateException("Not found: " + f);
          }
        }else{
          File f = new File(mPdfPath);
          if(f.isFile() && f.exists()){
            mPdfLib = new PDFCore(mPdfPath, MAX_MEM_PER_NATIVE_PDF_MB);
          }else{
            throw new IllegalStateException("Not found: " + f);
          }
        }
        boolean success = mPdfLib.load();
        if(success){
          // The pages map is built only after a successful load, and handleGetPagesMap reads it
          // later.
          mPagesMapJson = PPDPagesMap.genPagesMap(mPdfLib.getAllPages());
        }
        long t2 = System.currentTimeMillis();
        return success;
      } catch (Throwable t) {
        return false;
      }
    }

    @Override
    public void run() {
      try {
        // The socket is bound inside the thread, so any bind failure drops to the outer catch and
        // ends the thread through shutdown and cleanup.
        mLss = new LocalServerSocket(mSocketId);
        while (mIsActive.get()) {
          // Blocks until a client connects; shutdown closes mLss, which makes accept throw and
          // ends the loop.
          LocalSocket lSocket = mLss.accept();
          PdfRequest request = null;
          try {
            int defaultBufferSize = lSocket.getSendBufferSize();
            lSocket.setSendBufferSize(SOCKET_BUFFER_SIZE);
            lSocket.setSoTimeout(SOCKET_IO_TIMEOUT_MILLIS);
            DataInputStream dis = new DataInputStream(lSocket.getInputStream());
            DataOutputStream dos = new DataOutputStream(lSocket.getOutputStream());
            int requestId = dis.readInt();
            int queueSize = 0;
            synchronized (this) {
              // The request is taken out of the queue, so each request id can be served only once.
              // An unknown id gets no reply, and the socket is simply closed.
              request = mRequestQueue.get(requestId);
              mRequestQueue.remove(requestId);
              queueSize = mRequestQueue.size();
            }
            if (request != null) {
              // The first ACK carries the number of requests still queued, sent before rendering
              // so the client learns its position early.
              dos.writeLong(STREAM_ACK_MARKER);
              dos.writeInt(queueSize);
              if(request.selectPageHint) {
                mPdfLib.selectPageHint(request.rawPageIdx);
              }
              // Right minus left and bottom minus top give the region size. This equals the bitmap
              // size from getBitmap, which is obtained for the same region.
              mPdfLib.render(request.rawPageIdx, request.getBitmap(), request.renderedPageWidth, request.renderedPageHeight, request.left, request.top, (request.right - request.left), (request.bottom - request.top));
              // The second ACK with a 0 comes after rendering; the reader skips every ACK and its
              // int until it sees the bitmap start marker.
              dos.writeLong(STREAM_ACK_MARKER);
              dos.writeInt(0);
              dos.writeLong(STREAM_BITMAP_START_MARKER);
              writeBitmapToStream(dos, request.getBitmap());
              dos.flush();
              if(request.isThumbGenRequest()){
                PdfTileDiskCache pdc = PdfTileDiskCache.getInstance(mPdfLib.getPdfDir());
                try {
                  // A tile is written only once per page, and a failed write deletes the tile so
                  // no half-written file stays in the disk cache.
                  if(!pdc.hasTile(request.rawPageIdx)){
                    pdc.saveTile(request.rawPageIdx, request.getBitmap());
                  }
                } catch (Throwable t) {
                  // avoid disk corruption
                  pdc.deleteTile(request.rawPageIdx);
                }
              }
            }
          } catch (Throwable t) {
          } finally {
            // The bitmap goes back to the pool on every path, whether the request succeeded or
            // failed.
            if (request != null) {
              request.cleanup();
            }
            lSocket.close();
          }
        }
      } catch (Throwable t) {
      }
      // Reached when the loop ends or the socket fails; cleanup then drops this thread from the
      // cache if it is still the one mapped there.
      shutdown();
      cleanup();
    }

    public void setBusy(boolean busy) {
      synchronized (this) {
        mBusy.set(busy);
        if (busy) {
          mIdleStart.set(Long.MAX_VALUE);
        } else {
          mIdleStart.set(System.currentTimeMillis());
        }
      }
    }

    protected void shutdown() {
      mIsActive.set(false);
      if (mLss != null) {
        try {
          mLss.close();
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
      // Queue access after this point fails, so callers must not enqueue on a thread that has been
      // shut down.
      mRequestQueue = null;
      // The PDF is closed only by the server thread itself, once its loop has ended.
      if (Thread.currentThread() == this) {
        mPdfLib.closeFile(false);
      }
    }

    @Override public String toString() {
      return "PdfServerThread{" + "mIsActive=" + mIsActive + ", mSocketId='" + mSocketId + '\'' + ", mBusy=" + mBusy + ", mRequestQueue=" + mRequestQueue + ", mCurrRequest=" + mCurrRequest + '}';
    }
  }

  private final IPdfServiceInterface.Stub mBinder = new IPdfServiceInterface.Stub() {
    @Override public String setup(String pdfDirPath, int pdfId, String pdfPassword, boolean singlePdfPerPage) throws RemoteException {
      return handleSetup(pdfDirPath, pdfId, pdfPassword, singlePdfPerPage);
    }

    @Override public boolean release(String socketId) {
      return handleRelease(socketId);
    }

    @Override public String getPagesMap(String socketId) {
      return handleGetPagesMap(socketId);
    }

    @Override
    public int requestRender(String socketId, int rawPageIdx, boolean selectPageHint, int renderedPageWidth, int renderedPageHeight, int left, int top, int right, int bottom, int priority) {
      return handleRequestRender(socketId, rawPageIdx, selectPageHint, renderedPageWidth, renderedPageHeight, left, top, right, bottom, priority);
    }

    @Override public void killOnUnbind(boolean kill) {
      handleKillOnUnbind(kill);
    }

    @Override
    public int requestRenderAllThumbsToCache(String socketId, int size, int pdfId, int force) {
      return handleRequestRenderAllThumbsToCache(socketId, size, pdfId, force);
    }

    @Override public int status() {
      return handleStatus();
    }

  };

  protected class PdfRequest implements Runnable {
    public final int requestId, rawPageIdx, renderedPageWidth, renderedPageHeight, left, top, right, bottom, renderPageTimeout;
    public final boolean selectPageHint, mThumbGenRequest;
    private Bitmap mBitmap;

    public PdfRequest(int requestId, int rawPageIdx, boolean selectPageHint, int renderedPageWidth, int renderedPageHeight, int left, int top, int right, int bottom, int renderPageTimeout) {
      this.requestId = requestId;
      this.rawPageIdx = rawPageIdx;
      // Landscape pages, where width is not less than height, count double. For example, a width
      // of 300 and a height of 200 is treated as 600 wide.
      int intendedThumbWidth = renderedPageWidth < renderedPageHeight ? renderedPageWidth : (renderedPageWidth << 1);
      if(left == 0 && top == 0 && mPdfSinglePageThumbMinPixelWidth >= intendedThumbWidth) {
        // this is a request for a min size thumb, reset rendered dims
        mThumbGenRequest = true;
        this.left = 0;
        this.top = 0;
        // Example: the minimum width is 200 and a portrait request is 150 by 210 at 0,0. Then 200
        // is at least 150, so the width becomes 200, the height becomes 210*200/150 = 280, and the
        // region is 0,0 to 200,280.
        this.renderedPageWidth = renderedPageWidth < renderedPageHeight ? mPdfSinglePageThumbMinPixelWidth : (mPdfSinglePageThumbMinPixelWidth << 1);
        this.renderedPageHeight = renderedPageHeight * this.renderedPageWidth / renderedPageWidth;
        this.right = this.renderedPageWidth;
        this.bottom = this.renderedPageHeight;
      }else{
        this.mThumbGenRequest = false;
        this.renderedPageWidth = renderedPageWidth;
        this.renderedPageHeight = renderedPageHeight;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
      }
      this.renderPageTimeout = renderPageTimeout;
      this.selectPageHint = selectPageHint;
    }

    public void cleanup() {
      releaseBitmap(mBitmap);
      mBitmap = null;
    }

    @Override public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PdfRequest that = (PdfRequest) o;
      // The thumb flag and the bitmap are left out, and hashCode hashes the same fields, so the
      // two stay consistent.
      return requestId == that.requestId && rawPageIdx == that.rawPageIdx && renderedPageWidth == that.renderedPageWidth && renderedPageHeight == that.renderedPageHeight && left == that.left && top == that.top && right == that.right && bottom == that.bottom && renderPageTimeout == that.renderPageTimeout && selectPageHint == that.selectPageHint;
    }

    /**
     * Takes a bitmap from the pool at the region size on first use, or again after cleanup or
     * recycling.
     */
    public Bitmap getBitmap() {
      if (mBitmap == null || mBitmap.isRecycled()) {
        mBitmap = obtainBitmap((right - left), (bottom - top));
      }
      return mBitmap;
    }

    @Override public int hashCode() {
      return Objects.hash(requestId, rawPageIdx, renderedPageWidth, renderedPageHeight, left, top, right, bottom, renderPageTimeout, selectPageHint);
    }

    public boolean isThumbGenRequest() {
      return mThumbGenRequest;
    }

    @Override public void run() {
      try {
        Bitmap b = PdfService.this.obtainBitmap(300, 400);
        Thread.sleep(1000);
        int w = b.getWidth();
        int h = b.getHeight();
        int[] pixels = new int[h * 2];
        Arrays.fill(pixels, 0xffff0000);
        b.setPixels(pixels, 0, w, 0, 0, w, 2);
        b.setPixels(pixels, 0, w, 0, h - 2, w, 2);
        b.setPixels(pixels, 0, w, 0, h / 2 - 1, w, 2);
        b.setPixels(pixels, 0, 2, 0, 0, 2, h);
        b.setPixels(pixels, 0, 2, w - 2, 0, 2, h);
        mBitmap = b;
      } catch (Throwable t) {
      }
    }

    @Override public String toString() {
      return "PdfRequest{" + "requestId=" + requestId + ", rawPageIdx=" + rawPageIdx + ", renderedPageWidth=" + renderedPageWidth + ", renderedPageHeight=" + renderedPageHeight + ", left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + ", renderPageTimeout=" + renderPageTimeout + ", selectPageHint=" + selectPageHint + ", mBitmap=" + mBitmap + '}';
    }
  }

  private String getTAG() {
    return getClass().getSimpleName();
  }

  protected static void writeBitmapToStream(DataOutputStream dos, Bitmap b) throws IOException {
    int w = b.getWidth();
    int h = b.getHeight();
    dos.writeInt(w);
    dos.writeInt(h);
    int nBytesPerLine = w * 4;
    int maxBaseTransferSize = SOCKET_BUFFER_SIZE;
    // Sends as many whole rows as fit in SOCKET_BUFFER_SIZE. For example, width 1080 gives 4320
    // bytes per row and 102400/4320 = 23 rows per chunk. A row wider than the buffer is sent one
    // row at a time.
    int maxLinesTransfer = nBytesPerLine > maxBaseTransferSize ? 1 : (maxBaseTransferSize / nBytesPerLine);
    int[] pixelsBuffer = new int[maxLinesTransfer * w];
    ByteBuffer bb = ByteBuffer.allocate(nBytesPerLine * maxLinesTransfer);
    int nPixelsToGo = h;
    int maxExceptions = 10;
    int writeExceptions = 0;
    while (nPixelsToGo > 0) {
      int nLinesToSend = Math.min(nPixelsToGo, maxLinesTransfer);
      b.getPixels(pixelsBuffer, 0, b.getWidth(), 0, h - nPixelsToGo, w, nLinesToSend);
      ((Buffer) bb).clear();
      // ByteBuffer defaults to big-endian, so each ARGB int is written high byte first; the reader
      // decodes with the same default.
      bb.asIntBuffer().put(pixelsBuffer, 0, nLinesToSend * w);
      try {
        // nPixelsToGo drops only after a successful write, so a failed chunk is sent again. After
        // ten failures with a 20 ms sleep each, the eleventh failure throws.
        dos.write(bb.array(), 0, nLinesToSend * nBytesPerLine);
        nPixelsToGo -= nLinesToSend;
      } catch (Throwable t) {
        writeExceptions++;
        if (writeExceptions <= maxExceptions) {
          try {
            Thread.sleep(20);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        } else {
          throw new IOException("writeBitmapToStream -> writeExceptions max exceeded", t);
        }
      }
    }
  }

  protected int genRequestId() {
    synchronized (this) {
      // Keeps the low 28 bits of the clock, from 0 to 268435455. The loop makes ids strictly
      // increasing: if the last id was 500 and the clock gives 500, the new id is 501.
      int reqId = (int) (System.currentTimeMillis() & 0x000000000fffffffL);
      while (reqId <= mPrevRequestId) {
        reqId++;
      }
      mPrevRequestId = reqId;
      return reqId;
    }
  }

  protected String genSocketId(int pdfId, boolean singlePdfPerPage) {
    // The same PDF id and mode always map to the same socket name, which lets handleSetup reuse a
    // running thread.
    return "/" + getClass().getSimpleName() + "/"+pdfId+(singlePdfPerPage ? "/singlePdfPerPage" : "/multipagePdf");
  }

  @Override public IBinder onBind(Intent intent) {
    return mBinder;
  }

  protected String handleGetPagesMap(String socketId) {
    PdfServerThread st = null;
    synchronized (mThreads) {
      st = mThreads.get(socketId);
      if (st != null) {
        // The map is built only after openPdf succeeds, and only threads that opened successfully
        // are put in the cache, so it is set here.
        return st.mPagesMapJson.toString();
      } else {
        return null;
      }
    }
  }

  protected void handleKillOnUnbind(boolean kill) {
  }

  protected boolean handleRelease(String socketId) {
    PdfServerThread st = null;
    synchronized (mThreads) {
      // Removing the thread from the cache already runs entryRemoved, which shuts the thread down
      // as well.
      st = mThreads.remove(socketId);
      if (st != null) {
        st.shutdown();
      } else {
        return false;
      }
    }
    return true;
  }

  protected int handleRequestRender(String socketId, int pageIdx, boolean selectPageHint, int width, int height, int left, int top, int right, int bottom, int priority) {
    PdfServerThread st;
    synchronized (mThreads) {
      st = mThreads.get(socketId);
    }
    if (st != null) {
      int id = genRequestId();
      // The id is returned to the caller right away; the client must then connect to the socket
      // and send this id to get the pixels.
      st.enqueueRequest(new PdfRequest(id, pageIdx, selectPageHint, width, height, left, top, right, bottom, priority));
      return id;
    } else {
      return STATUS_ERROR;
    }
  }

  protected int handleRequestRenderAllThumbsToCache(String pdfUid, int size, int pdfUidForTagging, int force) {
    return 0;
  }

  protected String handleSetup(String pdfDirPath, int pdfId, String pdfPassword, boolean singlePdfPerPage) throws RemoteException {
    try {
      String socketId = genSocketId(pdfId, singlePdfPerPage);
      PdfServerThread st = null;
      synchronized (mThreads) {
        st = mThreads.get(socketId);
        if (st == null) {
          if(!singlePdfPerPage) {
            // In multi-page mode the given path is a directory holding the file "<pdfId>.pdf".
            pdfDirPath = new File(pdfDirPath, pdfId + ".pdf").getAbsolutePath();
          }
          st = new PdfServerThread(socketId, pdfDirPath, pdfId, pdfPassword, singlePdfPerPage);
          // Opening happens while the cache is locked, so two concurrent setups for one socket id
          // cannot both open the PDF.
          if (st.openPdf()) {
            mThreads.put(socketId, st);
            st.start();
            return socketId;
          } else {
            return null;
          }
        } else {
          return socketId;
        }
      }
    } catch (Throwable t) {
      // Any failure reaches the binder client as a RemoteException carrying only the message.
      throw new RemoteException(t.getMessage());
    }
  }

  protected int handleStatus() {
    return STATUS_READY;
  }

  protected Bitmap obtainBitmap(int w, int h) {
    synchronized (this) {
      Bitmap b = mBitmapPool.get(w, h, Bitmap.Config.ARGB_8888);
      return b;
    }
  }

  @Override public void onCreate() {
    super.onCreate();
    mMemoryClass = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    // The memory class is in megabytes, and shifting left by 17 gives one eighth of it in bytes.
    // For example, 128 MB gives 16 MiB, and 512 MB would give 64 MiB, which is capped to 32 MiB
    // below.
    mBitmapPoolSize = (long) (mMemoryClass << 17);
    if (mBitmapPoolSize > (1024 * 1024 * 32)) {
      mBitmapPoolSize = 1024 * 1024 * 32;
    }
    mBitmapPool = new LruBitmapPool(mBitmapPoolSize);
    // Thumbnail detection in PdfRequest depends on this resource value.
    mPdfSinglePageThumbMinPixelWidth = getResources().getInteger(R.integer.pdfSinglePageThumbMinPixelWidth);
  }

  @Override public void onDestroy() {
    mBitmapPool.clearMemory();
    mBitmapPool = null;
    super.onDestroy();
  }

  @Override public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    synchronized (mBitmapPool) {
      mBitmapPool.trimMemory(level);
    }
  }

  protected void releaseBitmap(Bitmap bitmap) {
    synchronized (this) {
      if (bitmap != null) {
        mBitmapPool.put(bitmap);
      }
    }
  }
}
