/*
 * Stand-in for the thin-downloadmanager library (com.thin.downloadmanager), which no registry serves.
 * Only the members the app uses. It does real work: each request is fetched over HTTP(S) with
 * HttpURLConnection on a worker thread and written to its destination file; the status listener is
 * called on the main thread. Status and error values follow the library's documented numbers.
 */
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager implements DownloadManager {
    private static final int BUFFER_SIZE = 8192;
    private static final int HTTP_RANGE_NOT_SATISFIABLE = 416;

    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, DownloadRequest> requests = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    public ThinDownloadManager() {
        this(Runtime.getRuntime().availableProcessors());
    }

    /** threadPoolSize: how many requests are fetched at the same time. */
    public ThinDownloadManager(int threadPoolSize) {
        executor = Executors.newFixedThreadPool(Math.max(1, threadPoolSize), r -> {
            Thread t = new Thread(r, "ThinDownloadManager");
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    public int add(DownloadRequest request) {
        if (request == null)
            throw new IllegalArgumentException("DownloadRequest cannot be null");
        int id = nextId.getAndIncrement();
        request.setDownloadId(id);
        request.setDownloadState(STATUS_PENDING);
        requests.put(id, request);
        // Each request goes straight to a first-in, first-out pool, so its Priority is ignored in
        // this stub, unlike the library, whose queue starts higher-priority requests first.
        executor.execute(() -> download(request));
        return id;
    }

    @Override
    public int cancel(int downloadId) {
        DownloadRequest request = requests.get(downloadId);
        if (request == null)
            return 0;
        request.cancel();
        return 1;
    }

    @Override
    public void cancelAll() {
        for (DownloadRequest request : new ArrayList<>(requests.values()))
            request.cancel();
    }

    @Override
    public void pauseAll() {
        cancelAll();
    }

    @Override
    public int query(int downloadId) {
        DownloadRequest request = requests.get(downloadId);
        return request != null ? request.getDownloadState() : STATUS_NOT_FOUND;
    }

    @Override
    public void release() {
        cancelAll();
        executor.shutdown();
    }

    private void download(DownloadRequest request) {
        if (request.isCancelled()) {
            fail(request, ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
            return;
        }
        if (request.getDestinationURI() == null || request.getDestinationURI().getPath() == null) {
            fail(request, ERROR_FILE_ERROR, "No destination file");
            return;
        }
        File file = new File(request.getDestinationURI().getPath());
        request.setDownloadState(STATUS_STARTED);
        RetryPolicy retryPolicy = request.getRetryPolicy() != null ? request.getRetryPolicy() : new DefaultRetryPolicy();
        while (true) {
            try {
                transfer(request, file, retryPolicy.getCurrentTimeout());
                return;
            } catch (SocketTimeoutException e) {
                if (request.isCancelled()) {
                    fail(request, ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
                    return;
                }
                if (!retryPolicy.retry()) {
                    fail(request, ERROR_CONNECTION_TIMEOUT_AFTER_RETRIES, "Connection time out after maximum retires attempted");
                    return;
                }
            } catch (FileError e) {
                fail(request, ERROR_FILE_ERROR, e.getMessage());
                return;
            } catch (HttpCodeError e) {
                fail(request, ERROR_UNHANDLED_HTTP_CODE, e.getMessage());
                return;
            } catch (IOException e) {
                fail(request, request.isCancelled() ? ERROR_DOWNLOAD_CANCELLED : ERROR_HTTP_DATA_ERROR,
                        request.isCancelled() ? "Download cancelled" : "Trouble with low-level sockets: " + e);
                return;
            }
        }
    }

    /** One attempt: connect, then copy the body into the file, resuming after its current length when allowed. */
    private void transfer(DownloadRequest request, File file, int timeoutMs) throws IOException {
        long existing = request.isResumable() && file.exists() ? file.length() : 0;
        request.setDownloadState(STATUS_CONNECTING);
        HttpURLConnection conn = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        try {
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            if (existing > 0)
                conn.setRequestProperty("Range", "bytes=" + existing + "-");
            int code = conn.getResponseCode();
            boolean append;
            long total;
            long contentLength = conn.getContentLengthLong();
            if (code == HttpURLConnection.HTTP_PARTIAL && existing > 0) {
                append = true;
                total = contentLength >= 0 ? existing + contentLength : -1;
            } else if (code == HttpURLConnection.HTTP_OK) {
                append = false;
                existing = 0;
                total = contentLength;
            } else if (code == HTTP_RANGE_NOT_SATISFIABLE && existing > 0) {
                // The file is already complete.
                request.setDownloadState(STATUS_SUCCESSFUL);
                progress(request, existing, existing);
                complete(request);
                return;
            } else {
                throw new HttpCodeError("Unhandled HTTP response:" + code + " message:" + conn.getResponseMessage());
            }

            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists())
                throw new FileError("Cannot create directory " + parent);
            OutputStream out;
            try {
                out = new FileOutputStream(file, append);
            } catch (IOException e) {
                throw new FileError("Cannot open " + file + ": " + e.getMessage());
            }
            request.setDownloadState(STATUS_RUNNING);
            long done = existing;
            int lastPercent = -1;
            long lastReported = -1;
            try (InputStream in = conn.getInputStream(); OutputStream o = out) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (request.isCancelled()) {
                        o.close();
                        fail(request, ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
                        return;
                    }
                    try {
                        o.write(buffer, 0, n);
                    } catch (IOException e) {
                        throw new FileError("Cannot write " + file + ": " + e.getMessage());
                    }
                    done += n;
                    int percent = total > 0 ? (int) (done * 100 / total) : -1;
                    if (total > 0 ? percent != lastPercent : done - lastReported >= 64 * 1024) {
                        lastPercent = percent;
                        lastReported = done;
                        progress(request, total, done);
                    }
                }
            }
            if (total >= 0 && done < total)
                throw new IOException("Connection closed after " + done + " of " + total + " bytes");
            request.setDownloadState(STATUS_SUCCESSFUL);
            complete(request);
        } finally {
            conn.disconnect();
        }
    }

    private void progress(DownloadRequest request, long total, long done) {
        final int percent = total > 0 ? (int) (done * 100 / total) : 0;
        mainHandler.post(() -> {
            DownloadStatusListenerV1 listener = request.getStatusListener();
            if (listener != null && !request.isCancelled() && requests.containsKey(request.getDownloadId()))
                listener.onProgress(request, total, done, percent);
        });
    }

    private void complete(DownloadRequest request) {
        mainHandler.post(() -> {
            requests.remove(request.getDownloadId());
            DownloadStatusListenerV1 listener = request.getStatusListener();
            if (listener != null)
                listener.onDownloadComplete(request);
        });
    }

    private void fail(DownloadRequest request, int errorCode, String message) {
        request.setDownloadState(STATUS_FAILED);
        if (errorCode != ERROR_DOWNLOAD_CANCELLED || !request.isResumable()) {
            if (request.getDeleteDestinationFileOnFailure() && request.getDestinationURI() != null
                    && request.getDestinationURI().getPath() != null) {
                new File(request.getDestinationURI().getPath()).delete();
            }
        }
        mainHandler.post(() -> {
            requests.remove(request.getDownloadId());
            DownloadStatusListenerV1 listener = request.getStatusListener();
            if (listener != null)
                listener.onDownloadFailed(request, errorCode, message);
        });
    }

    private static final class FileError extends IOException {
        FileError(String message) {
            super(message);
        }
    }

    private static final class HttpCodeError extends IOException {
        HttpCodeError(String message) {
            super(message);
        }
    }
}
