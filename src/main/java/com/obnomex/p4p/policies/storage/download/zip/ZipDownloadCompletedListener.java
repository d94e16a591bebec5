/*
 * Callback that receives a finished ZipDownload; listeners register through
 * addDownloadCompletedListener.
 */
package com.obnomex.p4p.policies.storage.download.zip;

public interface ZipDownloadCompletedListener {

	void onZipDownloadCompleted(ZipDownload zipDownload);
}
