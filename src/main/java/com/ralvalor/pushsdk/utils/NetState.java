package com.ralvalor.pushsdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network, as a word for the log.
 */
public class NetState {

    private static final String NONE = "NONE";

    /**
     * The active network's type name, such as "WIFI" or "MOBILE", or "NONE" when there is none.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NONE;
        }
        return info.getTypeName();
    }
}
