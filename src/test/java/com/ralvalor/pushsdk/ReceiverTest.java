/*
 * These tests send system broadcasts to the app and check which service starts Robolectric
 * records, with no push service running. After PushClient.init has saved an app id, a
 * power-connected broadcast must restart the service with PUSHSERVICE_ACTION, aimed at the app's
 * own package. With nothing saved, a user-present broadcast must start nothing. Repeated restarts
 * must also not raise the count of live pools that AndroidHost reports.
 */
package com.ralvalor.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ralvalor.pushsdk.npc.entry.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * MqttServiceReceiver, as the manifest registers it, with no push service running.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own host and saved
     * state.
     */
    private final AndroidHost host = new AndroidHost();

    @Test
    public void systemBroadcastRestartsTheServiceWhenAnAppIdIsSaved() throws Exception {
        PushClient.init(host.app, "a1", "u1", "k");
        // The start caused by init is taken off the queue here, so nextStartedService below only
        // finds the one the broadcast caused.
        assertEquals(Constants.PUSHSERVICE_ACTION, shadowOf(host.app).getNextStartedService().getAction());

        host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Intent restart = nextStartedService();
        assertEquals(Constants.PUSHSERVICE_ACTION, restart.getAction());
        assertEquals(host.app.getPackageName(), restart.getPackage());

        // no restart leaves a thread behind
        int pools = AndroidHost.livePools();
        for (int i = 0; i < 3; i++) {
            host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
            assertNotNull(nextStartedService());
        }
        for (int i = 0; i < 150 && AndroidHost.livePools() > pools; i++) {
            Thread.sleep(20);
        }
        assertTrue(AndroidHost.livePools() <= pools);
    }

    @Test
    public void systemBroadcastStartsNothingWithoutAnAppId() throws Exception {
        // No init runs in this test, so even the full three-second wait of nextStartedService must
        // find no start.
        host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertNull(nextStartedService());
    }

    /** The receiver restarts the service from a thread of its own: waits a while for it. */
    private Intent nextStartedService() throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            // Each round runs the main looper's queued work before polling the started-service
            // queue; after 150 rounds of 20 ms it gives up with null.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(host.app).getNextStartedService();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(20);
        }
        return null;
    }
}
