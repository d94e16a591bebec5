/*
 * Client side of the render socket: waitForData connects to the service socket named by the socket
 * id, sends the request id, and reads the header; readBitmap then fills a caller-supplied bitmap.
 * waitForData must come first, because it sets the width and height that readBitmap and the
 * getters use. The bitmap must be at least that size and mutable for setPixels.
 */
package com.obnomex.pdf.service;

import android.graphics.Bitmap;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PdfServiceBitmapInputStream {
  private static final String TAG = "P4PLib2";
  protected DataOutputStream mDOS;
  protected DataInputStream mDIS;
  protected String mSocketId;
  protected int mRequestId;
  protected LocalSocketAddress mSocketAddr;
  protected LocalSocket mSocket;
  protected int mBitmapWidth, mBitmapHeight;
  protected Bitmap mBitmap;
  protected File mBitmapCacheFile;

  public PdfServiceBitmapInputStream(File bitmapCacheFile) {
    this.mBitmapCacheFile = bitmapCacheFile;
  }

  public PdfServiceBitmapInputStream(int requestId, String socketId) {
    mRequestId = requestId;
    mSocketId = socketId;
    mSocketAddr = new LocalSocketAddress(socketId);
    mSocket = new LocalSocket(LocalSocket.SOCKET_STREAM);
  }

  /**
   * Fills bb with exactly the requested number of rows, looping over partial reads. A stream that
   * ends early leaves fewer whole rows and throws an IOException, so a short image is never passed
   * on as complete.
   */
  private int readNLinesToBuffer(int bytesPerLine, int maxLinesTransfer, ByteBuffer bb) throws IOException {
    int nLinesToReceive = maxLinesTransfer;
    int nBytesToReceive = nLinesToReceive * bytesPerLine;
    ((Buffer) bb).clear();
    int readBytes = 0;
    while (nBytesToReceive > 0) {
      int nRead = mDIS.read(bb.array(), readBytes, nBytesToReceive);
      if (nRead > 0) {
        readBytes += nRead;
        nBytesToReceive -= nRead;
      } else if (nRead < 0) {
        // end of stream, the integrity check below reports the missing lines
        break;
      }
    }
    ((Buffer) bb).limit(readBytes);
    ((Buffer) bb).position(0);
    int nLinesReceived = readBytes / bytesPerLine;
    if (nLinesReceived != nLinesToReceive) {
      throw new IOException("Integrity errors while reading Bitmap through stream");
    }
    return nLinesReceived;
  }

  public void close() {
    try {
      mSocket.close();
    } catch (Throwable t) {
    }
  }

  // null unless created from a cache file
  public File getBitmapCacheFile() {
    return mBitmapCacheFile;
  }

  public Bitmap.Config getBitmapConfig() {
    return Bitmap.Config.ARGB_8888;
  }

  public int getBitmapHeight() {
    return mBitmapHeight;
  }

  public int getBitmapWidth() {
    return mBitmapWidth;
  }

  public void readBitmap(Bitmap b) throws IOException {
    int nBytesPerLine = mBitmapWidth * 4;
    int maxBaseTransferSize = PdfService.SOCKET_BUFFER_SIZE;
    // Uses the same chunk size as writeBitmapToStream. For example, a 1080-by-1920 bitmap is read
    // as 83 chunks of 23 rows and then one chunk of 11 rows.
    int maxLinesTransfer = nBytesPerLine > maxBaseTransferSize ? 1 : (maxBaseTransferSize / nBytesPerLine);
    int[] pixelsBuffer = new int[maxLinesTransfer * mBitmapWidth];
    ByteBuffer bb = ByteBuffer.allocate(nBytesPerLine * maxLinesTransfer);
    int nPixelsToGo = mBitmapHeight;
    while (nPixelsToGo > 0) {
      int nLinesToReceive = Math.min(nPixelsToGo, maxLinesTransfer);
      int nLinesReceived = readNLinesToBuffer(nBytesPerLine, nLinesToReceive, bb);
      if (nLinesReceived == nLinesToReceive) {
        int nReadUntilNow = mBitmapHeight - nPixelsToGo;
        // Decodes big-endian ints, matching how the server packed them.
        bb.asIntBuffer().get(pixelsBuffer, 0, nLinesReceived * mBitmapWidth);
        b.setPixels(pixelsBuffer, 0, mBitmapWidth, 0, nReadUntilNow, mBitmapWidth, nLinesReceived);
        nPixelsToGo -= nLinesReceived;
      }
    }
  }

  @Override
  public String toString() {
    return "PdfServiceBitmapInputStream{" + "mSocketId='" + mSocketId + '\'' + ", mRequestId=" + mRequestId + ", mBitmapWidth=" + mBitmapWidth + ", mBitmapHeight=" + mBitmapHeight + ", mBitmap=" + (mBitmap == null ? "null" : mBitmap.toString()) + '}';
  }

  public void waitForData() throws IOException {
    // Allows 21 connect attempts, with a 50 ms pause after each failed one, giving the server
    // thread time to accept.
    int maxTries = 20;
    while (true) {
      try {
        mSocket.connect(mSocketAddr);
      } catch (Throwable t) {
        try {
          Thread.sleep(50);
        } catch (Throwable t2) {
        }
      }
      if (mSocket.isConnected()) {
        break;
      }
      if (maxTries-- <= 0) {
        break;
      }
    }
    // Each later read can block for at most 2000 ms before it fails.
    mSocket.setSoTimeout(PdfService.SOCKET_IO_TIMEOUT_MILLIS);
    mSocket.setReceiveBufferSize(PdfService.SOCKET_BUFFER_SIZE);
    mDOS = new DataOutputStream(mSocket.getOutputStream());
    mDIS = new DataInputStream(mSocket.getInputStream());
    // The server looks up and removes the queued request by this id.
    mDOS.writeInt(mRequestId);
    long ack;
    while ((ack = mDIS.readLong()) == PdfService.STREAM_ACK_MARKER) {
      // skip the value sent after each ACK
      mDIS.readInt();
    }
    if (ack != PdfService.STREAM_BITMAP_START_MARKER) {
      throw new IOException("Protocol error");
    }
    mBitmapWidth = mDIS.readInt();
    mBitmapHeight = mDIS.readInt();
  }
}
