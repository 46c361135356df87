/*
 * Reads the active network from ConnectivityManager through a static context that must be set
 * before isAvailable runs; no active network, or one that is not yet connected, gives false.
 */
package com.valvoria.laguviavallenoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it its context.
 */
public class ConnectivityChecker {

    static Context context;

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
