package com.ralvalor.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.RemoteException;

import com.ralvalor.pushsdk.aidl.IGuardService;
import com.ralvalor.pushsdk.npc.service.MqttServiceConstants;
import com.ralvalor.pushsdk.service.GuardService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GuardServiceTest {

    @Test
    public void subscribingBindsThePackagesGuardServiceAndAsksIt() throws Exception {
        AndroidHost host = new AndroidHost();
        host.initAndConnect(AndroidHost.webApi("-1"));

        Intent guard = new Intent(MqttServiceConstants.AIDLS_ACTION).setPackage(host.app.getPackageName());
        final IGuardService real = IGuardService.Stub.asInterface(
                Robolectric.buildService(GuardService.class, guard).create().get().onBind(guard));
        final List<Boolean> answers = new CopyOnWriteArrayList<>();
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
