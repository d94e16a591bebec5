/*
 * Drives app startup: on creation it initializes the PDF and HTML readers and tracking; when app
 * data arrives it registers three data sources and starts async downloads of missing file
 * resources. When the sources finish it builds the AppState, applies the pay configuration, and
 * either starts a full init after a fast init or caches server-loaded sources and sets the
 * loaded-from-cache state. It also shows hello and in-app messages, but only while MainActivity is
 * current.
 */
package com.obnomex.app.policies;

import android.os.Bundle;

import com.obnomex.app.FAZApp;
import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.htmlreader.HtmlActivity;
import com.obnomex.app.pdfreader.PdfActivity;
import com.obnomex.app.pdfreader.PdfArticleActivity;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.html.HtmlReader;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageModel;
import com.obnomex.p4p.model.Advertisements;
import com.obnomex.p4p.model.BundleProductsModel;
import com.obnomex.p4p.model.FileResource;
import com.obnomex.p4p.model.P4PAppData;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.policies.appinit.BaseAppInitPolicy;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.pdf.PdfReader;
import com.obnomex.util.TextUtils;

import java.util.List;

public class FAZAppInitPolicy extends BaseAppInitPolicy {
    @Override
    public void onAppCreated() {
        super.onAppCreated();

        // The PDF reader opens issues in PdfActivity and articles in PdfArticleActivity.
        PdfReader.Initializer prdr = new PdfReader.Initializer(FAZApp.get(), PdfActivity.class);
        prdr.setPdfArticleViewActivityClass(PdfArticleActivity.class);
        prdr.init();

        HtmlReader.Initializer hrdr = new HtmlReader.Initializer(FAZApp.get(), HtmlActivity.class);
        hrdr.init();

        FAZTrackingManager.get().onAppCreated();
    }

    /**
     * Places, adverts and bundle products are each loaded with the URL and modification stamp
     * taken from the app data.
     */
    @Override
    protected void onAppDataLoaded(P4PAppData appData) {
        //register required data source
        addAndLoadDataSourceFor("p4pPdfPlaces", new PdfPlaces(), appData.getPdfPlacesZipUrl(), appData.getPdfPlacesModified(), true);

        addAndLoadDataSourceFor("p4pAdverts", new Advertisements(), appData.getAdvertsUrl(), appData.getAdvertsModified());

        addAndLoadDataSourceFor("p4pBundleProducts", new BundleProductsModel(), appData.bundleProductsUrl(), appData.getBundleProductsModified());

        // New hello messages are fetched only when the app data declares one.
        if (appData.getHelloMessage() != null)
            appData.getHelloMessage().downloadNewMessages();

        // The default template is requested only if it is not already available locally, and
        // asynchronously, so this method does not wait for it.
        FileResource avTmp = appData.getDefaultAvTemplate();
        if (avTmp != null) {
            if (!avTmp.resourceAvailable())
                avTmp.request().execAsync();
        }

        // Download Impressum
        FileResource impressumFileHtml = appData.getFileHtml("impressum");
        // Each HTML file is fetched by name only when the app data declares it and no local copy
        // exists; the files below follow the same rule.
        if (impressumFileHtml != null && !impressumFileHtml.resourceAvailable()) {
            impressumFileHtml.request().execAsync();
        }

        // Download FAQ
        FileResource faqFileHtml = appData.getFileHtml("faq");
        if (faqFileHtml != null && !faqFileHtml.resourceAvailable()) {
            faqFileHtml.request().execAsync();
        }
        // Terms of use follow the same rule as the other HTML files.
        FileResource termsFileHtml = appData.getFileHtml("termsOfUse");
        if (termsFileHtml != null && !termsFileHtml.resourceAvailable()) {
            termsFileHtml.request().execAsync();
        }

        // Download Privacy
        FileResource privacyFileHtml = appData.getFileHtml("privacy");
        if (privacyFileHtml != null && !privacyFileHtml.resourceAvailable()) {
            privacyFileHtml.request().execAsync();
        }
    }

    @Override
    protected void onLoadingDataSourcesDone(P4PAppData appData, List<P4PDataSource> allDataSources, List<P4PDataSource> cachedSources) {
        // Order matters: app data, then loaded sources, then fillMissingDataFromState, so that
        // after a fast init the full state keeps data the new sources lacked.
        AppState.Builder appStateBuilder = new AppState.Builder();

        //init app state
        appStateBuilder.setP4PAppData(appData);

        //setup loaded data sources
        appStateBuilder.setupLoadedDataSources(allDataSources);

        //merge if fast init was performed
        appStateBuilder.fillMissingDataFromState(getCurrentState());

        //setup google subs config
        if( appData != null ) {
            // A missing or empty parameter leaves the current subscription configuration
            // unchanged.
            String googleSubsConfig = appData.getParameters().optString("googleSubsConfig", null);

            if( googleSubsConfig != null && googleSubsConfig.length() > 0 )
                BasePayLib.setGoogleSubsConfig(googleSubsConfig);
        }

        //update init result - make sure to call before startFullInit()!!
        setInitResult(appStateBuilder.build());

        //making the  final RUN
        if (isFastInit()) {
            // After a fast init, the result already set above is followed by a full init.
            App.logf("P4PLib2","Fast init data: "+mAppDataSrc.toString()+", "+allDataSources.toString());

            //launch full init if fast init was performed
            startFullInit();
        } //full init
        else {
            App.logf("P4PLib2","Full init data: "+mAppDataSrc.toString()+", "+allDataSources.toString());

            //cache processed content
            if (mAppDataSrc.getStatus() == P4PDataSource.STATUS.LOADED_SERVER)
                mAppDataSrc.dumpOptimizedCache(getParallelExecutor());

            // Only sources freshly loaded from the server are written to the optimized cache;
            // sources already read from cache are not rewritten.
            for (int i = 0, l = allDataSources.size(); i < l; i++) {
                P4PDataSource s = allDataSources.get(i);
                if (s.getStatus() == P4PDataSource.STATUS.LOADED_SERVER) {
                    s.dumpOptimizedCache(getParallelExecutor());
                }
            }

            // If any source came from cache the user sees the loaded-from-cache notice; otherwise
            // that state is reset.
            if( cachedSources.size() > 0 ) {
                setAppLoadedFromCacheState(App.get().getString(R.string.appLoadedFromCache), App.get().getString(R.string.OK));
            }
            else {
                resetLoadedFromCacheState();
            }
        }
    }

    @Override
    protected void showHelloMessagePopup(Bundle hello) {
        // Picks the first non-empty text in the order hello, update, end-of-life; the end-of-life
        // text keeps a null title. Example: empty hello and non-empty update text gives the update
        // title.
        if( hello != null ) {
            String text = hello.getString("helloMessageString");
            String title = null;
            if ( text != null && text.length() > 0 ) title = App.get().getString(R.string.settings_hello_msg);

            if ( text == null || text.length() == 0 ) {
                text = hello.getString("updateMessageString");
                if( text != null && text.length() > 0 ) title = App.get().getString(R.string.settings_update_msg);
            }

            if (text == null || text.length() == 0) {
                text = hello.getString("eolMessageString");
            }

            // When another activity is current, the message is not shown.
            if( FAZApp.get().getCurrentActivity() instanceof MainActivity && text != null && text.length() > 0 ) {
                ((MainActivity) FAZApp.get().getCurrentActivity()).showInappWebViewWithContent(text,title, true);
            }
        }
    }

    @Override
    protected void showInappMessagePopup(Bundle inapp) {
        if( FAZApp.get().getCurrentActivity() instanceof MainActivity && App.get().getState() != null && App.get().getState().getP4PAppData() != null &&
                App.get().getState().getP4PAppData().getInappMessage() != null ) {
            InappMessageModel inappMessageModel = App.get().getState().getP4PAppData().getInappMessage();

            // Walks pending messages and shows the first displayable one, confirming it before
            // display, so at most one appears per call.
            List<InappMessage> pendingMessages = inappMessageModel.getPendingMessages();

            //check pending message
            for( InappMessage msg : pendingMessages ) {
                // A failure on one message is swallowed and the loop moves on to the next.
                try {
                    if( msg.getType().equals("HTML") ) {
                        String messageUrl = msg.getDownloadedHtmlMsgFileUrl();

                        // HTML messages without a downloaded file are neither confirmed nor shown
                        // here.
                        if( messageUrl != null && messageUrl.length() > 0 ) {
                            //mark messages as confirmed!
                            inappMessageModel.confirmMessage(msg);

                            //display html message via url
                            ((MainActivity) FAZApp.get().getCurrentActivity()).showInappWebView(messageUrl,App.get().getString(R.string.settings_inapp_msg), null, true);

                            return; //display single message only
                        }
                    }
                    else if( msg.getType().equals("PLAIN") && msg.getMessgeText() != null && msg.getMessgeText().length() > 0 ) {
                        // Plain text is wrapped in simple centered HTML so it can use the same web
                        // view as HTML messages.
                        String messageText = TextUtils.generateSimpleHtmlWithCenteredText(msg.getMessgeText());

                        //mark messages as confirmed!
                        inappMessageModel.confirmMessage(msg);

                        //display text
                        ((MainActivity) FAZApp.get().getCurrentActivity()).showInappWebViewWithContent(messageText, App.get().getString(R.string.settings_inapp_msg), true);

                        return; //display single message only
                    }
                }
                catch( Throwable tb) {}
            }
        }
    }
}
