/*
 * Fires the keep-alive alarm, then calls checkPushOnline and sends a connectivity broadcast on a
 * live connection. It then checks the wake lock's tag and release, that exactly one ping alarm is
 * pending, and that the push codes, client id and connection state are unchanged.
 */
package com.ralvalor.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.os.SystemClock;

import com.ralvalor.pushsdk.npc.service.MqttServiceConstants;

import com.ralvalor.pushsdk.utils.ProviderUtil;
import com.ralvalor.pushsdk.utils.SharedPreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;

/**
 * checkPushOnline, the connectivity broadcast and the keep-alive alarm keep a live connection as
 * it is: a ping check, no reconnect and no new client id.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineCheckTest {

    @Test
    public void checksOnALiveConnectionKeepIt() throws Exception {
        AndroidHost host = new AndroidHost();
        host.initAndConnect(AndroidHost.webApi("-1"));
        String connId = SharedPreUtils.getConnid(host.app);
        ArrayList<String> before = new ArrayList<>(host.codes);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm ping = alarms.peekNextScheduledAlarm();
        // The trigger time is in elapsed-realtime milliseconds, so the difference is the delay
        // until the ping; anything up to 240000 ms, four minutes, is accepted.
        long inMs = ping.getTriggerAtMs() - SystemClock.elapsedRealtime();
        assertTrue(inMs > 0 && inMs <= 240000);

        alarms.fireAlarm(ping);
        host.idle(300);
        // The ping's wake lock is tagged with PING_WAKELOCK plus the client id, and it must be
        // released once the ping is done, or the device would be kept awake.
        PowerManager.WakeLock pingLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals(MqttServiceConstants.PING_WAKELOCK + connId, shadowOf(pingLock).getTag());
        assertFalse(pingLock.isHeld());
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // A different alarm object shows that the fired ping scheduled its successor.
        assertNotSame(ping, next);

        PushClient.checkPushOnline(host.app);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idle(500);

        // each check looked at the keep-alive and scheduled the next ping
        assertNotSame(next, alarms.peekNextScheduledAlarm());
        // A single pending alarm shows that each reschedule replaced the previous ping instead of
        // adding one more.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // An unchanged code list means none of the checks broadcast a lost, connecting or
        // reconnecting state.
        assertEquals(before, host.codes);
        assertEquals(connId, SharedPreUtils.getConnid(host.app));
        assertTrue(ProviderUtil.getPushWorkBinder(host.app, host.app.getPackageName()).getConnState());
    }
}
