package com.ralvalor.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.ralvalor.pushsdk.utils.ProviderUtil;
import com.ralvalor.pushsdk.utils.SharedPreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * checkPushOnline and the connectivity broadcast keep a live connection as it is: a ping check,
 * no reconnect and no new client id.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineCheckTest {

    @Test
    public void checksOnALiveConnectionKeepIt() throws Exception {
        AndroidHost host = new AndroidHost();
        host.initAndConnect(AndroidHost.webApi("-1"));
        String connId = SharedPreUtils.getConnid(host.app);
        ArrayList<String> before = new ArrayList<>(host.codes);

        PushClient.checkPushOnline(host.app);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idle(500);

        assertEquals(before, host.codes);
        assertEquals(connId, SharedPreUtils.getConnid(host.app));
        assertTrue(ProviderUtil.getPushWorkBinder(host.app, host.app.getPackageName()).getConnState());
    }
}
