/*
 * Stand-in for the thin-downloadmanager library (com.thin.downloadmanager), which no registry serves.
 * Only the members the app uses. It does real work: each request is fetched over HTTP(S) with
 * HttpURLConnection on a worker thread and written to its destination file; the status listener is
 * called on the main thread. Status and error values follow the library's documented numbers.
 */
package com.thin.downloadmanager;

public interface RetryPolicy {
    /** Connect and read timeout of the next attempt, in milliseconds. */
    int getCurrentTimeout();

    int getCurrentRetryCount();

    /** Called after a timed-out attempt: true if another attempt may be made. */
    boolean retry();
}
