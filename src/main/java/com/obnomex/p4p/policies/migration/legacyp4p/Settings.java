/*
 * Holds one user's settings in an encrypted key-value store (it extends CryptedStorage) addressed
 * by the integer constants below, and keeps the current instance in a static singleton that
 * initForUser builds and get() returns. The store's file name and key come from the user id plus
 * either the ANDROID_ID or a Wi-Fi MAC address. getWifiMacAddressImp reads the MAC from sysfs or
 * the wlan0 interface and picks its letter case by probing for a settings file that already exists
 * under either case. The opposite case is hashed into a static alternative id. getUDID hashes the
 * chosen MAC with C.get.BUNDLE_ID and persists the result. Static helpers cover language choice,
 * connectivity checks with a text log, package info and MD5 hex digests.
 */
package com.obnomex.p4p.policies.migration.legacyp4p;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.P4PCache;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.util.CryptedStorage;
import com.obnomex.util.DateUtils;
import com.obnomex.util.HttpHelper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class Settings extends CryptedStorage {

    /**
     * Stays null until the first initForUser call, and is replaced whenever initForUser decides
     * the user or MAC has changed.
     */
    private static Settings smSingleton;
    public static final String DBG_TAG = "Settings";
    public static String DEFAULT_LOCALE_FOR_COUNTRY_CODE = "de_DE";

    public static String DEFAULT_COUNTRY_CODE  = "de";

    /**
     * Keys into the encrypted store: every constant must keep a distinct value, because two names
     * sharing one number would read and write the same slot.
     */
    public static final int CURRENT_COUNTRY_CODE           = 1;
    public static final int PDF_PLACES_JSON_UPDATE         = 2;
    public static final int LAST_SERVER_URL                = 3;
    public static final int CRASH_REPORTER_SERVER_URL      = 4;
    public static final int CURRENT_REGION_CODE            = 5;
    public static final int ADVERTS_JSON_UPDATE            = 6;
    public static final int CATEGORIES_JSON_UPDATE         = 7;
    public static final int HELLO_MESSAGE_LAST_VERSION     = 8;
    public static final int RICHMEDIA_ICONS_ZIP_UPDATE     = 9;
    public static final int BUNDLE_PRODUCTS_JSON_UPDATE    = 10;
    public static final int APP_ID                         = 11;
    public static final int APP_ID_UNREGISTER_DEVICE       = 13;
    public static final int SSO_ID                         = 12;
    public static final int TUTORIAL_LAST_VERSION          = 14;
    public static final int P4P_SSO_ID                     = 15;
    public static final int USER_SSO_TOKEN                 = 16;
    public static final int SAVED_UDID                     = 17;
    public static final int SAVED_ALT_UDID                 = 18;
    public static final int MAIN_JSON_DATA                 = 100;
    public static final int PDF_PLACES_JSON_DATA           = 101;
    public static final int ADVERTS_JSON_DATA               = 102;
    public static final int CATEGORIES_JSON_DATA            = 103;
    public static final int BUNDLE_PRODUCTS_JSON_DATA       = 104;
    public static final int WIFI_MAC                        = 201;

    private String mCountryCode           = "de";
    private String mUID;
    private String mUIDinUDID;

    /**
     * Filled lazily by getUDID and then reused for the life of this instance.
     */
    private String mUDID                  = null;

    public final static boolean EMULATE_ANDROID_6_MAC = false;

    /**
     * The fixed address Android 6 and later report in place of the real Wi-Fi MAC; getUDID will
     * not persist an id derived from it.
     */
    public final static String ANDROID_6_MAC = "02:00:00:00:00:00";

    public final static boolean DBG_MAC = false;

    public static final int AMAZON_IAP_OFFSET = 200;

    /**
     * Six two-digit hex groups plus five colons: 6 * 2 + 5 = 17 characters, so truncating to this
     * length drops a trailing newline or anything else after the address.
     */
    private static final int MAC_ADDR_LENGTH = 17;

    private String mPrintAboServiceUrl;

    /**
     * Static, so setSupportedLanguages on any instance changes the list that getCurrentLanguage
     * checks for every caller.
     */
    private static String[] mSupportedLanguages = {"de", "en", "fr", "cs", "es", "pl", "tr"};

    private static String mCurrentLanguage = "de";

    public static final String SETTINGS_FILE_NAME = ".settings";

    protected Date mLastAppInitTaskDate;
    private Calendar mDateDayCal;

    /**
     * Starts true, so networkConnecionConfirmed reports a connection until runNetworkTest first
     * runs.
     */
    private static AtomicBoolean mInetConnectionConfirmed = new AtomicBoolean(true);

    private String mMacAddr;
    /**
     * Static cache for getWifiMacAddressImp; a non-null value short-circuits every later lookup in
     * the process, while a null value lets the next call retry.
     */
    private static String mMacCached = null;
    /**
     * Set as a side effect of getWifiMacAddressImp and matchMacAddressWithSettingsFile to the hash
     * of the MAC in the case that was not chosen.
     */
    private static String mAltUDID = null;

    static AtomicBoolean getInetConnectionConfirmed() { return mInetConnectionConfirmed; }

    /**
     * Cleared and refilled by each hasNetwork call, so getLog shows only the most recent check.
     */
    private static StringBuffer mLog = new StringBuffer();

    public static void clearLog() {
        mLog.setLength(0);
    }

    public static void log(String txt) {
        mLog.append(txt);
        mLog.append('\n');
    }

    public static String getLog() {
        return mLog.toString();
    }

    public static void runNetworkTest(String testUrl) {
        // Reset to false first, so between this call and the callback the connection counts as
        // unconfirmed.
        mInetConnectionConfirmed.set(false);
        HttpHelper.runConnectionTest(testUrl, true, new HttpHelper.HttpConnectionTestCallback() {
            @Override
            public int onHttpConnectionTestResult(boolean ok, int statusCode) {
                Settings.getInetConnectionConfirmed().set(ok);
                return ok ? -1 : 10000;
            }
        });
    }

    public static boolean networkConnecionConfirmed() {
        return mInetConnectionConfirmed.get();
    }

    /**
     * Although this is an instance method, it changes the static fallback that getCurrentLanguage
     * uses for all callers.
     */
    public void setDefaultLanguage(String language) {
        mCurrentLanguage = language;
    }

    public void setSupportedLanguages(String[] languages) {
        mSupportedLanguages = languages;
    }

    /**
     * Takes the device locale's language, falling back to mCurrentLanguage when it is empty; "ca"
     * is folded to "es". Any result not in mSupportedLanguages also falls back. Example with the
     * default list: "ca" becomes "es", which is listed and returned; "it" is not listed, so "de"
     * is returned.
     */
    public static String getCurrentLanguage() {
        String result;
        result = Locale.getDefault().getLanguage();
        if(result == null || result.length() == 0) {
            result = mCurrentLanguage;
        }
        if(result.equals("ca")) {
            result = "es";
        }
        boolean matched = false;
        for(int i=0; i<mSupportedLanguages.length; i++) {
            if(mSupportedLanguages[i].equals(result)) {
                matched = true;
                break;
            }
        }
        if(!matched) {
            result = mCurrentLanguage;
        }
        return result;
    }

    /**
     * Return the unique generated device id, which is a MD5 hash of wifi mac + bundle id.
     */
    public String getUDID() {
        if(mUDID == null) {
            // A saved id always wins over a fresh computation, so the id stays stable even if a
            // later MAC lookup returns a different case or nothing.
            if(isSetString(SAVED_UDID)) {
                mUDID = getString(SAVED_UDID);
                if(isSetString(SAVED_ALT_UDID)) {
                    mAltUDID = getString(SAVED_ALT_UDID);
                }

            }
            else {
                // May block: getWifiMacAddress retries for up to about 2.5 seconds, and the lookup
                // also sets mAltUDID.
                String mac = Settings.getWifiMacAddress(App.get().getApplicationContext());


                // If mac is null, string concatenation hashes "null" plus the bundle id; the
                // result is used for this instance but never saved.
                mUDID = Settings.calculateMD5(mac + C.get.BUNDLE_ID);


                // Only a real address is persisted; with null or the Android 6 placeholder the id
                // is recomputed each time a new instance is built.
                if(mac != null && !mac.equalsIgnoreCase(ANDROID_6_MAC)) {

                    setString(SAVED_UDID, mUDID);

                    // mAltUDID was set during the MAC lookup above, so it is saved together with
                    // the main id.
                    if (mAltUDID != null) {
                        setString(SAVED_ALT_UDID, mAltUDID);
                    }
                    save();
                }
            }
        }
        return mUDID;
    }

    /**
     * With an alternative id this gives "<udid> ( <altudid> )"; without one it gives just the
     * plain id.
     */
    public String getUDIDForFeedback() {
        if(mAltUDID == null)
            return getUDID();
        else {
            return getUDID() + " ( " + getAltUDID() + " )";
        }
    }

    public String getAltUDID() {
        return mAltUDID;
    }

    public static String getANDROID_ID(Context context) {
        return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceIdentifier() {
        return getANDROID_ID(App.get());
    }

    /**
     * Tries once, then, while the result is null, sleeps 50 ms and retries.
     */
    public static String getWifiMacAddress(Context context) {
        String macAddr;
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        macAddr = getWifiMacAddressImp(wifiManager);
        if(macAddr == null) {
            // tries is decremented before each retry, so there are at most 50 retries after the
            // first attempt, about 2.5 seconds of sleeping; interrupts during the sleep are
            // ignored.
            int tries = 50;
            do {
                tries--;
                try {
                    Thread.sleep(50);
                }
                catch(Exception ex) {
                }
                macAddr = getWifiMacAddressImp(wifiManager);
            } while(macAddr == null  &&  tries > 0);
        }
        return macAddr;
    }

    /**
     * Returns an empty string when the package cannot be found.
     */
    public static String getAppVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the package name, not a display label; it returns an empty string when the package
     * cannot be found.
     */
    public static String getAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        String appDesc = "";
        try {
            return pm.getPackageInfo(context.getPackageName(), 0).packageName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appDesc;
    }

    public static String getAppVersionCodeString(Context context) {
        PackageManager pm = context.getPackageManager();
        String result = "";
        try {
            result = "" + pm.getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns -1 when the package cannot be found, so callers can tell that case apart from a real
     * version code.
     */
    public static int getAppVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        int result = -1;
        try {
            result = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getDeviceVersion() {
        return android.os.Build.MODEL;
    }

    /**
     * Reads the hardware address of the interface named wlan0 (case-insensitive) and formats each
     * byte as "%02X:". The trailing colon is then dropped, the text is lowercased and cut to 17
     * characters. Example: six bytes give "AA:BB:CC:DD:EE:FF:" and then "aa:bb:cc:dd:ee:ff". It
     * returns null when there is no wlan0, no hardware address, or any exception, including an
     * address too short for the substring.
     */
    public static String getWifiMacAddressAndroid6() {

        String result=null;
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {

                if (!intf.getName().equalsIgnoreCase("wlan0")){
                    continue;
                }

                byte[] mac = intf.getHardwareAddress();
                if (mac==null) return null;

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);

                return buf.toString().toLowerCase().substring(0,MAC_ADDR_LENGTH);

            }
        } catch (Exception ex) { }

        return result;
    }


    /**
     * Reads the first line of the sysfs address file for wlan0 and truncates it to 17 characters.
     * It returns null when the file is missing or the read fails.
     */
    public static String getWifiMacAddressAndroid6FromFile()
    {
        BufferedReader fileReader = null;
        String addr=null;
        try{

            fileReader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));

            addr = fileReader.readLine ();

            addr = addr.substring(0,MAC_ADDR_LENGTH);

            fileReader.close ();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return addr;
    }


    /**
     * Needs an active network that reports both connected and available. Each step is written to
     * the log so getLog can show why the result was false.
     */
    public static boolean hasNetwork() {
        boolean result;
        ConnectivityManager cm = (ConnectivityManager)App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        clearLog();
        log("NI: " + (ni == null  ?  "NULL"  :  "OK"));
        if(ni != null) {
            log("Available: " + ni.isAvailable());
            log("isConnected: " + ni.isConnected());
            log("isConnecting: " + ni.isConnectedOrConnecting());
        }
        result = ni != null  &&  ni.isConnected()  &&  ni.isAvailable();
        log("netResult: " + result);
        return result;
    }

    /**
     * Tries in order: the cached value, then the sysfs file matched against existing settings
     * files, then the wlan0 interface matched the same way. If nothing matches, it picks a case by
     * manufacturer. Any exception yields null, which is not cached.
     */
    private static String getWifiMacAddressImp(WifiManager wifiManager) {

        if(mMacCached != null)
            return mMacCached;

        try {
            wifiManager.getConnectionInfo().getMacAddress();

            // An address whose case matches an existing settings file is taken as is.
            String addr=getWifiMacAddressAndroid6FromFile ();

            String addr2 = null;
            if(addr != null) {
                // Probes both letter cases; a hit returns immediately and also sets mAltUDID.
                addr2 = matchMacAddressWithSettingsFile (addr);
            }


            if(addr2 != null) {
                mMacCached = addr2;
                return addr2;
            }
            String androidAddr = getWifiMacAddressAndroid6();



            // When the interface gives an address, it replaces the file value as the base for the
            // manufacturer fallback; otherwise the file value is kept.
            if(androidAddr != null) {
                addr2 = matchMacAddressWithSettingsFile (androidAddr);
                addr = androidAddr;
            }

            // No settings file matches: pick the case by manufacturer, the other case goes into the alternative UDID.
            if(addr2 == null  &&  addr != null) {
                // Samsung devices get uppercase, all others lowercase, and the other case is
                // hashed into mAltUDID. Example: "aa:bb:cc:dd:ee:ff" on Samsung gives
                // "AA:BB:CC:DD:EE:FF", and mAltUDID is MD5 of the lowercase form plus the bundle
                // id.
                if(android.os.Build.MANUFACTURER != null  &&
                        android.os.Build.MANUFACTURER.toLowerCase().contains("samsung")) {
                    addr2 = addr.toUpperCase();
                    mAltUDID = Settings.calculateMD5(addr2.toLowerCase() + C.get.BUNDLE_ID);
                }
                else {
                    addr2 = addr.toLowerCase();
                    mAltUDID = Settings.calculateMD5(addr2.toUpperCase() + C.get.BUNDLE_ID);
                }
            }


            // Null only when both sources failed, and in that case the next call retries.
            mMacCached = addr2;

            return addr2;
        }
        catch(Exception ex) {
            return null;
        }
    }

    /**
     * Checks whether a settings file named by genSettingsFileName(user id, MAC) exists, first with
     * the lowercase MAC and then uppercase. Opening and closing the file is the existence test,
     * and any failure moves on. The first case found is returned and the other case is hashed into
     * mAltUDID. It returns null when neither exists. Without a BasePayLib instance, a fixed
     * placeholder uid is used.
     */
    public static String matchMacAddressWithSettingsFile(String macAddr) {
        String uid;
        if(BasePayLib.get() == null) {
            uid = "NULL_ACCOUNT_UID";
        }
        else {
            uid = BasePayLib.get().getCurrentUserId();
        }
        try {
            String tmp = macAddr.toLowerCase();
            String fileName = genSettingsFileName(uid, tmp);
            App.get().openFileInput(fileName).close();
            mAltUDID = Settings.calculateMD5(tmp.toUpperCase() + C.get.BUNDLE_ID);
            return tmp;
        }
        catch(Throwable ex1) {
        }
        try {
            String tmp = macAddr.toUpperCase();
            String fileName = genSettingsFileName(uid, tmp);
            App.get().openFileInput(fileName).close();
            mAltUDID = Settings.calculateMD5(tmp.toLowerCase() + C.get.BUNDLE_ID);
            return tmp;
        }
        catch(Throwable ex1) {
        }
        return null;
    }



    /**
     * MD5 hash of the source, the device identifier and the extension.
     */
    public static String genDeviceSpecificFileName(String src, String extension) {
        // Because the ANDROID_ID is part of the hash, the same src and extension give different
        // names on different devices; the two-argument initForUser uses this for both the settings
        // and p4pcache files.
        return calculateMD5(src + getDeviceIdentifier() + extension);
    }

    private static String genSettingsFileName(String src, String identifier) {
        // The same naming scheme that matchMacAddressWithSettingsFile probes and that the
        // three-argument initForUser uses for its file.
        return Settings.calculateMD5(src + identifier + SETTINGS_FILE_NAME);
    }

    /**
     * Loads the store at once; load() falls back to migrated legacy data when the normal file
     * cannot be read. The print subscription URL stays null when C.get is not available yet.
     */
    public Settings(Context context, String path, byte[] keyBytes) {
        super(context, path, keyBytes);

        mPrintAboServiceUrl = (C.get != null)  ?  C.get.PRINT_ABO_DE_URL  :  null;
        mDateDayCal = DateUtils.getCalendar();

        mLastAppInitTaskDate = null;

        if(load()) {
            isEmpty();
        }
    }

    public Settings(String path, byte[] keyBytes) {
        this(App.get().getApplicationContext(), path, keyBytes);
    }

    public void setLastAppInitTaskDate() {
        mLastAppInitTaskDate = (new Date());
    }

    public Date getLastAppInitTaskDate() {
        return mLastAppInitTaskDate;
    }

    /**
     * Returns false and keeps the current instance when it already belongs to forUid and either no
     * MAC is available now or the MAC has not changed. Otherwise it builds a new settings store
     * named from forUid and the ANDROID_ID, keyed by C.get.SS_SETTINGS_SK(forUid + ANDROID_ID),
     * and returns true.
     */
    public static boolean initForUser(Context context, String forUid) {
        String macAddr = getWifiMacAddress(context);
        String identifier = getDeviceIdentifier();
        if(smSingleton != null  &&  smSingleton.mUID.equals(forUid)) {
            // Same UID. However, if the MAC is not yet set, we DO need to continue
            if(macAddr == null) {
                // NO WIFI SIGNAL!
                return false;
            }
            if(smSingleton.mMacAddr == null) {
                // No MAC known before, so continue
            }
            else if(smSingleton.mMacAddr.equals(macAddr)) {
                // Perfect, we already have correct settings file
                return false;
            }
        }

        // Runs before the new instance is built, so anything it resets is recomputed against the
        // new store.
        C.get.clearUDID_Dependent();
        String path = genDeviceSpecificFileName(forUid, "settings");
        smSingleton = new Settings(path, C.get.SS_SETTINGS_SK(forUid + identifier));
        smSingleton.mUID = forUid;
        smSingleton.mMacAddr = macAddr;
        // Records the MAC under WIFI_MAC in the new store; mMacAddr above is the value later
        // initForUser calls compare against.
        smSingleton.setString(Settings.WIFI_MAC, macAddr);
        String p4pCachePath = genDeviceSpecificFileName(forUid, "p4pcache");
        // The cache uses the same key as the settings store, with a file name from the same
        // device-specific scheme.
        P4PCache.init(p4pCachePath, DEFAULT_COUNTRY_CODE, C.get.SS_SETTINGS_SK(forUid + identifier));

        return true;
    }


    /**
     * Same early-exit rules as the two-argument form. Here the settings file name comes from
     * forUid and the MAC, which is the name matchMacAddressWithSettingsFile probes, and the key
     * comes from forUid + newUID. The cache path is plain text, for example "u1" +
     * "aa:bb:cc:dd:ee:ff" + ".p4pcache"; a null MAC contributes "null".
     */
    public static boolean initForUser(Context context, String forUid, String newUID) {
        String macAddr = getWifiMacAddress(context);
        if(smSingleton != null  &&  smSingleton.mUID.equals(forUid)) {
            // Same UID. However, if the MAC is not yet set, we DO need to continue
            if(macAddr == null) {
                // NO WIFI SIGNAL!
                return false;
            }
            if(smSingleton.mMacAddr == null) {
                // No MAC known before, so continue
            }
            else if(smSingleton.mMacAddr.equals(macAddr)) {
                // Perfect, we already have correct settings file
                return false;
            }
        }

        C.get.clearUDID_Dependent();
        String path = genSettingsFileName(forUid, macAddr);
        smSingleton = new Settings(path, C.get.SS_SETTINGS_SK(forUid + newUID));
        smSingleton.mUID = forUid;
        smSingleton.mMacAddr = macAddr;
        smSingleton.setString(Settings.WIFI_MAC, macAddr);
        String p4pCachePath = forUid + macAddr + ".p4pcache";
        P4PCache.init(p4pCachePath, DEFAULT_COUNTRY_CODE, C.get.SS_SETTINGS_SK(forUid + newUID));

        return true;
    }


    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * digits, or null if MD5 is unavailable.
     */
    public static String calculateMD5(String source) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(source.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF undoes sign extension: byte -1 becomes 255, giving "ff".
                // Values below 16 are zero-padded, so 0x0A gives "0a".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        }
        catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    /**
     * Same digest and hex encoding as the String overload, but over the raw bytes with no charset
     * step.
     */
    public static String calculateMD5(byte[] source)  {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(source);
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        }
        catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    /**
     * Null until initForUser has run at least once.
     */
    public static Settings get() {
        return smSingleton;
    }

    @Override
    public void clear() {
        // Wipes everything except APP_ID, which is restored only when it held exactly 10
        // characters.
        synchronized(this) {
            String appId = getString(Settings.APP_ID, null);
            super.clear();
            if (appId != null  &&  appId.length() == 10) {
                setString(APP_ID, appId);
            }
        }
    }

    /**
     * Saves immediately, so the new id is persisted even if nothing else is saved later.
     */
    public void setAppId(String appId) {
        String oldValue = getAppId();
        setString(APP_ID, appId);
        save();
        if(appId == oldValue  ||  (appId != null  &&  oldValue != null  &&  oldValue.equalsIgnoreCase(appId))) {
            // No changes
        }
        else {
            // App ID has changed.
        }
    }

    public String getAppId() {
        return getString(APP_ID, null);
    }

    public void setP4PSsoId(String appId) {
        String oldValue = getP4PSsoId();
        setString(P4P_SSO_ID, appId);
        save();
        if(appId == null  &&  oldValue == null  ||
                appId != null  &&  appId.equals(oldValue)) {
            // No changes
        }
        else {
            // P4P SSO ID has changed.
        }
    }

    public String getP4PSsoId() {
        return getString(P4P_SSO_ID, null);
    }

    public String getUserSsoToken() {
        return getString(Settings.USER_SSO_TOKEN, null);
    }

    public void setUserSsoToken(String userSsoToken) {
        setString(Settings.USER_SSO_TOKEN, userSsoToken);
        save();
    }

    public String getCountryCode() {
        // Falls back to DEFAULT_COUNTRY_CODE ("de") when nothing is stored.
        return getString(CURRENT_COUNTRY_CODE, DEFAULT_COUNTRY_CODE);
    }

    /**
     * Also refreshes mCountryCode from the store. Matching ignores case, so "CH" gives "CHF", and
     * an unknown code gives the euro sign.
     */
    public String getCurrency() {
        mCountryCode = getCountryCode();
        if (mCountryCode.equalsIgnoreCase("de")) {
            return "\u20AC";  // EURO
        }
        else if (mCountryCode.equalsIgnoreCase("es")) {
            return "\u20AC";  // EURO
        }
        else if (mCountryCode.equalsIgnoreCase("at")) {
            return "\u20AC";  // EURO
        }
        else if (mCountryCode.equalsIgnoreCase("cz")) {
            return "K\u010D";  // CZECH REPUBLIC
        }
        else if (mCountryCode.equalsIgnoreCase("ch")) {
            return "CHF";  // SWITZERLAND
        }
        else if (mCountryCode.equalsIgnoreCase("pl")) {
            return "z\u0142";  // POLISH
        }
        return "\u20AC";
    }

    public Date getTime() {
        return App.get().currDate();
    }

    /**
     * Reuses one Calendar field: it sets the app's current time, then zeroes hour, minute, second
     * and millisecond. Example: 14:35 on some day becomes 00:00:00.000 of that same day.
     */
    public Date getDateDay() {
        mDateDayCal.setTime(getTime());
        mDateDayCal.set(Calendar.HOUR_OF_DAY, 0);
        mDateDayCal.set(Calendar.MINUTE, 0);
        mDateDayCal.set(Calendar.SECOND, 0);
        mDateDayCal.set(Calendar.MILLISECOND, 0);

        return mDateDayCal.getTime();
    }

    /**
     * Unlike getCurrency, this comparison is case-sensitive, so a stored "CH" falls through to
     * DEFAULT_LOCALE_FOR_COUNTRY_CODE, "de_DE".
     */
    public String getLocaleForCountryCode() {
        String countryCode = getCountryCode();
        String locale;
        if(countryCode.equals("de")) {
            locale = "de_DE";
        }
        else if(countryCode.equals("ch")) {
            locale = "de_CH";
        }
        else if(countryCode.equals("at")) {
            locale = "de_AT";
        }
        else if(countryCode.equals("cz")) {
            locale = "cs_CZ";
        }
        else if(countryCode.equals("es")) {
            locale = "es_ES";
        }
        else if(countryCode.equals("pl")) {
            locale = "pl_PL";
        }
        else if(countryCode.equals("tr")) {
            locale = "tr_TR";
        }
        else {
            locale = DEFAULT_LOCALE_FOR_COUNTRY_CODE;
        }
        return locale;
    }

    @Deprecated
    public String getPrintAboServiceURL() {
        return mPrintAboServiceUrl;
    }

    /**
     * Always returns both URLs. The CH one comes first only when the group's print country is "ch"
     * (ignoring case); otherwise the DE one comes first.
     */
    public String[] getPrintAboServiceURLs(Group currGroup) {
        String printCountryCodeList = currGroup.getProperties().getPrintAboCountry();
        if(printCountryCodeList != null  &&  printCountryCodeList.equalsIgnoreCase("ch")) {
            return new String[] { C.get.PRINT_ABO_CH_URL, C.get.PRINT_ABO_DE_URL };
        }
        else {
            return new String[] { C.get.PRINT_ABO_DE_URL, C.get.PRINT_ABO_CH_URL };
        }
    }

    public void setPrintAboServiceURL(String url) {
        mPrintAboServiceUrl = url;
    }

    @Override
    public boolean load() {
        synchronized(this) {
            if(super.load())
                return true;
            boolean result = loadFrom(DataMigration20160914.get().loadOldSettingsCryptedStorage());
            return result;
        }
    }

}
