/*
 * After connecting and subscribing to "app1/news", two empty notices are published on the default
 * topic prefix. The one for another connection id must be ignored, and the one for this host's own
 * connection id must give state 10005 exactly once and clear the bind state. After that, a direct
 * message on "app1/news/ad" must no longer arrive, while a broadcast on "app1/broadcast" still
 * must.
 */
package com.ralvalor.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralvalor.pushsdk.npc.entry.Constants;
import com.ralvalor.pushsdk.utils.SharedPreUtils;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SystemNoticeTest {

    @Test
    public void systemNoticeUnsubscribesThePackageAndUnbindsTheApp() throws Exception {
        AndroidHost host = new AndroidHost();
        host.initAndConnect(AndroidHost.webApi("-1"));
        assertEquals(30020, PushClient.subTopic(host.app, "app1/news"));
        host.idle(300);

        MqttClient platform = AndroidHost.mqttClient("platform-notice");
        platform.publish(Constants.DEFAULT_TOPIC_PREFIX + "someone-else", "{}".getBytes(), 0, false);
        platform.publish(Constants.DEFAULT_TOPIC_PREFIX + SharedPreUtils.getConnid(host.app), "{}".getBytes(), 0, false);
        // The other connection's notice is published first, so the frequency check below also
        // catches it if it wrongly added a 10005.
        host.await("unbind code", () -> host.codes.contains("10005"));
        assertEquals(1, Collections.frequency(host.codes, "10005"));
        assertFalse(PushClient.getPushBindState(host.app));

        platform.publish("app1/news/ad", AndroidHost.notice(Constants.MSG_TYPE_DIRECT, 1, "gone", "-1"), 0, false);
        platform.publish("app1/broadcast", AndroidHost.notice(Constants.MSG_TYPE_BROADCAST, 2, "still here", "-1"), 0, false);
        host.await("broadcast", () -> !host.messages.isEmpty());
        // The extra half second gives the direct message time to show up if it were still
        // delivered, before the topic list is compared.
        host.idle(500);
        assertEquals(Collections.singletonList("app1/broadcast"), host.topicsOfMessages());
        platform.disconnect();
    }
}
