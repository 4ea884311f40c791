/*
 * isOffline asks the system ConnectivityManager for the active network. It reports offline when
 * there is no active network or that network is not connected. If the service is unavailable it
 * answers false, so callers go ahead with their requests.
 */
package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has no network, so that network requests are skipped.
 */
public class NetworkChecker {
    private final Context context;

    public NetworkChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isOffline() {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null) {
            return false;
        }
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network == null || !network.isConnected();
    }
}
