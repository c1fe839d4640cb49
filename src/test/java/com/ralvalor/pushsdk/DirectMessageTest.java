/*
 * Drives the direct-message path end to end. init reads the web API address from the app's
 * manifest metadata, and subscribing a topic pulls one stored message. A broker client then
 * publishes four notices of different types, on the topic's ad subtopic and on app1/broadcast. The
 * test checks that each is delivered decoded under its id, and that the cached one is deleted on
 * the web API after delivery.
 */
package com.ralvalor.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.ralvalor.pushsdk.npc.entry.Constants;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import webapi.WebApiStub;

@RunWith(RobolectricTestRunner.class)
public class DirectMessageTest {

    private static final String KEY = "k3y";

    @Test
    public void directMessagesAreDecodedDeliveredAndCachedOnesDeleted() throws Exception {
        WebApiStub stub = AndroidHost.webApi(KEY);
        AndroidHost host = new AndroidHost();
        // the app's own setting of the web API address, read when init is given none
        PackageInfo info = shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName());
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("NPSWebApiServiceIp", "127.0.0.1");
        info.applicationInfo.metaData.putInt("NPSWebApiServicePort", stub.getPort());
        // As in PushClientTest, 30010 is the answer when init starts the push service; 30013 would
        // mean the service was already listed as running.
        assertEquals(30010, PushClient.init(host.app, AndroidHost.APP_ID, AndroidHost.USER_ID, "k"));
        host.awaitConnected();
        AndroidHost.storeMsg(stub, "app1/news", "earlier");
        assertEquals(30020, PushClient.subTopic(host.app, "app1/news"));
        // Subscribing pulls the topic's stored history, so the earlier message becomes the first
        // broadcast, and the count of five below includes it.
        host.await("history pulled", () -> host.messages.size() == 1);
        // This message is stored after the history pull, so only the cached-direct notice below
        // can deliver it, and its id is the one that must later vanish from the web API.
        long cached = AndroidHost.storeMsg(stub, "app1/news", "cached hello");

        MqttClient platform = AndroidHost.mqttClient("platform-direct");
        platform.publish("app1/news/ad", AndroidHost.notice(Constants.MSG_TYPE_DIRECT, 11, "hello world & more", KEY), 0, false);
        platform.publish("app1/news/ad", AndroidHost.notice(Constants.MSG_TYPE_DIRECT_CACHE, cached, "cached hello", KEY), 0, false);
        // group and broadcast messages come unencrypted
        platform.publish("app1/news/ad", AndroidHost.notice(Constants.MSG_TYPE_GROUP, 12, "group", "-1"), 0, false);
        platform.publish("app1/broadcast", AndroidHost.notice(Constants.MSG_TYPE_BROADCAST, 13, "all", "-1"), 0, false);
        // Five broadcasts are the one history message plus the four notices just published.
        host.await("the four direct messages", () -> host.messages.size() == 5);

        Map<Long, String> byId = new HashMap<>();
        for (Intent intent : host.messages) {
            // Results are keyed by id because the broadcasts may come in any order.
            byId.put(intent.getLongExtra(Constants.PUSH_NOTIFY_ID, 0), intent.getStringExtra(Constants.PUSH_NOTIFY_KEY));
        }
        assertEquals("hello world & more", byId.get(11L));
        assertEquals("cached hello", byId.get(cached));
        assertEquals("group", byId.get(12L));
        assertEquals("all", byId.get(13L));
        // storedIds pulls through the SDK's own getMsg, so this keeps polling until the deletion
        // that follows a cached message's delivery has reached the web API.
        host.await("cached message deleted", () -> !host.storedIds("app1/news").contains(cached));
        platform.disconnect();
    }
}
