package com.ralvalor.pushsdk.aidl;

// App side: what NotifyProvider hands out, the push service's way back into the app.
interface IPushNotifyBinder {
    String getAppId();
    void pushInviteSub(String pg, String clientId);
    void pushStateChange(String code);
    void unbindNpc();
}
