/*
 * Calls PushClient's entry points directly from the test thread. Each return code is checked
 * together with what it leaves in SharedPreUtils, in the INIT_DEVID preferences and in the
 * started-service queue. setRunning decides which branch is taken: when the service is not listed,
 * init starts it; when it is listed, init only binds and unsubscribe removes the topic. JUnit
 * builds a new instance for each test, so every test gets a fresh AndroidHost.
 */
package com.ralvalor.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ralvalor.pushsdk.npc.entry.Constants;
import com.ralvalor.pushsdk.utils.ConfigurationUtils;
import com.ralvalor.pushsdk.utils.ProviderUtil;
import com.ralvalor.pushsdk.utils.SharedPreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * PushClient's codes and the state they leave, with no server: the service is listed as running
 * where a case needs it, but never created.
 */
@RunWith(RobolectricTestRunner.class)
public class PushClientTest {

    private final AndroidHost host = new AndroidHost();
    private final Application app = host.app;

    @Test
    public void initChecksParametersSavesIdsAndStartsService() {
        // 30012 covers a null context, an empty appId and a null userId. Neither these calls nor
        // the two-argument init save an appid, so it still reads "0".
        assertEquals(30012, PushClient.init(null, "a1", "u1", "k"));
        assertEquals(30012, PushClient.init(app, "", "u1", "k"));
        assertEquals(30012, PushClient.init(app, "a1", null, "k"));
        assertEquals(30011, PushClient.init(app, "clientId"));
        assertEquals("0", SharedPreUtils.getAppid(app));

        assertEquals(30010, PushClient.init(app, "a1", "u1", "", "127.0.0.1", "8080"));
        assertEquals("a1", SharedPreUtils.getAppid(app));
        assertEquals("u1", SharedPreUtils.getUserid(app));
        // The key argument was empty, so the appId is stored under INIT_DEVID; the later
        // four-argument call shows that a non-empty key is stored as given.
        assertEquals("a1", app.getSharedPreferences("INIT_DEVID", 0).getString("key", null));
        assertEquals("8080", ConfigurationUtils.getIpPortType(app, "NPSWebApiServicePort"));
        assertTrue(PushClient.getPushState(app));
        // Push is on but not yet bound, because the service start was only queued and never
        // created.
        assertFalse(PushClient.getPushBindState(app));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(Constants.PUSHSERVICE_ACTION, start.getAction());
        assertEquals(app.getPackageName(), start.getPackage());

        // the four-argument init forgets the address given before
        assertEquals(30010, PushClient.init(app, "a1", "u1", "k1"));
        assertNull(ConfigurationUtils.getIpPortType(app, "NPSWebApiServiceIp"));
        assertEquals("k1", app.getSharedPreferences("INIT_DEVID", 0).getString("key", null));
    }

    @Test
    public void initWithServiceRunningOnlyBinds() {
        host.setRunning(true);
        // With the service listed as running, init answers 30013, saves no ids and queues no
        // start.
        assertEquals(30013, PushClient.init(app, "a1", "u1", "k"));
        assertEquals("0", SharedPreUtils.getAppid(app));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void subscribeCodes() throws Exception {
        // 30022 covers a null topic, an empty list and a list with a blank entry. 30023 is the
        // answer before init, and also after stopPush below.
        assertEquals(30022, PushClient.subTopic(app, (String) null));
        assertEquals(30022, PushClient.subTopic(app, new ArrayList<String>()));
        assertEquals(30022, PushClient.subTopic(app, Arrays.asList("a1/x", " ")));
        assertEquals(30023, PushClient.subTopic(app, "a1/x"));

        PushClient.init(app, "a1", "u1", "k");
        // Without a running service the call answers 500, yet the topic is still saved.
        assertEquals(500, PushClient.subTopic(app, "a1/x", 0));
        assertEquals(Collections.singletonList("a1/x"), SharedPreUtils.getPushTopics(app));

        host.setRunning(true);
        // With the service listed as running and the bind dropped, the subscription gives 501.
        // After the saved bind state is cleared, it gives 30021 instead.
        ProviderUtil.getPushNotifyBinder(app, app.getPackageName()).unbindNpc();
        assertEquals(501, PushClient.subTopic(app, "a1/y"));
        SharedPreUtils.savePushBindState(app, 0);
        // no push service behind the work binder
        assertEquals(30021, PushClient.subTopic(app, "a1/y"));
    }

    @Test
    public void unsubscribeCodes() {
        assertEquals(30032, PushClient.unsubscribe(app, Collections.<String>emptyList()));
        PushClient.init(app, "a1", "u1", "k");
        PushClient.subTopic(app, Arrays.asList("a1/x", "a1/y"));
        // Without a running service the answer is 500 and both topics stay saved; only the running
        // case below removes one.
        assertEquals(500, PushClient.unsubscribe(app, "a1/x"));
        assertEquals(2, SharedPreUtils.getPushTopics(app).size());

        host.setRunning(true);
        // With the service running, the call answers 30031 and drops a1/x from the saved topics.
        assertEquals(30031, PushClient.unsubscribe(app, "a1/x", "mode"));
        assertEquals(Collections.singletonList("a1/y"), SharedPreUtils.getPushTopics(app));
    }

    @Test
    public void releaseClearsIdsTopicsAndBindStateButKeepsPushState() {
        // A null context gives 30100 here, just as it does for stopPush and startPush.
        assertEquals(30100, PushClient.release(null));
        PushClient.init(app, "a1", "u1", "k");
        PushClient.subTopic(app, "a1/x");
        // no push service to stop
        assertEquals(30041, PushClient.release(app));
        // release resets the appid to "0", empties the topics and clears the bind state, while the
        // push state stays on.
        assertEquals("0", SharedPreUtils.getAppid(app));
        assertTrue(SharedPreUtils.getPushTopics(app).isEmpty());
        assertFalse(PushClient.getPushBindState(app));
        assertTrue(PushClient.getPushState(app));
    }

    @Test
    public void stopAndStartPush() {
        assertEquals(30100, PushClient.stopPush(null));
        assertEquals(30100, PushClient.startPush(null));
        assertFalse(PushClient.getPushState(null));
        PushClient.init(app, "a1", "u1", "k");

        // stopPush answers 30060 and turns the push state off, after which subTopic refuses with
        // 30023.
        assertEquals(30060, PushClient.stopPush(app));
        assertFalse(PushClient.getPushState(app));
        assertEquals(30023, PushClient.subTopic(app, "a1/x"));

        // startPush answers 30052 when push was off; once push is on again, a second call answers
        // 30050.
        assertEquals(30052, PushClient.startPush(app));
        assertTrue(PushClient.getPushState(app));
        PushClient.subTopic(app, "a1/x");
        assertEquals(30050, PushClient.startPush(app));
    }
}
