/*
 * Wraps one app's configuration record, held as a JSON object, and turns its keys into service
 * URLs, store links, version limits, timestamps and helper models. When a JSON array is given,
 * extractJSONObject picks the entry whose appId matches this instance's application id. Most
 * getters read a key on each call, but several keep a lazily built result in a field: the file
 * maps, the parsed timestamps, the AV template URL, the hello and in-app messages, and the
 * ignored-product set. Cover, thumbnail and zip URLs are assembled from the base URL given by App
 * plus the company id. The cache methods store and restore the whole record as UTF-8 JSON text.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.JSONObjectDataSourceObject;
import com.obnomex.p4p.inappmsg.InappMessageModel;
import com.obnomex.p4p.life.P4PLife;
import com.obnomex.util.FF;
import com.obnomex.util.SimpleGMTDateFormat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class P4PAppData extends JSONObjectDataSourceObject {

    private static final String ISSUE_COVER_BIG_SUFFIX = "-page-0-cover-big.jpg";
    private static final String ISSUE_COVER_DEFAULT_SUFFIX = "-page-0-cover.jpg";
    private static final String ISSUE_COVER_PART1 = "/pages/";
    private static final String ISSUE_COVER_PART2 = "/pdf-";
    private static final String ISSUE_PAGE_THUMB_URL_PART1 = "/pages/";
    private static final String ISSUE_PAGE_THUMB_URL_PART2 = "/pdf-";
    private static final String ISSUE_PAGE_THUMB_URL_PART3 = "-page-";
    private static final String ISSUE_PAGE_THUMB_URL_SUFFIX = "-thumb-gs.jpg";
    private static final String EMPTY_STRING = "";
    /**
     * Shared by every instance to parse the timestamp strings kept under the "...JSONUpdate" and
     * "bundlesJSONModified" keys.
     */
    private static final SimpleDateFormat mPrimaryDateSdf = new SimpleGMTDateFormat("yyyy-MM-dd HH:mm:ss");
    
    /**
     * Filename-to-resource maps filled once, on the first getFile or getFileHtml call, and never
     * rebuilt afterwards.
     */
    protected HashMap<String, FileResource> mFiles = null;
    protected HashMap<String, FileResource> mFilesHtml = null;
    protected String mDocZipUrlTemplate = null;
    protected String mCoverUrlTemplate = null;
    protected String mCoverBigUrlTemplate = null;

    /**
     * Parsed timestamps. Each stays null until its getter finds the key, and is then kept for the
     * rest of this object's life.
     */
    private Date mCategoriesModifed = null;
    private Date mAdvertsModified = null;
    private Date mPdfPlacesModified = null;
    private Date mIssueBundlesModified = null;
    private Date mBundleProductsModified = null;
    /**
     * Product ids from parameters.googleSubsConfig, built on the first isProductIgnoredOnPurchase
     * call.
     */
    private HashSet<String> mIgnoredProducts = null;
    private HelloMessage mHelloMessages = null;
    private InappMessageModel mInappMessages = null;
    private String mAvTemplateZipUrl = null;
    protected String mApplicationId;
    
    /**
     * Fixed URL prefixes built on the first genCoverUrl or genPageThumbUrl call, so later changes
     * to the base URL or company id do not reach them.
     */
    private String ISSUE_COVER_URL_PREFFIX = null;
    private String ISSUE_PAGE_THUMB_URL_PREFFIX = null;
    
    
    private static final String K_APPLICATION_ID = "appId";

    public P4PAppData(){
        // The no-argument form matches entries against the application id taken from the app
        // constants.
        mApplicationId = App.get().getAppConsts().APPLICATION_ID();
    }
    
    public P4PAppData(String pApplicationId){    
        mApplicationId = pApplicationId;
    }
    
    // AKTUELLE APP DATEN =========================================================================

    public String appIdGetUrl() {
        return mJSONObject.optString("getAppIdUrl",null);
    }

    public String appIdRegisterDeviceUrl() {
        return mJSONObject.optString("registerDeviceUrl",null);
    }

    public String appIdResetUrl() {
        return mJSONObject.optString("resetAppIdUrl",null);
    }

    public String appIdSetResetFlagUrl() {
        return mJSONObject.optString("setResetFlagUrl",null);
    }

    public String appIdUnregisterDeviceUrl() {
        return mJSONObject.optString("unregisterDeviceUrl",null);
    }

    public String bundleProductsUrl() {
        String url = mJSONObject.optString("productsJSON",null);
        return url == null ? null : url.replace("http:", "https:");
    }

    @Override
    protected JSONObject extractJSONObject(JSONArray array) throws JSONException {
        final int len = array.length();
        // A one-element array must hold this app's entry; a different appId throws rather than
        // falling back. With several entries, the first match wins. An empty array skips the loop
        // and reaches the final throw.
        if (len==1) {
            JSONObject j = array.getJSONObject(0);
            if (j.optString(K_APPLICATION_ID, "").equals(mApplicationId)) return j;
            throw new IllegalStateException();
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject j = array.getJSONObject(i);
            if (j.optString(K_APPLICATION_ID, "").equals(mApplicationId)) return j;
        }
        throw new IllegalStateException();
    }

    /**
     * Example with company 7, place 3, issue 12 and pBig true: base +
     * "/pdf/published/company/7/pdfplace/3/pages/12/pdf-12-page-0-cover-big.jpg". The issue id
     * appears twice, once as a folder and once in the file name.
     */
    public String genCoverUrl(boolean pBig, int pdfPlaceId, int pdfIssueId){
        if(ISSUE_COVER_URL_PREFFIX == null){
            ISSUE_COVER_URL_PREFFIX =
                    App.get().getAppInitPolicy().getP4PBaseUrl()
                        +"/pdf/published/company/" + getCompanyId() + "/pdfplace/"; 
        }
        
        final StringBuilder b = new StringBuilder(ISSUE_COVER_URL_PREFFIX);        
        b.append(pdfPlaceId);
        b.append(ISSUE_COVER_PART1);
        b.append(pdfIssueId);
        b.append(ISSUE_COVER_PART2);
        b.append(pdfIssueId);        
        if(pBig){
            b.append(ISSUE_COVER_BIG_SUFFIX);
        } else {
            b.append(ISSUE_COVER_DEFAULT_SUFFIX);
        }                
        return b.toString();
    }
    
    /**
     * Unlike the cover prefix, this one has no "/published" segment. Example with company 7, place
     * 3, issue 12 and page 5: base +
     * "/pdf/company/7/pdfplace/3/pages/12/pdf-12-page-5-thumb-gs.jpg".
     */
    public String genPageThumbUrl(int pdfPlaceId, int pdfIssueId, int pageIdx){
        if(ISSUE_PAGE_THUMB_URL_PREFFIX == null){
            ISSUE_PAGE_THUMB_URL_PREFFIX = App.get().getAppInitPolicy().getP4PBaseUrl()
                    + "/pdf" + "/company/" +  getCompanyId()  + "/pdfplace/" ;            
        }
        final StringBuilder b = new StringBuilder(ISSUE_PAGE_THUMB_URL_PREFFIX);
        b.append(pdfPlaceId);
        b.append(ISSUE_PAGE_THUMB_URL_PART1);
        b.append(pdfIssueId);
        b.append(ISSUE_PAGE_THUMB_URL_PART2);
        b.append(pdfIssueId);
        b.append(ISSUE_PAGE_THUMB_URL_PART3);
        b.append(pageIdx);
        b.append(ISSUE_PAGE_THUMB_URL_SUFFIX);
        return b.toString();
    }
    
    public Date getAdvertsModified() {
        // The lazy parse runs under the instance lock. A missing key returns null without caching,
        // so it is read again on the next call. A string that does not parse is cached as Date(0),
        // the epoch, and is never parsed again.
        synchronized (this) {
            if (mAdvertsModified==null) {
                try {
                    String s = mJSONObject.optString("advertisementsJSONUpdate",null);
                    if (s==null) return null;
                    mAdvertsModified = mPrimaryDateSdf.parse(s);
                } catch (ParseException e) {
                    mAdvertsModified = new Date(0);
                }
            }
            return mAdvertsModified;
        }
    }

    public String getAdvertsUrl() {
        return mJSONObject.optString("advertisementsJSON",null);
    }

    public String getAkamaiUrl() {
        return mJSONObject.optString("akamaiUrl",null);
    }
    

    public String getAmazonAppStoreLink() {
        return mJSONObject.optString("kindleStoreLink",EMPTY_STRING);
    }

    public String getAndroidAppStoreLink() {
        return mJSONObject.optString("androidStoreLink",EMPTY_STRING);
    }

    public String getAvTemplateModified() {
        return mJSONObject.optString("avTemplateZipModified",null);
    }

    public String getAvTemplateZipUrl() {
        // A null result is not cached, so while both keys are missing, every call reads the JSON
        // again.
        if (mAvTemplateZipUrl==null) {
            // für android haben wir eine abweichende url für das zip des av templates
            mAvTemplateZipUrl = mJSONObject.optString("avTemplateZipAndroidUrl",null);
            if (mAvTemplateZipUrl==null) {
                mAvTemplateZipUrl = mJSONObject.optString("avTemplateZipUrl",null);
            }
        }
        return mAvTemplateZipUrl;
    }

    public String getBlackberryAppStoreLink() {
        return mJSONObject.optString("blackberryStoreLink",EMPTY_STRING);
    }

    public Date getBundleProductsModified() {
        synchronized (this) {
            if (mBundleProductsModified==null) {
                try {
                    String s = mJSONObject.optString("productsJSONUpdate",null);
                    if (s==null) return null;
                    mBundleProductsModified = mPrimaryDateSdf.parse(s);
                } catch (ParseException e) {
                    mBundleProductsModified = new Date(0);
                }
            }
            return mBundleProductsModified;
        }
    }

    public Date getCategoriesModified() {
        synchronized (this) {
            if (mCategoriesModifed==null) {
                try {
                    String s = mJSONObject.optString("categoriesJSONUpdate",null);
                    if (s==null) return null;
                    mCategoriesModifed = mPrimaryDateSdf.parse(s);
                } catch (ParseException e) {
                    mCategoriesModifed = new Date(0);
                }
            }
            return mCategoriesModifed;
        }
    }

    public String getCategoriesUrl() {
        return mJSONObject.optString("categoriesJSON",null);
    }

    public int getCompanyId() {
        return mJSONObject.optInt("companyId",-1);
    }

    public AvTemplateModel.AvTemplateFileResource getDefaultAvTemplate() {
        try {
            String url = getAvTemplateZipUrl();
            String mod = getAvTemplateModified();
            // A template resource is built only when both the URL and the modified string exist. A
            // ParseException from its constructor is swallowed, and the method returns null.
            if (url!=null && mod!=null) {
                return new AvTemplateModel.AvTemplateFileResource(url,mod);
            }
        } catch (ParseException e) {
        }
        return null;
    }

    public String getExternalAboServerUrl() {
        return mJSONObject.optString("externalAbo",null);
    }

    public JSONObject getFeedbackEmails() {
        return mJSONObject.optJSONObject("feedbackEmail");
    }

    public FileResource getFile(String cssFile) {
        // Each entry under "files" must hold "url" and "modified". The first failure ends the loop
        // but keeps the entries already added. If "files" is missing, the map stays empty for
        // good, because it is already non-null.
        if (mFiles==null) {
            mFiles = new HashMap<String, FileResource>();
            try {
                JSONObject filesObj = mJSONObject.getJSONObject("files");
                @SuppressWarnings("unchecked")
                Iterator<String> i = filesObj.keys();
                while(i.hasNext()) {
                    String filename = i.next();
                    JSONObject o = filesObj.getJSONObject(filename);
                    FileResource r = new FileResource(filename,o.getString("url"),
                            o.getString("modified"));
                    mFiles.put(filename,r);
                }
            } catch (Throwable t) {

            }
        }
        return mFiles.get(cssFile);
    }

    public FileResource getFileHtml(String htmlFile) {
        // Same build-once rules as getFile, applied to the "filesHTML" object.
        if (mFilesHtml==null) {
            mFilesHtml = new HashMap<String, FileResource>();
            try {
                JSONObject filesObj = mJSONObject.getJSONObject("filesHTML");
                @SuppressWarnings("unchecked")
                Iterator<String> i = filesObj.keys();
                while(i.hasNext()) {
                    String filename = i.next();
                    JSONObject o = filesObj.getJSONObject(filename);
                    FileResource r = new FileResource(filename,o.getString("url"),
                            o.getString("modified"));
                    mFilesHtml.put(filename,r);
                }
            } catch (Throwable t) {

            }
        }
        return mFilesHtml.get(htmlFile);
    }

    public String getForcedUpdateText() {
        return mJSONObject.optString("updateText", EMPTY_STRING);
    }

    public HelloMessage getHelloMessage() {
        if (mHelloMessages==null) {
            try {
                // Any messageActive value above 0 counts as active. If building the message throws
                // or returns null, the field stays null and the build is tried again on the next
                // call.
                boolean active = mJSONObject.optInt("messageActive",0)>0;
                mHelloMessages = HelloMessage.fromJSON(mJSONObject.optJSONObject("helloMessages"),active);
            } catch (Throwable t) {
                mHelloMessages = null;
            }
        }
        return mHelloMessages;
    }
    

    public InappMessageModel getInappMessage() {
        if (mInappMessages==null) {
            try {               
                boolean active = mJSONObject.optBoolean("inAppMsg", false);
                // The model is created only when the flag is true and both P4PLife URLs are
                // non-empty. Otherwise the field stays null, so a later call can still create it
                // once those URLs become available.
                if(active){
                    String inAppMsgUrl = P4PLife.get().getInAppMessagesUrl();                    
                    String inAppMsgConfirmUrl = P4PLife.get().getInAppMessagesConfirmUrl();                    
                    if(inAppMsgUrl != null && inAppMsgUrl.length() > 0
                        && inAppMsgConfirmUrl != null && inAppMsgConfirmUrl.length() > 0
                    ){
                        mInappMessages = new InappMessageModel(inAppMsgUrl, inAppMsgConfirmUrl,1);
                    }                    
                }
            } catch (Throwable t) {
                mInappMessages = null;
            }        
        }
        return mInappMessages;
    }
    
    
    public Date getIssueBundlesModified() {
        synchronized (this) {
            if (mIssueBundlesModified==null) {
                try {
                    String s = mJSONObject.optString("bundlesJSONModified",null);
                    if (s==null) return null;
                    mIssueBundlesModified = mPrimaryDateSdf.parse(s);
                } catch (ParseException e) {
                    mIssueBundlesModified = new Date(0);
                }
            }
            return mIssueBundlesModified;
        }
    }

    public String getIssueBundlesUrl() {
        return mJSONObject.optString("bundlesJSONUrl",null);
    }

    public String getMinVersionAndroidApp() {
        return mJSONObject.optString("minAndroidAppVersion",null);
    }

    public String getMinVersionBlackberryApp() {
        return mJSONObject.optString("minBlackberryAppVersion",null);
    }

    public String getMinVersionKindleApp() {
        return mJSONObject.optString("minKindleAppVersion",null);
    }

    public String getP4PLifeApiUrl() {
        return mJSONObject.optString("p4plifeApiUrl",null);
    }

    public JSONObject getParameters() {
        // A missing key gives a fresh empty object, so callers such as isProductIgnoredOnPurchase
        // can chain calls without a null check. A key that holds a non-object value still returns
        // null.
        if (mJSONObject.has("parameters")) {
            return mJSONObject.optJSONObject("parameters");
        } else {
            return new JSONObject();
        }
    }

    public Date getPdfPlacesModified() {
        synchronized (this) {
            if (mPdfPlacesModified==null) {
                try {
                    String s = mJSONObject.optString("pdfPlacesJSONUpdate",null);
                    if (s==null) return null;
                    mPdfPlacesModified = mPrimaryDateSdf.parse(s);
                } catch (ParseException e) {
                    mPdfPlacesModified = new Date(0);
                }
            }
            return mPdfPlacesModified;
        }
    }

    public String getPdfPlacesZipUrl() {
        return mJSONObject.optString("pubPdfPlacesJSONZIP",null);
    }

    public P4PAppSettings getSettings() {
        // A new settings object is created on each call. That constructor turns a missing
        // "settings" object into an empty one.
        return new P4PAppSettings(getSettingsJSONObject());
    }

    public JSONObject getSettingsJSONObject() {
        return mJSONObject.optJSONObject("settings");
    }

    public String getZipUrlTemplate() {
        if (mDocZipUrlTemplate==null) {
            // Builds the format string once. Its company id comes from the app state's current
            // P4PAppData, not from this instance. Formatting it with 3, 40 and "doc.zip" gives
            // base + "/pdf/published/company/7/pdfplace/3/files/40/doc.zip" for company 7.
            mDocZipUrlTemplate = App.get().getAppInitPolicy().getP4PBaseUrl()
                    +"/pdf"
                    + "/published"
                    + "/company/" + App.get().getState().getP4PAppData().getCompanyId() + "/pdfplace/%d"
                    + "/files/%d"
                    + "/%s";
        }
        return mDocZipUrlTemplate;
    }

    public boolean isProductIgnoredOnPurchase(String id) {
        try {
            // The set is created before the array is read. If the array is missing, the early
            // return leaves the set empty but non-null, so later calls return false through
            // contains. Any exception also gives false.
            if (mIgnoredProducts==null) {
                mIgnoredProducts = new HashSet<String>();
                JSONArray langs = getParameters().optJSONArray("googleSubsConfig");
                if (langs==null) return false;
                for (int i=0; i< langs.length(); i++) {
                    mIgnoredProducts.add(langs.getString(i));
                }
            }
            return mIgnoredProducts.contains(id);
        } catch (Throwable t) {
            return false;
        }
    }

    public String paymentsBuyUrl() {
        return mJSONObject.optString("paymentsBuyV2",null);
    }

    public String paymentsCouponVerifyUrl() {
        return mJSONObject.optString("couponCheck",null);
    }

    public String paymentsListUrl() {
        return mJSONObject.optString("paymentsList",null);
    }

    public boolean paymentsProbeAboOncePerApp() {
        // Only the text "1" means true, and a JSON number 1 reads as "1" too. A missing key
        // defaults to "0", which means false.
        return mJSONObject.optString("probeAboOncePerApp","0").equals("1");
    }

    public String paymentsProbeAboUrl() {
        return mJSONObject.optString("paymentsProbeAbo",null);
    }

    public String pushServerUrl() {
        String url = mJSONObject.optString("pushServerUrl",null);
        return url == null ? null : url.replace("http:", "https:");
    }

    /**
     * Must mirror writeStateToCacheStream: the whole stream is the UTF-8 text of the JSON. The
     * length check allows at most 20 * 1024 * 1024 = 20,971,520 bytes.
     */
    @Override
    public void readStateFromCacheStream(long lenght, InputStream in) throws IOException, JSONException {
        FF.assertFalse(lenght > 20 * 1024 * 1024);
        DataInputStream dis = new DataInputStream(in);
        // The stream must supply exactly lenght bytes; if it ends sooner, readFully throws
        // EOFException.
        byte[] bytes = new byte[(int) lenght];
        dis.readFully(bytes);
        // Only the JSON is replaced. Values this object cached earlier, such as the file maps and
        // parsed dates, are not cleared here.
        mJSONObject = new JSONObject(new String(bytes, "UTF-8"));
    }

    // CACHE
    @Override
    public void writeStateToCacheStream(OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        // Writes the bare UTF-8 bytes with no length prefix, so whoever reads them back must
        // supply that length to readStateFromCacheStream. No flush happens here.
        dos.write(mJSONObject.toString().getBytes("UTF-8"));
    }
    


    /**
     * Plain holder for a named file's URL and modified string, with public mutable fields.
     */
    public static class FileResourceInfo {
        public String filename;
        public String url;
        public String modified;

        public FileResourceInfo(String filename, String url, String modified) {
            super();
            this.filename = filename;
            this.url = url;
            this.modified = modified;
        }

        @Override
        protected FileResourceInfo clone() {
            // Builds a new holder around the same three string references.
            return new FileResourceInfo(filename, url, modified);
        }

        @Override
        public String toString() {
            // Missing parts print as "?", and a null filename drops its prefix. For example,
            // "a.css", null, "m" gives "a.css @ [?,m]".
            return (this.filename != null ? this.filename+" @ " : "") 
                + "["
                + (this.url != null ? this.url : "?")
                + ","
                + (this.modified != null ? this.modified : "?")
                + "]";
        }
    }
}
