/*
 * Covers indirect notices, which carry no message of their own and make the SDK pull the topic's
 * stored messages from the web API. It checks four things: that 120 stored messages all arrive and
 * are deleted; that a notice whose context holds only an id also pulls; that a notice arriving
 * during a pull leads to one more pull afterwards; and that a failed page ends the pull.
 * ScriptedWebApi is swapped in through useWebApi for the last two cases.
 */
package com.ralvalor.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.ralvalor.pushsdk.npc.entry.Constants;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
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
        // The history broadcast is cleared so that the count and the id set below cover only the
        // pulled batch.
        host.messages.clear();
        Set<Long> stored = new TreeSet<>();
        // With this many messages, delivering all of them shows the pull goes on past its first
        // page.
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
        // TreeSet iterates in ascending order, so this checks that the lowest id, the first
        // message stored, is gone.
        assertFalse(host.storedIds("app1/mail").contains(stored.iterator().next()));

        // a notice without content pulls too
        AndroidHost.storeMsg(stub, "app1/mail", "quiet");
        // The context is an escaped JSON object holding only an id. Unlike notice(), which always
        // adds con, it has no con field.
        platform.publish("app1/mail/ad", "{\"type\":2,\"context\":\"{\\\"id\\\":0}\"}".getBytes(StandardCharsets.UTF_8), 0, false);
        host.await("pulled on a notice without content", () -> host.messages.stream()
                .anyMatch(intent -> "quiet".equals(intent.getStringExtra(Constants.PUSH_NOTIFY_KEY))));

        // a notice that comes while the topic's pull is under way is pulled once the window passes
        host.messages.clear();
        // The test relies on the first request staying unanswered until release(), so that the
        // second notice lands while calls is 1.
        ScriptedWebApi api = new ScriptedWebApi(true, ScriptedWebApi.page(501, 1), ScriptedWebApi.page(501, 1),
                ScriptedWebApi.page(502, 1), ScriptedWebApi.page(502, 1), ScriptedWebApi.page(0, 0));
        host.useWebApi(api.port());
        byte[] indirect = AndroidHost.notice(Constants.MSG_TYPE_INDIRECT, 0, "", "-1");
        platform.publish("app1/mail/ad", indirect, 0, false);
        host.await("first pull under way", () -> api.calls.get() == 1);
        platform.publish("app1/mail/ad", indirect, 0, false);
        // The short idle lets the second notice reach the service before the first request is
        // answered.
        host.idle(50);
        api.release();
        // Two broadcasts arrive, and 502 sits second, so the deferred pull ran after the first
        // pull ended.
        host.await("deferred pull", () -> host.messages.size() == 2);
        assertEquals(502L, host.messages.get(1).getLongExtra(Constants.PUSH_NOTIFY_ID, 0));

        // a failed request after a full page ends the pull
        ScriptedWebApi failing = new ScriptedWebApi(false, ScriptedWebApi.page(600, 50), null);
        host.useWebApi(failing.port());
        platform.publish("app1/mail/ad", indirect, 0, false);
        // The three calls are the full page, the failing page request and the delete. Still seeing
        // three after a further second of idling shows that no later page was requested.
        host.await("page, failed page, failed delete", () -> failing.calls.get() >= 3);
        host.idle(1000);
        assertEquals(3, failing.calls.get());
        platform.disconnect();
    }
}
