/*
 * Builds a configuration snapshot for one app or company from server JSON: the static parse
 * methods pick a single object (given directly, or found by companyId or appId in an array), read
 * required keys strictly and optional keys leniently into fields, and keep the object's text for
 * toString and getUnparsedData. Timestamp strings are read with a GMT "yyyy-MM-dd HH:mm:ss" format
 * and fall back to the epoch when they are absent or malformed. Per-country download URLs are held
 * in CountryPdfPlaceJSON holders keyed by country, and HTML file entries are held in FileHTML
 * instances; both are inner classes, so each is created through the parsed instance. After
 * parsing, state changes through setServerLastModified and through the maps and list that getters
 * return directly.
 */
package com.obnomex.p4p.model;

import com.obnomex.util.SimpleGMTDateFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainJSON implements P4PCache.P4PCacheable {

	public static final String DBG_TAG = MainJSON.class.getSimpleName();

	private static final String UTF_8 = "utf-8";
	private String mAdvertisementsJSON;
	private String mAdvertisementsJSONUpdate;
	private Date mAdvertisementsJSONUpdateDate;
	private String mAkamaiUrl;
	private String mAndroidPricesCsvModified;
	private String mAndroidPricesCsvUrl;
	private String mAndroidStoreLink;
	private String mAppId;
	private P4PAppSettings mAppSettings;
	private String mAppSettingsJsonStr;
	private String mAppStoreLink;
	private String mAvCategoriesJSONUpdate;
	/**
	 * Parsed from avCategoriesJSONUpdate; holds the epoch (new Date(0)) when that key is missing,
	 * because optString then yields an empty string that the formatter rejects.
	 */
	private Date mAvCategoriesJSONUpdateDate;
	private String mAvHtmlTemplateModified;
	private String mAvHtmlTemplateZipUrl;
	private String mBlackBerryStoreLink;
	private String mBundlesJSON;
	private String mBundlesJSONUpdate;
	private Date mBundlesJSONUpdateDate;
	private String mCalculatedAndroidCS1;
	private String mCategoriesJSON;
	private String mCategoriesJSONUpdate;
	private Date mCategoriesJSONUpdateDate;
	private int mCompanyId;
	private String mCompanyJsonDataStr;
	private String mCompanyName;
	/**
	 * Maps a country key to its download URLs; filled by parse from countryPdfPlaceJSON, where a
	 * key whose array is empty gets no entry.
	 */
	private HashMap<String, CountryPdfPlaceJSON> mCountryPdfPlaces;
	private String mCouponCheck;
	private String mCrashreportURL;
	/**
	 * Keys and string values are copied from feedbackEmailAndroid, or from feedbackEmail when the
	 * Android key is absent; the map is left empty, not null, when neither key exists.
	 */
	private HashMap<String, String> mFeedbackEmail;
	/**
	 * Built from the filesHTML object; empty when that object is absent, and cut short at the
	 * first entry that fails to parse, keeping the entries added before it.
	 */
	private List<FileHTML> mFilesHtml;
	private JSONObject mFilesHtmlParams;
	private String mGetAppIdUrl;
	private HelloMessage mHelloMessage;
	private boolean mInAppMsg;
	private String mJTSVAboServerUrl;
	private String mKindleStoreLink;
	private String mMinAndroidAppVersion;
	private String mMinBlackBerryAppVersion;
	private String mMinKindleAppVersion;
	private String mMinVersion;
	private String mPaymentsBuy;
	private String mPaymentsList;
	private String mPaymentsProbeAbo;
	private String mPdfCategoriesJSON;
	private String mPdfCategoriesJSONUpdate;
	/**
	 * Holds the epoch when pdfCategoriesJSONUpdate fails to parse; the raw string is still kept in
	 * the field above.
	 */
	private Date mPdfCategoriesJSONUpdateDate;
	private String mPdfOpenStatisticsUrl;
	private String mPdfPlacesJSONUpdate;
	private Date mPdfPlacesJSONUpdateDate;
	private String mProductsJSON;
	private String mProductsJSONUpdate;
	/**
	 * Uses the same epoch fallback as the PDF category date, applied to productsJSONUpdate.
	 */
	private Date mProductsJSONUpdateDate;
	private String mPubPdfPlacesJSON;
	private String mPubPdfPlacesJSONZIP;
	private String mPushServerUrl;
	private boolean mRatePopup;
	private String mRegisterDeviceUrl;
	private int mRenderTimeout;
	private String mResetAppIdUrl;
	private String mRichMediaIconsZipUrl;
	private String mRichmediaIconsZipModified;
	/**
	 * Null until it is set or first read; getServerLastModified replaces null with the epoch.
	 */
	private Date mServerLastModified;
	private String mSetResetFlagUrl;
	private String mTestPdfPlacesJSON;
	private String mTestPdfPlacesJSONZIP;
	private int mTopTitleLimit;
	private String mUnregisterDeviceUrl;
	private String mUpdateText;
	
	/**
	 * Per-instance formatter read by FileHTML's constructor; it reads the text as GMT.
	 * SimpleDateFormat keeps parse state internally, and the library does not support sharing one
	 * instance across threads.
	 */
	private SimpleDateFormat sdf = new SimpleGMTDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private String mImpressumUrl = null;
	private String mImpressumModified = null;
	
	private String mDataPrivacyUrl = null;
	private String mDataPrivacyModified = null;
	
	/**
	 * Name-value pairs read by getParameter, getIntParameter and the Google Play getters; a name
	 * that is not present yields null.
	 */
	private HashMap<String, String> mParameters = new HashMap<String, String>();
	
	private String externalAboServerUrl = null;
	private String downloadsReportUrl = null;
	
	/**
	 * Milliseconds since the epoch for avTemplateZipModified, or 0 when that value is absent or
	 * unparseable.
	 */
	private long mAvHtmlTemplateModifiedTimestamp = 0;

	private boolean mProbeAboOncePerApp = false;
	
	/**
	 * Reported by canBeSavedToCache; in this class its only assignment is this initializer.
	 */
	private boolean mCanBeSavedToCache = true;
	
	/*************************
	 * CACHE
	 *************************/
    
	private static final int P4P_CACHE_VERSION = 1;
	@Override
	public void p4pCacheSerialize(DataOutput out)
	{
	}

	@Override
	public void p4pCacheDeserialize(DataInput dis)
	{
	}
	
	/*************************
	 * INNER CLASS
	 *************************/
	public class FileHTML {
		/**
		 * Key of this entry inside the filesHTML object.
		 */
		public final String name;
		public final String url;
		/**
		 * Parsed with the owning MainJSON's GMT formatter. The constructor throws if the modified
		 * value is missing or malformed, so no instance exists with a null date.
		 */
		public final Date modified;
		
		/**
		 * Requires an enclosing MainJSON because it reads that instance's sdf field.
		 */
		public FileHTML(String name, JSONObject params) throws ParseException {
			super();
			this.name = name;
			// Stays null when the entry has no url.
			this.url = params.optString("url", null);
			this.modified = sdf.parse(params.optString("modified", null));
		}
	}
	
	/*************************
	 * PARSING
	 *************************/
	
	public static MainJSON parse(String json) throws JSONException {
		// Stores the caller's text unchanged as the unparsed data.
		return parse(new JSONObject(json), json);
	}
	
	/**
	 * Returns the first array element whose companyId equals the given id, or null when none
	 * matches. An element without an integer companyId throws JSONException and stops the search.
	 * The stored text is the element re-serialised by toString, not the original substring of
	 * jsons.
	 */
	public static MainJSON parse(String jsons, int companyId) throws JSONException {
		JSONArray arr = new JSONArray(jsons);
		for (int i = 0; i < arr.length(); i++) {
			JSONObject obj = arr.getJSONObject(i);
			int companyId2 = obj.getInt("companyId");
			if (companyId2 == companyId) {
				String json = obj.toString();
				return parse(obj, json);
			}
		}
		return null;
	}
	
	/**
	 * Works like the companyId lookup, except that elements lacking appId are skipped instead of
	 * failing. The first equal appId wins and null means no match; equals is called on the
	 * element's value, so a null appId argument never matches.
	 */
	public static MainJSON parse(String jsons, String appId) throws JSONException {
		JSONArray arr = new JSONArray(jsons);
		for (int i = 0; i < arr.length(); i++) {
			JSONObject obj = arr.getJSONObject(i);
			if (obj.has("appId") && obj.getString("appId").equals(appId)) {
				String json = obj.toString();
				return parse(obj, json);
			}
		}
		return null;
	}
	
	private static MainJSON parse(JSONObject obj, String json) throws JSONException {
		// A local formatter, separate from the instance field, reads the top-level dates.
		SimpleDateFormat sdf = new SimpleGMTDateFormat("yyyy-MM-dd HH:mm:ss");
		MainJSON mj = new MainJSON();	
		mj.mCompanyJsonDataStr = json;
		mj.mCountryPdfPlaces = new HashMap<String, MainJSON.CountryPdfPlaceJSON>();
		
		String val;
		
		// Keys read with getString, getInt or getJSONObject are required, and a missing one throws
		// JSONException, so no instance is returned. Keys read through opt methods or guarded by
		// has are optional.
		mj.mAppId = obj.getString("appId");
		mj.mPdfCategoriesJSON = obj.getString("pdfCategoriesJSON");
		mj.mPdfCategoriesJSONUpdate = obj.getString("pdfCategoriesJSONUpdate");
		try {
			// Any failure leaves the epoch as the date. Text that does not match yyyy-MM-dd
			// HH:mm:ss, such as a date without its time part, throws here.
			mj.mPdfCategoriesJSONUpdateDate = sdf.parse(mj.mPdfCategoriesJSONUpdate);
		} catch (Throwable e) { mj.mPdfCategoriesJSONUpdateDate = new Date(0); }
		// optString returns an empty string for a missing key, so val is never null here; an empty
		// string fails to parse and gives the epoch.
		mj.mAvCategoriesJSONUpdate = val = obj.optString("avCategoriesJSONUpdate");
		try {
			mj.mAvCategoriesJSONUpdateDate = sdf.parse(val);
		} catch (Throwable e) {
			mj.mAvCategoriesJSONUpdateDate = new Date(0); 
		}
		
		mj.mCompanyName = obj.getString("companyName");
		mj.mProductsJSON = obj.getString("productsJSON");
		mj.mProductsJSONUpdate = obj.getString("productsJSONUpdate");
		try {
			mj.mProductsJSONUpdateDate = sdf.parse(mj.mProductsJSONUpdate);
		} catch (Throwable e) { mj.mProductsJSONUpdateDate = new Date(0); }
		
		mj.mPushServerUrl = obj.getString("pushServerUrl");
		// Optional flags default to false when absent.
		mj.mRatePopup = obj.optBoolean("ratePopup", false);
		mj.mRegisterDeviceUrl = obj.getString("registerDeviceUrl");
		mj.mRenderTimeout = obj.getInt("renderTimeout");
		mj.mTopTitleLimit = obj.getInt("topTitleLimit");
		mj.mUnregisterDeviceUrl = obj.getString("unregisterDeviceUrl");
		
		// Impressum and privacy links are optional and stay null when their keys are absent.
		mj.mImpressumUrl = obj.has("impressumUrl") 
				? obj.getString("impressumUrl") 
				: null;
		mj.mImpressumModified = obj.has("impressumModified") 
				? obj.getString("impressumModified") 
				: null;
				
		mj.mDataPrivacyUrl = obj.has("privacyUrl") 
				? obj.getString("privacyUrl") 
				: null;
		mj.mDataPrivacyModified = obj.has("privacyModified") 
				? obj.getString("privacyModified") 
				: null;
		
		// This is null when filesHTML is absent. keys() then throws NullPointerException, which
		// the catch below absorbs, leaving mFilesHtml empty.
		mj.mFilesHtmlParams = obj.optJSONObject("filesHTML");
		try {
			// The list is created before the loop so it is non-null even if iteration fails. An
			// entry that throws ends the loop, and only the entries added earlier are kept.
			mj.mFilesHtml = new ArrayList<MainJSON.FileHTML>();
			
			Iterator<String> fileHTMLKeys = mj.mFilesHtmlParams.keys();
			while(fileHTMLKeys.hasNext()) {
				String key = fileHTMLKeys.next();
				// Created through mj because FileHTML is an inner class.
				MainJSON.FileHTML file = mj.new FileHTML(key, mj.mFilesHtmlParams.getJSONObject(key));
				mj.mFilesHtml.add(file);
			}
		} catch (Throwable e) { e.printStackTrace(); }
		
		mj.mInAppMsg = obj.optBoolean("inAppMsg", false);
		
		//######################################
		// APP SETTINGS
		//######################################
		
		mj.mAppSettingsJsonStr = obj.optString("settings", null);
		// The settings text is kept as read, null when the key is absent, and passed unchanged to
		// P4PAppSettings.fromJSON.
		mj.mAppSettings = P4PAppSettings.fromJSON(mj.mAppSettingsJsonStr);
		
		mj.externalAboServerUrl = obj.optString("externalAbo", null);
		
		//HELLO MESSAGE
		int helloFlag = obj.optInt("messageActive", 0);
		// Any positive messageActive counts as active: 1 or 5 give true, while 0 (also the default
		// when the key is absent) or a negative value gives false.
		boolean helloFlagBool = helloFlag > 0;
		JSONObject helloObj = obj.optJSONObject("helloMessages");
		mj.mHelloMessage = HelloMessage.fromJSON(helloObj, helloFlagBool);
		
		// countryPdfPlaceJSON is required: getJSONObject throws when it is missing or is not an
		// object.
		JSONObject cpp = obj.getJSONObject("countryPdfPlaceJSON");
		Iterator<String> keys = cpp.keys();
		while (keys.hasNext()) {
			// One holder per country is created before walking that country's array, so each array
			// element overwrites the same holder's fields and puts it again. With two elements for
			// a key, the second element's URLs are the ones that remain. An empty array leaves the
			// country out of the map.
			CountryPdfPlaceJSON pdfPlaceJSON = mj.new CountryPdfPlaceJSON();
			String key = keys.next();
			JSONArray arr = cpp.getJSONArray(key);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject ppObj = arr.getJSONObject(i);
				pdfPlaceJSON.setPubPdfPlacesJSONZIP(ppObj.getString("pubPdfPlacesJSONZIP"));
				pdfPlaceJSON.setAdvertisementsJSON(ppObj.getString("advertisementsJSON"));
				pdfPlaceJSON.setPubPdfPlacesJSON(ppObj.getString("pubPdfPlacesJSON"));
				pdfPlaceJSON.setCategoriesJSON(ppObj.getString("categoriesJSON"));
				pdfPlaceJSON.setPdfCategoriesJSON(ppObj.getString("pdfCategoriesJSON"));
				// Only avCategoriesJSON is optional inside an element; a missing value is stored
				// as an empty string, not null.
				pdfPlaceJSON.setAvCategoriesJSON(ppObj.optString("avCategoriesJSON"));
				
				mj.mCountryPdfPlaces.put(key, pdfPlaceJSON);
			}
		}
		
		JSONObject feedbackObjs;
		// The Android-specific feedback object takes precedence; feedbackEmail is read only when
		// feedbackEmailAndroid is absent.
		if (obj.has("feedbackEmailAndroid")) {
			feedbackObjs = obj.getJSONObject("feedbackEmailAndroid");
		} else if (obj.has("feedbackEmail")) {
			feedbackObjs = obj.getJSONObject("feedbackEmail");
		} else {
			feedbackObjs = null;
		}
		mj.mFeedbackEmail = new HashMap<String, String>();
		if (feedbackObjs != null) {
			Iterator<String> keysFeedbackObjs = feedbackObjs.keys();
			while (keysFeedbackObjs.hasNext()) {
				String feedbackKey = keysFeedbackObjs.next();
				String feedbackValue = feedbackObjs.getString(feedbackKey);
				mj.mFeedbackEmail.put(feedbackKey, feedbackValue);
			}
		}
		
		try {
			// Both rich-media values are required together. If either key is missing, both fields
			// end up null, even when the modified value had already been assigned.
			mj.mRichmediaIconsZipModified = obj.getString("richmediaIconsZipModified");
			mj.mRichMediaIconsZipUrl = obj.getString("richmediaIconsZipUrl");
		} catch (Throwable e) { mj.mRichmediaIconsZipModified = null; mj.mRichMediaIconsZipUrl = null; }
		
		// optString with a null default gives null for a missing key; parsing null throws, and the
		// timestamp falls back to 0.
		mj.mAvHtmlTemplateModified = val = obj.optString("avTemplateZipModified", null);
		try {
			SimpleDateFormat sdfTmp = new SimpleGMTDateFormat("yyyy-MM-dd HH:mm:ss");
			Date pdfModDate = sdfTmp.parse(val);
			mj.mAvHtmlTemplateModifiedTimestamp = pdfModDate.getTime();
		} catch (Throwable e) { mj.mAvHtmlTemplateModifiedTimestamp = 0; }
		
		// The Android-specific template URL wins; avTemplateZipUrl is read only when the Android
		// key is absent.
		mj.mAvHtmlTemplateZipUrl = obj.optString("avTemplateZipAndroidUrl", null);
		if (mj.mAvHtmlTemplateZipUrl == null) {
			mj.mAvHtmlTemplateZipUrl = obj.optString("avTemplateZipUrl", null);
		}
		
		return mj;
	}

	/**
	 * Returns the download places for the given country.
	 * @param pCountryCode The country key.
	 * @return The {@link CountryPdfPlaceJSON} for the country, or null.
	 */
	public CountryPdfPlaceJSON GetPdfPlaceJSONForCountry(String pCountryCode) {
		// Behaves the same as getCountryPdfPlaceJSON. The key must match a key of
		// countryPdfPlaceJSON exactly, because HashMap lookup is case-sensitive.
		return mCountryPdfPlaces.get(pCountryCode);
	}
	
	public boolean canBeSavedToCache() {
		return mCanBeSavedToCache;
	}
	
	/*************************
	 * GETTERS
	 *************************/
	
	public String getAdvertisementsJSON() {
		return mAdvertisementsJSON;
	}
	
	public String getAdvertisementsJSONUpdate() {
		return mAdvertisementsJSONUpdate;
	}
	
	public Date getAdvertisementsJSONUpdateDate() {
		return mAdvertisementsJSONUpdateDate;
	}

	public String getAkamaiUrl() {
		return mAkamaiUrl;
	}
	
	public String getAndroidPricesCsvModified() {
		return mAndroidPricesCsvModified;
	}

	public Date getAndroidPricesCsvModifiedAsDate() {
		// Unlike the parsing code, this formatter uses the default time zone, so the same text
		// maps to a different instant than the GMT formatters give unless the zone offset is zero.
		// Unparseable text returns the epoch.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d = new Date(0);
		try {
			d = df.parse(mAndroidPricesCsvModified);
		} catch (ParseException e) { }
		return d;
	}

	public String getAndroidPricesCsvUrl() {
		return mAndroidPricesCsvUrl;
	}
	
	public String getAndroidStoreLink() {
		return mAndroidStoreLink;
	}

	public String getAppId() {
		return mAppId;
	}
	
	/**
	 * Returns the {@link P4PAppSettings} of the application.
	 */
	public P4PAppSettings getAppSettings() {
		return mAppSettings;
	}
	
	public String getAppSettingsJsonStr() {
		return mAppSettingsJsonStr;
	}
	
	public String getAvCategoriesJSONUpdate() {
		return mAvCategoriesJSONUpdate;
	}

	public Date getAvCategoriesJSONUpdateDate() {
		return mAvCategoriesJSONUpdateDate;
	}
	
	public String getAvHtmlTemplateModified() {
		return mAvHtmlTemplateModified;
	}
	
	public long getAvHtmlTemplateModifiedTimestamp() {
		return mAvHtmlTemplateModifiedTimestamp;
	}
	
	public String getAvHtmlTemplateZipUrl() {
		return mAvHtmlTemplateZipUrl;
	}
	
	public String getBlackBerryStoreLink() {
		return mBlackBerryStoreLink;
	}
	
	public String getBundlesJSONUpdate() {
		return mBundlesJSONUpdate;
	}
	
	public Date getBundlesJSONUpdateDate() {
		return mBundlesJSONUpdateDate;
	}
	
	public String getBundlesJSONUrl() {
		return mBundlesJSON;
	}
	
	public String getCalculatedAndroidCS1() {
		return mCalculatedAndroidCS1;
	}
	
	public String getCategoriesJSON() {
		return mCategoriesJSON;
	}
	
	public String getCategoriesJSONUpdate() {
		return mCategoriesJSONUpdate;
	}
	
	public Date getCategoriesJSONUpdateDate() {
		return mCategoriesJSONUpdateDate;
	}
	
	public int getCompanyId() {
		return mCompanyId;
	}

	public String getCompanyName() {
		return mCompanyName;
	}
	
	public Set<String> getCountries() {
		// Returns the map's live key view: removing a country through it removes that country's
		// entry from this object.
		return mCountryPdfPlaces.keySet();
	}
	
	public CountryPdfPlaceJSON getCountryPdfPlaceJSON(String country) {
		return mCountryPdfPlaces.get(country);
	}
	
	public String getCouponCheck() {
		return mCouponCheck;
	}
	
	public String getCrashreportURL() {
		return mCrashreportURL;
	}
	
	public String getDataPrivacyModified() {
		return mDataPrivacyModified;
	}
	
	public String getDataPrivacyUrl() {
		return mDataPrivacyUrl;
	}

	public String getDownloadsReportUrl() {
		return downloadsReportUrl;
	}

	public String getExternalAboServerUrl() {
		return externalAboServerUrl;
	}
	
	public HashMap<String, String> getFeedbackEmails() {
		// Returns the internal map itself, so changes made by callers alter this object.
		return mFeedbackEmail;
	}
	
	public List<FileHTML> getFilesHTML() {
		// Returns the internal list itself; after parse it is empty rather than null.
		return mFilesHtml;
	}
	
	public String getGetAppIdUrl() {
		return mGetAppIdUrl;
	}
	
	public String getGooglePlayIgnoredProducts() {
		return mParameters.get("gpIgnoredProds");
	}
	
	public String getGooglePlayProductMapping() {
		return mParameters.get("gpProductMapping");
	}
	
	/**
	 * @returns the Google subscription config parameter.
	 **/
	public String getGoogleSubsConfig() {
		return mParameters.get("googleSubsConfig");
	}

	public HelloMessage getHelloMessageObject() {
		return mHelloMessage;
	}

	public String getITunesAppStoreLink() {
		return mAppStoreLink;
	}
	
	public String getImpressumUrl() {
		return mImpressumUrl;
	}
	
	public String getImressumModified() {
		return mImpressumModified;
	}
	
	public boolean getInAppMsgFlag() {
		return mInAppMsg;
	}
	
	public int getIntParameter(String pName, int pDefaultVal) {
		try {
			// parseInt(null) and non-numeric text both throw and yield the default. For example,
			// "12" gives 12, while a missing name or "12a" gives pDefaultVal.
			return Integer.parseInt(getParameter(pName));
		} catch (Throwable t) {
			return pDefaultVal;
		}
	}
	
	public String getJTSVAboServerUrl() {
		return mJTSVAboServerUrl;
	}
	
	public String getKindleStoreLink() {
		return mKindleStoreLink;
	}
	
	public String getMinAndroidAppVersion() {
		return mMinAndroidAppVersion;
	}

	public String getMinBlackBerryAppVersion() {
		return mMinBlackBerryAppVersion;
	}
	
	public String getMinKindleAppVersion() {
		return mMinKindleAppVersion;
	}
	
	public String getMinVersion() {
		return mMinVersion;
	}
	
	public String getParameter(String pName) {
		return mParameters.get(pName);
	}
	
	public HashMap<String, String> getParameters() {
		return mParameters;
	}

	public String getPaymentsBuy() {
		return mPaymentsBuy;
	}
	
	public String getPaymentsList() {
		return mPaymentsList;
	}
	
	public String getPaymentsProbeAbo() {
		return mPaymentsProbeAbo;
	}

	public String getPdfCategoriesJSON() {
		return mPdfCategoriesJSON;
	}
	
	public String getPdfCategoriesJSONUpdate() {
		return mPdfCategoriesJSONUpdate;
	}

	public Date getPdfCategoriesJSONUpdateDate() {
		return mPdfCategoriesJSONUpdateDate;
	}
	
	public String getPdfOpenStatisticsUrl() {
		return mPdfOpenStatisticsUrl;
	}
	
	public String getPdfPlacesJSONUpdate() {
		return mPdfPlacesJSONUpdate;
	}

	public Date getPdfPlacesJSONUpdateDate() {
		return mPdfPlacesJSONUpdateDate;
	}
	
	public boolean getProbeAboOncePerApp() {
		return mProbeAboOncePerApp;
	}

	public String getProductsJSON() {
		return mProductsJSON;
	}

	public String getProductsJSONUpdate() {
		return mProductsJSONUpdate;
	}

	public Date getProductsJSONUpdateDate() {
		return mProductsJSONUpdateDate;
	}

	public String getPubPdfPlacesJSON() {
		return mPubPdfPlacesJSON;
	}

	public String getPubPdfPlacesJSONZIP() {
		return mPubPdfPlacesJSONZIP;
	}
	
	public String getPushServerUrl() {
		return mPushServerUrl;
	}	

	public boolean getRatePopup() {
		return mRatePopup;
	}
	
	public String getRegisterDeviceUrl() {
		return mRegisterDeviceUrl;
	}
	
	public int getRenderTimeout() {
		return mRenderTimeout;
	}
	
	public String getResetAppIdUrl() {
		return mResetAppIdUrl;
	}
	
	public String getRichmediaIconsZipModified() {
		return mRichmediaIconsZipModified;
	}
	
	public String getRichmediaIconzZipUrl() {
		return mRichMediaIconsZipUrl;
	}

	public Date getServerLastModified() {
		// Replaces null with the epoch and stores it, so repeated calls return the same Date
		// object until setServerLastModified is called. Setting null makes the next read store a
		// new epoch date.
		if (mServerLastModified == null)
			mServerLastModified = new Date(0);
		return mServerLastModified;
	}
	
	public String getSetResetFlagUrl() {
		return mSetResetFlagUrl;
	}	
	
	public String getTestPdfPlacesJSON() {
		return mTestPdfPlacesJSON;
	}
	
	public String getTestPdfPlacesJSONZIP() {
		return mTestPdfPlacesJSONZIP;
	}	
	
	public int getTopTitleLimit() {
		return mTopTitleLimit;
	}
	
	public String getUnparsedData() {
		return mCompanyJsonDataStr;
	}
	
	public String getUnregisterDeviceUrl() {
		return mUnregisterDeviceUrl;
	}
	
	public String getUpdateText() {
		return mUpdateText;
	}

	/******************
	 * Setters
	 ******************/
	
	public void setServerLastModified(Date date) {
		mServerLastModified = date;
	}

	@Override
	public String toString() {
		// Every parse path stores non-null text here, so "noData" appears only for an instance
		// that was not built by parse.
		if (mCompanyJsonDataStr != null)
			return mCompanyJsonDataStr;
		else
			return "noData";
	}
	
	/*************************
	 * INNER CLASS
	 *************************/
	public class CountryPdfPlaceJSON {
		/**
		 * Outside this package the holder is read-only, because its setters are package-private.
		 */
		private String mAdvertisementsJSON;
		private String mAvCategoriesJSON;
		private String mCategoriesJSON;
		private String mPdfCategoriesJSON;
		private String mPubPdfPlacesJSON;
		private String mPubPdfPlacesJSONZIP;
		/**
		 * No setter exists for the test-place fields, so they stay null.
		 */
		private String mTestPdfPlacesJSON;
		private String mTestPdfPlacesJSONZIP;
		
		/**
		 * Only code in this package, such as parse, can fill the holder.
		 */
		void setAdvertisementsJSON(String advertisementsJSON) {
			mAdvertisementsJSON = advertisementsJSON;
		}
		
		void setAvCategoriesJSON(String avCategoriesJSON) {
			mAvCategoriesJSON = avCategoriesJSON;
		}
		
		void setCategoriesJSON(String categoriesJSON) {
			mCategoriesJSON = categoriesJSON;
		}
		
		void setPdfCategoriesJSON(String pdfCategoriesJSON) {
			mPdfCategoriesJSON = pdfCategoriesJSON;
		}
		
		void setPubPdfPlacesJSON(String pubPdfPlacesJSON) {
			mPubPdfPlacesJSON = pubPdfPlacesJSON;
		}
		
		void setPubPdfPlacesJSONZIP(String pubPdfPlacesJSONZIP) {
			mPubPdfPlacesJSONZIP = pubPdfPlacesJSONZIP;
		}
		
		public String getUrlAdvertisementsJSON() {
			return mAdvertisementsJSON;
		}
		
		/**
		 * Returns an empty string when avCategoriesJSON was absent for the country.
		 */
		public String getUrlAvCategoriesJSON() {
			return mAvCategoriesJSON;
		}
		
		public String getUrlCategoriesJSON() {
			return mCategoriesJSON;
		}
		
		public String getUrlPdfCategoriesJSON() {
			return mPdfCategoriesJSON;
		}
		
		public String getUrlPubPdfPlacesJSON() {
			return mPubPdfPlacesJSON;
		}
		
		public String getUrlPubPdfPlacesJSONZIP() {
			return mPubPdfPlacesJSONZIP;
		}
		
		public String getUrlTestPdfPlacesJSON() {
			return mTestPdfPlacesJSON;
		}
		
		public String getUrlTestPdfPlacesJSONZIP() {
			return mTestPdfPlacesJSONZIP;
		}
	}
}
