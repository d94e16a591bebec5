/*
 * Base class for an external subscription whose validity a subclass checks against an outside
 * service, with state persisted per id in an encrypted file. check calls performCheck, retrying
 * while it fails to check. On VALID it records the time, saves and tracks a login. On INVALID it
 * deletes the file, unregisters from the access policy and tracks a logout. On FAILED_TO_CHECK it
 * records the first failure time. isValid grants access for one check interval after the last
 * valid check, then for a grace period counted from the first failure. reportAboStatusToP4P is a
 * separate, synchronous HTTP status report.
 */
package com.obnomex.p4p.model;

import android.os.Build;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.access.DocAccessFilter;
import com.obnomex.util.FilesUtil;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public abstract class ExternalAbo implements DocAccessFilter {

    public static final String TAG = "ExtAbo";

    public static final boolean EXTERNAL_ABO_ACCELERATE = false;

    private static final String STATE_FILE_PREFFIX = "extabo-";

    public enum EXT_ABO_STATUS {
        VALID, INVALID, FAILED_TO_CHECK
    }

    ;

    /**
     * Non-negative id that also names the save file, as extabo- followed by the id.
     */
    private int mId;
    private boolean mIsNew;
    /**
     * Starts equal to isNew; the first trackLogin reports a new manual login and clears it, and
     * while it is still set trackAutomaticLogout reports nothing.
     */
    private boolean mTrackNewManualLoginEvent;

    protected String mLastCheckErrorMessage = null;

    protected Date mValidCheckDate = null; //last time the abo was checked and declared valid
    /**
     * Time of the first failed check, or of the first isValid call past the check window, since
     * the last valid check; null while there is none.
     */
    protected Date mFailedCheckDate = null;

    public ExternalAbo(int id, boolean isNew) {
        if (id < 0)
            throw new IllegalArgumentException("supplied id must be >= 0!");
        mId = id;
        mIsNew = isNew;
        mTrackNewManualLoginEvent = isNew;
    }

    public int getId() {
        return mId;
    }

    /**
     * subclasses should return a String that is unique for this particular subscription
     * i.e. the supplied username combined with the selected abo name etc.
     */
    protected abstract String getExternalAboUid();

    protected abstract Date getExpireDate();

    protected abstract boolean serialize(DataOutput out) throws IOException;

    protected abstract boolean deserialize(DataInput in) throws IOException;

    /**
     * Collects ids of groups whose latest doc this filter grants access to; an error while listing
     * stops collection silently, and the login is still tracked with the ids gathered so far.
     */
    protected void trackLogin() {
        JSONArray groups = new JSONArray();
        try {
            for (Group g : App.get().getState().getPdfPlaces().getGroups()) {
                if (hasDocAccess(g.getLatestDoc())) {
                    groups.put(g.getGroupId());
                }
            }
        } catch (Throwable t) {

        }
        Date validTo = getExpireDate();

        String externalAboUid = getExternalAboUid();

        App.get().p4pTracking().trackExternalAboLogin(mTrackNewManualLoginEvent, groups, validTo, externalAboUid);
        mTrackNewManualLoginEvent = false;
    }

    protected void trackManualLogout() {
        App.get().p4pTracking().trackExternalAboLogout(true);
    }

    /**
     * Skipped while no login has been tracked since this subscription was created as new.
     */
    protected void trackAutomaticLogout() {
        if (!mTrackNewManualLoginEvent)
            App.get().p4pTracking().trackExternalAboLogout(false);
    }

    /**
     * Report ABO status to P4P
     *
     * @param pdfPlaceIds
     * @param aboType
     * @param valid
     * @return
     */
    public static boolean reportAboStatusToP4P(int[] pdfPlaceIds, String aboType, boolean valid) {
        boolean ok = false;
        try {
            // Returns false without any request when app state, app data or its parameters are
            // missing, or the server URL is empty.
            if (App.get().getState() != null && App.get().getState().getP4PAppData() != null && App.get().getState().getP4PAppData().getParameters() != null) {
                String serverUrl = App.get().getState().getP4PAppData().getExternalAboServerUrl();
                if (serverUrl == null || serverUrl.length() == 0) {
                    return false;
                }

                String udid = App.get().p4pInstanceParams().getUDID();
                String appid = App.get().p4pInstanceParams().getAPPID();
                String appVersion = App.get().getAppConsts().APP_VERSION();
                String os = "Android-" + App.get().p4pInstanceParams().getOsVersion();
                if (os.length() > 16)
                    os = os.substring(0, 16);

                // Used as width, height and density, in that order, in the device suffix.
                int[] displayDimensionsAndDensity = App.get().p4pInstanceParams().getDisplaySizeDp();

                String deviceSuffix = ";" + displayDimensionsAndDensity[0] + "x" + displayDimensionsAndDensity[1] + ";" + displayDimensionsAndDensity[2];
                // The device string is kept to 32 characters: with suffix ;360x640;3 (10 chars)
                // the model gets 22. A model of 7 chars gives 17, leaving 15, so a 6-char
                // manufacturer is prefixed whole. A longer manufacturer is cut so the total is
                // exactly 32, unless 3 or fewer chars remain. A model of 22 chars or more is cut
                // to 22 with no manufacturer.
                int maxLengthForModelPlusMan = 32 - deviceSuffix.length();
                String device;
                if (Build.MODEL.length() < maxLengthForModelPlusMan) {
                    device = Build.MODEL + deviceSuffix;
                    if (32 - device.length() > Build.MANUFACTURER.length()) {
                        device = Build.MANUFACTURER + ";" + device;
                    } else if (32 - device.length() > 3) {
                        device = Build.MANUFACTURER.substring(0, 31 - device.length()) + ";" + device;
                    }
                } else {
                    device = Build.MODEL.substring(0, maxLengthForModelPlusMan) + deviceSuffix;
                }


                String lang = App.get().getLocalizationPolicy().getCurrentDeviceLangCode();
                String country = App.get().getLocalizationPolicy().getCurrentDeviceCountryCode();
                String appId = App.get().getAppConsts().APPLICATION_ID();
                Map<String, String> params = new HashMap<String, String>();

                params.put("udid", udid);
                params.put("country", country);
                params.put("language", lang);
                params.put("device", device);
                params.put("os", os);
                params.put("app", appVersion);
                params.put("application_id", appId);
                params.put("sys", App.get().p4pInstanceParams().getOsType());
                if (appid != null)
                    params.put("appid", appid);

                JSONArray idsJsonArray = new JSONArray();
                // Place ids are sent as JSON array text, for example [12,34].
                for (int i = 0; i < pdfPlaceIds.length; i++)
                    idsJsonArray.put(pdfPlaceIds[i]);
                params.put("pdf_place_id", idsJsonArray.toString());

                if (aboType != null) {
                    final int MAX_ABOTYPE_LEN = 12;
                    // The subscription type is cut to 12 characters.
                    params.put("abotype", aboType.length() > MAX_ABOTYPE_LEN ? aboType.substring(0, MAX_ABOTYPE_LEN) : aboType);
                }
                params.put("status", valid ? "1" : "0");

                //synchronous exec
                ok = App.get().p4pHttp()
                        .p4pPOST(serverUrl)
                        .postParams(params)
                        .execSync()
                        .success();

            }

        } catch (Throwable t) {
            t.printStackTrace();
            ok = false;
        }

        return ok;
    }

    /**
     * Unlike an INVALID check, this always tracks a manual logout.
     */
    public void logout() {
        remove();
        trackManualLogout();
    }

    /**
     * The result of the file delete is ignored, and unregistering happens either way.
     */
    public void remove() {
        getAboSaveFile().delete();
        App.get().getAccessPolicy().removeExternalAbo(this);
    }

    protected abstract EXT_ABO_STATUS performCheck();

    private File getAboSaveFile() {
        return new File(App.get().getStoragePolicy().getBaseDataDir(), STATE_FILE_PREFFIX + mId);
    }

    /**
     * True when never validated or after a recorded failure; otherwise true when the valid check
     * is older than the interval or lies in the future, as after the clock is set back.
     */
    public boolean needsCheck() {
        if (mValidCheckDate == null || mFailedCheckDate != null)
            return true;
        long diffMillis = currTime().getTime() - mValidCheckDate.getTime();
        return diffMillis < 0 || diffMillis > getCheckIntervalMillis();
    }

    /**
     * Return the check interval in milliseconds - if the check interval is elapsed, the user has to be checked again.
     * Default is 24 hours.
     *
     * @return
     */
    public long getCheckIntervalMillis() {
        // Computed in int arithmetic as 86,400,000, within the int range, then widened to long.
        return (24 * 60 * 60) * 1000;
    }

    /**
     * Returns the max interval that a user is still valid after a failed check
     *
     * @return
     */
    public long getMaxFailedCheckIntervalMillis() {
        // 604,800,000 ms, still within the int range of the multiplication.
        return (60 * 60 * 24 * 7) * 1000;//one week
    }

    public int getFailedToCheckMaxRetryCount() {
        return 3;
    }

    public int getFailedToCheckRetryIntervalMillis() {
        return 5000;
    }

    /**
     * Retries only on FAILED_TO_CHECK, which includes performCheck throwing; with the defaults it
     * tries 3 times and sleeps 5000 ms after each failed try, the last one included, so about 15 s
     * can pass on the calling thread.
     */
    public EXT_ABO_STATUS check() {
        // Cleared first so a message reflects only this check; subclasses may set it during
        // performCheck.
        mLastCheckErrorMessage = null;
        EXT_ABO_STATUS status = EXT_ABO_STATUS.FAILED_TO_CHECK;
        for (int i = 0; i < getFailedToCheckMaxRetryCount(); i++) {
            try {
                status = performCheck();
            } catch (Throwable t) {
            }

            if (!(status == EXT_ABO_STATUS.FAILED_TO_CHECK))
                break;

            try {
                Thread.sleep(getFailedToCheckRetryIntervalMillis());
            } catch (Throwable t) {
            }
        }

        switch (status) {
            case VALID:
                mValidCheckDate = currTime();
                mFailedCheckDate = null;
                save();
                trackLogin();
                break;
            case INVALID:
                remove();
                trackAutomaticLogout();
                break;
            case FAILED_TO_CHECK:
                // Only the first failure after a valid check is recorded, so isValid's grace
                // period counts from it; with no prior valid check nothing is saved.
                if (mValidCheckDate != null && mFailedCheckDate == null) {
                    mFailedCheckDate = currTime();
                    save();
                }

                break;
        }

        return status;
    }

    protected Date currTime() {
        return App.get().currDate();
    }

    /**
     * Return subclass message shown to the user in case check fails
     *
     * @return
     */
    public String getLastCheckErrorMsg() {
        return mLastCheckErrorMessage;
    }

    /**
     * Subclasses may return a user friendly string describing this abo
     */
    public String getAboDescription() {
        return null;
    }

    /**
     * Subclasses may return user friendly strings describing this abo
     * NOTE: any of the entries may be null in case the description for this entry is not found
     */
    public List<String> getAboMultipleDescriptions() {
        return null;
    }

    /**
     * With the defaults: valid check 30 hours ago lies outside the 24-hour window; if no failure
     * is recorded, now becomes the failure time, is saved, and true is returned, and true then
     * holds until 7 days past it. A valid or failure time in the future gives false here.
     */
    public boolean isValid() {

        if (mValidCheckDate != null) {
            long diffMillis = currTime().getTime() - mValidCheckDate.getTime();
            if (diffMillis >= 0 && diffMillis < getCheckIntervalMillis()) {
                return true;
            }

            if (mFailedCheckDate == null) {
                mFailedCheckDate = currTime();
                save();
                return true;
            }

            diffMillis = currTime().getTime() - mFailedCheckDate.getTime();

            if (diffMillis >= 0 && diffMillis < getMaxFailedCheckIntervalMillis()) {
                return true;
            }

        }

        return false;
    }


    /**
     * Writes the valid and failed times as longs, 0 for null, then the subclass's data, through a
     * stream encrypted with the app's access-model password; any error returns false, and
     * serialize's own result is ignored.
     */
    public final boolean save() {
        File saveFile = getAboSaveFile();

        try (DataOutputStream out = new DataOutputStream(FilesUtil.openCryptedFileOutputStream(saveFile, App.get().getAppConsts().ACCESS_MODEL_PASSWORD()))) {
            out.writeLong(mValidCheckDate == null ? 0 : mValidCheckDate.getTime());
            out.writeLong(mFailedCheckDate == null ? 0 : mFailedCheckDate.getTime());
            serialize(out);
            out.flush();
            return true;
        } catch (Throwable t) {
        }

        return false;

    }

    public final boolean load() {
        File saveFile = getAboSaveFile();
        // Reads in the same order as save, turning 0 back into null; a missing or unreadable file
        // returns false, and fields read before the error keep their new values.
        try (DataInputStream in = new DataInputStream(FilesUtil.openCryptedFileInputStream(saveFile, App.get().getAppConsts().ACCESS_MODEL_PASSWORD()))) {
            long validCheckMillis = in.readLong();
            if (validCheckMillis == 0)
                mValidCheckDate = null;
            else
                mValidCheckDate = new Date(validCheckMillis);

            long failedCheckMillis = in.readLong();
            if (failedCheckMillis == 0)
                mFailedCheckDate = null;
            else
                mFailedCheckDate = new Date(failedCheckMillis);

            deserialize(in);

            return true;
        } catch (Throwable t) {
        }
        return false;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public void setIsNew(boolean isNew) {
        mIsNew = isNew;
    }

    @Override
    public String toString() {
        return "";
    }
}
