/*
 * Runs ZipDownloadTask's two steps directly on the test thread, doInBackground and then
 * onPostExecute with its result, against a ZipDir whose zip file the test writes itself. The
 * listeners held in fields record what the task reports, so each test checks both the files on
 * disk and the callbacks. Before each test, a new ZipDlManager is set up over a fresh temporary
 * folder.
 */
package com.obnomex.p4p.policies.storage.download.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import com.obnomex.testing.BareApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A zip already on disk (complete size, so nothing is fetched) is unpacked into the issue dir and
 * completion is reported; a broken zip is reported as failed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BareApp.class)
public class ZipDownloadTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ZipDlManager manager;
	private File baseDir;

	/**
	 * Set by the completion listener, and left null when no completion is reported.
	 */
	private ZipDownload completed;
	/**
	 * The code from onZipDownloadError; null means no error was reported.
	 */
	private Integer error;
	// strong references: the task keeps its listeners weakly
	private ZipDownloadCompletedListener completedListener = d -> completed = d;
	private ZipDownload.ZipDownloadListener listener = new ZipDownload.ZipDownloadListener() {
		@Override public void onZipDownloadError(ZipDownload download, int errorCode) { error = errorCode; }
		@Override public void onZipDownloadProgressUpdate(ZipDownload download, int progress, int progressMax) { }
	};

	@Before
	public void setUp() throws Exception {
		baseDir = tmp.newFolder("downloads");
		ZipDlManager.init(RuntimeEnvironment.getApplication(), baseDir);
		manager = ZipDlManager.get();
	}

	private ZipDownloadTask taskFor(ZipDir dir) throws Exception {
		ZipDownloadTask task = new ZipDownloadTask(manager, dir, false);
		Field f = ZipDownloadTask.class.getDeclaredField("mNetworkProperForDownload");
		f.setAccessible(true);
		((AtomicBoolean) f.get(task)).set(true); // no network wait: the zip is already there
		// Both listeners are added before the steps run, because the reports happen during those
		// direct calls.
		task.addListener(listener);
		task.addDownloadCompletedListener(completedListener);
		return task;
	}

	private ZipDir dirWithZip(byte[] zipBytes) throws Exception {
		// The last argument is the length of the bytes written below, so the file on disk and the
		// expected size agree.
		ZipDir dir = new ZipDir(manager, baseDir, "42", "http://localhost/none/42.zip", "1", zipBytes.length);
		// prepareDir runs before the write, so the folder that getZipFile points into exists.
		dir.prepareDir();
		Files.write(dir.getZipFile().toPath(), zipBytes);
		return dir;
	}

	@Test
	public void zipIsUnpackedIntoIssueDirAndCompletionReported() throws Exception {
		File src = tmp.newFile("issue.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(src))) {
			zos.putNextEntry(new ZipEntry("42.pdf"));
			zos.write("%PDF-1.4 test".getBytes(StandardCharsets.US_ASCII));
			zos.closeEntry();
			// A nested entry checks that folders inside the zip are created under the issue
			// directory.
			zos.putNextEntry(new ZipEntry("cache/1.thumb"));
			zos.write(new byte[]{1, 2, 3});
			zos.closeEntry();
		}
		ZipDir dir = dirWithZip(Files.readAllBytes(src.toPath()));
		ZipDownloadTask task = taskFor(dir);

		// The steps are called in the task's own order, and onPostExecute gets exactly the result
		// of doInBackground.
		int result = task.doInBackground();
		task.onPostExecute(result);

		assertEquals(3, result);
		assertTrue(new File(dir.getDirFile(), "42.pdf").isFile());
		assertTrue(new File(dir.getDirFile(), "cache/1.thumb").isFile());
		assertFalse("the downloaded zip is removed", dir.getZipFile().exists());
		// After a successful unpack, the result and the dir's status both read 3, and no error
		// text is kept.
		assertEquals(3, dir.getStatus());
		assertNull(dir.getLastDownloadError());
		assertSame(task, completed);
		assertNull(error);
		// The issue id is the number given as the ZipDir's name string, "42".
		assertEquals(42, dir.getIssueId());
	}

	@Test
	public void brokenZipIsReportedAsFailed() throws Exception {
		// These bytes are not a zip, but their size matches, so the task goes straight to opening
		// the file.
		ZipDir dir = dirWithZip("this is not a zip file".getBytes(StandardCharsets.US_ASCII));
		ZipDownloadTask task = taskFor(dir);

		int result = task.doInBackground();
		task.onPostExecute(result);

		assertTrue(result < 0);
		assertTrue(error != null && error < 0);
		assertNull(completed);
		assertNotEquals(3, dir.getStatus());
		// The failure stays on the ZipDir as the text "OPEN ZIP FILE", and no completion is
		// reported.
		assertEquals("OPEN ZIP FILE", dir.getLastDownloadError());
	}
}
