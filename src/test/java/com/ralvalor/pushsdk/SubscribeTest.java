package com.ralvalor.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralvalor.pushsdk.npc.entry.Constants;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webapi.WebApiStub;

@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {

    @Test
    public void subscribePullsHistoryThenReceivesOnTopicAd() throws Exception {
        WebApiStub stub = AndroidHost.webApi("-1");
        AndroidHost host = new AndroidHost();
        host.initAndConnect(stub);
        // The message is stored before subscribing, so it can only reach the app through the
        // history pull that the subscription starts.
        long stored = AndroidHost.storeMsg(stub, "app1/news", "while away");

        assertEquals(30020, PushClient.subTopic(host.app, "app1/news"));
        host.await("history pulled", () -> host.messages.size() == 1);
        Intent history = host.messages.get(0);
        assertEquals("while away", history.getStringExtra(Constants.PUSH_NOTIFY_KEY));
        assertEquals(stored, history.getLongExtra(Constants.PUSH_NOTIFY_ID, 0));
        // An empty store shows that what was pulled was also deleted from the web API.
        assertTrue(host.storedIds("app1/news").isEmpty());

        MqttClient platform = AndroidHost.mqttClient("platform-sub");
        platform.publish("app1/news/ad", AndroidHost.notice(Constants.MSG_TYPE_DIRECT, 9, "live", "-1"), 0, false);
        host.await("live message", () -> host.messages.size() == 2);
        assertEquals("live", host.messages.get(1).getStringExtra(Constants.PUSH_NOTIFY_KEY));
        assertEquals("app1/news", host.messages.get(1).getStringExtra(Constants.PUSH_TOPIC_KEY));
        platform.disconnect();
    }
}
