/*
 * Checks a print code against a server endpoint whose URL comes from the app parameters. It merges
 * the returned subscription items into mAbos and grants access to issues whose parent group's
 * external abo id matches an item's group id. Once mAbos holds items, later rejections or failures
 * still return VALID and store a user message in mLastCheckErrorMessage, so earlier entitlements
 * are kept. Items are persisted as a count followed by each item's serialize2 output, and the
 * check interval is 28 days.
 */
package com.obnomex.app.model;

import android.net.Uri;
import android.util.Log;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.model.Issue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class FAZPrintCodeExternalAbo extends FAZBaseExternalAbo {

    /**
     * Because the constant is false, logging stays off whatever App.DBG is.
     */
    private static final boolean DBG = false && App.DBG;
    /**
     * The key under which the endpoint URL is read from the app parameters.
     */
    private static final String kFAZPrintCodeAboUrl = "HavarieCodeURL";

    private String mPrintCode;
    /**
     * Holds only the items from the latest successful check, while mAbos accumulates items across
     * checks.
     */
    protected volatile List<FAZExternalAbo.FAZExternalAboItem> mNewAbos;

    /**
     * Leaves mPrintCode null, so performCheck contacts the server only when isNew() is true.
     */
    public FAZPrintCodeExternalAbo() {
        super(450, false);
    }

    public FAZPrintCodeExternalAbo(final String printCode) {
        super(450, true);
        this.mPrintCode = printCode;
    }

    /**
     * Returns null if any link in the app state chain is missing; optString yields an empty string
     * when the key is absent.
     */
    private String getUrl() {
        if (App.get() != null && App.get().getState() != null && App.get().getState().getP4PAppData() != null && App.get().getState().getP4PAppData().getParameters() != null) {
            return App.get().getState().getP4PAppData().getParameters().optString(kFAZPrintCodeAboUrl);
        }
        return null;
    }

    /**
     * Later successful checks add to this same list object instead of replacing it.
     */
    public void setAbos(List<FAZExternalAbo.FAZExternalAboItem> abos) {
        this.mAbos = abos;
    }

    public List<FAZExternalAbo.FAZExternalAboItem> getNewAbos() {
        return this.mNewAbos;
    }

    private void log(final String msg) {
        if (DBG) {
            Log.d(getClass().getSimpleName(), msg);
        }
    }

    @Override
    protected String getExternalAboUid() {
        return null;
    }

    @Override
    protected EXT_ABO_STATUS performCheck() {
        log("performCheck | isNew: " + isNew());

        // Without a new instance or a stored code, no request is made and the subscription counts
        // as VALID.
        if (isNew() || mPrintCode != null) {
            final Uri uri = Uri.parse(getUrl()).buildUpon().appendQueryParameter("applicationId", "com.obnomex.faz").appendQueryParameter("code", mPrintCode).build();
            log("performCheck | url: " + uri);

            // execSync waits for the response before the method continues, and the status code is
            // recorded before any parsing.
            final P4PHttp.Response response = App.get().p4pHttp().p4pGET(uri).execSync();
            mHttpStatus = response.code();

            log("performCheck | response code: " + mHttpStatus);
            log("performCheck | response content: " + response.getContentStr());

            if (response.commOk()) {

                try {
                    final String content = response.getContentStr();
                    final JSONArray jsonArray = new JSONArray(content);
                    // Only the first array element is read; an empty array falls through to the
                    // no-result handling below.
                    if (jsonArray.length() > 0) {
                        final JSONObject jsonObject = jsonArray.getJSONObject(0);
                        mResponseError = jsonObject.optString("error", null);
                        mRequestStatus = jsonObject.optInt("httpResponseCode", -1);
                        // getString throws if "status" is missing, which lands in the catch block.
                        final String status = jsonObject.getString("status");
                        log("performCheck | statusString: " + status);

                        if (status.equalsIgnoreCase("ok")) {
                            // Aktivierungsdaten extrahieren
                            List<FAZExternalAbo.FAZExternalAboItem> aboItems = new ArrayList<FAZExternalAbo.FAZExternalAboItem>();
                            JSONArray jsonArrayAbos = jsonObject.optJSONArray("abos");
                            if (jsonArrayAbos != null) {
                                for (int i = 0; i < jsonArrayAbos.length(); i++) {
                                    JSONObject jsonObjectTmp = jsonArrayAbos.optJSONObject(i);
                                    FAZExternalAbo.FAZExternalAboItem aboItem = null;
                                    // A malformed item is skipped silently, so one bad entry does
                                    // not void the others.
                                    try {
                                        if (jsonObjectTmp != null) {
                                            aboItem = new FAZExternalAbo.FAZExternalAboItem(jsonObjectTmp);
                                            log("performCheck | add aboItem: " + aboItem);
                                            aboItems.add(aboItem);
                                        }
                                    } catch (Throwable t) {

                                    }
                                }
                            }

                            mNewAbos = aboItems;
                            // Merging relies on the items' equals. For example, stored [A] plus
                            // response [A, B] gives mAbos [A, B], while mNewAbos is [A, B].
                            if (this.mAbos == null) {
                                this.mAbos = aboItems;
                            } else {
                                for (FAZExternalAbo.FAZExternalAboItem aboItemToCheck : aboItems) {
                                    if(!this.mAbos.contains(aboItemToCheck)) {
                                        this.mAbos.add(aboItemToCheck);
                                    }
                                }
                            }

                            log("performCheck | login VALID");
                            return EXT_ABO_STATUS.VALID;
                        }
                    }
                } catch (Throwable t) {
                    // A parse failure keeps an existing subscription VALID with the no-connection
                    // message; without stored items it reports FAILED_TO_CHECK.
                    if (this.mAbos != null) {
                        mLastCheckErrorMessage = "Zurzeit ist keine Verbindung zur Datenbank möglich. Bitte versuchen Sie es später erneut.";
                        return EXT_ABO_STATUS.VALID;
                    } else {
                        log("performCheck | check error: " + t);
                        return EXT_ABO_STATUS.FAILED_TO_CHECK;
                    }
                }

                // Reached when the status is not "ok" or the array is empty; stored items keep the
                // subscription VALID with the no-issue-for-this-code message.
                if (this.mAbos != null) {
                    mLastCheckErrorMessage = "Für diesen Code existiert keine Ausgabe.";
                    return EXT_ABO_STATUS.VALID;
                } else {
                    log("performCheck | login INVALID");
                    return EXT_ABO_STATUS.INVALID;
                }
            } else {
                // A 4xx response is treated as a rejected code, and any other failed response as a
                // connection problem.
                if (response.code() >= 400 && response.code() < 500) {
                    if (this.mAbos != null) {
                        mLastCheckErrorMessage = "Für diesen Code existiert keine Ausgabe.";
                        return EXT_ABO_STATUS.VALID;
                    } else {
                        log("performCheck | INVALID");
                        return EXT_ABO_STATUS.INVALID;
                    }
                } else {
                    if (this.mAbos != null) {
                        mLastCheckErrorMessage = "Zurzeit ist keine Verbindung zur Datenbank möglich. Bitte versuchen Sie es später erneut.";
                        return EXT_ABO_STATUS.VALID;
                    } else {
                        log("performCheck | FAILED_TO_CHECK");
                        return EXT_ABO_STATUS.FAILED_TO_CHECK;
                    }
                }

            }
        } else {
            return EXT_ABO_STATUS.VALID;
        }
    }

    @Override
    public boolean hasDocAccess(Issue issue) {
        if (issue != null && issue.getGroup() != null) {
            final String externalAboId = issue.getGroup().getParentGroupOrSelf().getProperties().getExternalAboId();
            try {
                if (this.mAbos != null) {
                    // parseInt throws on a null or non-numeric id; the catch turns that into no
                    // access.
                    int aboId = Integer.parseInt(externalAboId);
                    for (FAZExternalAbo.FAZExternalAboItem aboItem : this.mAbos) {
                        if (aboItem.getGroupId() == aboId) {
                            return true;
                        }
                    }
                }

            } catch (Throwable t) {

            }
        }
        return false;
    }

    @Override
    protected boolean serialize(DataOutput out) throws IOException {
        // A null list is written as count 0, so deserialize restores it as an empty list.
        final int groupIds = (mAbos == null) ? 0 : mAbos.size();
        out.writeInt(groupIds);
        for (int i = 0; i < groupIds; i++) {
            mAbos.get(i).serialize2(out);
        }
        return true;
    }

    @Override
    protected boolean deserialize(DataInput in) throws IOException {
        // Always replaces mAbos with a new list, even for count 0, so a restored instance takes
        // the "items exist" branches of performCheck.
        final int size = in.readInt();
        List<FAZExternalAbo.FAZExternalAboItem> items = new ArrayList<FAZExternalAbo.FAZExternalAboItem>();
        for (int i = 0; i < size; i++) {
            items.add(new FAZExternalAbo.FAZExternalAboItem(in));
        }
        this.mAbos = items;
        return false;
    }

    @Override
    public String[] getDocAccessProducts(Issue issue) {
        return new String[0];
    }

    @Override
    protected Date getExpireDate() {
        return null;
    }

    @Override
    public long getCheckIntervalMillis() {
        // 28 days is 2,419,200,000 milliseconds.
        return TimeUnit.DAYS.toMillis(28);
    }
}
