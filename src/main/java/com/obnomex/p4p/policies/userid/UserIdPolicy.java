/*
 * Keeps the app's current user identity (a udid, an app id and an optional SSO id and token) in
 * one lock-guarded field and keeps it in step with a server. At startup the saved identity is read
 * back from the default preferences and decrypted. When the app-init event arrives and the app
 * data was not loaded from cache, an app-id GET is sent, and its answer becomes a new immutable
 * UserId. Changes made through setUserId or setLoadedUserId post an established, changed or
 * refreshed event, and setUserId also re-saves the encrypted model. All network and storage work
 * runs as Runnables on the P4P serial executor, and each of the four request Runnables reschedules
 * itself after two minutes when its HTTP call fails.
 */
package com.obnomex.p4p.policies.userid;

import android.net.Uri;
import android.provider.Settings;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.util.CryptoUtil;
import com.obnomex.util.FF;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens, through uiEvent, to the three events registered in the constructor, and holds the
 * current UserId under this object's monitor.
 */
public class UserIdPolicy implements EvReceiver
{
    /**
     * Log tag passed to App.logf by the register and unregister Runnables.
     */
    public static final String TAG          = "P4PLib2";

    /**
     * Query parameter that carries the legacy udid; performAppIdGet adds it only when no identity
     * exists yet.
     */
    private static final String PARAM_OLD_UDID = "old_udid";
    /**
     * Preference key where saveUserIdModel writes the encrypted JSON of a UserId and where
     * loadSavedUserIdModel reads it back.
     */
    public static final String USERID_MODEL_PREF = "uidModel";

    /**
     * Null until an identity is loaded or fetched. Readers and setters take synchronized(this),
     * and each new UserId records this value as its prev when it is built.
     */
    private UserId mCurrUserId = null;
    /**
     * While this is false and no udid can be obtained, the udid loops in performAppIdGet and
     * performRegisterDevice keep polling every 500 ms; when it is true they stop waiting.
     */
    private boolean mUdidFailed = false;

    /**
     * JSON keys shared by UserId.toJson and the UserId JSON constructor; both must use the same
     * keys for a saved model to load again.
     */
    public static final String K_UDID = "udid";
    public static final String K_APPID = "appId";
    public static final String K_SSOID = "p4pSsoId";
    public static final String K_SSO_TOKEN = "p4pUserSsoToken";

    //////////////////////////////////////////////////////////////////////////////////////////////
    // STATIC HELPER METHODS
    //////////////////////////////////////////////////////////////////////////////////////////////

    public static String getANDROID_ID()
    {
        // If this lookup yields null, StringBuilder.append turns it into the text "null" in the
        // udid hash input.
        return Settings.Secure.getString(App.get().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The udid is the CryptoUtil.calculateMD5 digest of ANDROID_ID followed directly by the
     * package name, with no separator, so a given device id and package give a stable udid.
     */
    protected static String genAndroidIdBasedUdid(String packName)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getANDROID_ID());
        sb.append(packName);

        return CryptoUtil.calculateMD5(sb.toString());
    }

    /**
     * Computed anew on each call, not cached; the request Runnables prefer the udid of an existing
     * identity over this value.
     */
    public static String getUdid()
    {
        return genAndroidIdBasedUdid(App.get().getPackageName());
    }

    /**
     * Null when the app has no migration policy; the value is sent to the server only for a first
     * identity.
     */
    protected String getOldUdid()
    {
        if (App.get().getMigrationPolicy() != null)
            return App.get().getMigrationPolicy().getLegacyUDID();
        return null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    public UserIdPolicy()
    {
        // uiEvent only sees the events registered here, and they can arrive at any time after
        // construction.
        EV.register("evAppInitDone", this);
        EV.register("evPayLibPurchasesRestored", this);
        EV.register("evPayLibInitDone", this);
    }

    /**
     * Taking the same lock as the setters means the reference returned is the one last assigned
     * inside a synchronized setter; null means no identity yet.
     */
    public UserId getUserId()
    {
        synchronized (this)
        {
            return mCurrUserId;
        }
    }

    /**
     * Always null at this level; the return type belongs to P4PSsoUserIdPolicy.
     */
    public P4PSsoUserIdPolicy.P4PSsoUserInfo getUserInfo() { return null; }

    /**
     * Always false here, whatever the current UserId holds; UserId.isLoggedInToSSO checks the
     * stored SSO id instead.
     */
    public boolean isLoggedInToSSO()
    {
        return false;
    }

    /**
     * No SSO handle at this level, so callers must cope with null.
     */
    public P4PSsoUserIdPolicy.SSO sso()
    {
        return null;
    }

    /**
     * True once any UserId has been set, checked under the same lock as getUserId.
     */
    public boolean isUserEstablished()
    {
        synchronized (this)
        {
            return mCurrUserId != null;
        }
    }

    /**
     * Runs on the executor: reads the encrypted payload, decrypts it with the app's constant
     * password, parses it into a UserId and publishes it with setLoadedUserId, which does not
     * write it back. A missing key returns quietly. Any failure, such as a wrong password, bad
     * JSON or a missing udid key, is swallowed and leaves the identity as it was.
     */
    protected void loadSavedUserIdModel()
    {
        Runnable loadRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // A null result means no model was ever saved, so the Runnable returns before
                    // any decryption.
                    String serializedPayload = App.get().getDefaultPreferences().getString(USERID_MODEL_PREF, null);
                    if (serializedPayload == null)
                        return;

                    // The password must be turned into bytes exactly as in saveUserIdModel
                    // (US-ASCII), or the saved text cannot be decrypted.
                    byte[] pwd = App.get().getAppConsts().USER_ID_MODEL_PASSWORD().getBytes("US-ASCII");
                    String plain = CryptoUtil.decryptString(serializedPayload,pwd);

                    // The UserId is built before it is set, so its prev is whatever identity is
                    // current at that moment; if a fetch finished first, the loaded model is
                    // compared against that fetched identity.
                    UserId userIdModel = new UserId(plain);
                    setLoadedUserId(userIdModel);
                }
                catch (Throwable t) { }
            }
        };

        // Queued on the P4P serial executor, which also runs the save and request Runnables.
        App.get().getP4PSerialExecutor().execute(loadRunnable);
    }


    /**
     * The four identity fields of a UserId are final, so the Runnable works on the values they
     * held when this was called.
     */
    protected void saveUserIdModel( final UserId uid)
    {
        // encrypts the model and stores it in the default shared preferences
        Runnable saveRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Only the four identity fields are serialized. prev and the cached hash are
                    // left out, so a model read back later gets a fresh prev from the identity
                    // current at load time.
                    String serializedPayload = uid.toJson().toString();
                    byte[] pwd = App.get().getAppConsts().USER_ID_MODEL_PASSWORD().getBytes("US-ASCII");
                    serializedPayload = CryptoUtil.encryptString(serializedPayload,pwd);
                    // commit() writes synchronously on the executor thread, and its boolean result
                    // is ignored.
                    App.get().getDefaultPreferences().edit().putString(USERID_MODEL_PREF, serializedPayload).commit();
                }
                catch (Throwable t) {}
            }
        };

        App.get().getP4PSerialExecutor().execute(saveRunnable);
    }

    /**
     * Installs an identity read from storage. It posts evUserIdEstablished when there was none
     * before, evUserIdChanged when the new value differs from its prev, and evUserIdrefreshed when
     * it is equal. Unlike setUserId, nothing is saved. A null uid throws at hasChanged.
     */
    protected void setLoadedUserId(UserId uid)
    {
        synchronized (this)
        {
            // isNew looks at the field at set time, while hasChanged compares with the prev
            // captured when uid was built; the two differ if another set happened in between.
            boolean isNew = mCurrUserId == null;
            mCurrUserId = uid;

            if (mCurrUserId.hasChanged())
            {
                // The post happens inside the synchronized block, so two setters cannot interleave
                // their assignment and their post.
                EV.post( isNew ? "evUserIdEstablished" : "evUserIdChanged", mCurrUserId);
            }
            else
            {
                EV.post( "evUserIdrefreshed", mCurrUserId);
            }
        }
    }

    /**
     * Chooses events the same way as setLoadedUserId, but a changed identity is also queued for
     * encrypted saving. Example: if prev has appId "a" and uid has appId "b", the result is
     * evUserIdChanged plus a save; if all four fields match, only evUserIdrefreshed is posted and
     * nothing is saved.
     */
    protected void setUserId(UserId uid)
    {
        synchronized (this)
        {
            boolean isNew = mCurrUserId == null;
            mCurrUserId = uid;

            if (mCurrUserId.hasChanged())
            {
                EV.post( isNew ? "evUserIdEstablished" : "evUserIdChanged", mCurrUserId);
                // The save is only queued; it runs later on the executor with this UserId's field
                // values.
                saveUserIdModel(mCurrUserId);
            }
            else
            {
                EV.post( "evUserIdrefreshed", mCurrUserId);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // lifecycle callbacks
    //////////////////////////////////////////////////////////////////////////////////////////////

    public void onAppCreated()
    {
        // Starts the asynchronous load, so getUserId can still return null right after this
        // returns.
        loadSavedUserIdModel();
    }

    public void onAppSessionStarted() {}
    public void onAppSessionEnded()
    {
    }

    /**
     * Empty in this class, although uiEvent routes evPayLibPurchasesRestored here.
     */
    public void onPayLibPurchasesRestored( List<PurchaseTag> restored)
    {
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // P4P Specific AppId handling
    //////////////////////////////////////////////////////////////////////////////////////////////

    public class UserId
    {
        /**
         * Equality, hashing, JSON and md5Hash all use exactly these four fields.
         */
        public final String udid;
        public final String appId;
        public final String p4pSsoId;
        public final String p4pUserSsoToken;

        /**
         * Lazy cache for md5Hash; because the four inputs are final, one computed digest stays
         * valid for the object's lifetime.
         */
        private String mHash = null;

        /**
         * The policy's identity at construction time, read through getUserId; it is not
         * necessarily the object this one was copied from.
         */
        public final UserId prev;

        /**
         * Reads the JSON that toJson writes. udid is required, and getString throws JSONException
         * when it is absent; the other three fields default to null.
         */
        public UserId(String sTransitSerialized) throws JSONException
        {
            JSONObject jo = new JSONObject(sTransitSerialized);
            this.udid = jo.getString(K_UDID);
            this.appId = jo.optString(K_APPID, null);
            this.p4pSsoId = jo.optString(K_SSOID, null);
            this.p4pUserSsoToken = jo.optString(K_SSO_TOKEN, null);

            // Captures the outer policy's current identity so that hasChanged can later compare
            // against it.
            prev = getUserId();
        }

        /**
         * Like the JSON constructor, it records the identity current at build time as prev.
         */
        protected UserId( String udid, String appId, String p4pSsoId, String p4pUserSsoToken)
        {
            this.udid = udid;
            this.appId = appId;
            this.p4pSsoId = p4pSsoId;
            this.p4pUserSsoToken = p4pUserSsoToken;
            this.prev = getUserId();
        }

        /**
         * Copy with only the udid replaced. prev is the policy's current identity, not this
         * object.
         */
        public UserId withNewUdid( String udid)
        {
            return new UserId( udid, appId, p4pSsoId, p4pUserSsoToken);
        }

        /**
         * Copy with only appId replaced; a null appId clears it.
         */
        public UserId withNewAppId( String appId)
        {
            return new UserId( udid, appId, p4pSsoId, p4pUserSsoToken);
        }

        /**
         * Replaces the SSO id and token together so that the two stay paired.
         */
        public UserId withNewP4pSsoId( String p4pSsoId, String p4pUserSsoToken)
        {
            return new UserId( udid, appId, p4pSsoId, p4pUserSsoToken);
        }

        /**
         * Joins the four fields in a fixed order, putting each field's own name in place of a null
         * value, hashes the text with CryptoUtil.calculateMD5 and caches the digest. Example: udid
         * "u1" with the other three fields null hashes the text "u1appIdp4pSsoIdp4pUserSsoToken".
         */
        public String md5Hash()
        {
            if (mHash != null)
                return mHash;

            StringBuilder sb = new StringBuilder();
            // The parts are joined with no separators, so only the combined text decides the
            // digest.
            sb.append(this.udid != null ? this.udid : "udid");
            sb.append(this.appId != null ? this.appId : "appId");
            sb.append(this.p4pSsoId != null ? this.p4pSsoId : "p4pSsoId");
            sb.append(this.p4pUserSsoToken != null ? this.p4pUserSsoToken : "p4pUserSsoToken");
            String digest = CryptoUtil.calculateMD5(sb.toString());
            mHash = digest;

            return digest;
        }


        /**
         * True for a first identity (no prev) or when udid differs; Objects.equals treats two
         * nulls as equal. The appId and SSO id checks below follow the same rule.
         */
        public boolean hasUdidChanged()
        {
            return prev == null || !Objects.equals(this.udid, prev.udid);
        }

        /**
         * Example: prev appId "a" and this appId null gives true; both null gives false.
         */
        public boolean hasAppidChanged()
        {
            return prev == null || !Objects.equals(this.appId, prev.appId);
        }

        public boolean hasSsoidChanged()
        {
            return prev == null || !Objects.equals(this.p4pSsoId, prev.p4pSsoId);
        }

        /**
         * Relies on equals, so all four fields count, including the token. A null prev makes
         * equals false, so a first identity always reports a change.
         */
        public boolean hasChanged()
        {
            return ! this.equals(prev);
        }

        /**
         * Depends only on whether an SSO id is present; the token is not checked.
         */
        public boolean isLoggedInToSSO()
        {
            return p4pSsoId != null;
        }

        @Override
        public String toString()
        {
            // prev is shown as its JSON, so its own prev is not printed; mHash shows null until
            // md5Hash has been called.
            return "UserId{" +
                    "udid='" + udid + '\'' +
                    ", appId='" + appId + '\'' +
                    ", p4pSsoId='" + p4pSsoId + '\'' +
                    ", p4pUserSsoToken='" + p4pUserSsoToken + '\'' +
                    ", prev=" + (prev==null?"null":prev.toJson().toString()) +
                    ", mHash='" + mHash + '\'' +
                    '}';
        }

        /**
         * prev and mHash are ignored, so two identities with equal fields but different histories
         * compare equal.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o)
                return true;

            // The getClass check allows equality only between objects of the same runtime class.
            if (o == null || getClass() != o.getClass())
                return false;

            UserId userId = (UserId) o;
            if (!Objects.equals(udid, userId.udid)
                    || !Objects.equals(appId, userId.appId)
                    || !Objects.equals(p4pSsoId, userId.p4pSsoId)
                    || !Objects.equals(p4pUserSsoToken, userId.p4pUserSsoToken))
                return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            // Hashes the same four fields that equals compares, which keeps equal objects' hash
            // codes equal.
            return Objects.hash(udid, appId, p4pSsoId, p4pUserSsoToken);
        }

        /**
         * In org.json, putting a null value removes the key, so null fields are simply absent and
         * read back as null by the JSON constructor.
         */
        public JSONObject toJson()
        {
            JSONObject jo = new JSONObject();

            try
            {
                // The keys are non-null constants and the values are strings, so the empty catch
                // below has nothing to recover from.
                jo.put(K_UDID, udid);
                jo.put(K_APPID, appId);
                jo.put(K_SSOID, p4pSsoId);
                jo.put(K_SSO_TOKEN, p4pUserSsoToken);
            }
            catch (JSONException je)
            {

            }

            return jo;
        }
    }

    /**
     * Parser for the register-device response; the caller checks httpOk first and only then calls
     * statusOk, which needs status to have been read from a JSON body.
     */
    protected static class AppIdRegisterDeviceResult extends P4PHttp.P4PResult
    {
        private String status;
        private String errorMsg;
        private JSONObject mJson;
        private String paymentsJson;

        @Override
        public P4PHttp.Response processResponse(P4PHttp.Response r)
        {
            try
            {
                // Missing keys fall back to defaults: status becomes "error", payments becomes
                // empty and the error text becomes "error", so a body without a status reads as
                // not ok.
                mJson = getResponseAsJSONObject(r);
                if (mJson != null)
                {
                    this.status = mJson.optString("status", "error");
                    this.paymentsJson = mJson.optString("payments", "");
                    this.errorMsg = mJson.optString("error", "error");
                }
            }
            catch (Throwable t)
            {
                // Parse failures are attached to the response instead of being thrown, and the
                // fields keep their previous values.
                r.setProcessingError(t);
            }

            return r;
        }

        /**
         * Case-insensitive, so both "OK" and "ok" pass; if no body was parsed, status is still
         * null at this point.
         */
        public boolean statusOk()
        {
            return this.status.equalsIgnoreCase("ok");
        }

        public String getStatus() {
            return status;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public JSONObject getJson() {
            return mJson;
        }

        public String getPaymentsJson() {
            return paymentsJson;
        }
    }

    /**
     * Parser for the app-id GET answer, which gives the app id, the SSO pair and the new and reset
     * flags.
     */
    protected static class AppIdGetResult extends P4PHttp.P4PResult
    {
        private String status;
        private String appId;
        private boolean isNew;
        private boolean isReset;
        private String p4pSsoId;
        private String p4pUserSsoToken;
        private JSONObject mJson;

        public String getAppId() {
            return appId;
        }

        public String getStatus() {
            return status;
        }

        public boolean isNew() {
            return isNew;
        }

        public boolean isReset() {
            return isReset;
        }

        public JSONObject getJson() {
            return mJson;
        }

        public String getP4PSsoId()
        {
            return this.p4pSsoId;
        }

        public String getP4PUserSsoToken() {
            return p4pUserSsoToken;
        }

        @Override
        public P4PHttp.Response processResponse(P4PHttp.Response r)
        {
            try
            {
                mJson = getResponseAsJSONObject(r);
                if (mJson != null)
                {
                    this.status = mJson.optString("status", "error");
                    // The server's key names differ from the stored model's: p4pssoId and ssoToken
                    // here, against p4pSsoId and p4pUserSsoToken in UserId's JSON.
                    this.appId = mJson.optString("appId", null);
                    this.p4pSsoId = mJson.optString("p4pssoId", null);
                    this.p4pUserSsoToken = mJson.optString("ssoToken", null);
                    // optInt defaults to 0, so a missing flag is false, and any value other than
                    // 1, for example 2, is false as well.
                    this.isNew = mJson.optInt("new", 0) == 1;
                    this.isReset = mJson.optInt("reset", 0) == 1;
                }
            }
            catch (Throwable t)
            {
                r.setProcessingError(t);
            }
            return r;
        }

        /**
         * Same case-insensitive "ok" test as the other result parsers, with the same need for a
         * parsed body.
         */
        public boolean statusOk()
        {
            return this.status.equalsIgnoreCase("ok");
        }
    }

    /**
     * Parser for the unregister-device response; it reads status and error text with the same
     * "error" defaults as the register parser.
     */
    protected static class AppIdUnregisterDeviceResult extends P4PHttp.P4PResult
    {
        private String status;
        private String errorMsg;
        private JSONObject mJson;

        @Override
        public P4PHttp.Response processResponse(P4PHttp.Response r)
        {
            try
            {
                mJson = getResponseAsJSONObject(r);
                if (mJson != null)
                {
                    this.status = mJson.optString("status", "error");
                    this.errorMsg = mJson.optString("error", "error");
                }
            }
            catch (Throwable t)
            {
                r.setProcessingError(t);
            }

            return r;
        }

        public boolean statusOk()
        {
            return this.status.equalsIgnoreCase("ok");
        }

        public String getStatus() {
            return status;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public JSONObject getJson() {
            return mJson;
        }
    }

    /**
     * Parser for the unregister-all-others response; it has the same fields and defaults as the
     * unregister-device parser.
     */
    protected static class AppIdUnregisterAllOthersResult extends P4PHttp.P4PResult
    {
        private String status;
        private String errorMsg;
        private JSONObject mJson;

        @Override
        public P4PHttp.Response processResponse(P4PHttp.Response r)
        {
            try
            {
                mJson = getResponseAsJSONObject(r);
                if (mJson != null)
                {
                    this.status = mJson.optString("status", "error");
                    this.errorMsg = mJson.optString("error", "error");
                }
            }
            catch (Throwable t)
            {
                r.setProcessingError(t);
            }

            return r;
        }

        public boolean statusOk()
        {
            return this.status.equalsIgnoreCase("ok");
        }

        public String getStatus() {
            return status;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public JSONObject getJson() {
            return mJson;
        }
    }

    /**
     * Queues one request that finds the udid and asks the app-id GET endpoint for this device's
     * app id and SSO pair. It stores the server's clock value and turns an ok answer into a new
     * identity through setUserId. An HTTP failure reschedules the same Runnable after 120 seconds.
     * Any Throwable ends the attempt quietly, with no retry.
     */
    public void performAppIdGet()
    {
        Runnable getRunnable = new Runnable()
        {
            // For a first identity it builds a fresh UserId from the udid argument. Otherwise it
            // copies the current identity with the app id and SSO pair from the result, keeping
            // the existing udid. Both paths record the identity current at that moment as prev.
            private void setUserIdFromResult(String udid, AppIdGetResult r)
            {
                UserId prevUserId = getUserId();
                UserId userId = prevUserId == null
                                    ? new UserId(udid, r.getAppId(), r.getP4PSsoId(), r.getP4PUserSsoToken())
                                    : prevUserId.withNewAppId(r.getAppId())
                                                .withNewP4pSsoId(r.getP4PSsoId(), r.getP4PUserSsoToken());
                setUserId( userId);

            }

            @Override
            public void run()
            {
                try
                {
                    // The legacy udid is looked up only when there is no identity yet, so it is
                    // sent only until one has been established.
                    UserId prevUserId = getUserId();
                    String oldUdid = null;
                    String udid = null;

                    if (prevUserId == null)
                    {
                        oldUdid = getOldUdid();
                    }

                    // An existing identity's udid is preferred over a newly computed one. When
                    // neither is available, the loop polls every 500 ms until a udid appears or
                    // mUdidFailed is set.
                    udid = getUserId() == null  ? getUdid() : getUserId().udid;
                    while (udid == null && ! mUdidFailed)
                    {
                        try { Thread.sleep(500); } catch (Throwable t) {}
                        udid = getUserId() == null ? getUdid() : getUserId().udid;
                    }

                    FF.assertNotNull( udid);

                    String appIdGetUrl = App.get().getState().getP4PAppData().appIdGetUrl();
                    FF.assertNotNull(appIdGetUrl);
                    String p4pSsoId = getUserId() == null ? null : getUserId().p4pSsoId;
                    // push_enabled is 1 only when a push policy exists and reports pushes enabled
                    // at app level; otherwise it is 0.
                    int pushesOnAppLevelEnabled = App.get().getPushMessagesPolicy() == null || (!App.get().getPushMessagesPolicy().pushesEnabledOnAppLevel()) ? 0 : 1;

                    Uri.Builder builder = Uri.parse(appIdGetUrl).buildUpon()
                                    .appendQueryParameter("udid", udid);
                    // p4pssoId is sent only when the current identity has one; old_udid is sent
                    // only when oldUdid was looked up and is non-null.
                    if (p4pSsoId != null)
                        builder.appendQueryParameter("p4pssoId", p4pSsoId);
                    if (oldUdid != null)
                        builder.appendQueryParameter(PARAM_OLD_UDID, oldUdid);
                    builder.appendQueryParameter("push_enabled", Integer.toString(pushesOnAppLevelEnabled));
                    Uri uri = builder.build();

                    AppIdGetResult result = new AppIdGetResult();

                    // execSync blocks the executor thread until result has processed the response.
                    App.get().p4pHttp().p4pGET(uri)
                            .processResponseWith(result)
                            .execSync();

                    if (!result.httpOk())
                    {
                        // http request has not succeeded, so we re-schedule a repeated attempt, until
                        // we finally succeed
                        App.get().getP4PSerialExecutor().schedule( this, 2 * 60, TimeUnit.SECONDS);
                    }
                    else
                    {
                        // currentDate is handled before the status check, and a missing or empty
                        // value skips it. The text is parsed as yyyy-MM-dd HH:mm:ss in the
                        // Europe/Berlin zone and stored as epoch milliseconds under
                        // currServerTime. A ParseException ends the run before the identity is
                        // touched.
                        String currDate = result.mJson.optString("currentDate");
                        if( ! currDate.isEmpty()) {
                            SimpleDateFormat gmtFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            gmtFmt.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));

                            Date serverDate = gmtFmt.parse(currDate);
                            long timeDiff = serverDate.getTime();
                            App.get().getDefaultPreferences().edit().putLong("currServerTime", timeDiff).commit();
                        }


                        // A non-ok status leaves the identity unchanged and is not retried.
                        if (!result.statusOk())
                            return;

                        // The reset flag is checked before the new flag, so when both are set the
                        // reset path runs.
                        if (result.isReset())
                        {
                            setUserIdFromResult( udid, result);

                            String resetFlagUrl = App.get().getState().getP4PAppData().appIdSetResetFlagUrl();
                            FF.assertNotNull(resetFlagUrl);
                            // The reset-flag call is sent without a result parser and is not
                            // retried when it fails.
                            App.get().p4pHttp().p4pGET(resetFlagUrl)
                                    .execSync();
                        }
                        else if (result.isNew())
                        {
                            setUserIdFromResult( udid, result);
                        }
                        else
                        {
                            // The reset branch and every branch of this chain apply the result the
                            // same way; setUserId then posts evUserIdrefreshed when nothing
                            // changed, or saves and posts a change event.
                            if (getUserId() == null)
                                setUserIdFromResult( udid, result);
                            else
                            {
                                String newAppId2 = result.appId;
                                if (!Objects.equals(newAppId2, getUserId().appId))
                                    setUserIdFromResult( udid, result);
                                else
                                {
                                    setUserIdFromResult( udid, result);
                                }
                            }

                        }
                    }
                }
                catch (Throwable t) {}
            }
        };

        // Only queued here; the request runs later on the executor.
        App.get().getP4PSerialExecutor().execute(getRunnable);
    }

    /**
     * Queues a request that registers appId for this device's udid. On an ok status the current
     * identity takes that appId through setUserId. evAppIdRegisterDevice carries the status
     * whether it is ok or not, while an HTTP failure retries after 120 seconds without posting.
     */
    public void performRegisterDevice(final String appId)
    {
        Runnable registerRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    App.logf(TAG, "performing register device for " + appId);
                    String appIdRegisterDeviceUrl = App.get().getState().getP4PAppData().appIdRegisterDeviceUrl();

                    // Same udid choice and 500 ms polling as in performAppIdGet.
                    String udid = getUserId() == null ? getUdid() : getUserId().udid;
                    while (udid == null && ! mUdidFailed)
                    {
                        try { Thread.sleep(500); } catch (Throwable t) {}
                        udid = getUserId() == null ? getUdid() : getUserId().udid;
                    }

                    FF.assertNotNull( udid);

                    Uri uri = Uri.parse(appIdRegisterDeviceUrl).buildUpon()
                                    .appendQueryParameter("udid", udid)
                                    .appendQueryParameter("appid", appId)
                                    .build();

                    AppIdRegisterDeviceResult result = new AppIdRegisterDeviceResult();

                    App.get().p4pHttp().p4pGET(uri)
                            .processResponseWith(result)
                            .execSync();

                    if (!result.httpOk())
                    {
                        // http request has not succeeded,
                        // so we re-schedule a repeated attempt, until we finally succeed
                        App.get().getP4PSerialExecutor().schedule(this, 2 * 60, TimeUnit.SECONDS);
                    }
                    else
                    {
                        boolean statusOk = result.statusOk();

                        // A non-ok status is logged with the server's error text (default
                        // "error"), and the identity is left as it is.
                        if (!statusOk)
                        {
                            App.logf(TAG, "performRegisterDevice failed! Error message: " + result.getErrorMsg());
                        }
                        else
                        {
                            App.logf(TAG, "performRegisterDevice successful for " + appId);
                            updateUserIdWithAppId(udid);
                        }

                        EV.post("evAppIdRegisterDevice", statusOk);
                    }
                }
                catch (Throwable t) {}
            }

            // An existing identity keeps its udid and SSO fields and only takes the new appId; a
            // first identity starts with both SSO fields null.
            private void updateUserIdWithAppId(String udid)
            {
                UserIdPolicy.UserId prevUserId = getUserId();
                UserId userId = prevUserId == null
                                    ? new UserId(udid, appId, null, null)
                                    : prevUserId.withNewAppId(appId);
                setUserId( userId);
            }
        };

        App.get().getP4PSerialExecutor().execute(registerRunnable);
    }

    /**
     * Sends the udid and appId of the UserId passed in, which may differ from the current
     * identity. On an ok status the current identity loses its app id, and a new app-id GET is
     * queued before evAppIdUnregisterDevice is posted. A non-ok status is logged and returns
     * without posting.
     */
    public void performUnregisterDevice(final UserId userId)
    {
        Runnable unregisterRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    App.logf(TAG, "performing unregister device for " + userId.appId);

                    String appIdUnregisterDeviceUrl = App.get().getState().getP4PAppData().appIdUnregisterDeviceUrl();

                    String udid = userId.udid;
                    String appId = userId.appId;

                    Uri uri = Uri.parse(appIdUnregisterDeviceUrl).buildUpon()
                                    .appendQueryParameter("udid", udid)
                                    .appendQueryParameter("appid", appId)
                                    .build();

                    AppIdUnregisterDeviceResult result = new AppIdUnregisterDeviceResult();

                    App.get().p4pHttp().p4pGET(uri)
                            .processResponseWith(result)
                            .execSync();

                    if (!result.httpOk())
                    {
                        // http request has not succeeded, so we re-schedule a repeated attempt, until
                        // we finally succeed
                        App.get().getP4PSerialExecutor().schedule( this, 2 * 60, TimeUnit.SECONDS);
                    }
                    else
                    {
                        boolean statusOk = result.statusOk();
                        if(!statusOk)
                        {
                            App.logf(TAG, "performUnregisterDevice failed! Error message: " + result.getErrorMsg() );
                            return;
                        }

                        // This assignment goes straight to the field rather than through
                        // setUserId, so no event is posted and nothing is saved. The new object's
                        // prev is the identity being replaced, and the following app-id GET's
                        // setUserId compares its result against this cleared state.
                        mCurrUserId = mCurrUserId.withNewAppId(null);
                        App.logf(TAG, "performUnregisterDevice successful for " + userId.appId);
                        // The GET is only queued here, so the event below is posted before any new
                        // app id has arrived.
                        App.get().getUserIdPolicy().performAppIdGet();// need to get new appId

                        EV.post("evAppIdUnregisterDevice", statusOk);
                    }
                }
                catch (Throwable t) {}
            }
        };

        App.get().getP4PSerialExecutor().execute(unregisterRunnable);
    }

    /**
     * Calls the reset URL with the given identity's udid and appId. The local identity is not
     * changed, and an HTTP failure retries after 120 seconds.
     */
    public void performUnregisterAllOthers(final UserId userId)
    {
        Runnable unregisterAllRunnable = new Runnable()
        {
            @Override
            public void run() {
                try {
                    App.logf(TAG, "performing unregister all others devices");

                    String appIdResetUrl = App.get().getState().getP4PAppData().appIdResetUrl();

                    String udid = userId.udid;
                    String appId = userId.appId;

                    Uri uri = Uri.parse(appIdResetUrl).buildUpon()
                            .appendQueryParameter("udid", udid)
                            .appendQueryParameter("appid", appId)
                            .build();

                    AppIdUnregisterAllOthersResult result = new AppIdUnregisterAllOthersResult();

                    App.get().p4pHttp().p4pGET(uri)
                            .processResponseWith(result)
                            .execSync();

                    if (!result.httpOk()) {
                        // http request has not succeeded, so we re-schedule a repeated attempt, until
                        // we finally succeed
                        App.get().getP4PSerialExecutor().schedule(this, 2 * 60, TimeUnit.SECONDS);
                    } else {
                        // The ok and non-ok cases differ only in the log line;
                        // evAppIdUnregisterAllOthers carries the status either way.
                        boolean statusOk = result.statusOk();
                        if (!statusOk) {
                            App.logf(TAG, "performUnregisterAllOthers failed! Error message: " + result.getErrorMsg());
                        } else {
                            App.logf(TAG, "performUnregisterAllOthers successful");
                        }

                        EV.post("evAppIdUnregisterAllOthers", statusOk);
                    }
                }
                catch (Throwable t) {}
            }
        };

        App.get().getP4PSerialExecutor().execute(unregisterAllRunnable);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // UI event handler
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean uiEvent(String id, Object obj)
    {
        // Dispatches by event id. Purchases-restored is forwarded with an unchecked cast, app-init
        // sends an app-id GET only when the app data did not come from cache, and pay-lib init
        // does nothing here. True is returned for every id.
        if (id.equals("evPayLibPurchasesRestored"))
        {
            onPayLibPurchasesRestored((List<PurchaseTag>)obj);
        }
        else if (id.equals("evAppInitDone"))
        {
            // The app-init payload must be an AppState; when its app data was loaded from cache,
            // no request is sent at this point.
            AppState st = (AppState) obj;
            if (st.getP4PAppData().isLoadedFromCache())
            {
            }
            else
                performAppIdGet();
        }
        else if ( id.equals("evPayLibInitDone") )
        {
        }
        return true;
    }
}
