/*
 * Static file helpers for an Android app: recursive deletion and purging, size and search over
 * directory trees, HTTP download to a file with progress events, and zip unpacking from files or
 * bundled assets. It also covers plain copies, text writes, and streams that encrypt with AES or
 * with a rolling XOR key. Many methods swallow failures and report them as false or -1, while
 * readStreamToFillBuffer and openCryptedFileInputStream rethrow them unchecked.
 * downloadAndUnpackZipFileSync chains downloadFileSync, purgeDir and zipFileUnpack through a
 * temporary file inside the target directory. Modification times kept by getLastModified and
 * setLastModified live in app preferences, not on the file system.
 */
package com.obnomex.util;

import android.content.res.AssetManager;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FilesUtil {

	/**
	 * Matches by name suffix after lower-casing, so "A.ZIP" is accepted; the directory argument is
	 * ignored.
	 */
	public static final FilenameFilter ZIP_FILENAME_FILTER = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			return filename.toLowerCase().endsWith(".zip");
		}
	};
	public static final FilenameFilter JSON_FILENAME_FILTER = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			return filename.toLowerCase().endsWith(".json");
		}
	};

	public static final String TAG = "FileDownloadUtil";

	/**
	 * Event name posted on each downloaded chunk with the URL, the reported content length and the
	 * bytes written so far.
	 */
	public static final String EV_DOWNLOAD_FILE_SYNC_UPDATE = "ev_downloadFileSync_update";

	/**
	 * Name of the preferences store that maps absolute file paths to stored modification times.
	 */
	private static final String PREFERENCES_FILE_MODIFIED = "filesModified";

	public static final boolean DBG = false;

	/**
	 * Size of each read chunk in downloadFileSync, so a progress event fires roughly once per
	 * 100,000 bytes once the buffer fills.
	 */
	public static final int HTTP_READ_BUFFER_SIZE = 100 * 1000; // 100kb
	public static final int HTTP_TIMEOUT_MS = 5000; // 5sec
	/**
	 * Pause after each chunk of a download.
	 */
	public static final long HTTP_READ_LOOP_SLEEP_MS = 5; // 5ms

	public static final int BUFFER_SIZE = 2 * 4096; // 8kb buffer

	/**
	 * Returns the total bytes of regular files removed under dir, or -1 if dir is null, is not an
	 * existing directory, or an exception occurs. Example: a folder holding 100- and 50-byte files
	 * plus an empty subfolder yields 150, and an empty folder yields 0.
	 */
	public static long deleteDirSize(File dir) {
		if (dir != null) {
			try {
				if (dir.exists() && dir.isDirectory()) {
					// The directory is first renamed to "del<millis>-name" so its original path is
					// freed at once; if the rename fails, the contents are deleted in place.
					File toDelete = new File(dir.getParentFile(), "del" + System.currentTimeMillis() + "-" + dir.getName());
					if (!dir.renameTo(toDelete)) {
						toDelete = dir;
					}
					long sizeDeleted = 0;
					File[] files = toDelete.listFiles();
					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							File file = files[i];
							long deleted;
							if (file.isDirectory()) {
								deleted = deleteDirSize(file);
								// Children reporting -1 are left out of the total rather than
								// subtracting from it.
								if (deleted > 0) {
									sizeDeleted += deleted;
								}
							} else {
								deleted = deleteFileSize(file);
								if (deleted > 0) {
									sizeDeleted += deleted;
								}
							}
						}
					}
					// Removes the now-emptied (possibly renamed) directory; its own result does
					// not change the returned size.
					toDelete.delete();
					return sizeDeleted;
				}
			} catch (Throwable e) {
			}
		}
		return -1;
	}

	/**
	 * Returns the file's length as it was before deletion, or -1 for null, a directory, a failed
	 * delete or an exception.
	 */
	public static long deleteFileSize(File file) {
		if (file != null && !file.isDirectory()) {
			try {
				long size = file.length();
				// Renaming before deleting uses the same "del<millis>-" prefix as deleteDirSize;
				// if the rename fails, the original file is deleted directly.
				File newFile = new File(file.getParentFile(), "del" + System.currentTimeMillis() + "-" + file.getName());
				if (file.renameTo(newFile)) {
					if (newFile.delete()) {
						return size;
					}
				} else {
					if (file.delete()) {
						return size;
					}
				}
			} catch (Throwable e) {
			}
		}
		return -1;
	}

	/**
	 * Returns true whenever dir existed as a directory, whether or not every child was actually
	 * deleted; it returns false only for a missing path, a non-directory or an exception.
	 */
	public static boolean deleteDir(File dir) {
		try {
			if (dir.exists() && dir.isDirectory()) {
				File[] files = dir.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						File file = files[i];
						if (file.isDirectory()) {
							deleteDir(file);
						} else {
							file.delete();
						}
					}
				}
				dir.delete();
				return true;
			}
		} catch (Throwable e) {
		}
		return false;
	}

	public static boolean downloadAndUnpackZipFileSync(String url, File toDir, boolean purgeTargetBeforeWrite) {
		return downloadAndUnpackZipFileSync(url, null, null, toDir, purgeTargetBeforeWrite);
	}

	/**
	 * Credentials are used only when both reqName and reqPass are non-null; otherwise the download
	 * goes through the shared client. The archive is saved as "_tmpFile" inside toDir, and on
	 * success zipFileUnpack deletes it after extraction.
	 */
	public static boolean downloadAndUnpackZipFileSync(String url, String reqName, String reqPass, File toDir,
			boolean purgeTargetBeforeUnzip) {
		try {
			if (!toDir.isDirectory()) {
				if (!toDir.mkdirs()) {
					return false;
				}
			}
			File targetFile = new File(toDir, "_tmpFile");
			if (reqName != null && reqPass != null) {
				if (downloadFileSync(url, reqName, reqPass, targetFile, true)) {
					if (purgeTargetBeforeUnzip) {
						// Purging happens only after a successful download, so a failed download
						// leaves existing contents untouched; the temporary archive is excluded by
						// name so it survives the purge.
						purgeDir(toDir, new String[] { targetFile.getName() });
					}
					if (zipFileUnpack(targetFile, toDir, true)) {
						return true;
					}
				}
			} else {
				if (downloadFileSync(url, targetFile, true)) {
					if (purgeTargetBeforeUnzip) {
						purgeDir(toDir, new String[] { targetFile.getName() });
					}
					if (zipFileUnpack(targetFile, toDir, true)) {
						return true;
					}
				}
			}
		} catch (Throwable e) {
		}
		return false;
	}

	public static boolean downloadFileSync(String url, File targetFile, boolean overwrite) {
		return downloadFileSync(url, null, null, targetFile, overwrite);
	}

	/**
	 * Returns false without any request when the target is a directory, exists with overwrite
	 * false, or its parent cannot be created. Any failure after the request starts deletes the
	 * partial target and returns false.
	 */
	public static boolean downloadFileSync(String url, String reqName, String reqPass, File targetFile, boolean overwrite) {
		InputStream is = null;
		FileOutputStream os = null;
		try {
			if (targetFile.isDirectory()) {
				return false;
			} else if (targetFile.exists() && !overwrite) {
				return false;
			} else if (!targetFile.getParentFile().exists()) {
				if (!targetFile.getParentFile().mkdirs()) {
					return false;
				}
			}
			if (!targetFile.getParentFile().isDirectory()) {
				return false;
			}

			byte[] bytes = new byte[HTTP_READ_BUFFER_SIZE];
			int readBytes = 0;

			// requests with credentials go through a client authorized with them
			OkHttpClient httpClient;
			// Only the case where both credentials are null uses the shared client; a single
			// non-null credential still selects the authorized client.
			if (reqName == null && reqPass == null) {
				httpClient = App.get().p4pHttp().getP4PHttpClient();
			} else {
				httpClient = HttpHelper.getAuthorizedHttpClient(reqName, reqPass);
			}

			Request req = new Request.Builder().url(url)
			        .header("User-Agent", App.get().p4pInstanceParams().getUserAgent()).build();

			Response response;

			response = httpClient.newCall(req).execute();
			int resCode = response.code();
			// Status codes of 400 and above are turned into an exception so they reach the shared
			// failure path, which deletes the target.
			if (resCode >= 400) {
				throw new Exception("Bad HTTP response-" + (resCode + " " + response.message()));
			}
			is = response.body().byteStream();
			os = new FileOutputStream(targetFile);
			long contentLength = -1;
			// Only the first read is a single plain read; later reads go through
			// readStreamToFillBuffer and fill the whole buffer unless the stream ends.
			readBytes = is.read(bytes);
			// OkHttp reports -1 here when the length is unknown, and that value is passed
			// unchanged in the progress events.
			contentLength = response.body().contentLength();
			long progressBytes = 0;
			// Stops once a read returns 0 or -1; at end of stream readStreamToFillBuffer returns
			// the partial count first and -1 on the next call.
			while (readBytes > 0) {
				os.write(bytes, 0, readBytes);
				progressBytes += readBytes;
				EV.post(EV_DOWNLOAD_FILE_SYNC_UPDATE, url, contentLength, progressBytes);
				try {
					Thread.sleep(HTTP_READ_LOOP_SLEEP_MS);
				} catch (Exception e) {
				}
				readBytes = readStreamToFillBuffer(is, bytes);
			}

			try {
				is.close();
			} catch (Throwable e) {
			}

			try {
				os.close();
			} catch (Throwable e) {
			}

			return true;
		} catch (Throwable e) {
		}

		// Reached only on failure; is and os may still be null here, and the resulting exceptions
		// are swallowed by these try blocks.
		try {
			targetFile.delete();
		} catch (Throwable e) {
		}

		try {
			is.close();
		} catch (Throwable e) {
		}

		try {
			os.close();
		} catch (Throwable e) {
		}

		return false;
	}

	/**
	 * Writes text as UTF-8, replacing any existing content; closing the writer also closes fos.
	 */
	public static boolean dropTextToFile(File file, String text) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(fos, "utf-8"));
			writer.write(text);
			writer.close();
			return true;
		} catch (Throwable e) {
		}
		try {
			fos.close();
		} catch (Throwable e) {
		}
		return false;
	}

	public static boolean dropTextToFile(File dir, String filename, String text) {
		File file = new File(dir, filename);
		return dropTextToFile(file, text);
	}

	/**
	 * Checks regular files in dir before descending, then searches subdirectories in listing order
	 * and returns the first match found at the shallowest level of each branch. The match is on
	 * the absolute path suffix, so end may contain separators, such as "sub/a.json". Returns null
	 * when nothing matches.
	 */
	public static File findFirstFile(File dir, String end) {
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile() && files[i].getAbsolutePath().endsWith(end)) {
				return files[i];
			}
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				File n = findFirstFile(files[i], end);
				if (n != null) {
					return n;
				}
			}
		}
		return null;
	}

	/**
	 * Sums file lengths recursively; a plain file returns its own length.
	 */
	public static long getFileSize(File file) {
		if (file.isDirectory()) {
			long size = 0;
			File[] files = file.listFiles();
			for (File f : files) {
				size += getFileSize(f);
			}
			return size;
		} else {
			return file.length();
		}
	}

	/**
	 * Reads the value stored by setLastModified under the file's absolute path, defaulting to 0;
	 * the file's real timestamp is never consulted.
	 */
	public static long getLastModified(File file) {
		if (file != null) {
			return App.get().getPreferences(PREFERENCES_FILE_MODIFIED).getLong(file.getAbsolutePath(), 0);
		}
		return 0;
	}

	/**
	 * Derives the AES key from CryptoUtil.genPaddedPass on the password bytes and uses the same
	 * "AES" transformation as openCryptedFileOutputStream, so streams written there can be read
	 * back here. Checked exceptions are rethrown unchecked through sneakyThrow.
	 */
	public static InputStream openCryptedFileInputStream(File file, String password) {
		try {
			FileInputStream fis = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(fis);

			byte[] bytes = CryptoUtil.genPaddedPass(password.getBytes());

			SecretKey skey = new SecretKeySpec(bytes, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skey);

			return new CipherInputStream(bis, cipher);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Creates the file if needed and truncates any existing content; the caller must close the
	 * returned stream so the cipher writes its final block.
	 */
	public static OutputStream openCryptedFileOutputStream(File file, String password) throws IOException,
	        InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		if (!file.exists()) {
			file.createNewFile();
		}
		file.canWrite();
		FileOutputStream fos = new FileOutputStream(file);
		BufferedOutputStream bos = new BufferedOutputStream(fos);

		byte[] bytes = CryptoUtil.genPaddedPass(password.getBytes());

		SecretKey skey = new SecretKeySpec(bytes, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skey);

		return new CipherOutputStream(bos, cipher);
	}

	/**
	 * Returns a sink that discards every byte written; flush and close do nothing.
	 */
	public static OutputStream openFakeOutputStream() {
		return new OutputStream() {
			@Override
			public void close() {
			}

			@Override
			public void flush() {
			}

			@Override
			public final void write(int b) {
			}
		};
	}

	/**
	 * Decrypts streams written by openXorFileOutputStream with the same code. code must hold at
	 * least one byte, or the first read fails with an index exception; the key is copied, so the
	 * caller's array is never changed.
	 */
	public static InputStream openXorFileInputStream(File file, byte[] code) throws FileNotFoundException {
		final FileInputStream fileIn = new FileInputStream(file);
		final BufferedInputStream buffered = new BufferedInputStream(fileIn, 16 * 1024);
		final byte[] keyCopy = new byte[code.length];
		System.arraycopy(code, 0, keyCopy, 0, code.length);
		return new InputStream() {
			int keyIndex = 0;

			@Override
			public final int read() throws IOException {
				int r = buffered.read();
				if (r < 0) {
					return r;
				}
				// After each full pass over the key, every key byte is XORed with the last
				// encrypted byte read. Example with key {0x01,0x02}: encrypted 0x11,0x22 decodes
				// to 0x10,0x20, and the key becomes {0x23,0x20}.
				int xorCode = (int) (keyCopy[keyIndex] ^ r) & 0xFF;
				if (++keyIndex >= keyCopy.length) {
					keyIndex = 0;
					for (int i = 0; i < keyCopy.length; i++) {
						keyCopy[i] = (byte) ((byte) (keyCopy[i] ^ r) & 0xFF);
					}
				}
				return xorCode;
			}
			@Override
			public void close() throws IOException {
				fileIn.close();
			}

			@Override
			public int read(byte[] buffer, int offset, int length) throws IOException {
				int r = buffered.read(buffer, offset, length);
				if (r < 0) {
					return r;
				}
				for (int i = 0; i < r; i++) {
					// The bulk path must roll the key exactly as the single-byte read does, using
					// the encrypted input byte, so mixed read calls stay in step.
					byte viaKey = keyCopy[keyIndex];
					byte in = buffer[offset + i];
					int xorCode = (int) (viaKey ^ in) & 0xFF;
					buffer[offset + i] = (byte) xorCode;
					if (++keyIndex >= keyCopy.length) {
						keyIndex = 0;
						for (int k = 0; k < keyCopy.length; k++) {
							keyCopy[k] = (byte) ((byte) (keyCopy[k] ^ in) & 0xFF);
						}
					}
				}
				return r;
			}
		};
	}

	/**
	 * Creates missing parent directories and the file, then truncates it. Each output byte is the
	 * input XORed with the current key byte.
	 */
	public static OutputStream openXorFileOutputStream(File file, byte[] code) throws IOException {
		if (!file.exists()) {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			file.createNewFile();
		}
		file.canWrite();
		final FileOutputStream fileOut = new FileOutputStream(file);
		final BufferedOutputStream buffered = new BufferedOutputStream(fileOut, 16 * 1024);
		final byte[] keyCopy = new byte[code.length];
		System.arraycopy(code, 0, keyCopy, 0, code.length);
		return new OutputStream() {
			int keyIndex = 0;

			@Override
			public final void write(final int b) throws IOException {
				int xorCode = (int) (keyCopy[keyIndex] ^ b) & 0xFF;
				buffered.write(xorCode);
				if (++keyIndex >= keyCopy.length) {
					keyIndex = 0;
					for (int i = 0; i < keyCopy.length; i++) {
						// Rolls the key with the encrypted byte just written, which is the same
						// byte the reader sees, keeping both sides in step.
						keyCopy[i] = (byte) ((byte) (keyCopy[i] ^ xorCode) & 0xFF);
					}
				}
			}

			@Override
			public void close() throws IOException {
				buffered.close();
				fileOut.close();
			}

			@Override
			public void flush() throws IOException {
				buffered.flush();
			}
		};
	}

	public static String printFileProps(File file) {
		String ret = "";
		if (file.isDirectory()) {
			StringBuilder temp = new StringBuilder();
			temp.append(file.isDirectory() ? "DIR " : "FILE ");
			temp.append("DIR ");
			temp.append("exists=");
			temp.append(file.exists());
			temp.append(" | path=");
			temp.append(file.getAbsolutePath());
			ret = temp.toString();
			temp = null;
		} else {
			// File entries add size and the last-modified time formatted as day/month/year with
			// milliseconds; directory entries show only existence and path.
			DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
			StringBuilder temp = new StringBuilder();
			temp.append(file.isDirectory() ? "DIR " : "FILE ");
			temp.append("FILE ");
			temp.append("exists=");
			temp.append(file.exists());
			temp.append(" | size=");
			temp.append(file.length());
			temp.append(" | lastModified=");
			temp.append(df.format(new Date(file.lastModified())));
			temp.append(" | path=");
			temp.append(file.getAbsolutePath());
			ret = temp.toString();
			temp = null;
		}
		return ret;
	}

	/**
	 * Empties dir recursively; subdirectories are always removed. When deleteDir is true, the
	 * result is only whether dir itself was deleted, and failed child deletions show up through
	 * that delete failing.
	 */
	public static boolean purgeDir(File dir, boolean deleteDir) {
		try {
			if (dir.exists() && dir.isDirectory()) {
				File[] files = dir.listFiles();
				boolean purged = true;
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						File file = files[i];
						if (file.isDirectory()) {
							if (!purgeDir(file, true)) {
								purged = false;
							}
						} else {
							if (!file.delete()) {
								purged = false;
							}
						}
					}
				}
				if (deleteDir) {
					return dir.delete();
				}
				return purged;
			}
		} catch (Throwable e) {
		}
		return false;
	}

	/**
	 * exclude is compared to the names of regular files directly inside dir only; subdirectories
	 * are purged and removed completely whatever their contents. dir itself is kept, and the
	 * result is false if any deletion failed.
	 */
	public static boolean purgeDir(File dir, String[] exclude) {
		try {
			if (dir.exists() && dir.isDirectory()) {
				File[] files = dir.listFiles();
				boolean purged = true;
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						File file = files[i];
						if (file.isDirectory()) {
							if (!purgeDir(file, true)) {
								purged = false;
							}
						} else {
							if (exclude != null && exclude.length > 0) {
								boolean isFine = false;
								for (int k = 0; k < exclude.length; k++) {
									if (exclude[k].equals(file.getName())) {
										isFine = true;
										break;
									}
								}
								if (isFine) {
									continue;
								}
							}
							if (!file.delete()) {
								purged = false;
							}
						}
					}
				}
				return purged;
			}
		} catch (Throwable e) {
		}
		return false;
	}

	/**
	 * Reads until the buffer is full or the stream stops returning data, and returns the byte
	 * count, or the first read's result if that is 0 or -1. Example with an 8-byte buffer: reads
	 * of 3 then 5 return 8; reads of 3 then -1 return 3, and the next call returns -1.
	 */
	public static int readStreamToFillBuffer(InputStream is, byte[] bytes) {
		try {
			int numBytes = 0;
			int leftToRead = bytes.length;
			int readBytes = is.read(bytes);
			if (readBytes <= 0) {
				return readBytes;
			}
			while (readBytes > 0 && leftToRead > 0) {
				numBytes += readBytes;
				leftToRead -= readBytes;

				readBytes = is.read(bytes, numBytes, leftToRead);
			}
			return numBytes;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public static boolean setLastModified(File file, long lastModified) {
		if (file != null) {
			App.get().getPreferences(PREFERENCES_FILE_MODIFIED).edit().putLong(file.getAbsolutePath(), lastModified)
			        .apply();
			return true;
		}
		return false;
	}

	/**
	 * The destination comes first. Any existing content is overwritten, and the copy goes through
	 * a 64 KiB buffer.
	 */
	public static boolean copyFile(File newFile, File oldFile) {
		FileOutputStream fos = null;
		FileInputStream fis = null;
		try {
			if (!newFile.exists()) {
				newFile.createNewFile();
			}

			fos = new FileOutputStream(newFile);
			fis = new FileInputStream(oldFile);

			byte[] bytes = new byte[65536];
			int numBytes = readStreamToFillBuffer(fis, bytes);
			while (numBytes > 0) {
				fos.write(bytes, 0, numBytes);
				numBytes = readStreamToFillBuffer(fis, bytes);
			}
		} catch (Throwable e) {
			try {
				fis.close();
			} catch (Throwable ce) {
			}
			try {
				fos.flush();
			} catch (Throwable ce) {
			}
			try {
				fos.close();
			} catch (Throwable ce) {
			}
			return false;
		}
		try {
			fis.close();
		} catch (Throwable e) {
		}
		try {
			fos.flush();
		} catch (Throwable e) {
		}
		try {
			fos.close();
		} catch (Throwable e) {
		}
		return true;
	}

	/**
	 * Copies into dir under the same file name, creating dir if missing.
	 */
	public static boolean copyFileToDir(File dir, File file) {
		if (dir != null && file != null) {
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					return false;
				}
			}
			File newFile = new File(dir, file.getName());
			return copyFile(newFile, file);
		}
		return false;
	}

	/**
	 * Writes each entry under unpackDir and overwrites existing files. On any failure, entries
	 * already written stay on disk and the zip file is kept; it is deleted only after a full
	 * success when deleteZipFile is set.
	 */
	public static boolean zipFileUnpack(File zipFile, File unpackDir, boolean deleteZipFile) {
		if (!unpackDir.isDirectory()) {
			unpackDir.mkdirs();
		}

		ZipInputStream zis = null;
		try {
			final int BUFFER = 8192;
			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), BUFFER));
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				File unpackedFile = new File(unpackDir, ze.getName());
				String unpackedPath = unpackedFile.getCanonicalPath();
				String unpackDirPath = unpackDir.getCanonicalPath();
				// Rejects any entry whose canonical path falls outside unpackDir, such as one
				// named with "../". The thrown exception is caught below, so the whole unpack
				// returns false.
				if (!unpackedPath.equals(unpackDirPath) && !unpackedPath.startsWith(unpackDirPath + File.separator)) {
					throw new SecurityException("zt");
				}
				if (ze.isDirectory()) {
					if (!unpackedFile.isDirectory()) {
						unpackedFile.mkdirs();
					}
				} else {
					if (!unpackedFile.getParentFile().isDirectory()) {
						unpackedFile.getParentFile().mkdirs();
					}
					FileOutputStream fos = new FileOutputStream(unpackedFile, false);
					BufferedOutputStream fout = new BufferedOutputStream(fos, BUFFER);
					byte bytes[] = new byte[BUFFER];
					int readBytes = 0;
					try {
						while ((readBytes = zis.read(bytes, 0, BUFFER)) != -1) {
							fout.write(bytes, 0, readBytes);
						}
						// Closing the stream in finally guarantees the output file handle is
						// released even when reading the entry fails.
						zis.closeEntry();
					} finally {
						fout.flush();
						fout.close();
					}
				}
			}
		} catch (Throwable e) {
			try {
				zis.close();
			} catch (Throwable ce) {
			}
			return false;
		}
		try {
			zis.close();
		} catch (Throwable e) {
		}
		if (deleteZipFile) {
			zipFile.delete();
		}
		return true;
	}

	/**
	 * Works the same way as zipFileUnpack but reads the archive from the app's bundled assets, so
	 * there is no source file to delete.
	 */
	public static boolean zipAssetUnpack(String zipFileAsset, File unpackDir) {
		if (!unpackDir.isDirectory()) {
			unpackDir.mkdirs();
		}

		ZipInputStream zis = null;
		InputStream is = null;
		try {
			final int BUFFER = 8192;
			is = App.get().getAssets().open(zipFileAsset, AssetManager.ACCESS_RANDOM);
			zis = new ZipInputStream(new BufferedInputStream(is, BUFFER));
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				File unpackedFile = new File(unpackDir, ze.getName());
				String unpackedPath = unpackedFile.getCanonicalPath();
				String unpackDirPath = unpackDir.getCanonicalPath();
				if (!unpackedPath.equals(unpackDirPath) && !unpackedPath.startsWith(unpackDirPath + File.separator)) {
					throw new SecurityException("zt");
				}
				if (ze.isDirectory()) {
					if (!unpackedFile.isDirectory()) {
						unpackedFile.mkdirs();
					}
				} else {
					if (!unpackedFile.getParentFile().isDirectory()) {
						unpackedFile.getParentFile().mkdirs();
					}
					FileOutputStream fos = new FileOutputStream(unpackedFile, false);
					BufferedOutputStream fout = new BufferedOutputStream(fos, BUFFER);
					byte bytes[] = new byte[BUFFER];
					int readBytes = 0;
					try {
						while ((readBytes = zis.read(bytes, 0, BUFFER)) != -1) {
							fout.write(bytes, 0, readBytes);
						}
						zis.closeEntry();
					} finally {
						fout.flush();
						fout.close();
					}
				}
			}
		} catch (Throwable e) {
			try {
				zis.close();
			} catch (Throwable ce) {
			}
			try {
				is.close();
			} catch (Throwable ce) {
			}
			return false;
		}
		try {
			zis.close();
		} catch (Throwable e) {
		}
		try {
			is.close();
		} catch (Throwable e) {
		}
		return true;
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Declaring the result as RuntimeException lets callers write "throw sneakyThrow(e)", so
		// the compiler treats that path as ending without a checked throws clause.
		throw (T) thrown;
	}

	/**
	 * After the cipher stream closes, close also closes the wrapped stream directly.
	 */
	public static class CryptedFileInputStream extends CipherInputStream {
		InputStream wrappedStream;

		public CryptedFileInputStream(InputStream in, Cipher c) {
			super(in, c);
			this.wrappedStream = in;
		}

		@Override
		public void close() throws IOException {
			super.close();
			this.wrappedStream.close();
		}
	}

	/**
	 * After the cipher stream flushes its final block and closes, close also closes the wrapped
	 * stream directly.
	 */
	public static class CryptedFileOutputStream extends CipherOutputStream {
		OutputStream wrappedStream;

		public CryptedFileOutputStream(OutputStream os, Cipher c) {
			super(os, c);
			this.wrappedStream = os;
		}

		@Override
		public void close() throws IOException {
			super.close();
			this.wrappedStream.close();
		}
	}

}
