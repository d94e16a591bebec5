/*
 * Base for one-time migrations of older app data: a stored preference flag decides whether
 * migration is still needed, and the preload task runs the subclass's performMigrationPreload and
 * sets the flag only on success. Helpers give the new locations for downloads, in-app messages and
 * cloud-manager data, and store the legacy ids encrypted. The legacy id getters return null unless
 * a subclass overrides them.
 */
package com.obnomex.p4p.policies.migration;

import com.obnomex.p4p.core.App;
import com.obnomex.util.CryptoUtil;

import java.io.File;

import org.json.JSONObject;

public abstract class MigrationPolicy {
	
	public static final String TAG = "P4PLib2";
	
	private static final String PREF_MIGRATION_FINISHED = "migrationDone";
	
	
	public MigrationPolicy(){
	}
	
	/**
	 * A missing flag counts as not done.
	 */
	public boolean shouldPerformMigration(){
		return !App.get().getDefaultPreferences().getBoolean(PREF_MIGRATION_FINISHED, false);
	}
	
	public Runnable getMigrationPreloadTask(){
		return new Runnable(){
			@Override
			public void run() {
				// Only a true result marks completion; false or any exception leaves the flag
				// unset, so shouldPerformMigration keeps returning true.
				try{
					boolean done = performMigrationPreload();
					if( done ){
						setMigrationComplete();
					}
				} catch(Throwable th){
				}
			}
		};
	}
	
	public void setMigrationComplete(){
		// commit writes synchronously, so the flag is stored before this returns.
		App.get().getDefaultPreferences().edit().putBoolean(PREF_MIGRATION_FINISHED, true).commit();
	}
	
	
	protected abstract boolean performMigrationPreload();
	
	
	/**
	 * Hook: some files might be protected from being deleted.
	 * E.g. cloud manager settings. A hook to block deletion enables us to cleanup entire locations. 
	 */
	public boolean canBeDeleted( File f ){
		// A plain prefix test on absolute paths: anything under the new data, cache or log
		// directories is kept, which lets a caller purge a legacy root that contains them.
		if( f.getAbsolutePath().startsWith(App.get().getStoragePolicy().getBaseDataDir().getAbsolutePath()) ){
			return false;
		}
		if( f.getAbsolutePath().startsWith(App.get().getStoragePolicy().getBaseCacheDir().getAbsolutePath()) ){
			return false;
		}
		if( f.getAbsolutePath().startsWith(App.get().getStoragePolicy().getP4PAppLogBaseDir().getAbsolutePath()) ){
			return false;
		}
		
		return true;
	}
	
	
	public String getLegacyP4PSsoToken(){ return null; }
	public String getLegacyP4PSsoId(){ return null; }
	public String getLegacyAppId(){ return null; }
	
	public String getLegacyMAC(){ return null; }
	public String getLegacyUDID(){ return null; }
	
	
	
////// //// /// // Download issues
	
	
	protected File downloadedIssuesNewDir(){
		File fTo = App.get().getStoragePolicy().getBaseDownloadsDir();
		return fTo;
	}
	
////// //// /// // In-app messages
	
	protected File inappMessagesNewDir(){
		File outputFldr = App.get().getStoragePolicy().getInappMsgContentDir();
		return outputFldr;
	}
	
	protected File inappMessagesNewModelFile(){
		File outputModel = new File(App.get().getStoragePolicy().getBaseDataDir(),"imm");
		return outputModel;
	}
	
////// //// /// // Cloudmanager

	protected File cloudManagerNewDir(){
		String prefix = null;
		// Prefers the legacy SSO id, else the app id, then appends the application id;
		// concatenation turns a null into the text "null". The folder name is "cm" plus the MD5 of
		// that string.
		String sk = "" + ( (getLegacyP4PSsoId()==null) ? getLegacyAppId() : getLegacyP4PSsoId() ) + App.get().getAppConsts().APPLICATION_ID();
		prefix = "cm" + CryptoUtil.calculateMD5(sk);
		File fDestCM = new File( App.get().getStoragePolicy().getBaseDataDir(),prefix );
		
		return fDestCM;
	}

////// //// /// // Storing user-id stuff
	
	protected void saveUserIdWith( String udid,String appId,String p4PlusUserSsoId,String p4PlusUserSsoToken ){
		JSONObject b = new JSONObject();
		try {
			b.put("udid",udid);
			b.put("appId",appId);
			b.put("p4pSsoId",p4PlusUserSsoId);
			b.put("p4pUserSsoToken",p4PlusUserSsoToken);
			
			// The four ids as JSON are encrypted with the ASCII bytes of the user-id password and
			// stored under "uidModel"; any failure skips storing.
			byte[] password = App.get().getAppConsts().USER_ID_MODEL_PASSWORD().getBytes("US-ASCII");
			String encrypted = CryptoUtil.encryptString(b.toString(), password );
			App.get().getDefaultPreferences().edit().putString("uidModel", encrypted).commit();
		} catch (Throwable e1) {
		}
	}
	
}
