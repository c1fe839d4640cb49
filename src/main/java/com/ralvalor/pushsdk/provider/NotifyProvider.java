package com.ralvalor.pushsdk.provider;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ralvalor.pushsdk.NPCManager;
import com.ralvalor.pushsdk.aidl.IPushNotifyBinder;
import com.ralvalor.pushsdk.npc.entry.Constants;
import com.ralvalor.pushsdk.npc.service.MqttServiceConstants;
import com.ralvalor.pushsdk.utils.SharedPreUtils;

/**
 * App side. Hands out the notify binder, through which the push service reads the app id, invites
 * the app to bind and reports push states to the app.
 */
public class NotifyProvider extends BinderProvider {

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

    public NotifyProvider() {
        super(Constants.PUSHNOTIFY_PROVIDER_METHOD, Constants.PUSHNOTIFY_PROVIDER_KEY);
    }

    @Override
    IBinder binder() {
        return notifyBinder;
    }
}
