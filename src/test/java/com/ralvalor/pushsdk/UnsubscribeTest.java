/*
 * Subscribes to three topics, then unsubscribes one alone and then a list holding a second topic
 * and one never subscribed. Each call must return 30030, and only "app1/c" must stay saved. A
 * direct message is then published on each topic plus "/ad", and only the kept topic's message may
 * arrive.
 */
package com.ralvalor.pushsdk;

import static org.junit.Assert.assertEquals;

import com.ralvalor.pushsdk.npc.entry.Constants;
import com.ralvalor.pushsdk.utils.SharedPreUtils;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UnsubscribeTest {

    @Test
    public void unsubscribedTopicsStopArriving() throws Exception {
        AndroidHost host = new AndroidHost();
        host.initAndConnect(AndroidHost.webApi("-1"));
        assertEquals(30020, PushClient.subTopic(host.app, Arrays.asList("app1/a", "app1/b", "app1/c")));
        host.idle(300);

        assertEquals(30030, PushClient.unsubscribe(host.app, "app1/a"));
        // "app1/x" was never subscribed, and the call must still return 30030 and leave the saved
        // list otherwise as expected.
        assertEquals(30030, PushClient.unsubscribe(host.app, Arrays.asList("app1/b", "app1/x")));
        assertEquals(Collections.singletonList("app1/c"), SharedPreUtils.getPushTopics(host.app));
        host.idle(300);

        MqttClient platform = AndroidHost.mqttClient("platform-unsub");
        for (String topic : Arrays.asList("app1/a", "app1/b", "app1/c")) {
            platform.publish(topic + "/ad", AndroidHost.notice(Constants.MSG_TYPE_DIRECT, 1, topic, "-1"), 0, false);
        }
        host.await("message on the kept topic", () -> !host.messages.isEmpty());
        // Waiting another 500 ms after the first arrival lets any message on an unsubscribed topic
        // arrive too, so the comparison below would catch it.
        host.idle(500);
        assertEquals(Collections.singletonList("app1/c"), host.topicsOfMessages());
        platform.disconnect();
    }
}
