package com.ralvalor.pushsdk.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.ralvalor.pushsdk.aidl.IPushWorkBinder;
import com.ralvalor.pushsdk.npc.entry.Constants;
import com.ralvalor.pushsdk.npc.service.MqttConnectCallback;
import com.ralvalor.pushsdk.npc.service.MqttServiceCallBack;

import java.util.List;

/**
 * Service side. Hands out the work binder, which passes each call to the callbacks that
 * MqttService sets when it starts; so it must live in the service's process.
 */
public class PushFuncProvider extends ContentProvider {

    private static MqttServiceCallBack topicCallBack;

    private static MqttConnectCallback mqttConnectCallback;

    private final IPushWorkBinder.Stub workBinder = new IPushWorkBinder.Stub() {
        @Override
        public boolean subTopic(List<String> topics, String pg) {
            return topicCallBack.subTopic(topics, pg);
        }

        @Override
        public void unsubTopic(List<String> topics, String pg) {
            topicCallBack.unsubTopic(topics, pg);
        }

        @Override
        public void deliverMsg(String message, String topic) {
            topicCallBack.deliverMsg(message, topic);
        }

        @Override
        public void stopPush() {
            topicCallBack.stopPush();
        }

        @Override
        public boolean getConnState() {
            return mqttConnectCallback.isConnected();
        }

        @Override
        public void bindNpcFail() {
            mqttConnectCallback.bindNpcFail();
        }

        @Override
        public void checkPing() {
            mqttConnectCallback.checkPing();
        }
    };

    public static void setTopicCallBack(MqttServiceCallBack callBack) {
        topicCallBack = callBack;
    }

    public static void setMqttConnectCallBack(MqttConnectCallback callBack) {
        mqttConnectCallback = callBack;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!Constants.PUSHWORK_PROVIDER_METHOD.equals(method)) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putBinder(Constants.PUSHWORK_PROVIDER_KEY, workBinder);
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
