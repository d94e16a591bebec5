/*
 * Stand-in for the thin-downloadmanager library (com.thin.downloadmanager), which no registry serves.
 * Only the members the app uses. It does real work: each request is fetched over HTTP(S) with
 * HttpURLConnection on a worker thread and written to its destination file; the status listener is
 * called on the main thread. Status and error values follow the library's documented numbers.
 */
package com.thin.downloadmanager;

public interface DownloadManager {
    int STATUS_PENDING = 1;
    int STATUS_STARTED = 1 << 1;
    int STATUS_CONNECTING = 1 << 2;
    int STATUS_RUNNING = 1 << 3;
    int STATUS_SUCCESSFUL = 1 << 4;
    int STATUS_FAILED = 1 << 5;
    int STATUS_NOT_FOUND = 1 << 6;

    int ERROR_FILE_ERROR = 1001;
    int ERROR_UNHANDLED_HTTP_CODE = 1002;
    int ERROR_HTTP_DATA_ERROR = 1004;
    int ERROR_MALFORMED_URI = 1007;
    int ERROR_DOWNLOAD_CANCELLED = 1008;
    int ERROR_CONNECTION_TIMEOUT_AFTER_RETRIES = 1009;

    /** Queues the request and returns its id. */
    int add(DownloadRequest request);

    /** Cancels the request; a running one ends with ERROR_DOWNLOAD_CANCELLED. Returns 1 if it was known, else 0. */
    int cancel(int downloadId);

    void cancelAll();

    /** Stops every request; partial files stay for a resumable request. */
    void pauseAll();

    /** The STATUS_* value of the request, STATUS_NOT_FOUND once it has ended and been reported. */
    int query(int downloadId);

    void release();
}
