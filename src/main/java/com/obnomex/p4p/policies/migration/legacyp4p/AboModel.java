/*
 * Keeps a reader's access rights to issues and answers, for a given Issue, whether it may be read
 * and which product ids grant that access. Persisted entries are written by save as one byte block
 * per set id through the CryptedStorage base and read back by load, which can fall back to an
 * older migration store. These entries are subscriptions (AboItem), single or bundle purchases
 * (DocItem), validated print subscriptions (PrintAboItem) and locally unlocked issue ids.
 * Temporary abos, temporary single-doc grants and registered DocAccessFilter instances live only
 * in memory and are consulted alongside the persisted entries. loadData must run before other use,
 * because it creates the single-purchase map that load and most queries rely on. The instance
 * methods synchronize on the model, each item also locks itself for its own fields, and every
 * entry carries a sync flag that getUnsyncedItems, the clear methods and hasPurchasedDoc depend
 * on.
 */
package com.obnomex.p4p.policies.migration.legacyp4p;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueBundle;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.policies.access.DocAccessFilter;
import com.obnomex.p4p.policies.access.PrintAboValidator;
import com.obnomex.util.CryptedStorage;
import com.obnomex.util.DateUtils;
import com.obnomex.util.SimpleGMTDateFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Public entry points lock the model instance; Java monitors are reentrant, so a caller already
 * holding the model's lock can chain several calls without blocking itself. Implementing
 * hasDocAccess and getDocAccessProducts lets the model stand beside other DocAccessFilter
 * instances.
 */
public class AboModel extends CryptedStorage implements DocAccessFilter {

    /**
     * Collects the same sources as getDocAccessProducts, but skips the one filter identical (==)
     * to the argument and keeps duplicates. If the active abo and the temporary abo share product
     * id X, X appears twice here and once in getDocAccessProducts. A registered filter can pass
     * itself to get the others' products without its own being included.
     */
    public String[] getDocAccessProductsExcludingFilter(Issue issue, DocAccessFilter filter) {
        synchronized (this) {
            List<String> ls = new ArrayList<String>();

            // Single purchases are keyed by the parent issue id when the issue has one (parent id
            // >= 0), otherwise by its own id, so all children of one parent share one purchase
            // entry.
            DocItem ds = mSingleDocs.get((issue.getParentId() < 0 ? issue.getId() : issue.getParentId()));
            if (ds != null)
                ls.add(ds.getProductId());

            // Subscriptions are matched against the issue's release date, not against the current
            // time.
            AboItem a = getActiveAbo(issue.getGroup(), issue.getReleaseDateFull());
            if (a != null)
                ls.add(a.getProductId());

            a = getActiveTmpAbo(issue.getGroup(), issue.getReleaseDateFull());
            if (a != null)
                ls.add(a.getProductId());

            //add printabo product
            PrintAboItem pa = getActivePrintAbo(issue.getGroup(), Settings.get().getTime());
            // Unlike the abos above, the print abo is tested at the current Settings time, because
            // its window counts from its last validation rather than from issue dates.
            if (pa != null)
                ls.add(pa.getProductId());

            // Only filters that grant access to this issue contribute products.
            for (DocAccessFilter f : mTmpAccessFilters) {
                if (f == filter)
                    continue; //exclude!

                if (f.hasDocAccess(issue)) {
                    for (String s : f.getDocAccessProducts(issue))
                        ls.add(s);
                }
            }

            // The array keeps list order: single purchase, abo, temporary abo, print abo, then
            // filter products.
            String[] r = new String[ls.size()];
            ls.toArray(r);
            return r;
        }//sync
    }

    /**
     * Same sources and order as the excluding variant, but each product id is added only once, in
     * first-seen order; hasCouponBasedAccess scans this result.
     */
    @Override
    public String[] getDocAccessProducts(Issue issue) {
        synchronized (this) {
            List<String> ls = new ArrayList<String>();

            DocItem ds = mSingleDocs.get((issue.getParentId() < 0 ? issue.getId() : issue.getParentId()));
            if (ds != null && !ls.contains(ds.getProductId()))
                ls.add(ds.getProductId());

            AboItem a = getActiveAbo(issue.getGroup(), issue.getReleaseDateFull());
            if (a != null && !ls.contains(a.getProductId()))
                ls.add(a.getProductId());

            a = getActiveTmpAbo(issue.getGroup(), issue.getReleaseDateFull());
            if (a != null && !ls.contains(a.getProductId()))
                ls.add(a.getProductId());

            //printabo
            PrintAboItem pa = getActivePrintAbo(issue.getGroup(), Settings.get().getTime());
            if (pa != null && !ls.contains(pa.getProductId()))
                ls.add(pa.getProductId());

            // Every registered filter is asked, and the products of those granting access are
            // merged without repeats.
            for (DocAccessFilter f : mTmpAccessFilters) {
                if (f.hasDocAccess(issue)) {
                    for (String s : f.getDocAccessProducts(issue)) {
                        if (!ls.contains(s))
                            ls.add(s);
                    }
                }
            }

            String[] r = new String[ls.size()];
            ls.toArray(r);
            return r;
        }//sync
    }

    /**
     * Sammlung aller aktiven oder inaktiven Artikelabos mit der uebergebenen Groupid, zaehlt nur erfolgreiche Transaktionen
     */
    public static class AboItem extends Item {
        /**
         * Subscription length as given by the product's period; entries created by addTmpAbo carry
         * -1.
         */
        int productPeriod; //30, 60, 90, 30

        /**
         * Exclusive end of the reading window; null means open-ended in containsDate. Entries read
         * back from storage always have an end, since the DataInput constructor builds one from
         * the stored millis.
         */
        Date endDate;

        /**
         * Whole days between start and end as rounded by calcDays. When built with a null end, it
         * counts up to the Settings time at construction and is not updated later.
         */
        int durationDays;//effektive dauer im model

        /**
         * A null transaction id is stored as an empty string, so lookups by transaction id can
         * call equals on it without a null check.
         */
        public AboItem(int groupId, String productId, int productPeriod, Date startDate, Date endDate, String transactionID, String googlePlayToken, String originalStoreProductId, String priceAmount, String priceCurrency) {
            mGroupId = groupId;
            mProductId = productId;
            this.productPeriod = productPeriod;
            mStartDate = startDate;
            this.endDate = endDate;
            mTransactionId = transactionID == null ? "" : transactionID;
            durationDays = AboModel.calcDays(startDate, (endDate == null ? Settings.get().getTime() : endDate));
            mGooglePlayToken = googlePlayToken;
            mOriginalStoreProductId = originalStoreProductId;
            mPriceAmount = priceAmount;
            mPriceCurrency = priceCurrency;
        }

        /**
         * Reads fields in exactly the order serialize writes them: group, period, start millis,
         * end millis, product id, transaction string, sync flag. Changing either side alone makes
         * every stored record unreadable.
         */
        public AboItem(DataInput in) throws IOException {
            mGroupId = in.readInt();
            productPeriod = in.readInt();
            mStartDate = new Date(in.readLong());
            endDate = new Date(in.readLong());
            mProductId = in.readUTF();

            //transaction contains transactionID, etc
            String s = in.readUTF();
            // The stored string is either a JSON object or a bare transaction id from the older
            // format; decodeTransactionData accepts both.
            decodeTransactionData(s);

            mSync = in.readBoolean();

            durationDays = AboModel.calcDays(mStartDate, endDate);
        }

        /**
         * Half-open window: the start instant is included, the end instant is not. With start at
         * midnight of day 1 and end at midnight of day 31, a release at 23:59 on day 30 matches
         * and one at midnight of day 31 does not. Without a start date nothing matches.
         */
        public boolean containsDate(Date day) {

            synchronized (this) {
                if (mStartDate == null)
                    return false;

                // With no end date, any day from the start onward matches.
                if (endDate == null && mStartDate != null) { //endless aboo
                    return (!day.before(mStartDate));
                }

                return (!day.before(mStartDate) && day.before(endDate));
            }
        }

        public Date getEndDate() {

            synchronized (this) {
                return endDate;
            }
        }

        public int getProdPeriod() {

            synchronized (this) {
                return productPeriod;
            }
        }

        public boolean isCouponBased() {
            synchronized (this) {
                return AboProduct.productIdIsCoupon(mProductId);
            }
        }

        /**
         * Written under the item's lock so the fields form one consistent record; the layout must
         * stay in step with the DataInput constructor.
         */
        @Override
        public void serialize(DataOutput out) throws IOException {
            synchronized (this) {
                out.writeInt(mGroupId);
                out.writeInt(productPeriod);
                out.writeLong(mStartDate.getTime());
                out.writeLong(endDate.getTime());
                out.writeUTF(mProductId);
                out.writeUTF(encodeTransactionData());
                out.writeBoolean(mSync);
            }
        }

    }

    /**
     * Purchase of one issue or bundle; the model stores it under issueId as map key. It has no end
     * date, so access lasts as long as the entry exists.
     */
    public static class DocItem extends Item {
        int issueId;

        /**
         * Package-private; only the model's add, temporary and restore methods create these.
         */
        DocItem(int groupId, int issueId, Date startDate, String productId, String transactionID, String googlePlayToken, String originalStoreProductId, String priceAmount, String priceCurrency) {
            mGroupId = groupId;
            this.issueId = issueId;
            mStartDate = startDate;
            mProductId = productId;
            mTransactionId = transactionID == null ? "" : transactionID;
            mGooglePlayToken = googlePlayToken;
            mOriginalStoreProductId = originalStoreProductId;
            mPriceAmount = priceAmount;
            mPriceCurrency = priceCurrency;
        }

        /**
         * Read order mirrors serialize below: group, issue id, start millis, product id,
         * transaction string, sync flag.
         */
        DocItem(DataInput in) throws IOException {
            mGroupId = in.readInt();
            issueId = in.readInt();
            mStartDate = new Date(in.readLong());
            mProductId = in.readUTF();

            String s = in.readUTF();
            decodeTransactionData(s);

            mSync = in.readBoolean();
        }

        public int getIssueId() {
            synchronized (this) {
                return issueId;
            }
        }

        /**
         * Unlike AboItem.serialize, this one writes without taking the item's lock.
         */
        @Override
        protected void serialize(DataOutput out) throws IOException {
            out.writeInt(mGroupId);
            out.writeInt(issueId);
            out.writeLong(mStartDate.getTime());
            out.writeUTF(mProductId);
            out.writeUTF(encodeTransactionData());

            out.writeBoolean(mSync);
        }

    }

    /**
     * Print Abo used to receive digital documents
     */
    public static class PrintAboItem extends Item {

        /**
         * Set from the group's latest issue when the print abo is added or restored.
         */
        int issueId;//1 issue der Gruppe fuer den screen reference

        String aboCode;

        String postalCode;

        /**
         * The product id is built by PrintAboValidator from abo code, postal code and group and
         * also serves as the transaction id, which lets getPrintAboByProduct find the entry from
         * those inputs. The start date holds the last validation, which isValid and needsCheck
         * measure from.
         */
        PrintAboItem(int groupId, int issueId, String aboCode, String postalCode, Date validationDate) {
            mGroupId = groupId;
            this.issueId = issueId;

            String pid = PrintAboValidator.genPrintAboProductId(aboCode, postalCode, groupId);
            mProductId = pid;
            mStartDate = validationDate;
            mTransactionId = pid;
            this.aboCode = aboCode;
            this.postalCode = postalCode;
        }

        /**
         * Only group, issue id, product id, validation millis and sync flag are stored, with the
         * product id before the date, unlike the other item types. The code pair is recovered from
         * the product id; if PrintAboValidator returns null, both codes stay null.
         */
        PrintAboItem(DataInput in) throws IOException {
            mGroupId = in.readInt();
            issueId = in.readInt();
            mProductId = in.readUTF();
            mStartDate = new Date(in.readLong());
            mSync = in.readBoolean();

            mTransactionId = mProductId;

            String[] arr = PrintAboValidator.getPrintAboCodesFromProduct(mProductId);
            if (arr != null) {
                aboCode = arr[0];
                postalCode = arr[1];
            }
        }

        /**
         * Gibt den AboCode zurueck
         *
         * @return
         */
        public String getAboCode() {

            synchronized (this) {
                return aboCode;
            }
        }

        public int getIssueId() {
            synchronized (this) {
                return issueId;
            }
        }

        /**
         * Gibt die Postleitzahl zurueck
         *
         * @return
         */
        public String getPostalCode() {

            synchronized (this) {
                return postalCode;
            }
        }

        /**
         * Prueft ob das Abo innerhalb der maximalen Pruefdauer liegt
         *
         * @param now
         * @return
         */
        public boolean isValid(Date now) {

            // Valid only strictly between 0 and PRINT_ABO_MAX_VALID_CHECK_INTERVAL_MS after the
            // validation. A now equal to the validation instant, a now before it (clock set back),
            // or a now at or past the limit all give false.
            synchronized (this) {
                long interval = (now.getTime() - mStartDate.getTime());
                return (interval > 0 && interval < C.get.PRINT_ABO_MAX_VALID_CHECK_INTERVAL_MS);
            }
        }

        /**
         * Prueft ob Abogueltigkeit zu ueberpruefen ist
         *
         * @return
         */
        public boolean needsCheck() {

            synchronized (this) {
                // A recheck is due when the validation lies in the future relative to the Settings
                // clock or is older than PRINT_ABO_CHECK_INTERVAL_MS.
                long interval = (Settings.get().getTime().getTime() - mStartDate.getTime());
                return (interval < 0 ||
                        interval > C.get.PRINT_ABO_CHECK_INTERVAL_MS);
            }
        }

        /**
         * Layout: group, issue id, product id, validation millis, sync flag. The codes are not
         * written because the DataInput constructor rebuilds them from the product id.
         */
        @Override
        protected void serialize(DataOutput out) throws IOException {
            out.writeInt(mGroupId);
            out.writeInt(issueId);
            out.writeUTF(mProductId);
            out.writeLong(mStartDate.getTime());
            out.writeBoolean(mSync);
        }

        /**
         * Updated die Validierungsdaten im Abo
         *
         * @param vDate
         */
        public void updateValidationDate(Date vDate) {

            // Moving the start date restarts both the validity window of isValid and the interval
            // of needsCheck; the sync flag is left as it is and nothing is saved here.
            synchronized (this) {
                mStartDate = vDate;
            }
        }
    }

    /**
     * State shared by all entry kinds: group id (the parent or own group id, as passed by the
     * model), product and transaction ids, store token, price data and the sync flag. Getters lock
     * the item, so reads pair with updates made under the same lock.
     */
    public abstract static class Item {
        protected int mGroupId;

        protected String mProductId;

        protected String mTransactionId;

        protected String mGooglePlayToken;

        protected Date mStartDate;

        protected String mOriginalStoreProductId;

        protected String mPriceAmount;
        protected String mPriceCurrency;

        /**
         * False until confirmSync; getUnsyncedItems, hasPurchasedDoc and the clear methods select
         * entries by this flag.
         */
        protected boolean mSync = false;

        protected abstract void serialize(DataOutput out) throws IOException;

        /**
         * Restore methods call this right after creating an entry, and addSinglePurchase carries
         * it over from a replaced synced entry.
         */
        public void confirmSync() {
            synchronized (this) {
                mSync = true;
            }
        }

        public String getGooglePlayToken() {

            synchronized (this) {
                return mGooglePlayToken;
            }
        }

        public int getGroupId() {

            synchronized (this) {
                return mGroupId;
            }
        }

        public String getPriceAmount() {

            synchronized (this) {
                return mPriceAmount;
            }
        }

        public String getPriceCurrency() {

            synchronized (this) {
                return mPriceCurrency;
            }
        }

        public String getOriginalStoreProduct() {

            synchronized (this) {
                return mOriginalStoreProductId;
            }
        }

        public String getProductId() {

            synchronized (this) {
                return mProductId;
            }
        }

        public Date getStartDate() {

            synchronized (this) {
                return mStartDate;
            }
        }

        public String getTransactionId() {

            synchronized (this) {
                return mTransactionId;
            }
        }

        public boolean isSynchronized() {

            synchronized (this) {
                return mSync;
            }
        }

        /**
         * Puts the entry back into the result of getUnsyncedItems and keeps it out of what
         * clearAbos and clearSingleDocs remove.
         */
        public void setUnsynced() {
            synchronized (this) {
                mSync = false;
            }
        }

        //entkodiert ggf. alteodere neue daten
        protected void decodeTransactionData(String s) {
            // A JSON object supplies every field, with an empty string as default transaction id
            // and null as default for the rest. If parsing fails, the whole string is taken as a
            // plain transaction id from the older format, and the other fields keep the values
            // they had.
            try {
                JSONObject jo = new JSONObject(s);
                mTransactionId = jo.optString("transactionId", "");
                mGooglePlayToken = jo.optString("gpToken", null);
                mOriginalStoreProductId = jo.optString("originalStoreProductId", null);
                mPriceAmount = jo.optString("priceAmount", null);
                mPriceCurrency = jo.optString("priceCurrency", null);
            } catch (Exception e) {
                //old format simple,  set to transId field
                mTransactionId = s;
            }
        }


        //kodiert alle daten als json string
        protected String encodeTransactionData() {
            // org.json's put drops a key whose value is null, so decodeTransactionData restores
            // such fields through its defaults: null, or an empty string for the transaction id.
            // If building the JSON fails, the bare transaction id is written, which decoding reads
            // through its fallback.
            try {
                JSONObject jo = new JSONObject();
                jo.put("transactionId", mTransactionId);
                jo.put("gpToken", mGooglePlayToken);
                jo.put("originalStoreProductId", mOriginalStoreProductId);
                jo.put("priceAmount", mPriceAmount);
                jo.put("priceCurrency", mPriceCurrency);
                return jo.toString();

            } catch (Exception e) {
                //old format simple, write transaction as orig
                return mTransactionId;
            }
        }

    }

    /**
     * Result of calcDateAndDays: start and end of the reading window and its length in days.
     */
    public static class BuyDates {
        public final Date START_DATE;
        public final Date END_DATE;
        public final int DAYS;

        public BuyDates(Date startDate, Date endDate, int days) {
            this.START_DATE = startDate;
            this.END_DATE = endDate;
            this.DAYS = days;
        }
    }

    public static final int EXTERNAL_ABOS_DATA_SET_FIRST_ID = 10000;

    /**
     * Storage set ids: save writes each persisted collection as one byte block under its id and
     * load reads it back from the same id, so two collections sharing an id would overwrite each
     * other.
     */
    private static final int SINGLE_PURCHASE_SET_ID = 1;

    private static final int ABO_SET_ID = 2;

    private static final int PRINTABO_SET_ID = 3;

    private static final int LOCAL_DOC_ACCESS_SET_ID = 4;

    /**
     * Persisted subscriptions, saved under ABO_SET_ID. They are searched in insertion order, so
     * the first matching entry wins in getActiveAbo.
     */
    protected Vector<AboItem> mAbos = new Vector<AboItem>();

    /**
     * Persisted print abos, saved under PRINTABO_SET_ID.
     */
    protected Vector<PrintAboItem> mPrintAbos = new Vector<PrintAboItem>();

    /**
     * Temporary and external abos. They are never saved, are cleared by clearTmpAbos and are not
     * added to mProducts.
     */
    protected Vector<AboItem> mTmpAbos = new Vector<AboItem>();

    /**
     * Release dates granted by addTmpSingleDoc(Date); matched by exact Date equality, not by
     * calendar day.
     */
    protected HashSet<Date> mTmpSingleDocsByDate = new HashSet<Date>();

    /**
     * Null until loadData creates it, so methods touching single purchases need loadData to have
     * run first. Keyed by the parent or own issue id.
     */
    protected HashMap<Integer, DocItem> mSingleDocs = null;

    /**
     * Single-doc grants kept only in memory; hasTmpDocAccess checks their keys.
     */
    protected HashMap<Integer, DocItem> mTmpSingleDocs = new HashMap<Integer, DocItem>();

    //issueids mit local access, set issueid bei Zeitungen, issueparent fuer magazine
    protected HashSet<Integer> mLocalSingleDocs = new HashSet<Integer>();

    /**
     * Extra access sources asked by hasTmpDocAccess and merged into the product lists;
     * addTmpDocAccess keeps duplicates out.
     */
    protected ArrayList<DocAccessFilter> mTmpAccessFilters = new ArrayList<DocAccessFilter>();

    /**
     * Product ids of persisted entries, used by hasProduct. Add, restore and load methods insert
     * ids, and clearAbos and clearSingleDocs rebuild them. Other removals leave the ids in place.
     */
    protected HashSet<String> mProducts = new HashSet<String>(); //konkatenierte ABO und SinglePurchase product ids

    public static final String TMP_SINGLE_DOC_PRODUCT = "tmpDoc";

    /**
     * Product id that the first addTmpAbo overload gives its entries.
     */
    public static final String TMP_ABO_PRODUCT = "tmpAbo";

    /**
     * Latest Date representable; used as an AboItem end date, it makes containsDate true for every
     * day from the start on.
     */
    public static final Date AUTO_ABO_END_DATE = new Date(Long.MAX_VALUE);

    //sortiert absteigend nach STARTDATE 
    public static final Comparator<DocItem> DOC_ITEM_DATE_CMP_DESC = new Comparator() {
        // Newer start dates sort first: a start after the other's yields -1. Equal dates give 0,
        // so such items keep their list order under a stable sort like Collections.sort.
        public int compareStartDateDesc(DocItem a, DocItem b) {

            // Locks the comparator instance, not the items; getStartDate takes each item's own
            // lock.
            synchronized (this) {

                return a.getStartDate().after(b.getStartDate()) ? -1 : a.getStartDate().before(b
                        .getStartDate()) ? 1 : 0;
            }
        }

        // Raw Comparator: each argument is cast to DocItem, so a list holding other types throws
        // ClassCastException.
        @Override
        public int compare(Object object1, Object object2) {

            return compareStartDateDesc((DocItem) object1, (DocItem) object2);
        }
    };
    //sortiert aufsteigend nach STARTDATE 
    public static final Comparator<DocItem> DOC_ITEM_DATE_CMP_ASC = new Comparator() {
        // Ascending counterpart: earlier start dates first, equal dates give 0.
        public int compareStartDates(DocItem a, DocItem b) {

            synchronized (this) {

                return a.getStartDate().before(b.getStartDate()) ? -1 : a.getStartDate().after(b
                        .getStartDate()) ? 1 : 0;
            }
        }

        @Override
        public int compare(Object object1, Object object2) {

            return compareStartDates((DocItem) object1, (DocItem) object2);
        }
    };

    public static final String DBG_TAG = "AboModel";

    /**
     * The path and key go to the CryptedStorage base; the single-purchase map stays null until
     * loadData.
     */
    public AboModel(String path, byte[] cryptKey) {
        super(path, cryptKey);

        setHardwareEnc(false);
    }

    /**
     * Ermittelt den Leserecht Zeitraum fuer einen Abonnementpraeudukt
     *
     * @param p
     * @param date
     * @return
     */
    public static BuyDates calcDateAndDays(AboProduct p, Date date, Issue issue) {
        // The end counts from the purchase day at midnight. The start is the earlier of purchase
        // time and issue release, also at midnight, so an issue bought after release is readable
        // from its release day. Example: ABO_30 bought at 14:30 on day 10 of a 31-day month, issue
        // released on day 8: start is day 8 at 00:00, end is day 10 of the next month at 00:00,
        // and days is 31 + 2 = 33.
        Calendar cl = DateUtils.getCalendar();
        cl.setTime(date);

        normalizeDateToDayStart(cl);

        // Single purchases keep days at 1, even when an earlier release start puts their end
        // several days later.
        int days = 1;
        // A type without a case here leaves the end at midnight of the purchase day.
        switch (p.getType()) {
            case PROBE_ABO:
                // Trial length comes from the issue's group properties, not from the product.
                cl.add(Calendar.DAY_OF_YEAR, issue.getGroup().getProperties()
                        .getProbeAboDays());
                break;
            case SINGLE_PURCHASE:
                cl.add(Calendar.DAY_OF_YEAR, 1);
                break;
            case ABO_XDAYS:
                cl.add(Calendar.DAY_OF_YEAR, p.getSubscribtionPeriod());
                break;
            case ABO_30:
                // Month additions follow Calendar rules: from day 31, adding one month lands on
                // the last day of a shorter next month.
                cl.add(Calendar.MONTH, 1);
                break;
            case ABO_60:
                cl.add(Calendar.MONTH, 2);
                break;
            case ABO_90:
                cl.add(Calendar.MONTH, 3);
                break;
            case ABO_180:
                cl.add(Calendar.MONTH, 6);
                break;
            case ABO_365:
                cl.add(Calendar.YEAR, 1);
                break;
        }

        Calendar st = DateUtils.getCalendar();
        if (date.after(issue.getReleaseDateFull()))
            st.setTime(issue.getReleaseDateFull());
        else
            st.setTime(date);
        normalizeDateToDayStart(st);

        if (p.getType() != AboProduct.TYPE.SINGLE_PURCHASE)
            days = calcDays(st.getTime(), cl.getTime());

        return new BuyDates(st.getTime(), cl.getTime(), days);
    }

    /**
     * Rounded to the nearest whole day, so a day of 23 or 25 hours across a daylight saving change
     * still counts as one: 23 h is 0.958 days, which rounds to 1. The result is negative when end
     * precedes start.
     */
    public static int calcDays(Date start, Date end) {
        return (int) Math.round((end.getTime() - start.getTime()) / 86400000d);
    }

    /**
     * Ermittle Ablaufdate des Series ausgehend vom Kaufdatum
     *
     * @param item
     * @param date
     * @param lim  : zeitlimit : das Ablaufdatum liegt nach lim
     * @return null fuer Probe-Abo und Einzelkauf
     */
    public static Date calcEndDate(AboProduct item, Date date, Date lim) {
        // For subscription types, whole periods are added from the purchase day at midnight until
        // the date lies strictly after lim, so at least one period is added. Example: ABO_30
        // bought on day 15, lim on day 20 two months later: plus one and plus two months are not
        // after lim, plus three months is and is returned.
        Calendar c = DateUtils.getCalendar();
        c.setTime(date);
        normalizeDateToDayStart(c);

        do {
            switch (item.getType()) {

                // Trials and single purchases have no renewal end, so null is returned before any
                // addition.
                case PROBE_ABO:
                case SINGLE_PURCHASE:
                    return null;

                case ABO_XDAYS:
                    c.add(Calendar.DAY_OF_YEAR, item.getSubscribtionPeriod());
                    break;

                case ABO_30:
                    // Later additions start from the clamped day: after day 31 lands on day 28,
                    // every following month stays on day 28.
                    c.add(Calendar.MONTH, 1);
                    break;

                case ABO_60:
                    c.add(Calendar.MONTH, 2);
                    break;

                case ABO_90:
                    c.add(Calendar.MONTH, 3);
                    break;

                case ABO_180:
                    c.add(Calendar.MONTH, 6);
                    break;

                case ABO_365:
                    c.add(Calendar.YEAR, 1);
                    break;
            }
        } while (!c.getTime().after(lim));

        return c.getTime();
    }

    /**
     * Changes the given Calendar in place; midnight is taken in the calendar's own time zone.
     */
    public static void normalizeDateToDayStart(Calendar day) {

        //fix the date to 0:00h
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);

    }

    /**
     * Changes the passed Date object itself, so every holder of that Date sees the new value;
     * midnight is taken in the zone of the calendar from DateUtils.
     */
    public static void normalizeDateToDayStart(Date day) {

        Calendar c = DateUtils.getCalendar();
        c.setTime(day);
        //fix the date to 0:00h
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        day.setTime(c.getTimeInMillis());

    }

    /**
     * Stored under the parent group id (or the group's own id), so all subgroups share the abo.
     * The entry stays in memory even when save fails; only the null return signals the failure.
     */
    public synchronized AboItem addAbo(Group group, AboProduct p, Date startDate, Date endDate, String transID, String
            googlePlayToken, String originalStoreProduct, String priceAmount, String priceCurrency) {
        AboItem item = new AboItem(group.getParentGroupIdOrSelfId(), p.getProductId(), p.getSubscribtionPeriod(), startDate, endDate, transID, googlePlayToken, originalStoreProduct, priceAmount, priceCurrency);
        mAbos.add(item);
        mProducts.add(item.mProductId);

        if (save())
            return item;
        return null;
    }

    /**
     * Registriert externes Abo
     *
     * @param item
     * @return
     */
    public boolean addExternalAbo(AboItem item) {

        synchronized (this) {

            if (item == null)
                return false;

            // External abos go to the temporary list: getActiveTmpAbo and getAboByTransactionId
            // find them, but they are never saved or reported as unsynced.
            return (mTmpAbos.add(item));
        }
    }

    /**
     * Fuegt eine lokale Dokumentzuordnung (keine Purchase) hinzu
     */
    public boolean addLocalDocAccess(Issue issue) {
        synchronized (this) {
            // Keyed like single purchases: a child issue unlocks its parent id. The save result is
            // returned even when the id was already present.
            if (issue.getParentId() < 0)
                mLocalSingleDocs.add(issue.getId());
            else
                mLocalSingleDocs.add(issue.getParentId());
            return save();
        }
    }

    public boolean addPrintAbo(Group group, String aboCode, String postalCode, Date validationDate) {

        synchronized (this) {
            // The group must have a latest issue, as its id becomes the print abo's reference
            // issue.
            PrintAboItem i = new PrintAboItem(group.getParentGroupIdOrSelfId(), group.getLatestDoc().getId(), aboCode, postalCode, validationDate);
            mPrintAbos.add(i);
            mProducts.add(i.mProductId);

            return save();
        }
    }

    /**
     * Fuegt eine Einzelpurchase ein - (wird jetzt explizit registriert). Ggf ersetzt, wenn schon vorhanden.
     */
    public synchronized DocItem addSinglePurchase(Issue i, AboProduct p, String transID, String googlePlayToken, String originalStoreProductId, String
            priceAmount, String priceCurrency) {
        //alle magazin-unteritems referenzieren issueid des Magazins
        int ref = (i.getParentId() < 0 ? i.getId() : i.getParentId());

        // The issue's release date becomes the entry's start date, which getItem and
        // revokeSinglePurchaseByReleaseDate match on.
        DocItem pe = new DocItem(i.getGroup().getParentGroupIdOrSelfId(), ref, i.getReleaseDateFull(), p.getProductId(), transID, googlePlayToken, originalStoreProductId, priceAmount, priceCurrency);

        //replace if exist and synced only
        DocItem old = mSingleDocs.get(ref);
        // A replacement inherits the synced flag only from a synced predecessor, so a re-bought
        // registered issue is not reported again; otherwise the new entry is unsynced and shows up
        // in getUnsyncedItems.
        if (old != null && old.isSynchronized())
            pe.confirmSync();

        mSingleDocs.put(ref, pe);
        mProducts.add(pe.mProductId);

        if (save())
            return pe;
        return null;
    }

    /**
     * Period -1 and empty store data; not saved and not added to mProducts. Returns true in every
     * case.
     */
    public synchronized boolean addTmpAbo(Group g, Date startDate, Date endDate, String transactionID) {
        AboItem newItem = new AboItem(g.getParentGroupIdOrSelfId(), AboModel.TMP_ABO_PRODUCT, -1, startDate, endDate, transactionID, "", "", null, null);
        mTmpAbos.add(newItem);

        return true;
    }

    /**
     * Same as above but with the caller's product id.
     */
    public synchronized boolean addTmpAbo(Group g, Date startDate, Date endDate, String prodID, String transactionID) {
        AboItem newItem = new AboItem(g.getParentGroupIdOrSelfId(), prodID, -1, startDate, endDate, transactionID, "", "", null, null);
        mTmpAbos.add(newItem);

        return true;
    }

    /**
     * Fuegt Zugriffsfilter hinzu, der detaillierte Paywall-Inspektion erlaubt
     *
     * @param a
     * @return
     */
    public boolean addTmpDocAccess(DocAccessFilter a) {

        synchronized (this) {

            // contains uses equals, so a filter equal to a registered one is rejected with false.
            if (mTmpAccessFilters.contains(a))
                return false;

            mTmpAccessFilters.add(a);
            return true;
        }
    }

    public void addTmpSingleDoc(Issue issue, String productID, String transactionID) {

        synchronized (this) {
            // Stored under the issue's own id; a second call for the same issue replaces the
            // entry. Not saved.
            DocItem si = new DocItem(issue.getGroup().getParentGroupIdOrSelfId(), issue.getParentIdOrSelfId(), issue
                    .getReleaseDateFull(), productID, transactionID, "", "", null, null);
            mTmpSingleDocs.put(issue.getId(), si);
        }
    }

    /**
     * @param day
     * @return true was geaendert wurde
     */
    public boolean addTmpSingleDoc(Date day) {
        synchronized (this) {
            // True only when this exact Date value was not present yet.
            return mTmpSingleDocsByDate.add(day);
        }
    }

    public synchronized DocItem addUnsyncedBundlePurchase(IssueBundle bundle, String transID, String googlePlayToken,
                                                          String originalStoreProduct, String priceAmount, String priceCurrency) {
        //alle magazin-unteritems referen
        // zieren issueid des Magazins
        Issue firstDoc = bundle.getPurchaseDocument();

        // The bundle is recorded against its purchase document's parent or own id. Unlike
        // addSinglePurchase, an existing entry is replaced without carrying over its synced flag,
        // so getUnsyncedItems reports the bundle until confirmSync.
        int ref = (firstDoc.getParentId() < 0 ? firstDoc.getId() : firstDoc.getParentId());
        DocItem pe = new DocItem(firstDoc.getGroup().getParentGroupIdOrSelfId(), ref, firstDoc.getReleaseDateFull(), bundle.getProductId(), transID, googlePlayToken, originalStoreProduct, priceAmount, priceCurrency);

        //replace if exist only
        mSingleDocs.put(ref, pe);
        mProducts.add(pe.mProductId);

        if (save())
            return pe;
        return null;
    }

    /**
     * Loescht alle syn Artikelabos
     */
    public void clearAbos() {
        // Drops only synced abos; unsynced ones stay so getUnsyncedItems can still report them.
        synchronized (this) {
            Iterator<AboItem> i = mAbos.iterator();
            while (i.hasNext()) {
                Item item = i.next();
                if (item.isSynchronized()) {
                    i.remove();
                    mProducts.remove(item.getProductId());
                }
            }

            //todo efficientlier
            i = mAbos.iterator();
            // Second pass restores product ids shared with surviving entries: with two abos of
            // product X, one synced, the first pass removes X from mProducts and this loop adds it
            // back.
            while (i.hasNext())
                mProducts.add(i.next().getProductId());
        }
    }

    public void clearPrintAbos() {

        synchronized (this) {
            // Removes every print abo whatever its sync state; their ids stay in mProducts and
            // nothing is saved.
            mPrintAbos.clear();
        }
    }

    /**
     * Loescht alle sync single docs
     */
    public void clearSingleDocs() {
        synchronized (this) {
            // Same two-pass scheme as clearAbos, applied to single purchases.
            Iterator<DocItem> i = mSingleDocs.values().iterator();
            while (i.hasNext()) {
                Item item = i.next();
                if (item.isSynchronized()) {
                    i.remove();
                    mProducts.remove(item.getProductId());
                }
            }

            //todo efficientlier
            i = mSingleDocs.values().iterator();
            while (i.hasNext())
                mProducts.add(i.next().getProductId());
        }
    }

    public void clearTmpAbos() {
        synchronized (this) {
            // Also empties the temporary single-doc map; date-based grants are cleared separately
            // by clearTmpSingleDocs.
            mTmpAbos.clear();

            mTmpSingleDocs.clear();
        }
    }

    /**
     * Loescht alle temporaeren Zugriffsfilter
     */
    public void clearTmpAccessFilters() {

        synchronized (this) {
            mTmpAccessFilters.clear();
        }
    }

    public void clearTmpSingleDocs() {
        synchronized (this) {
            mTmpSingleDocsByDate.clear();
        }
    }

    public AboItem getAboByTransactionId(String transID) {

        synchronized (this) {
            // Persisted abos are searched before temporary ones and the first match is returned. A
            // null id matches nothing, because equals is called on the stored id, which AboItem
            // never leaves null.
            Iterator<AboItem> ii = mAbos.iterator();
            AboItem item = null;
            while (ii.hasNext()) {
                item = ii.next();
                if (item.getTransactionId().equals(transID)) {
                    return item;

                }
            }

            //also search in tmp
            ii = mTmpAbos.iterator();
            while (ii.hasNext()) {
                item = ii.next();
                if (item.getTransactionId().equals(transID)) {
                    return item;

                }
            }
        }

        return null;
    }

    public AboItem getActiveAbo(Group g, Date day) {

        synchronized (this) {
            // The group is matched by its parent or own id; among overlapping abos, the one added
            // first wins.
            int ref = g.getParentGroupIdOrSelfId();
            Iterator<AboItem> i = mAbos.iterator();
            AboItem item = null;
            while (i.hasNext()) {
                item = i.next();
                if (item.getGroupId() != ref)
                    continue;
                if (item.containsDate(day))
                    return item;

            }
        }
        return null;
    }

    /**
     * Gibt Liste mit durch Abos belegte (aktive) Publikationen zurueck
     *
     * @param d
     * @param artAbo
     * @param docAbo
     * @param printAbo
     * @return
     */
    public List<String> getActiveAbosDesc(Date d, String artAbo, String docAbo, String printAbo, String datePattern) {
        // Builds one display line per active entry with String.format on the given pattern; a null
        // pattern suppresses that kind. Print patterns receive group name, abo code and postal
        // code; doc patterns receive group name and formatted start date; abo patterns receive
        // group name and formatted end date.
        synchronized (this) {

            DateFormat sdf = new SimpleGMTDateFormat(datePattern);
            List<String> ls = new ArrayList<String>();

            // Without app state or places, group names cannot be resolved, so an empty list is
            // returned.
            AppState s = App.get().getState();
            if (s == null)
                return ls;

            PdfPlaces pl = s.getPdfPlaces();
            if (pl == null)
                return ls;

            // getAllValidAbos includes every single purchase whatever d is.
            for (Item i : getAllValidAbos(d)) {

                Group g = pl.findGroupById(i.getGroupId());
                // Entries whose group is not found in the places are left out.
                if (g == null)
                    continue;

                if (printAbo != null && i instanceof PrintAboItem) {
                    PrintAboItem it = (PrintAboItem) i;
                    String message = String.format(printAbo, g.getName(), it.aboCode, it.postalCode);

                    //verhindere publikationsduplikate
                    if (!ls.contains(message))
                        ls.add(message);
                } else if (docAbo != null && i instanceof DocItem) {
                    // For entries added by this model, the start date is the issue's release date.
                    String message = String.format(docAbo, g.getName(), sdf.format(i.getStartDate()));

                    //verhindere publikationsduplikate
                    if (!ls.contains(message))
                        ls.add(message);
                } else if (artAbo != null && i instanceof AboItem) {
                    AboItem it = (AboItem) i;
                    String message = String.format(artAbo, g.getName(), sdf.format(it.getEndDate()));

                    //verhindere publikationsduplikate
                    if (!ls.contains(message))
                        ls.add(message);
                }//items

            }
            return ls;
        }
    }

    public PrintAboItem getActivePrintAbo(Group g, Date day) {
        synchronized (this) {

            // isValid measures day against the validation date; the access methods pass the
            // Settings time here.
            int ref = g.getParentGroupIdOrSelfId();
            Iterator<PrintAboItem> i = mPrintAbos.iterator();
            PrintAboItem item = null;
            while (i.hasNext()) {
                item = i.next();
                if (item.getGroupId() != ref)
                    continue;
                if (item.isValid(day))
                    return item;

            }
        }
        return null;
    }

    public AboItem getActiveTmpAbo(Group g, Date day) {
        synchronized (this) {

            // Same lookup as getActiveAbo, over temporary and external abos.
            int ref = g.getParentGroupIdOrSelfId();
            Iterator<AboItem> i = mTmpAbos.iterator();
            AboItem item = null;
            while (i.hasNext()) {
                item = i.next();
                if (item.getGroupId() != ref)
                    continue;
                if (item.containsDate(day))
                    return item;

            }
        }
        return null;
    }

    public Vector<Item> getAllAbos() {
        synchronized (this) {

            // A new Vector holding the live item objects: persisted abos, temporary abos, print
            // abos, then single purchases. Temporary single docs are left out.
            Vector<Item> v = new Vector<Item>();
            v.addAll(mAbos);
            v.addAll(mTmpAbos);
            v.addAll(mPrintAbos);
            v.addAll(mSingleDocs.values());

            return v;
        }
    }

    public List<DocItem> getAllSingleDocs() {
        synchronized (this) {

            // The list is new, but the items in it are the model's own objects.
            List<DocItem> l = new ArrayList<DocItem>();
            l.addAll(mSingleDocs.values());

            return l;
        }
    }

    /**
     * Listet alle am d gueltigen Abos auf
     *
     * @param d
     * @return
     */
    public Vector<Item> getAllValidAbos(Date d) {

        synchronized (this) {

            // Abos and print abos are filtered by d. Single purchases, persisted and temporary,
            // are all included, since DocItem has no end date to test.
            Vector<Item> v = new Vector<AboModel.Item>();

            Iterator<AboItem> i = mAbos.iterator();
            while (i.hasNext()) {
                AboItem ai = i.next();
                if (ai.containsDate(d))
                    v.add(ai);
            }
            i = mTmpAbos.iterator();
            while (i.hasNext()) {
                AboItem ai = i.next();
                if (ai.containsDate(d))
                    v.add(ai);
            }

            Iterator<PrintAboItem> pia = mPrintAbos.iterator();
            while (pia.hasNext()) {
                PrintAboItem ai = pia.next();
                if (ai.isValid(d))
                    v.add(ai);
            }

            Iterator<Integer> ii = mSingleDocs.keySet().iterator();
            while (ii.hasNext())
                v.add(mSingleDocs.get(ii.next()));

            Iterator<Integer> ii2 = mTmpSingleDocs.keySet().iterator();
            while (ii2.hasNext())
                v.add(mTmpSingleDocs.get(ii2.next()));

            return v;
        }
    }

    /**
     * Listet alle am d gueltigen Abos und procdukte registiert aus(abo print, storeprodukte usw)
     *
     * @param d
     * @return
     */
    public Vector<Item> getAllValidMonthsAbos(Date d) {
        synchronized (this) {

            // Same as getAllValidAbos but without any single purchases.
            Vector<Item> v = new Vector<AboModel.Item>();

            Iterator<AboItem> i = mAbos.iterator();
            while (i.hasNext()) {
                AboItem ai = i.next();
                if (ai.containsDate(d))
                    v.add(ai);
            }
            i = mTmpAbos.iterator();
            while (i.hasNext()) {
                AboItem ai = i.next();
                if (ai.containsDate(d))
                    v.add(ai);
            }

            Iterator<PrintAboItem> pia = mPrintAbos.iterator();
            while (pia.hasNext()) {
                PrintAboItem ai = pia.next();
                if (ai.isValid(d))
                    v.add(ai);
            }

            return v;
        }
    }

    //liefert coupon-abo falls eins gefunden
    public Item getCouponAccessItem(Issue i) {
        synchronized (this) {

            if (hasDocAccess(i)) { //nur falls abhaengig von abo, dieses ist ein coupon

                // Only persisted abos are searched, and the issue's own group id is compared
                // directly, not the parent group id used by getActiveAbo.
                for (AboItem ai : mAbos) {
                    if (ai.getGroupId() == i.getGroupId() && ai.containsDate(i.getReleaseDateFull()) && AboProduct.productIdIsCoupon
                            (ai.getProductId()))
                        return ai;
                }
            }
            return null;
        }

    }

    /**
     * Returns items belonging to relevant group
     *
     * @param groups
     * @return
     */
    public List<Group> getGroupsWithAccess(Collection<Group> groups) {

        synchronized (this) {
            // A group counts when any entry was ever recorded for it; dates and validity are not
            // checked.
            Set<Integer> active = new HashSet<Integer>();

            for (Item i : mAbos) {
                active.add(i.mGroupId);
            }
            for (Item i : mTmpAbos) {
                active.add(i.mGroupId);
            }
            for (Item i : mPrintAbos) {
                active.add(i.mGroupId);
            }
            for (Item i : mSingleDocs.values()) {
                active.add(i.mGroupId);
            }

            for (Integer i : mLocalSingleDocs) {
                // Local unlocks hold issue ids, so each is resolved to its group through the
                // places; app state and places must be available here.
                Issue d = App.get().getState().getPdfPlaces().findDocumentById(i);
                if (d != null)
                    active.add(d.getGroupId());
            }

            List<Group> items = new ArrayList<Group>();
            // The output keeps the order of the given collection, and null gives an empty list.
            // Groups are matched by their own id against the ids stored in the entries.
            if (groups != null) {
                for (Group g : groups) {

                    if (active.contains(g.getGroupId())) {
                        items.add(g);
                    }
                }
            }
            return items;
        }
    }

    /**
     * Sucht Items mit bestimmter productid und startdatum
     *
     * @param prodID
     * @param date
     * @return
     */
    public Item getItem(String prodID, Date date) {

        synchronized (this) {

            // The start date must match to the millisecond; product ids compare
            // case-insensitively. Abos are searched before single purchases, and temporary entries
            // are not searched.
            Iterator<AboItem> ai = mAbos.iterator();
            while (ai.hasNext()) {
                AboItem t = ai.next();
                if (t.getStartDate().equals(date) && t.getProductId().equalsIgnoreCase(prodID))
                    return t;
            }

            Iterator<DocItem> i = mSingleDocs.values().iterator();
            while (i.hasNext()) {
                DocItem di = i.next();
                if (di.getStartDate().equals(date) && di.getProductId().equalsIgnoreCase(prodID))
                    return di;
            }
            return null;
        }
    }

    /**
     * Sucht Items mit bestimmter transid
     *
     * @param tid
     * @return
     */
    public Item getItemByTransactionId(String tid) {

        synchronized (this) {
            // Exact match; persisted abos first, then single purchases. Temporary and print
            // entries are not searched.
            Iterator<AboItem> ai = mAbos.iterator();
            while (ai.hasNext()) {
                AboItem t = ai.next();
                if (t.getTransactionId().equals(tid))
                    return t;
            }

            Iterator<DocItem> i = mSingleDocs.values().iterator();
            while (i.hasNext()) {
                DocItem di = i.next();
                if (di.getTransactionId().equals(tid))
                    return di;
            }
            return null;
        }
    }

    //liefert liste mit allen lokal freigeschaltenen ISSUE ids, sowie IssueParent ids (zigm)
    public Integer[] getLocalAccessDocIds() {

        synchronized (this) {

            // Copied into a new array, so changes to the array do not reach the set.
            Integer[] ids = new Integer[mLocalSingleDocs.size()];
            mLocalSingleDocs.toArray(ids);
            return ids;
        }
    }

    /**
     * Gibt vorhandenes abo fuer ein gegebenenes product zurueck
     *
     * @param prodid
     * @return
     */
    public PrintAboItem getPrintAboByProduct(String prodid) {

        synchronized (this) {
            // Exact, case-sensitive product id match; the first matching print abo is returned.
            return getPrintAboByProduct(prodid, mPrintAbos);
        }
    }

    /**
     * Gibt vorhandenes abo fuer ein gegebenenes product zurueck
     *
     * @param prodid
     * @param l
     * @return
     */
    public PrintAboItem getPrintAboByProduct(String prodid, List<PrintAboItem> l) {

        synchronized (this) {

            // Searches the given list, not the model's own; the model lock guards only the model's
            // fields.
            Iterator<PrintAboItem> i = l.iterator();
            while (i.hasNext()) {
                PrintAboItem pabo = i.next();
                if (pabo.getProductId().equals(prodid))
                    return pabo;
            }

            return null;
        }
    }

    /**
     * Liste die vorhandenen PrintAbos auf
     *
     * @return
     */
    public List<PrintAboItem> getPrintAbos() {
        synchronized (this) {
            // Hands out the internal Vector itself, so changes by the caller act on the model;
            // Vector's own methods lock the vector, not the model.
            List<PrintAboItem> l = mPrintAbos;
            return l;
        }
    }

    /**
     * Gibt Liste mit abos zurueck deren Validierung aktualisiert werden muss
     *
     * @return
     */
    public Vector<PrintAboItem> getPrintAbosToCheck() {
        synchronized (this) {
            Vector<PrintAboItem> v = new Vector<AboModel.PrintAboItem>();
            // Collects abos whose validation is in the future or older than the check interval, as
            // needsCheck decides.
            for (PrintAboItem a : mPrintAbos) {
                if (a.needsCheck()) {
                    v.add(a);
                }
            }

            return v;
        }
    }

    /**
     * Liefert alle Objekte die auf dem server noch nicht registriert wurden
     *
     * @return
     */
    public Vector<Item> getUnsyncedItems() {
        synchronized (this) {

            // Order: single purchases, abos, print abos. Temporary entries are never included,
            // since they are not persisted.
            Vector<Item> purchs = new Vector<Item>();

            Iterator<DocItem> ii = mSingleDocs.values().iterator();
            while (ii.hasNext()) {
                Item i = ii.next();
                if (!i.isSynchronized())
                    purchs.add(i);
            }

            Iterator<AboItem> as = mAbos.iterator();
            while (as.hasNext()) {
                Item a = as.next();
                if (!a.isSynchronized())
                    purchs.add(a);
            }

            Iterator<PrintAboItem> ps = mPrintAbos.iterator();
            while (ps.hasNext()) {
                Item a = ps.next();
                if (!a.isSynchronized())
                    purchs.add(a);
            }

            return purchs;
        }
    }

    public boolean hasCouponBasedAccess(Issue i) {

        synchronized (this) {
            // Unlike getCouponAccessItem, this checks every product id granting access, including
            // those from temporary filters.
            if (hasDocAccess(i)) { //nur falls abhaengig von abo, dieses ist ein coupon

                String[] prods = getDocAccessProducts(i);
                for (int j = 0; j < prods.length; j++) {
                    if (AboProduct.productIdIsCoupon(prods[j]))
                        return true;
                }
            }
            return false;
        }
    }

    /**
     * Prueft ob ein Leserecht fuer das Dokument besteht (angeschlossene authorizer werden ignoriert, aber temp-access-tokens
     * geprueft)
     */
    @Override
    public boolean hasDocAccess(Issue i) {

        synchronized (this) {
            // Sources are tried in order: single purchase, abo (hasValidAbo, which returns false
            // here), temporary grants and filters, and finally local unlocks, whose result is
            // returned.
            if (hasPurchasedDoc(i))
                return true;
            if (hasValidAbo(i.getGroup(), i.getReleaseDateFull()))
                return true;
            if (hasTmpDocAccess(i))
                return true;

            //lokal freigeschaltete zuordnungen sind immer gueltig
            if (i.getParentId() < 0)
                return mLocalSingleDocs.contains(i.getId());
            else
                return mLocalSingleDocs.contains(i.getParentId());
        }
    }

    public boolean hasLocalDocAccess(Issue issue) {
        synchronized (this) {
            // Same key as the local check in hasDocAccess, taken through getParentIdOrSelfId.
            return mLocalSingleDocs.contains(issue.getParentIdOrSelfId());
        }
    }

    public boolean hasProduct(String productID) {

        synchronized (this) {
            // Exact match against product ids of persisted entries.
            return mProducts.contains(productID);
        }
    }

    /**
     * case ignored
     *
     * @param productID
     * @return
     */
    public boolean hasProductIgnoreCase(String productID) {

        synchronized (this) {

            // Linear scan, because the set hashes case-sensitively.
            for (String p : mProducts) {

                if (p.equalsIgnoreCase(productID))
                    return true;
            }
            return false;
        }

    }

    /**
     * returns true if single purchases for this doc recorded
     */
    public boolean hasPurchasedDoc(Issue i) {
        synchronized (this) {
            //magazin: item im modell ref. durch die ID des magazin-ISSUES, bei Zeitung wird das Issue referenziert
            DocItem di = mSingleDocs.get((i.getParentId() < 0 ? i.getId() : i.getParentId()));
            // No recorded entry under the parent or own id means no purchase.
            if (di == null)
                return false;

            // single purchase doc model entry is created on purchase, but not validated
            if (!C.usesPaymentValidation())
                return true;

            // With payment validation in use, only entries confirmed by confirmSync grant access;
            // an unsynced purchase stays locked.
            return di.isSynchronized();
        }
    }

    /**
     * @return true wenn Zugriffsrecht via Filter zugeordnet wurde
     */
    public boolean hasTmpDocAccess(Issue i) {
        synchronized (this) {
            // Date grants require the exact release instant, not just the same day.
            if (mTmpSingleDocsByDate.contains(i.getReleaseDateFull()))
                return true;

            // The temporary single-doc map is checked by parent or own id.
            if (mTmpSingleDocs.containsKey(i.getParentIdOrSelfId()))
                return true;

            for (DocAccessFilter a : mTmpAccessFilters) {
                if (a.hasDocAccess(i))
                    return true;
            }
            return false;
        }
    }

    /**
     * Liefert in diesem Modell immer false
     */
    public boolean hasValidAbo(Group g, Date day) {
        // Returns false for every group and day; the empty lock block changes nothing.
        synchronized (this) {
        }
        return false;
    }

    /**
     * Model aus registry laden oder nach migrationsdaten suchen und diese durchsuchen
     */
    @Override
    public boolean load() {
        synchronized (this) {

            // mSingleDocs must already exist, as loadData creates it. Only this map is cleared;
            // the abo, print abo and local collections get loaded items added to what they already
            // hold.
            mSingleDocs.clear();

            // If the base storage cannot load, data is read from the old migration storage through
            // loadFrom; if both fail, false is returned.
            if (!super.load()) {
                //alte migration
                if (!loadFrom(DataMigration20160914.get().loadOldAboModelCryptedStorage()))
                    return false;
            }

            try {
                //load old locals
                try {

                    // Local unlocks sit in their own try, so a missing or damaged block leaves
                    // them empty without stopping the rest.
                    byte[] ar = getBin(LOCAL_DOC_ACCESS_SET_ID);
                    if (ar != null) {

                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ar));

                        // Block layout: an int count followed by that many entries, as save writes
                        // them.
                        int num = in.readInt();
                        for (int i = 0; i < num; i++) {
                            int id = in.readInt();
                            mLocalSingleDocs.add(id);
                        }

                    }
                } catch (Throwable t) {
                }

                //SINGLE
                byte[] ar = getBin(SINGLE_PURCHASE_SET_ID);
                if (ar != null) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(ar));
                    int num = in.readInt();
                    for (int i = 0; i < num; i++) {
                        DocItem i2 = new DocItem(in);
                        // Keyed by the stored issue id, the same key the add methods use.
                        mSingleDocs.put(i2.issueId, i2);
                        mProducts.add(i2.mProductId);
                    }
                }

                //ABOS
                ar = getBin(ABO_SET_ID);
                if (ar != null) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(ar));
                    int num = in.readInt();
                    for (int i = 0; i < num; i++) {
                        AboItem i2 = new AboItem(in);
                        mAbos.add(i2);
                        mProducts.add(i2.mProductId);
                    }
                }

                //PRINTABOS
                ar = getBin(PRINTABO_SET_ID);
                if (ar != null) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(ar));
                    int num = in.readInt();
                    for (int i = 0; i < num; i++) {
                        PrintAboItem i2 = new PrintAboItem(in);
                        mPrintAbos.add(i2);
                        mProducts.add(i2.mProductId);
                    }
                }
                // A read error in any of the remaining blocks returns false and keeps the entries
                // already read.
                return true;
            } catch (Throwable t) {
                return false;
            }
        }
    }

    public void loadData() {

        synchronized (this) {

            // A null map marks the model as not yet loaded, so load runs only on the first call
            // and later calls do nothing.
            if (mSingleDocs == null) {

                mSingleDocs = new HashMap<Integer, AboModel.DocItem>();
                load();
            }

        }//sync
    }

    public boolean removeExternalAbo(AboItem item) {
        synchronized (this) {

            if (item == null)
                return false;

            // Removes the item from the temporary list; nothing is saved.
            return (mTmpAbos.remove(item));
        }
    }

    public void removePrintAbo(PrintAboItem a) {

        synchronized (this) {
            // Neither saves nor removes the product id from mProducts.
            mPrintAbos.remove(a);
        }
    }

    /**
     * Entfernt Zugriffsfilter, der detaillierte Paywall-Inspektion erlaubt
     *
     * @param a
     * @return Wahr wenn gefunden
     */
    public boolean removeTmpDocAccess(DocAccessFilter a) {

        synchronized (this) {

            return mTmpAccessFilters.remove(a);
        }
    }

    public synchronized AboItem restoreAbo(Group g, AboProduct prod, Date aboStartDate, Date validUntil, String
            transID, String googlePlayToken, String originalStoreProductId) {
        // Restored entries are marked synced at once and nothing is saved here.
        return restoreAbo(g, prod.getProductId(), prod.getSubscribtionPeriod(), aboStartDate, validUntil, transID,
                googlePlayToken, originalStoreProductId);
    }

    public synchronized AboItem restoreAbo(Group g, String productID, int prodPeriod, Date aboStartDate, Date
            validUntil, String transID, String googlePlayToken, String originalStoreProductId) {
        // No price data is restored; both price fields stay null.
        AboItem it = new AboItem(g.getParentGroupIdOrSelfId(), productID, prodPeriod, aboStartDate, validUntil, transID
                , googlePlayToken, originalStoreProductId, null, null);
        mAbos.add(it);
        mProducts.add(it.mProductId);
        it.confirmSync();
        return it;
    }

    public void restorePrintAbo(Group g, String aboCode, String postalCode, Date validationDate) {

        synchronized (this) {
            // Like addPrintAbo, but the entry is marked synced and nothing is saved.
            PrintAboItem i = new PrintAboItem(g.getParentGroupIdOrSelfId(), g.getLatestDoc().getId(), aboCode,
                    postalCode, validationDate);
            mPrintAbos.add(i);
            mProducts.add(i.mProductId);
            i.confirmSync();
        }
    }

    /**
     * adds single item as synchronized
     *
     * @param group
     * @param issueId
     * @param releaseDate
     * @param productId
     * @param transID
     * @param googlePlayToken
     */
    public synchronized void restoreSinglePurchase(Group group, int issueId, Date releaseDate, String productId,
                                                   String transID, String googlePlayToken, String originalStoreProductId) {
        DocItem pe = new DocItem(group.getParentGroupIdOrSelfId(), issueId, releaseDate, productId, transID,
                googlePlayToken, originalStoreProductId, null, null);
        // issueId is used as given for the map key, so callers pass the parent or own id as the
        // Issue overload does; an existing entry under that key is replaced.
        mSingleDocs.put(issueId, pe);
        mProducts.add(pe.mProductId);
        pe.confirmSync();

    }

    public void restoreSinglePurchase(Issue i, AboProduct p, String transID, String googlePlayToken, String
            originalStoreProductId) {
        synchronized (this) {
            restoreSinglePurchase(i, p.getProductId(), transID, googlePlayToken, originalStoreProductId);
        }
    }

    /**
     * add product by productid / transid
     *
     * @param i
     * @param productId
     * @param transID
     * @param googlePlayToken
     */
    public void restoreSinglePurchase(Issue i, String productId, String transID, String googlePlayToken, String
            originalStoreProductId) {
        synchronized (this) {
            //alle magazin-unteritems referenzieren issueid des Magazins
            int ref = (i.getParentId() < 0 ? i.getId() : i.getParentId());
            // Computes the same key as addSinglePurchase before delegating.
            restoreSinglePurchase(i.getGroup(), ref, i.getReleaseDateFull(), productId, transID, googlePlayToken, originalStoreProductId);
        }
    }

    public void revokeAbo(AboItem item) {

        synchronized (this) {
            // Removes the entry from memory only; mProducts and storage are untouched.
            mAbos.remove(item);
        }
    }

    /**
     * Loeschen aus models
     */
    public void revokeAllForTransaction(String transactionId) {

        synchronized (this) {
            // Entries with this transaction id are removed from persisted and temporary abos and
            // single purchases. Print abos and mProducts are untouched, and nothing is saved.
            Iterator<AboItem> ai = mAbos.iterator();
            while (ai.hasNext()) {
                AboItem t = ai.next();
                if (t.getTransactionId().equals(transactionId))
                    ai.remove();
            }

            ai = mTmpAbos.iterator();
            while (ai.hasNext()) {
                AboItem t = ai.next();
                if (t.getTransactionId().equals(transactionId))
                    ai.remove();
            }

            Iterator<DocItem> i = mSingleDocs.values().iterator();
            while (i.hasNext()) {
                DocItem di = i.next();
                if (di.getTransactionId().equals(transactionId))
                    i.remove();
            }

            i = mTmpSingleDocs.values().iterator();
            while (i.hasNext()) {
                DocItem di = i.next();
                if (di.getTransactionId().equals(transactionId))
                    i.remove();
            }
        }
    }

    /**
     * Loescht einem Dokument das lokale Zugriffsrecht
     */
    public boolean revokeLocalDocAccess(Issue i) {
        synchronized (this) {
            // Removes the issue's own id; when it was absent, nothing is saved and false is
            // returned.
            if (!mLocalSingleDocs.remove(i.getId()))
                return false;
            return save();
        }
    }

    /**
     * Loescht mehreren Dokumenten das lokale Zugriffsrecht
     */
    public boolean revokeLocalDocAccess(Collection<Issue> issues) {

        synchronized (this) {
            // Saves once after the loop, and only if at least one id was removed.
            boolean b = false;
            for (Issue docId : issues) {

                if (mLocalSingleDocs.remove(docId.getId()))
                    b = true;
            }

            if (!b)
                return false;

            return save();

        }
    }

    /**
     * loescht mehreren Dokumenten das lokale Zugriffsrecht
     */
    public boolean revokeLocalDocAccessById(Collection<Integer> ids) {

        synchronized (this) {
            // Same as the Issue variant, but takes raw ids.
            boolean b = false;
            for (Integer id : ids) {

                if (mLocalSingleDocs.remove(id))
                    b = true;
            }

            if (!b)
                return false;

            return save();

        }
    }

    /**
     * hier kann es vorkommen dass es mehrere eintraege gibt
     *
     * @param day
     */
    public void revokeSinglePurchaseByReleaseDate(Date day) {

        synchronized (this) {

            // Several issues released at the same instant can each hold an entry, and all are
            // removed. Matching is exact Date equality, and neither mProducts nor storage is
            // updated.
            Iterator<DocItem> i = mSingleDocs.values().iterator();
            while (i.hasNext()) {
                if (i.next().getStartDate().equals(day))
                    i.remove();
            }
        }
    }

    /**
     * SPEICHERT ALLE SACHEN
     */
    @Override
    public boolean save() {

        synchronized (this) {

            try {
                // Local unlocks are written in their own try, so a failure there does not stop the
                // other blocks.
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bout);
                out.writeInt(mLocalSingleDocs.size());
                for (Integer i : mLocalSingleDocs) {
                    out.writeInt(i);
                }
                setBin(LOCAL_DOC_ACCESS_SET_ID, bout.toByteArray());

            } catch (Throwable t) {

            }

            try {

                //SINGLE
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bout);
                // Each block is an int count followed by the items in iteration order through
                // their serialize, read back in that order by load.
                out.writeInt(mSingleDocs.size());
                Iterator<DocItem> i = mSingleDocs.values().iterator();
                while (i.hasNext())
                    i.next().serialize(out);
                setBin(SINGLE_PURCHASE_SET_ID, bout.toByteArray());

                //ABOS
                bout = new ByteArrayOutputStream();
                out = new DataOutputStream(bout);
                out.writeInt(mAbos.size());
                Iterator<AboItem> a = mAbos.iterator();
                while (a.hasNext())
                    a.next().serialize(out);
                setBin(ABO_SET_ID, bout.toByteArray());

                //PRINTABOS
                bout = new ByteArrayOutputStream();
                out = new DataOutputStream(bout);
                out.writeInt(mPrintAbos.size());
                Iterator<PrintAboItem> pa = mPrintAbos.iterator();
                while (pa.hasNext())
                    pa.next().serialize(out);
                setBin(PRINTABO_SET_ID, bout.toByteArray());

                // Returns the base storage's save result; any exception while writing the blocks
                // gives false.
                return super.save();
            } catch (Throwable t) {
                return false;
            }

        }

    }
}
