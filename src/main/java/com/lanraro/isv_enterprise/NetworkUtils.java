/*
 * Reports whether the active network is connected; a missing ConnectivityManager and no active
 * network both count as not connected.
 */
package com.lanraro.isv_enterprise;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 功能：网络状态
 */
public class NetworkUtils {

    /**
     * True when the device has a connected network.
     */
    public static boolean networkConnectionNormal(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

}
