/*
 * Paho calls init with its ClientComms and then start. start registers a receiver for an action
 * unique to the client id and arms an exact wakeup alarm one keep-alive ahead. Each alarm runs
 * AlarmReceiver, which holds a partial wake lock while comms.checkForActivity decides whether to
 * ping. The lock is released by the listener, or at once if no token comes back. schedule re-arms
 * the same PendingIntent for whatever delay it is given. stop cancels the alarm and unregisters
 * the receiver.
 */
package com.ralvalor.pushsdk.npc.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

import com.ralvalor.pushsdk.utils.LogHelper;

/**
 * Sends the MQTT keep-alive pings from AlarmManager, so that they go out while the device sleeps.
 * Each ping runs under a partial wake lock that is released when the ping completes.
 */
class AlarmPingSender implements MqttPingSender {

    /**
     * Keep-alive, in seconds, before a client has set its own.
     */
    private static final long DEFAULT_KEEPALIVE = 240;

    private final MqttService service;
    /**
     * Set by init. start, getLastPingTime and the receiver all read it, so start must not run
     * before init.
     */
    private ClientComms comms;
    private BroadcastReceiver alarmReceiver;
    private PendingIntent pendingIntent;
    /**
     * volatile so that a stop on another thread sees the write made by start. It also makes stop a
     * no-op before start and on a second call.
     */
    private volatile boolean hasStarted = false;

    AlarmPingSender(MqttService service) {
        this.service = service;
    }

    @Override
    public void init(ClientComms comms) {
        this.comms = comms;
    }

    @Override
    public void start() {
        // The client id in the action keeps alarms of different clients apart. For client id "a",
        // only the receiver registered for PING_SENDER + "a" gets those broadcasts.
        String action = MqttServiceConstants.PING_SENDER + comms.getClient().getClientId();
        alarmReceiver = new AlarmReceiver();
        service.registerReceiver(alarmReceiver, new IntentFilter(action));
        Intent intent = new Intent(action);
        intent.setPackage(service.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT gives one PendingIntent per action. Each
        // schedule therefore replaces the earlier alarm instead of adding another.
        pendingIntent = PendingIntent.getBroadcast(service, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The keep-alive is in milliseconds here: schedule takes milliseconds and getLastPingTime
        // divides by 1000. So the first ping check is due one keep-alive after start.
        schedule(comms.getKeepAlive());
        hasStarted = true;
    }

    @Override
    public void stop() {
        if (hasStarted) {
            hasStarted = false;
            AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            try {
                service.unregisterReceiver(alarmReceiver);
            } catch (IllegalArgumentException e) {
                LogHelper.getHelper().i("AlarmPingSender receiver was not registered");
            }
        }
    }

    @Override
    public void schedule(long delayInMilliseconds) {
        // elapsedRealtime keeps counting through sleep, matching ELAPSED_REALTIME_WAKEUP. With a
        // delay of 240000, the alarm fires 240 seconds from now even if the device sleeps in
        // between.
        long nextAlarm = SystemClock.elapsedRealtime() + delayInMilliseconds;
        AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        // setExactAndAllowWhileIdle fires even in Doze, although the system may space such alarms
        // apart.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextAlarm, pendingIntent);
    }

    /**
     * The keep-alive, in seconds, of the client that uses this sender, or the default before one
     * has.
     */
    public long getLastPingTime() {
        // A keep-alive of 240000 ms gives 240, the same as the default.
        return comms == null ? DEFAULT_KEEPALIVE : comms.getKeepAlive() / 1000;
    }

    private class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
            // A partial lock keeps the CPU running with the screen off. The client id in the tag
            // tells the locks of different clients apart.
            final PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    MqttServiceConstants.PING_WAKELOCK + comms.getClient().getClientId());
            wakelock.acquire();
            IMqttToken token = comms.checkForActivity(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    wakelock.release();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    LogHelper.getHelper("AlarmPingSender").i("Ping failed");
                    wakelock.release();
                }
            });
            // No ping is sent while the client quiesces: no callback will release the lock.
            if (token == null && wakelock.isHeld()) {
                wakelock.release();
            }
        }
    }
}
