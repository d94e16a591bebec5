/*
 * Builds Adobe Mobile SDK context-data maps for page views, article views, content consumption,
 * clicks and events, and sends them through MobileCore as state or action hits. The static create
 * methods each return a new HashMap of "app." keys, or null when required input is missing, and
 * most of them append the current login fields from createUserParams. trackState keeps the last
 * page map, and trackAction merges that map, the action's own data and freshly built user fields
 * before sending, so a state call must come first for page context to travel with actions. The
 * constructor registers the extensions and sets the privacy status; start configures the SDK, and
 * setTrackingDisabled stores the opt-in choice under "prefADJUSTTrackingOn" when consent
 * management is on.
 */
package com.obnomex.app.tracking;

import android.app.Application;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.adobe.marketing.mobile.AdobeCallback;
import com.adobe.marketing.mobile.Analytics;
import com.adobe.marketing.mobile.Identity;
import com.adobe.marketing.mobile.Lifecycle;
import com.adobe.marketing.mobile.LoggingMode;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.marketing.mobile.MobilePrivacyStatus;
import com.adobe.marketing.mobile.Signal;
import com.adobe.marketing.mobile.UserProfile;
import com.obnomex.app.FAZApp;
import com.obnomex.app.htmlreader.model.FAZHtmlArticle;
import com.obnomex.app.htmlreader.model.FAZHtmlPage;
import com.obnomex.app.htmlreader.model.FAZHtmlPictureGallery;
import com.obnomex.app.model.ArticleHelper;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tmgs.FAZTMGSManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.tmgs.TMGSArticle;
import com.obnomex.util.CryptoUtil;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AdobeTrackingManger {

    private static final boolean DBG = false;
    private static final String DBG_TAG = "AdobeTrackingManger";


    /**
     ADOBE
     **/
    private static final String kAdobeSiteAsset = "app.site.digitalAsset";
    /**
     * Sent under kAdobeSiteAsset by every page and article builder, but not by the event and click
     * builders.
     */
    private static final String kAdobeAssetValue = "Kiosk App";

    /**
     * trackState reads this key as the state name and silently drops any map that lacks it or has
     * it empty.
     */
    private static final String kAdobePageName = "app.page.name";
    private static final String kAdobePagePrevName = "app.page.previousPageName";
    private static final String kAdobePageTitle = "app.page.title";
    private static final String kAdobePageRessort = "app.page.ressort";
    private static final String kAdobePageSubRessort = "app.page.subressort1";
    private static final String kAdobePageType = "app.page.type";
    /**
     * Page type that createPageParams passes on when the caller gives none.
     */
    private static final String kAdobePageTypeDefaultValue = "sonstige";

    private static final String kAdobeArticleAuthor = "app.article.author";

    private static final String kAdobeClickPosition = "app.click.position";
    private static final String kAdobeClickSubposition = "app.click.subposition";
    private static final String kAdobeClickElement = "app.click.element";
    private static final String kAdobeClickLabel = "app.click.label";

    /**
     * trackAction reads this key as the action name, so a map without it is never sent as an
     * action.
     */
    private static final String kAdobeEventAction = "a.action";
    private static final String kAdobeEventName = "app.event.name";
    private static final String kAdobeEventLabel = "app.event.label";

    private static final String kAdobeUserLoggedIn = "app.user.isLoggedIn";
    private static final String kAdobeLoggedInValue = "Eingeloggt";
    private static final String kAdobeLoggedOutValue = "Nicht Eingeloggt";
    private static final String kAdobeUserSSOId = "app.user.idSSO";
    private static final String kAdobeUserName = "app.user.idUserName";
    private static final String kAdobeUserEmail = "app.user.idEmail";
    private static final String kAdobeUserAccessType = "app.user.accessType";
    private static final String kAdobeUserAccessValue = "Abo";
    private static final String kAdobeUserProduct = "app.user.usedProductName";
    private static final String kAdobeUserProductValue = "digital-abo";

    private static final String kAdobeEditorialDate = "app.editorial.date";
    private static final String kAdobeEditorialFormat = "app.editorial.format";
    private static final String kAdobeEditorialProduct = "app.editorial.product";
    private static final String kAdobeEditorialSubProduct = "app.editorial.subProduct";

    private static final String kAdobeFormatPdfValue = "E-Paper";
    private static final String kAdobeFormatHtmlValue = "Multimedia-Ausgabe";

    private static final String kAdobeDateFormatValue = "dd.MM.yyyy";
    /**
     * Shared formatter for issue release dates, giving day, month and four-digit year separated by
     * dots, for example "dd.MM.yyyy" shaped values in every editorial date field.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat(kAdobeDateFormatValue, Locale.getDefault());

    /**
     END ADOBE
     **/


    private Map<String, String> mLastStateDictionary = null;

    /**
     * The privacy status is set from isTrackingDisabled before any extension is registered, so the
     * SDK starts with the stored choice already in place.
     */
    AdobeTrackingManger(Application application) {
        MobileCore.setApplication(application);

        MobileCore.setLogLevel(LoggingMode.ERROR);
        if (isTrackingDisabled()) {
            MobileCore.setPrivacyStatus(MobilePrivacyStatus.OPT_OUT);
        } else {
            MobileCore.setPrivacyStatus(MobilePrivacyStatus.OPT_IN);
        }

        // Any Throwable, errors included, is swallowed, so a failing extension registration never
        // aborts construction; the extensions after the failing one are then not registered.
        try {
            Analytics.registerExtension();
            UserProfile.registerExtension();
            Identity.registerExtension();
            Lifecycle.registerExtension();
            Signal.registerExtension();
        } catch (Throwable ex) {
            // ignored
        }

    }

    /**
     * pageIndex is 1-based: page 3 gives the title "Seite 3" and looks up media at index 2.
     * Returns null when issue or pdfMedia is null.
     */
    static Map createPdfPageParams(Issue issue, PdfMedia pdfMedia, int pageIndex) {
        if (issue == null || pdfMedia == null) return null;

        final String title = "Seite " + pageIndex;

        final Map map = new HashMap();
        map.put(kAdobeSiteAsset, kAdobeAssetValue);

        String cat = null;
        String subcat = null;
        // Page 1 is always reported under the ressort "Titelseite"; the loop below cannot replace
        // it because cat is already non-empty.
        if (pageIndex == 1) {
            cat = "Titelseite";
        }

        final List<PdfMedia.PdfMediaItem> mediaitems = pdfMedia.getMediaForPage(pageIndex - 1);
        if (mediaitems != null) {
            // The first article yielding a non-empty value wins for each field; later articles on
            // the same page never overwrite it, and non-article media items are skipped.
            for (PdfMedia.PdfMediaItem item : mediaitems) {
                if (item instanceof PdfMedia.PdfArticleJson) {
                    if (subcat == null || subcat.length() == 0)
                        subcat = ArticleHelper.getCategory((PdfMedia.PdfArticleJson) item);


                    if (cat == null || cat.length() == 0) {
                        cat = ArticleHelper.getMainCategory((PdfMedia.PdfArticleJson) item);
                    }
                }
            }
        }

        // Page name is the issue id, a slash and the title, for example issue 42 on page 3 gives
        // "42/Seite 3".
        final String pagename = issue.getId() + "/" + title;

        map.put(kAdobePageName, pagename);
        // The same name is also stored under the plain "pagename" key.
        map.put("pagename", pagename);
        map.put(kAdobePageTitle, title);

        // Ressort keys are written only when non-empty, so a page without articles simply lacks
        // them rather than carrying blanks.
        if (cat != null && cat.length() > 0)
            map.put(kAdobePageRessort, cat);

        if (subcat != null && subcat.length() > 0)
            map.put(kAdobePageSubRessort, subcat);

        map.put(kAdobePageType, "ressort");

        map.put(kAdobeEditorialFormat, kAdobeFormatPdfValue);
        // The product is the display name of the parent group, or of the issue's own group when it
        // has none.
        map.put(kAdobeEditorialProduct, FAZUserIssuesPolicy.displayGroupName(issue.getGroup().getParentGroupOrSelf()));

        // A parent group id of -1 means a top-level group; then the subproduct is "n/a", otherwise
        // it is the group's own name.
        if (issue.getGroup().getParentGroupId() != -1)
            map.put(kAdobeEditorialSubProduct, issue.getGroup().getName());
        else
            map.put(kAdobeEditorialSubProduct, "n/a");
        map.put(kAdobeEditorialDate, sdf.format(issue.getReleaseDateFull()));

        // User fields use distinct keys, so appending them last adds login state without replacing
        // any page field.
        map.putAll(AdobeTrackingManger.createUserParams());

        return map;
    }

    /**
     * Returns null when the page or its issue is missing; the page title serves as title and as
     * ressort.
     */
    static Map createHtmlPageParams(FAZHtmlPage page, FAZHtmlPictureGallery gallery, String src) {
        if (page == null)
            return null;

        final Issue issue = page.getPdfDocument();
        if (issue == null)
            return null;

        final Map map = new HashMap();
        map.put(kAdobeSiteAsset, kAdobeAssetValue);


        final String productDate = FAZUserIssuesPolicy.displayGroupName(issue.getGroup().getParentGroupOrSelf());


        // Any parent id above -1 counts as having a parent, giving the group's own name as
        // subproduct.
        final String subproduct = page.getPdfDocument().getGroup().getParentGroupId() > -1 ?
                page.getPdfDocument().getGroup().getName() : "n/a";
        final String title = page.getTitle();

        // Page name joins product, subproduct, release date and title with "|", for example
        // "Produkt|n/a|dd.MM.yyyy|Politik".
        final String mapname = productDate + "|" + subproduct + "|" + sdf.format(issue.getReleaseDateFull()) + "|" + title;
        map.put(kAdobePageName, mapname);
        map.put("pagename", mapname);
        map.put(kAdobePageTitle, title);
        map.put(kAdobePageRessort, title);

        map.put(kAdobePageType, "ressort");

        map.put(kAdobeEditorialFormat, kAdobeFormatHtmlValue);
        map.put(kAdobeEditorialProduct, productDate);

        if (issue.getGroup().getParentGroupId() != -1)
            map.put(kAdobeEditorialSubProduct, issue.getGroup().getName());
        else
            map.put(kAdobeEditorialSubProduct, "n/a");
        map.put(kAdobeEditorialDate, sdf.format(issue.getReleaseDateFull()));

        map.putAll(AdobeTrackingManger.createUserParams());

        return map;
    }

    /**
     * Always returns a non-null map with at least the login key; the logged-in branch needs an
     * access policy whose first valid external abo is an FAZExternalAbo, any other case reports
     * logged out.
     */
    static Map createUserParams() {
        Map mUserParams = new HashMap();
        if (FAZApp.get().getAccessPolicy() == null) {
            mUserParams.put(kAdobeUserLoggedIn, kAdobeLoggedOutValue);
        } else {
            final ExternalAbo externalAbo = FAZApp.get().getAccessPolicy().getFirstValidExternalAbo();
            if (externalAbo != null && externalAbo.isValid() && externalAbo instanceof FAZExternalAbo) {
                FAZExternalAbo fazExternalAbo = (FAZExternalAbo) externalAbo;

                // When no SSO id hash is stored, the MD5 of the current token is used instead;
                // with no token the SSO key is left out.
                String ssoHash = fazExternalAbo.getCurrentSsoIDHash();
                if (ssoHash == null || ssoHash.length() == 0) {
                    final String token = fazExternalAbo.getCurrentToken();
                    if (token != null)
                        ssoHash = CryptoUtil.calculateMD5(token);
                }
                final String userName = fazExternalAbo.getCurrentUsernameHash();
                final String loginName = fazExternalAbo.getCurrentEmailHash();

                mUserParams.put(kAdobeUserLoggedIn, kAdobeLoggedInValue);
                // Only non-empty hashes are added, while access type and product name are always
                // sent with a logged-in user.
                if (ssoHash != null && ssoHash.length() > 0)
                    mUserParams.put(kAdobeUserSSOId, ssoHash);
                if (userName != null && userName.length() > 0)
                    mUserParams.put(kAdobeUserName, userName);
                if (loginName != null && loginName.length() > 0)
                    mUserParams.put(kAdobeUserEmail, loginName);
                mUserParams.put(kAdobeUserAccessType, kAdobeUserAccessValue);
                mUserParams.put(kAdobeUserProduct, kAdobeUserProductValue);
            } else {
                mUserParams.put(kAdobeUserLoggedIn, kAdobeLoggedOutValue);
            }
        }
        return mUserParams;
    }

    /**
     * Returns null when issue or article is missing; the page name is the article's string id.
     */
    static Map createPdfArticleParams(Issue issue, PdfMedia.PdfArticleJson articleJson) {
        if (issue == null || articleJson == null) return null;

        final String articleStringId = articleJson.getArticleStringId();

        final Map map = new HashMap();

        map.put(kAdobeSiteAsset, kAdobeAssetValue);
        final String category = ArticleHelper.getMainCategory(articleJson);
        final String subcategory = ArticleHelper.getCategory(articleJson);

        String mainCategory = category;
        // An article on page 1 reports the ressort "Titelseite", matching what createPdfPageParams
        // sends for page 1, while its subressort still comes from the article's own category.
        if (articleJson.getPageNo() == 1)
            mainCategory = "Titelseite";
        final String pagename = articleStringId;

        map.put(kAdobePageName, pagename);
        map.put("pagename", pagename);
        map.put(kAdobePageTitle, ArticleHelper.getTitle(articleJson));

        if (mainCategory != null && mainCategory.length() > 0)
            map.put(kAdobePageRessort, mainCategory);
        if (subcategory != null && subcategory.length() > 0)
            map.put(kAdobePageSubRessort, subcategory);

        // "artikel.text" separates article views from the "ressort" page views built above.
        map.put(kAdobePageType, "artikel.text");

        map.put(kAdobeEditorialFormat, kAdobeFormatPdfValue);

        map.put(kAdobeEditorialProduct, FAZUserIssuesPolicy.displayGroupName(issue.getGroup().getParentGroupOrSelf()));
        if (issue.getGroup().getParentGroupId() != -1)
            map.put(kAdobeEditorialSubProduct, issue.getGroup().getName());
        else
            map.put(kAdobeEditorialSubProduct, "n/a");
        map.put(kAdobeEditorialDate, sdf.format(issue.getReleaseDateFull()));

        map.putAll(AdobeTrackingManger.createUserParams());

        return map;
    }

    /**
     * The issue is reached through the article's page, and that page's title becomes the ressort;
     * returns null when the article or the issue is missing.
     */
    static Map createHtmlArticleParams(FAZHtmlArticle article, String src) {
        if (article == null)
            return null;

        final Issue issue = article.getPage().getPdfDocument();
        if (issue == null)
            return null;

        final String articleStringId = article.getId();

        final Map map = new HashMap();

        map.put(kAdobeSiteAsset, kAdobeAssetValue);

        map.put(kAdobePageName, articleStringId);
        map.put("pagename", articleStringId);
        map.put(kAdobePageTitle, article.getHeadline());

        map.put(kAdobePageRessort, article.getPage().getTitle());

        map.put(kAdobePageType, "artikel.text");

        map.put(kAdobeEditorialFormat, kAdobeFormatHtmlValue);

        map.put(kAdobeEditorialProduct, FAZUserIssuesPolicy.displayGroupName(issue.getGroup().getParentGroupOrSelf()));
        if (issue.getGroup().getParentGroupId() != -1)
            map.put(kAdobeEditorialSubProduct, issue.getGroup().getName());
        else
            map.put(kAdobeEditorialSubProduct, "n/a");
        map.put(kAdobeEditorialDate, sdf.format(issue.getReleaseDateFull()));

        map.putAll(AdobeTrackingManger.createUserParams());

        return map;

    }

    /**
     * Builds a "Content Konsum" event for an opened issue, labelled with fileName when given. It
     * carries no page name, so trackAction adds page context from the last tracked state.
     */
    static Map createContentConsumptionParams(Issue item, String fileName) {
        if (item == null)
            return null;

        final Map map = new HashMap();

        map.put(kAdobeEventAction, "Content Konsum"); //.a.action
        map.put(kAdobeEventName, "Content Konsum"); //.app.event.name

        if (fileName != null)
            map.put(kAdobeEventLabel, fileName);

        // Only the "html" and "pdf" file types set an editorial format; any other type leaves the
        // key out.
        if (item.getFiletype().equals("html")) {
            map.put(kAdobeEditorialFormat, kAdobeFormatHtmlValue);
        } else if (item.getFiletype().equals("pdf")) {
            map.put(kAdobeEditorialFormat, kAdobeFormatPdfValue);
        }

        map.put(kAdobeEditorialProduct, FAZUserIssuesPolicy.displayGroupName(item.getGroup().getParentGroupOrSelf()));
        if (item.getGroup().getParentGroupId() != -1)
            map.put(kAdobeEditorialSubProduct, item.getGroup().getName());
        else
            map.put(kAdobeEditorialSubProduct, "n/a");
        map.put(kAdobeEditorialDate, sdf.format(item.getReleaseDateFull()));

        map.putAll(AdobeTrackingManger.createUserParams());

        return map;
    }

    static Map createPageParams(String name) {
        return createPageParamsWithType(name, kAdobePageTypeDefaultValue);
    }

    /**
     * Returns null for a null or empty name and for "Themensuche" in any letter case, which
     * createActionParams turns into an empty map. Example: "Einstellungen/Konto" becomes page name
     * "Kiosk-App/Einstellungen/Konto" with title "Konto".
     */
    static Map createPageParamsWithType(String name, String type) {
        if (name == null || name.length() == 0)
            return null;

        if (name.equalsIgnoreCase("Themensuche")) {
            return null;
        }

        final Map map = new HashMap();

        map.put(kAdobeSiteAsset, kAdobeAssetValue);

        final String pagename = "Kiosk-App/" + name;

        map.put(kAdobePageName, pagename);
        map.put("pagename", pagename);

        final String splitName = name;
        // The title is the last slash-separated segment; a name without slashes is its own title.
        final String[] split = TextUtils.split(splitName, "/");
        if (split != null && split.length > 0) {
            map.put(kAdobePageTitle, split[split.length - 1]);
        }
        // A null or empty type leaves the page type key out.
        if (type != null && type.length() > 0)
            map.put(kAdobePageType, type);

        map.putAll(AdobeTrackingManger.createUserParams());

        return map;
    }

    /**
     * Starts from createEventParams with path as the action, then replaces action and event name
     * with the fixed header values; an empty path yields null there, so a fresh map is used.
     */
    static Map createHeaderRessortClickParams(String title, String path) {
        Map map = AdobeTrackingManger.createEventParams(path, null);
        if (map == null)
            map = new HashMap();

        map.put(kAdobeEventAction, "Header Ressort Klick"); //.a.action
        map.put(kAdobeEventName, "Header Ressort Klick"); //.app.event.name

        map.put(kAdobeClickPosition, "Header");
        map.put(kAdobeClickSubposition, "Navigation");

        map.put(kAdobeClickElement, "Hauptressort");

        map.put(kAdobeClickLabel, title);

        return map;
    }

    /**
     * No event name is set; element is added only when non-null, the other values are stored even
     * if null, and trackAction drops the map when the action name is null or empty.
     */
    static Map createClickParams(String mActionName, String mActionPosition, String mActionSubposition, String mActionElement, String mActionLabel) {
        final Map map = new HashMap();

        map.put(kAdobeEventAction, mActionName);

        map.put(kAdobeClickPosition, mActionPosition);
        map.put(kAdobeClickSubposition, mActionSubposition);

        if (mActionElement != null)
            map.put(kAdobeClickElement, mActionElement);

        map.put(kAdobeClickLabel, mActionLabel);

        return map;
    }

    /**
     * Page fields come from the path, or an empty map when createPageParams rejects it, and the
     * action key then makes the map sendable by trackAction.
     */
    static Map createActionParams(String action, String path) {
        Map map = AdobeTrackingManger.createPageParams(path);
        if (map == null)
            map = new HashMap();

        map.put(kAdobeEventAction, action);

        return map;
    }

    /**
     * Returns null for an empty action; the event name repeats the action, and the label is added
     * only for a non-null fname.
     */
    static Map createEventParams(String action, String fname) {
        if (action == null || action.length() == 0)
            return null;

        final Map map = new HashMap();

        map.put(kAdobeEventAction, action);
        map.put(kAdobeEventName, action);

        if (fname != null)
            map.put(kAdobeEventLabel, fname);

        return map;
    }

    /**
     * isAuthor picks author or topic wording and access picks follow or unfollow. An empty id
     * still returns a map, only without a label; a non-empty id is shown by its display name from
     * FAZTMGSManager.
     */
    static Map createSearchElementParams(String tmsId, boolean isAuthor, boolean access) {
        if (tmsId == null)
            return null;

        final Map map = new HashMap();
        map.put(kAdobeEventAction, "F10 Suchelement Interaktion");
        map.put(kAdobeEventName, "F10 Suchelement Interaktion");

        map.put(kAdobeClickPosition, "F10");
        map.put(kAdobeClickSubposition, "Suchelement Interaktion");
        if (isAuthor) {
            map.put(kAdobeClickElement, access ? "Autor folgen" : "Autor nicht mehr folgen");
        } else {
            map.put(kAdobeClickElement, access ? "Thema folgen" : "Thema nicht mehr folgen");
        }
        if (tmsId.length() > 0)
            map.put(kAdobeClickLabel, FAZTMGSManager.getDisplayedNameForTopic(tmsId));

        return map;
    }

    /**
     * Every result click gets the same fixed event values; only the label varies, holding the
     * trimmed article id when it is non-empty.
     */
    static Map createSearchResultClickParams(TMGSArticle result, FAZTrackingManager.IssueAction action) {
        if (result == null)
            return null;

        final Map map = new HashMap();
        map.put(kAdobeEventAction, "F10 Search Result - Click");
        map.put(kAdobeEventName, "F10 Search Result - Click");


        map.put(kAdobeClickPosition, "F10");

        map.put(kAdobeClickSubposition, "Suche");
        map.put(kAdobeClickElement, "Ergebnis-klick");

        String search = result.getArticleId();
        if (search != null && search.length() > 0)
            map.put(kAdobeClickLabel, search.trim());

        return map;
    }


    /**
     * With consent management on, a missing "prefADJUSTTrackingOn" key counts as disabled, so
     * tracking stays off until the user opts in; otherwise the global FAZTrackingManager flag
     * decides.
     */
    public boolean isTrackingDisabled() {
        if (ConsentManager.get().isConsentEnabled()) {
            final SharedPreferences sp = App.get().getDefaultPreferences();

            if (sp.contains("prefADJUSTTrackingOn"))
                return !sp.getBoolean("prefADJUSTTrackingOn", false);
            return true;
        } else {
            return FAZTrackingManager.get().isTrackingDisabled();
        }
    }

    /**
     * Ignores maps without an action name. Merge order matters: last page state first, the
     * action's own data overrides it, and freshly built user fields override both, so a login
     * change since the last page view is reported.
     */
    void trackAction(Map mTrackingData) {
        if (mTrackingData == null)
            return;

        final String screenName = (String) mTrackingData.get(kAdobeEventAction);
        if (screenName == null || screenName.length() == 0) return;

        // A new map is filled so that the stored state map is never changed by the merge.
        final Map<String, String> data = new HashMap<>();
        if (mLastStateDictionary != null)
            data.putAll(mLastStateDictionary); // each action should track page info

        data.putAll(mTrackingData);
        data.putAll(createUserParams()); //refresh!
        MobileCore.trackAction(screenName, data);
    }

    /**
     * Maps without a page name are ignored and do not replace the stored state.
     */
    void trackState(Map mTrackingData) {
        if (mTrackingData == null)
            return;

        final String screenName = (String) mTrackingData.get(kAdobePageName);
        if (screenName == null || screenName.length() == 0) return;

        // The caller's map itself is kept, not a copy, and is merged into every later action until
        // the next state call.
        mLastStateDictionary = mTrackingData; // stored for adding to subsequent action calls
        MobileCore.trackState(screenName, mTrackingData);
    }


    /**
     * Under consent management an unchanged choice returns early without touching the SDK, and the
     * first choice is written when the key is absent; without consent management nothing is stored
     * and the SDK is always updated.
     */
    public void setTrackingDisabled(boolean disabled) {
        if (ConsentManager.get().isConsentEnabled()) {
            final SharedPreferences sp = App.get().getDefaultPreferences();
            final SharedPreferences.Editor editor = sp.edit();

            if (sp.contains("prefADJUSTTrackingOn")) {

                final boolean enabled = sp.getBoolean("prefADJUSTTrackingOn", false);

                // Example: stored true and disabled false gives false == false, so nothing
                // changes.
                if (disabled == !enabled)
                    return; // abort if nothing changed


                editor.putBoolean("prefADJUSTTrackingOn", !disabled).apply();

            } else {
                editor.putBoolean("prefADJUSTTrackingOn", !disabled).apply();
            }
        }

        // Opting out comes before pausing the lifecycle, and on enabling the lifecycle starts
        // before opting in.
        if (disabled) {
            MobileCore.setPrivacyStatus(MobilePrivacyStatus.OPT_OUT);
            MobileCore.lifecyclePause();
        } else {
            MobileCore.lifecycleStart(null);
            MobileCore.setPrivacyStatus(MobilePrivacyStatus.OPT_IN);
        }
    }


    /**
     * Once the SDK has started, the callback configures it with the app ID and applies the privacy
     * status again, picking up any choice stored since construction.
     */
    public void start() {
        MobileCore.start(new AdobeCallback() {
            @Override
            public void call(Object o) {
                MobileCore.configureWithAppID("YOUR_ADOBE_LAUNCH_APP_ID");

                if (AdobeTrackingManger.this.isTrackingDisabled()) {
                    MobileCore.setPrivacyStatus(MobilePrivacyStatus.OPT_OUT);
                    MobileCore.lifecyclePause();
                } else {
                    MobileCore.lifecycleStart(null);

                    MobileCore.setPrivacyStatus(MobilePrivacyStatus.OPT_IN);
                }
            }
        });
    }


}
