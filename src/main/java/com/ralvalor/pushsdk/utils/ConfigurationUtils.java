package com.ralvalor.pushsdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Where the web API is: the address that init saved, else the app's own setting.
 */
public class ConfigurationUtils {

    /**
     * @param type "NPSWebApiServiceIp" or "NPSWebApiServicePort"
     * @return the value saved by init, else the application's manifest meta-data of that name, else
     * null
     */
    public static String getIpPortType(Context context, String type) {
        String value = SharedPreUtils.getPushConfig(context, type);
        if (value != null) {
            return value;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // A numeric value, such as a port, comes back as an Integer.
            Object meta = metaData == null ? null : metaData.get(type);
            return meta == null ? null : String.valueOf(meta);
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.getHelper().e("getIpPortType fail::" + type);
            return null;
        }
    }
}
