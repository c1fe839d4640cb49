/*
 * After a connect and one subscription, release must return 30040, reset the saved app id and
 * connection id to "0", empty the saved topics and clear the bind state. The test then waits until
 * the service's exit is caught, and checks that its status was 0, that the binder reports no
 * connection, and that AlarmManager holds no scheduled alarm.
 */
package com.ralvalor.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.ralvalor.pushsdk.utils.ProviderUtil;
import com.ralvalor.pushsdk.utils.SharedPreUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * release stops the push service, which ends its process with System.exit(0) once disconnected.
 * A SecurityManager turns that exit into an exception and records its status, so the test run
 * goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class ReleaseTest {

    /**
     * checkExit fills this from whatever thread calls System.exit while the test thread reads it
     * through host.await, so the list must be safe to share between threads.
     */
    private final List<Integer> exits = new CopyOnWriteArrayList<>();

    @After
    public void allowExit() {
        // This runs after every test, failed ones too, so the exit-refusing manager never reaches
        // the next test.
        System.setSecurityManager(null);
    }

    @Test
    public void releaseClearsStateDisconnectsAndEndsTheServiceProcess() throws Exception {
        AndroidHost host = new AndroidHost();
        host.initAndConnect(AndroidHost.webApi("-1"));
        PushClient.subTopic(host.app, "app1/news");
        // The manager is installed only after connecting and subscribing. Its empty
        // checkPermission allows everything else, including setSecurityManager(null) in allowExit,
        // so only exits are refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });

        assertEquals(30040, PushClient.release(host.app));
        assertEquals("0", SharedPreUtils.getAppid(host.app));
        assertEquals("0", SharedPreUtils.getConnid(host.app));
        assertTrue(SharedPreUtils.getPushTopics(host.app).isEmpty());
        assertFalse(PushClient.getPushBindState(host.app));
        host.await("service process ended", () -> !exits.isEmpty());
        assertEquals(Integer.valueOf(0), exits.get(0));
        // The binder is looked up again through ProviderUtil for the app's own package, so its
        // state is read after the service has stopped.
        assertFalse(ProviderUtil.getPushWorkBinder(host.app, host.app.getPackageName()).getConnState());
        // no keep-alive alarm is left behind
        assertTrue(shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }
}
