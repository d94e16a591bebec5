/*
 * Describes a remote file, identified by URL and a server modified timestamp, and tracks whether a
 * local copy is current by stamping that timestamp as the copy's last-modified time. request
 * builds an HTTP GET only when the copy is missing or stale. The download processor writes the
 * file, then stamps it, and calls onResourceDownloaded or onResourceDownloadFailed. Subclasses can
 * change the target location or the processor.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.SimpleGMTDateFormat;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class FileResource {

    public final String name;
    public final String url;
    public final String modified;

    public final Date modifiedDate;

    /**
     * Parses in GMT with the pattern shown; a string that does not match makes the constructor
     * throw ParseException.
     */
    private static final SimpleDateFormat mPrimaryDateSdf = new SimpleGMTDateFormat("yyyy-MM-dd HH:mm:ss");

    protected FileResource(String name, String url, String modified) throws ParseException {
        this.name = name;
        this.url = url;
        this.modified = modified;
        modifiedDate = mPrimaryDateSdf.parse(modified);
    }


    public File getTargetDirectory() {
        return App.get().getStoragePolicy().getBaseDownloadsDir();
    }

    /**
     * Named after the URL's hash, so resources with the same URL share one file.
     */
    public File getTargetFile() {
        return new File(getTargetDirectory(), hashCode() + "");
    }

    /**
     * Available only when the target exists as a file or directory and its last-modified time
     * equals getLastModifiedForFile, so a target reset to 0 after a failed download reads as
     * unavailable.
     */
    public final boolean resourceAvailable() {
        File targetFile = getTargetFile();
        if (targetFile == null)
            return false;
        final boolean isFile = targetFile.isFile();
        final boolean isDir = targetFile.isDirectory();
        if ((isFile || isDir) && targetFile.exists()) {
            long lastModifiedTimestamp = FilesUtil.getLastModified(targetFile);
            return lastModifiedTimestamp == getLastModifiedForFile();
        }
        return false;
    }

    public String getContent() {
        if (resourceAvailable())
            return TextUtils.loadTextFile(getTargetFile());
        return null;
    }

    /**
     * Returns null rather than a request when the url is empty or the local copy is already
     * current, so callers must check the result.
     */
    public P4PHttp.Request request() {
        File targetFile = getTargetFile();
        if (url != null && url.length() > 0 && !resourceAvailable())
            return App.get().p4pHttp()
                    .GET(url)
                    .processResponseWith(getDownloadFileProcessor())
                    .build();
        return null;
    }

    protected void onResourceDownloaded() {
        //do nothing in base class
    }

    protected void onResourceDownloadFailed() {

    }

    protected P4PHttp.ResponseProcessor getDownloadFileProcessor() {
        return new P4PHttp.DownloadFileProcessor(getTargetFile()) {
            @Override
            public P4PHttp.Response processResponse(P4PHttp.Response r) {
                final P4PHttp.Response re = super.processResponse(r);
                if (re != null && re.success()) {
                    // A download whose timestamp cannot be set counts as failed, since it would
                    // never read as available.
                    if (FilesUtil.setLastModified(FileResource.this.getTargetFile(), FileResource.this.getLastModifiedForFile())) {
                        FileResource.this.onResourceDownloaded();
                    } else
                        FileResource.this.onResourceDownloadFailed();
                } else {
                    if (FileResource.this.getTargetFile().exists()) {
                        FileResource.this.onResourceDownloadFailed();
                        // An existing target is stamped with 0 so later availability checks fail
                        // and it is fetched again.
                        FilesUtil.setLastModified(FileResource.this.getTargetFile(), 0);
                    } else {
                        FileResource.this.onResourceDownloadFailed();
                    }
                }
                return re;
            }
        };
    }

    @Override
    public int hashCode() {
        return Objects.hash(url);
    }

    protected long getLastModifiedForFile() {
        // Cuts to whole seconds, for example 1,234,567 ms becomes 1,234,000; the same value is
        // used for stamping and for comparing.
        return (long) (modifiedDate.getTime() / 1000) * 1000;
    }
}
