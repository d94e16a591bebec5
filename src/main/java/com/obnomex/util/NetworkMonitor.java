/*
 * Tracks the device's connectivity through a single instance that init creates and registers for
 * connectivity-change broadcasts on the application context. On each relevant broadcast it hands
 * EV_NETWORK_STATUS_UPDATE and the current NETWORK value to EV.post. Queries read the
 * ConnectivityManager fresh on every call and map the platform network type to a NETWORK value
 * through getNetworkShortStatus. Whether a network counts as active or fit for download is left to
 * a swappable NetworkPolicy, which by default accepts any connected network. init must run before
 * get, cm or any query, because the constructor and cm both rely on the static application context
 * it stores.
 */
package com.obnomex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;

import java.util.HashSet;
import java.util.Set;

public class NetworkMonitor extends BroadcastReceiver {
    public static final String EV_NETWORK_STATUS_UPDATE = "evNetworkMonitorStatusUpdate";

    /**
     * Policy used at construction and whenever setPolicy receives null. It ignores the NetworkInfo
     * and looks only at the mapped NETWORK value.
     */
    class DefaultNetworkPolicy implements NetworkPolicy {

        @Override
        public boolean networkActive(final NETWORK network, final NetworkInfo networkInfo) {
            // Any connected type counts as active, including OTHER. Only NONE fails, and
            // getNetworkShortStatus returns NONE for a null or disconnected info.
            return network != NETWORK.NONE;
        }

        @Override
        public boolean networkProperFordownload(final NETWORK network, final NetworkInfo networkInfo) {
            // Download fitness is the same test as activity, so a MOBILE connection passes as
            // well.
            return networkActive(network, networkInfo);
        }

    }

    public enum NETWORK{
        NONE,
        MOBILE,
        WIFI,
        ETHERNET,
        BLUETOOTH,
        OTHER
    }

    /**
     * NONE through BLUETOOTH map to their own names, and OTHER falls out of the switch to the
     * trailing return. A null val throws NullPointerException from the switch.
     */
    public static String networkToString(final NETWORK val){
        switch (val){
            case NONE:
                return "NONE";
            case MOBILE:
                return "MOBILE";
            case WIFI:
                return "WIFI";
            case ETHERNET:
                return "ETHERNET";
            case BLUETOOTH:
                return "BLUETOOTH";
        }
        return "OTHER";
    }

    private static final String TAG = "NetworkMonitor";

    /**
     * Process-wide instance set once by init and returned by get; get returns null until init has
     * run.
     */
    private static NetworkMonitor mInstance;
    /**
     * Application context stored by init. The receiver is registered on it, and this class never
     * unregisters it.
     */
    private static Context mAppContext;

    /**
     * Decides the results of isNetworkActive and isNetworkProperForDownload. The constructor and
     * setPolicy never leave it null.
     */
    protected NetworkPolicy mPolicy;

    /**
     * Needs init to have stored mAppContext first. The receiver is registered as exported so that
     * system connectivity broadcasts reach it.
     */
    protected NetworkMonitor() {

        //register
        ContextCompat.registerReceiver(mAppContext, this, getBroadcastIntentFilter(), ContextCompat.RECEIVER_EXPORTED);
        mPolicy = new DefaultNetworkPolicy();
    }

    private IntentFilter getBroadcastIntentFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    public static NetworkMonitor get() {
        return mInstance;
    }

    /**
     * Only the first call has an effect. Later calls keep the first application context and the
     * first instance.
     */
    public static void init(Context context) {
        if(mAppContext == null) {
            mAppContext = context.getApplicationContext();
        }

        if(mInstance == null) {
            mInstance = new NetworkMonitor();
        }
    }

    /**
     * Looked up on every call rather than cached. Throws NullPointerException if init has not run.
     */
    protected ConnectivityManager cm() {
        return (ConnectivityManager)mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * A null info, or one that is not connected, gives NONE. Otherwise the legacy type constant
     * picks the value: TYPE_WIFI gives WIFI, and an unlisted type such as TYPE_VPN gives OTHER.
     */
    private NETWORK getNetworkShortStatus(final NetworkInfo networkInfo){
        final NETWORK network;
        if (networkInfo != null && networkInfo.isConnected()) {

            if(networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET){
                network = NETWORK.ETHERNET;
            } else if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                network = NETWORK.WIFI;
            } else if(networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH){
                network = NETWORK.BLUETOOTH;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
                network = NETWORK.MOBILE;
            } else {
                network = NETWORK.OTHER;
            }
        } else {
            network = NETWORK.NONE;
        }
        return network;
    }

    /**
     * Lets callers push the current status on demand, with the same name and payload onReceive
     * uses, without waiting for a broadcast.
     */
    public void fireNetworkStatusUpdate(){
        EV.post(EV_NETWORK_STATUS_UPDATE, getActiveNetwork());
    }

    /**
     * Reports only the system's default network; other networks are ignored here, unlike in
     * getDeviceNetworkCapabilities.
     */
    public NETWORK getActiveNetwork(){
        final ConnectivityManager connectivityManager = cm();
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return getNetworkShortStatus(info);
    }

    /**
     * Collects the kind of every network ConnectivityManager reports, without checking
     * isConnected. Results go into a set, so two Wi-Fi networks yield one WIFI entry. An empty or
     * null array returns an empty set and also skips the SIM check below.
     */
    public Set<NETWORK> getDeviceNetworkCapabilities(){
        final ConnectivityManager connectivityManager = cm();
        final Set<NETWORK> res = new HashSet<>();
        final Network[] networks = connectivityManager.getAllNetworks();
        if (networks != null && networks.length != 0){
            for (int i = 0; i < networks.length; ++i) {
                final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(networks[i]);
                // A null info is skipped rather than counted as OTHER.
                if (networkInfo == null) {
                    continue;
                }
                final int type = networkInfo.getType();

                switch (type){
                    case ConnectivityManager.TYPE_MOBILE:
                        res.add(NETWORK.MOBILE);
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        res.add(NETWORK.WIFI);
                        break;
                    case ConnectivityManager.TYPE_BLUETOOTH:
                        res.add(NETWORK.BLUETOOTH);
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        res.add(NETWORK.ETHERNET);
                        break;
                    // Every unlisted type collapses into OTHER.
                    default:
                        res.add(NETWORK.OTHER);
                }
            }

            //lets try to at least add information about possible capabilities of SIM
            if (!res.contains(NETWORK.MOBILE)){
                try {
                    final TelephonyManager telMan = (TelephonyManager)App.get().getSystemService(Context.TELEPHONY_SERVICE);
                    final int phoneType = telMan.getPhoneType();
                    if (phoneType == TelephonyManager.PHONE_TYPE_GSM || phoneType == TelephonyManager.PHONE_TYPE_CDMA){
                        res.add(NETWORK.MOBILE);
                    }
                } catch (Throwable ignore){}
            }
        }

        return res;
    }


    /**
     * Passes the current policy both the mapped value and the raw info, so a custom policy can
     * inspect the info's details.
     */
    public boolean isNetworkActive() {
        final ConnectivityManager connectivityManager = cm();
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return mPolicy.networkActive(getNetworkShortStatus(networkInfo), networkInfo);

    }

    /**
     * When the policy reports inactive, the runnable is posted to the main looper, so it runs
     * later on the main thread even when called from there. The result is returned at once either
     * way, and a failure to post is swallowed.
     */
    public boolean isNetworkActive(final Runnable discardedActivityRunnable) {
        final boolean result = isNetworkActive();
        if(!result && discardedActivityRunnable != null) {
            try {
                new Handler(Looper.getMainLooper()).post(discardedActivityRunnable);
            } catch (Throwable ignored) {

            }
        }
        return result;
    }

    /**
     * Same flow as isNetworkActive, but asks the policy's download test instead.
     */
    public boolean isNetworkProperForDownload(){
        final ConnectivityManager connectivityManager = cm();
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return mPolicy.networkProperFordownload(getNetworkShortStatus(networkInfo), networkInfo);
    }

    /**
     * Same posting behaviour as isNetworkActive(Runnable), keyed on the download test.
     */
    public boolean isNetworkProperForDownload(final Runnable discardedDownloadRunnable){
        final boolean result = isNetworkProperForDownload();
        if(!result && discardedDownloadRunnable != null) {
            try {
                new Handler(Looper.getMainLooper()).post(discardedDownloadRunnable);
            } catch (Throwable ignored) {

            }
        }
        return result;
    }

    /**
     * Runs on the main thread for each broadcast. Any exception, including a null action, is
     * swallowed, so nothing propagates out of onReceive.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            final String action = intent.getAction();


            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                final ConnectivityManager connectivityManager = cm();
                final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // A null info, meaning there is no default network, always posts, and the payload
                // is then NONE. An info that exists but is disconnected posts only when the
                // broadcast also sets EXTRA_NO_CONNECTIVITY.
                if (networkInfo != null && !networkInfo.isConnected()) {
                    if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                        // not connected, but connectivity is not reported as lost either - skip
                        return;
                    }
                }

                EV.post(EV_NETWORK_STATUS_UPDATE, getActiveNetwork());
            }
        }catch (Throwable ignored){}
    }

    /**
     * Passing null restores DefaultNetworkPolicy rather than storing null.
     */
    public void setPolicy(final NetworkPolicy policy){
        mPolicy = policy == null ? new DefaultNetworkPolicy() : policy;
    }

    /**
     * Both methods receive the mapped NETWORK and the raw NetworkInfo. The info is null when there
     * is no default network.
     */
    public interface NetworkPolicy{
        boolean networkActive(final NETWORK network, final NetworkInfo networkInfo);
        boolean networkProperFordownload(final NETWORK network, final NetworkInfo networkInfo);
    }



}
