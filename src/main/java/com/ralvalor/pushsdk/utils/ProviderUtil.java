package com.ralvalor.pushsdk.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.ralvalor.pushsdk.aidl.IPushNotifyBinder;
import com.ralvalor.pushsdk.aidl.IPushWorkBinder;
import com.ralvalor.pushsdk.npc.entry.Constants;

/**
 * Reaches the other side through its ContentProvider: the app asks PushFuncProvider for the work
 * binder, the push service asks NotifyProvider for the notify binder. Each gives null when the
 * provider hands no binder.
 */
public class ProviderUtil {

    public static IPushWorkBinder getPushWorkBinder(Context context, String pg) {
        Bundle bundle = call(context, pg + Constants.PUSHWORK_PROVIDER_END, Constants.PUSHWORK_PROVIDER_METHOD);
        return bundle == null ? null
                : IPushWorkBinder.Stub.asInterface(bundle.getBinder(Constants.PUSHWORK_PROVIDER_KEY));
    }

    public static IPushNotifyBinder getPushNotifyBinder(Context context, String pg) {
        Bundle bundle = call(context, pg + Constants.PUSHNOTIFY_PROVIDER_END, Constants.PUSHNOTIFY_PROVIDER_METHOD);
        return bundle == null ? null
                : IPushNotifyBinder.Stub.asInterface(bundle.getBinder(Constants.PUSHNOTIFY_PROVIDER_KEY));
    }

    private static Bundle call(Context context, String authority, String method) {
        Uri uri = Uri.parse(Constants.PUSH_PROVIDER_HEAD + authority);
        return context.getContentResolver().call(uri, method, null, null);
    }
}
