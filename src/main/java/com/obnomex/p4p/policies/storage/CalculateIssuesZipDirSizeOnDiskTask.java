/*
 * Rechecks, off the main thread, the disk size recorded for each accessible issue stored as a zip
 * directory. For each such issue it measures the child folder named cache and stores the new size
 * when it differs from the recorded one. The Boolean result says whether any size changed, and
 * only then does onPostExecute, on the main thread, post evUserDownloadedIssuesUpdated.
 */
package com.obnomex.p4p.policies.storage;

import android.os.AsyncTask;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.download.zip.ZipDir;
import com.obnomex.util.FilesUtil;

import java.io.File;
import java.util.List;

/**
 * Asynchronous background task to calculate the storage consumption of all accessible issue zips downloaded and stored locally
 */
public class CalculateIssuesZipDirSizeOnDiskTask extends AsyncTask<Void, Void, Boolean> {

  public final static String TAG = "P4PLib2";
  public final static boolean DBG = false;

  @Override
  protected Boolean doInBackground(Void... params) {
		// With no user issues model there is nothing to check, and the false result suppresses the
		// event.
		if (App.get().getUserIssuesPolicy().getUserIssuesModel() == null) {
		  return false;
		}
		boolean modelAltered = false;
      List<Issue> allAccessibleIssues = App.get().getUserIssuesPolicy().getUserIssuesModel().getAllAccessibleUserIssues (null, true);
      for (Issue issue : allAccessibleIssues) {
        if (issue.getDir() instanceof ZipDir) {
          ZipDir zipDir = (ZipDir)issue.getDir();
          long sizeInMetaData = zipDir.getCachedSizeOnDisk();
          File cacheFile = getCacheFolderFile (zipDir);
          // An issue without a cache folder keeps its recorded size.
          if (cacheFile == null) {
            continue;
          }
          long actualSizeOnDisk = FilesUtil.getFileSize(cacheFile);
          if (sizeInMetaData != actualSizeOnDisk) {
            modelAltered = true;
            zipDir.setCachedSizeOnDisk(actualSizeOnDisk); 
          }
        }
      }
    return modelAltered; 
  }
  
  @Nullable
  public File getCacheFolderFile (ZipDir issueZipDir) {
    File[] allFiles = issueZipDir.listFiles();
    for (File f : allFiles) {
      if (f.getName().equals("cache")) {
        return f;
      }
    }
    return null;
  }
  
  @Override
  protected void onPostExecute(Boolean result) {
    if (result) {
      EV.post("evUserDownloadedIssuesUpdated", null);
    }
  }
  
  

}
