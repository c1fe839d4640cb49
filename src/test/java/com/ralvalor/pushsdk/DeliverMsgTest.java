/*
 * Checks the upstream path: after the SDK connects to the test broker, the app's work binder
 * publishes a string on a topic, and a second broker client subscribed to that topic must receive
 * the same payload at QoS 0.
 */
package com.ralvalor.pushsdk;

import static org.junit.Assert.assertEquals;

import com.ralvalor.pushsdk.utils.ProviderUtil;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeliverMsgTest {

    @Test
    public void deliverMsgPublishesUpstream() throws Exception {
        AndroidHost host = new AndroidHost();
        host.initAndConnect(AndroidHost.webApi("-1"));
        // The queue is filled from the MQTT callback thread, and poll waits up to ten seconds; if
        // nothing arrives, message is null and the next assertion fails.
        final BlockingQueue<MqttMessage> received = new ArrayBlockingQueue<>(4);
        MqttClient platform = AndroidHost.mqttClient("platform-up");
        platform.subscribe("app1/up", (topic, message) -> received.add(message));

        ProviderUtil.getPushWorkBinder(host.app, host.app.getPackageName()).deliverMsg("from the app", "app1/up");
        MqttMessage message = received.poll(10, TimeUnit.SECONDS);
        assertEquals("from the app", new String(message.getPayload(), "UTF-8"));
        assertEquals(0, message.getQos());
        platform.disconnect();
    }
}
