/*
 * Routes app events to four analytics trackers (Adobe, Adjust, Localytics and the P4P analytics
 * tracker) and to the ad manager's tracking switch. A lazily created singleton builds the four
 * trackers once, and each track method picks which trackers get the event. Adobe parameter maps
 * come from static factory methods of AdobeTrackingManger. Screen-view methods share one field
 * holding the last tracked view key, so a view repeated back to back is sent only once; the
 * private screen-name builders make the lowercase, dot-separated names those keys start with.
 * Tracking is switched either by one global preference flag pushed to all trackers or, while the
 * consent manager is active, by a separate switch for each tracker.
 */
package com.obnomex.app.tracking;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.obnomex.app.FAZApp;
import com.obnomex.app.htmlreader.model.FAZHtmlArticle;
import com.obnomex.app.htmlreader.model.FAZHtmlPage;
import com.obnomex.app.htmlreader.model.FAZHtmlPictureGallery;
import com.obnomex.app.model.AdManager;
import com.obnomex.app.model.ArticleHelper;
import com.obnomex.app.model.ShareHelper;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tmgs.FAZTMGSManager;
import com.obnomex.audio.content.P4PAudioItem;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.Advertisement;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.tmgs.TMGSArticle;
import com.obnomex.p4p.tmgs.TMGSTopicFolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class FAZTrackingManager
{
    /**
     * Global on/off flag in the default preferences. isTrackingDisabled treats a missing key as
     * on, so tracking starts enabled until the flag is written.
     */
    public static final String PREF_TRACKING_ON = "prefTrackingOn";
    public static final String PREF_ADOBE_TRACKING_ON = "prefADOBETrackingOn";
    public static final String PREF_GOOGLE_ADS_TRACKING_ON = "prefGOOGLE_ADSTrackingOn";
    public static final String PREF_LOCALYTICS_TRACKING_ON = "prefLOCALYTICSTrackingOn";
    public static final String PREF_ADJUST_TRACKING_ON = "prefADJUSTTrackingOn";
    public static final String PREF_P4PANALYTICS_TRACKING_ON = "prefP4PANALYTICSTrackingOn";

    private static FAZTrackingManager singleton;
    /**
     * The constructor stores nothing. The tracker fields stay null until initTrackers runs, and
     * only get() calls it.
     */
    public FAZTrackingManager(FAZApp app)
    {
    }

    public static FAZTrackingManager get()
    {
        // The first call builds the instance and then its trackers from the application object;
        // later calls return that same instance without rebuilding.
        if (singleton == null)
        {
            singleton = new FAZTrackingManager(FAZApp.get());
            singleton.initTrackers(FAZApp.get());
        }
        return singleton;
    }

    private AdobeTrackingManger mAdobeTrack;
    private AdjustTrackingManager mAdjustTrack;
    private LocalyticsManager mLocalyticsTrack;
    private P4PAnalyticsTrackingManager mP4PAnalyticsTrack;
    /**
     * Case-insensitive dedupe key of the last screen view sent to Adobe. trackView stores the raw
     * identifier, while the PDF, article and ressort methods store
     * "screenName_issueId_pageOrArticleId", so switching between kinds always counts as a new
     * view. trackSessionView and trackHtmlResortClick send it along as the previous view.
     */
    private String mLastTrackView = null;

    /**
     * Each tracker receives the app object. Starting them is left to start().
     */
    private void initTrackers(FAZApp app) {
        this.mAdobeTrack = new AdobeTrackingManger(app);
        this.mAdjustTrack = new AdjustTrackingManager(app);
        this.mLocalyticsTrack = new LocalyticsManager(app);
        this.mP4PAnalyticsTrack = new P4PAnalyticsTrackingManager(app);

    }

    public void trackView(String viewIdentifier)
    {
        // Null or empty identifiers are dropped without touching the dedupe key.
        if (viewIdentifier != null && !viewIdentifier.isEmpty())
        {
            // A repeat of the same identifier, ignoring case, is skipped: "Kiosk" then "kiosk"
            // sends one state, while "Kiosk", "Settings", "Kiosk" sends three.
            if (mLastTrackView != null && mLastTrackView.equalsIgnoreCase(viewIdentifier))
                return;

            mAdobeTrack.trackState(AdobeTrackingManger.createPageParams(viewIdentifier));
            // The key is stored only after the Adobe call, so the next call compares against what
            // was actually sent.
            mLastTrackView = viewIdentifier;
        }
    }

    public void trackRecherche()
    {
        mAdobeTrack.trackAction(AdobeTrackingManger.createEventParams("Recherche", null));
    }

    public void trackIssueAction(Issue issue, IssueAction action, String source)
    {
        if (issue != null && action != null)
        {
            // ActionNone matches no case and leaves this null, so no Adobe action is sent for it.
            String trackAction = null;
            switch (action)
            {
                case ActionDownload:
                    trackAction = "Herunterladen";
                    break;
                case ActionBuy:
                    trackAction = "Kaufen";
                    break;
                case ActionOpen:
                    trackAction = "Öffnen";
                    break;
                case ActionUpdate:
                    trackAction = "Aktualisieren";
                    break;
            }

            if (trackAction != null)
            {
                mAdobeTrack.trackAction(AdobeTrackingManger.createContentConsumptionParams(issue, trackAction));
            }

            // Opening is also reported to Localytics, independently of the Adobe call.
            if (action == IssueAction.ActionOpen)
            {
                mLocalyticsTrack.issueOpened(issue);
            }
        }
    }

    public void trackPreviewClick(Issue issue, String source, int page)
    {
        // A page below 1 leaves source unchanged, possibly null. Source "Kiosk" with page 3 gives
        // "Kiosk | Seite 3"; a null source with page 3 gives "Seite 3".
        if (page > 0)
        {
            if (source != null)
                source += " | Seite " + page;
            else
                source = "Seite " + page;
        }
        mAdobeTrack.trackAction(AdobeTrackingManger.createEventParams("Ressort-Übersicht Seite Klick", source));
    }

    public void trackPreviewOfIssue(Issue issue)
    {
        mAdobeTrack.trackAction(AdobeTrackingManger.createEventParams("Ressort-Übersicht", null));
    }



    /**
     * Starts all four trackers created in initTrackers; nothing else in this class starts them.
     */
    public void start()
    {
        mAdobeTrack.start();
        mAdjustTrack.start();
        mLocalyticsTrack.start();
        mP4PAnalyticsTrack.start();
    }

    //Push
    public void trackPushForGroup(String groupKey, boolean enabled)
    {
    }

    public void trackPushForTopic(TMGSTopicFolder topic, boolean enabled)
    {
        mLocalyticsTrack.trackPushForTopic(topic, enabled);
    }

    /**
     * Returns whatever Localytics reports for the push payload; the other trackers are not told.
     */
    public boolean trackPushEvent(Map<String, String> data)
    {
        return mLocalyticsTrack.trackPushEvent(data);
    }



    //Settings

    public void trackSettingCoupon(String coupon)
    {
        mAdobeTrack.trackAction(AdobeTrackingManger.createEventParams("Aktivierungscode absenden", coupon));
    }

    public void trackSettingAutoDownload(boolean enabled)
    {
        // Boolean settings are sent as the event detail "Ja" or "Nein".
        mAdobeTrack.trackAction(AdobeTrackingManger.createEventParams("Ausgaben Auto- Download", enabled?"Ja":"Nein"));
    }

    public void trackSettingArticlesEnabled(boolean enabled)
    {
        mAdobeTrack.trackAction(AdobeTrackingManger.createEventParams("Artikelansicht PDF", enabled?"Ja":"Nein"));
    }

    public void trackSettingAutoDelete(boolean enabled)
    {
        mAdobeTrack.trackAction(AdobeTrackingManger.createEventParams("Automatisches Löschen nach 14 Tagen", enabled?"Ja":"Nein"));
    }

    //PDF

    public void trackTextSizePopup()
    {
        mAdobeTrack.trackAction(AdobeTrackingManger.createEventParams("Schriftgröße", null));
    }

    public void trackBookmarkPdf(Issue issue, PdfMedia media, int page, boolean on)
    {
        mAdobeTrack.trackAction(AdobeTrackingManger.createEventParams("Ressortseite merken", null));
        // Bookmarks go to Adobe as a fixed event and to Localytics without arguments; issue,
        // media, page and the on state are not forwarded.
        mLocalyticsTrack.trackBookmark();
    }

    public void trackBookmarkArticle(PdfMedia.PdfArticleJson article, boolean on)
    {
        mAdobeTrack.trackAction(AdobeTrackingManger.createEventParams("Artikel merken", null));
        mLocalyticsTrack.trackBookmark();
    }

    public void trackSharePdf(Issue issue, PdfMedia media, int page, ShareHelper.ShareTo shareTo)
    {
        mAdobeTrack.trackAction(AdobeTrackingManger.createEventParams("Social Media Share", null));
        mLocalyticsTrack.trackShare();
    }

    public void trackShareArticle(PdfMedia.PdfArticleJson article, ShareHelper.ShareTo shareTo)
    {
        mAdobeTrack.trackAction(AdobeTrackingManger.createEventParams("Toolbar Social Media Share", null));
        mLocalyticsTrack.trackShare();
    }

    public void trackPdf(Issue issue, PdfMedia media, int page)
    {

        // The page is 1-based, so 0 or below skips tracking.
        if(issue != null && media != null && page > 0)
        {
            // With screen name "faz_epaper_ressort_politik", issue id 42 and page 3 the key is
            // "faz_epaper_ressort_politik_42_3", so showing page 3 again right away sends nothing.
            String viewName = pdfScreenName(issue, media, page) + "_" + issue.getId() + "_" + page;
            if(mLastTrackView != null && mLastTrackView.equalsIgnoreCase(viewName)) {
                return;
            }
            mAdobeTrack.trackState(AdobeTrackingManger.createPdfPageParams(issue, media, page));
            mLastTrackView = viewName;
        }
    }

    //PDF Article

    public void trackCloseArticle()
    {

    }

    public void trackArticle(Issue issue, PdfMedia.PdfArticleJson article)
    {
        if(issue != null && article != null)
        {
            // The key adds the issue id and the article string id, so two articles under the same
            // category still count as different views.
            String viewName = articleScreenName(issue, article) + "_" + issue.getId()+ "_" + article.getArticleStringId();

            if(mLastTrackView != null && mLastTrackView.equalsIgnoreCase(viewName)) {
                return;
            }


            mAdobeTrack.trackState(AdobeTrackingManger.createPdfArticleParams(issue, article));
            // Localytics counts the article view only when the Adobe state is sent, so the dedupe
            // applies to both.
            mLocalyticsTrack.trackArticleView();
            mLastTrackView = viewName;
        }
    }

    public void trackArticlePage(FAZHtmlArticle article)
    {
        if(article != null && article.getPage() != null && article.getPage().getPdfDocument() != null)
        {
            // The key uses the issue id of the article's page and the article's unique id, and it
            // matches the two-argument overload called with a null suffix.
            String viewName = articlePageScreenName(article, null) + "_" + article.getPage().getPdfDocument().getId()+ "_" + article.getUniqueId();
            if(mLastTrackView != null && mLastTrackView.equalsIgnoreCase(viewName)) {
                return;
            }
            mAdobeTrack.trackState(AdobeTrackingManger.createHtmlArticleParams(article, null));
            mLocalyticsTrack.trackArticleView();
            mLastTrackView = viewName;
        }
    }

    public void trackArticlePage(FAZHtmlArticle article, String suffix)
    {
        if(article != null && article.getPage() != null && article.getPage().getPdfDocument() != null)
        {
            // The suffix goes into both the key and the Adobe params, so the same article with a
            // different suffix counts as a new view.
            String viewName = articlePageScreenName(article, suffix) + "_" + article.getPage().getPdfDocument().getId()+ "_" + article.getUniqueId();
            if(mLastTrackView != null && mLastTrackView.equalsIgnoreCase(viewName)) {
                return;
            }
            mAdobeTrack.trackState(AdobeTrackingManger.createHtmlArticleParams(article, suffix));
            mLocalyticsTrack.trackArticleView();
            mLastTrackView = viewName;
        }
    }

    public void trackBookmarkArticlePage(FAZHtmlArticle article, boolean bookmarked, boolean viaToolbar)
    {
        // The label is chosen by viaToolbar; the article and the bookmarked state are not
        // forwarded.
        String pageType = viaToolbar?"Toolbar ":"In-Article merken";
        mAdobeTrack.trackAction(AdobeTrackingManger.createEventParams(pageType, null));
        mLocalyticsTrack.trackBookmark();
    }

    public void trackShareArticlePage(FAZHtmlArticle article, ShareHelper.ShareTo shareTo, boolean viaToolbar)
    {
        String pageType = viaToolbar?"Toolbar Social Media Share":"In-Article Social Media Share";
        mAdobeTrack.trackAction(AdobeTrackingManger.createEventParams(pageType, null));
        mLocalyticsTrack.trackShare();
    }

    public void trackArchiveClick(String param)
    {
        //Adobe kein Tracking
    }

    //Paywall

    public void trackPaywallShow()
    {
        mAdobeTrack.trackAction(AdobeTrackingManger.createEventParams("Paywall View", null));
        // Adjust event tokens here and below are passed through unchanged as event identifiers.
        mAdjustTrack.trackEvent("ain3zo");
    }

    public void trackPaywallNutzungs()
    {
        //Adobe kein Tracking
    }

    public void trackPaywallDatenshutz()
    {
        //Adobe kein Tracking
    }

    public void trackPaywallBuyClick(AboProduct product, Issue currentIssue, String source)
    {
        // Both values are needed, because the issue supplies the group for the Adjust start tag.
        if (product != null && currentIssue != null)
        {
            Map<String, String> params = AdobeTrackingManger.createEventParams("Paywall Click", null);
            // The product name key is added only when a SKU object exists; the product id key is
            // always set, possibly to null.
            if (product.getSku() != null)
                params.put("app.product.name", product.getSku().getDescription());
            params.put("app.product.sku", product.getProductId());
            mAdobeTrack.trackAction(params);

            Group group = currentIssue.getGroup();

            mAdjustTrack.trackEvent(AdjustTrackingManager.getStartTag(product, group));
            mLocalyticsTrack.paymentStarted(product, currentIssue, source);
        }
    }

    public void trackPayment(PurchaseTag purchaseTag, Issue currentIssue, String source)
    {
        // purchaseTag must not be null, since its field is read directly. Revenue goes to Adjust
        // only when both the SKU item and the issue are present, but Localytics is told of every
        // finished payment, even with a null issue.
        if (purchaseTag.mSkuItem != null && currentIssue != null)
        {
            Group group = currentIssue.getGroup();
            mAdjustTrack.trackRevenue(AdjustTrackingManager.getCompletedTag(purchaseTag.getAboProduct(), group), purchaseTag.mSkuItem.getPriceVal(), purchaseTag.mSkuItem.getCurrencyCode());
        }
        mLocalyticsTrack.paymentFinished(purchaseTag, currentIssue, source);
    }

    // User

    public void trackUserLogin(boolean paywall, boolean save)
    {
        // When save is false, nothing is sent to any tracker.
        if(save) {
            String pageType = paywall?"Paywall Login":"Normal Login";
            mAdobeTrack.trackAction(AdobeTrackingManger.createEventParams(pageType, null));
            mLocalyticsTrack.trackUserLogin();
            mAdjustTrack.trackEvent("u8p41g");
        }
    }

    public void trackUserLogout()
    {
        mAdjustTrack.trackEvent("weyajl");
        mLocalyticsTrack.trackUserLogout();
    }

    //Audio

    public void trackTTSAction() {
        mAdobeTrack.trackAction(AdobeTrackingManger.createEventParams("Text to Speech", null));
    }

    public void trackPodcastAction(boolean autoplay) {
        mAdobeTrack.trackAction(AdobeTrackingManger.createEventParams(autoplay?"Podcast Autoplay":"Podcast Button Pressed", null));
    }

    public void trackTTSPlayback(@NotNull P4PAudioItem audio, int duration) {
        mLocalyticsTrack.trackTTSPlayback(audio, duration);
    }

    //Versus Search

    public void trackSessionView(String session)
    {
        // Sends a state pairing the session with the last tracked view, without reading or
        // changing the dedupe key.
        mAdobeTrack.trackState(AdobeTrackingManger.createActionParams(session, mLastTrackView));
    }

    public void trackSessionClick(String source, String detail, String sourceKey, String action, String targetView)
    {
        mAdobeTrack.trackAction(AdobeTrackingManger.createClickParams(source, detail, sourceKey, action, targetView));
    }

    public void trackOpenSearchFromReader()
    {
        mAdobeTrack.trackAction(AdobeTrackingManger.createEventParams("Suche öffnen", null));
        mLocalyticsTrack.trackOpenSearchFromReader();
    }

    public void trackOpenSearchFromKiosk()
    {
        mLocalyticsTrack.trackOpenSearchFromKiosk();
    }

    public void trackOpenTopics()
    {
        mLocalyticsTrack.trackOpenTopics();
    }

    public void trackOpenAuthors()
    {
        mLocalyticsTrack.trackOpenAuthors();
    }

    public void trackSearchPhrase(String query)
    {
        mAdobeTrack.trackAction(AdobeTrackingManger.createEventParams("Internal Search", query));
        mLocalyticsTrack.trackSearch(query);
    }

    public void trackSearchView(boolean fullSearch)
    {
        // Neither branch checks or updates mLastTrackView, so repeated search views are all sent.
        // The short variant passes the same label as both name and type.
        if (fullSearch)
            mAdobeTrack.trackState(AdobeTrackingManger.createPageParams("Suchergebnisse"));
        else
            mAdobeTrack.trackState(AdobeTrackingManger.createPageParamsWithType("F10 Suche", "F10 Suche"));
    }


    public void trackTopicsView(boolean fullTopics)
    {
        if (fullTopics)
            mAdobeTrack.trackState(AdobeTrackingManger.createPageParams("Suchergebnisse - Meine Themen"));
        else
            mAdobeTrack.trackState(AdobeTrackingManger.createPageParamsWithType("F10 Suche - Meine Themen", "F10 Suche"));
    }

    public void trackAuthorsView(boolean fullTopics)
    {
        if (fullTopics)
            mAdobeTrack.trackState(AdobeTrackingManger.createPageParams("Suchergebnisse - Meine Autoren"));
        else
            mAdobeTrack.trackState(AdobeTrackingManger.createPageParamsWithType("F10 Suche - Meine Autoren", "F10 Suche"));
    }

    public void trackTopicAction(String topicName, boolean subscribing, boolean on)
    {
        mLocalyticsTrack.trackTopicAction(topicName, subscribing);
        // The on flag goes only to Adobe; Localytics gets the topic name and the subscribing flag.
        mAdobeTrack.trackAction(AdobeTrackingManger.createSearchElementParams(topicName, on, subscribing));
    }

    /**
     * The topic switch of the search screen: the phrase is tracked like a topic action, as an
     * author when the phrase is an author topic.
     */
    public void trackToggleTheme(String phrase, boolean on)
    {
        // By parameter order, the toggle state arrives as trackTopicAction's subscribing flag and
        // the author check as its on flag.
        trackTopicAction(phrase, on, FAZTMGSManager.isAuthorTopic(phrase));
    }

    public void trackBookmarkAction(TMGSArticle article)
    {
        mAdobeTrack.trackAction(AdobeTrackingManger.createEventParams("Suchseite merken", null));
    }

    public void trackArticleAction(TMGSArticle article, IssueAction action)
    {
        mLocalyticsTrack.trackArticleAction(article, action);
        mAdobeTrack.trackAction(AdobeTrackingManger.createSearchResultClickParams(article, action));
    }

    public void trackRessortPage(FAZHtmlPage page)
    {
        if(page != null && page.getPdfDocument() != null)
        {
            // The key is ressort screen name, issue id and page unique id; the overload below
            // builds the same key when gallery and suffix are null.
            String viewName = ressortScreenName(page, null, null) + "_" + page.getPdfDocument().getId()+ "_" + page.getUniqueId();
            if(mLastTrackView != null && mLastTrackView.equalsIgnoreCase(viewName)) {
                return;
            }

            mAdobeTrack.trackState(AdobeTrackingManger.createHtmlPageParams(page, null, null));
            mLastTrackView = viewName;
        }
    }

    public void trackRessortPage(FAZHtmlPage page, FAZHtmlPictureGallery imageGallery, String suffix)
    {
        if(page != null && page.getPdfDocument() != null)
        {
            // A gallery title or suffix changes the name, so opening a gallery on the same page
            // counts as a new view.
            String viewName = ressortScreenName(page, imageGallery, suffix) + "_" + page.getPdfDocument().getId()+ "_" + page.getUniqueId();
            if(mLastTrackView != null && mLastTrackView.equalsIgnoreCase(viewName)) {
                return;
            }
            mAdobeTrack.trackState(AdobeTrackingManger.createHtmlPageParams(page, imageGallery, suffix));
            mLastTrackView = viewName;
        }
    }

    public void trackHtmlResortClick(String resortName)
    {
        // Pairs the clicked ressort name with the last tracked view key, which may be a composite
        // key, or null before any view.
        mAdobeTrack.trackAction(AdobeTrackingManger.createHeaderRessortClickParams(resortName, mLastTrackView));
    }

    public void trackAdAction(Advertisement linkText)
    {
        // A null advertisement still sends the event, with a null detail.
        mAdobeTrack.trackAction(AdobeTrackingManger.createEventParams("Ad-Slots Klick", linkText != null ? linkText.getLinkText() : null));
    }

    public void trackMenuAction(String sessionName)
    {
        //Adobe kein Tracking
    }

    //Msc

    public boolean isTrackingDisabled() {
        // Reads the global flag with default true, so a missing key means enabled;
        // setGoogleAdvertsEnabled removes that key in consent mode.
        return !App.get().getDefaultPreferences().getBoolean(PREF_TRACKING_ON, true);
    }

    public boolean isTrackingEnabled() {
        return !isTrackingDisabled();
    }

    /**
     * Switches the trackers on and then stores the global flag, so setTrackingDisabled still sees
     * the previous state.
     */
    public void activateTracking()
    {
        setTrackingDisabled(false);
        App.get().getDefaultPreferences().edit().putBoolean(PREF_TRACKING_ON, true).apply();
    }

    public void deactivateTracking()
    {
        // As in activateTracking, the trackers switch before the flag is written, because
        // setTrackingDisabled compares against the stored flag.
        setTrackingDisabled(true);
        App.get().getDefaultPreferences().edit().putBoolean(PREF_TRACKING_ON, false).apply();
    }

    public void setTrackingDisabled(boolean disabled)
    {
        // Acts only outside consent mode and only on a real change. With the stored flag on, a
        // call with true pushes to all five targets, while a call with false does nothing; once
        // the caller has written the flag, a repeat call also does nothing.
        if (!ConsentManager.get().isConsentEnabled() && disabled != isTrackingDisabled())
        {
            mAdobeTrack.setTrackingDisabled(disabled);
            mAdjustTrack.setTrackingDisabled(disabled);
            mLocalyticsTrack.setTrackingDisabled(disabled);
            mP4PAnalyticsTrack.setTrackingDisabled(disabled);
            AdManager.sharedManager().setTrackingDisabled(disabled);
        }
    }

    public void setAdobeTrackingEnabled(boolean enabled)
    {
        // These per-tracker setters act only while consent mode is on, the opposite condition to
        // setTrackingDisabled, so the two paths never act in the same consent state.
        if (ConsentManager.get().isConsentEnabled())
            mAdobeTrack.setTrackingDisabled(!enabled);
    }

    public void setLocalyticsTrackingEnabled(boolean enabled)
    {
        if (ConsentManager.get().isConsentEnabled())
            mLocalyticsTrack.setTrackingDisabled(!enabled);
    }

    public void setAdjustTrackingEnabled(boolean enabled)
    {
        if (ConsentManager.get().isConsentEnabled())
            mAdjustTrack.setTrackingDisabled(!enabled);
    }

    public void setP4PAnalyticsEnabled(boolean enabled)
    {
        if (ConsentManager.get().isConsentEnabled())
            mP4PAnalyticsTrack.setTrackingDisabled(!enabled);
    }

    public void setGoogleAdvertsEnabled(boolean enabled)
    {
        if (ConsentManager.get().isConsentEnabled())
        {
            // Dropping the global flag afterwards makes isTrackingDisabled fall back to its
            // default and report tracking as enabled.
            AdManager.sharedManager().setTrackingDisabled(!enabled);
            //removes the global tracking key
            App.get().getDefaultPreferences().edit().remove(PREF_TRACKING_ON).apply();
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
        // Only Localytics and Adjust receive new intents.
        mLocalyticsTrack.onNewIntent(activity, intent);
        mAdjustTrack.onNewIntent(activity, intent);
    }

    public void onAppCreated() {
        // Only the P4P analytics tracker gets the app-created hook here.
        mP4PAnalyticsTrack.onAppCreated();
    }

    public String debugInfoString() {
        String i = "";
        // Each line prints TRUE when a tracker is enabled, the inverse of its isTrackingDisabled,
        // for example "Adjust: TRUE". The ExternalContent line comes from the consent manager, not
        // from a tracker.
        i+="Adjust: "+(mAdjustTrack.isTrackingDisabled()?"FALSE":"TRUE");
        i+="\nLocalytics: "+(mLocalyticsTrack.isTrackingDisabled()?"FALSE":"TRUE");
        i+="\nAdobe: "+(mAdobeTrack.isTrackingDisabled()?"FALSE":"TRUE");
        i+="\nP4P Campaigns: "+(mP4PAnalyticsTrack.isTrackingDisabled()?"FALSE":"TRUE");
        i+="\nGoogleMobileAds: "+(AdManager.sharedManager().isTrackingDisabled()?"FALSE":"TRUE");
        i+="\nExternalContent: "+(ConsentManager.get().getExternalContentDisabled()?"FALSE":"TRUE");
        i+= "\n";
        return i;
    }

    public void triggerInAppMessage(String action) {
        mLocalyticsTrack.triggerInappMessage(action);
    }

    /*--------------------------------------------------------------------------------------------*
     * Screen names
     *--------------------------------------------------------------------------------------------*/
    private static String ressortScreenName(FAZHtmlPage page, FAZHtmlPictureGallery loadedGallery, String suffix) {
        // Returns null when the page or its issue is missing; the ressort tracking methods check
        // both before calling.
        if (page == null)
            return null;

        Issue issue = page.getPdfDocument();
        if (issue == null)
            return null;

        String ressort = page.getTitle();

        List<String> nameParts = new ArrayList<>();
        String product = null;
        // Product prefix: groups matched by isFAZ, isFAS or isWOCHE get fixed short names, and any
        // other group uses its lowercased name, which needs a non-null group.
        if (FAZUserIssuesPolicy.isFAZ(issue.getGroup()))
            product = "faz";
        else if (FAZUserIssuesPolicy.isFAS(issue.getGroup()))
            product = "fas";
        else if (FAZUserIssuesPolicy.isWOCHE(issue.getGroup()))
            product = "woche";
        else
            product = issue.getGroup().getName().toLowerCase(Locale.getDefault());

        if (product != null && !product.isEmpty())
            nameParts.add(product);

        nameParts.add("multimedia");
        nameParts.add("ressort");

        if (ressort != null && !ressort.isEmpty())
            nameParts.add(ressort.toLowerCase(Locale.getDefault()));

        if (loadedGallery != null && loadedGallery.getTitle() != null && !loadedGallery.getTitle().isEmpty())
            nameParts.add(loadedGallery.getTitle().toLowerCase(Locale.getDefault()));

        if (suffix != null && !suffix.isEmpty())
            nameParts.add(suffix);

        // Parts are joined with "_", double spaces are collapsed once, then spaces become dots.
        // For a group matched by isFAZ, title "Politik Inland", gallery "Bilder" and no suffix,
        // this gives "faz_multimedia_ressort_politik.inland_bilder".
        return TextUtils.join("_", nameParts).replaceAll("  ", " ").replaceAll(" ", ".");
    }

    /**
     * Follows the ressortScreenName scheme, with "article" instead of "ressort" and no gallery
     * part. The suffix is added as given, not lowercased.
     */
    static String articlePageScreenName(FAZHtmlArticle articlePage, String suffix) {
        if (articlePage == null || articlePage.getPage() == null)
            return null;

        Issue issue = articlePage.getPage().getPdfDocument();
        if (issue == null)
            return null;

        String ressort = articlePage.getPage().getTitle();

        List<String> nameParts = new ArrayList<>();
        String product = null;
        if (FAZUserIssuesPolicy.isFAZ(issue.getGroup()))
            product = "faz";
        else if (FAZUserIssuesPolicy.isFAS(issue.getGroup()))
            product = "fas";
        else if (FAZUserIssuesPolicy.isWOCHE(issue.getGroup()))
            product = "woche";
        else
            product = issue.getGroup().getName().toLowerCase(Locale.getDefault());

        if (product != null && !product.isEmpty())
            nameParts.add(product);

        nameParts.add("multimedia");
        nameParts.add("article");

        if (ressort != null && !ressort.isEmpty())
            nameParts.add(ressort.toLowerCase(Locale.getDefault()));

        if (suffix != null && !suffix.isEmpty())
            nameParts.add(suffix);

        return TextUtils.join("_", nameParts).replaceAll("  ", " ").replaceAll(" ", ".");
    }

    private static String pdfScreenName(Issue issue, PdfMedia pdfMedia, int page)
    {
        if (issue == null || pdfMedia == null)
            return null;

        String category = null;
        // The page argument is 1-based, while the media lookup takes page - 1.
        List<PdfMedia.PdfMediaItem> pdfObjects = pdfMedia.getMediaForPage(page - 1);
        if (pdfObjects != null)
        {
            // Walks the page's items for article entries and stops at the first non-empty
            // category; woche issues use the plain category and others the main category. If every
            // article yields an empty or null category, no category part is added.
            for (PdfMedia.PdfMediaItem item : pdfObjects)
            {
                if (item instanceof PdfMedia.PdfArticleJson)
                {
                    if (FAZUserIssuesPolicy.isWOCHE(issue.getGroup()))
                        category = ArticleHelper.getCategory((PdfMedia.PdfArticleJson) item);
                    else
                        category = ArticleHelper.getMainCategory((PdfMedia.PdfArticleJson) item);

                    if (category != null && !category.isEmpty())
                        break;
                }
            }
        }

        List<String> nameParts = new ArrayList<>();
        String product = null;
        if (FAZUserIssuesPolicy.isFAZ(issue.getGroup()))
            product = "faz";
        else if (FAZUserIssuesPolicy.isFAS(issue.getGroup()))
            product = "fas";
        else if (FAZUserIssuesPolicy.isWOCHE(issue.getGroup()))
            product = "woche";
        else
            product = issue.getGroup().getName().toLowerCase(Locale.getDefault());

        if (product != null && !product.isEmpty())
            nameParts.add(product);

        nameParts.add("epaper");
        nameParts.add("ressort");

        if (category != null && !category.isEmpty())
            nameParts.add(category.toLowerCase(Locale.getDefault()));

        // For an unmatched group named "Extra" and a page whose article has main category
        // "Wirtschaft", the result is "extra_epaper_ressort_wirtschaft"; with no article on the
        // page it is "extra_epaper_ressort".
        return TextUtils.join("_", nameParts).replaceAll("  ", " ").replaceAll(" ", ".");
    }

    private static String articleScreenName(Issue issue, PdfMedia.PdfArticleJson article) {
        if (issue == null || article == null)
            return null;

        String category = null;
        // Chooses the category the same way as pdfScreenName, plain for woche and main otherwise,
        // but reads it directly from the given article.
        if (FAZUserIssuesPolicy.isWOCHE(issue.getGroup()))
            category = ArticleHelper.getCategory(article);
        else
            category = ArticleHelper.getMainCategory(article);

        List<String> nameParts = new ArrayList<>();
        String product = null;
        if (FAZUserIssuesPolicy.isFAZ(issue.getGroup()))
            product = "faz";
        else if (FAZUserIssuesPolicy.isFAS(issue.getGroup()))
            product = "fas";
        else if (FAZUserIssuesPolicy.isWOCHE(issue.getGroup()))
            product = "woche";
        else
            product = issue.getGroup().getName().toLowerCase(Locale.getDefault());

        if (product != null && !product.isEmpty())
            nameParts.add(product);

        nameParts.add("epaper");
        nameParts.add("article");

        if (category != null && !category.isEmpty())
            nameParts.add(category.toLowerCase(Locale.getDefault()));

        return TextUtils.join("_", nameParts).replaceAll("  ", " ").replaceAll(" ", ".");
    }

    /**
     * In trackIssueAction, ActionNone produces no Adobe action, and each of the other four maps to
     * a fixed label.
     */
    public enum IssueAction
    {
        ActionNone,
        ActionDownload,
        ActionOpen,
        ActionUpdate,
        ActionBuy
    }


}
