/*
 * Stand-in for the thin-downloadmanager library (com.thin.downloadmanager), which no registry serves.
 * Only the members the app uses. It does real work: each request is fetched over HTTP(S) with
 * HttpURLConnection on a worker thread and written to its destination file; the status listener is
 * called on the main thread. Status and error values follow the library's documented numbers.
 */
package com.thin.downloadmanager;

import android.net.Uri;

/**
 * Holds one download's settings, set through chained setters that each return the request, plus
 * its id, status and cancel flag, which only package-private methods set; status and cancelled are
 * volatile, so a write on one thread is seen by reads on another.
 */
public class DownloadRequest {
    public enum Priority {
        LOW, NORMAL, HIGH
    }

    private final Uri uri;
    private Uri destinationUri;
    private RetryPolicy retryPolicy = new DefaultRetryPolicy();
    private Priority priority = Priority.NORMAL;
    private Object downloadContext;
    private boolean deleteDestinationFileOnFailure = true;
    private boolean downloadResumable;
    private DownloadStatusListenerV1 statusListener;
    private int downloadId = -1;
    private volatile int status = DownloadManager.STATUS_PENDING;
    private volatile boolean cancelled;

    public DownloadRequest(Uri uri) {
        if (uri == null)
            throw new NullPointerException("uri");
        String scheme = uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme))
            throw new IllegalArgumentException("Can only download HTTP/HTTPS URIs: " + uri);
        this.uri = uri;
    }

    public DownloadRequest setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public DownloadRequest setDestinationURI(Uri destinationUri) {
        this.destinationUri = destinationUri;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    public DownloadRequest setDownloadContext(Object downloadContext) {
        this.downloadContext = downloadContext;
        return this;
    }

    public DownloadRequest setDeleteDestinationFileOnFailure(boolean delete) {
        this.deleteDestinationFileOnFailure = delete;
        return this;
    }

    public DownloadRequest setDownloadResumable(boolean resumable) {
        this.downloadResumable = resumable;
        return this;
    }

    public DownloadRequest setStatusListener(DownloadStatusListenerV1 listener) {
        this.statusListener = listener;
        return this;
    }

    public int getDownloadId() {
        return downloadId;
    }

    Uri getUri() {
        return uri;
    }

    Uri getDestinationURI() {
        return destinationUri;
    }

    RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    Priority getPriority() {
        return priority;
    }

    Object getDownloadContext() {
        return downloadContext;
    }

    boolean getDeleteDestinationFileOnFailure() {
        return deleteDestinationFileOnFailure;
    }

    boolean isResumable() {
        return downloadResumable;
    }

    DownloadStatusListenerV1 getStatusListener() {
        return statusListener;
    }

    void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    int getDownloadState() {
        return status;
    }

    void setDownloadState(int status) {
        this.status = status;
    }

    void cancel() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }
}
