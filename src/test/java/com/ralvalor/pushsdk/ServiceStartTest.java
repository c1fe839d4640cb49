package com.ralvalor.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralvalor.pushsdk.npc.entry.Constants;
import com.ralvalor.pushsdk.utils.SharedPreUtils;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import webapi.WebApiStub;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {

    @Test
    public void initStartsServiceConnectsBindsAndResubscribesSavedTopics() throws Exception {
        WebApiStub stub = AndroidHost.webApi("-1");
        AndroidHost host = new AndroidHost();
        assertEquals(30010, host.init(stub));
        // saved while the service is not yet running
        assertEquals(500, PushClient.subTopic(host.app, "app1/news"));

        host.awaitConnected();
        // Only the first two codes are compared, so any later codes do not fail the test.
        assertEquals(Arrays.asList("10002", "10000"), host.codes.subList(0, 2));
        assertTrue(SharedPreUtils.getConnid(host.app).startsWith("npc"));

        MqttClient platform = AndroidHost.mqttClient("platform1");
        // The publish sits inside the awaited check and is repeated each round. At QoS 0, a single
        // publish sent before the re-subscription would simply be lost.
        host.await("re-subscribed", () -> {
            platform.publish("app1/news/ad", AndroidHost.notice(Constants.MSG_TYPE_DIRECT, 7, "hi", "-1"), 0, false);
            host.idle(200);
            return !host.messages.isEmpty();
        });
        Intent message = host.messages.get(0);
        assertEquals("hi", message.getStringExtra(Constants.PUSH_NOTIFY_KEY));
        assertEquals("app1/news", message.getStringExtra(Constants.PUSH_TOPIC_KEY));
        assertEquals(7L, message.getLongExtra(Constants.PUSH_NOTIFY_ID, 0));
        platform.disconnect();
        stub.stop();
    }
}
