package com.ralvalor.pushsdk.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.ralvalor.pushsdk.NPCManager;
import com.ralvalor.pushsdk.aidl.IPushNotifyBinder;
import com.ralvalor.pushsdk.npc.entry.Constants;
import com.ralvalor.pushsdk.npc.service.MqttServiceConstants;
import com.ralvalor.pushsdk.utils.SharedPreUtils;

/**
 * App side. Hands out the notify binder, through which the push service reads the app id, invites
 * the app to bind and reports push states to the app.
 */
public class NotifyProvider extends ContentProvider {

    private final IPushNotifyBinder.Stub notifyBinder = new IPushNotifyBinder.Stub() {
        @Override
        public String getAppId() {
            return SharedPreUtils.getAppid(getContext());
        }

        @Override
        public void pushInviteSub(String pg, String clientId) {
            SharedPreUtils.saveConnid(getContext(), clientId);
            NPCManager.bindNpc(getContext());
        }

        @Override
        public void pushStateChange(String code) {
            sendPushState(code);
        }

        @Override
        public void unbindNpc() {
            SharedPreUtils.savePushBindState(getContext(), Constants.PUSH_STATE_NOT);
            sendPushState(MqttServiceConstants.PUSH_UNBIND);
        }
    };

    /**
     * Broadcasts Constants.PUSH_STATE_ACTION to this app with the code under Constants.PUSH_CODE.
     */
    private void sendPushState(String code) {
        Context context = getContext();
        Intent intent = new Intent(Constants.PUSH_STATE_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(Constants.PUSH_CODE, code);
        context.sendBroadcast(intent);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!Constants.PUSHNOTIFY_PROVIDER_METHOD.equals(method)) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putBinder(Constants.PUSHNOTIFY_PROVIDER_KEY, notifyBinder);
        return bundle;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    // The provider serves binders only; it holds no rows.

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
