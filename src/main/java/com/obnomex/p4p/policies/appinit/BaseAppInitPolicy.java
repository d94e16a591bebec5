/*
 * Runs app start-up in two phases. A fast init reads the app data and its dependent data sources
 * from cache; a full init fetches them from the server. Each phase starts on the P4P serial
 * executor, and results come back as "evP4PDataSourceLoaded" events handled in uiEvent. When the
 * app-data source succeeds, onAppDataLoaded registers the dependent sources, which move between
 * the to-load, loaded and failed lists. Once the to-load list is empty, onLoadingDataSourcesDone
 * is called. Sources loaded in an earlier phase can be reused if their cached date is recent
 * enough. Network, hello-message and in-app-message events restart a full init or open dialog
 * fragments.
 */
package com.obnomex.p4p.policies.appinit;

import android.os.Bundle;
import android.os.Parcelable;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageModel;
import com.obnomex.p4p.model.Advertisements;
import com.obnomex.p4p.model.AvTemplateModel;
import com.obnomex.p4p.model.Categories;
import com.obnomex.p4p.model.FileResource;
import com.obnomex.p4p.model.ForcedUpdateCheck;
import com.obnomex.p4p.model.HelloMessage;
import com.obnomex.p4p.model.P4PAppData;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.policies.network.NetworkPolicy;
import com.obnomex.p4p.ui.messages.HelloMessageDialogFragment;
import com.obnomex.p4p.ui.messages.InAppMessageDialogFragment;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.BasePayLib;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

@SuppressWarnings("unused")
public class BaseAppInitPolicy extends AppInitPolicy implements EvReceiver
{

    public static final String DSK_APP_ISSUEBUNDLES = "p4pPdfBundles";
    public static final String DSK_P4P_APP_DATA = "p4pAppData";
    public static final String DSK_APP_CATEGORIES = "p4pCategories";
    public static final String DSK_APP_ADVERTS = "p4pAdverts";
    public static final String DSK_APP_BUNDLE_PRODUCTS = "p4pBundleProducts";
    public static final String DSK_APP_PDFPLACES = "p4pPdfPlaces";
    /**
     * In full init, a source that fails from the server is retried until its trial count reaches
     * this limit, then it is read from cache. With 2, trial counts of 0 and 1 retry, and 2 falls
     * back to cache.
     */
    private static final int SERVER_LOAD_TRIAL_LIMIT = 2;
    protected AvTemplateModel.UpdateTrigger mAvTemplateUpdateTrigger;
    protected long mLoadingStartTime;
    protected String mLoadingDbg = "";
    protected P4PDataSource<P4PAppData> mAppDataSrc;
    protected P4PAppData mAppData = null;
    /**
     * Starts true. Each phase's start runnable sets it, and uiEvent sets it to false when the
     * cached app data fails so that the server is tried next.
     */
    private boolean mIsFastInit = true;
    /**
     * Sources of the current phase still waiting for a result. When this list becomes empty,
     * onLoadingDataSourcesDone runs.
     */
    private List<P4PDataSource> mDataSourcesToLoad = new ArrayList<P4PDataSource>();
    private List<P4PDataSource> mDataSourcesLoaded = new ArrayList<P4PDataSource>();
    private List<P4PDataSource> mDataSourcesFailedToLoad = new ArrayList<P4PDataSource>();
    /**
     * Sources loaded in the previous phase, kept so addAndLoadDataSourceFor can reuse one instead
     * of loading it again. Entries are removed as they are looked up.
     */
    private List<P4PDataSource> mDataSourcesPreviouslyLoaded = new ArrayList<P4PDataSource>();



    public BaseAppInitPolicy()
    {
        EV.register("evP4PDataSourceLoaded", this);
        EV.register("evNetworkMonitorStatusUpdate", this);
        EV.register("evHelloMessagesUpdated", this);
        EV.register("evInappMessagesUpdated", this);
    }

    /**
     * Returns false only when start-up stops at the no-connection or forced-update popup; every
     * other path returns true. The app-data source is recognised by identity of the event data,
     * before the event name is checked.
     */
    @Override
    public final boolean uiEvent(String event, Object data)
    {
        if(event.equals("evNetworkMonitorStatusUpdate"))
        {
            onNetworkStateChanged((NetworkPolicy.NETWORK) data);
        }
        else
        {
            if(data == mAppDataSrc)
            {
                // Any status other than LOADED_SERVER or LOADED_CACHE counts as a failure of the
                // app data.
                if(!(mAppDataSrc.getStatus() == P4PDataSource.STATUS.LOADED_SERVER || mAppDataSrc.getStatus() == P4PDataSource.STATUS.LOADED_CACHE)) //loading app data failed
                {
                    // Three cases follow. With no state and already in full init, the blocking
                    // error popup is shown. In fast init, the failed cache read switches to full
                    // init and asks the server. Otherwise an earlier phase already produced a
                    // state, so the app keeps running on cached data and shows a notice.
                    if(getCurrentState() == null && !isFastInit()) //There is no data (neither from cache, nor from server)
                    {
                        setUnableToLoadWithoutConnectionState(App.get().getString(R.string.errorLoadingAppNoNetwork), App.get().getString(R.string.OK));
                        return false;
                    }
                    else if(isFastInit()) //loading app data from cache failed, try the server
                    {
                        setFastInit(false);
                        mAppDataSrc.loadFromServer(true);

                    }
                    else //There was data from cache, no data from server
                    {
                        setAppLoadedFromCacheState(App.get().getString(R.string.appLoadedFromCache), App.get().getString(R.string.OK));
                    }
                }
                else //app data were loaded from server / cache
                {
                    mAppData = mAppDataSrc.getData();

                    // Tracking restarts for each successful app-data result. Whatever the last
                    // phase loaded moves to the previously-loaded list so it can be reused below.
                    mDataSourcesToLoad.clear();
                    mDataSourcesFailedToLoad.clear();

                    if (mDataSourcesLoaded.size() > 0) //app was run in fast init mode and now in full init mode
                    {
                        mDataSourcesPreviouslyLoaded.clear();
                        mDataSourcesPreviouslyLoaded.addAll(mDataSourcesLoaded);
                        mDataSourcesLoaded.clear();
                    }

                    if(!isFastInit()) //p4p app data downloaded from server
                    {

                        // The forced-update check runs only after a server load, because cached
                        // app data may be outdated.
                        ForcedUpdateCheck forcedUpdate = new ForcedUpdateCheck(mAppData);
                        String apkVersion = App.get().p4pInstanceParams().getAppVersion();
                        // An update is forced when ForcedUpdateCheck requires it for the installed
                        // version, or when the installed version does not start with APP_VERSION.
                        // For example, with constant "3.1", installed "3.1.2" passes the prefix
                        // test and "3.2.0" does not.
                        if(forcedUpdate.forceUpdate(apkVersion) || !apkVersion.startsWith(App.get().getAppConsts().APP_VERSION()))
                        {
                            String text = mAppData.getForcedUpdateText();
                            String link = mAppData.getAndroidAppStoreLink();
                            setForcedUpadteState(text, App.get().getString(R.string.OK), link);
                            // Returning here skips onAppDataLoaded, so no dependent sources are
                            // loaded.
                            return false;
                        }

                    }

                    if(mAppData != null)
                    {
                        String configJSONFromServer = mAppData.getParameters().optString("googleSubsConfig", null);
                        // An empty subscription config is ignored. The SKU mapping below is
                        // applied whenever it is present, even when empty.
                        if(configJSONFromServer != null && configJSONFromServer.length() > 0)
                        {
                            BasePayLib.setGoogleSubsConfig(configJSONFromServer);
                        }

                        String dictionarySku = mAppData.getParameters().optString("gpProductMapping", null);
                        if(dictionarySku != null)
                            BasePayLib.setDictionarySkuMapping(dictionarySku);
                    }

                    onAppDataLoaded(mAppData);

                    // If onAppDataLoaded reused every source or registered none, no per-source
                    // events will arrive, so completion is signalled here on the event thread.
                    if (mDataSourcesToLoad.isEmpty())
                    {
                        onLoadingDataSourcesDone(mAppData, mDataSourcesLoaded, mDataSourcesFailedToLoad);
                    }
                }

            }
            else if (data instanceof P4PDataSource && mDataSourcesToLoad.contains(data))
            {
                P4PDataSource dataSource = (P4PDataSource) data;

                // In fast init every failure is final. Full init retries server failures instead.
                if (mIsFastInit)
                {
                    switch (dataSource.getStatus())
                    {
                        case LOADED_SERVER:
                        case LOADED_CACHE:
                            mDataSourcesLoaded.add(dataSource);
                            mDataSourcesToLoad.remove(dataSource);
                            break;
                        case FAILED_CACHE:
                        case FAILED_SERVER:
                            mDataSourcesFailedToLoad.add(dataSource);
                            mDataSourcesToLoad.remove(dataSource);
                            break;
                    }
                }
                else
                {
                    switch (dataSource.getStatus())
                    {
                        case LOADED_SERVER:
                        case LOADED_CACHE:
                            mDataSourcesLoaded.add(dataSource);
                            mDataSourcesToLoad.remove(dataSource);
                            break;
                        case FAILED_SERVER:
                            if (dataSource.getServerLoadTrials() < SERVER_LOAD_TRIAL_LIMIT)
                            {
                                dataSource.loadFromServer(true);
                            }
                            else
                            {
                                // Once the server limit is reached, the source falls back to its
                                // cache. The result arrives as another event and ends up in
                                // LOADED_CACHE or FAILED_CACHE.
                                dataSource.loadFromCache(App.get().getGeneralExecutor());
                            }
                            break;
                        case FAILED_CACHE:
                            mDataSourcesFailedToLoad.add(dataSource);
                            mDataSourcesToLoad.remove(dataSource);
                            break;
                    }
                }

                if (mDataSourcesToLoad.isEmpty())
                {
                    // Queued on the serial executor, so the callback runs after work already
                    // queued there. The lists passed in are the live fields, not copies.
                    getSerialExecutor().execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onLoadingDataSourcesDone(mAppData, mDataSourcesLoaded, mDataSourcesFailedToLoad);
                        }
                    });
                }
            }
            else if(event.equalsIgnoreCase("evHelloMessagesUpdated"))
            {
                // Skips when there is no activity or a hello popup is already showing, so only one
                // is open at a time. Messages skipped here are not marked as displayed.
                if(App.get().getCurrentActivity() == null || App.get().getCurrentActivity().getSupportFragmentManager().findFragmentByTag("helloPopup") != null)
                    return true;

                boolean shouldOpen = false;
                Bundle args = new Bundle();

                HelloMessage helloMessage = (HelloMessage) data;
                HelloMessage.HelloMessageResource normalResource = helloMessage.getNormalMessage();
                HelloMessage.HelloMessageResource updateResource = helloMessage.getUpddateMessage();
                HelloMessage.HelloMessageResource eolResource = helloMessage.getEOLMessage();


                // Each of the three resources is checked separately, so one popup can carry
                // normal, update and end-of-life texts. setDisplayed is called only for resources
                // whose content is non-empty.
                if(normalResource != null && normalResource.shouldDisplay())
                {
                    String helloMessage2Show = normalResource.getContent();
                    if(helloMessage2Show != null && helloMessage2Show.length() > 0)
                    {
                        shouldOpen = true;
                        args.putString("helloMessageString", helloMessage2Show);
                        normalResource.setDisplayed();
                    }
                }
                if(updateResource != null && updateResource.shouldDisplay())
                {
                    String helloMessage2Show = updateResource.getContent();
                    if(helloMessage2Show != null && helloMessage2Show.length() > 0)
                    {
                        shouldOpen = true;
                        args.putString("updateMessageString", helloMessage2Show);
                        updateResource.setDisplayed();
                    }
                }
                if(eolResource != null && eolResource.shouldDisplay())
                {
                    String helloMessage2Show = eolResource.getContent();
                    if(helloMessage2Show != null && helloMessage2Show.length() > 0)
                    {
                        shouldOpen = true;
                        args.putString("eolMessageString", helloMessage2Show);
                        eolResource.setDisplayed();
                    }
                }

                if(!shouldOpen)
                    return true;

                showHelloMessagePopup(args);
                return true;
            }
            else if(event.equalsIgnoreCase("evInappMessagesUpdated"))
            {
                // Same guard as the hello popup, using the "inappPopup" tag that
                // showInappMessagePopup registers.
                if(App.get().getCurrentActivity() == null || App.get().getCurrentActivity().getSupportFragmentManager().findFragmentByTag("inappPopup") != null)
                    return true;

                InappMessageModel model = (InappMessageModel) data;
                List<InappMessage> pendingMessages = model.getPendingMessages();

                if(pendingMessages == null || pendingMessages.size() <= 0)
                    return true;

                Bundle args = new Bundle();
                // The cast requires getPendingMessages to return an ArrayList whose elements are
                // Parcelable.
                args.putParcelableArrayList("pendingMessages", (ArrayList<? extends Parcelable>) pendingMessages);

                showInappMessagePopup(args);
            }
        }

        return true;
    }


    @Override
    protected void setInitResult(AppState state)
    {
        // Logs the phase tag plus elapsed milliseconds, for example "FullInit-<ms> done in 840".
        // It then picks the fast or full callback from the flag's current value.
        super.setInitResult(state);
        App.logf(TAG, mLoadingDbg + (System.currentTimeMillis() - mLoadingStartTime));
        onAppInitDone(!mIsFastInit);
    }

    private void onAppInitDone(boolean isFullInit)
    {
        if (isFullInit)
        {
            // Requires a state with app data; setInitResult has just stored it. Only a full init
            // starts the in-app message download.
            AppState state = getCurrentState();
            if(state.getP4PAppData().getInappMessage() != null)
                state.getP4PAppData().getInappMessage().downloadNewMessages();

            onFullInitDone();
        }
        else
        {
            onFastInitDone();
        }
    }

    protected void onAppDataLoaded(P4PAppData appData)
    {
        // Places are added with forceServerLoad true, so in full init they are always fetched from
        // the server. Categories and adverts may reuse copies from the previous phase.
        addAndLoadDataSourceFor(DSK_APP_PDFPLACES, new PdfPlaces(), appData.getPdfPlacesZipUrl(), appData.getPdfPlacesModified(), true);
        addAndLoadDataSourceFor(DSK_APP_CATEGORIES, new Categories(), appData.getCategoriesUrl(), appData.getCategoriesModified());
        addAndLoadDataSourceFor(DSK_APP_ADVERTS, new Advertisements(), appData.getAdvertsUrl(), appData.getAdvertsModified());

        HelloMessage helloMessage = appData.getHelloMessage();
        if(helloMessage != null)
            helloMessage.downloadNewMessages();

        FileResource template = appData.getDefaultAvTemplate();
        // The default template is requested asynchronously only when it is not already available
        // locally.
        if(template != null && ! template.resourceAvailable())
        {
            template.request().execAsync();
        }
    }

    protected void checkP4pAppDataUpdated()
    {
    }

    protected void addAndLoadDataSourceFor(String key, P4PDataSource.DataSourceObject obj, String url, Date date)
    {
        addAndLoadDataSourceFor(key, obj, url, date, false);
    }

    protected void addAndLoadDataSourceFor(String key, P4PDataSource.DataSourceObject obj, String url, Date date, boolean forceServerLoad)
    {
        if (mIsFastInit || !forceServerLoad) //in full init, forced sources are always requested from the server
        {
            for (Iterator<P4PDataSource> iter = mDataSourcesPreviouslyLoaded.iterator(); iter.hasNext(); )
            {
                P4PDataSource dataSource = iter.next();
                if (dataSource.getKey().equals(key))
                {
                    // The matching entry is removed even when it is too old, so a stale copy is
                    // never considered again.
                    iter.remove();
                    // reuse the previously loaded source only if its data is not older than required
                    if (! dataSource.getCachedDate().before(date))
                    {
                        // A cached date equal to the required date is reused, because only
                        // strictly earlier dates are rejected.
                        mDataSourcesLoaded.add(dataSource);
                        return;
                    }
                }
            }
        }

        P4PDataSource newDataSource = new P4PDataSource<P4PDataSource.DataSourceObject>(key, url, date);
        // The source is added to the to-load list before its load starts, so a fast result still
        // finds it there when its event arrives.
        mDataSourcesToLoad.add(newDataSource);

        if (mIsFastInit)
        {
            // Fast init reads from cache on the serial executor, while full init requests the
            // server.
            newDataSource.loadFromCache(obj, getSerialExecutor());
        }
        else
        {
            newDataSource.loadFromServer(obj, true);
        }

    }

    /**
     * Hook for subclasses, called once the current phase has no sources left to load.
     */
    protected void onLoadingDataSourcesDone(P4PAppData appData, List<P4PDataSource> datasourcesLoaded, List<P4PDataSource> datasourcesFailed)
    {

    }

    protected void onFastInitDone()
    {

    }

    protected void onFullInitDone()
    {
    }

    protected void onP4PAppDataUpdate(P4PAppData appData)
    {
    }


    protected ScheduledExecutorService getParallelExecutor()
    {
        return App.get().getGeneralExecutor();
    }

    protected ScheduledExecutorService getSerialExecutor()
    {
        return App.get().getP4PSerialExecutor();
    }

    protected void setFastInit(boolean fastInit)
    {
        mIsFastInit = fastInit;
    }

    protected boolean isFastInit()
    {
        return mIsFastInit;
    }


    //app init methods
    protected void startFastInit()
    {
        // The tag carries the time of scheduling, while the elapsed time is measured from when the
        // runnable starts.
        final String FAST_INIT_TAG = "FastInit-" + System.currentTimeMillis();
        Runnable mRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The phase flag and start time are set inside the runnable, so they change in
                // order with other tasks on the serial executor.
                setFastInit(true);
                mLoadingStartTime = System.currentTimeMillis();
                mLoadingDbg = FAST_INIT_TAG + " done in ";
                mAppDataSrc.loadFromCache(new P4PAppData(), getSerialExecutor());
            }
        };

        App.get().getP4PSerialExecutor().execute(mRunnable);

    }

    protected void startFullInit()
    {

        final String FULL_INIT_TAG = "FullInit-" + System.currentTimeMillis();
        Runnable mRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                setFastInit(false);
                mLoadingStartTime = System.currentTimeMillis();
                mLoadingDbg = FULL_INIT_TAG + " done in ";
                mAppDataSrc.loadFromServer(new P4PAppData(), true);
            }
        };

        App.get().getP4PSerialExecutor().execute(mRunnable);
    }


    @Override
    public void onAppCreated()
    {
        App.logf(TAG, "onAppCreated");
        // Each call creates a new app-data source dated App.currDate(). Whether a cache exists
        // decides between fast and full init.
        mAppDataSrc = new P4PDataSource<P4PAppData>(DSK_P4P_APP_DATA, getP4PAppDataUrl(), App.get().currDate());

        if (mAppDataSrc.isCacheAvailable())
        {
            startFastInit();
        }
        else
        {
            startFullInit();
        }

    }

    @Override
    public void onAppSessionStarted()
    {
        // A new session refreshes from the server only after some init has produced a state. The
        // AV template trigger is created in both cases.
        if(mCurrentState == null)
            App.logf(TAG, "onAppSessionStarted->no state");
        else
            startFullInit();
        this.mAvTemplateUpdateTrigger = new AvTemplateModel.UpdateTrigger();
    }

    @Override
    public void onAppSessionEnded()
    {
        // Requires an earlier onAppSessionStarted, because the trigger is null until that call
        // creates it.
        this.mAvTemplateUpdateTrigger.setInactive();
        mAvTemplateUpdateTrigger = null;
    }

    @Override
    public void onUserDataRefreshRequest()
    {
        App.logf(TAG, "onUserDataRefreshRequest->startFullInit");
        startFullInit();
    }


    @Override
    public void onNetworkStateChanged(NetworkPolicy.NETWORK state)
    {
        // app was launched from cache and user enabled connectivity
        if (isLoadedFromCache() && state != NetworkPolicy.NETWORK.NONE)
        {
            App.logf(TAG, "onNetworkStateChanged( to "+NetworkPolicy.networkToString(state)+" )->startFullInit");
            startFullInit();
        }
    }

    protected void showHelloMessagePopup(Bundle args)
    {
        if(args != null)
        {
            // Adds the layout and display flags to the caller's bundle. The dialog is registered
            // under the tag that uiEvent checks, which is what prevents a second popup.
            args.putInt("dialogLayoutResId", R.layout.hello_message_dialog);
            args.putBoolean("shouldDialogBeFullScreen", false);
            args.putBoolean("shouldOpenExternalBrowser", false);

            HelloMessageDialogFragment dialog = new HelloMessageDialogFragment();
            dialog.setArguments(args);
            dialog.show(App.get().getCurrentActivity().getSupportFragmentManager(), "helloPopup");
        }
    }

    protected void showInappMessagePopup(Bundle args)
    {
        if(args != null)
        {
            // Same setup as the hello popup, but with the in-app layout and the "inappPopup" tag.
            args.putInt("dialogLayoutResId", R.layout.inapp_message_dialog);
            args.putBoolean("shouldDialogBeFullScreen", false);
            args.putBoolean("shouldOpenExternalBrowser", false);

            InAppMessageDialogFragment dialog = new InAppMessageDialogFragment();
            dialog.setArguments(args);
            dialog.show(App.get().getCurrentActivity().getSupportFragmentManager(), "inappPopup");
        }
    }
}
