/*
 * Sets up the Adjust SDK when constructed, forwards events, revenue and deep links to it, and
 * switches it on or off from a consent-dependent preference. When consent handling is active, the
 * on/off state is a boolean in the default shared preferences; otherwise the decision is delegated
 * to FAZTrackingManager. The static tag lookups read a JSON setting once, cache it in a static
 * field, and map a product and group to the token string stored under "start" or "completed". The
 * constructor has to run before any tracking call, since it calls Adjust.onCreate and registers
 * the callbacks that report activity resume and pause.
 */
package com.obnomex.app.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.BundleProduct;
import com.obnomex.p4p.model.Group;

import org.json.JSONObject;

public class AdjustTrackingManager {

    private static final boolean DBG = false;
    private static final String DBG_TAG = "AdjustTrackingManager";

    /**
     * Parsed tag table, filled lazily by getAdjustTags and kept for the life of the process once
     * parsing succeeds.
     */
    private static JSONObject adjustTags = null;

    AdjustTrackingManager(Application application) {
        AdjustConfig config = new AdjustConfig(application, "YOUR_ADJUST_APP_TOKEN", "production");

        config.setLogLevel(LogLevel.ERROR);
        config.setAppSecret(0L, 0L, 0L, 0L, 0L);

        // Adjust.onCreate has to run before trackEvent, trackRevenue or setEnabled are used; the
        // callbacks registered next keep the SDK told which activity is in the foreground.
        Adjust.onCreate(config);

        application.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }

    void trackEvent(String token) {
        AdjustEvent event = new AdjustEvent(token);
        Adjust.trackEvent(event);
    }

    /**
     * The amount is attached with its currency code, so one token can report different amounts.
     */
    void trackRevenue(String token, double revenue, String currency) {
        AdjustEvent event = new AdjustEvent(token);
        event.setRevenue(revenue, currency);
        Adjust.trackEvent(event);
    }

    /**
     * A missing preference counts as disabled, so with consent handling on, tracking stays off
     * until setTrackingDisabled has stored a value.
     */
    public boolean isTrackingDisabled() {
        if(ConsentManager.get().isConsentEnabled()) {
            SharedPreferences pref = App.get().getDefaultPreferences();
            if (!pref.contains("prefADOBETrackingOn")) {
                return true;
            } else {
                return !pref.getBoolean("prefADOBETrackingOn", false);
            }
        } else {
            return FAZTrackingManager.get().isTrackingDisabled();
        }
    }

    /**
     * Only intents carrying a data URI are forwarded; a null activity or intent is ignored.
     */
    public void onNewIntent(Activity activity, Intent intent) {
        if (intent == null || activity == null) {
            return;
        }
        Uri deeplink = intent.getData();
        if(deeplink != null) {
            Adjust.appWillOpenUrl(deeplink, activity.getApplicationContext());
        }
    }

    /**
     * The argument is true to disable tracking, and the preference stores its inverse. When the
     * stored value already matches, the method returns before touching the SDK: stored true with
     * argument false gives false == !true, so nothing changes. Without consent handling nothing is
     * stored and only the SDK state is switched.
     */
    public void setTrackingDisabled(boolean valueEnabled) {
        if(ConsentManager.get().isConsentEnabled()) {
            SharedPreferences pref = App.get().getDefaultPreferences();
            SharedPreferences.Editor edt = pref.edit();
            if (!pref.contains("prefADOBETrackingOn")) {
                edt.putBoolean("prefADOBETrackingOn", !valueEnabled).apply();
            } else {
                boolean isOn = pref.getBoolean("prefADOBETrackingOn", false);
                if (valueEnabled == !isOn) {
                    return;
                }
                edt.putBoolean("prefADOBETrackingOn", !valueEnabled).apply();
            }
        }
        if(valueEnabled) {
            Adjust.setEnabled(false);
        } else {
            Adjust.setEnabled(true);
        }
    }

    /**
     * Brings the SDK's enabled state in line with the stored choice or the delegated decision.
     */
    public void start() {
        Adjust.setEnabled(!isTrackingDisabled());
    }

    /**
     * Resolves tags[type][period]["completed"]. A BundleProduct is matched before any group check,
     * so it always takes the KOMBI key. A subscription period of 1 selects SINGLE; any other
     * period uses the product id as key. Example: a bundle with period 1 reads
     * tags["KOMBI"]["SINGLE"]["completed"]. A null product, group, table, type or sub-object gives
     * null, while a missing final key gives the empty string from optString.
     */
    static String getCompletedTag(AboProduct product, Group group) {
        if(product != null && group != null) {
            JSONObject tagJSON = getAdjustTags();
            if(tagJSON == null) {
                return null;
            }

            String product_id = product.getProductId();
            String type;
            JSONObject typeTags = null;
            if (product instanceof BundleProduct) {
                type = "KOMBI";
            } else if (FAZUserIssuesPolicy.isFAZ(group)) {
                type = "FAZ";
            } else if (FAZUserIssuesPolicy.isFAS(group)) {
                type = "FAS";
            } else if (FAZUserIssuesPolicy.isWOCHE(group)) {
                type = "WOCHE";
            } else {
                type = null;
            }
            if(type != null) {
                typeTags = tagJSON.optJSONObject(type);
            }
            if (typeTags == null) {
                return null;
            }
            String periodTag;
            if (product.getSubscribtionPeriod() == 1) {
                periodTag = "SINGLE";
            } else {
                periodTag = product_id;
            }
            JSONObject periodTags = typeTags.optJSONObject(periodTag);
            if (periodTags == null) {
                return null;
            }

            return periodTags.optString("completed");
        }
        return null;
    }

    /**
     * Same lookup as getCompletedTag but reads the "start" key, so the two need changing together
     * to stay in step.
     */
    static String getStartTag(AboProduct product, Group group) {
        if(product != null && group != null) {
            JSONObject tagJSON = getAdjustTags();
            if(tagJSON == null) {
                return null;
            }

            String product_id = product.getProductId();
            String type;
            JSONObject typeTags = null;
            if (product instanceof BundleProduct) {
                type = "KOMBI";
            } else if (FAZUserIssuesPolicy.isFAZ(group)) {
                type = "FAZ";
            } else if (FAZUserIssuesPolicy.isFAS(group)) {
                type = "FAS";
            } else if (FAZUserIssuesPolicy.isWOCHE(group)) {
                type = "WOCHE";
            } else {
                type = null;
            }
            if(type != null) {
                typeTags = tagJSON.optJSONObject(type);
            }
            if (typeTags == null) {
                return null;
            }
            String periodTag;
            if (product.getSubscribtionPeriod() == 1) {
                periodTag = "SINGLE";
            } else {
                periodTag = product_id;
            }
            JSONObject periodTags = typeTags.optJSONObject(periodTag);
            if (periodTags == null) {
                return null;
            }

            return periodTags.optString("start");
        }
        return null;
    }

    /**
     * Any failure reading or parsing the setting, including a missing value, leaves the cache
     * null, so the next call retries instead of caching the failure.
     */
    private static JSONObject getAdjustTags() {
        if (adjustTags == null) {
            try {
                String dataStr = App.get().getState().getP4PAppData().getSettings().getSetting("adjustTags", null);
                adjustTags = new JSONObject(dataStr);
            } catch (Throwable t) {
                adjustTags = null;
            }
        }
        return adjustTags;
    }

    /**
     * Only resume and pause are passed to the SDK, which uses them for session timing; the other
     * callbacks do nothing.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    }
}
