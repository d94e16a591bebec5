package com.obnomex.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.obnomex.p4p.core.App;

/**
 * Information about installed apps: whether an app is installed, its launch intent and its store
 * entry.
 */
public final class AppsUtil {

	private AppsUtil() {
	}

	public static boolean isAppInstalled(Context c, String packageName) {
		if (packageName == null) return false;
		try {
			c.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * @param appIdentifier the package name of the app
	 */
	public static AppProps getAppProps(Context c, String appIdentifier) {
		return new AppProps(c.getApplicationContext(), appIdentifier);
	}

	/**
	 * @return the properties of this app
	 */
	public static AppProps getThisAppProps() {
		Context c = App.get().getApplicationContext();
		return new AppProps(c, c.getPackageName());
	}

	public static class AppProps {

		private final Context mContext;
		private final String mPackageName;

		AppProps(Context context, String packageName) {
			mContext = context;
			mPackageName = packageName;
		}

		public String getPackageName() {
			return mPackageName;
		}

		public boolean isInstalled() {
			return isAppInstalled(mContext, mPackageName);
		}

		/**
		 * @return the launcher intent of the app, or null when it has none (or isn't installed)
		 */
		public Intent getLaunchIntent() {
			try {
				return mContext.getPackageManager().getLaunchIntentForPackage(mPackageName);
			} catch (Throwable t) {
				return null;
			}
		}

		public boolean canLaunch() {
			return getLaunchIntent() != null;
		}

		/**
		 * Starts the app; does nothing when it can't be launched.
		 */
		public void startApp(Activity a) {
			Intent intent = getLaunchIntent();
			if (intent == null) return;
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			a.startActivity(intent);
		}

		/**
		 * Opens the store page of the app, in the Play Store app or, if that isn't available (or
		 * webOnly is set), in the browser.
		 */
		public void gotoStore(Activity a, boolean webOnly) {
			if (!webOnly) {
				try {
					a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mPackageName)));
					return;
				} catch (ActivityNotFoundException ignored) {
				}
			}
			try {
				a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mPackageName)));
			} catch (ActivityNotFoundException ignored) {
			}
		}
	}
}
