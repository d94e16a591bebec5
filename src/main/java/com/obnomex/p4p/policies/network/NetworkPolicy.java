/*
 * Tracks the device's connectivity and publishes changes on the event bus as
 * "evNetworkMonitorStatusUpdate" with a NETWORK value. As a broadcast receiver,
 * onAppSessionStarted registers it and onAppSessionEnded removes it. While registered it reacts to
 * CONNECTIVITY_ACTION, skips transitional states, and posts only when the active type differs from
 * mLastReportedNetwork. getActiveNetwork asks the connectivity service for the active NetworkInfo
 * on every call and reduces it to a NETWORK, which the has... queries compare against NONE.
 * getDeviceNetworkCapabilities instead collects the type of every network the device knows,
 * without checking whether each is connected.
 */
package com.obnomex.p4p.policies.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;

import java.util.HashSet;
import java.util.Set;

public class NetworkPolicy extends BroadcastReceiver {
    /**
     * NONE stands for no active network or one that is not connected; OTHER covers any connected
     * type outside the four named ones.
     */
    public enum NETWORK {
        NONE,
        MOBILE,
        WIFI,
        ETHERNET,
        BLUETOOTH,
        OTHER
    }

    public static String networkToString(final NETWORK network) {
        switch (network) {
            case MOBILE:
                return "MOBILE";
            case WIFI:
                return "WIFI";
            case ETHERNET:
                return "ETHERNET";
            case BLUETOOTH:
                return "BLUETOOTH";
            case OTHER:
                return "OTHER";
            case NONE:
            default:
                return "NONE";
        }
    }

    private static final String TAG = "NetworkMonitor";

    private IntentFilter getBroadcastIntentFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /**
     * Looked up from the application context on each call rather than cached in a field.
     */
    protected ConnectivityManager cm() {
        return (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * A null info or one that is not connected yields NONE; a connected network of an unlisted
     * type, such as TYPE_VPN, yields OTHER.
     */
    private NETWORK getNetworkShortStatus(NetworkInfo networkInfo) {
        if ((networkInfo != null) && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return NETWORK.ETHERNET;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return NETWORK.WIFI;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                return NETWORK.BLUETOOTH;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NETWORK.MOBILE;
            } else {
                return NETWORK.OTHER;
            }
        }

        return NETWORK.NONE;
    }

    /**
     * Last value posted from onReceive. It starts at NONE, so a first broadcast that reports no
     * network posts nothing. fireNetworkStatusUpdate neither reads nor updates it.
     */
    protected NETWORK mLastReportedNetwork = NETWORK.NONE;

    /**
     * Posts the current network whether or not it changed, for listeners that need the state
     * without waiting for a broadcast.
     */
    public void fireNetworkStatusUpdate() {
        EV.post("evNetworkMonitorStatusUpdate", getActiveNetwork());
    }

    public NETWORK getActiveNetwork() {
        return getNetworkShortStatus(cm().getActiveNetworkInfo());
    }

    public Set<NETWORK> getDeviceNetworkCapabilities() {
        // this method gets all network types in this device

        ConnectivityManager connectivityManager = cm();
        Set<NETWORK> networks = new HashSet<>();

        Network[] completeNetworkList = connectivityManager.getAllNetworks();

        // With no networks at all the empty set is returned at once, so the telephony check below
        // is not reached.
        if (completeNetworkList == null || completeNetworkList.length == 0) {
            return networks;
        }

        for (int i = 0; i < completeNetworkList.length; i++) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(completeNetworkList[i]);
            // A network with no info adds no type to the set.
            if (networkInfo == null) {
                continue;
            }

            int networkType = networkInfo.getType();

            switch (networkType) {
                case ConnectivityManager.TYPE_BLUETOOTH:
                    networks.add(NETWORK.BLUETOOTH);
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    networks.add(NETWORK.ETHERNET);
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    networks.add(NETWORK.MOBILE);
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    networks.add(NETWORK.WIFI);
                    break;
                default:
                    networks.add(NETWORK.OTHER);
                    break;
            }
        }

        // A GSM or CDMA phone radio counts as MOBILE capability even when no mobile network is up.
        // Any failure here, including a missing telephony service, is swallowed and leaves the set
        // as it was.
        if (!networks.contains(NETWORK.MOBILE)) {
            try {
                TelephonyManager tm = (TelephonyManager) App.get().getSystemService(Context.TELEPHONY_SERVICE);
                int phoneType = tm.getPhoneType();

                if (phoneType == TelephonyManager.PHONE_TYPE_CDMA || phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                    networks.add(NETWORK.MOBILE);
                }
            } catch (Throwable ignored) {
            }
        }

        return networks;
    }

    public boolean hasActiveNetwork() {
        return (getActiveNetwork() != NETWORK.NONE);
    }

    /**
     * Same test as hasActiveNetwork: any connected active type counts.
     */
    public boolean hasNetworkForDownload() {
        return (getActiveNetwork() != NETWORK.NONE);
    }

    public boolean hasNetworkForInit() {
        return hasActiveNetwork();
    }

    /**
     * Must follow onAppSessionStarted, because unregisterReceiver throws IllegalArgumentException
     * for a receiver that is not registered.
     */
    public void onAppSessionEnded() {
        App.get().unregisterReceiver(NetworkPolicy.this);
    }

    public void onAppSessionStarted() {
        // Registered on the application context, so the receiver stays until onAppSessionEnded
        // rather than following any activity.
        ContextCompat.registerReceiver(App.get(), this, getBroadcastIntentFilter(), ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // A broadcast with another action is logged and ignored. A null action throws here and
            // ends in the catch below.
            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                App.log(TAG, "Invalid broadcast received: " + intent.getAction());
                return;
            }

            NetworkInfo activeNetworkInfo = cm().getActiveNetworkInfo();

            // Failover and the in-between states are dropped, so a handover produces a report only
            // once it has settled.
            if (activeNetworkInfo != null) {
                // transitional intents
                if (activeNetworkInfo.isFailover() || (activeNetworkInfo.getState() == NetworkInfo.State.DISCONNECTING) || (activeNetworkInfo.getState() == NetworkInfo.State.CONNECTING) || (activeNetworkInfo.getState() == NetworkInfo.State.UNKNOWN) || (activeNetworkInfo.getState() == NetworkInfo.State.SUSPENDED)) {
                    return;
                }
            }

            // notify if connected, if not connected and no connections are found or if specifically asked
            if (((activeNetworkInfo == null) || activeNetworkInfo.isConnected() || (activeNetworkInfo.getState() == NetworkInfo.State.DISCONNECTED) || intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))) {

                // The network is read again through getActiveNetwork rather than reusing
                // activeNetworkInfo. For example, going from WIFI to MOBILE posts MOBILE once, and
                // a repeated MOBILE broadcast is only logged.
                NETWORK network = getActiveNetwork();
                if (network != mLastReportedNetwork) {
                    mLastReportedNetwork = network;
                    App.logf(TAG, "NETWORK_STATUS_UPDATE: " + networkToString(network));
                    EV.post("evNetworkMonitorStatusUpdate", network);
                } else {
                    App.logf(TAG, "NETWORK_STATUS_UPDATE(NOT REPORTED): " + networkToString(network));
                }
            }
        } catch (Throwable t) {
            // Catches every throwable, so a failing connectivity query never escapes the receiver
            // callback.
            App.log(TAG, "Error handling nm broadcast", t);
        }
    }
}
