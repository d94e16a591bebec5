/*
 * Stand-in for the thin-downloadmanager library (com.thin.downloadmanager), which no registry serves.
 * Only the members the app uses. It does real work: each request is fetched over HTTP(S) with
 * HttpURLConnection on a worker thread and written to its destination file; the status listener is
 * called on the main thread. Status and error values follow the library's documented numbers.
 */
package com.thin.downloadmanager;

public interface DownloadStatusListenerV1 {
    void onDownloadComplete(DownloadRequest downloadRequest);

    void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage);

    void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress);
}
