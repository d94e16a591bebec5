/*
 * Holds one purchasable bundle parsed from a JSON object. The constructor copies scalar fields,
 * parses two date strings and builds an IssueBundleItem list from the "elements" array. getItems
 * filters those items against a PdfPlaces and, as a side effect, records the first matching item
 * that has both an issue and a group as the purchase issue and group. getPurchaseDocument and
 * getPurchaseGroup run that filter lazily with the app's current PdfPlaces. Prices come from a
 * SkuItem attached through setSku, which loadPrice requests in bulk through AboProduct's shared
 * request and loader.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.core.App;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.SimpleGMTDateFormat;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueBundle {
	protected String mCoverUrlSuffix, mCoverModified, mDescription, mFormat, mInfoText, mLanguageCode, mLanguage, mProductId,  mPublisher;
	protected String mRedAlertText, mReleaseDateStr, mReleaseDateFullStr, mSlug;
	protected double mWebPrice;
	protected int mAvailable, mCategoryId ,mId, mLanguageId;
	protected String mCategory, mTitle;
	protected Date mCoverModifiedDate, mReleaseDateFull;
	/**
	 * Pattern used only to parse the "coverModified" field; the release date uses the
	 * day/month/two-digit-year pattern below.
	 */
	protected final SimpleDateFormat mSdfTimestamp = new SimpleGMTDateFormat("yyyy-MM-dd HH:mm:ss");
	protected final SimpleDateFormat mSdf = new SimpleGMTDateFormat("dd/MM/yy");
	/**
	 * Null when the JSON has no "elements" array; otherwise one entry per array element, in array
	 * order.
	 */
	protected List<IssueBundleItem> mItems;
	/**
	 * Set only by setSku when the SKU name matches the product id; getPrice shows "--" until then.
	 */
	protected SkuItem mSkuItem;

	/**
	 * Filled as a side effect of getItems with a non-null PdfPlaces: the issue and group of the
	 * first valid item that carries both.
	 */
	protected Issue mPurchaseIssue;
	protected Group mPurchaseGroup;

	public static Comparator<IssueBundle> NAME_AZ_COMPARATOR = new Comparator<IssueBundle>() {
		@Override
		public int compare(IssueBundle o1, IssueBundle o2) {
			// Titles are compared with the default-locale Collator, so the order follows locale
			// collation rules rather than raw character codes.
			return Collator.getInstance().compare(o1.getTitle(),o2.getTitle());
		}
	};

	public static Comparator<IssueBundle> RELEASE_DATE_COMPARATOR = new Comparator<IssueBundle>(){
		@Override
		public int compare(IssueBundle lhs, IssueBundle rhs) {
			// The arguments are swapped so that later release dates sort first; bundles whose date
			// failed to parse carry Date(0) and end up last.
			int diff = rhs.getReleaseDateFull().compareTo(lhs.getReleaseDateFull());
			// Bundles with equal dates are ordered by title A to Z.
			return diff == 0 ? NAME_AZ_COMPARATOR.compare(lhs,rhs):diff;
		}
	};

	public IssueBundle(JSONObject issueJson) throws JSONException {
		super();
		mAvailable = issueJson.optInt("available", 0);
		mCategoryId = issueJson.optInt("categoryId", -1);
		mCategory = issueJson.optString("category");
		mSlug = issueJson.optString("slug", "");
		mCoverUrlSuffix = issueJson.optString("cover");
		mCoverModified = issueJson.optString("coverModified");
		// A missing or malformed coverModified leaves mCoverModifiedDate null, because any parse
		// failure is swallowed.
		try{mCoverModifiedDate = mSdfTimestamp.parse(mCoverModified);}catch(Throwable t){}
		mDescription = issueJson.optString("description");
		mFormat = issueJson.optString("format");
		mId = issueJson.optInt("id", -1);
		mInfoText = issueJson.optString("infoText");
		mLanguageCode = issueJson.optString("languageCode");
		mLanguage = issueJson.optString("language");
		mLanguageId = issueJson.optInt("languageId", -1);
		mProductId = issueJson.optString("productId");
		mPublisher = issueJson.optString("publisher");
		mRedAlertText = issueJson.optString("redAlertText");
		mReleaseDateStr = issueJson.optString("release_date");
		mReleaseDateFullStr= issueJson.optString("release_date_full");
		// Unlike the cover date, an unparseable release date becomes Date(0), so the field is
		// never null after construction and RELEASE_DATE_COMPARATOR can compare it.
		try{mReleaseDateFull = mSdf.parse(mReleaseDateFullStr);}catch(Throwable t){mReleaseDateFull = new Date(0);}
		mTitle = issueJson.optString("title");
		mWebPrice = issueJson.optDouble("", -1);
		// optJSONArray gives null when "elements" is missing or is not an array, and mItems then
		// stays null. An element that is not an object makes getJSONObject throw, which aborts the
		// whole constructor.
		JSONArray itemArray = issueJson.optJSONArray("elements");
		if (itemArray != null) {
			mItems = new ArrayList<IssueBundleItem>();
			for (int i = 0; i < itemArray.length(); i++) {
				IssueBundleItem item = new IssueBundleItem(itemArray.getJSONObject(i));
				mItems.add(item);
			}
		}
	}

	public int getAvailable() {
		return mAvailable;
	}

	public String getCategory() {
		return mCategory;
	}

	public int getCategoryId() {
		return mCategoryId;
	}

	public String getCoverModified() {
		return mCoverModified;
	}

	public Date getCoverModifiedDate() {
		return mCoverModifiedDate;
	}

	/**
	 * returns the cover url; the parameter is currently ignored
	 */
	public String getCoverUrl(boolean smallThumb)
	{
		// Joins the app's configured base URL, "/pdf/" and the "cover" suffix; for example, suffix
		// "a.jpg" gives "<base>/pdf/a.jpg".
		return App.get().getAppInitPolicy().getP4PBaseUrl() + "/pdf/" + mCoverUrlSuffix;
	}

	public String getCoverUrlSuffix() {
		return mCoverUrlSuffix;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getFormat() {
		return mFormat;
	}

	public int getId() {
		return mId;
	}

	public String getInfoText() {
		return mInfoText;
	}

	public List<IssueBundleItem> getItems(PdfPlaces places) {
		// With null places the stored list itself is returned, and the purchase issue and group
		// are left untouched.
		if (places==null)return mItems;
		IssueBundleItem i1 = null;

		// Only the issue is cleared before the scan. If no valid item has both an issue and a
		// group, mPurchaseIssue ends null while mPurchaseGroup keeps whatever an earlier call
		// stored.
		mPurchaseIssue = null;
		List<IssueBundleItem> res = new ArrayList<IssueBundleItem>();
		for (int i = 0; i < mItems.size(); i++) {
			i1 = mItems.get(i);
			if (i1.isValid(places)){
				// Once both fields are set this test is false, so the first valid item that has
				// both wins. For example, with item A (valid, no group) and then B (valid, both),
				// B's issue and group are taken.
				if(mPurchaseIssue==null||mPurchaseGroup==null)
					if (i1.mIssue!=null && i1.mGroup!=null){
						mPurchaseIssue = i1.mIssue;
						mPurchaseGroup = i1.mGroup;
					}
				res.add(i1);
			}
		}
		return res;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public String getLanguageCode() {
		return mLanguageCode;
	}

	public int getLanguageId() {
		return mLanguageId;
	}

	/**
	 * Returns the SKU's price string, or "--" until setSku has accepted a matching SKU.
	 */
	public String getPrice(){
		if (mSkuItem==null){
			return "--";
		}
		return mSkuItem.getPrice();
	}

	public String getProductId() {
		return mProductId;
	}

	public String getPublisher() {
		return mPublisher;
	}

	/**
	 * Lazy lookup: while no purchase issue is known, each call runs getItems with the app's
	 * current PdfPlaces. Any failure there is swallowed and null is returned.
	 */
	public Issue getPurchaseDocument(){
		if (mPurchaseIssue==null){
			try{
				this.getItems(App.get().getState().getPdfPlaces());
			} catch(Throwable t){
			}
		}
		return mPurchaseIssue;
	}

	/**
	 * Same lazy lookup as getPurchaseDocument, tested on the group instead, so either getter may
	 * fill both fields.
	 */
	public Group getPurchaseGroup(){
		if (mPurchaseGroup==null){
			try{
				this.getItems(App.get().getState().getPdfPlaces());
			} catch(Throwable t){
			}
		}
		return mPurchaseGroup;
	}

	public String getRedAlertText() {
		return mRedAlertText;
	}

	public Date getReleaseDateFull() {
		return mReleaseDateFull;
	}

	public String getReleaseDateFullStr() {
		return mReleaseDateFullStr;
	}

	public String getReleaseDateStr() {
		return mReleaseDateStr;
	}

	public SkuItem getSku(){
		return mSkuItem;
	}

	public String getSlug() {
		return mSlug;
	}

	public String getTitle() {
		return mTitle;
	}

	public double getWebPrice() {
		return mWebPrice;
	}

	public boolean isEmpty() {
		return mItems.isEmpty();
	}

	/**
	 * Queues this bundle on the shared AboProduct bulk request, creating that request on first
	 * use. A BulkPriceLoader is scheduled on the UI thread, with a delay argument of 300, only
	 * while no trigger exists, so bundles that call this in a row share one pending load.
	 */
	public void loadPrice() {
		if (AboProduct.mBulkPriceReq == null){
			AboProduct.mBulkPriceReq = new AboProduct.BulkPriceRequest();
		}
		AboProduct.mBulkPriceReq.loadPriceFor(this);
		if (AboProduct.mBulkPriceLoadTrigger==null){
			AboProduct.mBulkPriceLoadTrigger = new AboProduct.BulkPriceLoader();
			App.get().runOnUiThread(AboProduct.mBulkPriceLoadTrigger, 300);
		}
	}

	public boolean setSku(SkuItem sku) {
		// The match ignores case. A SKU for another product returns false and keeps the current
		// SKU.
		if (mProductId.equalsIgnoreCase(sku.getName())){
			mSkuItem = sku;
			return true;
		}
		return false;
	}
}
