/*
 * Keeps a local store of in-app messages in step with a server. downloadNewMessages posts the app
 * and device ids to one URL and merges the returned messages into storage, starting downloads of
 * HTML bodies to disk. confirmMessage and syncConfirmedMessages post message ids to a second URL,
 * and the confirm response marks each message confirmed and synced and saves the store. Every
 * network call runs asynchronously and reports through EV events, not return values. Public
 * operations do nothing, or return empty lists, unless mEnabled is set, which the constructor
 * does.
 */
package com.obnomex.p4p.inappmsg;

import android.net.Uri;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PConsts;
import com.obnomex.p4p.core.P4PHttp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InappMessageModel {

    public final static String MODEL_FILENAME = "imm";
    public final static String DBG_TAG = "P4PNext.InAppMessageLib";

    /**
     * Static, so it is resolved once and shared by every instance for the life of the process.
     */
    private static File mDownloadedContentDir;
    private InappMessageStorage mMessageStorage;

    private String mGetInappMsgUrl;
    private String mConfirmInappMsgUrl;

    /**
     * Set to true in the constructor; nothing in this class sets it back to false.
     */
    private boolean mEnabled = false;

    /**
     * Storage must exist before syncConfirmedMessages runs, because that call immediately re-posts
     * a confirmation for each stored confirmed message.
     */
    public InappMessageModel(String getInappMsgUrl, String confirmInappMsgUrl, int maxMessages) {
        mMessageStorage = new InappMessageStorage(maxMessages);
        mGetInappMsgUrl = getInappMsgUrl;
        mConfirmInappMsgUrl = confirmInappMsgUrl;
        mEnabled = true;
        syncConfirmedMessages();
    }

    /**
     * Static accessor that the inner response processors use to reach the outer instance's
     * storage.
     */
    static InappMessageStorage getMessageStorage(InappMessageModel mdl) {
        return mdl.mMessageStorage;
    }

    /**
     * Each call asks for a client authorized with the in-app message credentials.
     */
    static OkHttpClient getHttpClient() {
        return App.get().p4pHttp().getAuthorizedHttpClient(
                P4PConsts.get.INAPP_MSG_HTTP_USER,
                P4PConsts.get.INAPP_MSG_HTTP_PASS
        );
    }

    /**
     * The first call fixes the directory, and creates it if it is absent; the result of mkdirs is
     * not checked.
     */
    public static File getDownloadedMsgContentDir() {
        if (mDownloadedContentDir == null) {
            mDownloadedContentDir = App.get().getStoragePolicy().getInappMsgContentDir();
            if (!mDownloadedContentDir.isDirectory()) {
                mDownloadedContentDir.mkdirs();
            }
        }
        return mDownloadedContentDir;
    }

    public void confirmMessage(InappMessage message) {
        confirmMessage(message, false);
    }

    /**
     * The resend flag is stored on the message before the request. The message only becomes
     * confirmed locally once the server answers with parseable JSON.
     */
    public void confirmMessage(InappMessage message, boolean resend) {
        if (!mEnabled) {
            return;
        }
        String udid = App.get().getUserIdPolicy().getUserId().udid;
        String appId = App.get().getAppConsts().APPLICATION_ID();
        message.setResend(resend);

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("applicationId", appId);
        data.put("udid", udid);
        data.put("msgId", message.getId() + "");

        // The shared standard parameters are added to the same map after the ids.
        App.get().p4pInstanceParams().setupP4PHttpStdParams(data);
        App.get().p4pHttp().POST(mConfirmInappMsgUrl, getHttpClient())
                .postParams(data)
                .processResponseWith(new ConfirmResponseProcessor(message))
                .build().execAsync();
    }

    public void downloadNewMessages() {

        if (!mEnabled) {
            return;
        }
        String udid = App.get().getUserIdPolicy().getUserId().udid;
        String appId = App.get().getAppConsts().APPLICATION_ID();

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("applicationId", appId);
        data.put("udid", udid);

        App.get().p4pInstanceParams().setupP4PHttpStdParams(data);
        App.get().p4pHttp().POST(mGetInappMsgUrl, getHttpClient())
                .postParams(data)
                .processResponseWith(new MessagesResponseProcessor())
                .build().execAsync();
    }

    public List<InappMessage> getAllMessages() {
        if (!mEnabled) {
            return new ArrayList<InappMessage>(1);
        }
        // Every read posts one confirm request per stored confirmed message before returning the
        // list.
        syncConfirmedMessages();
        return mMessageStorage.getAll();
    }

    /**
     * returns a list of not yet confirmed messages (actual content of messagebox)
     */
    public List<InappMessage> getPendingMessages() {
        if (!mEnabled) {
            return new ArrayList<InappMessage>(1);
        }

        // Unlike getAllMessages, this does not trigger a sync.
        return mMessageStorage.getPending();
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void processCoupon(InappMessage msg) {
        // Runs off the caller's thread. The task confirms the message whether it succeeds or
        // fails.
        new InappMessageCouponTask().executeOnExecutor(App.get().getGeneralExecutor(), msg);
    }


    public void syncConfirmedMessages() {
        if (!mEnabled) {
            return;
        }
        String udid = App.get().getUserIdPolicy().getUserId().udid;
        String appId = App.get().getAppConsts().APPLICATION_ID();

        List<InappMessage> messages = mMessageStorage.getConfirmed();

        for (InappMessage message : messages) {
            // A fresh map is built per message because each queued request keeps its own
            // parameters.
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("applicationId", appId);
            data.put("udid", udid);
            data.put("msgId", message.getId() + "");

            App.get().p4pInstanceParams().setupP4PHttpStdParams(data);

            App.get().p4pHttp().POST(mConfirmInappMsgUrl, getHttpClient())
                    .postParams(data)
                    .processResponseWith(new ConfirmResponseProcessor(message))
                    .build().execAsync();
        }
    }

    //responseprocessors
    private class ConfirmResponseProcessor extends P4PHttp.StringResponseProcessor {
        private InappMessage message;

        public ConfirmResponseProcessor(InappMessage message) {
            this.message = message;
        }

        @Override
        public P4PHttp.Response processResponse(P4PHttp.Response response) {
            response = super.processResponse(response);
            // An empty or missing body leaves the message untouched and the response unchanged.
            if (response != null && response.getContentStr() != null && response.getContentStr().length() > 0) {
                try {
                    JSONArray jar = new JSONArray(response.getContentStr());

                    // The body is expected to be an array whose first element holds the status
                    // object.
                    JSONObject jobj = jar.getJSONObject(0);
                    // The message is marked confirmed and synced, added if needed and saved before
                    // the status is checked. So a server-side error still leaves it confirmed
                    // locally and only attaches the error text to the response.
                    message.setConfirmed(true);
                    message.setSync(true);

                    if (!getMessageStorage(InappMessageModel.this).contains(message)) {
                        getMessageStorage(InappMessageModel.this).add(message);
                    }

                    getMessageStorage(InappMessageModel.this).save();


                    if (jobj.getString("status").equalsIgnoreCase("ok")) {
                        EV.post("evInappMessagesConfirmed", message);
                    } else {
                        String error = jobj.getString("error");
                        response.setProcessingError(new Exception(error));
                    }
                } catch (JSONException e) {
                }
            }
            // A malformed body or a missing key is caught as a JSONException and the response is
            // returned without a processing error.
            return response;
        }
    }

    private class MessagesResponseProcessor extends P4PHttp.StringResponseProcessor {
        @Override
        public P4PHttp.Response processResponse(P4PHttp.Response response) {
            response = super.processResponse(response);
            if (response != null && response.getContentStr() != null && response.getContentStr().length() > 0) {
                try {
                    JSONArray jar = new JSONArray(response.getContentStr());
                    final JSONObject jobj = jar.getJSONObject(0);


                    // Expected shape: [{"status":"ok","messages":[...]}]; any other status carries
                    // an "error" string instead.
                    if (jobj.getString("status").equalsIgnoreCase("ok")) {
                        JSONArray messagearr = jobj.getJSONArray("messages");
                        List<InappMessage> messages = new ArrayList<InappMessage>();
                        //check if we have already this message, update its text or create new
                        for (int i = 0; i < messagearr.length(); i++) {
                            JSONObject obj = messagearr.getJSONObject(i);
                            InappMessage msg = new InappMessage(obj);
                            messages.add(msg);
                        }

                        // Messages already in storage are updated, new ones are added, and storage
                        // is saved once after the whole batch.
                        for (InappMessage message : messages) {
                            if (getMessageStorage(InappMessageModel.this).contains(message)) {
                                //update!
                                getMessageStorage(InappMessageModel.this).update(message);
                            } else {
                                //add new
                                getMessageStorage(InappMessageModel.this).add(message);
                            }
                        }
                        getMessageStorage(InappMessageModel.this).save();


                        for (final InappMessage msg : messages) {
                            // Only HTML messages get a body file. For these the message text is a
                            // URL, and the standard parameters are appended to it before the GET.
                            if (msg.getType().equals("HTML")) {
                                try {
                                    File dir = msg.getDownloadedHtmlMsgDir();

                                    if (!dir.isDirectory()) {
                                        dir.mkdirs();
                                    }

                                    File f = new File(dir, "index.html");
                                    // An empty index.html exists before the download starts.
                                    if (!f.exists()) {
                                        f.createNewFile();
                                    }

                                    Uri url = App.get().p4pInstanceParams().setupP4PHttpStdParams(Uri.parse(msg.getMessgeText()));

                                    App.get().p4pHttp().GET(url)
                                            .processResponseWith(new P4PHttp.DownloadFileProcessor(f) {
                                                @Override
                                                public P4PHttp.Response processResponse(P4PHttp.Response response) {
                                                    P4PHttp.Response ret = super.processResponse(response);
                                                    if (ret != null) {
                                                        if (ret.success()) {
                                                            // Posted per message, and only when that message's
                                                            // download succeeds.
                                                            EV.post("evInappMessageContentUpdated", msg);
                                                        }
                                                    }
                                                    return ret;
                                                }
                                            }).build().execAsync();
                                } catch (Throwable t) {
                                }
                            }
                        }

                        // Posted once after the downloads are started, not after they finish.
                        EV.post("evInappMessagesUpdated", InappMessageModel.this);

                    } else {
                        // With a non-ok status, storage is left unchanged and the server's error
                        // text is attached to the response.
                        String error = jobj.getString("error");
                        response.setProcessingError(new Exception(error));
                    }

                } catch (JSONException e) {
                }
            }
            return response;
        }
    }
}
