/*
 * Wraps a group's JSON property object and exposes typed getters over it, each falling back to a
 * default when the key is missing. fromJSON keeps the given JSONObject, and fromGSON streams an
 * object into a new JSONObject. Both factories then parse the print abo ids once into an array.
 * Localized strings are looked up in a "languages" sub-object keyed by the device country code.
 * The print abo country falls back to the localization policy's device country.
 */
package com.obnomex.p4p.model;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.p4p.core.App;

import org.json.JSONException;
import org.json.JSONObject;

public class PdfGroupProperties {
	public static final String TAGS = "tags";
	public static final String EXTERNAL_ID = "externalId";
	public static final String PRINT_ABO_ID = "printAboId";
	public static final String PRINT_ABO_MULTIPLE_ID = "printAboMultipleId";
	/**
	 * Separates the ids in the PRINT_ABO_MULTIPLE_ID value; split treats it as a regex, which a
	 * lone semicolon matches literally.
	 */
	public static final String MULTIPLE_PRINT_ABO_IDS_DELIMETER = ";";
	public static final String PROBE_ABO_DAYS = "probeaboDays";
	public static final String ADS = "ads";
	public static final String ALLOW_TO_DOWNLOAD_OLD_ISSUES_FOR_FREE = "allowToDownloadOldIssuesForFree";
	public static final String ALLOW_DOWNLOAD_SOAE = "allowDownloadSOAE";
	public static final String PAGES_REVIEW = "pagesreview";
	public static final String INFO_TEXT = "infoText";
	public static final String PROMOS = "promos";
	public static final String PUSH = "push";
	public static final String SEND_PAGE_VIA_EMAIL = "sendPageViaEmail";
	public static final String SSO = "sso";
	public static final String PAGE_BY_PAGE_DOWNLOAD = "pageByPageDownload";
	public static final String PAGE_BY_PAGE_HTML_DOWNLOAD = "pageByPageHtmlDownload";
	public static final String DOWNLOADABLE_COUNT = "downloadablecount";
	public static final String MY_PDFS_COUNT = "mypdfscount";
	public static final String PDFS_COUNT = "pdfscount";
	public static final String PRINTABO_COUNTRY = "printAboCountry";
	public static final String PUBLISHER = "publisher";
	public static final String UNIQUE_KEY = "uniqueKey";
	public static final String BUY_MAIN_ONLY = "buyMainOnly";

	public static final String PDF_LANDSCAPE_50_ZOOM = "pdfLandscape50zoom";
	public static final String PDF_PORTRAIT_50_ZOOM = "pdfPortrait50zoom";

	/**
	 * Set by fromJSON or fromGSON; every getter reads it.
	 */
	private org.json.JSONObject mObject;
	/**
	 * Filled once by the factories, which leave an empty array when no id is present.
	 */
	private String[] mPrintAboIds;

	public String asJson() {
		return mObject.toString();
	}

	/**
	 * The int and long overloads return numeric values via optInt and optLong; the type of
	 * pDefault picks the overload.
	 */
	public int getBoolean(String pCode, int pDefault) {
		return mObject.optInt(pCode, pDefault);
	}

	public long getBoolean(String pCode, long pDefault) {
		return mObject.optLong(pCode, pDefault);
	}

	public boolean getBoolean(String pCode, boolean pDefault) {
		return mObject.optBoolean(pCode, pDefault);
	}

	public double getDouble(String pCode, double pDefault) {
		return mObject.optDouble(pCode, pDefault);
	}

	public int getDownloadableCount() {
		return mObject.optInt(PdfGroupProperties.DOWNLOADABLE_COUNT, 0);
	}

	public String getExternalAboId() {
		return mObject.optString(PdfGroupProperties.EXTERNAL_ID, null);
	}

	public boolean getFlagAds() {
		return mObject.optBoolean(PdfGroupProperties.ADS, false);
	}

	public boolean getFlagAllowDownloadSoae() {
		return mObject.optBoolean(PdfGroupProperties.ALLOW_DOWNLOAD_SOAE, false);
	}

	public boolean getFlagAllowToDownloadOldIssuesForFree() {
		return mObject.optBoolean(PdfGroupProperties.ALLOW_TO_DOWNLOAD_OLD_ISSUES_FOR_FREE, false);
	}

	public boolean getFlagBuyMainOnly() {
		return mObject.optBoolean(PdfGroupProperties.BUY_MAIN_ONLY, false);
	}

	public boolean getFlagPageByPageDownload() {
		return mObject.optBoolean(PdfGroupProperties.PAGE_BY_PAGE_DOWNLOAD, false);
	}

	public boolean getFlagPageByPageHtmlDownload() {
		return mObject.optBoolean(PdfGroupProperties.PAGE_BY_PAGE_HTML_DOWNLOAD, false);
	}

	public boolean getFlagPdfLandscape50Zoom() {
		return mObject.optBoolean(PdfGroupProperties.PDF_LANDSCAPE_50_ZOOM, false);
	}

	public boolean getFlagPdfPortrait50Zoom() {
		// Unlike the other flags, portrait 50 zoom defaults to true when the key is absent.
		return mObject.optBoolean(PdfGroupProperties.PDF_PORTRAIT_50_ZOOM, true);
	}

	public boolean getFlagPromos() {
		return mObject.optBoolean(PdfGroupProperties.PROMOS, false);
	}

	public boolean getFlagPush() {
		return mObject.optBoolean(PdfGroupProperties.PUSH, false);
	}

	public boolean getFlagSSO() {
		return mObject.optBoolean(PdfGroupProperties.SSO, false);
	}

	public boolean getFlagSendPageViaEmail() {
		return mObject.optBoolean(PdfGroupProperties.SEND_PAGE_VIA_EMAIL, false);
	}

	public static PdfGroupProperties fromJSON(JSONObject pJson) {
		PdfGroupProperties p = new PdfGroupProperties();
		p.mObject = pJson;

		try {
			// The multiple-id key takes precedence over PRINT_ABO_ID. Example: "A;B" gives
			// ["A","B"], and because String.split drops trailing empty strings, "A;" gives ["A"].
			if (pJson.has(PdfGroupProperties.PRINT_ABO_MULTIPLE_ID)) {
				String id = pJson.getString(PdfGroupProperties.PRINT_ABO_MULTIPLE_ID);
				if (id.length() > 0) {
					p.mPrintAboIds = id.split(PdfGroupProperties.MULTIPLE_PRINT_ABO_IDS_DELIMETER);
				} else {
					p.mPrintAboIds = new String[0];
				}
			} else {
				// getString throws when PRINT_ABO_ID is absent as well, and the catch below then
				// sets an empty array.
				String id = pJson.getString(PdfGroupProperties.PRINT_ABO_ID);
				if (id.length() > 0) {
					p.mPrintAboIds = new String[1];
					p.mPrintAboIds[0] = id;
				} else {
					p.mPrintAboIds = new String[0];
				}
			}
		} catch (Exception ignored) {
			p.mPrintAboIds = new String[0];
		}
		return p;
	}

	public static PdfGroupProperties fromGSON(JsonReader pReader) throws JSONException, java.io.IOException {
		PdfGroupProperties p = new PdfGroupProperties();
		p.mObject = new JSONObject();

		String code;

		pReader.beginObject();
		while (pReader.hasNext()) {
			code = pReader.nextName();
			// Only string, boolean and number values are kept; nested objects, arrays and nulls
			// are skipped. A "languages" object is therefore not carried over, and
			// getLocalizedString falls back to the top-level value.
			if (pReader.peek().equals(JsonToken.STRING)) {
				p.mObject.put(code, pReader.nextString());
			} else if (pReader.peek().equals(JsonToken.BOOLEAN)) {
				p.mObject.put(code, pReader.nextBoolean());
			} else if (pReader.peek().equals(JsonToken.NUMBER)) {
				// Numbers are stored as text; org.json's optInt, optLong and optDouble parse
				// numeric strings, so the numeric getters still return them.
				p.mObject.put(code, pReader.nextString());
			} else {
				pReader.skipValue();
			}
		}
		pReader.endObject();

		// Same id parsing as in fromJSON, applied to the rebuilt object.
		try {
			if (p.mObject.has(PdfGroupProperties.PRINT_ABO_MULTIPLE_ID)) {
				String id = p.mObject.getString(PdfGroupProperties.PRINT_ABO_MULTIPLE_ID);
				if (id.length() > 0) {
					p.mPrintAboIds = id.split(PdfGroupProperties.MULTIPLE_PRINT_ABO_IDS_DELIMETER);
				} else {
					p.mPrintAboIds = new String[0];
				}
			} else {
				String id = p.mObject.getString(PdfGroupProperties.PRINT_ABO_ID);
				if (id.length() > 0) {
					p.mPrintAboIds = new String[1];
					p.mPrintAboIds[0] = id;
				} else {
					p.mPrintAboIds = new String[0];
				}
			}
		} catch (Exception ignored) {
			p.mPrintAboIds = new String[0];
		}

		return p;
	}

	public String getInfoText() {
		// optString without a default returns an empty string for a missing key.
		return mObject.optString(PdfGroupProperties.INFO_TEXT);
	}

	public String getInfoText(String pDefault) {
		return mObject.optString(PdfGroupProperties.INFO_TEXT, pDefault);
	}

	/**
	 * Returns the non-empty value of pProperty from languages[country], with the country code
	 * lowercased; for example, a device code of "DE" reads languages.de. A missing or empty entry
	 * falls back to the top-level property or to pDefault.
	 */
	public String getLocalizedString(String pProperty, String pDefault) {
		String locale = null;
		JSONObject allLocales = mObject.optJSONObject("languages");

		JSONObject dictionary;

		if (allLocales != null) {
			dictionary = allLocales.optJSONObject(App.get().p4pInstanceParams().getDeviceCountryCode().toLowerCase());
			if (dictionary != null) {
				locale = dictionary.optString(pProperty);
				// optString without a default yields an empty string for a missing key, and that
				// is treated as absent here.
				if (locale != null && locale.length() <= 0) {
					locale = null;
				}
			}
		}
		if (locale == null) {
			locale = getString(pProperty, pDefault);
		}

		return locale;
	}

	public int getMyPdfsCount() {
		return mObject.optInt(PdfGroupProperties.MY_PDFS_COUNT, 0);
	}

	public int getPagesReview() {
		return mObject.optInt(PdfGroupProperties.PAGES_REVIEW, 0);
	}

	public int getPdfsCount() {
		return mObject.optInt(PdfGroupProperties.PDFS_COUNT, 0);
	}

	public String getPrintAboCountry() {
		// A stored empty country also falls back, because optString returns the empty string
		// rather than the default when the key is present.
		String ctr = mObject.optString(PdfGroupProperties.PRINTABO_COUNTRY, App.get().getLocalizationPolicy().getCurrentDeviceCountryCode());
		if (ctr.length() == 0) {
			ctr = App.get().getLocalizationPolicy().getCurrentDeviceCountryCode();
		}
		return ctr;
	}

	public String[] getPrintAboIds() {
		return mPrintAboIds;
	}

	public int getProbeAboDays() {
		return mObject.optInt(PdfGroupProperties.PROBE_ABO_DAYS, 0);
	}

	public String getPublisher() {
		return mObject.optString(PdfGroupProperties.PUBLISHER, "");
	}

	/**
	 * Generic string lookup, also used by getLocalizedString as its fallback.
	 */
	public String getString(String pCode, String pDefault) {
		return mObject.optString(pCode, pDefault);
	}

	public String getTags() {
		return mObject.optString(PdfGroupProperties.TAGS);
	}

	public String getUniqueKey() {
		return mObject.optString(PdfGroupProperties.UNIQUE_KEY, "");
	}
}
