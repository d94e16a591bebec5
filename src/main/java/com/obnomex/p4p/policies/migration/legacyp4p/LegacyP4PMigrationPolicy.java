/*
 * Migrates data from the older app layout. The constructor opens the encrypted legacy settings and
 * reads the old ids, or marks migration done when no settings can be opened.
 * performMigrationPreload saves those ids, copies one preference, extracts AboModel items, archive
 * documents and hidden doc and group ids, moves downloads, in-app messages and optionally
 * cloud-manager folders, then purges the legacy directory. When archive data remains, a
 * FinalizeMigrationWorker waits for two events, writes that data into the user-issues and region
 * models, and only then marks migration complete.
 */
package com.obnomex.p4p.policies.migration.legacyp4p;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.events.EventAccumulator;
import com.obnomex.events.EventAccumulatorWorker;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.model.RegionModel;
import com.obnomex.p4p.policies.migration.MigrationPolicy;
import com.obnomex.p4p.policies.storage.P4PStorageManager;
import com.obnomex.p4p.policies.userid.LegacyMacUDID;
import com.obnomex.p4p.policies.userissues.UserIssuesModelBuilder;
import com.obnomex.util.CryptoUtil;
import com.obnomex.util.FileOp;
import com.obnomex.util.FilesUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class LegacyP4PMigrationPolicy extends MigrationPolicy {
	
	public static final String LOG_PREFFIX = "";
	
	private static final String LEGACY_DEFAULT_PREF_STORE_NAME = "appPreferences";
	
	protected final String SS_SETTINGS_SK;
	protected final String ARCHIVE_STORE_SK;
	protected final String ABO_STORE_SK;
	
	protected final String BUNDLE_ID;
	
	protected Settings mSettings;
	protected ArchiveModel mArchiveModel;
	protected AboModel mAboModel;
	
	protected String mLegacyUdid;
	protected String mLegacyMac;
	
	protected String mLegacyAppId;
	
	protected String mLegacyP4PSsoId;
	protected String mLegacyP4PSsoToken;
	
	
	
	/**
	 * Filled by performMigrationPreload and read later by FinalizeMigrationWorker; the empty
	 * defaults mean a failed load leaves nothing to finalize.
	 */
	protected List<Issue> mArchiveDocs = new ArrayList<Issue>();
	protected int[] mHiddenDocs = new int[0];
	protected int[] mHiddenGroups = new int[0];
	protected List<AboModel.Item> mUnsyncedAboModelItems = new ArrayList<AboModel.Item>();
	
	
	/**
	 * Must be set through setLocalCloudManagerMigration before the preload runs to have any
	 * effect.
	 */
	protected boolean mLocalCloudManagerMigration = false;

////// //// /// // Constructor, Generator
	
	protected LegacyP4PMigrationPolicy(String storeSk,String archiveSk,String aboSk,String bundleId){
		this.SS_SETTINGS_SK = storeSk;
		this.ARCHIVE_STORE_SK = archiveSk;
		this.ABO_STORE_SK = aboSk;
		this.BUNDLE_ID = bundleId;
		// the legacy storages read their keys and bundle id from C
		C.init(bundleId, storeSk);
		
		// No readable settings means nothing to migrate, so the flag is set at once; otherwise the
		// old ids are kept and external storage is forced on.
		mSettings = loadSettings();
		if( mSettings == null ){
			setMigrationComplete();
		} else {
			this.mLegacyUdid = mSettings.getString(Settings.SAVED_UDID);
			this.mLegacyMac = mSettings.getString(Settings.WIFI_MAC);
			this.mLegacyAppId = mSettings.getString(Settings.APP_ID);
			
			this.mLegacyP4PSsoId = mSettings.getString(Settings.P4P_SSO_ID);
			this.mLegacyP4PSsoToken = mSettings.getString(Settings.USER_SSO_TOKEN);
			
			App.get().getStoragePolicy().forceUsingExternalStorage(true);
		}
		
	}
	
	public static LegacyP4PMigrationPolicy newInstance( String settingsSk,String archiveSk,String aboSk,String bundleId ){
		return new LegacyP4PMigrationPolicy(settingsSk,archiveSk,aboSk,bundleId);
	}
	
	public LegacyP4PMigrationPolicy setLocalCloudManagerMigration( boolean localCloudManagerMigration ){
		this.mLocalCloudManagerMigration = localCloudManagerMigration;
		return this;
	}
	
	
////// //// /// // Abstracts

	
	
	
	@Override
	public String getLegacyUDID(){
		// A udid missing from settings is generated once from the bundle id and cached in the
		// field.
		if( this.mLegacyUdid == null ){
			this.mLegacyUdid = LegacyMacUDID.genLegacyMacBasedUdid(BUNDLE_ID);
		}
		return this.mLegacyUdid;
	}
	
	@Override
	public String getLegacyMAC(){
		return this.mLegacyMac;
	}
	
	@Override
	public String getLegacyAppId(){
		return this.mLegacyAppId;
	}
	
	@Override
	public String getLegacyP4PSsoId(){
		return this.mLegacyP4PSsoId;
	}
	
	@Override
	public String getLegacyP4PSsoToken(){
		return this.mLegacyP4PSsoToken;
	}
	
	
	/**
	 * Every legacy store name and key is derived from this id together with ANDROID_ID.
	 */
	protected String getRegisteredUserId(){
		return "NULL_ACCOUNT_UID";
	}
	
	
	
	
	
////// //// /// // Account

	
	private ArchiveModel loadArchive(){
		// The file name is the MD5 of account id, ANDROID_ID and a store suffix; the key is
		// hashWithUser over the same id pair. A null id or key string gives null, and if loadData
		// throws, the constructed model is still returned.
		String accountId = this.getRegisteredUserId();
		if( accountId == null ){ return null; }
		if( ARCHIVE_STORE_SK == null ){ return null; }
		
		ArchiveModel ret = null;
		try {
			
			String secret = Settings.getANDROID_ID(App.get());
			String fname = Settings.calculateMD5(accountId+secret+"arch");
			
			File f =  new File( getLegacyBaseStorageDir(), fname );
			
			ret = new ArchiveModel(f.getAbsolutePath(),ARCHIVE_STORE_SK(accountId+secret));
			ret.loadData();
			
		} catch(Throwable e){
		}
		
		return ret;
	}
	
	protected AboModel loadAbo(){
		// Same scheme as loadArchive, with suffix "am" and the ABO key.
		String accountId = this.getRegisteredUserId();
		if( accountId == null ){ return null; }
		if( ABO_STORE_SK == null ){ return null; }
		
		AboModel ret = null;
		try {
			
			String secret = Settings.getANDROID_ID(App.get());
			String fname = Settings.calculateMD5(accountId+secret+"am");
			
			File f =  new File( getLegacyBaseStorageDir(), fname );
			
			ret = new AboModel(f.getAbsolutePath(),ABO_STORE_SK(accountId+secret));
			ret.loadData();
			
		} catch(Throwable e){
		}
		return ret;
	}
	
	
	private Settings loadSettings(){
		String accountId = this.getRegisteredUserId();
		if( accountId == null ){ return null; }
		if( SS_SETTINGS_SK == null ){ return null; }
		
		Settings ret = null;
		try {
			
			String secret = Settings.getANDROID_ID(App.get());
			// Unlike the other two stores, settings are opened by name through the app context,
			// not by a path in the legacy dir.
			String fname = Settings.calculateMD5(accountId+secret+"settings");
			
			ret = new Settings( App.get(),fname,SS_SETTINGS_SK(accountId+secret) );
			
		} catch(Throwable e){
		}
		return ret;
	}
	
	// derives a key of the given length by mixing the key string with the user string
	public static byte[] hashWithUser( String key,String user,int len ){
		// Fills len bytes over len*5 steps, so each output byte is touched five times, walking the
		// key forward from keyLen%7, the user bytes backward from the last, and the output forward
		// from len/3, each index wrapping. The output index modulo 3 picks XOR with a key byte,
		// XOR with a user byte, or adding key minus user byte. E.g. a 10-byte key with len 16
		// starts at key index 3 and output index 5, whose first step is an add. With len 16, an
		// empty key or user string throws an index error.
		byte[] keyBytes = key.getBytes();
		byte[] userBytes = user.getBytes();
		int keyLen = keyBytes.length;
		int userLen = userBytes.length;
		
		int keyIdx = keyLen % 7;
		int userLastIdx = userLen - 1;
		int outIdx = len / 3;
		int rounds = len * 5;
		
		byte[] ret = new byte[len];
		int userIdx = userLastIdx;
		for( int n = 0;n < rounds;n++ ){
			switch( outIdx % 3 ){
				case 0:
					ret[outIdx] ^= keyBytes[keyIdx];
					break;
				case 1:
					ret[outIdx] ^= userBytes[userIdx];
					break;
				case 2:
					ret[outIdx] += keyBytes[keyIdx] - userBytes[userIdx];
					break;
			}
			
			userIdx--;
			if( userIdx < 0 ){ userIdx = userLastIdx; }
			keyIdx++;
			if( keyIdx >= keyLen ){ keyIdx = 0; }
			outIdx++;
			if( outIdx >= len ){ outIdx = 0; }
		}
		return ret;
	}
	
	/**
	 * Each store gets a 16-byte key from its own key string mixed with the given user string.
	 */
	public byte[] SS_SETTINGS_SK( String str ){
		return hashWithUser( SS_SETTINGS_SK, str, 16 );
	}
	
	public byte[] ARCHIVE_STORE_SK( String str ){
		return hashWithUser( ARCHIVE_STORE_SK, str, 16 );
	}
	
	public byte[] ABO_STORE_SK( String str ){
		return hashWithUser( ABO_STORE_SK, str, 16 );
	}
	
	
	/**
	 * Android may return null here when external storage is unavailable; cleanupObsoleteFiles
	 * checks for that.
	 */
	protected File getLegacyBaseStorageDir(){
		return App.get().getApplicationContext().getExternalFilesDir(null);
	}
	
	

	
	
////// //// /// // Migration mechanics
	
	
	
	
	@Override
	public boolean performMigrationPreload() {
		try{
			
			// Reads the field, not getLegacyUDID, so a udid generated later by
			// inappMessagesMigrate is not saved here.
			if( mLegacyUdid != null && mLegacyAppId != null ){
				saveUserIdWith(mLegacyUdid, mLegacyAppId, mLegacyP4PSsoId, mLegacyP4PSsoToken);
			}
			
		} catch( Throwable th ){
		}
		
		
		sharedPreferencesMigrate( App.get().getSharedPreferences(LEGACY_DEFAULT_PREF_STORE_NAME, Context.MODE_PRIVATE) );
		
		try{
			
			// Load abo-model items
			mAboModel = loadAbo();
			// If loadAbo returns null this throws and the list stays empty.
			mUnsyncedAboModelItems.addAll( mAboModel.getUnsyncedItems() );
			
		} catch( Throwable th ){
		}
		// Models are dropped after extraction; only the copied lists and arrays are kept for
		// finalization.
		mAboModel = null;
		
		try{
			
			// Load archive-model
			mArchiveModel = loadArchive();
			mArchiveDocs = mArchiveModel.getDocuments();
			
		
			HashSet<Integer> hiddenItems = mArchiveModel.getAllInvisibleDocs();
			mHiddenDocs = new int[ hiddenItems.size() ];
			int i = 0;
			Iterator<Integer> ih = hiddenItems.iterator();
			while( ih.hasNext() ){
				mHiddenDocs[i] = ih.next();
				i++;
			}
			
			HashSet<Integer> hiddenGroups = mArchiveModel.getAllInvisibleGroups();
			mHiddenGroups = new int[ hiddenGroups.size() ];
			i = 0;
			ih = hiddenGroups.iterator();
			while( ih.hasNext() ){
				mHiddenGroups[i] = ih.next();
				i++;
			}
			
		} catch( Throwable th ){
		}
		mArchiveModel = null;
		
		// These moves must come before cleanupObsoleteFiles, which would otherwise purge the
		// legacy in-app and cloud-manager folders under the same base directory.
		downloadedIssuesMigrate();
		inappMessagesMigrate();
		
		if( mLocalCloudManagerMigration ){
			cloudManagerMigrate();// move to new location
		}
		
		cleanupCache();

		cleanupObsoleteFiles();
		
		
		
		// Returning false keeps the preload task from setting the flag, leaving completion to the
		// worker; with nothing to carry over, true lets it be set now.
		if( mArchiveDocs.size() > 0 || mHiddenDocs.length > 0 || mHiddenGroups.length > 0 ){
			mUserIssuesMigrationFinalization = new FinalizeMigrationWorker();
		} else {
			return true;
		}
		
		return false;
	}
	
	protected void sharedPreferencesMigrate( SharedPreferences p ){
		// Only the primary storage path is copied from the old preference file, written
		// asynchronously with apply.
		if( p.contains("prefP4PStoragePrimaryStoragePath") ){
			App.get().getDefaultPreferences().edit().putString("prefP4PStoragePrimaryStoragePath", p.getString("prefP4PStoragePrimaryStoragePath",null) ).apply();
		}

	}
	
	
	protected FinalizeMigrationWorker mUserIssuesMigrationFinalization;
	
	
	class FinalizeMigrationWorker extends EventAccumulatorWorker {
		FinalizeMigrationWorker(){
			// Listens on the app's serial executor for the two named events.
			super( App.get().getP4PSerialExecutor(),0L,"evUserIssuesUpdated","evDocAccessUpdated" );
		}
		
		@Override
		protected void processAccumulatedEvents(List<EventAccumulator.AccumulatedEvent> events) {
			// Does nothing until allEventsOnList reports both events in the batch; after one run
			// the worker is set inactive.
			if( !EventAccumulator.allEventsOnList(events,"evUserIssuesUpdated","evDocAccessUpdated") ){ return; }
			processingStarted();
			finalizeMigration();
			processingDone();
			setInactive();
		}
		
		
		protected void finalizeMigration(){
			try{
				PdfPlaces pdfPlaces = App.get().getState().getPdfPlaces();
				UserIssuesModelBuilder b = App.get().getUserIssuesPolicy().getUserIssuesModel().modify();
				RegionModel regionModel = App.get().getUserIssuesPolicy().getRegionModel();
				
				final int mAcrSz = mArchiveDocs.size();
				for( int i = 0;i < mAcrSz; i++ ){
					Issue ac = mArchiveDocs.get(i);
					try{
						// A document that pdfPlaces knows by the same id replaces the archived
						// copy; otherwise the archived Issue is added as stored.
						Issue ar = pdfPlaces.findDocumentById(ac.getId());
						if( ar == null ){
							b.addIssue(ac, false);
						} else {
							b.addIssue(ar, false);
						}
					} catch( Throwable th ){
					}
				}
				
				for( int i = 0;i < mHiddenDocs.length; i++ ){
					int docId = mHiddenDocs[i];
					try{
						b.setIssueHidden(docId,true);
					} catch( Throwable th ){
					}
				}
				
				for( int i = 0;i < mHiddenGroups.length; i++ ){
					int groupId = mHiddenGroups[i];
					try{
						
						Group g = pdfPlaces.findGroupById(groupId);
						if( g != null ){
							
							// Only local-edition groups with a parent id of zero or more are
							// restored, as the selected region under their parent group.
							if( g.getParentGroupId() < 0 ){ continue; }
							if( !g.isLocalEdition() ){ continue; }
							
							Group p = g.getParentGroup();
							regionModel.setSelectedRegion(g, p, false);
							
						}
						
					} catch( Throwable th ){
					}
				}
				
				// Each item is tried on its own, so a failure skips only that item; the model is
				// built once after all three loops.
				b.buildAndUpdate(true);
			} catch( Throwable th ){
			}
			// Reached even when building fails, so the flag is set and migration is not attempted
			// again.
			setMigrationComplete();
		}
		
	}
	
	
////// //// /// // Download issues
	
	protected File downloadedIssuesLegacyDir(){
		// Legacy downloads live in a .zips folder at the root of the primary storage.
		P4PStorageManager.Storage primaryStorage = P4PStorageManager.get().getPrimaryStorage(false);
		return new File(primaryStorage.getRootDir(),".zips");
	}
	
	protected boolean downloadedIssuesMigrate(){
		try{
			
			File fLegacyDir = downloadedIssuesLegacyDir();
			// No legacy folder counts as success.
			if( !fLegacyDir.isDirectory() || !fLegacyDir.exists() ){
				return true;
			}
			
			File fNewDir = downloadedIssuesNewDir();
			List<FileOp> ops = new ArrayList<FileOp>();
			File[] fIssues = fLegacyDir.listFiles();
			for( File f : fIssues ){
				String name = f.getName();
				File fSrc = new File(fLegacyDir,name);
				File fDest = new File(fNewDir,name);
				// A rename is tried first; only files it cannot move get a FileOp, given runStat
				// when created, and all those moves run after the loop.
				if( !fSrc.renameTo(fDest) ){
					FileOp op = FileOp.createMove(fSrc,fDest);
					if( op != null ){
						op.runStat();
						ops.add(op);
					}
				}
			}
			
			boolean succ = true;
			for( FileOp op : ops ){
				if( !op.runOp() ){ succ = false; }
			}
			
			// The legacy folder is deleted whatever the moves returned; true needs every move and
			// the delete to succeed, while a null delete op, an unreadable listing or any
			// exception gives false.
			FileOp opDel = FileOp.createDelete(fLegacyDir);
			if( opDel != null ){
				opDel.runStat();
				boolean deleted = opDel.runOp();
				return succ && deleted;
			}
			
		} catch( Throwable th ){
		}
		return false;
	}
	
	
////// //// /// // Legacy bookmark stuff
	
	// bookmarks are stored within a folder
	private List<FileOp> zzzProbablyNotUsed_getDownloadedBookmarks(){
		// Builds but does not run delete ops for each file in the legacy .bookmarks folder and
		// then the folder itself, plus move ops taking each "cm"-prefixed subfolder of the legacy
		// base dir into the new data dir.
		File fBase =  getLegacyBaseStorageDir();
		List<FileOp> ret = new ArrayList<FileOp>();
		File fDirBookmarks = new File(fBase,".bookmarks");
		if( fDirBookmarks.isDirectory() && fDirBookmarks.exists() ){
			
			File[] fBook = fDirBookmarks.listFiles();
			for( File f : fBook ){
				FileOp op = FileOp.createDelete(f);
				if( op != null ){ 
					op.runStat();
					ret.add(op);
				}
			}
			
			FileOp op = FileOp.createDelete(fDirBookmarks);
			if( op != null ){ 
				op.runStat();
				ret.add(op);
			}
			
		}
		
		// move cloud manager folders to the base data dir
		
		File[] fCloudManagerBookmarks = fBase.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
            	if( file.isDirectory() && file.getName().startsWith("cm") ){
            		return true;
            	}
                return false;
            }
        });
		
		File fBaseBooks = App.get().getStoragePolicy().getBaseDataDir();
		for( File f:fCloudManagerBookmarks ){
			File fDestDir = new File(fBaseBooks, f.getName() );
			FileOp op = FileOp.createMove(f,fDestDir);
			if( op != null ){ 
				op.runStat();
				ret.add(op);
			}
			
		}
		
		
		

		
		return ret;
	}
	
	/**
	 * Runs the ops in list order, so bookmark files go before their folder; later ops still run
	 * after a failure, which only turns the result false.
	 */
	public boolean zzzProbablyNotUsed_performBookmarkMigration(){
		boolean succ = true;
		List<FileOp> ops = zzzProbablyNotUsed_getDownloadedBookmarks();
		for( FileOp op : ops ){
			if( !op.runOp() ){ succ = false; }
		}
		return succ;
	}
	
	
////// //// /// // Cloud Manager
	
	private void cloudManagerMigrate(){
		try{
			
			String prefix = null;
			// Same "cm" name as cloudManagerNewDir, so only the parent directory changes.
			String sk = "" + ( (getLegacyP4PSsoId()==null) ? getLegacyAppId() : getLegacyP4PSsoId() ) + App.get().getAppConsts().APPLICATION_ID();
			prefix = "cm" + CryptoUtil.calculateMD5(sk);
			File fCloudManagerLegacy = new File( getLegacyBaseStorageDir(),prefix );
			File fCloudManagerNewDir = this.cloudManagerNewDir();
			
			
			if( fCloudManagerLegacy.isDirectory() && fCloudManagerLegacy.exists() ){
				// An existing target leaves the legacy folder in place; a failed rename falls back
				// to a FileOp move whose result is ignored.
				if( !fCloudManagerNewDir.exists() ){
					boolean rnSuccess = fCloudManagerLegacy.renameTo(fCloudManagerNewDir);
					if( !rnSuccess ){
						FileOp op = FileOp.createMove(fCloudManagerLegacy, fCloudManagerNewDir);
						if( op != null ){
							op.runStat();
							op.runOp();
						}
					}
				}
			}
			
		} catch (Throwable e){
		}
	}
	
	
////// //// /// // Cache cleanup
	
	
	private void cleanupCache(){
		File fBase = App.get().getExternalCacheDir();
		File fCacheMain = new File(fBase,".gthumbs");
		FilesUtil.purgeDir(fCacheMain,true);
	}
	
	private void cleanupObsoleteFiles(){
		File fDirMain = this.getLegacyBaseStorageDir();
		// A null base dir or listing skips cleanup; every other entry is removed unless
		// canBeDeleted keeps it, e.g. new data, cache or log dirs under the same root.
		File fs[] = ( fDirMain == null ) ? null : fDirMain.listFiles();
		if( fs == null ){ return; }
		for( int i = 0;i < fs.length;i++ ){
			File f = fs[i];
			if( canBeDeleted(f) ){
				if( f.isDirectory() ){
					FilesUtil.purgeDir(f, true);
				} else {
					f.delete();
				}
			}
			
		}
	}
	
	
////// //// /// // In-apps

	
	
	
	protected File inappMessagesLegacyModelFile(){
		// The name is the MD5 of the legacy udid plus ".iamsg", so this may generate and cache a
		// udid.
		String modelFname = CryptoUtil.calculateMD5(getLegacyUDID()+".iamsg");
		File inapp_model = new File( getLegacyBaseStorageDir(), modelFname );
		return inapp_model;

	}
	
	protected File inappMessagesLegacyDir(){
		File fBase = getLegacyBaseStorageDir();
		File inapp_dir =  new File(fBase,".inappmsgs");
		return inapp_dir;
	}


	
	public boolean inappMessagesMigrate(){
		
		File inapp_model = inappMessagesLegacyModelFile(); 
		File inapp_dir = inappMessagesLegacyDir();
		
		inappMessagesNewModelFile();
		File outputFldr = inappMessagesNewDir();
		
		
		
		// The in-app model key comes from the settings key string mixed with the udid, not with
		// account id and ANDROID_ID.
		byte[] sk = SS_SETTINGS_SK(getLegacyUDID());
		
		InappMessagesLoader inappsLoader = new InappMessagesLoader(inapp_model.getAbsolutePath(),sk);
		boolean processed = inappsLoader.load();
		
		
		// True only when the model loads and is valid and the content folder is moved by rename or
		// FileOp; a missing folder, an existing target or a failed move gives false.
		if ( processed && inappsLoader.isValid() ){
			
			// move content directory to new target
			if( inapp_dir.isDirectory() && inapp_dir.exists() ){
				if( !outputFldr.exists() ){
					boolean rnSuccess = inapp_dir.renameTo(outputFldr);
					if( !rnSuccess ){
						FileOp op = FileOp.createMove(inapp_dir, outputFldr);
						if( op != null ){
							op.runStat();
							if( op.runOp() ){
								return true;
							} else {
								return false;
							}
						} else {
							return false;
						}
					}
					return true;
				} else {
					// target already exists
					return false;
				}
			}
			
			return false;
			
		}
		
		return false;
	}

}
