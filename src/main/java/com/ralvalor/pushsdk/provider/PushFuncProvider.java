/*
 * Topic calls go to topicCallBack and connection calls to mqttConnectCallback. Both are static and
 * are read with no null check. A binder call that arrives before the matching setter has run
 * throws NullPointerException inside the stub.
 */
package com.ralvalor.pushsdk.provider;

import android.os.IBinder;

import com.ralvalor.pushsdk.aidl.IPushWorkBinder;
import com.ralvalor.pushsdk.npc.entry.Constants;
import com.ralvalor.pushsdk.npc.service.MqttConnectCallback;
import com.ralvalor.pushsdk.npc.service.MqttServiceCallBack;

import java.util.List;

/**
 * Service side. Hands out the work binder, which passes each call to the callbacks that
 * MqttService sets when it starts; so it must live in the service's process.
 */
public class PushFuncProvider extends BinderProvider {

    /**
     * Static because Android creates the provider instance itself, so the setter runs without a
     * reference to it. The last setter wins, and the value lasts as long as the process.
     */
    private static MqttServiceCallBack topicCallBack;

    private static MqttConnectCallback mqttConnectCallback;

    /**
     * Calls from another process run on binder threads, so the callbacks may be entered
     * concurrently.
     */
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
            // Reports the connection through isConnected; the binder's method name differs from
            // the callback's.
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

    public PushFuncProvider() {
        super(Constants.PUSHWORK_PROVIDER_METHOD, Constants.PUSHWORK_PROVIDER_KEY);
    }

    @Override
    IBinder binder() {
        return workBinder;
    }
}
