/*
 * Configures the application object on top of the shared App base. The create... overrides supply
 * this app's policy objects, and the matching getters narrow them back to those types.
 * createAppConsts first prepares Consts and several services, then returns a constants object that
 * reads from Consts.get. Text-size and onboarding state live in the "prefs" preference file.
 * sendFeedback builds a support email from app state, access data and device details, and
 * runOnUiThread defers work while no activity is current.
 */
package com.obnomex.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import com.facebook.FacebookSdk;
import com.obnomex.app.model.AdManager;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.app.model.FAZPPDPagesMapFactory;
import com.obnomex.app.pdfreader.PdfActivity;
import com.obnomex.app.pdfreader.PdfArticleActivity;
import com.obnomex.app.policies.FAZAccessPolicy;
import com.obnomex.app.policies.FAZAppInitPolicy;
import com.obnomex.app.policies.FAZDeeplinkPolicy;
import com.obnomex.app.policies.FAZDeleteObsoleteIssuesPolicy;
import com.obnomex.app.policies.FAZDownloadPolicy;
import com.obnomex.app.policies.FAZIssueActionPolicy;
import com.obnomex.app.policies.FAZMigrationPolicy;
import com.obnomex.app.policies.FAZNetworkPolicy;
import com.obnomex.app.policies.FAZNotificationsPolicy;
import com.obnomex.app.policies.FAZPushMessagesPolicy;
import com.obnomex.app.policies.FAZUserIdPolicy;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tmgs.FAZTMGSAppCallback;
import com.obnomex.app.tmgs.FAZTMGSManager;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.p4p.autodelete.DeleteObsoleteIssuesPolicy;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.cloud.CloudManagerFactory;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.P4PLibAppConsts;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.P4PAppData;
import com.obnomex.p4p.model.P4PHistoricalRestore;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.policies.access.AccessItem;
import com.obnomex.p4p.policies.access.AccessPolicy;
import com.obnomex.p4p.policies.appinit.AppInitPolicy;
import com.obnomex.p4p.policies.bookmarks.BookmarksPolicy;
import com.obnomex.p4p.policies.bookmarks.cloud.TMGSCloudBookmarksPolicy;
import com.obnomex.p4p.policies.deeplinks.DeeplinkPolicy;
import com.obnomex.p4p.policies.download.DownloadPolicy;
import com.obnomex.p4p.policies.issueclick.IssueActionPolicy;
import com.obnomex.p4p.policies.migration.MigrationPolicy;
import com.obnomex.p4p.policies.network.NetworkPolicy;
import com.obnomex.p4p.policies.notifications.NotificationsPolicy;
import com.obnomex.p4p.policies.push.PushMessagesPolicy;
import com.obnomex.p4p.policies.userid.UserIdPolicy;
import com.obnomex.p4p.policies.userissues.UserIssuesPolicy;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pdf.PdfReader;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class FAZBaseApp extends App {

    /**
     * Bounds for the text size setting; getSettingTextSize falls back to the same 16 and 32 when
     * it converts legacy values.
     */
    public final static int PREFS_FONT_SIZE_MIN = 16;
    public final static int PREFS_FONT_SIZE_MAX = 32;
    /**
     * Key of the older text size preference, which held a small level code instead of a size;
     * getSettingTextSize reads it once and then removes it.
     */
    public final static String PREFS_FONT_SIZE_LEGACY = "fontSize";

    /**
     * Name of the preference file that every preference read and write in this class goes through.
     */
    public final static String PREFS = "prefs";
    public final static String PREFS_FONT_SIZE = "prefFontSize";

    public final static String PREF_MOBILE_NETWORK = "prefMobileNetworkOn";

    /**
     * Defines onboarding version.
     */
    private int ONBOARDING_VERSION = 100;
    /**
     * Stores the app version code at which onboarding was last marked as shown;
     * shouldShowOnbarding compares it against ONBOARDING_VERSION.
     */
    public final static String PREF_ONBOARDING_VERSION_SHOWN = "onboardingVersionShown";

    /**
     * Created in the constructor, so it posts to the looper of the thread that built the
     * application object; used to delay UI work while no activity is current.
     */
    private Handler mRunHandler;
    /**
     * Created once by initTmgs and then passed again on every later init call.
     */
    private FAZTMGSAppCallback mTMGSAppCallback;

    /**
     * Lazily resolved by getOnlinePdfsCacheDir and then returned as is.
     */
    private File mOnlinePdfsCacheDir;

    public FAZBaseApp() {
        this.mRunHandler = new Handler();

    }

    /**
     * Casts the base singleton; this only holds when the running application object is this class
     * or a subclass.
     */
    public static FAZBaseApp get() {
        return (FAZBaseApp) App.get();
    }

    @Override
    protected AccessPolicy createAccessPolicy() {
        return new FAZAccessPolicy();
    }

    @Override
    protected P4PLibAppConsts createAppConsts() {
        // Consts.create() must run first, because every getter of the returned object, and
        // createMigrationPolicy, read from Consts.get.
        Consts.create();

        // Initialize some services early
        if (AdManager.sharedManager().isDebugMode())  {
            // Lets a debugger inspect WebView content, but only when the ad manager reports debug
            // mode.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Tracking, the Facebook SDK and the custom pages map factory are started here, at the
        // point the base class asks for its constants.
        FAZTrackingManager.get().start();

        FacebookSdk.sdkInitialize(getApplicationContext());

        // Add custom PPDPagesMap
        PdfPPDService.setCustomPagesMapFactory(new FAZPPDPagesMapFactory());

        // Each getter forwards to a field of Consts.get or returns a fixed value, so the values
        // follow whatever Consts.create() loaded.
        return new P4PLibAppConsts() {
            @Override
            public String ACCESS_MODEL_PASSWORD() {
                return Consts.get.ACCESS_MODEL_PASSWORD;
            }

            @Override
            public String APPLICATION_ID() {
                return Consts.get.BUNDLE_ID;
            }

            @Override
            public String APP_MAIN_PROCESS_NAME() {
                return "net.faz.FAZAndroid";
            }

            @Override
            public String APP_VERSION() {
                return Consts.get.APP_VERSION;
            }

            @Override
            public String CACHE_PASSWORD() {
                return Consts.get.CACHE_PASSWORD;
            }

            @Override
            public String CRYPTED_PREFS_PASSWORD() {
                return Consts.get.CRYPTED_PREFS_PASSWORD;
            }

            @Override
            public String GENERAL_MODEL_PASSWORD() {
                return Consts.get.GENERAL_MODEL_PASSWORD;
            }

            @Override
            public String GOOGLE_PUBLIC_KEY() {
                return Consts.get.GOOGLE_PUBLIC_KEY;
            }

            @Override
            public String HTTP_PASSWORD() {
                return Consts.get.HTTP_PASSWORD;
            }

            @Override
            public String HTTP_USERNAME() {
                return Consts.get.HTTP_USERNAME;
            }

            @Override
            public String P4P_APP_DATA_URL_PATH() {
                return Consts.get.MAIN_JSON_COMPANY_PATH;
            }

            @Override
            public String PLATFORM_BASE_URL_PREPROD() {
                return Consts.get.PREPROD_BASE_URL;
            }

            @Override
            public String PLATFORM_BASE_URL_PROD() {
                return Consts.get.PROD_BASE_URL;
            }

            @Override
            public String PLATFORM_BASE_URL_STA() {
                return Consts.get.STA_BASE_URL;
            }

            @Override
            public String USER_ID_MODEL_PASSWORD() {
                return Consts.get.USER_ID_MODEL_PASSWORD;
            }

            @Override
            public boolean USES_PAGE_BY_PAGE_HTML() {
                // Both page-by-page flags are fixed to true, so the base library runs in
                // page-by-page mode for HTML and for PDF.
                return true;
            }

            @Override
            public boolean USES_PAGE_BY_PAGE_PDF() {
                return true;
            }
        };
    }

    @Override
    protected AppInitPolicy createAppInitPolicy() {
        return new FAZAppInitPolicy();
    }

    @Override
    protected BookmarksPolicy createBookmarksPolicy() {
        return new TMGSCloudBookmarksPolicy();
    }

    @Override
    protected DeeplinkPolicy createDeeplinkPolicy() {
        return new FAZDeeplinkPolicy();
    }

    @Override
    public DeleteObsoleteIssuesPolicy createDeleteObsoleteIssuesPolicy() {
        return new FAZDeleteObsoleteIssuesPolicy();
    }

    @Override
    protected DownloadPolicy createDownloadPolicy() {
        return new FAZDownloadPolicy();
    }

    @Override
    protected IssueActionPolicy createIssueActionPolicy() {
        return new FAZIssueActionPolicy();
    }

    @Override
    protected MigrationPolicy createMigrationPolicy() {
        Consts consts = Consts.get;
        // Passes the settings, archive and abo store keys from Consts together with a fixed
        // package string to the migration policy.
        return new FAZMigrationPolicy(consts.SETTINGS_SK,
                consts.ARCHIVE_STORE_SK, consts.ABO_STORE_SK, "com.obnomex.faz");
    }

    @Override
    protected NetworkPolicy createNetworkPolicy() {
        return new FAZNetworkPolicy();
    }

    @Override
    public P4PHistoricalRestore createNewP4PHistoricalRestore() {
        // Stays null when there is no state, no app data, or no main group that passes the checks;
        // callers get no restore object in those cases.
        P4PHistoricalRestore restore = null;
        AppState state = getState();
        if (state != null && getState().getP4PAppData() != null) {
            // The base path comes from the "HR" parameter of the app data.
            String restore_ = getState().getP4PAppData().getParameters().optString("HR");

            // Collects, in the order getMainGroups returns them, the IDs of groups that pass
            // isFAZ, isWOCHE or isFAS; other groups are skipped.
            List<String> prios = new ArrayList<String>();
            List<Group> groups = FAZUserIssuesPolicy.getMainGroups();
            for (Group group : groups) {
                if (FAZUserIssuesPolicy.isFAZ(group)) {
                    prios.add("" + group.getGroupId());
                }
                else if (FAZUserIssuesPolicy.isWOCHE(group)) {
                    prios.add("" + group.getGroupId());
                }
                else if (FAZUserIssuesPolicy.isFAS(group)) {
                    prios.add("" + group.getGroupId());
                }
            }
            if (prios.size() > 0) {
                // Example: with HR "/restore" and matching groups 5 and 7, the result is
                // "/restore?pdf_place_ids=5,7".
                restore_ = restore_ + "?pdf_place_ids=" + TextUtils.join(",", prios);
                restore = new P4PHistoricalRestore(restore_);
            }
        }
        return restore;
    }

    @Override
    protected NotificationsPolicy createNotificationsPolicy() {
        return new FAZNotificationsPolicy();
    }

    @Override
    protected PushMessagesPolicy createPushMessagesPolicy() {
        return new FAZPushMessagesPolicy();
    }

    @Override
    protected UserIdPolicy createUserIdPolicy() {
        return new FAZUserIdPolicy();
    }

    @Override
    protected UserIssuesPolicy createUserIssuesPolicy() {
        return new FAZUserIssuesPolicy();
    }

    @Override
    public FAZAccessPolicy getAccessPolicy() {
        // The cast relies on the base class holding the object built by createAccessPolicy; the
        // other narrowing getters below rely on their create methods in the same way.
        return (FAZAccessPolicy) super.getAccessPolicy();
    }

    @Override
    public FAZDeeplinkPolicy getDeeplinkPolicy() {
        return (FAZDeeplinkPolicy) super.getDeeplinkPolicy();
    }

    public FAZUserIssuesPolicy getFAZUserIssuesPolicy() {
        return (FAZUserIssuesPolicy) super.getUserIssuesPolicy();
    }

    public Set<String> getHtmlExternalBrowserUrlPreffixes() {
        // Returns a new, empty set on every call, so no URL prefix is sent to an external browser.
        return new HashSet<String>();
    }

    @Override
    public FAZMigrationPolicy getMigrationPolicy() {
        return (FAZMigrationPolicy) super.getMigrationPolicy();
    }

    @Override
    public FAZNetworkPolicy getNetworkPolicy() {
        return (FAZNetworkPolicy) super.getNetworkPolicy();
    }

    public File getOnlinePdfsCacheDir() {
        // Resolves the "pdfs" folder under the external cache dir on first use and creates it if
        // it is missing; the result of mkdirs is not checked.
        if (mOnlinePdfsCacheDir == null) {
            mOnlinePdfsCacheDir = new File(getExternalCacheDir(), "pdfs");
            if (!mOnlinePdfsCacheDir.exists()) {
                mOnlinePdfsCacheDir.mkdirs();
            }
        }
        return mOnlinePdfsCacheDir;
    }

    @Override
    public FAZPushMessagesPolicy getPushMessagesPolicy() {
        return (FAZPushMessagesPolicy) super.getPushMessagesPolicy();
    }

    /**
     * Also ensures default text size setting is saved
     */
    public int getSettingTextSize() {
        // -1 marks a missing value, because any stored size of 0 or more is returned directly
        // without clamping.
        int textSize = getPreferences(PREFS).getInt(PREFS_FONT_SIZE, -1);

        if (textSize >= 0) {
            return textSize;
        }

        // Fallback: try to get text size from legacy version
        int textSizeLegacy = getPreferences(PREFS).getInt(PREFS_FONT_SIZE_LEGACY, -1);
        // Converts the legacy level: 2 becomes 24 and 3 becomes 32; anything else, including a
        // missing key (-1), becomes 16.
        switch (textSizeLegacy) {
            case 2: {
                textSize = 24;
                break;
            }
            case 3: {
                textSize = 32;
                break;
            }
            // Fallback: use minimum text size
            default: {
                textSize = 16;
                break;
            }
        }
        // Writes the converted size and removes the legacy key in a single synchronous commit, so
        // later calls take the early return above.
        getPreferences(PREFS).edit().putInt(PREFS_FONT_SIZE, textSize).remove(PREFS_FONT_SIZE_LEGACY).commit();

        return textSize;
    }

    @Override
    protected void initCloudManager() {
        super.initCloudManager();

        // The base setup runs before the factory is replaced.
        CloudManager.setFactory(new CloudManagerFactory());
    }

    public void initTmgs() {
        if (mTMGSAppCallback == null) {
            mTMGSAppCallback = new FAZTMGSAppCallback();
        }

        // Runs on every call, and repeated calls hand over the same callback instance.
        FAZTMGSManager.init(mTMGSAppCallback);
    }

    @Override
    protected boolean onCustomProcessAppCreate(String processName) {
        // A process whose name ends in ".pdfreader" is set up only as a PDF reader with the given
        // page and article activities; returning true tells the base class this process is
        // handled.
        if (processName.endsWith(".pdfreader")) {
            PdfReader.Initializer init = new PdfReader.Initializer(this, PdfActivity.class);
            init.setPdfArticleViewActivityClass(PdfArticleActivity.class);
            init.init();
            return true;
        }
        else {
            return false; // no such process, use standard app
        }
    }

    @Override
    public void runOnUiThread(final Runnable runnable) {
        // Without a current activity, the runnable is handed to the base method after 1000 ms.
        // That happens once, whether or not an activity has appeared by then.
        if (getCurrentActivity() == null) {
            mRunHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FAZBaseApp.super.runOnUiThread(runnable);
                }
            }, 1000);
        }
        else {
            super.runOnUiThread(runnable);
        }
    }

    @Override
    public void runOnUiThread(final Runnable runnable, int delay) {
        if (getCurrentActivity() == null) {
            // Enforces a floor of 1000 ms: a delay of 300 waits 1000, while 2500 stays 2500. The
            // deferred call then goes to the base single-argument method, not the delayed one.
            long delay_ = Math.max(delay, 1000); // minimum delay to recheck runnable
            mRunHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FAZBaseApp.super.runOnUiThread(runnable);
                }
            }, delay_);
        }
        else {
            super.runOnUiThread(runnable, delay);
        }
    }

    public void sendFeedback(String emailTo, String textAppend) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // Does nothing at all unless state, app data and PDF places are all present; the PDF
        // places are needed later to look up group names.
        if (App.get().getState() != null && App.get().getState().getP4PAppData() != null &&
                App.get().getState().getPdfPlaces() != null) {
            P4PAppData appData = App.get().getState().getP4PAppData();
            // Recipient order: the given address, then the feedback address for the device country
            // code, then the "de" entry.
            if (emailTo == null || emailTo.length() == 0) {
                emailTo = appData.getFeedbackEmails().optString(
                        App.get().p4pInstanceParams().getDeviceCountryCode());
            }
            if (emailTo == null || emailTo.length() == 0) {
                emailTo = appData.getFeedbackEmails().optString("de");
            }
            // The mailto: data limits the chooser to apps that can send email.
            intent.setData(Uri.parse("mailto:")); // only email apps handle this
            // A null recipient adds no address extra, but an empty string is still passed on.
            if (emailTo != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
            }

            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedbackMailSubject));

            // Find username from external abo
            String username = null;
            ExternalAbo externalAbo = App.get().getAccessPolicy().getFirstValidExternalAbo();
            if (externalAbo != null && externalAbo.isValid() && externalAbo instanceof FAZExternalAbo) {
                username = ((FAZExternalAbo) externalAbo).getCurrentLogin();
            }
            // The username line is included only when the first valid external abo is of the
            // FAZExternalAbo type and has a non-empty login.
            String usernameStr = username != null && username.length() > 0
                    ? getString(R.string.feedbackMailUsername, username) : "";

            String udid = App.get().getUDID();
            String userId = App.get().getUserIdPolicy().getUserId().appId;
            String appVersion = App.get().p4pInstanceParams().getAppVersion() +
                    "(" + App.get().p4pInstanceParams().getAppVersionCode() + ")";
            String osVersion = App.get().p4pInstanceParams().getOsVersion();
            String deviceName = App.get().p4pInstanceParams().getDeviceType();
            Date currentDate = App.get().currDate();

            // Date and time are formatted in the CET zone with a German locale, whatever the
            // device settings are.
            DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
            df1.setTimeZone(TimeZone.getTimeZone("CET"));
            DateFormat df2 = new SimpleDateFormat("HH:mm '(CET)'", Locale.GERMAN);
            df2.setTimeZone(TimeZone.getTimeZone("CET"));
            String dateStr = df1.format(currentDate);
            String timeStr = df2.format(currentDate);

            StringBuilder emailText = new StringBuilder();
            // The arguments fill the feedbackMailContent template in this order: username line,
            // version with its code in parentheses, OS, device, UDID, user id, date and time.
            emailText.append(String.format(getString(R.string.feedbackMailContent),
                    usernameStr, appVersion, osVersion, deviceName, udid, userId, dateStr, timeStr));

            if (textAppend != null) {
                emailText.append(textAppend);
            }

            // Add info about access
            PdfPlaces pdfPlaces = App.get().getState().getPdfPlaces();
            // Adds one line per access item: coupons with their product id, probe abos with their
            // group name (skipped if the group is unknown), and SINGLE and ABO items with their
            // product id, using the same template for both.
            if (App.get().getAccessPolicy().getAccessModel() != null) {
                for (AccessItem accessItem : App.get().getAccessPolicy().getAccessModel().getItems()) {
                    if (accessItem.isCoupon()) {
                        emailText.append(String.format(getString(R.string.feedbackMailGutschein),
                                accessItem.getProductId()));
                    }
                    else if (accessItem.isProbeAbo()) {
                        Group group = pdfPlaces.findGroupById(accessItem.getGroupId());
                        if (group != null) {
                            emailText.append(String.format(getString(R.string.feedbackMailProbeabo),
                                    group.getName()));
                        }
                    }
                    else if (accessItem.getType() == AccessItem.TYPE.SINGLE) {
                        emailText.append(String.format(getString(R.string.feedbackMailiTunesAbo),
                                accessItem.getProductId()));
                    }
                    else if (accessItem.getType() == AccessItem.TYPE.ABO) {
                        emailText.append(String.format(getString(R.string.feedbackMailiTunesAbo),
                                accessItem.getProductId()));
                    }
                }
            }

            // Add info about external access
            List<ExternalAbo> externalAbos = App.get().getAccessPolicy().getValidExternalAbos();
            // Adds one line per abo item whose group is found among the PDF places; abos of other
            // types, and items with null lists, add nothing.
            for (ExternalAbo abo : externalAbos) {
                if (abo instanceof FAZExternalAbo) {
                    List<FAZExternalAbo.FAZExternalAboItem> aboItems = ((FAZExternalAbo) abo).getAbos();
                    if (aboItems != null) {
                        for (FAZExternalAbo.FAZExternalAboItem item : aboItems) {
                            Group group = pdfPlaces.findGroupById(item.getGroupId());
                            if (group != null) {
                                emailText.append(String.format(getString(R.string.feedbackMailExternalabo),
                                        group.getName()));
                            }
                        }
                    }
                }
            }

            intent.putExtra(Intent.EXTRA_TEXT, emailText.toString());
            try {
                App.get().getCurrentActivity().startActivity(Intent.createChooser(intent,
                        App.get().getString(R.string.feedback_choose_app)));
            } catch (ActivityNotFoundException e) {
                // If no app can take the intent, the user sees a message instead.
                App.get().popups().newMsg(R.string.noEmailClient)
                        .setNeutralBtn(R.string.ok, null).show();
            }
        } // if everything is ok
    }

    public void setOnboardingShown() {
        // Stores the current version code, not ONBOARDING_VERSION, so any install at or above the
        // threshold stops showing onboarding after this call.
        int appVersion = p4pInstanceParams().getAppVersionCode();
        getPreferences(PREFS).edit().putInt(PREF_ONBOARDING_VERSION_SHOWN, appVersion).apply();
    }

    public void setSettingTextSize(int textSize) {
        getPreferences(PREFS).edit().
                putInt(PREFS_FONT_SIZE, textSize).
                commit();
        // The commit is synchronous, so listeners reacting to evTextSizeChanged already read the
        // new size.
        EV.post("evTextSizeChanged", textSize);
    }

    @Override
    public boolean shouldOutputException() {
        return true;
    }

    public boolean shouldShowOnbarding() {
        int appVersion = p4pInstanceParams().getAppVersionCode();
        int versionShown = getPreferences(PREFS).
                getInt(PREF_ONBOARDING_VERSION_SHOWN, -1);

        // Example: version code 120 with nothing stored gives -1 < 100, so onboarding shows; after
        // setOnboardingShown stores 120, it no longer does. A version code below 100 never shows
        // it.
        return appVersion >= ONBOARDING_VERSION &&
                versionShown < ONBOARDING_VERSION;
    }

}
