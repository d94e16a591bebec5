/*
 * Keeps the device's push token registered with the app's push server and mirrors the server-side
 * on/off push state in the default shared preferences. registerWithToken saves the token and sends
 * a register request. If the server address is not yet known or the request fails, it keeps the
 * token as pending. On evAppInitDone, uiEvent retries that pending token and then fetches the
 * current state. setPushesEnabledOnAppLevel and updatePushesEnabledOnAppLevel send GET requests
 * whose asynchronous responses write the state to preferences and post result events, while
 * incoming pushes become notifications through the app's NotificationsPolicy.
 */
package com.obnomex.p4p.policies.push;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.policies.notifications.NotificationOutput;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class BasePushMessagesPolicy implements EvReceiver {
    public static final String TAG = "P4PLib2";
    public static final String PREF_PUSH_TOKEN_KEY = "pushToken";
    public static final String PREF_PUSH_STATE = "pushState";
    public static final String EXTRA_PUSH_MSG = "extraPushMessage",
            EXTRA_PUSH_CHANNEL_NAME = "extraPushMessage";

    /**
     * A requested state the server has not yet confirmed; while non-null it overrides the stored
     * preference in pushesEnabledOnAppLevel.
     */
    private Boolean newPushState = null;
    /**
     * A token still to be sent to the server; uiEvent retries it when evAppInitDone arrives.
     */
    private String registerTokenPending = null;

    public BasePushMessagesPolicy() {
        super();
        // Registering in the constructor means the policy receives evAppInitDone from creation
        // onward, and that event drives the pending-token retry.
        EV.register("evAppInitDone", this);
    }

    protected SharedPreferences.Editor editPrefs() {
        return App.get().getDefaultPreferences().edit();
    }

    protected SharedPreferences getPrefs() {
        return App.get().getDefaultPreferences();
    }

    public String getToken() {
        return getPrefs().getString(PREF_PUSH_TOKEN_KEY, null);
    }

    /**
     * The sound picks the output: a null sound uses the silent output, and otherwise the single
     * output, whose cached sound is updated to pushSound. The tap intent carries title, message
     * and action so that NotificationsPolicy.processIntent can recognise it later. The method
     * always returns true.
     */
    protected boolean onPushMessageReceived(String pushTitle, String pushMsg, Uri pushSound, String pushAction, Map<String, String> data) {

        Intent notificationTouchedIntent = App.get().getNotificationsPolicy().createAppLaunchIntent(pushTitle, pushMsg, pushAction);
        if (pushSound == null) {
            NotificationOutput mainSilentNotificationOutput = App.get().getNotificationsPolicy().getMainSilentNotificationOutput();
            mainSilentNotificationOutput.newNotification(notificationTouchedIntent, data)
                    .setTitle(pushTitle)
                    .setBodyText(pushMsg)
                    .setSound(pushSound)
                    .setData(data)
                    .buildAndNotify();
        } else {
            NotificationOutput mainSingleNotificationOutput = App.get().getNotificationsPolicy().getMainSingleNotificationOutput(pushSound);
            mainSingleNotificationOutput.newNotification(notificationTouchedIntent, data)
                    .setTitle(pushTitle)
                    .setBodyText(pushMsg)
                    .setSound(pushSound)
                    .setData(data)
                    .buildAndNotify();
        }
        return true;
    }

    public boolean pushesEnabledOnAppLevel() {
        SharedPreferences prefs = getPrefs();
        String token = prefs.getString(PREF_PUSH_TOKEN_KEY, null);

        // Example: with token "abc", newPushState false and stored state true, pushState is false
        // and so is the result. Once the server confirms, newPushState becomes null and the stored
        // value applies again. With no stored value, the default is true.
        boolean pushState = newPushState != null ? newPushState : prefs.getBoolean(PREF_PUSH_STATE, true);

        boolean ret = token != null && token.length() > 0 && pushState;
        App.logf(TAG, "pushesEnabledOnAppLevel: " + ret);
        return ret;
    }

    public boolean registerWithToken(final String token) {
        try {
            // Without app state, app data or a push server URL the request cannot be built, so the
            // token is kept pending and false is returned without saving the token to preferences.
            if (App.get().getState() == null ||
                    App.get().getState().getP4PAppData() == null ||
                    App.get().getState().getP4PAppData().pushServerUrl() == null) {
                registerTokenPending = token;
                return false;
            }
            // The token is stored before the request, so getToken and pushesEnabledOnAppLevel see
            // it even if registration later fails.
            editPrefs().putString(PREF_PUSH_TOKEN_KEY, token).commit();
            String cmd = "?opcode=register" +
                    "&token=" + URLEncoder.encode(token, "utf-8") +
                    "&appid=" + App.get().getAppConsts().APPLICATION_ID() +
                    "&newsstand=0";
            // The response is handled asynchronously. Only an errorCode of OK, in any letter case,
            // clears the pending token; a failed request, another code or unparsable JSON sets it
            // back to the token.
            App.get().p4pHttp().p4pGET(App.get().getState().getP4PAppData().pushServerUrl() + cmd).processResponseWith(new P4PHttp.StringResponseProcessor() {
                @Override
                public P4PHttp.Response processResponse(P4PHttp.Response jRet) {
                    jRet = super.processResponse(jRet);
                    if (jRet.success()) {
                        try {
                            JSONObject jobj = new JSONObject(jRet.getContentStr());
                            if (jobj.optString("errorCode").equalsIgnoreCase("OK")) {
                                registerTokenPending = null;
                            } else {
                                registerTokenPending = token;
                            }
                        } catch (Throwable t) {
                            registerTokenPending = token;
                        }
                    } else {
                        registerTokenPending = token;
                    }
                    return jRet;
                }
            }).build().execAsync();
        } catch (Throwable t) {
            // Any exception while building or starting the request, such as from URL encoding,
            // keeps the token pending.
            registerTokenPending = token;
            return false;
        }
        // Reached once the request is started; the callback may later set the pending token again
        // if the server does not answer OK.
        registerTokenPending = null;
        return true;
    }


    public void setPushesEnabledOnAppLevel(final boolean enabled) {
        try {
            // Set before the request so that pushesEnabledOnAppLevel reports the new state right
            // away.
            this.newPushState = enabled;
            String cs = enabled ? "setpushstateon" : "setpushstateoff";
            String cmd = "?opcode=" + cs +
                    "&appid=" + App.get().getAppConsts().APPLICATION_ID() +
                    "&newsstand=0";
            // With no app state this chain throws, and the outer catch posts
            // evPushStateSaveFailed.
            App.get().p4pHttp().p4pGET(App.get().getState().getP4PAppData().pushServerUrl() + cmd).processResponseWith(new P4PHttp.StringResponseProcessor() {
                @Override
                public P4PHttp.Response processResponse(P4PHttp.Response jRet) {
                    jRet = super.processResponse(jRet);
                    if (jRet.success()) {
                        try {
                            JSONObject jobj = new JSONObject(jRet.getContentStr());
                            // Only an OK response persists the state, clears the override and
                            // posts evPushStateSaved with the new value; a non-OK code or bad JSON
                            // posts evPushStateSaveFailed. A failed HTTP response posts nothing
                            // and leaves newPushState in place.
                            if (jobj.optString("errorCode").equalsIgnoreCase("OK")) {
                                editPrefs().putBoolean(PREF_PUSH_STATE, enabled).commit();
                                newPushState = null;
                                EV.post("evPushStateSaved", new Boolean(enabled));
                            } else {
                                EV.post("evPushStateSaveFailed", null);
                            }
                        } catch (Throwable t) {
                            EV.post("evPushStateSaveFailed", null);
                        }
                    }
                    return jRet;
                }
            }).build().execAsync();
        } catch (Throwable t) {
            EV.post("evPushStateSaveFailed", null);
        }
    }

    @Override
    public boolean uiEvent(String ev, Object param) {
        // Other events are ignored; the method returns true for every event.
        if (ev.equals("evAppInitDone")) {
            // A null or empty pending token is not retried.
            if ((registerTokenPending != null) && (registerTokenPending.length() > 0)) {
                registerWithToken(registerTokenPending);
            }
            // Runs after the retry, so the stored state is refreshed from the server once init is
            // done.
            updatePushesEnabledOnAppLevel();
        }
        return true;
    }


    public void updatePushesEnabledOnAppLevel() {
        try {
            String cmd = "?opcode=getpushstate" +
                    "&appid=" + App.get().getAppConsts().APPLICATION_ID() +
                    "&newsstand=0";
            App.get().p4pHttp().p4pGET(App.get().getState().getP4PAppData().pushServerUrl() + cmd).processResponseWith(new P4PHttp.StringResponseProcessor() {
                @Override
                public P4PHttp.Response processResponse(P4PHttp.Response jRet) {
                    jRet = super.processResponse(jRet);
                    if (jRet.success()) {
                        try {
                            JSONObject jobj = new JSONObject(jRet.getContentStr());
                            if (jobj.optString("errorCode").equalsIgnoreCase("OK")) {
                                // A missing state field defaults to "true", and any other value
                                // than "true", ignoring case, counts as disabled. newPushState is
                                // left untouched, so an unconfirmed change still overrides this
                                // stored value.
                                boolean enabled = jobj.optString("state", "true").equalsIgnoreCase("true");
                                editPrefs().putBoolean(PREF_PUSH_STATE, enabled).commit();
                                EV.post("evPushStateUpdated", enabled);
                            }
                        } catch (Throwable t) {
                        }
                    }
                    return jRet;
                }
            }).build().execAsync();
        } catch (Throwable t) {
        }
    }
}
