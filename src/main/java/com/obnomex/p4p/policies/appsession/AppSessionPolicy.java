/*
 * Decides when the app has a live session by counting started activities through lifecycle
 * callbacks that are registered at construction. The first start from zero begins the session.
 * Each stop that brings the count to zero schedules a delayed check on the general executor, and
 * the session ends only if the count is still zero when the last pending check runs. Start and end
 * notify the network, init, access and user-id policies, then the subclass hook, then post
 * "evAppSessionActive". The current P4PBaseActivity is tracked so that forceFinishAppSession can
 * close it.
 */
package com.obnomex.p4p.policies.appsession;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;

import java.util.concurrent.TimeUnit;

public class AppSessionPolicy implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = "P4PLib2";

    protected P4PBaseActivity mCurrActivity = null;

    protected int mActiveComponentsCount = 0;
    protected boolean mIsSessionStarted = false;
    protected boolean mIsForceFinishingAppSession = false;
    private int mPendingSessionEndChecks = 0;

    public AppSessionPolicy() {
        super();
        App.get().registerActivityLifecycleCallbacks(this);
    }

    public void countComponentStart(final String componentTag) {

        // A restart within the grace period finds mIsSessionStarted still true, so the session
        // continues without a second start notification.
        if(mActiveComponentsCount == 0 && mIsSessionStarted == false) {
            fireAppSessionStarted();
        }
        mActiveComponentsCount ++;
    }

    public void countComponentStop(final String componentTag) {
        synchronized (this) {
            mActiveComponentsCount --;
            if(mActiveComponentsCount == 0) {
                // Counting the scheduled checks lets only the last one end the session. A stop at
                // 0 s schedules a check for 3 s. A start at 1 s and a stop at 2 s schedule another
                // check for 5 s. The 3 s check drops the count to 1 and does nothing, and the 5 s
                // check reaches 0 and ends the session.
                mPendingSessionEndChecks ++;
                App.get().getGeneralExecutor().schedule(mSessionEndCheck,
                        getSessionEndMinTimeNoActiveComponents(), TimeUnit.MILLISECONDS);
            }
        }
    }

    protected Runnable mSessionEndCheck = new Runnable() {
        @Override
        public void run() {
            synchronized (AppSessionPolicy.this) {
                mPendingSessionEndChecks --;
                if(mPendingSessionEndChecks == 0 && mActiveComponentsCount == 0) {
                    fireAppSessionEnded();
                }
            }
        }
    };

    protected final void fireAppSessionEnded() {

        mIsSessionStarted = false;

        App.get().getNetworkPolicy().onAppSessionEnded();
        App.get().getAppInitPolicy().onAppSessionEnded();
        App.get().getAccessPolicy().onAppSessionEnded();
        App.get().getUserIdPolicy().onAppSessionEnded();

        onAppSessionEnded();

        // When a forced finish is pending, the process exits here after the policies and the hook
        // have run, so the inactive event below is not posted.
        if(isForceFinishingAppSession()) {
            System.exit(0);
        }

        EV.post("evAppSessionActive", false);
    }

    protected final void fireAppSessionStarted() {

        mIsSessionStarted = true;

        App.get().getNetworkPolicy().onAppSessionStarted();
        App.get().getAppInitPolicy().onAppSessionStarted();
        App.get().getAccessPolicy().onAppSessionStarted();
        App.get().getUserIdPolicy().onAppSessionStarted();

        onAppSessionStarted();

        EV.post("evAppSessionActive", true);
    }

    protected void onAppSessionEnded() {
    }

    protected void onAppSessionStarted() {
    }

    /**
     * Grace period in milliseconds with no started activity before the session ends; overriding it
     * changes the delay of every scheduled check.
     */
    public int getSessionEndMinTimeNoActiveComponents() {
        return 3000;
    }

    public boolean isAppActive() {
        synchronized (this) {
            // During the grace period the count is zero, so this reports false even though the
            // session has not yet ended.
            return mIsSessionStarted && mActiveComponentsCount > 0;
        }
    }

    public boolean isForceFinishingAppSession() {
        synchronized (this) {
            return mIsForceFinishingAppSession;
        }
    }

    public void forceFinishAppSession() {
        synchronized (this) {
            // With no current activity, the call on null throws and the catch swallows it, leaving
            // only the flag set; the process still exits at the next session end.
            try {
                mIsForceFinishingAppSession = true;
                final P4PBaseActivity activity = getCurrentActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });
            }catch (Throwable ignored) {
            }
        }
    }

    public P4PBaseActivity getCurrentActivity() {
        synchronized (this) {
            return mCurrActivity;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if(!(activity instanceof P4PBaseActivity)) {
            return;
        }

        // Only the first created activity is recorded here; later ones take over when they start
        // or resume.
        if(mCurrActivity == null) {
            mCurrActivity = (P4PBaseActivity) activity;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        synchronized (this) {
            // Every activity is counted, not only P4PBaseActivity subclasses, matching the
            // unconditional decrement in onActivityStopped.
            countComponentStart(activity.getClass().getSimpleName());
            if (activity instanceof P4PBaseActivity) {
                mCurrActivity = (P4PBaseActivity) activity;
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(activity instanceof P4PBaseActivity == false) {
            return;
        }

        mCurrActivity = (P4PBaseActivity) activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        countComponentStop(activity.getClass().getSimpleName());
        // The reference is cleared only if the stopped activity is still current, so an activity
        // that became current before this one stopped keeps its place.
        if (activity == mCurrActivity) {
            mCurrActivity = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
