/*
 * Holds the metadata of one downloadable issue: ids, group, file type, release and update dates,
 * zip names and sizes, purchase products and string properties. It is built from four sources:
 * streaming JSON in fromGSON, a JSONObject in fromJSON, the user issues model JSON in
 * fromUserIssuesModelJSON, and binary streams in deserialize and p4pCacheDeserialize. Several
 * dates are kept as both a string and a Date, and the getters parse the string lazily on first
 * use, falling back to epoch 0, so callers should read dates through getters rather than fields.
 * URLs, covers, storage directories, access and zip choice are delegated to policies and app data
 * reached through the App singleton. The date formats and the Calendar are static and shared by
 * every instance.
 */
package com.obnomex.p4p.model;

import androidx.annotation.Nullable;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.util.DateUtils;
import com.obnomex.util.SimpleGMTDateFormat;
import com.obnomex.util.TextUtils;
import com.obnomex.util.dateorder.DateOrdered;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Issue implements DateOrdered, P4PCache.P4PCacheable {

    /**
     * Written first by p4pCacheSerialize and compared by p4pCacheDeserialize, where any other
     * value throws the cache's old-structure exception. It must change together with any change to
     * the cache field order.
     */
    private static final int P4P_CACHE_VERSION = 4;

    /**
     * Key under which fromGSON and fromJSON store the categories list as a JSON array string
     * inside mProps; getCategories parses it back into ints.
     */
    private static final String CATEGORIES_PROPS_KEY = "specProp_categories_jsonArray";

    public static final String TAG = "P4PLib2";

    public static final String TYPE_EPUB = "epub";
    public static final String TYPE_PDF = "pdf";
    public static final String TYPE_HTML = "html";

    /**
     * Marks the URL of page 1 in the per-page zip scheme: a template "name.%s.zip" formatted with
     * page 1 ends with this suffix, and isPPDUrlFirstPageUrl looks for it.
     */
    public static final String PPD_URL_SUFFIX = ".1.zip";

    public static final SimpleDateFormat SINGLE_PURCHASE_DATE_FORMAT = new SimpleGMTDateFormat("yyyy_MM_dd");
    /**
     * The '.' and '*' characters are not pattern letters, so formatting emits them literally
     * around the date. The result is a regex that matches any product id containing that release
     * date, and getSinglePurchaseProduct uses it that way.
     */
    public static final SimpleDateFormat SINGLE_PURCHASE_DATE_FORMAT_WITH_PATTERN = new SimpleGMTDateFormat(".*yyyy_MM_dd.*");
    /**
     * Each y, M and d letter becomes a one-digit class, giving a regex for any text that contains
     * four digits, underscore, two digits, underscore, two digits.
     */
    public static final String SINGLE_PURCHASE_DATE_PATTERN = ".*yyyy_MM_dd.*"
            .replace("y", "[0-9]")
            .replace("M", "[0-9]")
            .replace("d", "[0-9]");

    /**
     * Day/month/two-digit-year format in GMT, used to parse and regenerate mReleaseDateFullStr.
     */
    protected static SimpleDateFormat rsdf = new SimpleGMTDateFormat("dd/MM/yy");

    /**
     * Format for the pdf and media update strings. The lazy getters lock on this instance while
     * parsing because SimpleDateFormat keeps mutable state between calls.
     */
    private static SimpleDateFormat sdf = new SimpleGMTDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * A single Calendar shared by all instances, used only to split a release date into year and
     * month.
     */
    private static Calendar mCalendar = DateUtils.getCalendar();

    /**
     * -1 means not set. For mParentId a negative value means the issue has no parent, and
     * getParentIdOrSelfId then returns mId.
     */
    protected int mId = -1;
    protected int mGroupId = -1;

    protected int mParentId = -1;
    protected Group mGroup;
    /**
     * -1 means the size is unknown; toUserIssuesModelJson omits the phone and tablet sizes while
     * they are negative.
     */
    protected long mPdfSize = -1;
    protected long mPdfSizeTablet = -1;
    protected long mPdfSizePhone = -1;

    protected String mFiletype;
    protected String mReleaseDateFullStr;
    protected String mCompression;
    protected String mIssueZip;
    protected String mName;
    /**
     * These Date fields may stay null until the matching getter parses the string field of the
     * same name.
     */
    protected Date mPdfUpdate, mReleaseDateFull, mMediaUpdate;
    protected String mPdfUpdateStr, mMediaUpdateStr, mMediaJsonUpdateStr;
    protected Date mMediaJsonUpdate;
    protected long mMediaSize;
    /**
     * mMonth follows Calendar.MONTH and is therefore zero-based. getYear and getMonth recompute
     * both only when the value is negative, and the int default here is 0.
     */
    protected int mYear, mMonth;
    protected boolean mHasMedia;

    protected int mPages = 0;
    /**
     * A value of 1 turns on per-page downloads, as read by getFlagPageByPage.
     */
    protected int mPageByPage = 0;

    /**
     * Every product listed for this issue. The per-doc field below is chosen while parsing: the
     * first available product, which fromGSON and fromJSON replace with any later available
     * free-issue product.
     */
    protected List<AboProduct> mSinglePurchaseProductsPerDoc = new ArrayList<>(1);
    protected AboProduct mSinglePurchaseProductAvailablePerDoc = null;

    /**
     * Memo for getSinglePurchaseProduct. Once non-null it is returned for every call, whatever
     * onlyAvailable is passed.
     */
    protected AboProduct mCachedDefaultSinglePurchaseProductAvailable = null;

    //props
    protected HashMap<String,String> mProps = new HashMap<>(1);

    protected int mAkamai = 0;
    /**
     * getCategories parses the categories property only when this field is null. It starts as an
     * empty array, and copyFrom leaves it alone.
     */
    protected int[] mCategories = new int[]{};
    protected int mDocumentHidden = 0;
    protected String mCustomCover = "";
    protected String mCoverSize , mCoverBigSize;
    protected Date mEndDateFull;
    protected String mIssueZipPhone, mIssueZipTablet, mIssueZips;
    protected String mTags = "";
    protected String mExternalIssueId;
    /**
     * Set only by fromUserIssuesModelJSON. getUpdatedIssue uses it to tell whether this instance
     * is the user-model side or the places side of the comparison.
     */
    protected boolean mIsRestoredFromJson = false;


    /**
     * Read from "is_local_issue", and by deserialize only from stream version 7 on.
     */
    protected int mLocalIssue = 0;


    public boolean isRestoredFromJson(){
        return mIsRestoredFromJson;
    }

    /**
     * Leaves mGroup null, so getGroup resolves the group later by mGroupId.
     */
    Issue(){
        //needed for clone and serialisation
    }


    Issue(Group grp){
        this.mGroup = grp;
    }

    public List<Issue>asList(){
        List<Issue> l = new ArrayList<>();
        l.add(this);
        return  l;
    }

    /**
     * The clone gets every field copyFrom copies and then a new release string. A parse failure is
     * ignored and keeps the copied Date. mYear and mMonth keep the original's values because they
     * are not recomputed.
     */
    public Issue cloneWithDate(String dateFull){
        Issue docClone = new Issue();
        docClone.copyFrom(this);
        docClone.mReleaseDateFullStr = dateFull;
        try {
            docClone.mReleaseDateFull = rsdf.parse(dateFull);
        }catch (Throwable ex){
        }
        return docClone;
    }

    /**
     * The product list and the props map are copied into new containers, so edits to one issue's
     * list or map do not reach the other. The Group and the product objects themselves stay
     * shared. mCategories, the single-purchase memo and mIsRestoredFromJson are not copied and
     * keep the target's values.
     */
    protected void copyFrom(Issue other){
        mId = other.mId;
        mGroupId = other.mGroupId;


        mMediaSize = other.mMediaSize;
        mPdfSize = other.mPdfSize;
        mPdfSizePhone = other.mPdfSizePhone;
        mPdfSizeTablet = other.mPdfSizeTablet;

        mParentId = other.mParentId;
        mGroup = other.mGroup;
        mFiletype = other.mFiletype;
        mReleaseDateFullStr = other.mReleaseDateFullStr;
        mCompression = other.mCompression;
        mIssueZip = other.mIssueZip;
        mIssueZipPhone = other.mIssueZipPhone;
        mIssueZipTablet = other.mIssueZipTablet;
        mIssueZips = other.mIssueZips;
        mPdfUpdate = other.mPdfUpdate;
        mPdfUpdateStr = other.mPdfUpdateStr;
        mMediaJsonUpdate = other.mMediaJsonUpdate;
        mMediaJsonUpdateStr = other.mMediaJsonUpdateStr;
        mMediaUpdate = other.mMediaUpdate;
        mMediaUpdateStr = other.mMediaUpdateStr;
        mReleaseDateFull = other.mReleaseDateFull;
        mYear = other.mYear;
        mMonth = other.mMonth;
        mHasMedia = other.mHasMedia;
        mName = other.mName;
        mPageByPage = other.mPageByPage;
        mPages = other.mPages;

        mSinglePurchaseProductAvailablePerDoc = other.mSinglePurchaseProductAvailablePerDoc;
        mSinglePurchaseProductsPerDoc = new ArrayList<>(other.mSinglePurchaseProductsPerDoc);


        mProps = new HashMap<>(other.mProps);
        mAkamai = other.mAkamai;
        mCustomCover = other.mCustomCover;
        mCoverSize = other.mCoverSize;
        mCoverBigSize = other.mCoverBigSize;
        mEndDateFull = other.mEndDateFull;
        mDocumentHidden = other.mDocumentHidden;

        mTags = other.mTags;

        mLocalIssue = other.mLocalIssue;
        mExternalIssueId = other.mExternalIssueId;
    }

    /**
     * Subscription products come from the top-level group, the parent group or else this issue's
     * own group, never from the issue itself.
     */
    public List<AboProduct> getAboProducts(boolean availableOnly){
        return getGroup().getParentGroupOrSelf().getAboProducts(availableOnly);
    }

    /**
     * Parses the categories property lazily, and any exception yields an empty array. For example
     * "[3,7]" gives {3,7}. fromGSON stores the values as strings such as ["3","7"], and getInt
     * converts those numeric strings.
     */
    public int[] getCategories(){
        try {
            if (mCategories == null) {
                String categoryJSONString = getProperty(CATEGORIES_PROPS_KEY);
                if(categoryJSONString == null) {
                    mCategories = new int[0];
                }else {
                    JSONArray categoriesJSONArray = new JSONArray(categoryJSONString);
                    mCategories = new int[categoriesJSONArray.length()];

                    for (int i = 0; i < categoriesJSONArray.length(); i++) {
                        mCategories[i] = categoriesJSONArray.getInt(i);
                    }
                }
            }
        }catch (Throwable t){
            mCategories = new int[0];
        }
        return mCategories;

    }
    public String getCompression(){
        return mCompression;
    }
    public String getCoverBigSize() {
        return mCoverBigSize;
    }
    public String getCoverSize() {
        return mCoverSize;
    }
    /**
     * A non-empty custom cover URL wins. Otherwise the URL is generated from the group id and the
     * issue id.
     */
    public String getCoverUrl(boolean big){
        if (mCustomCover != null && mCustomCover.length() > 0) return mCustomCover;
        return App.get().getState().getP4PAppData().genCoverUrl(big,mGroupId,mId);
    }
    /**
     * Reads the field directly and not through getPdfUpdate, so an issue holding only the string
     * form gives "" here.
     */
    public String getCoverVersion(){
        if (mPdfUpdate != null) return Long.toString(mPdfUpdate.getTime());
        return "";
    }


    public IssueDir getDir() {
        return App.get().getStoragePolicy().getIssueDirForDoc(this);
    }

    public String getDirName(){
        return Integer.toString(mId);
    }


    @Nullable
    public Date getEndDate() {
        return mEndDateFull;
    }


    /**
     * The expire_date property holds seconds and is multiplied into milliseconds; "1000" gives a
     * Date at 1,000,000 ms. A missing or non-numeric value returns null.
     */
    public Date getExpireDate(){
        try {
            String expireDateProp = getProperty("expire_date");
            if (expireDateProp == null) return null;
            long ts = Long.parseLong(expireDateProp)*1000;
            return new Date(ts);
        }catch (Throwable t){
            return null;
        }
    }

    public Date getExpireDate(Date expireDateDefault){
        Date ret = getExpireDate();
        if (ret == null) return expireDateDefault;
        return ret;
    }

    public String getExternalIssueId() {
        return mExternalIssueId;
    }

    /**
     * Sums three millisecond values, so a change in any of them changes the version; 1000 + 2000 +
     * 0 gives "3000". It also triggers the lazy parse of all three dates.
     */
    public String getFileVersion(){
        return Long.toString(getPdfUpdate().getTime() + getMediaJsonUpdate().getTime() + getMediaUpdate().getTime());
    }
    public String getFiletype(){
        return mFiletype;
    }
    public boolean getFlagHasMedia() {
        return mHasMedia;
    }
    public boolean getFlagPageByPage() {
        return mPageByPage == 1;
    }
    /**
     * Resolves the group once through the places lookup and caches it. It stays null while the app
     * state is missing or no group has that id.
     */
    public Group getGroup() {
        if (mGroup == null && App.get().getState() != null) {
            mGroup = App.get().getState().getPdfPlaces().findGroupById(mGroupId);
        }
        return mGroup;
    }
    public int getGroupId() {
        return mGroupId;
    }
    public int getId(){
        return mId;
    }

    /**
     * Builds "pdfZipEvent-" followed by the id, the same name as the static helper.
     */
    public String getIssueDirUpdateEvent() {
        return generateIssueDirUpdateEvent(getId());
    }

    /**
     * The zip package policy picks the file name and may choose a phone or tablet variant.
     * getIssueZipDefault returns the raw server value.
     */
    public String getIssueZip() {
        return App.get().getIssueZipPackagePolicy().getIssueZip(this);
    }

    public String getIssueZipDefault() {
        return mIssueZip;
    }

    public String getIssueZipPhone() {
        return mIssueZipPhone;
    }

    public String getIssueZipTablet() {
        return mIssueZipTablet;
    }

    public String getIssueZips() {
        return mIssueZips;
    }

    /**
     * Parses the string once under the sdf lock. A null or unparsable string gives epoch 0, and
     * that result is cached, so later string changes are ignored until the field is reset to null,
     * as fromUserIssuesModelJSON does.
     */
    public Date getMediaJsonUpdate() {
        if (mMediaJsonUpdate == null){
            synchronized (sdf){
                try {
                    mMediaJsonUpdate = sdf.parse(mMediaJsonUpdateStr);
                } catch (Throwable t) {
                    mMediaJsonUpdate = new Date(0);
                }
            }
        }
        return mMediaJsonUpdate;
    }
    public long getMediaSize() {
        return mMediaSize;
    }
    public Date getMediaUpdate() {
        if (mMediaUpdate == null){
            synchronized(sdf){
                try {
                    mMediaUpdate = sdf.parse(mMediaUpdateStr);
                } catch (Throwable t) {
                    mMediaUpdate = new Date(0);
                }
            }
        }
        return mMediaUpdate;
    }
    @Override
    public int getMonth(){
        // Recomputes only when mMonth is negative, and writes mYear at the same time.
        if (mMonth < 0){
            mCalendar.setTime(this.getReleaseDateFull());
            mYear = mCalendar.get(Calendar.YEAR);
            mMonth = mCalendar.get(Calendar.MONTH);
        }
        return mMonth;
    }
    public String getName() {
        // A null mName falls back to the group's name.
        return mName == null ? mGroup.getName():mName;
    }

    @Override
    public int getOrderIdx() {
        // Example: a top-level issue with id 5 and parent -1 gives -5 - 1000 = -1005, and a child
        // with id 8 of parent 5 gives -8 + 5000 = 4992.
        return -mId + mParentId*1000;
    }
    public String getPageThumbUrl(int page){
        return App.get().getState().getP4PAppData().genPageThumbUrl(mGroupId,mId,page);
    }
    public int getPagesCount() {
        return mPages;
    }
    public int getParentId() {
        return mParentId;
    }
    public int getParentIdOrSelfId() {
        // Example: an issue with id 8 and parent 5 gives 5, and an issue with id 5 and parent -1
        // gives 5.
        return mParentId < 0 ? mId:mParentId;
    }
    /**
     * Returns a page URL template, or null when the akamai flag is off or no akamai base URL
     * exists.
     */
    public String getPdfAkamaiZipPPDUrlTemplate(){
        P4PAppData appData  = App.get().getState().getP4PAppData();
        String akamaiBase = appData.getAkamaiUrl();
        if (isOnAkamai() && akamaiBase != null){
            String zipUrl = getIssueZip();
            // Drops the last four characters, assumed to be ".zip", and inserts a page slot:
            // "issue.zip" becomes "issue.%s.zip", and page 1 gives "issue.1.zip", which ends with
            // PPD_URL_SUFFIX.
            zipUrl = zipUrl.substring(0,zipUrl.length()-4) + ".%s.zip";
            return akamaiBase + String.format("published/company/%d/pdfplace/%d/files/%d/%s",appData.getCompanyId(),mGroupId,mId,zipUrl);
        }
        return null;
    }
    public String getPdfAkamaiZipUrlForPage(int page) {
        String urlTmpl = getPdfAkamaiZipPPDUrlTemplate();
        if(urlTmpl == null) return null;
        return String.format(urlTmpl,Integer.toString(page));
    }
    /**
     * Appends ".preview.zip" to the full zip URL, so "a.zip" becomes "a.zip.preview.zip". Null
     * passes through.
     */
    public String getPdfPreviewZipAkamaiUrl() {
        String url = getPdfZipAkamiUrl();
        if (url == null) return null;
        return url + ".preview.zip";
    }
    /**
     * Uses the default mIssueZip and not the policy-chosen zip that getPdfZipUrl uses.
     */
    public String getPdfPreviewZipUrl() {
        return String.format(App.get().getState().getP4PAppData().getZipUrlTemplate(),mGroupId,mId,mIssueZip + ".preview.zip");
    }

    public long getPdfSize() {
        return App.get().getIssueZipPackagePolicy().getPdfSize(this);
    }

    public long getPdfSizeDefault() { return mPdfSize; }

    public long getPdfSizePhone() {
        return mPdfSizePhone;
    }

    public long getPdfSizeTablet() {
        return mPdfSizeTablet;
    }


    /**
     * Same lazy parse-and-cache pattern as getMediaJsonUpdate, with epoch 0 on failure.
     */
    public Date getPdfUpdate() {
        if (mPdfUpdate == null) {
            synchronized (sdf) {
                try {
                    mPdfUpdate = sdf.parse(mPdfUpdateStr);
                } catch (Throwable t) {
                    mPdfUpdate = new Date(0);
                }
            }
        }
        return mPdfUpdate;
    }
    public String getPdfZipAkamiUrl() {
        P4PAppData appData  = App.get().getState().getP4PAppData();
        String akamaiBase = appData.getAkamaiUrl();
        if (isOnAkamai() && akamaiBase != null){
            return akamaiBase + String.format("published/company/%d/pdfplace/%d/files/%d/%s",appData.getCompanyId(),mGroupId,mId, getIssueZip() );
        }
        return null;
    }

    /**
     * Same suffix rewrite as the akamai template, but filled into the app's general zip URL
     * template.
     */
    public String getPdfZipPPDUrlTemplate(){
        String zipUrl = getIssueZip();
        zipUrl = zipUrl.substring(0,zipUrl.length()-4) + ".%s.zip";
        return String.format(App.get().getState().getP4PAppData().getZipUrlTemplate(),mGroupId,mId,zipUrl);
    }

    public String getPdfZipUrl(){
        return String.format(App.get().getState().getP4PAppData().getZipUrlTemplate(), mGroupId,mId,getIssueZip());
    }



    public String getPdfZipUrlForPage(int page) {
        return String.format(getPdfZipPPDUrlTemplate() , Integer.toString(page));
    }

    public IssueDir getPreviewDir() {
        return App.get().getStoragePolicy().getIssuePreviewDirForDoc(this);
    }

    /**
     * Id 42 gives "42.preview.zip".
     */
    public String getPreviewDirName(){
        return Integer.toString(mId) + ".preview.zip";
    }

    public String getProperty(String key) {
        return mProps.get(key);
    }


    /**
     * Resolution order: parse the stored string, or else copy from the parent issue found in the
     * parent group. Either failure sets epoch 0 and rewrites the string to match. With no string
     * and no parent the result stays null.
     */
    public Date getReleaseDateFull() {
        if (mReleaseDateFull == null) {
            if (mReleaseDateFullStr != null) {
                try {
                    Date parsed = rsdf.parse(mReleaseDateFullStr);
                    mReleaseDateFull = parsed;
                } catch (Throwable t) {
                    mReleaseDateFull = new Date(0);
                    mReleaseDateFullStr = rsdf.format(mReleaseDateFull);
                }
            }else if (mParentId >= 0){
                try {
                    Group parentGroup = mGroup.mParentGroup;
                    Issue parent = parentGroup.getDocumentById(mParentId);
                    mReleaseDateFull = parent.getReleaseDateFull();
                    mReleaseDateFullStr =  parent.getReleaseDateFullStr();
                }catch (Throwable t){
                    mReleaseDateFull = new Date(0);
                    mReleaseDateFullStr = rsdf.format(mReleaseDateFull);
                }
            }
        }
        return mReleaseDateFull;
    }
    /**
     * When the Date is missing, copies the parent's raw fields and not its getters, so unparsed
     * parent values come across as they are. When a Date is already set, the string is returned
     * unchanged and can be null, for example after fromGSON saw only the _ts key.
     */
    public String getReleaseDateFullStr(){
        if (mReleaseDateFull == null){
            try {
                Group parentGroup = mGroup.mParentGroup;
                Issue parent = parentGroup.getDocumentById(mParentId);
                mReleaseDateFull = parent.mReleaseDateFull;
                mReleaseDateFullStr =  parent.mReleaseDateFullStr;
            }catch (Throwable t){
                mReleaseDateFull = new Date(0);
                mReleaseDateFullStr = rsdf.format(mReleaseDateFull);
            }
        }
        return mReleaseDateFullStr;
    }

    public AboProduct getSinglePurchaseProduct() {
        return this.getSinglePurchaseProduct(true);
    }


    /**
     * Resolution order: memo, then the per-doc product, then a scan of the group's products, then
     * the group's default. Whatever is found is stored in the memo.
     */
    public AboProduct getSinglePurchaseProduct(boolean onlyAvailable) {

        if (mCachedDefaultSinglePurchaseProductAvailable != null){
            return mCachedDefaultSinglePurchaseProductAvailable;
        }

        if (mSinglePurchaseProductAvailablePerDoc != null) {
            mCachedDefaultSinglePurchaseProductAvailable = mSinglePurchaseProductAvailablePerDoc;
            return mCachedDefaultSinglePurchaseProductAvailable;
        }


        List<AboProduct> products = mGroup.getProducts();


        // The regex and the plain token come from the same release date. An id of the form "abc_"
        // plus the token both contains the token and matches the regex.
        String datePattern = SINGLE_PURCHASE_DATE_FORMAT_WITH_PATTERN.format(this.getReleaseDateFull());
        String year = SINGLE_PURCHASE_DATE_FORMAT.format(this.getReleaseDateFull());


        // Scans from the end, so a later matching product wins over an earlier one.
        for (int i = products.size() - 1; i >= 0; --i) {
            AboProduct product = products.get(i);
            if (!onlyAvailable || product.isAvailable()) {
                if (product.getType() == AboProduct.TYPE.SINGLE_PURCHASE) {
                    if (product.getProductId().contains(year)) {
                        if (product.getProductId().matches(datePattern)) {
                            mCachedDefaultSinglePurchaseProductAvailable = product;
                            return product;
                        }
                    }
                }
            }
        }

        // If the group returns null, the memo stays null and the next call scans again.
        mCachedDefaultSinglePurchaseProductAvailable = mGroup.getSinglePurchaseProduct();
        return mCachedDefaultSinglePurchaseProductAvailable;
    }

    public AboProduct getSinglePurchaseProductAvailablePerDoc() {
        return this.mSinglePurchaseProductAvailablePerDoc;
    }



    /**
     * Returns a new list, so callers may change it without touching the issue. A null field gives
     * an empty list.
     */
    public List<AboProduct> getSinglePurchaseProducts() {
        List<AboProduct> ret = new ArrayList<>();
        if (this.mSinglePurchaseProductsPerDoc == null) {
            return ret;
        } else {
            Iterator<AboProduct> it = this.mSinglePurchaseProductsPerDoc.iterator();

            while(it.hasNext()) {
                AboProduct product = it.next();
                ret.add(product);
            }

            return ret;
        }
    }

    public String getTags() {
        return mTags;
    }
    @Override
    public long getTimestampMillis() {
        // Reads the field directly without the lazy parse in getReleaseDateFull.
        return this.mReleaseDateFull.getTime();
    }

    /**
     * Finds this issue's counterpart in the other source, the user model or the places, and
     * returns whichever is newer. It compares pdf update first, then media json update, then media
     * update. Equal on all three, a missing counterpart, or any exception gives null.
     */
    public Issue getUpdatedIssue() {

        try {
            final Issue userIssue;
            if (this.isRestoredFromJson()) {//from userDT model
                userIssue = this;
            } else {
                userIssue = App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(this.getId());
            }

            final Issue placesIssue;
            if (this.isRestoredFromJson()) { //from userDT model
                placesIssue = App.get().getState().getPdfPlaces().findDocumentById(this.getId());
            } else {
                placesIssue = this;
            }

            final Issue ret;
            if (placesIssue != null && userIssue != null) {
                // Example: user pdf update at 2000 ms and places at 1000 ms gives diff 1000, so
                // the user copy is returned without the later checks.
                long diff = userIssue.getPdfUpdate().getTime() - placesIssue.getPdfUpdate().getTime();
                if (diff > 0L) {
                    ret = userIssue;
                } else if (diff < 0L) {
                    ret = placesIssue;
                } else {
                    diff = userIssue.getMediaJsonUpdate().getTime() - placesIssue.getMediaJsonUpdate().getTime();
                    if (diff > 0L) {
                        ret = userIssue;
                    } else if (diff < 0L) {
                        ret = placesIssue;
                    } else {
                        diff = userIssue.getMediaUpdate().getTime() - placesIssue.getMediaUpdate().getTime();
                        if (diff > 0L) {
                            ret = userIssue;
                        } else if (diff < 0L) {
                            ret = placesIssue;
                        } else {
                            ret = null;
                        }
                    }
                }

                return ret;
            }
        } catch (Throwable t) {
        }

        return null;
    }

    @Override
    public int getYear(){
        if (mYear < 0){
            mCalendar.setTime(getReleaseDateFull());
            mYear = mCalendar.get(Calendar.YEAR);
            mMonth = mCalendar.get(Calendar.MONTH);
        }
        return mYear;
    }

    public boolean hasAccess() {
        return App.get().getAccessPolicy().hasDocAccess(this);
    }

    /**
     * Returns true only once every requested id has been matched. Example: requested {2,5} against
     * categories {5,9,2} counts down 2 to 1 to 0 and returns true. An empty request starts at 0,
     * never reaches 0 again, and returns false. Duplicate ids in either array each count as a
     * match.
     */
    public boolean hasCategories(int[] catIds) {

        int[] catsRef = this.getCategories();

        int catsToMatch = catIds.length;//we must match all requested cats
        for (int i = 0; i < catsRef.length; i++) {
            for (int j = 0; j < catIds.length; j++) {
                if (catsRef[i] == catIds[j]) {
                    if (--catsToMatch == 0) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
    public boolean hasCategory(int catId){
        int[] catsRef = this.getCategories();
        for (int j = 0; j < catsRef.length; j++) {
            if (catsRef[j] == catId) {
                return true;//one match
            }
        }
        return false;
    }

    /**
     * Only the per-doc product is checked; group products are not consulted.
     */
    public boolean hasFreeIssueProduct() {
        AboProduct perDocProduct = getSinglePurchaseProductAvailablePerDoc();
        if (perDocProduct == null) return false;
        return perDocProduct.isFreeIssueProduct();
    }

    public boolean isDocumentHidden() {
        return mDocumentHidden == 1;
    }
    /**
     * Matches product ids case-insensitively and counts only available products.
     */
    public boolean isInSinglePurchaseProducts(AboProduct product) {
        if (product == null) return false;

        if (this.mSinglePurchaseProductsPerDoc != null){
            for(AboProduct p : this.mSinglePurchaseProductsPerDoc){
                if (p.isAvailable() && p.getProductId().equalsIgnoreCase(product.getProductId())) return true;
            }
        }
        return false;
    }
    /**
     * A group product counts only if it is available, is a single purchase, has the same id
     * ignoring case, and its id matches this issue's release-date regex.
     */
    public boolean isInSinglePurchaseProductsFromGroup(AboProduct product) {
        if (product == null) return false;

        List<AboProduct> products = this.mGroup.getProducts();

        String datePattern = SINGLE_PURCHASE_DATE_FORMAT_WITH_PATTERN.format(this.getReleaseDateFull());

        for (int i = products.size() - 1; i >= 0; --i) {
            AboProduct p = products.get(i);
            if (p.isAvailable() && p.getType() == AboProduct.TYPE.SINGLE_PURCHASE && p.getProductId().equalsIgnoreCase(product.getProductId()) && p.getProductId().matches(datePattern)) return true;
        }

        return false;
    }

    public boolean isLatestDocFromGroup() {
        Issue latestDoc = mGroup.getLatestDoc();
        if (latestDoc == null) {
            return false;
        }

        return mGroup.getLatestDoc().getId() == this.getId();
    }

    public boolean isOnAkamai() {
        return mAkamai == 1;
    }


    /**
     * Compares case-sensitively, unlike filterByFileType, which ignores case.
     */
    public boolean isTypeEpub() {
        return mFiletype.equals(TYPE_EPUB);
    }

    public boolean isTypeHtml() {
        return mFiletype.equals(TYPE_HTML);
    }

    public boolean isTypePdf() {
        return mFiletype.equals(TYPE_PDF);
    }

    /**
     * Parses every date string at once, so a bad value throws ParseException instead of falling
     * back to epoch 0. Year and month are derived under the Calendar lock. The end date is set to
     * epoch 0.
     */
    public static Issue createWithData(int docId, int parentDocId , int groupId, String filetype, long mediaSize, String pdfUpdate, String jsonUpdate, String releaseDateFull, String compression, boolean hasMedia, String mediaUpdate, int pdfSize, String issueZip, String name) throws ParseException {

        Issue ret = new Issue();
        ret.mId = docId;
        ret.mParentId = parentDocId;
        ret.mGroupId = groupId;
        ret.mPdfSize = pdfSize;
        ret.mReleaseDateFullStr = releaseDateFull;
        ret.mReleaseDateFull = rsdf.parse(releaseDateFull);
        ret.mPdfUpdate = sdf.parse(pdfUpdate);
        synchronized (mCalendar){
            mCalendar.setTime(ret.mReleaseDateFull);
            ret.mYear = mCalendar.get(Calendar.YEAR);
            ret.mMonth = mCalendar.get(Calendar.MONTH);
        }
        ret.mMediaSize = mediaSize;
        ret.mFiletype = filetype;
        ret.mCompression = compression;
        ret.mIssueZip = issueZip;
        ret.mMediaJsonUpdate = sdf.parse(jsonUpdate);
        ret.mMediaUpdate = sdf.parse(mediaUpdate);
        ret.mHasMedia = hasMedia;
        ret.mName = name;
        ret.mCustomCover = "";
        ret.mEndDateFull = new Date(0);
        return ret;
    }

    /**
     * The first int is a format version, and fields added in later versions are read only when it
     * is high enough. Older streams get defaults: epoch-0 end date, null phone and tablet zips,
     * and -1 sizes. The read order must match the writer field for field.
     */
    public static Issue deserialize(DataInput input) throws IOException {

        Issue ret = new Issue();

        int version = input.readInt();
        ret.mId = input.readInt();
        ret.mGroupId = input.readInt();
        ret.mParentId = input.readInt();
        // Reads the pdf size as an int.
        ret.mPdfSize = input.readInt();
        ret.mReleaseDateFull = new Date(input.readLong());
        ret.mPdfUpdate = new Date(input.readLong());
        synchronized (mCalendar){
            mCalendar.setTime(ret.mReleaseDateFull);
            ret.mYear = mCalendar.get(Calendar.YEAR);
            ret.mMonth = mCalendar.get(Calendar.MONTH);
        }
        ret.mMediaSize = input.readLong();
        ret.mFiletype = input.readUTF();
        ret.mCompression = input.readUTF();
        ret.mIssueZip = input.readUTF();
        ret.mMediaJsonUpdate = new Date(input.readLong());
        ret.mMediaUpdate = new Date(input.readLong());
        ret.mHasMedia = input.readBoolean();
        ret.mName = input.readUTF();
        if (version >= 3){
            ret.mDocumentHidden = input.readInt();
        }
        if (version >= 4){
            ret.mCustomCover = input.readUTF();
        }

        if (version >= 5){
            ret.mEndDateFull = new Date(input.readLong());
        }else {
            ret.mEndDateFull = new Date(0);
        }
        if (version >= 6){
            //new values added
            ret.mIssueZipPhone = input.readUTF();
            // An empty string stands for null because writeUTF cannot write a null string; the
            // writers use the same convention.
            if (ret.mIssueZipPhone.equals("")){
                ret.mIssueZipPhone = null;
            }
            ret.mPdfSizePhone = input.readInt();
            ret.mIssueZipTablet = input.readUTF();
            if (ret.mIssueZipTablet.equals("")){
                ret.mIssueZipTablet = null;
            }
            ret.mPdfSizeTablet = input.readInt();
        }else {
            ret.mIssueZipPhone = null;
            ret.mPdfSizePhone = -1;
            ret.mIssueZipTablet = null;
            ret.mPdfSizeTablet = -1;
        }
        if (version >= 7){
            ret.mLocalIssue = input.readInt();
        }
        if (version >= 8){
            ret.mIssueZips = input.readUTF();
            if (ret.mIssueZips.equals("")){
                ret.mIssueZips = null;
            }
        }
        return ret;
    }

    public static List<Issue> epubDocsOnly(List<Issue> in) {
        return filterByFileType(TYPE_EPUB,in);
    }

    /**
     * Matches file types case-insensitively and keeps the input order in a new list.
     */
    public static List<Issue> filterByFileType(String filetype, List<Issue> in) {
        List<Issue> ret = new ArrayList<>();
        for(int i=0;i < in.size();i++){
            Issue doc = in.get(i);
            if (doc.getFiletype().equalsIgnoreCase(filetype)){
                ret.add(doc);
            }
        }
        return ret;
    }

    /**
     * Keys are matched case-insensitively and unknown keys are skipped, so the reader stays
     * positioned for the next object. Dates may arrive as _ts seconds, stored as Dates, or as
     * strings, left for the lazy getters. Nothing is parsed eagerly, and year and month stay at 0.
     * The issue is registered with the lookup after the whole object has been read.
     */
    public static Issue fromGSON(JsonReader reader,Group group, PdfPlaces lu) throws JSONException, IOException {
        Issue ret = new Issue();
        ret.mGroup = group;

        reader.beginObject();
        while(reader.hasNext()){
            String key = reader.nextName();
            if (key.equalsIgnoreCase("id")){
                ret.mId = reader.nextInt();
            }else if(key.equalsIgnoreCase("groupId")){
                ret.mGroupId = reader.nextInt();
            }else if (key.equalsIgnoreCase("media_size")){
                ret.mMediaSize = reader.nextLong();
            }else if(key.equalsIgnoreCase("pdf_update_ts")){
                // The server sends seconds; multiplying by 1000L in long arithmetic gives
                // milliseconds, so 1 becomes 1000 ms.
                ret.mPdfUpdate = new Date(reader.nextLong() * 1000L);
            }else if(key.equalsIgnoreCase("pdf_update")){
                ret.mPdfUpdateStr = reader.nextString();
            }else if(key.equalsIgnoreCase("media_json_update")){
                ret.mMediaJsonUpdateStr = reader.nextString();
            }else if(key.equalsIgnoreCase("parentId")){
                ret.mParentId = reader.nextInt();
            }else if (key.equalsIgnoreCase("release_date_full_ts")){
                ret.mReleaseDateFull = new Date(reader.nextLong() * 1000L);
            }else if (key.equalsIgnoreCase("release_date_full")){
                ret.mReleaseDateFullStr = reader.nextString();
            }else if(key.equalsIgnoreCase("compression")){
                ret.mCompression = reader.nextString();
            }else if(key.equalsIgnoreCase("issue_zip")){
                ret.mIssueZip = reader.nextString();
            }else if(key.equalsIgnoreCase("pdf_size")){
                ret.mPdfSize = reader.nextLong();
            }else if(key.equalsIgnoreCase("filetype")){
                ret.mFiletype = reader.nextString();
            }else if(key.equalsIgnoreCase("media_update")){
                ret.mMediaUpdateStr = reader.nextString();
            }else if (key.equalsIgnoreCase("hasMedia")) {
                ret.mHasMedia = reader.nextBoolean();
            }else if (key.equalsIgnoreCase("name")){
                // A blank or spaces-only name becomes null, so getName falls back to the group
                // name.
                ret.mName = TextUtils.nullIfEmptyOrSpacesOnly(reader.nextString());
            }else if (key.equalsIgnoreCase("tags")){
                ret.mTags = reader.nextString();
            }else if (key.equalsIgnoreCase("issue")) {
                ret.mExternalIssueId = reader.nextString();
            }else if (key.equalsIgnoreCase("pages")){
                ret.mPages = reader.nextInt();
            }else if (key.equalsIgnoreCase("pageByPage")){
                ret.mPageByPage = reader.nextInt();
            }else if (key.equalsIgnoreCase("akamai")){
                ret.mAkamai = reader.nextInt();
            }else if (key.equalsIgnoreCase("hidden")){
                ret.mDocumentHidden = reader.nextInt();
            }else if (key.equalsIgnoreCase("cover")){
                ret.mCustomCover = reader.nextString();
            }else if (key.equalsIgnoreCase("coverSize")){
                ret.mCoverSize = reader.nextString();
            }else if (key.equalsIgnoreCase("coverBigSize")){
                ret.mCoverBigSize = reader.nextString();
            }else if (key.equalsIgnoreCase("products")){
                // Per-doc choice: the first available product, replaced by any later product that
                // is both free-issue and available. With [A available, F free and available], F
                // wins. With [A unavailable, B available], B wins.
                reader.beginArray();
                while(reader.hasNext()) {
                    AboProduct product = AboProduct.fromGSON(reader,ret);
                    ret.mSinglePurchaseProductsPerDoc.add(product);
                    if (ret.mSinglePurchaseProductAvailablePerDoc == null && product.isAvailable() ) {
                        ret.mSinglePurchaseProductAvailablePerDoc = product;
                    }else if (product.isFreeIssueProduct() && product.isAvailable() ) {
                        ret.mSinglePurchaseProductAvailablePerDoc = product;
                    }
                }
                reader.endArray();
            }else if (key.equalsIgnoreCase("properties")){
                //only string values are kept as properties
                reader.beginObject();
                while(reader.hasNext()) {
                    String propsKey = reader.nextName();
                    // Only string values are kept; numbers, booleans and nested values are skipped
                    // so the reader stays aligned.
                    if (reader.peek() == JsonToken.STRING) {
                        String value = reader.nextString();
                        ret.mProps.put(propsKey,value);
                    }else{
                        reader.skipValue();
                    }
                }
                reader.endObject();


            }else if (key.equalsIgnoreCase("categories")){
                //categories are stored in property with key : specProp_categories_jsonArray
                JSONArray categories = new JSONArray();
                // Each category is read as a string, so the stored array holds strings such as
                // ["3"]; getCategories converts them with getInt.
                reader.beginArray();
                while(reader.hasNext()) {
                    categories.put(reader.nextString());
                }
                reader.endArray();
                ret.mProps.put(CATEGORIES_PROPS_KEY,categories.toString());
            }else if (key.equalsIgnoreCase("end_date_full_ts")){
                ret.mEndDateFull = new Date(reader.nextLong() * 1000L);
            }else if (key.equalsIgnoreCase("issue_zip_phone_size")){
                ret.mPdfSizePhone = reader.nextLong();
            }else if (key.equalsIgnoreCase("issue_zip_tablet_size")){
                ret.mPdfSizeTablet = reader.nextLong();
            }else if (key.equalsIgnoreCase("issue_zip_phone")){
                ret.mIssueZipPhone = reader.nextString();
            }else if (key.equalsIgnoreCase("issue_zip_tablet")){
                ret.mIssueZipTablet = reader.nextString();
            }else if (key.equalsIgnoreCase("is_local_issue")){
                ret.mLocalIssue = reader.nextInt();
            }else if (key.equalsIgnoreCase("issue_zips")) {

                // Rebuilds a platform, then drawable key, then zip-info structure and stores it as
                // a JSON string in mIssueZips. Each inner object is read as exactly two pairs, a
                // string value first and a number second. An entry that is not an object becomes
                // an empty object.
                reader.beginObject();

                JSONObject zipsPerPlattformJSON = new JSONObject();
                while (reader.hasNext()) {
                    JSONObject zipsPerDrawableWidthJSON = new JSONObject();
                    String devicePlattform = reader.nextName();

                    reader.beginObject();
                    while (reader.hasNext()){
                        String drawableKey = reader.nextName();
                        JSONObject issueZipJson = new JSONObject();
                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                            reader.beginObject();
                            issueZipJson.put(reader.nextName(),reader.nextString());
                            issueZipJson.put(reader.nextName(),reader.nextLong());
                            reader.endObject();
                        }
                        zipsPerDrawableWidthJSON.put(drawableKey,issueZipJson);
                    }
                    zipsPerPlattformJSON.put(devicePlattform,zipsPerDrawableWidthJSON);
                    reader.endObject();
                }
                reader.endObject();
                ret.mIssueZips = zipsPerPlattformJSON.toString();
            }else{
                reader.skipValue();
            }
        }

        reader.endObject();

        // Registration happens only after the closing brace was consumed, so a parse exception
        // leaves the issue unregistered.
        lu.addDocumentForLookup(ret);

        return ret;
    }


    /**
     * id, groupId, filetype, media_size, compression, hasMedia, pdf_size and issue_zip are
     * required, and a missing one throws JSONException. Update dates are parsed at once, with
     * epoch 0 as the fallback. A release date missing from the JSON is copied from the parent
     * issue in the parent group, and year and month are computed here.
     */
    public static Issue fromJSON(JSONObject json, Group grp, PdfPlaces lu)
            throws JSONException{
        Issue ret = new Issue();

        ret.mGroup = grp;


        ret.mId = json.getInt("id");
        ret.mGroupId = json.getInt("groupId");


        ret.mFiletype = json.getString("filetype");
        ret.mMediaSize = json.getInt("media_size");
        try {
            String pdfUpdateStr = json.getString("pdf_update");
            ret.mPdfUpdate = sdf.parse(pdfUpdateStr);
        }catch (Exception ex){
            ret.mPdfUpdate = new Date(0);
        }

        try {
            ret.mMediaJsonUpdate = sdf.parse(json.getString("media_json_update"));
        }catch (Exception ex){
            ret.mMediaJsonUpdate = new Date(0);
        }
        try {
            ret.mParentId = json.getInt("parentId");
        }catch (Exception ex){
            ret.mParentId = -1;
        }

        try {
            String createdFull = json.getString("release_date_full");
            ret.mReleaseDateFullStr = createdFull;
            ret.mReleaseDateFull = rsdf.parse(createdFull);
        }catch (Exception ex) {
            try {
                // Fallback for a missing or unparsable release date: take the parent's values, or
                // epoch 0 if the parent cannot be found.
                Issue parentDoc = grp.getParentGroup().getDocumentById(ret.getParentId());
                ret.mReleaseDateFullStr = parentDoc.getReleaseDateFullStr();
                ret.mReleaseDateFull = parentDoc.getReleaseDateFull();
            }catch (Exception ex2) {
                ret.mReleaseDateFull = new Date(0);
                ret.mReleaseDateFullStr = rsdf.format(ret.mReleaseDateFull);
            }

        }

        // Runs after the release date is settled, so year and month are always filled by this
        // factory.
        mCalendar.setTime(ret.mReleaseDateFull);
        ret.mYear = mCalendar.get(Calendar.YEAR);
        ret.mMonth = mCalendar.get(Calendar.MONTH);

        ret.mCompression = json.getString("compression");
        ret.mHasMedia = json.getBoolean("hasMedia");
        try {
            ret.mMediaUpdate = sdf.parse(json.getString("media_update"));

        } catch (Exception ex) {
            ret.mMediaUpdate = new Date(0);
        }
        ret.mPdfSize = json.getInt("pdf_size");
        ret.mIssueZip = json.getString("issue_zip");

        // optional size-specific zips for phone and tablet
        ret.mPdfSizePhone = json.optInt("issue_zip_phone_size",-1);
        ret.mIssueZipPhone = json.optString("issue_zip_phone",null);
        ret.mPdfSizeTablet = json.optInt("issue_zip_tablet_size",-1);
        ret.mIssueZipTablet = json.optString("issue_zip_tablet",null);

        if (json.has("name")){
            ret.mName = json.getString("name");
        }
        // An empty name is replaced with the group's name, whereas fromGSON leaves it null for
        // getName to resolve.
        if (ret.mName == null || ret.mName.length() == 0){
            ret.mName = grp.getName();
        }
        ret.mPages = json.optInt("pages",0);
        try {
            ret.mPageByPage = json.getInt("pageByPage");
        }
        catch (Exception ex) {
            ret.mPageByPage = 0;
        }
        ret.mAkamai = json.optInt("akamai",0);
        ret.mDocumentHidden = json.optInt("hidden",0);
        ret.mCustomCover = json.optString("cover","");

        ret.mLocalIssue = json.optInt("is_local_issue",0);

        ret.mIssueZips = json.optString("issue_zips",null);

        JSONArray prods = json.optJSONArray("products");
        if (prods != null) {
            for(int i = 0; i < prods.length(); ++i) {
                JSONObject p = prods.getJSONObject(i);
                AboProduct product = AboProduct.fromJSON(p, ret);
                ret.mSinglePurchaseProductsPerDoc.add(product);
                if (ret.mSinglePurchaseProductAvailablePerDoc == null && product.isAvailable()) {
                    ret.mSinglePurchaseProductAvailablePerDoc = product;
                } else if (product.isFreeIssueProduct() && product.isAvailable()) {
                    ret.mSinglePurchaseProductAvailablePerDoc = product;
                }
            }
        }
        JSONObject propsJS = json.optJSONObject("properties");
        if (propsJS != null){
            Iterator<?> it = propsJS.keys();
            while(it.hasNext()){
                String key = it.next().toString();
                String value = propsJS.getString(key);
                ret.mProps.put(key,value);
            }
        }

        //categories are also stored in property with key : specProp_categories_jsonArray
        JSONArray jsonCategories = json.optJSONArray("categories");
        if (jsonCategories != null){
            ret.mProps.put(CATEGORIES_PROPS_KEY,jsonCategories.toString());
        }

        // Registration happens before the end date is read, so the registered object gets the end
        // date set just after.
        lu.addDocumentForLookup(ret);

        try {
            ret.mEndDateFull = new Date(json.getLong("end_date_full_ts") * 1000L);
        }catch (Exception ex){
            ret.mEndDateFull = new Date(0);
        }

        return ret;
    }

    /**
     * Creates an Issue from the user issues model JSON.
     *
     * @param json user issues model entry
     * @return the issue, or null if the JSON could not be read
     */
    public static Issue fromUserIssuesModelJSON(JSONObject json){
        // Any exception returns null, logged only when the app allows it. id, groupId,
        // release_date_full_ts, pdf_update_ts, pages, akamai and a "properties" object are
        // required; a missing "properties" fails at keys() and also returns null.
        Issue ret = new Issue();
        ret.mIsRestoredFromJson = true;
        try {
            ret.mId = json.getInt("id");
            ret.mGroupId = json.getInt("groupId");

            ret.mPdfSize = json.optLong("pdf_size", -1L);
            ret.mParentId = json.optInt("parentId", -1);
            ret.mMediaSize = json.optLong("media_size", 0L);

            JSONArray prods = json.optJSONArray("products");
            if (prods != null && prods.length() > 0) {
                for (int pi = 0; pi < prods.length(); ++pi) {
                    AboProduct product = AboProduct.fromUserIssuesModelJson(prods.getJSONObject(pi), ret);
                    if (product != null){
                        ret.mSinglePurchaseProductsPerDoc.add(product);
                    }
                }
            }

            ret.mFiletype = json.optString("filetype", TYPE_PDF);
            ret.mReleaseDateFullStr = json.optString("release_date_full");
            ret.mReleaseDateFull = new Date(json.getLong("release_date_full_ts") * 1000L);
            ret.mCompression = json.optString("compression", "zip");
            ret.mIssueZip = json.optString("issue_zip");
            ret.mName = json.optString("name", null);
            ret.mPdfUpdateStr = json.optString("pdf_update", null);

            ret.mPdfUpdate = new Date(json.getLong("pdf_update_ts") * 1000L);

            // Two layouts are accepted: the *_gmt key holds seconds directly, and the older layout
            // holds seconds under media_json_update. Old-layout seconds are formatted to a string
            // and passed through the lazy getter, so both the string and the Date end up set.
            if (json.has("media_json_update_gmt")){
                ret .mMediaJsonUpdate = new Date(json.optLong("media_json_update_gmt", 0) * 1000L);
            }else{ //old json model format
                Date modelUpdate = new Date(json.optLong("media_json_update", 0) * 1000L);
                if (modelUpdate.getTime() != 0){
                    ret.mMediaJsonUpdateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(modelUpdate);
                    ret.getMediaJsonUpdate(); //direct set on object
                }
            }
            // A zero time means no usable value yet. The raw string is kept and the Date cleared,
            // so getMediaJsonUpdate parses it on first use.
            if (ret.mMediaJsonUpdate.getTime() == 0){ //time not yet set
                ret.mMediaJsonUpdateStr = json.optString("media_json_update", null);
                ret.mMediaJsonUpdate = null;
            }


            // Same two-layout handling as the media json update, for the media update date.
            if (json.has("media_update_gmt")){
                ret.mMediaUpdate = new Date(json.optLong("media_update_gmt", 0) * 1000L);
            }else{ //old json model format
                Date modelUpdate = new Date(json.optLong("media_update", 0) * 1000L);
                if (modelUpdate.getTime() != 0){
                    ret.mMediaUpdateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(modelUpdate);
                    ret.getMediaUpdate(); //direct set on object
                }
            }
            if (ret.mMediaUpdate.getTime() == 0){ //time not yet set
                ret.mMediaUpdateStr = json.optString("media_update", null);
                ret.mMediaUpdate = null;
            }


            // Year and month are taken as stored, not recomputed from the release date.
            ret.mYear = json.optInt("year");
            ret.mMonth = json.optInt("month");
            ret.mPages = json.getInt("pages");
            ret.mPageByPage = json.optInt("pageByPage", 0);
            ret.mHasMedia = json.optBoolean("hasMedia", true);
            ret.mAkamai = json.getInt("akamai");
            ret.mDocumentHidden = json.optInt("hidden", 0);

            JSONObject props = json.optJSONObject("properties");
            Iterator<String> keys = props.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                ret.mProps.put(key, props.getString(key));
            }

            // Using the current field as the default keeps the constructor's value when a key is
            // absent.
            ret.mCustomCover = json.optString("cover", ret.mCustomCover);
            ret.mIssueZipPhone = json.optString("issue_zip_phone", ret.mIssueZipPhone);
            ret.mPdfSizePhone = json.optLong("issue_zip_phone_size", ret.mPdfSizePhone);
            ret.mIssueZipTablet = json.optString("issue_zip_tablet", ret.mIssueZipTablet);
            ret.mPdfSizeTablet = json.optLong("issue_zip_tablet_size", ret.mPdfSizeTablet);

            ret.mIssueZips = json.optString("issue_zips", ret.mIssueZips);

            ret.mTags = json.optString("tags","");
            ret.mExternalIssueId = json.optString("issue","");


        }catch (Throwable ex){
            if (App.get().shouldOutputException()){
                App.get().outputException("fromUserIssuesModelJSON EX",ex);
            }
            return null;
        }
        return ret;
    }

    /**
     * Joins the ids with commas and drops the trailing one: [3, 7] gives "3,7". Null or an empty
     * list gives "".
     */
    public static String genIssuesIdsCommaSeparatedString(List<Issue> issues) {
        if (issues == null) return "";
        StringBuilder ret = new StringBuilder();
        for (Issue doc : issues) {
            ret.append(doc.getId());
            ret.append(',');
        }
        if (ret.length() > 0) {
            ret = new StringBuilder(ret.substring(0, ret.length() - 1));
        }
        return ret.toString();

    }

    public static String generateIssueDirUpdateEvent(int issueId) {
        return "pdfZipEvent-" + issueId;
    }

    public static List<Issue> htmlDocsOnly(List<Issue> in) {
        return filterByFileType(TYPE_HTML, in);
    }

    /**
     * True for "a.1.zip" and "a.1.zip?x=1", false for "a.10.zip" and for null.
     */
    public static boolean isPPDUrlFirstPageUrl(String url) {
        return  url != null && (url.endsWith(PPD_URL_SUFFIX) || url.contains(PPD_URL_SUFFIX + "?"));
    }

    public static List<Issue> pdfDocsOnly(List<Issue> in) {
        return filterByFileType(TYPE_PDF, in);
    }

    /**
     * Writes fields in a fixed order, with null zip names written as empty strings. The Date
     * fields are read directly and not through the lazy getters, so they, the file type,
     * compression, zip, name and cover must be set before calling.
     */
    public void serialize(DataOutput output) throws IOException{
        int version = 1;
        output.writeInt(version);
        output.writeInt(mId);
        output.writeInt(mGroupId);

        output.writeInt(mParentId);
        output.writeLong(mPdfSize);
        output.writeLong(mReleaseDateFull.getTime());

        output.writeLong(mPdfUpdate.getTime());
        output.writeLong(mMediaSize);

        output.writeUTF(mFiletype);
        output.writeUTF(mCompression);
        output.writeUTF(mIssueZip);
        output.writeLong(mMediaJsonUpdate.getTime());

        output.writeLong(mMediaUpdate.getTime());
        output.writeBoolean(mHasMedia);
        output.writeUTF(mName);

        output.writeInt(mDocumentHidden);

        output.writeUTF(mCustomCover);


        output.writeLong(mEndDateFull.getTime());


        if (mIssueZipPhone == null) output.writeUTF(""); else output.writeUTF(mIssueZipPhone);
        output.writeLong(mPdfSizePhone);
        if (mIssueZipTablet == null) output.writeUTF(""); else output.writeUTF(mIssueZipTablet);
        output.writeLong(mPdfSizeTablet);

        if (mIssueZips == null) output.writeUTF(""); else output.writeUTF(mIssueZips);

    }

    /**
     * Sets the pdf update to the current time rounded by DateUtils, which changes getFileVersion,
     * getCoverVersion and the comparisons in getUpdatedIssue.
     */
    public void simulatePdfUpdate(){
        mPdfUpdate = DateUtils.getLastRound10minutesDate(new Date());
    }

    @Override
    public String toString(){
        return super.toString();
    }

    /**
     * Writes the layout fromUserIssuesModelJSON reads. Values equal to that reader's defaults are
     * omitted: pdf file type, zip compression, pageByPage 0, hasMedia true and hidden 0. Times are
     * written in whole seconds, so milliseconds are dropped. Any exception returns null.
     */
    public JSONObject toUserIssuesModelJson(){
        JSONObject ret = new JSONObject();
        try
        {
            ret.put("id", this.mId);
            ret.put("groupId", this.mGroupId);
            ret.put("pdf_size", this.mPdfSize);
            if (this.mParentId >= 0) {
                ret.put("parentId", this.mParentId);
            }

            ret.put("media_size", this.mMediaSize);
            int prodsCount = this.mSinglePurchaseProductsPerDoc.size();
            if (prodsCount > 0) {
                JSONArray prodsJS = new JSONArray();

                for(int pi = 0; pi < prodsCount; ++pi) {
                    prodsJS.put((this.mSinglePurchaseProductsPerDoc.get(pi)).toUserIsusesModelJson());
                }

                ret.put("products", prodsJS);
            }

            // Comparing against a null file type would throw and make the method return null.
            if (!this.mFiletype.equals(TYPE_PDF)) {
                ret.put("filetype", this.mFiletype);
            }

            ret.put("release_date_full", this.mReleaseDateFullStr);
            ret.put("release_date_full_ts", this.getReleaseDateFull().getTime() / 1000L);
            if (!this.mCompression.equals("zip")) {
                ret.put("compression", this.mCompression);
            }

            ret.put("issue_zip", this.mIssueZip);
            if (this.mName != null) {
                ret.put("name", this.mName);
            }

            ret.put("pdf_update", this.mPdfUpdateStr);
            ret.put("pdf_update_ts", this.getPdfUpdate().getTime() / 1000L);
            // Writing the _gmt keys makes the reader take the newer branch and restore these times
            // directly.
            ret.put("media_json_update_gmt", this.getMediaJsonUpdate().getTime() / 1000L);
            ret.put("media_update_gmt", this.getMediaUpdate().getTime() / 1000L);
            ret.put("year", this.mYear);
            ret.put("month", this.mMonth);
            ret.put("pages", this.mPages);
            if (this.mPageByPage != 0) {
                ret.put("pageByPage", this.mPageByPage);
            }

            if (!this.mHasMedia) {
                ret.put("hasMedia", this.mHasMedia);
            }

            ret.put("akamai", this.mAkamai);
            if (this.mDocumentHidden != 0) {
                ret.put("hidden", this.mDocumentHidden);
            }

            // The props map becomes a nested object; fromUserIssuesModelJSON requires it and
            // copies each entry back as a string.
            JSONObject propsJS = new JSONObject(this.mProps);
            ret.put("properties", propsJS);
            if (this.mCustomCover != null && this.mCustomCover.length() > 0) {
                ret.put("cover", this.mCustomCover);
            }

            if (this.mIssueZipPhone != null){
                ret.put("issue_zip_phone",this.mIssueZipPhone);
            }

            if (this.mPdfSizePhone >= 0){
                ret.put("issue_zip_phone_size",mPdfSizePhone);
            }

            if (this.mIssueZipTablet != null){
                ret.put("issue_zip_tablet",mIssueZipTablet);
            }

            if (this.mPdfSizeTablet >= 0){
                ret.put("issue_zip_tablet_size",mPdfSizeTablet);
            }

            if (this.mIssueZips != null){
                ret.put("issue_zips",mIssueZips);
            }

            if (this.mTags != null){
                ret.put("tags",mTags);
            }

            if (this.mExternalIssueId != null){
                ret.put("issue",mExternalIssueId);
            }


            return ret;
        }
        catch (Throwable t) {
            return null;
        }
    }


    /**
     * Rejects any other cache version before reading further. It then reads fields in exactly the
     * order p4pCacheSerialize writes them. Products are rebuilt with this issue's current group.
     * The per-doc product is the first available one, without the free-issue override the JSON
     * parsers apply.
     */
    @Override
    public void p4pCacheDeserialize(DataInput in) throws Exception {

        int cver = in.readInt();
        if (cver != P4P_CACHE_VERSION) {
            throw P4PCache.CACHED_OLD_STRUCTURE_EX;
        }

        mId = in.readInt();
        mGroupId = in.readInt();
        mPdfSize = in.readLong();
        mParentId = in.readInt();
        mMediaSize = in.readLong();

        int prodsCount = in.readInt();
        for (int j = 0; j < prodsCount; ++j) {
            AboProduct product = new AboProduct(this.mGroup, this);
            product.p4pCacheDeserialize(in);

            this.mSinglePurchaseProductsPerDoc.add(product);
            if (this.mSinglePurchaseProductAvailablePerDoc == null && product.isAvailable()) {
                this.mSinglePurchaseProductAvailablePerDoc = product;
            }
        }


        this.mFiletype = in.readUTF();
        this.mReleaseDateFullStr = in.readUTF();
        // "nUlL" is the writer's marker for a null string, since writeUTF cannot write null.
        if (this.mReleaseDateFullStr.equals("nUlL")){
            this.mReleaseDateFullStr = null;
        }
        this.mCompression = in.readUTF();
        this.mIssueZip = in.readUTF();
        this.mName = in.readUTF();
        if (this.mName.equals("nUlL")){
            this.mName = null;
        }
        this.mPdfUpdate = new Date(in.readLong());
        this.mMediaJsonUpdate = new Date(in.readLong());
        this.mMediaUpdate = new Date(in.readLong());
        this.mReleaseDateFull = new Date(in.readLong());
        this.mYear = in.readInt();
        this.mMonth = in.readInt();

        this.mPages = in.readInt();
        this.mPageByPage = in.readInt();
        this.mHasMedia = in.readBoolean();

        this.mAkamai = in.readInt();
        this.mDocumentHidden = in.readInt();

        int pSize = in.readInt();

        for(int i = 0; i < pSize; i++) {
            String key = in.readUTF();
            String val = in.readUTF();
            mProps.put(key,val);
        }

        this.mCustomCover = in.readUTF();
        long endDate = in.readLong();
        // A negative value is the writer's marker for a null end date.
        if (endDate < 0){
            this.mEndDateFull = null;
        }else {
            this.mEndDateFull = new Date(endDate);
        }

        this.mIssueZipPhone = in.readUTF();
        if (mIssueZipPhone.equals("")){
            this.mIssueZipPhone = null;
        }
        this.mPdfSizePhone = in.readLong();
        this.mIssueZipTablet = in.readUTF();
        if (mIssueZipTablet.equals("")){
            this.mIssueZipTablet = null;
        }
        this.mPdfSizeTablet = in.readLong();

        this.mIssueZips = in.readUTF();
        if (this.mIssueZips.equals("")){
            this.mIssueZips = null;
        }
        this.mTags = in.readUTF();
        this.mExternalIssueId = in.readUTF();
    }

    /**
     * Dates are written through their getters, so string-only dates are parsed or set to epoch 0
     * first. Null release string and name are written as "nUlL". Null zip names, tags and external
     * id are written as "". Props are written as a count followed by key/value pairs.
     */
    @Override
    public void p4pCacheSerialize(DataOutput out) throws IOException {
        out.writeInt(P4P_CACHE_VERSION);
        out.writeInt(mId);
        out.writeInt(mGroupId);
        out.writeLong(mPdfSize);
        out.writeInt(mParentId);
        out.writeLong(mMediaSize);

        final int prodsCount = mSinglePurchaseProductsPerDoc.size();
        out.writeInt(prodsCount);
        for (int i = 0; i < prodsCount; i++){
            mSinglePurchaseProductsPerDoc.get(i).p4pCacheSerialize(out);
        }

        out.writeUTF(mFiletype);
        out.writeUTF(mReleaseDateFullStr == null ? "nUlL" : mReleaseDateFullStr);
        out.writeUTF(mCompression);
        out.writeUTF(mIssueZip);
        out.writeUTF(mName == null ? "nUlL" : mName);

        out.writeLong(this.getPdfUpdate().getTime());
        out.writeLong(this.getMediaJsonUpdate().getTime());
        out.writeLong(this.getMediaUpdate().getTime());
        out.writeLong(this.getReleaseDateFull().getTime());
        out.writeInt(this.mYear);
        out.writeInt(this.mMonth);

        out.writeInt(mPages);
        out.writeInt(mPageByPage);
        out.writeBoolean(mHasMedia);
        out.writeInt(mAkamai);
        out.writeInt(mDocumentHidden);

        out.writeInt(mProps.size());
        for(Map.Entry<String,String> entry : mProps.entrySet()){
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue());
        }

        out.writeUTF(mCustomCover);

        // A null end date is written as -1, which p4pCacheDeserialize turns back into null.
        long end = getEndDate() == null ? -1:getEndDate().getTime();
        out.writeLong(end);

        if (mIssueZipPhone == null) out.writeUTF(""); else out.writeUTF(mIssueZipPhone);
        out.writeLong(mPdfSizePhone);
        if (mIssueZipTablet == null) out.writeUTF(""); else out.writeUTF(mIssueZipTablet);
        out.writeLong(mPdfSizeTablet);
        if (mIssueZips == null) out.writeUTF(""); else out.writeUTF(mIssueZips);

        if (mTags == null) out.writeUTF(""); else out.writeUTF(mTags);
        if (mExternalIssueId == null) out.writeUTF(""); else out.writeUTF(mExternalIssueId);

    }


}
