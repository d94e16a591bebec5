/*
 * Collects analytics events for issue downloads, issue openings, subscription login and logout,
 * and purchases, and sends each to P4PLifeTracker with the autologin flag as the last argument.
 * Two flags live in the app's default SharedPreferences. Download bookkeeping lives only in
 * memory: setDownloadProperties records, per issue id, whether a download was auto-initiated and
 * when it started. The evIssueDirUpdate handler, registered in the constructor, and
 * trackPageByPageDownloadFail read those records when a download ends. Most tracking methods catch
 * every Throwable and drop it. PurchaseJson builds the JSON payload attached to purchase events.
 */
package com.obnomex.p4p.core;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.network.NetworkPolicy;
import com.obnomex.p4p.policies.storage.IssueDirEvent;
import com.obnomex.p4p.policies.storage.download.zip.ZipDir;

import java.io.File;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class P4PTracking implements EvReceiver {
	
	/**
	 * Preference key for the anonymized flag; when it is unset, the constructor's default applies.
	 */
	public static final String PREF_TRACKING_ANONYMIZED = "p4pTrackingAnonymized";
	/**
	 * Preference key for the autologin flag; when it is unset, it counts as false.
	 */
	public static final String PREF_TRACKING_AUTOLOGIN = "p4pTrackingAutologin";

	public static final String CP_APPID					= "app_id";
	public static final String CP_SSOID 		   		= "sso_id";				// general user id
	public static final String CP_PUSH_ENABLED   		= "push_enabled"; 		// true || false
	public static final String CP_ANONYMOUS 	   		= "anonymous"; 			// true || false
	public static final String CP_SELECTED_REGION   	= "selected_region";	// regionCode
	public static final String CP_ACTIVE_PUSH_CHANNELS 	= "active_push_channels"; // pushChannelCode, pushChannelCode, ...
	public static final String CP_APP_TYPE  			= "app_type";
	public static final String CP_BUILD_TYPE 			= "app_build_type";

	public static final String CP_APP_TYPE_P4P 			= "p4p";

	public static final String TRACKING_ISSUE_OPEN_EVENT  		= "open_issue";
	public static final String TRACKING_ISSUE_DOWNLOAD_COMPLETE = "download";
	public static final String TRACKING_ISSUE_DOWNLOAD_FAILED   = "download_fail";
	public static final String TRACKING_LOGIN_EVENT				= "login";
	public static final String TRACKING_LOGOUT_EVENT			= "logout";
	public static final String TRACKING_PURCHASE_EVENT			= "purchase";

	// // // // // // // // // // // // Members  // // // // // // // // // // // // 
	// keep track of which issue downloads were initiated automatically and when downloads started
	protected HashSet<Integer> mAutoDownloadInitiatedIssueIds = new HashSet<Integer>();
	/**
	 * Download start times keyed by issue id. Readers fall back to the current unix timestamp when
	 * an id has no entry.
	 */
	protected SparseArray<Long> mDownloadStartTimesTimestamps  = new SparseArray<Long>();
	
	protected SharedPreferences mAppPrefs;
	protected App mApp;
	/**
	 * Value of isTrackingAnonymized until setTrackingAnonymized has stored an explicit value.
	 */
	protected final boolean mTrackingIsAnonymizedByDefault;

	// // // // // // // // // // // // Constructor & Initialisation // // // // // // // // // // // // 
	P4PTracking(App app, boolean trackingIsAnonymizedByDefault){
		mApp = app;
		mTrackingIsAnonymizedByDefault = trackingIsAnonymizedByDefault;

		// Preferences come from the App singleton, not from the app argument stored just above.
		mAppPrefs = App.get().getDefaultPreferences();
		// Subscribes to issue directory updates; uiEvent turns ready and error updates into
		// download events.
		EV.register("evIssueDirUpdate", this);
	}

	// // // // // // // // // // // // Public // // // // // // // // // // // //
	public String getAutoLoginParameter() {
		// Sent as the string "1" or "0" as the last argument of every event in this class except
		// logout.
		if (isAutoLogin()) {
			return "1";
		} else {
			return "0";
		}
	}

	public boolean isAutoLogin() {
		return mAppPrefs.getBoolean(PREF_TRACKING_AUTOLOGIN, false);
	}

	public boolean isTrackingAnonymized() {
	   return mAppPrefs.getBoolean(PREF_TRACKING_ANONYMIZED, mTrackingIsAnonymizedByDefault);
    }

	// // // // // // // // // // // // Super-Tracking // // // // // // // // // // // // 
	@SuppressLint("ApplySharedPref")
	public void setAutoLogin(boolean loginFlag) {
		String prefKey = PREF_TRACKING_AUTOLOGIN;
		// commit() writes synchronously, so a read straight after sees the new value; the
		// annotation silences the lint warning about this.
		mAppPrefs.edit().putBoolean(prefKey, loginFlag).commit();
	}

	@SuppressLint("ApplySharedPref")
	public void setTrackingAnonymized(boolean anonymized) {
	   String prefKey = PREF_TRACKING_ANONYMIZED;
	   mAppPrefs.edit().putBoolean(prefKey, anonymized).commit();
    }

	public void setDownloadProperties(int issueId, boolean downloadSizeForWifiOnly, long timeStamp){
		// A true flag marks the issue as auto-initiated. A false flag clears an earlier mark, so a
		// later manual download of the same issue is not reported as automatic.
		if(downloadSizeForWifiOnly)
			mAutoDownloadInitiatedIssueIds.add(issueId);
		else
			mAutoDownloadInitiatedIssueIds.remove(issueId);

		// Replaces any start time stored earlier for the same issue.
		mDownloadStartTimesTimestamps.put(issueId, timeStamp);
	}

	public void trackPageByPageDownloadFail(File p4pDir, int httpStatusCode, String error){
		try {
			// The directory name must be the numeric issue id, e.g. "4711" gives 4711. Any other
			// name throws NumberFormatException, the catch below absorbs it, and no event is sent.
			int issueId= Integer.parseInt(p4pDir.getName());
			// A null issue makes issue.getId() below throw, which the catch also absorbs.
			Issue issue = App.get().getState().getPdfPlaces().findDocumentById(issueId);

			NetworkPolicy.NETWORK network = App.get().getNetworkPolicy().getActiveNetwork();
			String netStr=null;
			// WIFI maps to "WIFI", MOBILE to "3G", and anything else to "UNKNOWN".
			if(network == NetworkPolicy.NETWORK.WIFI) {
				netStr="WIFI";
			}else if(network == NetworkPolicy.NETWORK.MOBILE){
				netStr="3G";
			}else {
				netStr="UNKNOWN";
			}

			long downloadStartedAt = mDownloadStartTimesTimestamps.get(issueId, App.get().getUnixTimestamp()); // fallback to now

			// Counted as automatic only when the issue was marked and the app is not active.
			// Unlike uiEvent, this path leaves the mark in place.
			int autoDownload = mAutoDownloadInitiatedIssueIds.contains(issue.getId()) && !App.get().isAppActive() ? 1 : 0;

			P4PLifeTracker.get().trackEvent(TRACKING_ISSUE_DOWNLOAD_FAILED, autoDownload, issueId,
					issue.getGroupId(), httpStatusCode, error, netStr, 0, downloadStartedAt, getAutoLoginParameter());

		} catch (Throwable t) {
		}
	}

	public void trackIssueOpened(int issueId, int groupId, int folioId, String type) {
		try{
			int i= 0;
			// A type of "html" sends 1, any other type sends 0. A null type throws inside the try,
			// and nothing is sent.
			if(type.equals("html")) {
				i= 1;
			}
			P4PLifeTracker.get().trackEvent(TRACKING_ISSUE_OPEN_EVENT, "", issueId, groupId, folioId, i, getAutoLoginParameter());
		}catch (Throwable t) {
		}
	}

	public void trackExternalAboLogin(boolean loginSuccessful, JSONArray productIdsAsJsonArr, Date expiryDateIso, String product) {
		// The product id array goes out as its JSON text, e.g. ["a","b"]. There is no try here, so
		// a null array throws to the caller.
		String expiry = productIdsAsJsonArr.toString();
		// Milliseconds become seconds, e.g. 1700000000000 gives 1700000000; a null date sends 0.
		long expireDate = expiryDateIso==null?0 : expiryDateIso.getTime() / 1000L;

		// A null product is sent as an empty string.
		if(product==null) {
			product = "";
		}
		P4PLifeTracker.get().trackEvent(TRACKING_LOGIN_EVENT, loginSuccessful ? 1 : 0, expiry, expireDate, product, getAutoLoginParameter());
	}

	public void trackExternalAboLogout(boolean logoutSuccessful) {
		// No autologin parameter is sent with logout.
		P4PLifeTracker.get().trackEvent(TRACKING_LOGOUT_EVENT, logoutSuccessful?1:0);
	}

	/**
	 * @param explicitPurchaseType If not null, this purchase type is tracked; otherwise the type is
	 *  determined from the product id and the purchase dates.
	 */
	public void trackPurchase(String product, PURCHASE_TYPE explicitPurchaseType, int folioId, int issueId,
							  Date purchaseStartDate, Date purchaseEndDate, P4PTracking.PurchaseJson bearer){
		try {
            PURCHASE_TYPE purchaseType = explicitPurchaseType;

            // If determinePurchaseType returns null, purchaseTypeToString throws on the null
            // switch, the catch drops it, and no event is sent.
            if (purchaseType == null) {
                // Arguments are passed end first, matching determinePurchaseType's order. A null
                // date throws here and is caught.
                purchaseType = P4PTracking.determinePurchaseType(product, purchaseEndDate.getTime(), purchaseStartDate.getTime());
            }

            // Transform format of timestamp using seconds
			long purchaseStartMillis = purchaseStartDate.getTime() / 1000L;
			// Both start and end values are seconds, using the same division as the login event.
			long purchaseEndMillis = purchaseEndDate.getTime() / 1000L;
			// bearer is sent as its JSON text; a null bearer throws and is caught.
			P4PLifeTracker.get().trackEvent(TRACKING_PURCHASE_EVENT,
					product, folioId, purchaseTypeToString(purchaseType), "android",
					issueId, purchaseStartMillis, purchaseEndMillis, bearer.toString(),
					getAutoLoginParameter());

        } catch (Throwable t) {
		}
	}

	// // // // // // // // // // // // Other // // // // // // // // // // // //
	
	@Override
	public boolean uiEvent(String aEvCode, Object aParams) {
		// Other event codes are ignored but still return true.
		if(aEvCode.equals("evIssueDirUpdate")) {
			try {
				// A parameter of another type throws ClassCastException, and the catch drops it.
				IssueDirEvent event = (IssueDirEvent) aParams;

				if(event.isReady()){
					ZipDir dir = (ZipDir) event.getDir();
					Issue issue = App.get().getState().getPdfPlaces().findDocumentById(dir.getIssueId());

					// Page-by-page downloads are recognised only from the final download URL.
					boolean isPageByPageDownload = Issue.isPPDUrlFirstPageUrl(dir.getFinalDownloadUrl());
					String akamiUrl = issue.getPdfZipAkamiUrl(); // find out whether the downloaded file was fetched from the origin or akami
					boolean downloadedFromAkami = dir.getFinalDownloadUrl().equals(akamiUrl); // that means we were able to download the akami zip = downloaded from akami
					boolean issueIsDownloadReady = issue.isOnAkamai() && dir.isSecureDownload() && !(dir.getFinalDownloadUrl().contains("&AKAMAIFAILED=1"));
					// Counted as Akamai when the final URL equals the issue's Akamai zip URL. It
					// also counts when the issue is on Akamai, the download was secure and the URL
					// lacks the failure marker.
					boolean isDownloadedFromAkami = downloadedFromAkami || issueIsDownloadReady;

					boolean autoDownload = mAutoDownloadInitiatedIssueIds.contains(issue.getId()) && !App.get().isAppActive(); // was auto download enabled when the download was initiated

					// Only a whole-zip download clears the auto mark. For page-by-page downloads
					// the mark stays, so later events for the same issue still see it.
					if(!isPageByPageDownload) mAutoDownloadInitiatedIssueIds.remove(issue.getId());

					// Find out under what conditions this issue is considered free
					String[] freeReasons = App.get().getAccessPolicy().getDocAccessProducts(issue);
					// Copies the access products in order, e.g. {"abo"} gives ["abo"]; an empty
					// list is sent as ["free"].
					JSONArray freeReasonsJson = new JSONArray();
					for(int reason=0; reason<freeReasons.length; ++reason) {
                        freeReasonsJson.put(freeReasons[reason]);
                    }
					if (freeReasonsJson.length() == 0) freeReasonsJson.put("free");

					P4PLifeTracker.get().trackEvent(TRACKING_ISSUE_DOWNLOAD_COMPLETE, autoDownload ? 1 : 0, issue.getId(),
							issue.getGroupId(), isDownloadedFromAkami ? 1 : 0, isPageByPageDownload ? 1 : 0,
							freeReasonsJson, dir.isPreview() ? 1:0,
							mDownloadStartTimesTimestamps.get(dir.getIssueId(), App.get().getUnixTimestamp()), // fallback to now
							getAutoLoginParameter());
				} else if(event.isError()){
					// Mirrors the ready branch for failures, but sends the directory's last error
					// and the network type instead of the Akamai and access-product fields.
					ZipDir dir = (ZipDir) event.getDir();
					Issue issue = App.get().getState().getPdfPlaces().findDocumentById(dir.getIssueId());

					boolean isPageByPageDownload = Issue.isPPDUrlFirstPageUrl(dir.getFinalDownloadUrl());

					boolean autoDownload = mAutoDownloadInitiatedIssueIds.contains(issue.getId()) && !App.get().isAppActive();

					if(!isPageByPageDownload) mAutoDownloadInitiatedIssueIds.remove(issue.getId());

					String error = dir.getLastDownloadError();

					NetworkPolicy.NETWORK network = App.get().getNetworkPolicy().getActiveNetwork();
					String netStr=null;
					if(network == NetworkPolicy.NETWORK.WIFI) {
						netStr="WIFI";
					}else if(network == NetworkPolicy.NETWORK.MOBILE){
						netStr="3G";
					}else {
						netStr="UNKNOWN";
					}

					P4PLifeTracker.get().trackEvent(TRACKING_ISSUE_DOWNLOAD_FAILED, autoDownload ? 1 : 0, issue.getId(),
							issue.getGroupId(), isPageByPageDownload ? 1 : 0, error, netStr, dir.isPreview() ? 1:0,
							mDownloadStartTimesTimestamps.get(dir.getIssueId(), App.get().getUnixTimestamp()), // fallback to now
							getAutoLoginParameter());
				}

			} catch (Throwable t) {
			}

		}

		// Always returns true, whether or not the event was handled.
		return true;
	}

	/**
	 * Parses the inApp productId to determine the type of purchase.
	 * If no type can be determined it returns <code>null</code>.
	 * 
	 * @param productId
	 * @param endDate (in milliseconds)
	 * @param startDate (in milliseconds)
	 */
	public static PURCHASE_TYPE determinePurchaseType(String productId, long endDate, long startDate) {
		// Difference in milliseconds; it matters only when no prefix below matches.
		long different = endDate - startDate;
		// Prefix checks run first and are case-sensitive, so "Coupon-123" is a COUPON whatever its
		// dates.
		if(productId.startsWith("freeIssue.")) {
			return PURCHASE_TYPE.FREEISSUE;

		} else if (productId.startsWith("probeAbo.")) {
			return PURCHASE_TYPE.PROBEABO;

		} else if (productId.startsWith("Coupon-")) {
			return PURCHASE_TYPE.COUPON;

		} else if (productId.startsWith("PrintAbo.")) {
			return PURCHASE_TYPE.PRINTABO;

		} else if ((different > 0) && (different < 86400000 * 1.5)) {
			return PURCHASE_TYPE.SINGLE;

		} else if (different > 86400000 * 1.5) {
			return PURCHASE_TYPE.ABO;
		}
		
		// Reached for a zero or negative span, or one of exactly 129600000 ms.
		return null;
	}
	
	public String purchaseTypeToString(PURCHASE_TYPE purchaseType){
		// BUNDLE and AUTORENEWAL are never returned by determinePurchaseType, so they only arrive
		// as an explicit type. A null type throws NullPointerException here.
		switch(purchaseType){
			case ABO: 
				return "ABO";
			case BUNDLE: 
				return "BUNDLE";		
			case SINGLE: 
				return "SINGLE";  
			case PROBEABO: 
				return "PROBEABO"; 
			case FREEISSUE: 
				return "FREEISSUE"; 
			case COUPON: 
				return "COUPON"; 
			case PRINTABO:
				return "PRINTABO";
            case AUTORENEWAL:
                return "AUTORENEWAL";
		}
		// Every current constant has a case, so this is reached only for a constant added without
		// one.
		return "";
	}


	public enum PURCHASE_TYPE {
		ABO, 
		BUNDLE, 
		SINGLE, 
		PROBEABO, 
		FREEISSUE, 
		COUPON,
		PRINTABO,
        AUTORENEWAL
	}

    /**
     * JSONObject with builder-style setters: each with-method returns this, so calls chain before
     * the object is passed to trackPurchase.
     */
    public static class PurchaseJson extends JSONObject {

        public static final String K_TRANSACTION_ID = "transaction_id";
        public static final String K_IS_RESTORED = "is_restored";
        public static final String K_IS_RENEWAL = "is_renewal";
		public static final String K_ORIGINAL_STORE_PRODUCT = "original_store_product";

//		Android in app info (optional: receipt token, in app price, ...)
		public static final String K_GP_TOKEN = "gp_token";
		public static final String K_CURRENCY = "currency";
		public static final String K_AMOUNT = "amount";

        public static final String K_VENDOR_ID = "vendor_id";


        /**
         * Both flags start as the string "0". With org.json, putting a null transaction id leaves
         * that key absent.
         */
        public PurchaseJson(String transactionId) {
            try {
                put(K_TRANSACTION_ID, transactionId);
                put(K_IS_RESTORED, "0");
                put(K_IS_RENEWAL, "0");
            } catch (Throwable ignored) {
            }
        }

        public PurchaseJson withIsRestoredFlag(boolean renewal) {
            try {
                // Writes the restored flag, despite the parameter name, and overwrites the
                // constructor's "0".
                put(K_IS_RESTORED, renewal ? "1" : "0");
            } catch (Throwable ignored) {
            }
            return this;
        }

        public PurchaseJson withIsRenewalFlag(boolean renewal) {
            try {
                // Overwrites the renewal flag set in the constructor with "1" or "0".
                put(K_IS_RENEWAL, renewal ? "1" : "0");
            } catch (Throwable ignored) {
            }
            return this;
        }

		public PurchaseJson withOriginalStoreProduct(String originalStoreProduct) {
			// A null value leaves the key out instead of writing it; the gp token, currency and
			// amount setters below do the same.
			if (originalStoreProduct == null) {
			    return this;
            }

			try {
				put(K_ORIGINAL_STORE_PRODUCT, originalStoreProduct);
			} catch (Throwable ignored) {
			}
			return this;
		}

        public PurchaseJson withGpToken(String gpToken) {
            if (gpToken == null) {
            	return this;
			}

            try {
                put(K_GP_TOKEN, gpToken);
            } catch (Throwable ignored) {
            }
            return this;
        }

		public PurchaseJson withPriceCurrency(String currency) {
			if (currency == null) {
				return this;
			}

			try {
				put(K_CURRENCY, currency);
			} catch (Throwable ignored) {
			}
			return this;
		}

		public PurchaseJson withPriceAmount(String amount) {
			if (amount == null) {
				return this;
			}

			try {
				// The amount is stored as the string it was given, not as a number.
				put(K_AMOUNT, amount);
			} catch (Throwable ignored) {
			}
			return this;
		}
    }
}
