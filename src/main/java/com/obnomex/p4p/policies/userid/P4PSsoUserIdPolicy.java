/*
 * Adds single sign-on and a stored user-info model to the user id policy. When evAppInitDone
 * arrives, an inner SSO object is built from the "SSO" settings. It can log in with a background
 * POST or with a webview finish URL, log out with a GET, and fetch user info. A successful login
 * goes through setUserId, which posts evSsoStateChanged when the SSO id appears or disappears and
 * then calls updateUserInfo. updateUserInfo ends in setUserInfo, which saves the model encrypted
 * in the default preferences and posts evUserInfoChanged. Loading a saved id goes the other way:
 * setLoadedUserId reads the saved model back without writing it again. Network work is queued on
 * the app's serial executor.
 */
package com.obnomex.p4p.policies.userid;

import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.util.CryptedSharedPreferences;
import com.obnomex.util.CryptoUtil;
import com.obnomex.util.HttpHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base is the Policy,  which "hooks" into the P4P-lifecycle.
 * -- additional User-Info and Single-Sign-Onn
 */
public class P4PSsoUserIdPolicy extends UserIdPolicy {
    /**
     * Stays null until evAppInitDone, and also stays null when construction throws because
     * baseUrl, login or logout is missing; setUserId checks it before use, while sso() returns it
     * as it is.
     */
    protected SSO mSSO;
    /**
     * Only replaced through setLoadedUserInfo or setUserInfo, and only when the new value differs
     * in content.
     */
    protected P4PSsoUserInfo mUserInfo;

    @Override
    public P4PSsoUserInfo getUserInfo() {
        return mUserInfo;
    }

    @Override
    public boolean isLoggedInToSSO() {
        // Null when no id has been set or loaded yet, which counts as not logged in.
        UserId id = getUserId();
        if(id==null) return false;
        return id.isLoggedInToSSO();
    }


    protected void loadSavedUserInfoModel() {
        try {

            // The stored value is encrypted JSON; when it is absent there is nothing to restore
            // and mUserInfo keeps its value.
            String string = App.get().getDefaultPreferences().getString(SSO.PREF_USERINFO_MODEL, null);
            if(string==null) return;

            // Uses the same password bytes (US-ASCII) as saveUserInfoModel, so the two methods
            // must change together.
            string = CryptoUtil.decryptString(string, App.get().getAppConsts().USER_ID_MODEL_PASSWORD().getBytes("US-ASCII"));;

            P4PSsoUserInfo model = new P4PSsoUserInfo(string);

            // Goes through setLoadedUserInfo rather than setUserInfo, so the value just read is
            // not written back; a decrypt or JSON failure is swallowed and leaves the current
            // info.
            setLoadedUserInfo(model);

        } catch(Throwable ignored) {

        }
    }

    @Override
    public void onPayLibPurchasesRestored(List<PurchaseTag> purchaseTag) {

    }

    protected void saveUserInfoModel(P4PSsoUserInfo model) {
        try {
            if(model!=null) {
                // Persists the JSON object the model was built from (toJson returns it unchanged),
                // so keys without fields survive a save and load.
                String toSave = CryptoUtil.encryptString(model.toJson().toString(), App.get().getAppConsts().USER_ID_MODEL_PASSWORD().getBytes("US-ASCII"));
                App.get().getDefaultPreferences().edit().putString(SSO.PREF_USERINFO_MODEL, toSave).commit();
            } else {
                // A null model deletes the entry, so the next loadSavedUserInfoModel restores
                // nothing.
                App.get().getDefaultPreferences().edit().remove(SSO.PREF_USERINFO_MODEL).commit();
            }

        } catch(Throwable ignored) {

        }
    }

    @Override
    protected void setLoadedUserId(UserId id) {
        // Takes the same lock as setUserId, so the transition check and the info reload don't
        // interleave with a concurrent set.
        synchronized (this) {
            super.setLoadedUserId(id);

            // Only a change of p4pSsoId between null and non-null posts an event. Example:
            // previous null and new "s9" posts true. A change from "s1" to "s2" posts nothing.
            if (id.prev != null) {
                if (id.prev.p4pSsoId == null && id.p4pSsoId != null) {
                    EV.post("evSsoStateChanged", true);
                } else if (id.prev.p4pSsoId != null && id.p4pSsoId == null) {
                    EV.post("evSsoStateChanged", false);
                }
            }


            // After a loaded id, user info comes from preferences, not from the network.
            loadSavedUserInfoModel();
        }
    }

    protected void setLoadedUserInfo(P4PSsoUserInfo info) {
        // When mUserInfo is null, any value is assigned and posted, including null. Otherwise
        // equality over fullName, email, ssoId and devices decides, so an equal model posts
        // nothing.
        if (mUserInfo==null || !mUserInfo.equals(info)) {
            this.mUserInfo = info;
            EV.post("evUserInfoChanged", info);
        }
    }

    @Override
    protected void setUserId(UserId id) {
        synchronized (this) {
            // without a current user id, an id that is still logged in to SSO gets logged out instead
            if(getUserId()==null && id.isLoggedInToSSO()) {
                // Goes through sso(), which returns the same mSSO checked here.
                if (mSSO != null) sso().logout(id);
            } else {
                // Reached also for ids not logged in to SSO, which are stored by the base class as
                // usual.
                super.setUserId(id);
                if(id.prev!=null) {
                    if(id.prev.p4pSsoId==null && id.p4pSsoId!=null) {
                        EV.post("evSsoStateChanged", true);
                    } else if(id.prev.p4pSsoId!=null && id.p4pSsoId==null) {
                        EV.post("evSsoStateChanged", false);
                    }
                }
                // When not logged in, this clears the user info at once; otherwise a fetch is
                // queued.
                if (mSSO != null) mSSO.updateUserInfo();
            }
        }
    }
    protected void setUserInfo(P4PSsoUserInfo info) {
        // Same change test as setLoadedUserInfo, but the value is also persisted, so null removes
        // the stored model.
        if (mUserInfo==null || !mUserInfo.equals(info)) {
            this.mUserInfo = info;
            saveUserInfoModel(info);
            EV.post("evUserInfoChanged", mUserInfo);
        }

    }
    @Override
    public SSO sso() {
        return mSSO;
    }

    @Override
    public boolean uiEvent(String uiEventName, Object data) {
        // Only this event creates SSO, and data must be an AppState. A failed cast or a missing
        // required setting leaves mSSO unchanged. Every event, including this one, is still passed
        // to super.
        if (uiEventName.equals("evAppInitDone")) {
            try {
                mSSO = new SSO((AppState) data);
            } catch (Throwable err) {
            }
        }

        return super.uiEvent(uiEventName, data);
    }

    /****************
     * SINGLE-SIGN-ON
     *****************/
    public class SSO {
        public static final String TAG = "SSO";
        private static final boolean DBG = false;

        /**
         * Preferences key shared by loadSavedUserInfoModel and saveUserInfoModel.
         */
        public static final String PREF_USERINFO_MODEL = "userInfoModel";
        public static final String SSOID_PARAM_NAME = "p4pssoId";

        /**
         * Placeholders replaced inside the logout suffix by logout(UserId).
         */
        public static final String LOGOUT_URL_UDID_PARAM_NAME = "{udid}";
        public static final String LOGOUT_URL_SSOID_PARAM_NAME = "{p4pssoId}";

        protected final String mBaseUrl;
        protected final String mSuffixLogin;
        protected final String mSuffixRegister;
        protected final String mSuffixLostPassword;
        protected final String mSuffixLogout;
        protected final String mLoginEndpoint;
        protected final String mUserInfoUrl;

        /**
         * Reads the "SSO" settings section. baseUrl, login and logout are required; register,
         * lost-password, loginEndpoint and userInfo are optional and may stay null.
         */
        public SSO(AppState pS4P) throws Exception {
            mBaseUrl = pS4P.getP4PAppData().getSettings().getSetting("SSO", "baseUrl", null);
            mSuffixLogin = pS4P.getP4PAppData().getSettings().getSetting("SSO", "login", null);
            mSuffixLogout = pS4P.getP4PAppData().getSettings().getSetting("SSO", "logout", null);

            // Throwing here is how SSO stays disabled: uiEvent catches the error and mSSO stays
            // null.
            if (mBaseUrl == null || mSuffixLogin == null || mSuffixLogout == null) {
                throw new Exception("SSO Not enabled");
            }

            mSuffixRegister = pS4P.getP4PAppData().getSettings().getSetting("SSO", "register", null);
            mSuffixLostPassword = pS4P.getP4PAppData().getSettings().getSetting("SSO", "lost-password", null);
            mLoginEndpoint = pS4P.getP4PAppData().getSettings().getSetting("SSO", "loginEndpoint", null);
            mUserInfoUrl = pS4P.getP4PAppData().getSettings().getSetting("SSO", "userInfo", null);
        }

        public void callJavascriptSetParams(WebView webView) {
            try {

                // Uses the policy registered with App, read at call time.
                UserId userId = App.get().getUserIdPolicy().getUserId();

                String sUDID = URLEncoder.encode(userId.udid, "utf-8");
                String sAppId = (userId.appId == null) ? null : URLEncoder.encode(userId.appId, "utf-8");
                String sSsoId = (userId.p4pSsoId == null) ? null : URLEncoder.encode(userId.p4pSsoId, "utf-8");

                String sApplicationID = URLEncoder.encode(App.get().getAppConsts().APPLICATION_ID(), "utf-8");
                String sOsType = URLEncoder.encode(App.get().p4pInstanceParams().getOsType(), "utf-8");
                String sLanguage = URLEncoder.encode(App.get().p4pInstanceParams().getDeviceLanguageCode(), "utf-8");
                String sCountry = URLEncoder.encode(App.get().p4pInstanceParams().getDeviceCountryCode(), "utf-8");
                String sOsVersion = URLEncoder.encode(App.get().p4pInstanceParams().getOsVersion(), "utf-8");
                String sDeviceType = URLEncoder.encode(App.get().p4pInstanceParams().getDeviceType(), "utf-8");
                String sVersion = URLEncoder.encode(App.get().p4pInstanceParams().getAppVersion(), "utf-8");
                String sCarrier = URLEncoder.encode(App.get().p4pInstanceParams().getDeviceCarrierInfo(), "utf-8");

                // Passes seven values in this order: udid, version, application id, os version,
                // device type, language, country. URL encoding turns any apostrophe into %27, so a
                // value cannot close its quoted argument.
                String call = "javascript:setParams('" + sUDID + "','" + sVersion + "','" + sApplicationID + "','" + sOsVersion + "','" + sDeviceType  + "','" + sLanguage + "','" + sCountry + "')";


                // Any exception while encoding, such as a null value given to URLEncoder, is
                // swallowed and nothing is loaded into the page.
                webView.loadUrl(call);

            } catch (Throwable err) {}
        }

        protected CryptedSharedPreferences getCryptedPrefs() {
            return new CryptedSharedPreferences(App.get().getDefaultPreferences());
        }

        public String getLoginUrl() {
            // Plain concatenation: base "a/" and suffix "login" give "a/login", so any separator
            // must come from the settings.
            return mBaseUrl + mSuffixLogin;
        }

        public String getRegisterUrl() {
            return mBaseUrl + mSuffixRegister;
        }

        public String getUserInfoUrl() {
            return mUserInfoUrl;
        }

        public boolean login(final String email, final String password, final Runnable callbackfail) {
            // Returns false without queueing when no loginEndpoint is set. A true result only
            // means the task was queued; the outcome arrives later through setUserId or
            // callbackfail.
            if (mLoginEndpoint == null) return false;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    try {

                        HashMap<String, String> post = new HashMap<String, String>();
                        post.put("email", email);
                        post.put("password", password);
                        post.put("forceLogin", "1");

                        P4PHttp.Response resp = App.get().p4pHttp().p4pPOST(mLoginEndpoint).postParams(post).execSync();

                        if (resp.commOk()) {

                            // The response must be a JSON array whose first object carries appId,
                            // p4pSsoId and token; a missing key gives null through the optString
                            // default.
                            JSONArray arr = new JSONArray(resp.getContentStr());
                            if (arr.length() > 0) {
                                JSONObject obj = arr.getJSONObject(0);

                                String appId = obj.optString("appId", null);
                                String ssoId = obj.optString("p4pSsoId", null);
                                String token = obj.optString("token", null);

                                UserId id = getUserId();
                                // Derives the new id from the current one. If no current id
                                // exists, the exception is caught and the failure callback runs.
                                id = id.withNewP4pSsoId(ssoId, token).withNewAppId(appId);


                                // setUserId posts the SSO transition and refreshes user info; the
                                // return skips the failure callback.
                                setUserId(id);
                                return;
                            }

                        }

                    } catch (Throwable err) {}


                    // Reached on a failed response, an empty array or any throwable; the callback
                    // runs on the executor thread, not the caller's.
                    if (callbackfail != null) {
                        callbackfail.run();
                    }

                }
            };

            // Task in P4P-Thread-Pool einreihen
            App.get().getP4PSerialExecutor().execute(runnable);

            return true;

        }

        public void logout() {
            // Logs out whichever id is current at call time.
            logout(getUserId());
        }

        public void logout(final UserId userId) {
            // A null id or one not logged in queues nothing.
            if (userId == null) return;
            if (!userId.isLoggedInToSSO()) return;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    try {

                        App.logf(TAG, "performing logout for " + userId);

                        String suffix = mSuffixLogout;
                        // Example: suffix "out/{udid}/{p4pssoId}" with udid "u1" and ssoId "s9"
                        // becomes "out/u1/s9"; the values go in without URL encoding.
                        suffix = suffix.replace(LOGOUT_URL_UDID_PARAM_NAME, userId.udid);
                        suffix = suffix.replace(LOGOUT_URL_SSOID_PARAM_NAME, userId.p4pSsoId);

                        HttpHelper.Response<String> resp = HttpHelper.RequestGet(mBaseUrl + suffix);

                        // On a failed response it returns silently and no state changes.
                        if (!resp.commStatusOk()) {
                            return;
                        }

                        JSONObject obj = new JSONObject(resp.getContent());
                        String sAppId = obj.optString("appId", null);
                        String sSsoId = obj.optString("p4pssoId", null);

                        // After a successful logout, asks the registered policy to fetch an app id
                        // and only then posts evSsoStateChanged false.
                        App.get().getUserIdPolicy().performAppIdGet();

                        App.logf(TAG, "logout successful for " + userId);

                        EV.post("evSsoStateChanged", false);

                    } catch (Throwable err) {}

                }
            };

            // Task in P4P-Thread-Pool einreihen
            App.get().getP4PSerialExecutor().execute(runnable);
        }

        /**
         * Returns true only when the URL matched and held at least two segments after the marker;
         * the id is then set synchronously on the calling thread.
         */
        public boolean processLoginSuccessUrl(String finishUrl) {

            try {
                // the finish url ends with .../webview/appId/ssoId[/token]
                int pathPos = finishUrl.indexOf("webview/");
                // Requires pathPos greater than zero, so a URL that starts with "webview/" is
                // treated as no match. Example: "h/webview/A1/S2/T3" gives appId A1, ssoId S2 and
                // token T3.
                if(pathPos>0) {
                    String processUrl = finishUrl.substring(pathPos+"webview/".length());

                    String[] ssoData = processUrl.split("/");
                    String appId = ssoData[0];
                    // With only one segment this index throws; the catch then returns false.
                    String ssoId = ssoData[1];
                    String token = ssoData.length>2 ? ssoData[2] : null;



                    UserId id = getUserId();
                    id = id.withNewP4pSsoId(ssoId, token).withNewAppId(appId);

                    setUserId(id);
                    return true;
                }

            } catch (Throwable err) {}

            return false;

        }

        /**
         * When not logged in, clears the info synchronously, which also removes the stored model;
         * otherwise the fetch runs on the executor.
         */
        public void updateUserInfo() {

            if(!isLoggedInToSSO()) {
                setUserInfo(null);
                return;
            }

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Re-reads the id on the executor thread, so it can differ from the one
                        // checked when the call was made; both the ssoId and the token are
                        // required.
                        UserId userId = App.get().getUserIdPolicy().getUserId();

                        String userInfoUrl = SSO.this.getUserInfoUrl();

                        if(userId.p4pSsoId == null || userId.p4pUserSsoToken == null) return;


                        HashMap<String, String> post = new HashMap<String, String>();
                        post.put("ssoId", userId.p4pSsoId);
                        post.put("token", userId.p4pUserSsoToken);

                        // Without a userInfo setting nothing is fetched and the current info
                        // stays.
                        if(userInfoUrl != null) {
                            try {
                                HttpHelper.Response<String> resp = HttpHelper.RequestPost(userInfoUrl, post);
                                if (resp.httpOK()) {
                                    String responseString = resp.getContent();
                                    JSONArray resultArray = new JSONArray(responseString);

                                    // Only the first array element is used. An empty array throws
                                    // and is swallowed.
                                    JSONObject se = new JSONObject(resultArray.get(0).toString());
                                    P4PSsoUserInfo infoModel = new P4PSsoUserInfo(se);


                                    // Saves and posts only if the fetched model differs from the
                                    // current one.
                                    setUserInfo(infoModel);

                                }
                            } catch(Exception e) {

                            }


                        }

                    } catch(Throwable err) {

                    }
                }
            };

            App.get().getP4PSerialExecutor().execute(runnable);

        }
    }

    /*****************
     * SSO - User Info
     *****************/
    public class P4PSsoUserInfo {
        /**
         * Filled by optString, so a missing key gives an empty string, never null.
         */
        public final String fullName;
        public final String email;
        public final String ssoId;

        /**
         * Kept so toJson returns the exact object received, including unmapped keys; this is what
         * saveUserInfoModel persists.
         */
        public JSONObject infoObject;
        public List<P4PSsoUserDeviceInfo> devices;


        public P4PSsoUserInfo(String json) throws JSONException {
            this(new JSONObject(json));
        }

        protected P4PSsoUserInfo(JSONObject o) {
            infoObject = o;
            fullName = o.optString("fullName");
            email = o.optString("email");
            ssoId = o.optString("ssoId");

            this.devices = new ArrayList<P4PSsoUserDeviceInfo>();
            JSONArray array = o.optJSONArray("devices");

            if(array!=null && array.length()>0) {
                for(int i = 0; i < array.length(); i++) {
                    JSONObject o1 = array.optJSONObject(i);
                    P4PSsoUserDeviceInfo deviceInfo = new P4PSsoUserDeviceInfo(o1);
                    devices.add(deviceInfo);
                }
                // Sorting makes equals independent of the server's device order. Example:
                // lastActive values 5 and 9 become 9, 5.
                Collections.sort(this.devices);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            P4PSsoUserInfo that = (P4PSsoUserInfo) o;
            // Ignores infoObject, so extra JSON keys alone never count as a change in setUserInfo.
            return Objects.equals(fullName, that.fullName) &&
                    Objects.equals(email, that.email) &&
                    Objects.equals(ssoId, that.ssoId) &&
                    Objects.equals(devices, that.devices);
        }

        @Override
        public int hashCode() {
            return Objects.hash(fullName, email, ssoId, devices);
        }

        public JSONObject toJson() {
            // Returns the stored object itself, so changes made by a caller also change this
            // model.
            return infoObject;
        }

        @Override
        public String toString() {
            // Leaves out the devices.
            return "P4PSsoUserInfo{" +
                    "fullName='" + fullName + '\'' +
                    ", email='" + email + '\'' +
                    ", ssoId='" + ssoId + '\'' +
                    '}';
        }

        public class P4PSsoUserDeviceInfo implements Comparable<P4PSsoUserDeviceInfo>{
            public final String type;
            public final String version;
            /**
             * optLong gives 0 when the key is missing.
             */
            public final long lastActive;
            public final String sessionId;

            public P4PSsoUserDeviceInfo(JSONObject o1) {
                type = o1.optString("type");
                version = o1.optString("version");
                lastActive = o1.optLong("lastActive");
                sessionId = o1.optString("sessionId");
            }

            // most recently active first
            public int compareTo(@NonNull P4PSsoUserDeviceInfo o) {
                // Swapped arguments give the descending order; Long.compare avoids the overflow
                // that subtracting could cause.
                return Long.compare(o.lastActive, this.lastActive);
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                P4PSsoUserDeviceInfo that = (P4PSsoUserDeviceInfo) o;
                return Objects.equals(type, that.type) &&
                        Objects.equals(version, that.version) &&
                        Objects.equals(lastActive, that.lastActive) &&
                        Objects.equals(sessionId, that.sessionId);
            }

            @Override
            public int hashCode() {
                return Objects.hash(type, version, lastActive, sessionId);
            }

            /**
             * Builds a fresh object from the fields. If a put throws, whatever was added so far is
             * returned.
             */
            public JSONObject toJson() {
                JSONObject o = new JSONObject();
                try {
                    o.put("type", type);
                    o.put("version", version);
                    o.put("lastActive", lastActive);
                    o.put("sessionId", sessionId);
                } catch(JSONException e) {

                }
                return o;
            }
        }
    }
}
