/*
 * Collects app, user and device details from the Android runtime and adds them as standard request
 * parameters, either to a Uri or to a parameter map. User identifiers come from the app's user-id
 * policy; device details come from Build, the default Locale, resource configuration and the
 * default display. The hardware string, user agent and version code are cached in fields after
 * their first computation. The tracking-switch callbacks rebuild the user agent. The map variant
 * also leaves out device detail while tracking is off.
 */
package com.obnomex.p4p.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.obnomex.analytics.TrackingManager;
import com.obnomex.p4p.policies.userid.UserIdPolicy;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

public class P4PInstanceParams implements TrackingManager.TrackingEntity {

    //Public statics

    public static final String P4P_API_VERSION = "1";
    public static final String EMPTY = "";

    //Query params
    public static final String PARAM_UDID = "udid";
    /**
     * Several values go out under two key spellings, and both setup methods write each pair with
     * the same value.
     */
    public static final String PARAM_APPID1 = "appid";
    public static final String PARAM_APPID2 = "appId";
    public static final String PARAM_SSOID1 = "p4pssoId";
    public static final String PARAM_SSOID2 = "p4pSsoId";
    public static final String PARAM_APPLICATION_ID1 = "application_id";
    public static final String PARAM_APPLICATION_ID2 = "applicationId";
    public static final String PARAM_P4P_API = "p4p_api";
    public static final String PARAM_OS_TYPE1 = "sys";
    public static final String PARAM_OS_TYPE2 = "os_type";
    public static final String PARAM_LANGUAGE = "language";
    public static final String PARAM_OS_VERSION1 = "os";
    public static final String PARAM_OS_VERSION2 = "os_version";
    public static final String PARAM_DEVICE_TYPE = "device_version";
    public static final String PARAM_COUNTRY = "country";
    public static final String PARAM_APP_VERSION1 = "app_version";
    public static final String PARAM_APP_VERSION2 = "app";
    public static final String PARAM_CARRIER = "carrier";

    //Builds the user agent
    public static final String UA_FULL_TEMPLATE = "%1$s;%2$s;%3$s;%4$s;%5$s;%6$s;";
    /**
     * With tracking off, only positions 1 and 3 are filled, so the result looks like
     * "android;;com.example.app;;;;" once lowercased.
     */
    public static final String UA_TRACKING_OFF_TEMPLATE = "%1$s;;%3$s;;;;";//1=osType, 2=osVersion, 3=packageName,4=appVersion,5=lanCode,6=countryCode

    //State attrs
    protected volatile String mHardwareStr;
    /**
     * Volatile because the tracking callbacks may replace the value while other threads read it
     * through getUserAgent.
     */
    protected volatile String mUserAgent;

    /**
     * -1 means "not read yet"; if the package lookup fails it stays -1, so every later call
     * retries the lookup.
     */
    protected int mAppVersionCode = -1;

    P4PInstanceParams() {
    }

    /**
     * Returns null until the policy holds a user id; both setup methods then leave out the appid
     * keys.
     */
    public String getAPPID() {
        if (App.get().getUserIdPolicy().getUserId() != null) {
            return App.get().getUserIdPolicy().getUserId().appId;
        }
        return null;
    }

    public String getAppPackageName() {
        return App.get().getPackageName();
    }

    public String getAppVersion() {
        return App.get().getAppConsts().APP_VERSION();
    }

    public int getAppVersionCode() {
        if (mAppVersionCode >= 0) return mAppVersionCode;
        try {
            // Any failure is swallowed and the caller receives -1.
            mAppVersionCode = App.get().getPackageManager().getPackageInfo(App.get().getPackageName(), PackageManager.GET_META_DATA).versionCode;
        } catch (Throwable t) {
        }
        return mAppVersionCode;
    }

    public String getDeviceCarrierInfo() {
        android.content.res.Configuration cfg = App.get().getResources().getConfiguration();
        // Concatenates the codes without padding: mcc 310 and mnc 4 give "3104". When the
        // configuration leaves both undefined (0), the result is "00".
        return Integer.toString(cfg.mcc) + Integer.toString(cfg.mnc);
    }

    public String getDeviceCountryCode() {
        return getDeviceLocale().getCountry();
    }

    public String getDeviceLanguageCode() {
        return getDeviceLocale().getLanguage();
    }

    public Locale getDeviceLocale() {
        return Locale.getDefault();
    }

    /**
     * Computed once and kept for the object's lifetime, e.g. "Acme;X1;411x891;420". Because the
     * display sides are sorted, the cached value does not depend on the orientation at first call.
     */
    public String getDeviceType() {
        if (mHardwareStr == null) {
            String manufacturer = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL;
            int[] disp = getDisplaySizeDp();
            //extend this with whatever field you need
            mHardwareStr = manufacturer + ";" + model + ";" + disp[0] + "x" + disp[1] + ";" + disp[2];
        }
        return mHardwareStr;
    }

    /**
     * Returns {shorter side dp, longer side dp, densityDpi}. If anything fails, the array keeps
     * its zeros, giving "0x0;0" in the device string.
     */
    public int[] getDisplaySizeDp() {
        //minW, maxW, densityDpi
        int[] dimsDp = new int[3];
        try {
            Display display = ((WindowManager) App.get().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            // The real metrics overwrite dm with the full display size, including areas used by
            // system bars.
            display.getRealMetrics(dm);

            // Pixels are divided by the resource density, e.g. 1080x2340 px at 2.625 rounds to
            // 411x891 dp.
            float density = App.get().getResources().getDisplayMetrics().density;
            int h = Math.round(dm.heightPixels / density);
            int w = Math.round(dm.widthPixels / density);
            // Sorting the sides makes index 0 the shorter one in both portrait and landscape.
            if (w > h) {
                dimsDp[0] = h;
                dimsDp[1] = w;
            } else {
                dimsDp[0] = w;
                dimsDp[1] = h;
            }
            dimsDp[2] = dm.densityDpi;
        } catch (Throwable t) {
        }
        return dimsDp;
    }

    public String getOsType() {
        return "android";
    }

    public String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    //Public methods
    public String getSSOID() {
        if (App.get().getUserIdPolicy().getUserId() != null) {
            return App.get().getUserIdPolicy().getUserId().p4pSsoId;
        }
        return null;
    }

    /**
     * Unlike the other identifiers, this never falls back to null directly; without a user id it
     * asks UserIdPolicy's static getUdid instead.
     */
    public String getUDID() {
        if (App.get().getUserIdPolicy().getUserId() != null) {
            return App.get().getUserIdPolicy().getUserId().udid;
        }
        return UserIdPolicy.getUdid();
    }

    /**
     * Built lazily from the tracking state at first call. Later tracking changes reach it only
     * through the switch callbacks below.
     */
    public String getUserAgent() {
        if (mUserAgent == null) {
            mUserAgent = initUserAgent(TrackingManager.get().trackingIsON());
        }
        return mUserAgent;
    }

    /**
     * The whole string is lowercased, so a country "US" becomes "us" and the OS version text is
     * lowercased too.
     */
    protected String initUserAgent(boolean tracking) {
        return String.format(tracking ? UA_FULL_TEMPLATE : UA_TRACKING_OFF_TEMPLATE,/*1*/getOsType(),
                /*2*/ getOsVersion(),/*3*/ getAppPackageName(),
                /*4*/ getAppVersion(), /*5*/ getDeviceLanguageCode(), /*6*/ getDeviceCountryCode()).toLowerCase();
    }

    @Override
    public void onTrackingSwitchOFF() {
        mUserAgent = initUserAgent(false);
    }

    @Override
    public void onTrackingSwitchON() {
        mUserAgent = initUserAgent(true);
    }

    /**
     * Values are passed raw because Uri.Builder encodes them. Every getter runs before the first
     * append, so a getter failure returns a copy of the input unchanged. Presence is checked on
     * the original uriRequest, so keys the caller already supplied are kept and not duplicated.
     */
    public Uri setupP4PHttpStdParams(Uri uriRequest) {

        Uri.Builder ub = uriRequest.buildUpon();
        try {

            String udid = getUDID();
            String appid = getAPPID();
            String ssoid = getSSOID();
            String appid_ = App.get().getAppConsts().APPLICATION_ID();
            String os_type = getOsType();
            String language = getDeviceLanguageCode();
            String country = getDeviceCountryCode();
            String os_version = getOsVersion();
            String device_version = getDeviceType();
            String appVersion = getAppVersion();
            String carrier = getDeviceCarrierInfo();

            // Appended without a presence check, unlike every other key.
            ub.appendQueryParameter(PARAM_P4P_API, P4P_API_VERSION);

            // getQueryParameter throws on opaque URIs; the catch then returns whatever was
            // appended so far, which is only p4p_api.
            if (uriRequest.getQueryParameter(PARAM_UDID) == null) {
                ub.appendQueryParameter(PARAM_UDID, udid);
            }

            if (appid != null) {
                if (uriRequest.getQueryParameter(PARAM_APPID1) == null) {
                    ub.appendQueryParameter(PARAM_APPID1, appid);
                }
                if (uriRequest.getQueryParameter(PARAM_APPID2) == null) {
                    ub.appendQueryParameter(PARAM_APPID2, appid);
                }
            }

            if (ssoid != null) {
                if (uriRequest.getQueryParameter(PARAM_SSOID1) == null) {
                    ub.appendQueryParameter(PARAM_SSOID1, ssoid);
                }
                if (uriRequest.getQueryParameter(PARAM_SSOID2) == null) {
                    ub.appendQueryParameter(PARAM_SSOID2, ssoid);
                }
            }

            if (uriRequest.getQueryParameter(PARAM_APPLICATION_ID1) == null) {
                ub.appendQueryParameter(PARAM_APPLICATION_ID1, appid_);
            }
            if (uriRequest.getQueryParameter(PARAM_APPLICATION_ID2) == null) {
                ub.appendQueryParameter(PARAM_APPLICATION_ID2, appid_);
            }

            if (uriRequest.getQueryParameter(PARAM_OS_TYPE1) == null) {
                ub.appendQueryParameter(PARAM_OS_TYPE1, os_type);
            }

            if (uriRequest.getQueryParameter(PARAM_OS_TYPE2) == null) {
                ub.appendQueryParameter(PARAM_OS_TYPE2, os_type);
            }

            if (uriRequest.getQueryParameter(PARAM_LANGUAGE) == null) {
                ub.appendQueryParameter(PARAM_LANGUAGE, language);
            }


            if (uriRequest.getQueryParameter(PARAM_OS_VERSION1) == null) {
                ub.appendQueryParameter(PARAM_OS_VERSION1, os_version);
            }

            if (uriRequest.getQueryParameter(PARAM_OS_VERSION2) == null) {
                ub.appendQueryParameter(PARAM_OS_VERSION2, os_version);
            }

            if (uriRequest.getQueryParameter(PARAM_DEVICE_TYPE) == null) {
                ub.appendQueryParameter(PARAM_DEVICE_TYPE, device_version);
            }

            if (uriRequest.getQueryParameter(PARAM_COUNTRY) == null) {
                ub.appendQueryParameter(PARAM_COUNTRY, country);
            }

            if (uriRequest.getQueryParameter(PARAM_APP_VERSION1) == null) {
                ub.appendQueryParameter(PARAM_APP_VERSION1, appVersion);
            }
            if (uriRequest.getQueryParameter(PARAM_APP_VERSION2) == null) {
                ub.appendQueryParameter(PARAM_APP_VERSION2, appVersion);
            }

            if (uriRequest.getQueryParameter(PARAM_CARRIER) == null) {
                ub.appendQueryParameter(PARAM_CARRIER, carrier);
            }
        } catch (Throwable t) {
        }
        return ub.build();
    }

    /**
     * Mutates and returns the caller's map. Here put overwrites existing keys, unlike the Uri
     * variant, and values are URL-encoded by hand (a space becomes "+").
     */
    public Map<String, String> setupP4PHttpStdParams(Map<String, String> defInputMap) {
        try {
            // If getUDID returns null, encode throws before any put, so the map comes back
            // unmodified.
            String udid = URLEncoder.encode(getUDID(), "utf-8");

            String appid = null;
            // Nullable values are encoded only when present, so the map simply lacks those keys
            // instead of the whole call failing.
            if (getAPPID() != null) {
                appid = URLEncoder.encode(getAPPID(), "utf-8");
            }

            String ssoid = null;
            if (getSSOID() != null) {
                ssoid = URLEncoder.encode(getSSOID(), "utf-8");
            }

            String appid_ = URLEncoder.encode(App.get().getAppConsts().APPLICATION_ID(), "utf-8");
            String os_type = URLEncoder.encode(getOsType(), "utf-8");
            String language = URLEncoder.encode(getDeviceLanguageCode(), "utf-8");
            String country = URLEncoder.encode(getDeviceCountryCode(), "utf-8");
            String os_version = URLEncoder.encode(getOsVersion(), "utf-8");

            String device_version = URLEncoder.encode(getDeviceType(), "utf-8");
            String appVersion = URLEncoder.encode(getAppVersion(), "utf-8");
            String carrier = URLEncoder.encode(getDeviceCarrierInfo(), "utf-8");

            defInputMap.put(PARAM_P4P_API, P4P_API_VERSION);
            defInputMap.put(PARAM_UDID, udid);

            if (appid != null) {
                defInputMap.put(PARAM_APPID1, appid);
                defInputMap.put(PARAM_APPID2, appid);
            }
            if (ssoid != null) {
                defInputMap.put(PARAM_SSOID1, ssoid);
                defInputMap.put(PARAM_SSOID2, ssoid);
            }

            defInputMap.put(PARAM_APPLICATION_ID1, appid_);
            defInputMap.put(PARAM_APPLICATION_ID2, appid_);


            defInputMap.put(PARAM_OS_TYPE1, os_type);
            defInputMap.put(PARAM_OS_TYPE2, os_type);

            defInputMap.put(PARAM_LANGUAGE, language);

            // With tracking off, only api version, identifiers, OS type and language are written.
            // Existing entries for the gated keys are left as they were.
            if (TrackingManager.get().trackingIsON()) {
                defInputMap.put(PARAM_OS_VERSION1, os_version);
                defInputMap.put(PARAM_OS_VERSION2, os_version);

                defInputMap.put(PARAM_DEVICE_TYPE, device_version);

                defInputMap.put(PARAM_COUNTRY, country);

                defInputMap.put(PARAM_APP_VERSION1, appVersion);
                defInputMap.put(PARAM_APP_VERSION2, appVersion);

                defInputMap.put(PARAM_CARRIER, carrier);
            }
        } catch (Throwable t) {
        }
        return defInputMap;
    }
}
