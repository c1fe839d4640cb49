package com.ralvalor.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralvalor.pushsdk.npc.entry.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A start for the SDK (README, "Start"): AndroidHost plays the Android host under Robolectric, and
 * this plays an app that calls PushClient alone and prints each push state and each message as
 * they arrive, for push.seconds seconds. Settings are system properties: push.appId,
 * push.userId, push.key, push.webApiIp, push.webApiPort, push.topics (comma separated),
 * push.seconds. Not part of the test run: mvn test -Dtest=PushExample -Dpush.webApiPort=...
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws Exception {
        final AndroidHost host = new AndroidHost();
        IntentFilter filter = new IntentFilter(Constants.PUSH_STATE_ACTION);
        filter.addAction(Constants.NOTIFY_ACTION);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Constants.PUSH_STATE_ACTION.equals(intent.getAction())) {
                    print("push state " + intent.getStringExtra(Constants.PUSH_CODE));
                } else {
                    print("message topic=" + intent.getStringExtra(Constants.PUSH_TOPIC_KEY)
                            + " id=" + intent.getLongExtra(Constants.PUSH_NOTIFY_ID, 0)
                            + " content=" + intent.getStringExtra(Constants.PUSH_NOTIFY_KEY));
                }
            }
        }, filter);

        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("push.seconds", 60);
        print("init -> " + PushClient.init(host.app, System.getProperty("push.appId", "app1"),
                System.getProperty("push.userId", "user1"), System.getProperty("push.key", ""),
                System.getProperty("push.webApiIp", "127.0.0.1"), System.getProperty("push.webApiPort", "8080")));
        while (!PushClient.getPushBindState(host.app) || !host.codes.contains("10000")) {
            if (System.currentTimeMillis() > end) {
                return;
            }
            host.idle(100);
        }
        for (String topic : System.getProperty("push.topics", "app1/news").split(",", -1)) {
            print("subTopic " + topic + " -> " + PushClient.subTopic(host.app, topic));
        }
        host.idle(Math.max(0, end - System.currentTimeMillis()));
        print("done");
    }

    private static void print(String line) {
        System.out.println("[push example] " + line);
    }
}
