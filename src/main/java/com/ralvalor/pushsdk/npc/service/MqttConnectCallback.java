package com.ralvalor.pushsdk.npc.service;

/**
 * What the work binder and MqttServiceReceiver ask of the broker connection.
 */
public interface MqttConnectCallback {

    boolean isConnected();

    void bindNpcFail();

    void checkPing();
}
