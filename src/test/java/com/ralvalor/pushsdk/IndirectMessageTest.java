package com.ralvalor.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.ralvalor.pushsdk.npc.entry.Constants;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

import webapi.WebApiStub;

@RunWith(RobolectricTestRunner.class)
public class IndirectMessageTest {

    @Test
    public void indirectNoticePullsEveryPageDeletesAndDelivers() throws Exception {
        WebApiStub stub = AndroidHost.webApi("-1");
        AndroidHost host = new AndroidHost();
        host.initAndConnect(stub);
        AndroidHost.storeMsg(stub, "app1/mail", "earlier");
        assertEquals(30020, PushClient.subTopic(host.app, "app1/mail"));
        host.await("history pulled", () -> host.messages.size() == 1);
        host.messages.clear();
        Set<Long> stored = new TreeSet<>();
        for (int i = 0; i < 120; i++) {
            stored.add(AndroidHost.storeMsg(stub, "app1/mail", "mail " + i));
        }

        MqttClient platform = AndroidHost.mqttClient("platform-indirect");
        platform.publish("app1/mail/ad", AndroidHost.notice(Constants.MSG_TYPE_INDIRECT, 0, "", "-1"), 0, false);
        host.await("120 pulled messages", () -> host.messages.size() >= 120);
        Set<Long> delivered = new TreeSet<>();
        for (Intent intent : host.messages) {
            delivered.add(intent.getLongExtra(Constants.PUSH_NOTIFY_ID, 0));
            assertEquals("app1/mail", intent.getStringExtra(Constants.PUSH_TOPIC_KEY));
        }
        assertEquals(stored, delivered);
        assertFalse(host.storedIds("app1/mail").contains(stored.iterator().next()));
        platform.disconnect();
    }
}
