/*
 * Decides where the app keeps cache, data, download, in-app message and log files, choosing
 * between internal and external app storage and creating each directory the first time it is
 * requested. That choice comes from useInternalStorage, which honours a force-external flag held
 * in memory and in preferences; downloads instead prefer the primary storage reported by
 * P4PStorageManager. Subclasses supply issue directories and download control, while storage
 * listing, migration and the options dialog are passed to P4PStorageManager.
 */
package com.obnomex.p4p.policies.storage;

import android.app.Activity;
import android.os.Environment;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.C;
import com.obnomex.p4p.model.Issue;

import java.io.File;

public abstract class StoragePolicy {

	private static final String PREF_FORCE_EXTERNAL_STORAGE = "prefForceExternalStorage";
	private static final String DOWNLOADS_DIR_NAME = "downloads";
	private static final String ROOT_DATA_DIR_NAME = "app_data";
	
	public File getBaseCacheDir() {
	  File rootDir = null;
    if (useInternalStorage()) {
      rootDir = App.get().getCacheDir(); 
    } else {
      rootDir = App.get().getExternalCacheDir();
    }
		File cacheDir = new File (rootDir, C.buildTypeAwareName("cache"));
		// Creates the folder and any missing parents on first use, so callers can write into it
		// straight away.
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir;
	}


	public File getBaseDataDir() {
	  File rootDir = null;
	  if (useInternalStorage()) {
	    rootDir = App.get().getFilesDir(); 
	  } else { //ext if available
	    rootDir = App.get().getExternalFilesDir(null);
	  }
		File baseDataDir = new File (rootDir, C.buildTypeAwareName(ROOT_DATA_DIR_NAME));
		if (!baseDataDir.exists()) {
			baseDataDir.mkdirs();
		}
		return baseDataDir;
	}


  public P4PStorageManager.Storage[] getAvailableFileStorages(boolean requestMissingPermissionsIfNeeded) {
    return P4PStorageManager.get().getAvailableFileStorages(requestMissingPermissionsIfNeeded);
  }

  public File getBaseDownloadsDir() {
		File rootDir = null;
		// The app's own files root is used only when the manager reports no primary storage or
		// that storage has no root.
		P4PStorageManager.Storage primaryFileStorage = P4PStorageManager.get().getPrimaryStorage(false);
		if  (primaryFileStorage != null) {
			rootDir = primaryFileStorage.getRootDir();
		}
		if (rootDir == null) {
			if (useInternalStorage()) {
				rootDir = App.get().getFilesDir();
			} else { //ext if available
				rootDir = App.get().getExternalFilesDir(null);
			}
		}
		return getBaseDownloadsDir(rootDir);
	}
	/**
	 * Maps any root to the same app_data/downloads layout, so each storage keeps downloads at the
	 * same relative path.
	 */
	public File getBaseDownloadsDir(File rootDir) {
		File baseDataDir = new File (rootDir, C.buildTypeAwareName(ROOT_DATA_DIR_NAME));
		File downloadsDir = new File(baseDataDir, DOWNLOADS_DIR_NAME);
		if (!downloadsDir.exists()) {
			downloadsDir.mkdirs();
		}
		return downloadsDir;
	}

  /**
   * Returns false if external storage is forced, otherwise whether the external storage is emulated.
   */
  public boolean useInternalStorage() {
    if (isForcedExternalStorage())
      return false;
    return Environment.isExternalStorageEmulated();
  }


  /**
   * Null until forceUsingExternalStorage runs on this instance, and until then the preference is
   * read on every call; volatile makes a value set on one thread visible to the others.
   */
  private volatile Boolean mForceExternalStorage;

  public void forceUsingExternalStorage(boolean forceExternalStorage) {
    // Memory is updated before the preference commit, so this instance sees the new value at once.
    mForceExternalStorage = forceExternalStorage;
    App.get().getDefaultPreferences().edit().putBoolean(PREF_FORCE_EXTERNAL_STORAGE, forceExternalStorage).commit();
  }

  public boolean isForcedExternalStorage() {
    if (mForceExternalStorage != null)
      return mForceExternalStorage;
    return App.get().getDefaultPreferences().getBoolean(PREF_FORCE_EXTERNAL_STORAGE, false);
  }


  public File getSharedFilesCacheDir(){
		File dataDir = new File(getBaseCacheDir(),"sharedFiles");
		if (!dataDir.exists()) {
			dataDir.mkdirs();
		}
		return dataDir;
	}

	public File getInappMsgContentDir(){
		File dataDir = new File(getBaseDataDir(),"inappmsgs");
		if (!dataDir.exists()) {
			dataDir.mkdirs();
		}
		return dataDir;
	}
	public File getP4PAppLogBaseDir() {
		// Logs always go under the external files root, whatever useInternalStorage returns.
		File rootDir = App.get().getExternalFilesDir(null);
		File baseDataDir = new File (rootDir, C.buildTypeAwareName("P4PAppLog"));
		if (!baseDataDir.exists()) {
			baseDataDir.mkdirs();
		}
		return baseDataDir;

	}

	public abstract IssueDir getCustomZipDir(String baseCacheDir, String domain, String issueId, long timestamp);

  public abstract IssueDir getIssueDirForDoc(Issue issue);

  public abstract IssueDir getIssuePreviewDirForDoc(Issue issue);


  public void initMigration(Activity activity, P4PStorageManager.Storage srcFileStorage, P4PStorageManager.Storage trgtFileStorage) {
    P4PStorageManager.get().initMigration (activity, srcFileStorage, trgtFileStorage);
  }

  public boolean multipleFileStorageOptionsAvailable() {
    return P4PStorageManager.get().multipleFileStorageOptionsAvailable();
  }

  public void showStorageOptionsDialog() {
    P4PStorageManager.get().showStandardStorageOptionsDialog(App.get().getCurrentActivity());
  }

  public abstract void stopAllDownloads();
}
