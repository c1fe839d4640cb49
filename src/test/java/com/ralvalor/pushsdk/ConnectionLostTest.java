package com.ralvalor.pushsdk;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ralvalor.pushsdk.utils.SharedPreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A broker of the test's own goes away: the app hears 10001, the service reconnects with back-off
 * and, after failing long enough, asks the web API for a fresh client id.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionLostTest {

    @Test
    public void lostConnectionReconnectsWithBackOffThenFetchesAFreshClientId() throws Exception {
        int port = AndroidHost.freePort();
        Process broker = AndroidHost.startBroker(port);
        AndroidHost host = new AndroidHost();
        try {
            host.initAndConnect(AndroidHost.webApi(port, "-1"));
            String firstConnId = SharedPreUtils.getConnid(host.app);
            host.codes.clear();
            int pools = AndroidHost.livePools();

            broker.destroy();
            host.await("connection lost", () -> host.codes.contains("10001"));
            host.await("reconnect failed", () -> host.codes.contains("10004"));
            // the back-off sleeps 1 s, 2 s and 4 s between failures, then a fresh coninfo follows
            host.idle(16000);
            assertTrue(host.codes.indexOf("10002") > host.codes.indexOf("10001"));
            broker = AndroidHost.startBroker(port);

            host.await("connected again", () -> host.codes.contains("10000") && PushClient.getPushBindState(host.app), 20000);
            assertNotEquals(firstConnId, SharedPreUtils.getConnid(host.app));
            // each connect's thread has ended
            host.await("connect threads ended", () -> AndroidHost.livePools() <= pools);
        } finally {
            broker.destroy();
        }
    }
}
