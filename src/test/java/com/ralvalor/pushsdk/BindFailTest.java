package com.ralvalor.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralvalor.pushsdk.utils.SharedPreUtils;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

import webapi.WebApiStub;

/**
 * The connection is lost while the device is offline, so nothing reconnects. init then binds, and
 * after six failed attempts the service fetches a fresh client id and connects again.
 */
@RunWith(RobolectricTestRunner.class)
public class BindFailTest {

    @Test
    public void bindFailingWhileDisconnectedConnectsWithAFreshClientId() throws Exception {
        WebApiStub stub = AndroidHost.webApi("-1");
        AndroidHost host = new AndroidHost();
        host.initAndConnect(stub);
        String firstConnId = SharedPreUtils.getConnid(host.app);
        ConnectivityManager connectivity = (ConnectivityManager) host.service.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);

        network.setActiveNetworkInfo(null);
        // another client takes the client id over
        MqttClient other = AndroidHost.mqttClient(firstConnId);
        host.await("lost while offline", () -> host.codes.contains("10003"));
        other.disconnect();
        network.setActiveNetworkInfo(online);

        host.codes.clear();
        assertEquals(30013, host.init(stub));
        host.await("connected again", () -> host.codes.contains("10000") && PushClient.getPushBindState(host.app));
        assertNotEquals(firstConnId, SharedPreUtils.getConnid(host.app));
    }
}
