/*
 * Builds, places, resizes and tracks Google Ad Manager banner adverts for the app, and keeps the
 * app-wide targeting and debug settings they use. A single shared manager, created on first use,
 * reads its debug flags and custom keyword from private preferences, seeds the global targeting
 * map and starts the Mobile Ads SDK. Callers get a GAdvert from createAdvert, may add per-advert
 * targeting, then call load with a container and callback. load merges per-advert and global
 * targeting into one request, and the SDK answers through the GAdvert listener methods, a timeout
 * task and an AppEventHandler that lets the creative resize or hide itself. The callback is held
 * weakly, so the caller must keep its own reference for results to arrive.
 */
package com.obnomex.app.model;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.admanager.AppEventListener;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tracking.ConsentManager;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lazily created singleton; obtain it through sharedManager(), since the constructor is private.
 */
public class AdManager {

    /**
     * One advert slot: it owns its AdManagerAdView, is its own AdListener, and reports outcomes to
     * a weakly held GAdvertCallback.
     */
    public class GAdvert extends AdListener {
        protected AdManagerAdView mAdView;
        protected String mAdUnitId;
        protected AdSize mRequestedAdSize;
        /**
         * Per-advert targeting, merged with the manager's global lists at request time; values
         * here are not de-duplicated on insert.
         */
        protected Map<String, List<String>> mTargetingLists = new HashMap<>();
        /**
         * Weak so a held advert does not keep a destroyed screen's container alive; lookups must
         * tolerate null.
         */
        protected WeakReference<ViewGroup> mTargetView;
        protected WeakReference<GAdvertCallback> mGAdvertCallback;
        protected boolean mIsAttached = false;
        /**
         * When above zero, load skips the real request and reports "not available" after this
         * delay.
         */
        protected int mTestNotAvailTimeoutMillis = 0;


        protected String mIssueName;
        protected String mIssueType;

        /**
         * A null issue leaves name and type null, which later makes createLevel1Placeholder return
         * null, so no placeholder keyword is added.
         */
        protected GAdvert(String adUnitId, Issue issue) {
            this.mAdUnitId = adUnitId;
            if(issue != null) {
                if(FAZUserIssuesPolicy.isFAS(issue.getGroup())) {
                    mIssueName = "FAS";
                } else {
                    mIssueName = "FAZ";
                }
                mIssueType = issue.getFiletype();
            }
        }

        public String getAdUnitId() {
            return mAdUnitId;
        }

        /**
         * Creates the list for a new key on first use and appends every value, duplicates
         * included; only values set before load() reach the request.
         */
        public void addCustomTargeting(String key, String... values) {
            List<String> targetingList = mTargetingLists.get(key);
            if (targetingList == null) {
                targetingList = new ArrayList<>();
                mTargetingLists.put(key, targetingList);
            }

            for (int x = 0; x < values.length; x++) {
                targetingList.add(values[x]);
            }
        }

        /**
         * Keeps mAdView, so a later load() re-adds the same view without a new request; only
         * releaseAdResources() drops it.
         */
        public void detach(ViewGroup gv) {
            gv.removeView(mAdView);
            mIsAttached = false;
        }

        /**
         * Joins issue name, content kind, platform and form factor with underscores, e.g. a FAS
         * html issue on a tablet gives "FAS_multimedia_app_android_tablet". Any file type other
         * than html or pdf, or a missing name or type, yields null.
         */
        private String createLevel1Placeholder() {
            List<String> placeholder = new ArrayList<>();
            if(mIssueName == null)  return null;
            if(mIssueType == null)  return null;

            placeholder.add(mIssueName);

            if(mIssueType.equalsIgnoreCase("html")) {
                placeholder.add("multimedia");
            } else if(mIssueType.equalsIgnoreCase("pdf")) {
                placeholder.add("epaper");
            } else {
                return null;
            }
            placeholder.add("app");
            placeholder.add("android");

            if(App.get().isTabletUi()) {
                placeholder.add("tablet");
            } else {
                placeholder.add("phone");
            }

            return TextUtils.join("_", placeholder);
        }

        public View getAdView() {
            return mAdView;
        }

        /**
         * Posts a one-shot check MAX_LOADING_TIME_IN_MS (5000 ms) after the request; if the view
         * is still loading then, it is paused and destroyed and the callback hears "not
         * available".
         */
        private void startTimeoutTask(){
            logAdEvent(DBG_LOG, "startTimeoutTask() start");
            Handler handler = new Handler();
            Runnable timedTask = new Runnable(){
                @Override
                public void run(){
                    try {
                        logAdEvent(DBG_LOG, "startTimeoutTask() timeout reached ");
                        // A finished load, successful or failed, makes this a no-op, since the
                        // listener methods already reported the outcome.
                        if(mAdView.isLoading()){
                            logAdEvent(DBG_LOG, "startTimeoutTask() mAdView.isLoading() ");
                            mAdView.pause();
                            mAdView.destroy();
                            if(mGAdvertCallback != null && mGAdvertCallback.get() != null) {
                                mGAdvertCallback.get().onAdvertNotAvailable(GAdvert.this);
                            }
                            logAdEvent(DBG_LOG, "startTimeoutTask() loading force stop ");
                        }
                    } catch (Throwable e) {
                        logAdEvent(DBG_LOG, "startTimeoutTask() error", e);
                    }
                    logAdEvent(DBG_LOG, "startTimeoutTask() done");
                }
            };
            handler.postDelayed(timedTask, MAX_LOADING_TIME_IN_MS);
        }

        /**
         * Must be called on the UI thread, since it creates and adds views. If an advert view
         * already exists it is only re-attached to the new container, with no fresh request and no
         * new callback event.
         */
        public void load(ViewGroup parentContainer, GAdvertCallback adFeedback) {
            logAdEvent(DBG_LOG, "load() " + mAdUnitId);
            mTargetView = new WeakReference<>(parentContainer);

            mGAdvertCallback = new WeakReference<>(adFeedback);
            mIsAttached = true;
            if(mAdView != null) {
                logAdEvent(DBG_LOG, "load() already have adview " + mAdView.getAdUnitId());
                parentContainer.addView(mAdView);
                return;
            }


            mAdView = new AdManagerAdView(parentContainer.getContext());
            mAdView.setBackgroundColor(Color.BLACK);
            mAdView.setTag(this);
            mAdView.setAdListener(this);
            mAdView.setVisibility(View.VISIBLE);
            mAdView.setManualImpressionsEnabled(true);
            mAdView.setAdUnitId(mAdUnitId);
            // The initial size comes from the whole screen, not the container, because the
            // container may not be laid out yet; onAdLoaded later narrows it to the container.
            mRequestedAdSize = getBestFitAdSize(parentContainer, false);
            mAdView.setAdSizes(mRequestedAdSize);
            mAdView.setManualImpressionsEnabled(true);

            AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
            if(AdManager.this.isTrackingDisabled()){
                Bundle extras = new Bundle();
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }

            // The union of keys means a key set only globally or only on this advert is still
            // sent.
            Set<String> uniqueKeySet = new HashSet<>();
            uniqueKeySet.addAll(mTargetingLists.keySet());
            uniqueKeySet.addAll(mGlobalTargetingLists.keySet());

            // One list reused for every key and cleared at the top of each pass.
            List<String> valueList = new ArrayList<>();
            for (String key : uniqueKeySet) {
                valueList.clear();

                // Order per key is local values, then for "kw" the issue placeholder, then global
                // values not already present. For example local kw ["a"] and global kw
                // ["a","nospa"] send ["a", placeholder, "nospa"].
                List<String> localList = mTargetingLists.get(key);
                if (localList != null) {
                    valueList.addAll(localList);
                }
                if (key.equalsIgnoreCase("kw")) {
                    String level1KW = createLevel1Placeholder();
                    if(level1KW != null) {
                        valueList.add(level1KW);
                    }
                }

                List<String> globalList = mGlobalTargetingLists.get(key);
                if (globalList != null) {
                    for (int i = 0; i < globalList.size(); i++) {
                        String keyWord = globalList.get(i);
                        if (!valueList.contains(keyWord)) {
                            valueList.add(keyWord);
                        }
                    }
                }
                builder.addCustomTargeting(key, valueList);
            }

            AdManagerAdRequest adRequest = builder.build();

            // The view is added before the request so it has a parent when the ad arrives and
            // onAdLoaded can measure that parent.
            parentContainer.addView(mAdView);

            // Test path: the added view never loads, the callback fires from a background thread
            // after the delay, and no timeout task or app-event listener is set.
            if(this.mTestNotAvailTimeoutMillis > 0) {
                new Thread() {
                    public void run() {
                        try{
                            Thread.sleep(mTestNotAvailTimeoutMillis);
                        } catch(Throwable t) {
                        }
                        if(mGAdvertCallback != null) {
                            GAdvertCallback cb = mGAdvertCallback.get();
                            if(cb != null) {
                                cb.onAdvertNotAvailable(GAdvert.this);
                            }
                        }
                    }
                }.start();
                return;
            }

          mAdView.loadAd(adRequest);
          // The app-event listener receives creative commands (setsize, log, noad) handled by
          // AppEventHandler.
          mAdView.setAppEventListener(new AppEventHandler(mAdView));

          // Starting the watchdog only after loadAd means a slow response is cut off five seconds
          // later.
          startTimeoutTask();
        }

        /**
         * Removes the view from its container if that container is still reachable, destroys it
         * and clears the field, so the next load() builds a new view and request.
         */
        public void releaseAdResources() {
            logAdEvent(DBG_LOG, "releaseAdResources() ");
            if(mAdView != null) {
                logAdEvent(DBG_LOG, "releaseAdResources() "+ mAdView.getAdUnitId());
                if(mTargetView != null) {
                    ViewGroup gv = mTargetView.get();
                    if(gv != null) {
                        gv.removeView(mAdView);
                    }
                }
                mAdView.destroy();
            }
            mAdView = null;
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {

            // Codes outside the four listed are not logged, but every failure still reaches the
            // callback below.
            switch (loadAdError.getCode()) {
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    logAdEvent(DBG_LOG, "onAdFailedToLoad( ERROR_CODE_INVALID_REQUEST )");
                    break;
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    logAdEvent(DBG_LOG, "onAdFailedToLoad( ERROR_CODE_INTERNAL_ERROR )");
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    logAdEvent(DBG_LOG, "onAdFailedToLoad( ERROR_CODE_NETWORK_ERROR )");
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    logAdEvent(DBG_LOG, "onAdFailedToLoad( ERROR_CODE_NO_FILL )");
            }

            if(mGAdvertCallback != null) {
                GAdvertCallback cb = mGAdvertCallback.get();
                if(cb != null) {
                    cb.onAdvertNotAvailable(this);
                }
            }
        }

        /**
         * Runs on success: the ad is resized to the container's current size in dp, then the
         * callback hears onAdvertLoaded. The callback fires even when the container has been
         * collected.
         */
        @Override
        public void onAdLoaded() {
            if(mTargetView != null) {
                ViewGroup gv = mTargetView.get();
                if(gv != null && mAdView != null) {
                    // True measures the container's own width and height, giving the full space it
                    // offers rather than a preset size.
                    AdSize adsize = getBestFitAdSize(gv, true);
                    mAdView.setAdSizes(adsize);
                    mAdView.setVisibility(View.VISIBLE);
                    gv.postInvalidate();
                    ViewTreeObserver vto = mAdView.getViewTreeObserver();
                    // Re-fits after each layout pass so a rotation or container resize updates the
                    // ad size; it only sets a new size when it differs from the current one, which
                    // avoids a layout loop.
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                logAdEvent(DBG_LOG, "AD: "+ mAdView.getAdUnitId()+" onGlobalLayout current "+mAdView.getAdSize().toString());
                                if(mAdView != null) {
                                    AdSize bestFit = getBestFitAdSize(mAdView, true);
                                    logAdEvent(DBG_LOG, "AD: "+ mAdView.getAdUnitId()+" onGlobalLayout best fit "+bestFit.toString());
                                    if(!bestFit.equals(mAdView.getAdSize())) {
                                        mAdView.setAdSizes(bestFit);
                                        mAdView.postInvalidate();
                                    }
                                }
                            } catch(Throwable e) {}
                        }
                    });
                }
            }
            if(mGAdvertCallback != null) {
                GAdvertCallback cb = mGAdvertCallback.get();
                if(cb != null) {
                    cb.onAdvertLoaded(this);
                }
            }
        }

        /**
         * Needed because manual impressions are enabled in load(); without this call no impression
         * is counted. Does nothing after release.
         */
        public void recordAdImpression() {
            if(mAdView != null) {
                mAdView.recordManualImpression();
            }
        }

        public void setTestModeNotAvail(int millis) {
            this.mTestNotAvailTimeoutMillis = 5000;
        }
    }

    /**
     * Reacts to app events the ad creative sends. Event names are compared in lower case, so
     * "SetSize" and "setsize" match.
     */
    private class AppEventHandler implements AppEventListener {

        private AdManagerAdView adView;

        AppEventHandler(AdManagerAdView adView) {
            this.adView = adView;
        }

        @Override
        public void onAppEvent(String name, final String info) {
            if("setsize".equals(name.toLowerCase())){
                // info is "width:height" or "width:height:duration:steps", "max" meaning the screen size
                String[] s = info.split(":");
                logAdEvent("AdManager", "AppEvent setsize!"+"\n"+"AdUnitID_"+ adView.getAdUnitId()+": "+info );
                try {
                    DisplayMetrics adMetrics = adView.getResources().getDisplayMetrics();
                    // Screen size in dp; the parent's measured size then replaces it when the
                    // parent has been measured, so margins centre against the container.
                    int iWw = (int)Math.floor( (float)adMetrics.widthPixels / adMetrics.density);
                    int iWh = (int)Math.floor( (float)adMetrics.heightPixels / adMetrics.density);
                    int iCw = "max".equals(s[0]) ? iWw : Integer.parseInt(s[0]);
                    int iCh = "max".equals(s[1]) ? iWh : Integer.parseInt(s[1]);

                    if(adView.getParent() != null && adView.getParent() instanceof ViewGroup){
                        ViewGroup ag1 = (ViewGroup)adView.getParent();
                        if(ag1.getMeasuredWidth() > 0) iWw = (int) Math.floor((float)ag1.getMeasuredWidth() / adMetrics.density);
                        if(ag1.getMeasuredHeight() > 0) iWh = (int) Math.floor((float)ag1.getMeasuredHeight() / adMetrics.density);
                    }

                    logAdEvent("AdManager", "AppEvent setsize!"+"\n"+"AdUnitID_"+ adView.getAdUnitId()+" parent: "+iWw+":"+iWh );
                    // Two parts set the size at once; four parts animate it. Three or five or more
                    // parts skip resizing but still adjust margins below.
                    if(s.length == 2) {
                        logAdEvent("AdManager", "AppEvent setsize!"+"\n"+"AdUnitID_"+ adView.getAdUnitId()+" width: "+iCw+" height: "+iCh );

                        AdSize try_s = new AdSize(iCw, iCh);
                        adView.setAdSizes(try_s);
                    }else if(s.length == 4){
                        // The animation starts from the view's current size in dp, e.g. 600x500 px
                        // at density 2 is 300x250.
                        int iSw = (int)((this.adView.getWidth()) / adMetrics.density);
                        int iSh = (int)((this.adView.getHeight()) / adMetrics.density);
                        final int iDtime = Integer.parseInt(s[2]);
                        // A zero or negative step count becomes 1, which avoids dividing by zero
                        // below.
                        final int iSteps = Integer.parseInt(s[3])>0?Integer.parseInt(s[3]):1;

                        logAdEvent("AdManager", "AppEvent setsize!"+"\n"+"AdUnitID_"+ adView.getAdUnitId()+" width: "+iCw+" height: "+iCh+" steps: "+iSteps );

                        // Each step is posted at iStepTime*i, and step i sets start + (target -
                        // start) * i / steps. For example 300x250 to 300x600 over 1000 ms in 4
                        // steps runs at 250, 500, 750 and 1000 ms with heights 337, 425, 512 and
                        // 600.
                        for(int i = 1; i <= iSteps; i++){
                            final int finaliCw = iCw;
                            final int finaliCh = iCh;
                            final double fiSw = iSw;
                            final double fiSh = iSh;
                            final int finali_step = i;
                            // Integer division, so a duration not divisible by the step count ends
                            // slightly early, e.g. 1000 ms in 3 steps gives 333 ms per step.
                            final int iStepTime = iDtime/iSteps;
                            this.adView.postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            AdSize try_tmp = new AdSize(
                                                    (int)(fiSw + ((finaliCw - fiSw)/iSteps)*finali_step),
                                                    (int)(fiSh + ((finaliCh - fiSh)/iSteps)*finali_step)
                                            );
                                            adView.setAdSizes(try_tmp);
                                        }
                                    },
                                    iStepTime * i
                            );

                        }
                    }

                    // When the creative is larger than its container, equal negative margins
                    // centre it. For example a 400 dp creative in a 360 dp parent at density 2
                    // gives (360-400)*2/2 = -40 px on each side. Otherwise the margins are reset
                    // to 0.
                    if(adView.getLayoutParams() instanceof FrameLayout.LayoutParams){
                        FrameLayout.LayoutParams flp1 = (FrameLayout.LayoutParams)adView.getLayoutParams();
                        if(iWw > 0 && iWw < iCw){
                            flp1.leftMargin = (int)Math.floor((float)(iWw - iCw)*adMetrics.density/2);
                            flp1.rightMargin = (int)Math.floor((float)(iWw - iCw)*adMetrics.density/2);
                        }else{
                            flp1.leftMargin = 0;
                            flp1.rightMargin = 0;
                        }
                        if(iWh > 0 && iWh < iCh){
                            flp1.topMargin = (int)Math.floor((float)(iWh - iCh)*adMetrics.density/2);
                            flp1.bottomMargin = (int)Math.floor((float)(iWh - iCh)*adMetrics.density/2);
                        }else {
                            flp1.topMargin = 0;
                            flp1.bottomMargin = 0;
                        }
                        logAdEvent("AdManager", "AppEvent setsize!"+"\n"+"AdUnitID_"+ adView.getAdUnitId()+" layoutParams: "+flp1.leftMargin+":"+flp1.rightMargin+":"+flp1.topMargin+":"+flp1.bottomMargin );
                        adView.setLayoutParams(flp1);
                    }
                    adView.requestLayout();
                    adView.invalidate();

                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

            }else if("log".equals(name.toLowerCase())){
                logAdEvent("AdManager", "AppEvent received!"+"\n"+"AdUnitID_"+ adView.getAdUnitId()+": "+info );
                Log.v("Admanager","AdUnitID_"+ adView.getAdUnitId()+": "+info );
            }else if("noad".equals(name.toLowerCase())){
                logAdEvent("AdManager", "AppEvent noad!"+"\n"+"AdUnitID_"+ adView.getAdUnitId()+": "+info );
                // Hidden through the parent's post so the change runs on the UI thread after the
                // current event is handled.
                if(adView.getParent() != null && adView.getParent() instanceof ViewGroup){
                    ((ViewGroup)adView.getParent()).post(new Runnable() {
                        @Override
                        public void run() {
                            adView.setVisibility(View.GONE);
                        }
                    });
                }
            }

        }
    }

    /**
     * Results of a load; both methods can be reached more than once for one load, e.g. a failure
     * plus the timeout.
     */
    public interface GAdvertCallback {
        public void onAdvertLoaded(GAdvert g);
        public void onAdvertNotAvailable(GAdvert g);
    }

    /**
     * Private preference file and keys that persist the debug-dialog settings across restarts.
     */
    private static final String SHARED_PREFERENCES_NAME = "AdPrefs";
    private static final String SHARED_PREFERENCES_KEYWORD_KEY = "adKeyword";
    private static final String SHARED_PREFERENCES_ENABLE_FILE_LOG_KEY = "fileLog";
    private static final String SHARED_PREFERENCES_DEBUG_MODE_KEY = "debugMode";
    private static final String SHARED_PREFERENCES_JS_DEBUG_MODE_KEY = "JSdebugMode";

    /**
     * Index 0 is the phone size, index 1 the tablet size, chosen in getBestFitAdSize by
     * orientation and isTablet().
     */
    public static AdSize[] PREDEF_AD_SIZES_PORT = { new AdSize(310,480),  new AdSize(750, 1024) };
    public static AdSize[] PREDEF_AD_SIZES_LAND = { new AdSize(480, 310),  new AdSize(1024, 750) };

    public static final String DBG_LOG = "AdManager";
    /**
     * Five seconds, the delay used by the load watchdog in startTimeoutTask.
     */
    public static final long MAX_LOADING_TIME_IN_MS = 1000l * 5l;

    private static AdManager sharedManager = null;
    /**
     * App-wide targeting added to every request; required keys are restored whenever entries are
     * reset.
     */
    protected Map<String, List<String>> mGlobalTargetingLists = new HashMap<>();

    private String mCurrentKeyword;
    private boolean mEnabledFLog;
    private boolean mDebugMode;
    private boolean mJSDebugMode;

    /**
     * Order matters: preferences are read first so reloadCustomKW sees the stored keyword, and the
     * required parameters are added before it.
     */
    private AdManager(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        mCurrentKeyword = preferences.getString(SHARED_PREFERENCES_KEYWORD_KEY, null);
        mEnabledFLog = preferences.getBoolean(SHARED_PREFERENCES_ENABLE_FILE_LOG_KEY, false);
        mDebugMode = preferences.getBoolean(SHARED_PREFERENCES_DEBUG_MODE_KEY, false);
        mJSDebugMode = preferences.getBoolean(SHARED_PREFERENCES_JS_DEBUG_MODE_KEY, false);
        addRequiredCustomTargetingParams();
        reloadCustomKW();

        // Initialisation runs once per process, since the manager is a singleton; the completion
        // lambda only logs each adapter's state.
        MobileAds.initialize(FAZApp.get(), initializationStatus -> logInitializationStatusEvent(initializationStatus));
    }


    /**
     * Only logs in debug mode, to the app file log when file logging is on and to logcat
     * otherwise. It calls sharedManager(), so it creates the manager if none exists yet.
     */
    public static void logAdEvent(String TAG, String msg) {
        if(sharedManager().isDebugMode()) {
            if(sharedManager().mEnabledFLog) {
                App.logf(TAG, msg);
            } else {
                Log.d(TAG, msg);
            }
        }
    }

    public static void logAdEvent(String TAG, String msg, Throwable throwable) {
        if(sharedManager().isDebugMode()) {
            if(sharedManager().mEnabledFLog) {
                App.logf(TAG, msg, throwable);
            } else {
                Log.e(TAG, msg, throwable);
            }
        }
    }


    /**
     * Creates the manager from the application context on the first call and returns the same
     * instance afterwards.
     */
    public static AdManager sharedManager() {
        if(sharedManager == null) {
            sharedManager = new AdManager(FAZApp.get());
        }
        return sharedManager;
    }

    private boolean webViewDebugEnabled() {
        return true;
    }
   
    /**
     * Unlike the per-advert version, this skips values already present for the key, so repeated
     * calls from reset methods add no duplicates.
     */
    public void addCustomTargetingGlobal(String key, String... values) {
        List<String> targetingList = mGlobalTargetingLists.get(key);
        if(targetingList == null){
            targetingList = new ArrayList<>();
            mGlobalTargetingLists.put(key, targetingList);
        }

        for(int x = 0; x < values.length; x++) {
            if(!targetingList.contains(values[x])) {
                targetingList.add(values[x]);
            }
        }
    }

    /**
     * Re-run after every reset so the fixed tile, type, keyword, app version and document values
     * are always present. A version like 3.2.1 is sent as "3_2_1", and a missing or empty version
     * sends no appver.
     */
    public void addRequiredCustomTargetingParams(){
        addCustomTargetingGlobal("tile", "1");

        addCustomTargetingGlobal("iqadtype", "app");
        addCustomTargetingGlobal("kw", "iqadtileFull", "nospa", "enozqi", "digtransform");

        String version = App.get().getAppVersionFromManifest();
        if(version != null && version.length() > 0){
            addCustomTargetingGlobal("appver", version.replace(".", "_"));
        }
        addCustomTargetingGlobal("doc", "swipe");
    }

    public GAdvert createAdvert(String adUnitId, Issue issue) {
        return new GAdvert(adUnitId, issue);
    }

    /**
     * Reads the tablet or phone prefix setting, scoped to the client when one is given. Any
     * failure while reaching the settings, for example state not loaded yet, returns an empty
     * string.
     */
    public String getAdPositionPrefix(String client) {
        try {
            String dev;
            if(isTablet()) {
                dev = "adPrefixTablet";
            } else {
                dev = "adPrefixPhone";
            }
            if(client == null) {
                return App.get().getState().getP4PAppData().getSettings().getSetting(dev, "");
            } else {
                return App.get().getState().getP4PAppData().getSettings().getSetting(client, dev, "");
            }
        } catch(Throwable t) {
            return "";
        }
    }

    public String getAdsCustomKeywords() {
        return mCurrentKeyword;
    }

    /**
     * With viewportSize the view's own size is returned in dp. Otherwise the screen decides: width
     * less than height means portrait, and a square screen counts as landscape. For example
     * 1080x1920 px at density 3 is 360x640 dp, portrait, and a phone, so 310x480.
     */
    public AdSize getBestFitAdSize(ViewGroup vg, boolean viewportSize) {
        DisplayMetrics dm = vg.getResources().getDisplayMetrics();

        int pixWw = viewportSize?vg.getWidth() : dm.widthPixels;
        int pxWh = viewportSize?vg.getHeight() : dm.heightPixels;
        int wpThreshd = Math.round((float) pixWw / (float) dm.density);
        int hpThreshd = Math.round((float) pxWh / (float) dm.density);

        if (viewportSize) {
            return new AdSize(wpThreshd, hpThreshd);
        }

        boolean isLand;

        if(wpThreshd < hpThreshd) {
            isLand = false;
        } else {
            isLand = true;
        }

        if(!isLand) {
            if (isTablet()) {
                return PREDEF_AD_SIZES_PORT[1];
            } else {
                return PREDEF_AD_SIZES_PORT[0];
            }
        } else {
            if (isTablet()) {
                return PREDEF_AD_SIZES_LAND[1];
            } else {
                return PREDEF_AD_SIZES_LAND[0];
            }
        }
    }

    public boolean isDebugMode() {
        return mDebugMode;
    }

    public boolean isJSDebugMode() {
        return mJSDebugMode;
    }

    /**
     * Uses the screen in dp with two thresholds that swap with orientation: the long side against
     * 1024 or the short side against 750. For example 1280x800 dp in landscape is a tablet, while
     * 360x640 dp in portrait is not.
     */
    public boolean isTablet() {
        DisplayMetrics dm = App.get().getResources().getDisplayMetrics();
        int pxWw = dm.widthPixels;
        int pxWh = dm.heightPixels;
        int wdpThreshd = Math.round((float) pxWw / (float) dm.density);
        int hdpThreshd = Math.round((float) pxWh / (float) dm.density);
        boolean isTablet = false;
        boolean isLand = wdpThreshd > hdpThreshd;
        final int largeThreshold = 1024;
        final int smallThreshold = 750;
        if (isLand) {
            isTablet |= wdpThreshd >= largeThreshold;
            isTablet |= hdpThreshd >= smallThreshold;
        } else {
            isTablet |= wdpThreshd >= smallThreshold;
            isTablet |= hdpThreshd >= largeThreshold;
        }
        return isTablet;
    }

    /**
     * With consent handling enabled, an unset preference counts as tracking allowed; otherwise the
     * stored flag is inverted. Without consent handling the tracking manager decides.
     */
    public boolean isTrackingDisabled() {
        if (ConsentManager.get().isConsentEnabled()){
            boolean analyse = true;
            SharedPreferences preferences = App.get().getDefaultPreferences();
            if(preferences.contains("prefGOOGLE_ADSTrackingOn")) {
                analyse = preferences.getBoolean("prefGOOGLE_ADSTrackingOn", false);
            }
            return !analyse;
        }
        return FAZTrackingManager.get().isTrackingDisabled();
    }

    /**
     * Removing "kw" also drops keywords added by other callers. Required keywords come back
     * through resetCustomTargeting, and the stored keyword is then added as one value, unsplit.
     */
    public void reloadCustomKW() {
        resetCustomTargeting("kw");
        String allWords = getAdsCustomKeywords();

        if(allWords != null && allWords.length() > 0) {
            addCustomTargetingGlobal("kw", allWords);
        }

    }

    /**
     * Clears every global key, including ones added by callers, then restores only the required
     * set.
     */
    public void resetCustomTargeting() {
        mGlobalTargetingLists.clear();
        addRequiredCustomTargetingParams();
    }

    public void resetCustomTargeting(String key) {
        mGlobalTargetingLists.remove(key);
        addRequiredCustomTargetingParams();
    }

    /**
     * Stores the inverse, tracking on = not disabled. It writes when the key is missing or the
     * value changes, and skips the write when it is already equal.
     */
    public void setTrackingDisabled(boolean disabled) {
        SharedPreferences preferences = App.get().getDefaultPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        if (!preferences.contains("prefGOOGLE_ADSTrackingOn")) {
            editor.putBoolean("prefGOOGLE_ADSTrackingOn", !disabled).apply();
            return;
        }
        if (disabled == !preferences.getBoolean("prefGOOGLE_ADSTrackingOn", true)) {
            return;
        }
        editor.putBoolean("prefGOOGLE_ADSTrackingOn", !disabled).apply();
    }

    /**
     * Does nothing for a null or finishing activity, since a dialog cannot be shown there.
     */
    public void showDebugDialog(final Activity contextActivity) {
        if(contextActivity != null && !contextActivity.isFinishing()) {
            LayoutInflater inflater = LayoutInflater.from(contextActivity);
            View rootView = inflater.inflate(R.layout.ad_debug_dialog, null);

            final CheckBox debugCheckBox = rootView.findViewById(R.id.AdDebugDialog_AdDebugModeCheckbox);
            final CheckBox jsCheckBox = rootView.findViewById(R.id.AdDebugDialog_JSDebugModeCheckbox);
            final EditText keywordField = rootView.findViewById(R.id.AdDebugDialog_KeywordEditText);
            final CheckBox fileLogCheckBox = rootView.findViewById(R.id.AdDebugDialog_FileLogCheckbox);

            debugCheckBox.setChecked(mDebugMode);
            jsCheckBox.setChecked(mJSDebugMode);
            keywordField.setText(mCurrentKeyword);
            // The file-log box is read-only here, so saving only writes back the value already
            // stored.
            fileLogCheckBox.setEnabled(false);
            fileLogCheckBox.setChecked(mEnabledFLog);

            AlertDialog.Builder builder = new AlertDialog.Builder(contextActivity);
            builder.setTitle(contextActivity.getString(R.string.ad_debug_dialog_title));
            builder.setView(rootView);
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An empty field clears the keyword in memory and removes it from preferences.
                    mCurrentKeyword = null;
                    if (keywordField.getText() != null && keywordField.getText().length() > 0) {
                        mCurrentKeyword = keywordField.getText().toString();
                    }
                    mDebugMode = debugCheckBox.isChecked();
                    mJSDebugMode = jsCheckBox.isChecked();
                    mEnabledFLog = fileLogCheckBox.isChecked();

                    SharedPreferences preferences = FAZApp.get().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(SHARED_PREFERENCES_DEBUG_MODE_KEY, mDebugMode);
                    editor.putBoolean(SHARED_PREFERENCES_JS_DEBUG_MODE_KEY, mJSDebugMode);
                    editor.putBoolean(SHARED_PREFERENCES_ENABLE_FILE_LOG_KEY, mEnabledFLog);
                    if (mCurrentKeyword != null && mCurrentKeyword.length() > 0) {
                        editor.putString(SHARED_PREFERENCES_KEYWORD_KEY, mCurrentKeyword);
                    } else {
                        editor.remove(SHARED_PREFERENCES_KEYWORD_KEY);
                    }
                    // Applies the new keyword to global targeting right away, so the next load()
                    // uses it; commit then writes the settings synchronously.
                    reloadCustomKW();
                    editor.commit();
                }
            });

            // The tracking-info button only appears when consent handling is active.
            if(ConsentManager.get().isConsentEnabled()) {
                builder.setNeutralButton(R.string.ad_debug_dialog_show_tracking, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ConsentManager.get().showDebugInfo(contextActivity);
                    }
                });
            }

            builder.show();
        }
    }

    private static void logAdapterStatusEvent(String adapterClass, AdapterStatus status) {
        String logMessage = "init | " + adapterClass + ": " + status.getInitializationState();
        logAdEvent(DBG_LOG, logMessage);
    }

    /**
     * Completion handler for SDK initialisation; logs one line per mediation adapter.
     */
    private static void logInitializationStatusEvent(final InitializationStatus initializationStatus) {
        final Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
        statusMap.forEach((adapterClass, status) -> logAdapterStatusEvent(adapterClass, status));
    }

    /**
     * Collects WebViews under a view: direct WebView children come before those found deeper in
     * child groups. A WebView is returned without searching inside it, and any other non-group
     * view gives an empty list.
     */
    public static List<WebView> findWebViews(View v) {
        List<WebView> out = new ArrayList<>();
        if(v instanceof WebView) {
            out.add((WebView)v);
        } else if(v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;

            for(int i=0; i<vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if(child instanceof WebView) {
                    out.add((WebView)child);
                }
            }
            for(int i=0; i<vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if(child instanceof ViewGroup) {
                    out.addAll(findWebViews(child));
                }
            }
        }
        return out;
    }
}
