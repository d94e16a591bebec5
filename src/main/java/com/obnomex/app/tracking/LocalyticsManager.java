/*
 * Bridges the app's reading, purchase, topic-monitor and login activity to the Localytics
 * analytics SDK. The constructor sets up the SDK and registers for four app-wide events, and
 * uiEvent routes each event to a profile updater. Those updaters are onLoginChanged,
 * updatePayments, updateAppId and updateTopics, and a ZipDir payload instead ends an issue
 * download. Public track methods tag one event each, building attribute maps from the issue,
 * product or topic passed in. Profile sets such as subscriber type, offer type and monitor terms
 * are synced incrementally: the values last sent are kept in the "Localytics" shared preferences
 * and only differences are added or removed.
 */
package com.obnomex.app.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tmgs.FAZTMGSManager;
import com.obnomex.audio.content.P4PAudioItem;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.BundleProduct;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4p.policies.access.AccessItem;
import com.obnomex.p4p.policies.access.AccessModel;
import com.obnomex.p4p.policies.storage.download.zip.ZipDir;
import com.obnomex.p4p.tmgs.TMGSArticle;
import com.obnomex.p4p.tmgs.TMGSTopicFolder;
import com.obnomex.util.CryptoUtil;
import com.obnomex.util.SimpleGMTDateFormat;
import com.localytics.androidx.AnalyticsListener;
import com.localytics.androidx.Localytics;
import com.localytics.androidx.MessagingListenerV2Adapter;
import com.localytics.androidx.PlacesCampaign;
import com.localytics.androidx.PushCampaign;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Acts as both the app event receiver (via uiEvent) and the SDK session listener; one instance is
 * expected per application, since the constructor configures global SDK state.
 */
public class LocalyticsManager implements EvReceiver, AnalyticsListener
{
    public void start()
    {

    }
    /**
     * Configures the SDK before registering for app events, so the opt-out flag and notification
     * styling are in place before any handler can call into Localytics.
     */
    public LocalyticsManager(final Application application)
    {
        Localytics.autoIntegrate(application);
        Localytics.setAnalyticsListener(this);
        Localytics.setTestModeEnabled(false);
        // The initial opt-out comes from isTrackingDisabled, so it follows the consent preference
        // when consent is enabled and the tracking manager otherwise.
        Localytics.setPrivacyOptedOut(isTrackingDisabled());
        // Both the places and the regular push callbacks restyle the SDK-built notification
        // identically: status-bar icon, the theme's accent color and the app name as title; the
        // campaign argument is not used.
        Localytics.setMessagingListener(new MessagingListenerV2Adapter()
        {
            @Override
            public NotificationCompat.Builder localyticsWillShowPlacesPushNotification(NotificationCompat.Builder builder, PlacesCampaign campaign)
            {
                return builder.setSmallIcon(R.drawable.ic_stat_name)
                        .setColor(ResourcesCompat.getColor(application.getResources(), R.color.color_accent, application.getTheme()))
                        .setContentTitle(application.getString(R.string.app_name));
            }

            @Override
            public NotificationCompat.Builder localyticsWillShowPushNotification(NotificationCompat.Builder builder, PushCampaign campaign)
            {
                return builder.setSmallIcon(R.drawable.ic_stat_name)
                        .setColor(ResourcesCompat.getColor(application.getResources(), R.color.color_accent, application.getTheme()))
                        .setContentTitle(application.getString(R.string.app_name));
            }
        });

        // These names must match the strings compared in uiEvent; an event registered here but not
        // handled there is silently ignored.
        EV.register("EvExternalAboStateUpdated", this);
        EV.register("evDocAccessUpdated", this);
        EV.register("evAppIdChanged", this);
        EV.register("EV_TOPIC_FOLDERS_UPDATED", this);
    }

    /**
     * Create attributes for edition tracking
     */
    private Map<String, String> createAttributes(Issue issue, String status){
        // Returns an empty map for a null issue, so callers reading keys such as "Edition Name"
        // get null rather than failing.
        Map<String, String> attributes = new HashMap<String, String>();
        if(issue == null){
            return attributes;
        }

        // The edition type is resolved in priority order: a probe abo covering this issue wins,
        // then the group checks, then the raw group name; if none applies the key is omitted.
        String editionType = null;

        // Check if Demo Edition (any matching item in AccessModel is a probe abo)
        AccessModel accessModel = App.get().getAccessPolicy().getAccessModel();
        if (accessModel != null) {
            // Looks up access items by the issue's group and full release date, the same lookup
            // issueDownloadFinished and issueOpened use to pick their demo event name.
            List<AccessItem> accessItems = App.get().getAccessPolicy().getAccessModel().getItems(issue.getGroupId(), issue.getReleaseDateFull());
            if (accessItems != null && accessItems.size() > 0) {
                for (AccessItem accessItem : accessItems) {
                    if (accessItem.isProbeAbo()) {
                        editionType = "Demo";
                        break;
                    }
                }
            }
        }

        // Group checks run in a fixed order and the first match wins; a group that is none of the
        // four known kinds falls back to its own name.
        if (editionType == null) {
            Group group  = issue.getGroup();
            if(FAZUserIssuesPolicy.isFAZ(group)) {
                editionType = "FAZ";
            } else if (FAZUserIssuesPolicy.isWOCHE(group)) {
                editionType = "Woche";
            } else if (FAZUserIssuesPolicy.isFAS(group)) {
                editionType = "FAS";
            } else if (FAZUserIssuesPolicy.isFAQ(group)) {
                editionType = "FAQ";
            } else if(group != null) {
                editionType = group.getName();
            }
        }
        if (editionType != null){
            attributes.put("Edition Type",editionType);
        }

        // File types other than pdf or html leave "Edition Format" unset; the comparison ignores
        // case, so "PDF" also maps to E-Paper.
        if (issue.getFiletype().equalsIgnoreCase("pdf")){
            attributes.put("Edition Format","E-Paper");
        } else if (issue.getFiletype().equalsIgnoreCase("html")){
            attributes.put("Edition Format","Multimedia");
        }

        // This uses the device's default time zone, unlike the payment dictionary, which formats
        // with a GMT formatter.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
        // The key is built from the status word, e.g. status "Downloaded" gives "Date Downloaded";
        // issueDownloadFinished and issueOpened read that exact key back, so the status strings
        // and those lookups must change together.
        attributes.put("Date " + status, df.format(new Date()));

        // Concatenating with an empty string turns the numeric id into its decimal text.
        attributes.put("Edition ID", ""+issue.getId());
        // The German locale makes the weekday name German, so the value is a German weekday
        // followed by a two-digit day, two-digit month and four-digit year.
        df = new SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.GERMAN);
        attributes.put("Edition Name", df.format(issue.getReleaseDateFull()));
        return attributes;
    }


    /**
     * Builds the attribute map shared by paymentStarted and paymentFinished; both product and
     * issue must be non-null, since the product id, period and issue group are read without
     * checks.
     */
    private Map<String, String> createPaymentDictionary(final AboProduct product, final Issue issue, final String source){
        Map <String, String>attributes = new HashMap<String, String>();

        SimpleGMTDateFormat df = new SimpleGMTDateFormat("yyyy-MM-dd", Locale.GERMAN);
        attributes.put("Date Purchased", df.format(new Date()));

        if (source != null && source.length() > 0){
            attributes.put("Source", source);
        }

        String prodType = null;

        // Bundle products are classified first, so a bundle is always labelled "Kombi" regardless
        // of the issue's group.
        Group group = issue.getGroup();
        if(product instanceof BundleProduct){
            prodType = "Kombi";

        } else if(FAZUserIssuesPolicy.isFAZ(group)) {
            prodType = "FAZ";

        } else if (FAZUserIssuesPolicy.isWOCHE(group)) {
            prodType = "Woche";

        } else if (FAZUserIssuesPolicy.isFAS(group)){
            prodType = "FAS";

        } else if (FAZUserIssuesPolicy.isFAQ(group)){
            prodType = "FAQ";

        } else if (group != null) {
            prodType = group.getName();
        }

        if (prodType != null && prodType.length() > 0){
            attributes.put("Product", prodType);
        }

        //Login State
        boolean isLoggedIn = false;
        // Only an external abo that is present and reports itself valid counts as logged in; this
        // same flag later adds the external subscriber label.
        ExternalAbo abo = App.get().getAccessPolicy().getFirstValidExternalAbo();
        if(abo != null && abo.isValid()){
            isLoggedIn = true;
        }

        if (isLoggedIn){
            attributes.put("Logged In","Yes");
        } else {
            attributes.put("Logged In","No");
        }

        //Subscription Type
        String subscriptionType = isProductSpecialOffer(product) ? "Special Offer" : "Standard Offer";
        // The type is "Special Offer" only when the product id contains "special" in any case, as
        // decided by isProductSpecialOffer.
        attributes.put("Type", subscriptionType);

        String sku = product.getProductId();
        if (sku != null && sku.length() > 0){
            attributes.put("SKU",sku);
        }


        //Set SubscriberType
        List<String> types = new ArrayList<>();
        // Looks for any single-document or abo item that is neither a coupon nor a probe abo and
        // covers the current moment; the first such item ends the scan, so the in-app label is
        // added at most once.
        AccessModel accessModel = App.get().getAccessPolicy().getAccessModel();
        if(accessModel != null){
            for (AccessItem item : accessModel.getItems()) {
                if (item.isSingleDoc() || item.isAbo()) {
                    if (item.isCoupon() || item.isProbeAbo()) {
                        continue;
                    }
                    if (item.containsDate(new Date())) {
                        //item is valid at the moment
                        types.add("In-App Purchaser");
                        break;
                    }
                }

            }
        }
        //Check ExternalAbo
        if (isLoggedIn){
            // A logged-in user gets a second label, so one user can carry both the in-app and the
            // external subscriber label.
            types.add("FAZ-Abonnent");
        }
        // With neither label the list holds just "Free", so the attribute is never empty.
        if (types.size() == 0){
            types.add("Free");
        }
        // Labels are joined with a comma and no space; with both present the in-app label comes
        // first because it is added first.
        attributes.put("Subscriber Type",TextUtils.join(",",types));

        // A period above 1 is treated as a subscription and gets a "Term"; a period of 1 or less
        // is a single issue and gets an "Issue" date instead, matching the event-name choice in
        // paymentStarted and paymentFinished.
        if(product.getSubscribtionPeriod() > 1){
            //Subscription Purchase -> Term
            String dateStr = null;
            // Known periods in days map to fixed labels (7, 30, 90, 365); any other value is
            // spelled out, e.g. a period of 14 gives "14 Days".
            if (product.getSubscribtionPeriod() == 7){
                //Woche
                dateStr = "1 Week";
            } else if(product.getSubscribtionPeriod() == 30){
                //Monat
                dateStr = "1 Month";
            } else if(product.getSubscribtionPeriod() == 90){
                //Quartal
                dateStr = "1 Quarter";
            } else if(product.getSubscribtionPeriod() == 365){
                //Jahr
                dateStr = "1 Year";
            } else {
                dateStr = "" + product.getSubscribtionPeriod() + " Days";
            }
            if(dateStr != null && dateStr.length() > 0){
                attributes.put("Term",dateStr);
            }
        } else{
            //Single Purchase -> Issue
            df = new SimpleGMTDateFormat("EEEE, dd.MM.yyyy", Locale.GERMAN);
            // Uses the GMT formatter with a German weekday name, so an issue released near
            // midnight local time can show the neighbouring day.
            String issueStr = df.format(issue.getReleaseDateFull());
            if(issueStr != null && issueStr.length() > 0){
                attributes.put("Issue",issueStr);
            }
        }
        return attributes;
    }

    private boolean isProductSpecialOffer(final AboProduct product){
        // Returns false for a null product or a null product id, so an unnamed product always
        // counts as standard; e.g. an id containing "Special" in any case counts as special.
        boolean isSpecialOffer = false;

        //determine if this product is special offer
        if (product != null && product.getProductId() != null && product.getProductId().toLowerCase().contains("special")){
            isSpecialOffer = true;
        }

        return isSpecialOffer;
    }

    /**
     * Only the very first session sets the login dimension and tags login or logout here; later
     * sessions rely on trackUserLogin, trackUserLogout and onLoginChanged to keep it current.
     */
    @Override
    public void localyticsSessionWillOpen(boolean isFirst, boolean isUpgrade, boolean isResume) {
        // Custom dimension 0 holds the login state as "Yes" or "No" throughout this class.
        if (isFirst){
            //Check if logged In
            ExternalAbo abo = App.get().getAccessPolicy().getFirstValidExternalAbo();
            if (abo != null && abo.isValid()){
                Localytics.setCustomDimension(0,"Yes");
                Localytics.tagCustomerLoggedIn(null, "Native", null);
            }else {
                Localytics.setCustomDimension(0,"No");

                Localytics.tagCustomerLoggedOut(null);
            }
        }
    }

    /**
     * The remaining listener callbacks are required by AnalyticsListener and intentionally do
     * nothing.
     */
    @Override
    public void localyticsSessionDidOpen(boolean isFirst, boolean isUpgrade, boolean isResume) {
    }

    @Override
    public void localyticsSessionWillClose() {
    }

    @Override
    public void localyticsDidTagEvent(String arg0, Map<String, String> arg1, long arg2) {
    }

    /**
     * Track Topic Actions like deleting a topic, adding a new topic
     */
    public void trackTopicAction(String topic, boolean add){
        // Picks the attribute key by topic kind, so the map holds exactly two entries: the term
        // under either "Author Term" or "Topic Term", plus the push state.
        Map<String,String> attributes = new HashMap<String, String>();

        boolean isAuthor = FAZTMGSManager.isAuthorTopic(topic);
        String termType ="Topic Term";
        if (isAuthor) {
            termType = "Author Term";
        }
        // A topic without a displayed name is sent as an empty string, so the key is still
        // present.
        String topicName = FAZTMGSManager.getDisplayedNameForTopic(topic);
        if (topicName == null) {
            topicName = "";
        }
        attributes.put(termType, topicName);

        // Reads the push state at call time, so when called after the state changes the new state
        // is reported.
        boolean pushState = FAZApp.get().getPushMessagesPolicy().getTopicPushState(topic);
        String pushStateString = pushState ? "yes" : "no";
        attributes.put("Push Enabled", pushStateString);
        // Four event names arise from two flags: add or delete, crossed with author or topic.
        if(add){
            if (isAuthor) {
                Localytics.tagEvent("Add Author Monitor", attributes);
            } else {
                Localytics.tagEvent("Add Topic Monitor", attributes);
            }
        } else {
            if (isAuthor) {
                Localytics.tagEvent("Delete Author Monitor", attributes);
            } else {
                Localytics.tagEvent("Delete Topic Monitor", attributes);
            }
        }
    }

    /** Track tapping on share button */
    public void trackShare(){
        Localytics.tagEvent("Teilen");
    }

    /** Track tapping on bookmark button */
    public void trackBookmark(){
        Localytics.tagEvent("Merken");
    }

    /**
     * Track Viewing an Article
     */
    public void trackArticleView(){
        Localytics.tagEvent("Article View");
    }

    /** Tracking pushEvents
     * @return true if the message was handled by Localytics
     */
    public boolean trackPushEvent(Map<String, String> msg){
        // The receipt is tagged before the message is handed to the SDK, so it is recorded even if
        // handling then fails.
        Localytics.tagPushReceivedEvent(msg);
        try {
            // If the SDK does not process the message, it may still be an uninstall-tracking push,
            // which is reported as handled only when its flag equals "true" ignoring case.
            boolean processed = Localytics.handleFirebaseMessage(msg);
            if (processed) {
                return true;
            } else {
                //Message could be for Uninstall Tracking
                if (msg != null) {
                    String val = msg.get("localyticsUninstallTrackingPush");
                    if (val != null) {
                        if (val.equalsIgnoreCase("true")) {
                            return true;
                        }
                    }
                }
                return false;
            }
        } catch (Exception e){
            // Any exception from the SDK or the map is treated as not handled, so the caller can
            // process the message itself.
            return false;
        }
    }

    /** Track opening TopicPage from TopicsMenu */
    public void trackOpenTopics(){
        // The count stays 0 when the topic manager or its folder list is missing, so the event is
        // still tagged with "0".
        int termsCount = 0;
        if (FAZTMGSManager.get() != null){
            // Passing false selects topic folders; the author count below passes true, the same
            // split updateTopics relies on.
            List<TMGSTopicFolder> termFolders = FAZTMGSManager.get().getTopicFolders(false);
            if (termFolders != null){
                termsCount = termFolders.size();
            }
        }
        HashMap<String,String> attributes = new HashMap<String, String>();
        attributes.put("Number of topics set", "" + termsCount);
        Localytics.tagEvent("Open My Topics", attributes);
    }

    /** Track opening Authors of My Page from Menu*/
    public void trackOpenAuthors(){
        int termsCount = 0;
        if (FAZTMGSManager.get() != null){
            // Passing true selects the folders this class treats as authors.
            List<TMGSTopicFolder> termFolders = FAZTMGSManager.get().getTopicFolders(true);
            if (termFolders != null){
                termsCount = termFolders.size();
            }
        }
        HashMap<String,String> attributes = new HashMap<String, String>();
        attributes.put("Number of authors set", "" + termsCount);
        Localytics.tagEvent("Open My Authors", attributes);
    }

    /** Track opening search screen not from an issue */
    public void trackOpenSearchFromKiosk(){
        HashMap<String,String> attributes = new HashMap<String, String>();
        attributes.put("Source", "Home");
        Localytics.tagEvent("Open search screen", attributes);
    }

    /** Track opening search screen from an issue */
    public void trackOpenSearchFromReader(){
        HashMap<String,String> attributes = new HashMap<String, String>();
        attributes.put("Source", "Issue");
        Localytics.tagEvent("Open search screen", attributes);
    }

    /** Track a search term */
    public void trackSearch(String suchbegriff){
        // A null term is sent as an empty string so the attribute key is always present.
        if(suchbegriff == null){
            suchbegriff = "";
        }
        HashMap<String,String> attributes = new HashMap<String, String>();
        attributes.put("Search Term", suchbegriff);
        Localytics.tagEvent("Search topics", attributes);
    }

    /** Track toggling authors/topics push on or off */
    public void trackPushForTopic(TMGSTopicFolder topicFolder, boolean on){
        Map<String,String> attributes = new HashMap<String, String>();

        // The term attribute is added only for a folder with a non-empty displayed name; otherwise
        // the push event is still tagged, with an empty map.
        if(topicFolder != null){
            String termName = topicFolder.getDisplayedName();
            if (termName != null && termName.length() > 0){
                boolean isAuthor = FAZTMGSManager.isAuthorTopic(topicFolder);
                String termType = isAuthor ? "Author Term" : "Topic Term";
                attributes.put(termType, termName);
            }
        }

        // The flag alone picks between the enable and disable event names.
        if (on) {
            Localytics.tagEvent("Enable Push", attributes);
        } else {
            Localytics.tagEvent("Disable Push", attributes);
        }
    }
    /** Track start of issue download **/
    public void issueDownloadStarted(final Issue issue){
        if(issue == null){
            return;
        }
        // Subscribes to this issue's directory update event; uiEvent later receives the ZipDir
        // payload for it and calls issueDownloadFinished when its status shows completion.
        EV.register(issue.getIssueDirUpdateEvent(), this);
    }

    /**
     * Track end of issue download
     */
    public void issueDownloadFinished(final Issue issue){
        // A null issue arrives here when uiEvent cannot find the document by id, so the early
        // return covers that case too.
        if(issue == null){
            return;
        }

        //Check if Demo Edition / First free Edition in Kiosk
        String event = "Edition Downloaded";
        // Check if Demo Edition (any matching item in AccessModel is a probe abo)
        AccessModel accessModel = App.get().getAccessPolicy().getAccessModel();
        // Same demo check as createAttributes: one probe abo among the matching access items
        // switches to the demo event name.
        if (accessModel != null) {
            List<AccessItem> accessItems = App.get().getAccessPolicy().getAccessModel().getItems(issue.getGroupId(), issue.getReleaseDateFull());
            if (accessItems != null && accessItems.size() > 0) {
                for (AccessItem accessItem : accessItems) {
                    if (accessItem.isProbeAbo()) {
                        event = "Demo Edition / First free Edition in Kiosk Downloaded";
                        break;
                    }
                }
            }
        }

        // The status "Downloaded" makes createAttributes write the key "Date Downloaded", which
        // the profile update below reads back.
        Map<String, String> dict = this.createAttributes(issue,"Downloaded");
        Localytics.tagEvent(event,dict);
        // Profile attributes store the last download name and date, each overwriting the previous
        // value; they come from the same map as the event, so both always agree.
        Localytics.setProfileAttribute("Last Edition Downloaded Name", dict.get("Edition Name"));
        Localytics.setProfileAttribute("Last Edition Downloaded Date", dict.get("Date Downloaded"));
    }

    /**
     * Track viewing edition
     */
    public void issueOpened(final Issue issue){
        // Mirrors issueDownloadFinished with the "Viewed" status and view-specific event and
        // profile names.
        if(issue == null){
            return;
        }

        //Check if Demo Edition / First free Edition in Kiosk
        String event = "Edition Viewed";
        // Check if Demo Edition (any matching item in AccessModel is a probe abo)
        AccessModel accessModel = App.get().getAccessPolicy().getAccessModel();
        if (accessModel != null) {
            List<AccessItem> accessItems = App.get().getAccessPolicy().getAccessModel().getItems(issue.getGroupId(), issue.getReleaseDateFull());
            if (accessItems != null && accessItems.size() > 0) {
                for (AccessItem accessItem : accessItems) {
                    if (accessItem.isProbeAbo()) {
                        event = "Demo Edition / First free Edition in Kiosk Viewed";
                        break;
                    }
                }
            }
        }

        // The status "Viewed" yields the "Date Viewed" key read back for the profile attribute
        // below.
        Map<String, String> dict = this.createAttributes(issue,"Viewed");
        Localytics.tagEvent(event,dict);
        Localytics.setProfileAttribute("Last Edition Viewed Name", dict.get("Edition Name"));
        Localytics.setProfileAttribute("Last Edition Viewed Date", dict.get("Date Viewed"));
    }

    /**
     * Track Starting a Payment Process
     */
    public void paymentStarted(final AboProduct product, final Issue issue, final String source){
        // Both arguments are required because createPaymentDictionary reads the product id, period
        // and issue group without null checks.
        if(product == null || issue == null){
            return;
        }

        // The period test below repeats the one inside createPaymentDictionary, so a subscription
        // event always carries "Term" and a single-issue event carries "Issue".
        Map <String, String>attributes = createPaymentDictionary(product, issue, source);
        String eventName ;
        if(product.getSubscribtionPeriod()> 1){
            //Subscription
            eventName = "Subscription Purchase Start";
        } else {
            //Single
            eventName = "Single Issue Purchase Start";
        }

        Localytics.tagEvent(eventName, attributes);
        return;
    }

    /**
     * Track Completing a Payment Process
     */
    public void paymentFinished(final PurchaseTag purchaseTag, final Issue issue, final String source){
        // Only the tag and the issue are checked here; the product taken from the tag is used
        // without a null check.
        if(purchaseTag == null || issue == null){
            return;
        }
        // The product is taken from the purchase tag, so start and complete events for one
        // purchase share attributes only if the tag holds the same product that was passed to
        // paymentStarted.
        final AboProduct product = purchaseTag.getAboProduct();
        Map <String, String>attributes = createPaymentDictionary(product, issue, source);

        String eventName ;
        // Period above 1 means subscription, the same threshold paymentStarted uses.
        if(product.getSubscribtionPeriod() > 1){
            //Subscription
            eventName = "Subscription Purchase Complete";
        } else {
            //Single
            eventName = "Single Issue Purchase Complete";
        }

        Localytics.tagEvent(eventName, attributes);
    }

    /**
     * Track Text To Speech
     * @param playSource 0 = play from article screen / 1 = play from playlist screen
     */
    public void trackTTSPlayback(final P4PAudioItem item, int playSource){
        // The item must be non-null; each of ID, Title and Category is added only when present and
        // non-empty.
        Map <String, String>attributes = new HashMap<String, String>();
        String stringData = item.getGuid();
        if (stringData != null && stringData.length() > 0){
            attributes.put("ID",stringData);
        }

        // Reset so the guid value cannot leak into the "Source" attribute when playSource is
        // neither 0 nor 1.
        stringData = null;
        CharSequence chSeqData = item.getTitle();
        if (chSeqData != null && chSeqData.length() > 0){
            attributes.put("Title",chSeqData.toString());
        }
        chSeqData = item.getRessort();
        if (chSeqData != null && chSeqData.length() > 0){
            attributes.put("Category",chSeqData.toString());
        }
        // Any playSource other than 0 or 1 leaves "Source" out of the event.
        if (playSource == 0){
            stringData = "article view";
        } else if (playSource == 1){
            stringData = "playlist";
        }
        if (stringData != null && stringData.length() > 0){
            attributes.put("Source",stringData);
        }

        String eventName = "TTS played";

        Localytics.tagEvent(eventName, attributes);
        return;
    }

    /**
     * User Logged In
     */
    public void trackUserLogin(){
        // Re-checks the external abo rather than trusting the caller, so a login with no valid abo
        // is tagged as a logout and dimension 0 becomes "No".
        ExternalAbo abo = App.get().getAccessPolicy().getFirstValidExternalAbo();
        if (abo != null && abo.isValid()){
            Localytics.setCustomDimension(0,"Yes");
            Localytics.tagCustomerLoggedIn(null, "Native", null);
        }else {
            Localytics.tagCustomerLoggedOut(null);
            Localytics.setCustomDimension(0,"No");
        }
    }

    /**
     * User Logged Out
     */
    public void trackUserLogout(){
        // Logout is tagged unconditionally and dimension 0 is reset to "No".
        Localytics.tagCustomerLoggedOut(null);
        Localytics.setCustomDimension(0,"No");
    }

    /**
     * Track Viewing an Article from Topic Monitor
     */
    public void trackArticleAction(TMGSArticle article, FAZTrackingManager.IssueAction action){
        // Only the open action is tracked; every other action, and a null article, tags nothing.
        if (action == FAZTrackingManager.IssueAction.ActionOpen){
            if (article != null){
                HashMap<String,String> attributes = new HashMap<String, String>();

                String propValue = article.getProperty("title");
                if (propValue == null){
                    propValue = "";
                }
                attributes.put("Title", propValue);
                propValue = article.getProperty("author");
                if (propValue == null){
                    propValue = "";
                }
                attributes.put("Author", propValue);
                // Issue-derived attributes are added only when the article has an issue; otherwise
                // the event carries just title and author.
                Issue issue = article.getIssue();
                if (issue != null){
                    String issueStr = null;
                    //get issue group of article
                    Group issueGroup = issue.getGroup();
                    if(FAZUserIssuesPolicy.isFAZ(issueGroup)){
                        issueStr = "FAZ";

                    } else if(FAZUserIssuesPolicy.isWOCHE(issueGroup)){
                        issueStr = "Woche";

                    } else if(FAZUserIssuesPolicy.isFAS(issueGroup)){
                        issueStr = "FAS";

                    } else if (FAZUserIssuesPolicy.isFAQ(issueGroup)){
                        issueStr = "FAQ";
                    } else if (issueGroup != null) {
                        issueStr = issueGroup.getName();
                    }
                    // This value is null when the group is missing or unrecognised, and HashMap
                    // stores the null under "Issue Type".
                    attributes.put("Issue Type", issueStr);

                    issueStr = null;
                    if (issue.getFiletype().equalsIgnoreCase("pdf")){
                        issueStr = "E-Paper";
                    } else if (issue.getFiletype().equalsIgnoreCase("html")){
                        issueStr = "Multimedia";
                    }
                    if (issueStr != null){
                        attributes.put("Issue Format", issueStr);
                    }

                    // Uses the default time zone and a plain year-month-day pattern, matching the
                    // edition date format in createAttributes.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
                    attributes.put("Issue Date", df.format(issue.getReleaseDateFull()));
                }

                Localytics.tagEvent("Article viewed from Monitor", attributes);
            }
        }
    }

    /**
     * Sync author and topic monitor terms with the Localytics profile
     */

    public void updateTopics(){
        // Returns before touching preferences if the manager or its unfiltered folder list is
        // missing, so nothing is sent or stored.
        if(FAZTMGSManager.get() == null || FAZTMGSManager.get().getTopicFolders() == null){
            return;
        }

        List<TMGSTopicFolder> authorFolders = FAZTMGSManager.get().getTopicFolders(true);
        List<TMGSTopicFolder> topicFolders = FAZTMGSManager.get().getTopicFolders(false);

        // Becomes true once either list is processed; the stored sets are written only then.
        boolean updateLtyDefs = false;

        // This preference file is shared with updatePayments, which keeps its own subscriber and
        // offer sets in it.
        SharedPreferences prefs = App.get().getPreferences("Localytics");
        SharedPreferences.Editor editor = prefs.edit();

        // When the author list is present, the count is the raw number of folders, while the
        // synced set excludes folders with null or empty names.
        if(authorFolders != null) {
            updateLtyDefs = true;
            // Overwritten on every call with the current count.
            Localytics.setProfileAttribute("Number of author monitors", authorFolders.size());

            // The set read here is only iterated, never modified, and a fresh set is saved, so the
            // stored instance is left untouched.
            Set<String> subscribedAuthors = prefs.getStringSet("LocalyticsAuthors", new HashSet<>());
            Set<String> currentAuthors = new HashSet<>();
            for (TMGSTopicFolder authorFolder : authorFolders) {
                String author = authorFolder.getDisplayedName();
                if (author != null && author.length() > 0) {
                    currentAuthors.add(author);
                }
            }

            // Two-way diff against the stored set: e.g. stored {A, B} and current {B, C} add C,
            // remove A and then store {B, C}.
            List<String> authorsToRemove = new ArrayList<>();
            List<String> authorsToAdd = new ArrayList<>();
            for (String currentAuthor : currentAuthors){
                boolean contains = false;
                contains = subscribedAuthors.contains(currentAuthor);
                if (!contains){
                    //would be added
                    authorsToAdd.add(currentAuthor);
                }
            }

            for (String subscribedAuthor : subscribedAuthors){
                boolean contains = false;
                contains = currentAuthors.contains(subscribedAuthor);
                if (!contains){
                    //would be removed
                    authorsToRemove.add(subscribedAuthor);
                }
            }
            //Update Localytics with differences in authors
            if (authorsToAdd.size() > 0){
                // Only the difference is sent, so terms already in the profile set are not
                // re-added on every update.
                Localytics.addProfileAttributesToSet("Author monitor terms", (String[]) authorsToAdd.toArray(new String[authorsToAdd.size()]));
            }
            if (authorsToRemove.size() > 0){
                Localytics.removeProfileAttributesFromSet("Author monitor terms", (String[]) authorsToRemove.toArray(new String[authorsToRemove.size()]));
            }

            //If there are previously subscribed authors, but not anymore OR
            //if all authors were unsubscribed, save current authors to shared prefs
            editor.putStringSet("LocalyticsAuthors", currentAuthors);

        } else {
            // A missing author list resets the count to 0 but leaves both the profile set and the
            // stored authors unchanged.
            Localytics.setProfileAttribute("Number of author monitors", 0L);
        }

        // Topic terms follow the same diff-and-store sequence as authors, under their own profile
        // set and preference key.
        if(topicFolders != null){
            updateLtyDefs = true;
            Localytics.setProfileAttribute("Number of topic monitors", topicFolders.size());

            Set<String> subscribedTopics = prefs.getStringSet("LocalyticsTopics", new HashSet<>());
            Set<String> currentTopics = new HashSet<>();
            for (TMGSTopicFolder topicFolder : topicFolders) {
                String topic = topicFolder.getDisplayedName();
                if (topic != null && topic.length() > 0) {
                    currentTopics.add(topic);
                }
            }
            List<String> topicsToRemove = new ArrayList<>();
            List<String> topicsToAdd = new ArrayList<>();
            for (String currentTopic : currentTopics){
                boolean contains = false;
                contains = subscribedTopics.contains(currentTopic);
                if (!contains){
                    //would be added
                    topicsToAdd.add(currentTopic);
                }
            }

            for (String subscribedTopic : subscribedTopics){
                boolean contains = false;
                contains = currentTopics.contains(subscribedTopic);
                if (!contains){
                    //would be removed
                    topicsToRemove.add(subscribedTopic);
                }
            }
            //Update Localytics with differences in topics
            if (topicsToAdd.size() > 0){
                Localytics.addProfileAttributesToSet("Topic monitor terms", (String[]) topicsToAdd.toArray(new String[topicsToAdd.size()]));
            }
            if (topicsToRemove.size() > 0){
                Localytics.removeProfileAttributesFromSet("Topic monitor terms", (String[]) topicsToRemove.toArray(new String[topicsToRemove.size()]));
            }

            //If there are previously subscribed topics, but not anymore OR
            //if all topics were unsubscribed, save current topics to shared prefs
            editor.putStringSet("LocalyticsTopics", currentTopics);

        } else {
            Localytics.setProfileAttribute("Number of topic monitors", 0L);
        }

        // With both lists null the editor is dropped unapplied.
        if(!updateLtyDefs){
            return;
        }

        // apply writes asynchronously; the SDK calls above have already been made, so a lost write
        // means the next diff resends differences.
        editor.apply();
    }

    /**
     * Any null or empty app id deletes the profile attribute, so a stale id is never left behind.
     */
    public void updateAppId(){
        try{
            // A missing policy or user id raises an exception here, which the catch below handles
            // by deleting the attribute as well.
            String appId = App.get().getUserIdPolicy().getUserId().appId;
            if(appId != null && appId.length() > 0){
                Localytics.setProfileAttribute("AppID", appId);
            } else {
                Localytics.deleteProfileAttribute("AppID");
            }
        } catch (Throwable e){
            //Unexpected errors getting/setting AppID
            Localytics.deleteProfileAttribute("AppID");
        }
    }

    /**
     * Only a valid abo of the app's own external abo subclass counts as logged in here; a valid
     * abo of another type is treated as logged out.
     */
    private void onLoginChanged(){
        ExternalAbo abo = App.get().getAccessPolicy().getFirstValidExternalAbo();
        if (abo != null && abo.isValid() && abo instanceof FAZExternalAbo){
            Localytics.setCustomDimension(0,"Yes");
            //Get SSO ID hash, or alternatively set MD5 hash of login
            FAZExternalAbo fazABo = (FAZExternalAbo)abo;
            // The customer id prefers the SSO id hash and falls back to an MD5 of the login name;
            // if both are missing or empty, the customer id is cleared with null.
            String ssoHash = fazABo.getCurrentSsoIDHash();
            if(ssoHash == null){
                ssoHash = fazABo.getCurrentLogin();
                if(ssoHash != null){
                    ssoHash = CryptoUtil.calculateMD5(ssoHash);
                }
            }
            if(ssoHash != null && ssoHash.length() > 0){
                Localytics.setCustomerId(ssoHash);
            } else {
                Localytics.setCustomerId(null);
            }
        }else {
            Localytics.setCustomDimension(0,"No");
            Localytics.setCustomerId(null);
        }
    }

    private void updatePayments(){
        AccessModel accessModel = App.get().getAccessPolicy().getAccessModel();
        AppState state = App.get().getState();
        // Without the access model, the app state or its places, nothing is updated, including
        // login state and app id, which are refreshed only at the end.
        if (accessModel == null || state == null || state.getPdfPlaces()==null)
            return;

        boolean fazAbo = false;
        boolean wocheAbo = false;
        boolean fasAbo = false;
        boolean faqAbo = false;

        //Check Subscriptions
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
        Date bundledAboExpDate = null;
        Date fazAboExpDate = null;
        Date wocheAboExpDate = null;
        Date fasAboExpDate = null;
        Date faqAboExpDate = null;
        // First pass keeps the latest end date per product line among real abos (not probe, not
        // coupon); each item's end date must be non-null for the after comparisons.
        for (AccessItem item : accessModel.getItems()) {
            //Abos
            if (item.isAbo() && !item.isProbeAbo() && !item.isCoupon()) {
                Date itemEndDate = item.getEndDate();

                //Check bundle product first
                Group group = state.getPdfPlaces().findMainGroupById(item.getGroupId());
                // A bundle item sets both the FAS and the FAZ offer flags, but its end date goes
                // only to the bundle date, so it never changes either single-line end date.
                if(state.getBundleProducts() != null && state.getBundleProducts().getProductForId(item.getProductId()) != null){
                    //a Kombi subscription counts as both FAS and FAZ offer
                    fasAbo = true;
                    fazAbo = true;
                    // Keeps the later of the stored and the item end date; e.g. two items ending
                    // in different months leave the later month.
                    if ((bundledAboExpDate == null) || itemEndDate.after(bundledAboExpDate)){
                        bundledAboExpDate = itemEndDate;
                    }

                } else if(FAZUserIssuesPolicy.isFAZ(group)) {
                    fazAbo = true;
                    if ((fazAboExpDate == null) || itemEndDate.after(fazAboExpDate)){
                        fazAboExpDate = itemEndDate;
                    }

                } else if (FAZUserIssuesPolicy.isWOCHE(group)) {
                    wocheAbo = true;
                    if ((wocheAboExpDate == null) || itemEndDate.after(wocheAboExpDate)){
                        wocheAboExpDate = itemEndDate;
                    }

                } else if (FAZUserIssuesPolicy.isFAS(group)){
                    fasAbo = true;
                    if ((fasAboExpDate == null) || itemEndDate.after(fasAboExpDate)){
                        fasAboExpDate = itemEndDate;
                    }

                } else if (FAZUserIssuesPolicy.isFAQ(group)){
                    faqAbo = true;
                    if ((faqAboExpDate == null) || itemEndDate.after(faqAboExpDate)){
                        faqAboExpDate = itemEndDate;
                    }
                }
            }
        }

        // End-date attributes are only ever set, never deleted, so a line with no abo now keeps
        // its last sent date.
        String boolDateStr = null;
        if (bundledAboExpDate != null){
            boolDateStr = df.format(bundledAboExpDate);
            Localytics.setProfileAttribute("Current Kombi Subscription End Date", boolDateStr);
        }
        if (fazAboExpDate != null){
            boolDateStr = df.format(fazAboExpDate);
            Localytics.setProfileAttribute("Current FAZ Subscription End Date", boolDateStr);
        }
        if (fasAboExpDate != null){
            boolDateStr = df.format(fasAboExpDate);
            Localytics.setProfileAttribute("Current FAS Subscription End Date", boolDateStr);
        }
        if (wocheAboExpDate != null){
            boolDateStr = df.format(wocheAboExpDate);
            Localytics.setProfileAttribute("Current Woche Subscription End Date", boolDateStr);
        }
        if (faqAboExpDate != null){
            boolDateStr = df.format(faqAboExpDate);
            Localytics.setProfileAttribute("Current FAQ Subscription End Date", boolDateStr);
        }

        //Check Issue Purchases
        int boughtFazIssues = 0;
        int boughtWochIssues = 0;
        int boughtFasIssues = 0;
        int boughtFaqIssues = 0;
        // Second pass counts bought single issues per group; items whose document is not in the
        // current places are skipped and thus not counted.
        for (AccessItem item : accessModel.getItems()) {
            //Single Issues
            if (item.isSingleDoc() && !item.isCoupon() && !item.isProbeAbo()) {
                Issue tmpIssue = state.getPdfPlaces().findDocumentById(item.getDocId());
                if (tmpIssue == null) {
                    continue;
                }
                Group group = tmpIssue.getGroup();
                if(FAZUserIssuesPolicy.isFAZ(group)) {
                    ++boughtFazIssues;

                } else if (FAZUserIssuesPolicy.isWOCHE(group)) {
                    ++boughtWochIssues;

                } else if (FAZUserIssuesPolicy.isFAS(group)){
                    ++boughtFasIssues;

                } else if (FAZUserIssuesPolicy.isFAQ(group)){
                    ++boughtFaqIssues;

                }
            }
        }
        // All four totals are always sent, including zero, so they reflect the current access
        // model on each update.
        Localytics.setProfileAttribute("Total FAZ Editions Purchased", boughtFazIssues);
        Localytics.setProfileAttribute("Total FAS Editions Purchased", boughtFasIssues);
        Localytics.setProfileAttribute("Total Woche Editions Purchased", boughtWochIssues);
        Localytics.setProfileAttribute("Total FAQ Editions Purchased", boughtFaqIssues);

        Set<String> subscriberType = new HashSet<String>();
        Set<String> offerType = new HashSet<String>();
        //Set Purchaser Defs
        boolean inAppMsData = false;
        // Same current-validity test as in createPaymentDictionary; the first matching item is
        // enough to set the flag.
        for (AccessItem item : accessModel.getItems()) {
            //Single Issues
            if (item.isSingleDoc() || item.isAbo()) {
                if (item.isCoupon() || item.isProbeAbo()) {
                    continue;
                }
                if (item.containsDate(new Date())) {
                    inAppMsData = true; //item is valid at the moment
                    break;
                }
            }
        }
        if (inAppMsData){
            subscriberType.add("in-app-purchaser");
        }

        // The external subscriber label does not require the abo subclass check used in
        // onLoginChanged, so the two can disagree for other abo types.
        ExternalAbo extAbo = App.get().getAccessPolicy().getFirstValidExternalAbo();
        if (extAbo != null && extAbo.isValid()){
            subscriberType.add("faz abonnent");
        }

        // "none" stands in for an empty set, and it is removed again by the diff once any real
        // label appears.
        if(subscriberType.size()== 0){
            subscriberType.add("none");
        }

        //Check which definitions should be removed from Localytics SubscriberType
        SharedPreferences localyticsPref = App.get().getPreferences("Localytics");
        SharedPreferences.Editor localyticsEditor = localyticsPref.edit();
        // The stored sets are compared against the fresh ones; e.g. stored {none} and current
        // {in-app-purchaser} add in-app-purchaser and remove none.
        Set<String> subscriberTypeStored = localyticsPref.getStringSet("LocalyticsSubscriberType", new HashSet<String>());
        Set<String> offerTypeStored = localyticsPref.getStringSet("LocalyticsOfferType", new HashSet<String>());

        // Offer types come from the abo flags of the first pass, so a bundle contributes both FAS
        // and FAZ here; with no abo the set is {NONE}.
        if (fasAbo){
            offerType.add("FAS");
        }
        if (fazAbo){
            offerType.add("FAZ");
        }
        if (wocheAbo){
            offerType.add("WOCHE");
        }
        if (faqAbo){
            offerType.add("FAQ");
        }
        if (offerType.size() == 0){
            offerType.add("NONE");
        }

        // Each changed value is sent in its own call; unchanged values cause no SDK call.
        for (String type : subscriberType){
            if (!subscriberTypeStored.contains(type)) {
                Localytics.addProfileAttributesToSet("Subscriber Type", new String[]{type});
            }
        }
        for (String storedType : subscriberTypeStored){
            if (!subscriberType.contains(storedType)){
                Localytics.removeProfileAttributesFromSet("Subscriber Type", new String[] {storedType});
            }
        }
        for (String type : offerType){
            if (!offerTypeStored.contains(type)){
                Localytics.addProfileAttributesToSet("Had IAP Offer", new String[] {type});
            }
        }
        for (String storedType : offerTypeStored){
            if (!offerType.contains(storedType)){
                Localytics.removeProfileAttributesFromSet("Had IAP Offer", new String[] {storedType});
            }
        }

        // The stored sets are replaced wholesale with the fresh ones so the next call diffs
        // against what was just sent.
        localyticsEditor.putStringSet("LocalyticsSubscriberType", subscriberType);
        localyticsEditor.putStringSet("LocalyticsOfferType", offerType);

        localyticsEditor.apply();

        // Refreshes login state and app id on every access update, after the payment attributes.
        onLoginChanged();

        updateAppId();
    }

    /**
     * Handles the four events registered in the constructor, plus the issue directory events added
     * by issueDownloadStarted, and always returns true.
     */
    @Override
    public boolean uiEvent(String name, Object obj)
    {
        // A null name is acknowledged without any tracking.
        if (name == null)
        { return true; }

        if(name.equalsIgnoreCase("EvExternalAboStateUpdated")){
            onLoginChanged();

        } else if(name.equalsIgnoreCase("evDocAccessUpdated")){
            updatePayments();

        } else if(name.equalsIgnoreCase("evAppIdChanged")){
            updateAppId();

        } else if(name.equalsIgnoreCase("EV_TOPIC_FOLDERS_UPDATED")){
            updateTopics();

        } else if(obj instanceof ZipDir){
            // Only names not matching the four known events reach this branch, and only when the
            // payload is a ZipDir.
            ZipDir zipDir = (ZipDir)obj;
            // status 3: issue download completed
            if(zipDir.getStatus() == 3){
                int issueId = zipDir.getIssueId();
                // findDocumentById may return null for an unknown id; issueDownloadFinished then
                // returns without tagging.
                issueDownloadFinished(App.get().getState().getPdfPlaces().findDocumentById(issueId));
            }
        }
        return true;
    }

    public void onNewIntent(final Activity activity, final Intent intent)
    {
        Localytics.onNewIntent(activity, intent);
    }

    /**
     * Passes the token straight to the SDK so it can send push campaigns to this device.
     */
    public void onPushTokenReceived(final String token)
    { Localytics.setPushRegistrationId(token); }

    /**
     * The action string is handed to the SDK, which decides whether any in-app campaign matches
     * it.
     */
    public void triggerInappMessage(final String action)
    { Localytics.triggerInAppMessage(action); }

    /**
     * With consent enabled, a missing preference means tracking is disabled, and otherwise the
     * stored "on" flag is inverted; without consent the tracking manager decides.
     */
    public boolean isTrackingDisabled()
    {
        //if using new consent
        if (ConsentManager.get().isConsentEnabled()){
            //initialize with existing value
            SharedPreferences sharedPreferences = App.get().getDefaultPreferences();
            boolean value;
            // Checked before reading because getBoolean's default would make a missing key look
            // like tracking off, and this branch wants that case to return disabled explicitly.
            if(!sharedPreferences.contains("prefLOCALYTICSTrackingOn")) {
                return true;
            } else {
                value = sharedPreferences.getBoolean("prefLOCALYTICSTrackingOn", false);
            }
            return !value;
        }

        // Without the consent mode the decision is fully delegated, so this class stores nothing
        // of its own.
        return FAZTrackingManager.get().isTrackingDisabled();

    }
    /**
     * Stores the inverted flag under the consent mode, then updates the SDK opt-out; the
     * preference holds "tracking on" while the argument means "disabled".
     */
    public void setTrackingDisabled(boolean trackingDisabled)
    {
        //if using new consent
        if (ConsentManager.get().isConsentEnabled()) {
            //initialize with existing value
            SharedPreferences sharedPreferences = App.get().getDefaultPreferences();
            boolean value;

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // A first call always writes the preference, even when it matches the default reading.
            if (!sharedPreferences.contains("prefLOCALYTICSTrackingOn")) {
                editor.putBoolean("prefLOCALYTICSTrackingOn", !trackingDisabled).apply();
            } else {
                value = sharedPreferences.getBoolean("prefLOCALYTICSTrackingOn", false);
                // If the stored flag already matches, e.g. stored true and trackingDisabled false,
                // the method returns before calling the SDK, so the opt-out is not re-sent.
                if (trackingDisabled == (!value)) {
                    return;
                } else {
                    editor.putBoolean("prefLOCALYTICSTrackingOn", !trackingDisabled).apply();
                }
            }
        }

        // Reached after a change under consent, or on every call without it, keeping the SDK
        // opt-out in line with the argument.
        Localytics.setPrivacyOptedOut(trackingDisabled);
    }
}
