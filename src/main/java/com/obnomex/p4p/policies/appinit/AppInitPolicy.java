/*
 * Abstract base for the app start-up policy. Subclasses implement the lifecycle, network and
 * refresh callbacks, while this class holds the resulting AppState and posts it as
 * "evAppInitDone". It also provides popup helpers for three outcomes: no connection, data loaded
 * only from cache, and a forced update. The helpers for no connection and forced update end the
 * session through the session policy. It builds the app-data URL from the app constants, creates
 * launch and pending intents for this app, and keeps a content-refresh flag that is posted as an
 * event on every change.
 */
package com.obnomex.p4p.policies.appinit;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.DirectExecutionRunnableAction;
import com.obnomex.p4p.policies.network.NetworkPolicy;
import com.obnomex.util.AppsUtil;

import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("unused")
public abstract class AppInitPolicy
{
    public static final String TAG = "P4PLib2";
    /**
     * Atomic so other threads read the flag without locking. It is written only through
     * setContentRefreshInProgress, so each write is also posted as an event.
     */
    private AtomicBoolean mContentRefreshInProgress = new AtomicBoolean(false);
    public abstract void onAppCreated();
    public abstract void onAppSessionStarted();
    public abstract void onAppSessionEnded();
    public abstract void onNetworkStateChanged(NetworkPolicy.NETWORK state);
    public abstract void onUserDataRefreshRequest();

    /**
     * Becomes true when the cached-data popup is shown and false only through
     * resetLoadedFromCacheState. The network callback in the subclass reads it to decide whether
     * to reload.
     */
    protected boolean mIsLoadedFromCache = false;
    protected AppState mCurrentState;

    /**
     * Returns whatever setInitResult last stored, so it is null until the first init result.
     */
    public AppState getCurrentState()
    {
        synchronized (this)
        {
            return mCurrentState;
        }
    }

    /*P4P Methods*/
    public String getP4PBaseUrl()
    {
        return App.get().getAppConsts().PLATFORM_BASE_URL_PROD();
    }

    public String getP4PAppDataUrl()
    {
        // Joins the two parts with no separator, so one of them must supply the slash between base
        // URL and path.
        return getP4PBaseUrl() + App.get().getAppConsts().P4P_APP_DATA_URL_PATH();
    }

    protected void setUnableToLoadWithoutConnectionState(String message, final String msg)
    {
        App.logf(TAG, "unableToLoadWithoutConnectionState");
        // The button ends the whole app session, so accepting this message closes the app rather
        // than continuing.
        App.get().popups().newMsg(message).setPositiveBtn(msg, new DirectExecutionRunnableAction()
        {
            @Override
            public void runAction()
            {
                App.get().getAppSessionPolicy().forceFinishAppSession();
            }
        }).show();
    }

    protected void setAppLoadedFromCacheState(String message, final String msg)
    {
        App.logf(TAG, "appLoadedFromCacheState");
        App.get().popups().newMsg(message).setPositiveBtn(msg, null).show();
        mIsLoadedFromCache = true;
    }

    protected void setForcedUpadteState(String message, final String msg, final String link)
    {
        // Modal, so the user can only leave through the button. The button tries the store link
        // and then ends the session whether or not the link opened.
        App.get().popups().newMsg(message).setModal(true).setPositiveBtn(msg, new DirectExecutionRunnableAction()
        {
            @Override
            public void runAction()
            {
                // A malformed link or a missing activity to handle it throws here. Catching it
                // lets the session still end below.
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(link));
                    App.get().getCurrentActivity().startActivity(intent);
                }
                catch (Throwable t)
                {
                    // quietly ignore
                }

                App.get().getAppSessionPolicy().forceFinishAppSession();
            }
        }).show();
    }

    protected void setInitResult(AppState state)
    {
        // The state is stored before the event is posted, so receivers of "evAppInitDone" already
        // see it through getCurrentState.
        mCurrentState = state;
        EV.post("evAppInitDone", state);
    }

    protected void resetLoadedFromCacheState()
    {
        mIsLoadedFromCache = false;
    }


    public Intent getDefaultAppLaunchIntent()
    {
        AppsUtil.AppProps props = AppsUtil.getThisAppProps();
        // Returns null when the app has no launchable entry point, and callers must check for
        // that.
        if (!props.canLaunch())
            return null;
        return props.getLaunchIntent();
    }

    public PendingIntent getSimpleAppStartPendingIntent(String uri)
    {
        Intent intent = getDefaultAppLaunchIntent();
        if (intent == null)
            return null;

        // With a uri, the launch intent becomes a VIEW intent carrying that data. With null, it
        // stays a plain launch.
        if (uri != null)
        {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
        }

        // Every call uses request code 3000. PendingIntent matching compares action and data, so
        // different uris give distinct pending intents while the same uri gives a shared one.
        return PendingIntent.getActivity(App.get(), 3000, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public boolean isContentRefreshInProgress()
    {
        return mContentRefreshInProgress.get();
    }

    public void setContentRefreshInProgress(boolean value)
    {
        // Posts even when the value is unchanged, so listeners can receive repeated events with
        // the same value.
        mContentRefreshInProgress.set(value);
        EV.post("evContentRefreshInProgress", value);
    }

    public boolean isLoadedFromCache()
    {
        return mIsLoadedFromCache;
    }

}
