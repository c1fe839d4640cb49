/*
 * Wraps the app's real guard binder in one that records every answer, then subscribes a topic on a
 * live connection. It checks that the SDK asked the guard service about a package, got true back,
 * and started an intent with the AIDLS action.
 */
package com.ralvalor.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;

import com.ralvalor.pushsdk.aidl.IGuardService;
import com.ralvalor.pushsdk.npc.service.MqttServiceConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GuardServiceTest {

    @Test
    public void subscribingBindsThePackagesGuardServiceAndAsksIt() throws Exception {
        AndroidHost host = new AndroidHost();
        host.initAndConnect(AndroidHost.webApi("-1"));

        final IGuardService real = IGuardService.Stub.asInterface(host.guardService);
        final List<Boolean> answers = new CopyOnWriteArrayList<>();
        // The binding is replaced only after the connection is up, so it is the subscription's own
        // bind that reaches this recording wrapper; each answer still comes from the real service.
        host.bindGuardService(new IGuardService.Stub() {
            @Override
            public boolean isRunningNPCPackage(String pg) throws RemoteException {
                answers.add(real.isRunningNPCPackage(pg));
                return answers.get(answers.size() - 1);
            }
        });

        assertEquals(30020, PushClient.subTopic(host.app, "app1/guarded"));
        host.await("guard service asked", () -> !answers.isEmpty());
        assertTrue(answers.get(0));
        assertEquals(MqttServiceConstants.AIDLS_ACTION, host.started.get(0).getAction());
    }
}
