/*
 * Tracks whether a default network is up and posts systemReachabilityChanged when that changes.
 * startMonitoring has to be called before isReachable means anything; until then reachable is
 * false. Callbacks come through a main-looper Handler, so setReachable and its notification run on
 * the main thread.
 */
package com.valvodex.generic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches the default network and posts systemReachabilityChanged, on the main thread, when
 * reachability changes.
 */
public final class GenNetworkManager {
    private static volatile GenNetworkManager sharedManager;

    private boolean monitoring = false;
    private boolean reachable = false;

    public static GenNetworkManager getSharedManager() {
        synchronized (GenNetworkManager.class) {
            if (sharedManager == null) {
                sharedManager = new GenNetworkManager();
            }
            return sharedManager;
        }
    }

    private GenNetworkManager() {
    }

    public void startMonitoring() {
        // Prevents a second callback registration; later calls keep the first one.
        if (monitoring) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) GenericApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the starting state before any callback; when the initial onAvailable for an
        // existing network arrives, it matches this value and posts nothing.
        reachable = connectivityManager.getActiveNetwork() != null;
        connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                setReachable(true);
            }

            @Override
            public void onLost(Network network) {
                setReachable(false);
            }
        }, new Handler(Looper.getMainLooper()));
        monitoring = true;
        Log.i("GenNetworkManager::startMonitoring reachable(%b)", reachable);
    }

    private void setReachable(boolean isReachable) {
        // Only real changes notify, so repeated onAvailable or onLost calls stay silent.
        if (reachable != isReachable) {
            reachable = isReachable;
            Log.i("GenNetworkManager::setReachable %b", reachable);
            GenNotificationCenter.getSharedCenter().postNotification("systemReachabilityChanged", this, null);
        }
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    public boolean isReachable() {
        return reachable;
    }
}
