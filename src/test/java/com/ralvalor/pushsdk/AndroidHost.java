package com.ralvalor.pushsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvalor.pushsdk.http.HttpManager;
import com.ralvalor.pushsdk.http.bean.MsgBean;
import com.ralvalor.pushsdk.http.bean.NotifyBean;
import com.ralvalor.pushsdk.http.bean.RequestMsgResult;
import com.ralvalor.pushsdk.npc.entry.Constants;
import com.ralvalor.pushsdk.npc.manager.PushRequestManager;
import com.ralvalor.pushsdk.npc.service.MqttService;
import com.ralvalor.pushsdk.npc.service.MqttServiceConstants;
import com.ralvalor.pushsdk.service.GuardService;
import com.ralvalor.pushsdk.utils.Result;
import com.ralvalor.pushsdk.utils.SharedPreUtils;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import webapi.WebApiStub;

/**
 * Plays the Android host under Robolectric: starts MqttService when the SDK asks for it and lists
 * it as running, runs the main looper so broadcasts reach their receivers, and plays the app's
 * receivers of push states and messages.
 */
public class AndroidHost {

    public static final String APP_ID = "app1";
    public static final String USER_ID = "user1";
    public static final int BROKER_PORT = Integer.getInteger("broker.port", 1883);

    public final Application app = RuntimeEnvironment.getApplication();
    /** Push state codes, in order of arrival. */
    public final List<String> codes = new CopyOnWriteArrayList<>();
    /** Message broadcasts, in order of arrival. */
    public final List<Intent> messages = new CopyOnWriteArrayList<>();
    /** Services the SDK started other than the push service. */
    public final List<Intent> started = new CopyOnWriteArrayList<>();
    public MqttService service;
    /** The app's real GuardService, as bindService hands it over. */
    public final IBinder guardService;
    private final Intent guardIntent = new Intent(MqttServiceConstants.AIDLS_ACTION).setPackage(app.getPackageName());

    public AndroidHost() {
        IntentFilter filter = new IntentFilter(Constants.PUSH_STATE_ACTION);
        filter.addAction(Constants.NOTIFY_ACTION);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Constants.PUSH_STATE_ACTION.equals(intent.getAction())) {
                    codes.add(intent.getStringExtra(Constants.PUSH_CODE));
                } else {
                    messages.add(intent);
                }
            }
        }, filter);
        guardService = Robolectric.buildService(GuardService.class, guardIntent).create().get().onBind(guardIntent);
        bindGuardService(guardService);
    }

    /** What binding the guard service gives: by default the app's real GuardService. */
    public void bindGuardService(IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(guardIntent, new ComponentName(app, GuardService.class), binder);
    }

    /** A web API stand-in on a free port, handing out the test broker and key k. */
    public static WebApiStub webApi(String k) throws IOException {
        return webApi(BROKER_PORT, k);
    }

    public static WebApiStub webApi(int brokerPort, String k) throws IOException {
        WebApiStub stub = new WebApiStub(0, "127.0.0.1", String.valueOf(brokerPort), k);
        stub.start();
        return stub;
    }

    /** Points the SDK at another web API on this machine, as init with its address does. */
    public void useWebApi(String port) {
        SharedPreUtils.savePushConfig(app, "127.0.0.1", port);
        HttpManager.clearCache();
    }

    /** Stores a message on the stand-in, as the platform does, and gives its id. */
    public static long storeMsg(WebApiStub stub, String topic, String con) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)
                new URL("http://127.0.0.1:" + stub.getPort() + "/webrelay/api/xpush/msg").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        JsonObject body = new JsonObject();
        body.addProperty("appId", APP_ID);
        body.addProperty("topic", topic);
        body.addProperty("con", con);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject answer = JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        return answer.getAsJsonObject("data").get("id").getAsLong();
    }

    /**
     * A notification as the platform publishes it: the MsgBean JSON as context, URL-encoded and
     * XOR-ed with key k unless k is "-1".
     */
    public static byte[] notice(int type, long id, String con, String k) throws IOException {
        JsonObject msg = new JsonObject();
        msg.addProperty("id", id);
        msg.addProperty("con", con);
        String context = msg.toString();
        if (!"-1".equals(k)) {
            byte[] plain = URLEncoder.encode(context, "UTF-8").getBytes(StandardCharsets.UTF_8);
            byte[] key = k.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < plain.length; i++) {
                plain[i] = (byte) (plain[i] ^ key[i % key.length]);
            }
            context = new String(plain, StandardCharsets.UTF_8);
        }
        JsonObject notice = new JsonObject();
        notice.addProperty("type", type);
        notice.addProperty("context", context);
        return notice.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Ids of the stored messages of a topic, through the SDK's own pull. */
    public List<Long> storedIds(String topic) {
        NotifyBean bean = new NotifyBean();
        bean.setAppId(APP_ID);
        bean.setTopic(topic);
        Result<RequestMsgResult> result = PushRequestManager.getInstance().getMsg(app, HttpManager.getRequestGetMsgBean(bean));
        List<Long> ids = new ArrayList<>();
        for (MsgBean msg : result.getData().getData()) {
            ids.add(msg.getId());
        }
        return ids;
    }

    /** PushClient.init with the stand-in's address. */
    public int init(WebApiStub stub) {
        return PushClient.init(app, APP_ID, USER_ID, "", "127.0.0.1", String.valueOf(stub.getPort()));
    }

    /** init, then waits until the service is connected and the app bound. */
    public void initAndConnect(WebApiStub stub) {
        init(stub);
        awaitConnected();
    }

    public void awaitConnected() {
        await("connected and bound", () -> codes.contains("10000") && PushClient.getPushBindState(app));
    }

    /** Does the host's part once: starts requested services, delivers pending broadcasts. */
    public void step() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (Constants.PUSHSERVICE_ACTION.equals(intent.getAction())) {
                setRunning(true);
                service = Robolectric.buildService(MqttService.class, intent).create().startCommand(0, 1).get();
            } else {
                started.add(intent);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void setRunning(boolean running) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), MqttService.class.getName());
            info.process = app.getPackageName() + ":push";
            services.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    public void await(String what, Callable<Boolean> done) {
        await(what, done, 15000);
    }

    /** Plays the host until done holds, or fails after timeoutMs. */
    public void await(String what, Callable<Boolean> done, long timeoutMs) {
        if (!play(done, timeoutMs)) {
            fail("timed out waiting for: " + what + "; push codes " + codes);
        }
    }

    /** Plays the host for ms, for what must not happen. */
    public void idle(long ms) {
        play(() -> false, ms);
    }

    private boolean play(Callable<Boolean> done, long ms) {
        long end = System.currentTimeMillis() + ms;
        try {
            while (System.currentTimeMillis() < end) {
                step();
                if (done.call()) {
                    return true;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return false;
    }

    public List<String> topicsOfMessages() {
        List<String> topics = new ArrayList<>();
        for (Intent intent : messages) {
            topics.add(intent.getStringExtra(Constants.PUSH_TOPIC_KEY));
        }
        return Collections.unmodifiableList(topics);
    }

    /** A broker of the test's own on loopback port, which the test can stop and start again. */
    public static Process startBroker(int port) throws Exception {
        Process broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return broker;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("mosquitto did not start on " + port);
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** How many pools made by Executors' default thread factory still have live threads. */
    public static int livePools() {
        Set<String> pools = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if (thread.isAlive() && name.startsWith("pool-")) {
                pools.add(name.substring(0, name.indexOf("-thread-")));
            }
        }
        return pools.size();
    }

    /** Another client of the test broker, such as the platform publishing. */
    public static MqttClient mqttClient(String clientId) throws MqttException {
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + BROKER_PORT, clientId, new MemoryPersistence());
        client.connect();
        return client;
    }
}
