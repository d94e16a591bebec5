/*
 * Builds and fires an email-composing intent for user feedback. A Builder collects address,
 * subject and body, either one field at a time or all at once through setupStandardFeedback.
 * setupStandardFeedback fills them from app state and string resources. launch copies the values
 * into a new FeedbackMail and starts an ACTION_SENDTO activity. The standard address is looked up
 * by language code in the app's feedback-email map, with fallbacks, and the standard body fills a
 * resource template with version, OS, device and id values.
 */
package com.obnomex.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.P4PInstanceParams;
import com.obnomex.p4plib.R;

import org.json.JSONObject;

/**
 * Helps with creating feedback emails
 */
public class FeedbackMail {

    private String emailAddress;
    private String emailSubject;
    private String emailBody;

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    private static String getStandardEmailBody(Context ctx) {
        P4PInstanceParams params = App.get().p4pInstanceParams();

        String udid = params.getUDID();
        if (udid == null) {
            // Missing ids are replaced by a resource placeholder so the template never shows the
            // word null.
            udid = ctx.getString(R.string.feedbackEmptyField);
        }

        String appId = params.getAPPID();
        if (appId == null) {
            appId = ctx.getString(R.string.feedbackEmptyField);
        }
        String appVersion = App.get().getAppVersionFull();
        String os = params.getOsType() + " " + params.getOsVersion();
        String deviceType = params.getDeviceType();
        String appName = ctx.getString(R.string.app_name);

        // Template arguments are positional: version, OS, device type, UDID, app id, then app
        // name. Changing the order changes which value lands in which slot of the template.
        return ctx.getString(R.string.feedbackBodyTemplate, appVersion, os, deviceType, udid, appId,appName);
    }

    private static String getStandardEmailSubject(Context ctx) {
        return ctx.getString(R.string.feedbackSubject);
    }

    /**
     * Gets standardFeedbackEmail Mail from AppState Structure
     * @return mail or null if not found
     */
    @Nullable
    private static String getStandardFeedbackMail(){
        // Returns null before app state is available, leaving the builder's address null.
        AppState appState = App.get().getState();
        if (appState == null) return null;

        JSONObject map = appState.getP4PAppData().getFeedbackEmails();
        String code = App.get().getLocalizationPolicy().getCurrentDeviceLangCode();
        // The lookup tries the device language lowercased, then the default language code as
        // given, then "de". For example, a device set to "FR" with only a "de" key falls through
        // to the "de" address. If no key matches, the result is null.
        String ret = map.optString(code.toLowerCase(), null);

        // Do we have a default lang?
        if (ret == null) {
            ret = map.optString(App.get().getLocalizationPolicy().getDefaultLangCode(), null);
        }

        if (ret == null) {
            // Alternatively search for german...we need some default.
            ret = map.optString("de", null);
        }
        return ret;
    }


    private void launch(Context context) {
        // A missing address still opens the composer, just with a blank recipient.
        if (emailAddress == null) {
            emailAddress = "";
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
        // SENDTO with a bare mailto URI limits the candidate activities to email handlers.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        if (emailSubject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        }
        if (emailBody != null) {
            intent.putExtra(Intent.EXTRA_TEXT, emailBody);
        }

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // ignore
        }
    }



    public static class Builder {

        private String emailAddress = null;
        private String emailSubject = null;
        private String emailBody = null;

        private Context context;


        public Builder(Context ctx) {
            this.context = ctx;
        }


        public Builder emailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
            return this;
        }

        public Builder emailBody(String emailBody) {
            this.emailBody = emailBody;
            return this;
        }

        public Builder emailSubject(String emailSubject) {
            this.emailSubject = emailSubject;
            return this;
        }

        /**
         * Overwrites all three fields, so values set earlier are replaced. Setters called
         * afterwards still override single fields.
         */
        public Builder setupStandardFeedback() {
            emailAddress = FeedbackMail.getStandardFeedbackMail();
            emailSubject = FeedbackMail.getStandardEmailSubject(context);
            emailBody = FeedbackMail.getStandardEmailBody(context);
            return this;
        }

        public void launch() {
            // Each call builds a fresh FeedbackMail, so one builder can be launched more than
            // once.
            FeedbackMail mail = new FeedbackMail();
            mail.emailAddress = emailAddress;
            mail.emailSubject = emailSubject;
            mail.emailBody = emailBody;
            mail.launch(context);
        }

    }

}
