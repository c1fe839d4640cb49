package com.ralvalor.pushsdk.npc.service;

import java.util.List;

/**
 * What the work binder asks of the push service.
 */
public interface MqttServiceCallBack {

    boolean subTopic(List<String> topics, String pg);

    void unsubTopic(List<String> topics, String pg);

    void deliverMsg(String message, String topic);

    void stopPush();
}
