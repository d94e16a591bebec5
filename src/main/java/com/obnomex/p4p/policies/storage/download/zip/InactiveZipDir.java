/*
 * Overrides every download and disk operation of ZipDir with a no-op or an empty result, and makes
 * prepareDir always fail. A caller that tries to set the dir up therefore gets an IOException and
 * never touches storage.
 */
package com.obnomex.p4p.policies.storage.download.zip;

import java.io.File;

/**
 * ZipDir handed out while no storage is accessible: it never downloads and holds nothing.
 */
public class InactiveZipDir extends ZipDir {

	public InactiveZipDir(InactiveZipDlManager manager, File baseDir, String dirName, String url, String version, long zipSize) {
		super(manager, baseDir, dirName, url, version, zipSize);
	}

	public InactiveZipDir(InactiveZipDlManager manager, File baseDir, String dirName, String[] urls, String version, long zipSize) {
		super(manager, baseDir, dirName, urls, version, zipSize);
	}

	@Override
	public int getStatus() {
		return STATUS_NONE;
	}

	@Override
	public boolean startDownload() {
		return false;
	}

	@Override
	public void stopDownload() {
	}

	@Override
	public long purge() {
		return 0;
	}

	/**
	 * Ignoring status changes also keeps ZipDir.updateStatus from writing meta data, and with it
	 * from creating the dir.
	 */
	@Override
	public void updateStatus(int status) {
	}

	@Override
	public void prepareDir() throws java.io.IOException {
		throw new java.io.IOException("no accessible storage");
	}

	@Override
	public File[] listFiles() {
		return new File[0];
	}

	@Override
	public long getSizeOnDisk() {
		return 0;
	}
}
