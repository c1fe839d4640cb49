package com.ralvalor.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.net.ServerSocket;

/**
 * checkPushOnline while the first connect is under way: the reconnect it starts is refused at
 * once, and the wake lock taken for it is let go.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineCheckWhileConnectingTest {

    @Test
    public void refusedReconnectReleasesItsWakeLock() throws Exception {
        // a broker that takes the connection and never answers
        try (ServerSocket silentBroker = new ServerSocket(0)) {
            AndroidHost host = new AndroidHost();
            host.init(AndroidHost.webApi(silentBroker.getLocalPort(), "-1"));
            host.await("connecting", () -> host.codes.contains("10002"));
            host.idle(1000);

            PushClient.checkPushOnline(host.app);
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            assertEquals("com.ralvalor.pushsdk.npc.service.MqttConnection", shadowOf(lock).getTag());
            assertFalse(lock.isHeld());
        }
    }
}
