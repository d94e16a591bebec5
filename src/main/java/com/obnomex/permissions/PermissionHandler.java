/*
 * Runs callbacks once runtime permissions are settled. execWithPermissions builds a PermissionExec
 * and makes it the single pending request, replacing any earlier unresolved one. execute either
 * fires onGranted at once or asks the system. The activity must then pass its permission result to
 * processOnRequestPermissionsResult, which drops granted permissions from the pending set and runs
 * the granted or denied callback before clearing the request.
 */
package com.obnomex.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.obnomex.p4p.core.REQUEST_CODE;

import java.util.HashSet;

public class PermissionHandler {

	private static PermissionHandler mSingleton = null;
	private static PermissionExec mCurrExec = null;
	/**
	 * 23 is the API level of Android 6, where runtime permission requests began.
	 */
	public static final int ANDROID6_API_SDK_INT = 23;

	static void setCurrentExec( PermissionExec e ){
		mCurrExec = e;
	}

	public static PermissionHandler get(){
		if( mSingleton==null ){
			mSingleton = new PermissionHandler();
		}

		return mSingleton;
	}




	public PermissionExec execWithPermissions( String[] permissions ){
		synchronized ( this ){
			PermissionExec e = new PermissionExec( permissions );
			mCurrExec = e;
			return e;
		}
	}

	/**
	 *
	 * @return Returns true if the result belonged to a pending permission request, false otherwise
	 */

	public boolean processOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		synchronized ( this ) {
			// Only results with ASK_FOR_PERMISSION while a request is pending are consumed.
			// Otherwise false tells the caller to handle the result itself.
			if( requestCode==REQUEST_CODE.ASK_FOR_PERMISSION && mCurrExec!=null ){

				// An empty or null result runs the cancelled callback. mCurrExec stays set here,
				// so a later result for the same request still reaches it.
				if(permissions==null||permissions.length==0||grantResults==null||grantResults.length==0){
					// Every callback call catches Throwable, so an unset or failing callback
					// cannot escape, and the result still counts as handled.
					try{ mCurrExec.cancelledCallback.run(); }catch ( Throwable t ){}
					return true;
				}

				// grantResults is read with the same index as permissions, so both arrays must be
				// at least as long as permissions.
				for( int i=0;i<permissions.length;++i ){
					if( grantResults[i]== PackageManager.PERMISSION_GRANTED ){
						mCurrExec.pendingPermissions.remove( permissions[i] );
					}
				}

				// For example, requesting both storage permissions with only read granted leaves
				// write pending, so the denied callback runs.
				if( mCurrExec.pendingPermissions.isEmpty() ){
					try{ mCurrExec.grantedCallback.run(); }catch ( Throwable t ){}

				}else{
					try{ mCurrExec.deniedCallback.run(); }catch ( Throwable t ){}
				}

				mCurrExec=null;
				return true;
			}else {

				return false;
			}
		}
	}

	public final static String[] STORAGE_PERMISSION = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE
	};

	public static class PermissionExec {
		protected String[] permissions;
		protected PermissionExec( String[] p ){
			permissions= p;
			for( int i=0;i<permissions.length;++i ){
				pendingPermissions.add( permissions[i] );
			}
		}

		Runnable grantedCallback;
		public PermissionExec onGranted( Runnable r ){
			grantedCallback = r;
			return this;
		}

		Runnable deniedCallback;
		public PermissionExec onDenied( Runnable r ){
			deniedCallback = r;
			return this;
		}

		/**
		 * Will be executed when the first result on permissions-request is null or arrays are empty
		 */
		Runnable cancelledCallback;
		public PermissionExec onRequestCancelled( Runnable r ){
			cancelledCallback = r;
			return this;
		}

		public boolean hasAllRequestedPermissions( Activity a ){
			if( permissions!=null ) {
				for (int i = 0; i < permissions.length; ++i) {
					if (a.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
						return false;
					}
				}
			}

			return true;
		}

		/**
		 * Filled in the constructor from permissions; repeated names collapse into one entry.
		 */
		HashSet<String> pendingPermissions = new HashSet<>();

		/**
		 *
		 * @return True if all permissions are already granted, false if they had to be requested
		 */
		public boolean execute( Activity a ) {
			// grantedCallback must be set before execute, because here it runs directly on the
			// caller's thread.
			if ( hasAllRequestedPermissions( a ) ) {
				grantedCallback.run();
				setCurrentExec( null );
				return true;

			} else {
				a.requestPermissions( permissions, REQUEST_CODE.ASK_FOR_PERMISSION );
				return false;
			}
		}
	}
}
