/*
 * Handles power, unlock, screen-on and connectivity broadcasts. If NPCManager reports the push
 * service is not running, it restarts it; otherwise it asks the connection callback to check its
 * ping. MqttService registers an instance for connectivity changes and sets the static callback.
 */
package com.ralvalor.pushsdk.npc.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ralvalor.pushsdk.NPCManager;
import com.ralvalor.pushsdk.npc.entry.Constants;
import com.ralvalor.pushsdk.utils.LogHelper;
import com.ralvalor.pushsdk.utils.ProviderUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MqttServiceReceiver extends BroadcastReceiver {
    /**
     * Static so any receiver instance sees the callback MqttService set. While it is null, the
     * ping check is skipped.
     */
    private static MqttConnectCallback mqttConnectCallback;

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_POWER_CONNECTED.equals(action)
                || Intent.ACTION_POWER_DISCONNECTED.equals(action)
                || Intent.ACTION_USER_PRESENT.equals(action)
                || Intent.ACTION_SCREEN_ON.equals(action)
                || ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            LogHelper.getHelper().d("收到系统广播，检测是否推送还在运行-->>");
            if (!NPCManager.isNPCService(context)) {
                LogHelper.getHelper().d("收到重启广播,无NPCS存在，重启");
                reStartNPCS(context);
            } else {
                if (mqttConnectCallback != null) {
                    LogHelper.getHelper().i("NetWork is Changed and checkPing");
                    mqttConnectCallback.checkPing();
                }
            }
        }
    }

    public static void setMqttConnectCallBack(MqttConnectCallback callBack) {
        mqttConnectCallback = callBack;
    }

    private void reStartNPCS(Context context) {
        // onReceive runs on the main thread, so the provider lookup runs on a pool thread.
        // shutdown lets the queued task finish and then frees the pool.
        ExecutorService executorService = Executors.newFixedThreadPool(2);
        executorService.execute(new StartNpcsTask(context));
        executorService.shutdown();
    }

    class StartNpcsTask implements Runnable {
        final Context context;

        public StartNpcsTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            // Checked again because the service may have started between onReceive and this task
            // running.
            if (NPCManager.isNPCService(context)) {
                LogHelper.getHelper().i("NPCRec:npcs exist, don't restart npcs");
                return;
            }
            LogHelper.getHelper().i("NPCRec:npcs not exist , restart npcs");
            try {
                String appId = ProviderUtil.getPushNotifyBinder(context, context.getPackageName()).getAppId();
                LogHelper.getHelper().d("getAppid::" + appId);
                // An app id of "0" stops the restart, and so does any exception from the lookup,
                // including a null app id failing on equals.
                if (appId.equals("0")) {
                    LogHelper.getHelper().i("can't find clientid and can't start pushservice");
                    return;
                }
            } catch (Exception e) {
                LogHelper.getHelper().e("start pushservice fail code 1002");
                return;
            }
            Intent intent = new Intent();
            // An explicit package plus the push service action restarts the service inside this
            // app.
            intent.setPackage(context.getPackageName());
            intent.setAction(Constants.PUSHSERVICE_ACTION);
            context.startService(intent);
        }
    }

}
