/*
 * Static holder of one application context, used to ask ConnectivityManager for the active
 * network.
 */
package com.caldedex.kupujapuja;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is connected to a network. AudioCacheService hands it its context.
 */
final class NetworkStatus {
    private static Context context;

    private NetworkStatus() {
    }

    static void init(Context context) {
        // The application context is kept, not the caller's, so this static field holds no
        // activity or service. init must run before isConnected, which reads it.
        NetworkStatus.context = context.getApplicationContext();
    }

    static boolean isConnected() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as not connected.
        return info != null && info.isConnected();
    }
}
