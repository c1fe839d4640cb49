package com.ralvalor.pushsdk.aidl;

// Service side: what PushFuncProvider hands out, the app's way into the push service.
interface IPushWorkBinder {
    boolean subTopic(in List<String> topics, String pg);
    void unsubTopic(in List<String> topics, String pg);
    void deliverMsg(String message, String topic);
    void stopPush();
    boolean getConnState();
    void bindNpcFail();
    void checkPing();
}
