package com.ralvalor.pushsdk.manager;

import android.content.Context;
import android.content.Intent;

import com.ralvalor.pushsdk.npc.entry.Constants;

/**
 * Hands messages to the app that subscribed them.
 */
public class BroadcastManager {

    private static final BroadcastManager instance = new BroadcastManager();

    public static BroadcastManager getInstance() {
        return instance;
    }

    /**
     * Broadcasts Constants.NOTIFY_ACTION to package pg with the content, topic and message id.
     */
    public void sendPushMsgIntent(Context context, String con, String topic, String pg, long id) {
        Intent intent = new Intent(Constants.NOTIFY_ACTION);
        intent.setPackage(pg);
        intent.putExtra(Constants.PUSH_NOTIFY_KEY, con);
        intent.putExtra(Constants.PUSH_TOPIC_KEY, topic);
        intent.putExtra(Constants.PUSH_NOTIFY_ID, id);
        context.sendBroadcast(intent);
    }
}
