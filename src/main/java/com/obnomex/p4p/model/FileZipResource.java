/*
 * Variant of FileResource whose download is unpacked as a zip by DownloadZipProcessor into the
 * target, then stamped with the server timestamp for later availability checks. Unlike the base
 * processor, it calls no failure hook.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.util.FilesUtil;

import java.text.ParseException;

public class FileZipResource extends FileResource {

    protected FileZipResource(String name, String url, String modified) throws ParseException {
        super(name, url, modified);
    }

    @Override
    protected P4PHttp.ResponseProcessor getDownloadFileProcessor() {
        return new P4PHttp.DownloadZipProcessor(getTargetFile()) {
            @Override
            public P4PHttp.Response processResponse(P4PHttp.Response r) {
                final P4PHttp.Response re = super.processResponse(r);
                // If stamping fails after a successful download, nothing is reported and the
                // target stays unavailable.
                if (re != null && re.success()) {
                    if (FilesUtil.setLastModified(FileZipResource.this.getTargetFile(), FileZipResource.this.getLastModifiedForFile())) {
                        FileZipResource.this.onResourceDownloaded();
                    }
                } else {
                    // An existing target is reset to timestamp 0 so it reads as unavailable and is
                    // requested again.
                    if ((FileZipResource.this.getTargetFile().isDirectory() || FileZipResource.this.getTargetFile().isFile()) && FileZipResource.this.getTargetFile().exists())
                        FilesUtil.setLastModified(FileZipResource.this.getTargetFile(), 0);
                }
                return re;
            }
        };
    }
}
