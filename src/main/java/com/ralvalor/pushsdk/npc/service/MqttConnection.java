/*
 * Keeps one MQTT connection alive for a push service. It fetches broker details over HTTP, builds
 * a MqttAsyncClient from them, subscribes the default and group topics, and passes incoming JSON
 * notifications to the service. Control runs from initConnect to getMosquitto on a background
 * executor, then to onResultGet, which stores the server URI, client id and key and calls
 * clientConnect; that calls connect, whose success path is doAfterConnectSuccess followed by
 * subscribe. Failures go through doAfterConnectFail and reconnect, which retry with growing sleeps
 * and, past a time budget, drop the cached details and fetch again. The static flags and the
 * cached Mosquito are shared by every instance in the process and stop overlapping fetches and
 * connects. On subscribe and unsubscribe, app topics get an "/ad" suffix, which messageArrived
 * strips again.
 */
package com.ralvalor.pushsdk.npc.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import com.ralvalor.pushsdk.http.HttpManager;
import com.ralvalor.pushsdk.http.bean.Mosquito;
import com.ralvalor.pushsdk.http.bean.NotifyBean;
import com.ralvalor.pushsdk.http.bean.RequestBean;
import com.ralvalor.pushsdk.npc.entry.Constants;
import com.ralvalor.pushsdk.npc.impl.IObtainMosquittoCb;
import com.ralvalor.pushsdk.npc.manager.ProcessNotifyManager;
import com.ralvalor.pushsdk.npc.manager.PushRequestManager;
import com.ralvalor.pushsdk.utils.LogHelper;
import com.ralvalor.pushsdk.utils.ProviderUtil;
import com.ralvalor.pushsdk.utils.Result;
import com.ralvalor.pushsdk.utils.XDJAExecutorService;

import java.net.URLDecoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * MqttService客户端连接
 */
class MqttConnection implements MqttCallback, MqttConnectCallback, IObtainMosquittoCb {

    private final static String THREAD_CONNECT_TASK = "ThreadConnectTask";

    /**
     * reTimes is the exponent for the reconnect backoff and reconnectTime is the running total in
     * ms. Both are reset on success, when the device is offline, and before broker details are
     * fetched again.
     */
    private int reTimes = 0;
    private int reconnectTime = 0;

    /**
     * These are the same backoff pair as above, used only by onResultFail when fetching broker
     * details fails.
     */
    private int reTimesMos = 0;
    private int reconnectTimeMos = 0;
    /**
     * Written into a result bundle as the error message whenever an operation finds no live
     * client.
     */
    private final static String NOT_CONNECTED = "not connected";
    /**
     * Appended to app topics before they go to the broker and removed from arriving topics, so the
     * service only ever sees the bare names.
     */
    private static final String AD_TYPE = "/ad";

    /**
     * These flags are static and so are shared by all instances. disconnected starts as true, so
     * reconnect treats a fresh instance as down, and the other three gate re-entry into connect
     * and fetch.
     */
    private static boolean disconnected = true;
    private static boolean isConnecting = false;
    private static boolean isObtaining = false;
    private static boolean isObtained = false;

    /**
     * Holds the cached broker details. When this is non-null, initConnect connects with them
     * straight away instead of fetching; bindNpcFail and the reconnect budget set it back to null
     * to force a new fetch.
     */
    private static Mosquito mosquitto = null;

    //连接服务器时的参数
    private static String serverURI;
    /**
     * Set only by onResultGet from the fetched details; connect compares a live client's id
     * against it, ignoring case.
     */
    private static String clientId;
    private MqttConnectOptions connectOptions;
    private MqttClientPersistence persistence = null;
    /**
     * Holds the XOR key taken from the broker details. While it equals Constants.NOT_ENCRYPT,
     * messageArrived leaves message content untouched.
     */
    private String key = Constants.NOT_ENCRYPT;

    private MqttService service;

    /**
     * "0" means the app id is not known yet. subscribe and doAfterConnectSuccess retry the lookup
     * when it is "0", and getMosquitto refuses to fetch while it stays "0".
     */
    private static String appId = "0";

    private Gson gson = new Gson();
    /**
     * Replaced in connect after the old client is closed; reconnect reuses it without rebuilding.
     */
    private MqttAsyncClient myClient = null;

    //电源管理锁
    private PowerManager.WakeLock wakelock = null;
    private String wakeLockTag = "MqttConnection";

    //AlarmPingSender
    private AlarmPingSender alarmPingSender = null;

    /**
     * Stamped when a fetch starts. reconnect uses it to treat an isObtaining flag older than
     * OBTAIN_MOS_TIME ms as stale.
     */
    private static long obtainTime;
    /**
     * This is the budget in ms for reconnectTime. Tracing the failure listener from zero: the
     * totals become 1000, 3000 and then 7000, with a sleep of each total. The fourth failure sees
     * 7000 > 6000 and fetches broker details again.
     */
    private static final int REOBTAIN_MOS_TIME = 6000;
    /**
     * KEEPALIVE and CONNECTION_TIMEOUT are in seconds, as MqttConnectOptions takes them.
     * onResultGet forces them onto every fetched Mosquito.
     */
    private static final int KEEPALIVE = 240;
    private static final int CONNECTION_TIMEOUT = 20;
    /**
     * This value is used two ways: as the ms limit for a pending fetch in reconnect, and as the
     * retry budget in onResultFail.
     */
    private static final int OBTAIN_MOS_TIME = 60000;

    public String getClientId() {
        return clientId;
    }

    public MqttConnectOptions getConnectOptions() {
        return connectOptions;
    }

    public void setConnectOptions(MqttConnectOptions connectOptions) {
        this.connectOptions = connectOptions;
    }

    public MqttService getService() {
        return service;
    }

    public void setService(MqttService service) {
        this.service = service;
    }

    public MqttClientPersistence getPersistence() {
        return persistence;
    }

    public void setPersistence(MqttClientPersistence persistence) {
        this.persistence = persistence;
    }

    /**
     * Constructor - create a connection to a specified server
     *
     * @param service        the Android {@link MqttService} that created this MqttConnection.
     * @param serverURI      the URI of the MqttService server.
     * @param clientId       the client identifier used to connect to the server.
     * @param persistence    the persistence class to use to store in-flight message. If null then the
     *                       default persistence mechansim is used
     */
    private MqttConnection(MqttService service, String serverURI, String clientId, MqttClientPersistence persistence) {

        // Create a new connection specific wake lock to stop the device
        // from suspending whilst we process a message.
        wakeLockTag = getClass().getCanonicalName();
    }

    /**
     * Only stores the service; nothing connects until initConnect is called.
     */
    public MqttConnection(MqttService service){
        this.service = service;
    }

    /**
     * 初始化客户端连接
     * @param service
     */
    public synchronized void initConnect(MqttService service){
        // When offline, it only reports PUSH_NET_DISCONNECT and leaves retrying to other callers
        // such as reconnect or checkPing.
        if(isOnline(service)){
            service.sendPushCode(MqttServiceConstants.PUSH_NET_CONNECT);
            // With cached details it marks them as obtained and connects at once. Setting
            // isObtained also makes the fetch branch below skip.
            if(mosquitto != null) {
                isObtained = true;
                isObtaining = false;
                LogHelper.getHelper().d("NPCUtil.mosquitto  is existed");
                clientConnect(mosquitto);
            }else{
                isObtained = false;
            }
            // At most one fetch runs at a time. The flag is cleared by onResultGet and
            // onResultFail, or by reconnect once the fetch is older than OBTAIN_MOS_TIME.
            if(!isObtaining && !isObtained)
            {
                isObtaining = true;
                LogHelper.getHelper().d("NPCUtil.mosquitto  is inexistent and obtain this ");
                LogHelper.getHelper().d("CurrentPg::"+service.getPackageName());
                getMosquitto(this);
            }
        }else{
            // 网络不可用
            service.sendPushCode(MqttServiceConstants.PUSH_NET_DISCONNECT);
        }
    }

    private void clientConnect(final Mosquito mosquitto) {

        // A throwaway two-thread pool moves the synchronized connect off the caller's thread.
        // shutdown after the single task lets the pool end once that task finishes.
        ExecutorService executorService = Executors.newFixedThreadPool(2);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                //设置MQTT监听并且接受消息
                if (connectOptions == null) {
                    connectOptions = new MqttConnectOptions();
                }
                // The options are copied from the fetched details, which onResultGet has already
                // forced to a clean session, a 240 s keepalive and a 20 s timeout.
                connectOptions.setCleanSession(mosquitto.isCleanSession());
                connectOptions.setKeepAliveInterval(mosquitto.getKeepalive());
                connectOptions.setConnectionTimeout(mosquitto.getConnectionTimeout()); //超时时间
                connectOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
                // Passes no invocation context or activity token, so the connect callbacks carry
                // none.
                connect(connectOptions, null, null);
            }
        });
        executorService.shutdown();
    }

    /**
     * Connect to the server specified when the client was created. This is a non-blocking
     * connect which relies on the {@link MqttAsyncClient} mechanism for indicating
     * that connection was successful.
     *
     * @param options   used to control various aspects of the connection
     * @param invocationContext arbitrary data to be passed back to the application
     * @param activityToken arbitrary identifier to be passed back to the Activity
     */
    public synchronized void connect(MqttConnectOptions options, final String invocationContext, final String activityToken){
        LogHelper.getHelper().i("Push coninect to server mos cid::" + clientId);
        // The given options become the shared connectOptions that reconnect later reuses.
        this.connectOptions = options;

        try {

            // The ping sender is created once and handed to every client built here, so pings keep
            // being scheduled through it.
            if (null == alarmPingSender) {
                alarmPingSender = new AlarmPingSender(service);
            }

            // The keepalive is overwritten with the ping sender's last ping time, replacing the
            // value copied from the broker details.
            connectOptions.setKeepAliveInterval((int) alarmPingSender.getLastPingTime());

            // Three outcomes for an existing client. While a reconnect has isConnecting set, it
            // returns. If the client is connected with the same id, it counts as success and
            // resubscribes. If the id is empty or different, the old client is disconnected and
            // the code falls through to rebuild.
            if (null != myClient) {
                if (isConnecting) {
                    LogHelper.getHelper().d("Push connecting");
                    return;
                } else if (myClient.isConnected()) {
                    // 已经连接成功
                    if(TextUtils.isEmpty(myClient.getClientId()) || !myClient.getClientId().equalsIgnoreCase(clientId)){
                        LogHelper.getHelper().i("Old myClient close cid::" + myClient.getClientId());
                        myClient.disconnect();
                    }else{
                        LogHelper.getHelper().i("Connect to server myClient isConnected cid::" + myClient.getClientId());
                        doAfterConnectSuccess();
                        return;
                    }

                }

                LogHelper.getHelper().i("Push connect to server old myClient cid::" + myClient.getClientId());
            }

            // Closes the previous client before a new one is built, so the class never holds two
            // clients.
            close();
            myClient = new MqttAsyncClient(serverURI, clientId,
                    persistence, alarmPingSender);

            // Routes connectionLost and messageArrived for the new client to this object.
            myClient.setCallback(this);

            // The connect is asynchronous. On success it subscribes through doAfterConnectSuccess;
            // on failure it resets state and reports, then starts the backoff in reconnect.
            myClient.connect(connectOptions, invocationContext, new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    LogHelper.getHelper().i("Push connect success");
                    LogHelper.getHelper().d("Push connect success::"+myClient.getClientId());
                    doAfterConnectSuccess();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken,
                                      Throwable exception) {
                    LogHelper.getHelper().i("Push connect failure");
                    LogHelper.getHelper().d("Push connect failure::"+myClient.getClientId());

                    doAfterConnectFail();
                    reconnect();

                }
            });

        } catch (MqttException e) {
            // A synchronous MqttException is only logged. No flag changes and no retry is
            // scheduled from here.
            e.printStackTrace();
            LogHelper.getHelper().d("reasonCode: " + e.getReasonCode());
        }
    }

    /**
     * Marks the connection as up before subscribing, so callers that check disconnected see it as
     * connected first.
     */
    private void doAfterConnectSuccess() {
        setConnectingState(false);
        disconnected = false;

        //订阅应用推送的默认通道
        service.mqttConnectSuccess();

        LogHelper.getHelper().d("Subscribe default topic::"+getClientId());
        // Retries the app id lookup. If that fails, only the per-client default topic is
        // subscribed; otherwise the app's group topic is added at the same QoS. Neither name gets
        // the "/ad" suffix in subscribe, because each contains the default prefix or group suffix.
        if ("0".equalsIgnoreCase(appId)){
            try {
                appId = ProviderUtil.getPushNotifyBinder(service,service.getPackageName()).getAppId();
            } catch (Exception e) {
                LogHelper.getHelper().e("getAppId fail");
            }
        }
        if ("0".equalsIgnoreCase(appId)) {
            LogHelper.getHelper().e("GetAppId fail and sub gt fail");
            subscribe(new String[]{Constants.DEFAULT_TOPIC_PREFIX + getClientId()},new int[]{Constants.TOPIC_QOS}, null, null);
        } else {
            subscribe(new String[]{Constants.DEFAULT_TOPIC_PREFIX + getClientId(),appId+Constants.DEFAULT_GROUP_SUFFIX},new int[]{Constants.TOPIC_QOS, Constants.TOPIC_QOS}, null, null);
        }
    }

    private void doAfterConnectFail(){
        // Order matters: the service is told to disconnect, then the flags are cleared, and only
        // after that is PUSH_CONNECT_FAIL reported.
        service.disconnect();
        disconnected = true;
        setConnectingState(false);
        service.sendPushCode(MqttServiceConstants.PUSH_CONNECT_FAIL);
    }

    /**
     * Close the client
     */
    void close() {
        // Close failures are swallowed, so connect always goes on to build the new client.
        try {
            if (myClient != null) {
                myClient.close();
            }
        } catch (MqttException e) {
        }
    }

    /**
     * Disconnect from the server
     *
     * @param quiesceTimeout in milliseconds
     * @param invocationContext arbitrary data to be passed back to the application
     * @param activityToken arbitrary identifier to be passed back to the Activity
     */
    void disconnect(final long quiesceTimeout, final String invocationContext, final String activityToken) {
        // Marks the connection as down before the async disconnect, so offline and reconnect treat
        // it as down at once. Unlike the other overload, it leaves the alarm pinger running.
        disconnected = true;
        final Bundle resultBundle = new Bundle();
        resultBundle.putString(MqttServiceConstants.CALLBACK_ACTIVITY_TOKEN, activityToken);
        resultBundle.putString(MqttServiceConstants.CALLBACK_INVOCATION_CONTEXT, invocationContext);
        resultBundle.putString(MqttServiceConstants.CALLBACK_ACTION, MqttServiceConstants.DISCONNECT_ACTION);

        if ( (myClient != null) && myClient.isConnected() ) {
            // The listener only records a failure message and exception in the bundle; it does not
            // retry.
            IMqttActionListener listener = new MqttConnectionListener(resultBundle);
            try {

                myClient.disconnect(quiesceTimeout, invocationContext, listener);
            } catch (Exception e) {
            }
        }
        else {
            resultBundle.putString(MqttServiceConstants.CALLBACK_ERROR_MESSAGE, NOT_CONNECTED);
        }

        // The wake lock is released whether or not a disconnect was sent.
        releaseWakeLock();
    }

    /**
     * Disconnect from the server
     *
     * @param invocationContext arbitrary data to be passed back to the application
     * @param activityToken arbitrary identifier to be passed back to the Activity
     */
    void disconnect(String invocationContext, String activityToken)
    {
        // A null callback makes the three-argument overload fall back to its default listener.
        disconnect(invocationContext, activityToken, null);
    }

    /**
     * 功能描述:  <br>
     *  断开连接
     * @param invocationContext
     * @param activityToken
     * @param callback
     */
    void disconnect(String invocationContext, String activityToken, IMqttActionListener callback){

        // Stops the alarm pinger first so that no keepalive pings are scheduled after the
        // disconnect.
        if (alarmPingSender != null){
            alarmPingSender.stop();
        }
        disconnected = true;

        final Bundle resultBundle = new Bundle();
        resultBundle.putString(MqttServiceConstants.CALLBACK_ACTIVITY_TOKEN, activityToken);
        resultBundle.putString(MqttServiceConstants.CALLBACK_INVOCATION_CONTEXT, invocationContext);
        resultBundle.putString(MqttServiceConstants.CALLBACK_ACTION, MqttServiceConstants.DISCONNECT_ACTION);

        if ( (myClient != null) && myClient.isConnected() ) {
            // A listener passed by the caller takes precedence over the default bundle-recording
            // one.
            IMqttActionListener listener = callback;
            if (listener == null) {
                listener = new MqttConnectionListener(resultBundle);
            }
            try {

                myClient.disconnect(invocationContext, listener);
            } catch (Exception e) {
            }
        }
        else {
            resultBundle.putString(MqttServiceConstants.CALLBACK_ERROR_MESSAGE, NOT_CONNECTED);
        }

        releaseWakeLock();
    }

    /**
     * 功能描述:  <br>
     *     Whether the client is currently connected
     * @return
     */
    @Override
    public boolean isConnected() {
        return (myClient != null && myClient.isConnected()) ;
    }

    @Override
    public void bindNpcFail(){
        // Only acts when there is no live connection. It drops the cached details and the obtained
        // flag so that initConnect fetches fresh broker details.
        LogHelper.getHelper().i("Bind npc fail");
        if(!isConnected()){
            LogHelper.getHelper().i("is not Connected and init connection");
            mosquitto = null;
            isObtained = false;
            if(service != null) {
                initConnect(service);
            }
        }
    }

    /**
     * 功能描述:  <br>
     *     Publish a message to a topic
     * @param topic
     * @param payload
     * @param qos
     * @param retained
     * @param invocationContext
     * @param activityToken
     * @return
     */
    public IMqttDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained, String invocationContext, String activityToken)
    {
        // Returns null when there is no connected client or when publish throws, so callers must
        // check for null before using the token.
        final Bundle resultBundle = new Bundle();
        resultBundle.putString(MqttServiceConstants.CALLBACK_ACTION, MqttServiceConstants.SEND_ACTION);
        resultBundle.putString(MqttServiceConstants.CALLBACK_ACTIVITY_TOKEN, activityToken);
        resultBundle.putString(MqttServiceConstants.CALLBACK_INVOCATION_CONTEXT, invocationContext);
        IMqttDeliveryToken sendToken = null;
        if ((myClient != null) && myClient.isConnected())  {
            IMqttActionListener listener = new MqttConnectionListener(resultBundle);

            try
            {
                sendToken = myClient.publish(topic, payload, qos, retained, invocationContext, listener);
            }
            catch (Exception e)
            {
                LogHelper.getHelper().e("publish fail::" + e.getMessage());
            }
        }
        else
        {
            resultBundle.putString(MqttServiceConstants.CALLBACK_ERROR_MESSAGE, NOT_CONNECTED);
        }
        return sendToken;
    }

    /**
     * 功能描述:  <br>
     *     Publish a message to a topic
     * @param topic
     * @param message
     * @param invocationContext
     * @param activityToken
     * @return
     */
    public IMqttDeliveryToken publish(String topic, MqttMessage message, String invocationContext, String activityToken)
    {

        // Same as the byte-array overload, but QoS and the retained flag come from the MqttMessage
        // itself.
        final Bundle resultBundle = new Bundle();
        resultBundle.putString(MqttServiceConstants.CALLBACK_ACTION, MqttServiceConstants.SEND_ACTION);
        resultBundle.putString(MqttServiceConstants.CALLBACK_ACTIVITY_TOKEN, activityToken);
        resultBundle.putString(MqttServiceConstants.CALLBACK_INVOCATION_CONTEXT, invocationContext);
        IMqttDeliveryToken sendToken = null;
        if ((myClient != null) && myClient.isConnected()) {
            IMqttActionListener listener = new MqttConnectionListener(resultBundle);

            try
            {
                sendToken = myClient.publish(topic, message, invocationContext, listener);
            }
            catch (Exception e)
            {
                LogHelper.getHelper().e("publish fail::" + e.getMessage());
            }
        }
        else
        {
            resultBundle.putString(MqttServiceConstants.CALLBACK_ERROR_MESSAGE, NOT_CONNECTED);
        }
        return sendToken;
    }

    /**
     * 功能描述:  <br>
     *     订阅 Subscribe to one or more topics
     * @param topic
     * @param qos
     * @param invocationContext
     * @param activityToken
     * @return
     */
    public IMqttToken subscribe(final String[] topic, final int[] qos, String invocationContext, String activityToken)
    {
        final Bundle resultBundle = new Bundle();
        resultBundle.putString(MqttServiceConstants.CALLBACK_ACTION, MqttServiceConstants.SUBSCRIBE_ACTION);
        resultBundle.putString(MqttServiceConstants.CALLBACK_ACTIVITY_TOKEN, activityToken);
        resultBundle.putString(MqttServiceConstants.CALLBACK_INVOCATION_CONTEXT, invocationContext);
        IMqttToken token = null;
        if ((myClient != null) && myClient.isConnected())  {
            try
            {
                // The app id is refreshed here because the "/ad" rule below depends on it.
                if (TextUtils.isEmpty(appId) || appId.equals("0")){
                    try {
                        appId = ProviderUtil.getPushNotifyBinder(service,service.getPackageName()).getAppId();
                    } catch (Exception e) {
                        LogHelper.getHelper().e("getAppId fail");
                    }
                }

                // Example with app id "42": "42/news" becomes "42/news/ad" and "7/news" is left as
                // it is. With the app id unknown, any topic containing "/" gets the suffix and
                // "news" stays bare. Topics containing the default prefix or group suffix are
                // never changed.
                String[] adTopics = new String[topic.length];
                for(int i = 0 ; i < topic.length ; i++ ){
                    adTopics[i] = topic[i];
                    if(!topic[i].contains(Constants.DEFAULT_TOPIC_PREFIX) &&!topic[i].contains(Constants.DEFAULT_GROUP_SUFFIX)) {
                        if(TextUtils.isEmpty(appId)|| appId.equals("0")){
                            if(topic[i].contains("/")){
                                adTopics[i] = topic[i] + AD_TYPE;
                            }
                        }else if(topic[i].startsWith(appId + "/")){
                            adTopics[i] = topic[i] + AD_TYPE;
                        }
                    }
                    LogHelper.getHelper().d("now will subscribe topic:"+adTopics[i]);
                }

                // The broker receives the suffixed names, but both callbacks use the original
                // names. Timestamps and history pulls are therefore keyed by bare names, which is
                // what messageArrived produces after stripping.
                token = myClient.subscribe(adTopics, qos, invocationContext, new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken iMqttToken) {
                                for(String temp:topic) {
                                    // Each topic's last-fetch timestamp is reset to 0 before
                                    // pulling its history, so the pull starts from the beginning
                                    // for that topic.
                                    ProcessNotifyManager.lastGetMsgTimeMillis.put(temp, 0L); //初始化时间戳
                                    service.pullHisMsg(temp);
                                    LogHelper.getHelper().i("subscribe success");
                                    LogHelper.getHelper().d("subscribe success:"+temp);
                                }
                            }

                            @Override
                            public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                                // On failure it resubscribes the same bare topics at the same QoS,
                                // without a context or token.
                                subscribe(topic,qos,null,null);
                                LogHelper.getHelper().i("subscribe failure");
                            }
                        });
            }
            catch (Exception e)
            {
                // Not subscribed: the topics are released so that a later subscribe can try again.
                service.disSubscribe(topic);
                LogHelper.getHelper().e("subscribe fail::" + e.getMessage());
            }
        } else {
            // With no connected client, the topics are handed back to the service exactly as on an
            // exception.
            service.disSubscribe(topic);
            resultBundle.putString(MqttServiceConstants.CALLBACK_ERROR_MESSAGE, NOT_CONNECTED);
        }
        return token;
    }

    /**
     * 功能描述:   <br>
     *     Unsubscribe one or more topics
     * @param topic
     * @param invocationContext
     * @param activityToken
     */
    void unsubscribe(String topic, String invocationContext, String activityToken)
    {
        // Applies the same "/ad" mapping as subscribe, using the app id as currently held without
        // looking it up again, so the name matches what was subscribed under that id.
        String adTopic = topic;
        if(!topic.contains(Constants.DEFAULT_TOPIC_PREFIX) &&!topic.contains(Constants.DEFAULT_GROUP_SUFFIX)) {
            if(TextUtils.isEmpty(appId)|| appId.equals("0")){
                if(topic.contains("/")){
                    adTopic = topic + AD_TYPE;
                }
            }else if(topic.startsWith(appId + "/")){
                adTopic = topic + AD_TYPE;
            }
        }
        LogHelper.getHelper().d("now will unsubscribe topic:"+adTopic);
        final Bundle resultBundle = new Bundle();
        resultBundle.putString(MqttServiceConstants.CALLBACK_ACTION, MqttServiceConstants.UNSUBSCRIBE_ACTION);
        resultBundle.putString(MqttServiceConstants.CALLBACK_ACTIVITY_TOKEN, activityToken);
        resultBundle.putString(MqttServiceConstants.CALLBACK_INVOCATION_CONTEXT, invocationContext);
        if ((myClient != null) && myClient.isConnected()) {
            IMqttActionListener listener = new MqttConnectionListener(resultBundle);
            try
            {
                // Failures are swallowed; the listener only records async errors in the bundle.
                myClient.unsubscribe(adTopic, invocationContext, listener);
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            resultBundle.putString(MqttServiceConstants.CALLBACK_ERROR_MESSAGE, NOT_CONNECTED);
        }
    }

    /**
     * 功能描述:   <br>
     *     Unsubscribe one or more topics
     * @param topic
     * @param invocationContext
     * @param activityToken
     */
    void unsubscribe(String[] topic, String invocationContext, String activityToken)
    {
        // This is the array form of the mapping above; each entry is handled on its own.
        String[] adTopics = new String[topic.length];
        for(int i = 0 ; i < topic.length ; i++){
            adTopics[i] = topic[i];
            if(!topic[i].contains(Constants.DEFAULT_TOPIC_PREFIX) &&!topic[i].contains(Constants.DEFAULT_GROUP_SUFFIX)) {
                if(TextUtils.isEmpty(appId)|| appId.equals("0")){
                    if(topic[i].contains("/")){
                        adTopics[i] = topic[i] + AD_TYPE;
                    }
                }else if(topic[i].startsWith(appId + "/")){
                    adTopics[i] = topic[i] + AD_TYPE;
                }
            }
            LogHelper.getHelper().d("now will subscribe topic:" + adTopics[i]);
        }
        final Bundle resultBundle = new Bundle();
        resultBundle.putString(MqttServiceConstants.CALLBACK_ACTION, MqttServiceConstants.UNSUBSCRIBE_ACTION);
        resultBundle.putString(MqttServiceConstants.CALLBACK_ACTIVITY_TOKEN, activityToken);
        resultBundle.putString(MqttServiceConstants.CALLBACK_INVOCATION_CONTEXT, invocationContext);
        if ((myClient != null) && myClient.isConnected()) {
            IMqttActionListener listener = new MqttConnectionListener(resultBundle);
            try
            {
                // One unsubscribe call covers every mapped topic, with one shared listener.
                myClient.unsubscribe(adTopics, invocationContext, listener);
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            resultBundle.putString(MqttServiceConstants.CALLBACK_ERROR_MESSAGE, NOT_CONNECTED);
        }
    }

    /****************************************************************/
    /* Methods to implement the MqttCallback interface              */
    /****************************************************************/

    /**
     * @see MqttCallback#connectionLost(Throwable)
     */
    @Override
    public void connectionLost(Throwable why) {
        // Reports PUSH_FAIL and marks the connection as down before calling reconnect, so
        // reconnect's disconnected check passes.
        if (why != null) {
            LogHelper.getHelper().i("connectionLost"+why.getMessage());
        }

        service.sendPushCode(MqttServiceConstants.PUSH_FAIL);
        disconnected = true;
		service.disconnect();
        // reconnect runs before the bundle below is built; if details are missing, it may start a
        // fetch instead.
        reconnect();

        Bundle resultBundle = new Bundle();
        resultBundle.putString(MqttServiceConstants.CALLBACK_ACTION, MqttServiceConstants.ON_CONNECTION_LOST_ACTION);
        // The bundle keeps the error message and stack trace for any cause, but stores the
        // exception object itself only when it is an MqttException.
        if ( why != null ) {
            resultBundle.putString(MqttServiceConstants.CALLBACK_ERROR_MESSAGE,why.getMessage());
            if ( why instanceof MqttException ) {
                resultBundle.putSerializable(MqttServiceConstants.CALLBACK_EXCEPTION, why);
            }
            resultBundle.putString(MqttServiceConstants.CALLBACK_EXCEPTION_STACK, Log.getStackTraceString(why));
        }
        releaseWakeLock();
    }

    /**
     * @see MqttCallback#messageArrived(String, MqttMessage)
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        NotifyBean notifyBean = null;
        try {
            // A payload that fails to parse leaves notifyBean null, and the message is then
            // dropped after logging.
            notifyBean = gson.fromJson(message.toString(), NotifyBean.class);
        } catch (Exception e) {
            LogHelper.getHelper().e("npc json msg fail");
        }
        LogHelper.getHelper().d("message--->>"+message.toString());
        if(null != notifyBean){
            //5 6 消息不需要解密
            if(notifyBean.getType() != Constants.MSG_TYPE_GROUP && notifyBean.getType() != Constants.MSG_TYPE_BROADCAST) {
                String msg = notifyBean.getContext();
                if (!Constants.NOT_ENCRYPT.equals(key)) {
                    msg = encrypt(msg, key);
                    notifyBean.setContext(msg);
                }
            }

            // Example: "42/news/ad" becomes "42/news". A topic that is exactly "/ad" is kept,
            // because its length must exceed the suffix length.
            if (!TextUtils.isEmpty(topic) && topic.endsWith(AD_TYPE) && topic.length() > AD_TYPE.length()) {
                topic = topic.substring(0, topic.length() - AD_TYPE.length());
            }

            service.messageArrivedSender(topic, notifyBean);
        }
    }

    /**
     * @see MqttCallback#deliveryComplete(IMqttDeliveryToken)
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken arg0) {
    // Do nothing
    }

    private void acquireWakeLock() {
        // Created lazily as a partial wake lock that is not reference-counted, so one release
        // frees it however many times it was acquired.
        if (wakelock == null) {
            PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
            wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
            wakelock.setReferenceCounted(false);
        }

        // Acquired with no timeout; it is held until releaseWakeLock runs.
        wakelock.acquire();

    }

    private void releaseWakeLock() {

        // The isHeld check makes release safe to call when nothing is held or the lock was never
        // created.
        if (wakelock!=null&&wakelock.isHeld()) {
            wakelock.release();
        }
    }

    /**
     * Used by disconnect, publish and unsubscribe. Success only logs; failure writes the message
     * and exception into the bundle it was built with.
     */
    private class MqttConnectionListener implements IMqttActionListener {

        /**
         * 连接消息回调
         */
        private final Bundle resultBundle;

        private MqttConnectionListener(Bundle resultBundle) {
            this.resultBundle = resultBundle;
        }

        /**
        * This method is invoked when an action has completed successfully.
        * @param asyncActionToken associated with the action that has completed
        */
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            LogHelper.getHelper().d("unsub is success");
        }

        /**
         * This method is invoked when an action fails.
         * @param asyncActionToken associated with the action that has failed
         * @param exception thrown by the action that has failed
         */
        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

            // Stores both the localized message and the Throwable, under the same keys
            // connectionLost uses.
            resultBundle.putString(MqttServiceConstants.CALLBACK_ERROR_MESSAGE, exception.getLocalizedMessage());
            resultBundle.putSerializable(MqttServiceConstants.CALLBACK_EXCEPTION, exception);
        }
    }

    /**
     * 功能描述: 断网通知<br>
     *     断网通知
     * @return void
     */
    void offline(){
        // Only a connection currently marked as up is turned into a connection loss, so repeated
        // offline signals do not start repeated reconnects.
        if (!disconnected) {
            connectionLost(new Exception("Android offline"));
        }
    }

    /**
     * 功能描述:     重连 <br>
     *     重连
     * @return void
     */
    synchronized void reconnect(){
        // A fetch in progress means onResultGet will connect, so it returns; a fetch older than
        // OBTAIN_MOS_TIME ms is treated as lost and cleared so this retry can go on.
        if(isObtaining){
            if(System.currentTimeMillis() - obtainTime <= OBTAIN_MOS_TIME){
                LogHelper.getHelper().d("isObtaining mosquitto");
                return;
            }else{
                LogHelper.getHelper().i("Obtaining mosquitto out 60s");
                isObtaining = false;
            }

        }
        // Returns while another reconnect is in flight; the flag is cleared by
        // doAfterConnectSuccess, doAfterConnectFail or the exception path below.
        if(isConnecting){
            LogHelper.getHelper().d("isConnecting");
            return;
        }
        if(!isOnline(service)){
            // 网络不可用
            service.sendPushCode(MqttServiceConstants.PUSH_NET_DISCONNECT);
            LogHelper.getHelper().d("isOnline is not");
            // Resets the backoff while offline, so the next online attempt starts again from a
            // 1000 ms sleep.
            reTimes = 0;
            reconnectTime = 0;
            return;
        }

        service.sendPushCode(MqttServiceConstants.PUSH_NET_CONNECT);
        // With broker details known, it reconnects the existing client. Without them, the branch
        // below fetches them through initConnect.
        if (disconnected && isObtained) {
            LogHelper.getHelper().d("mqtt reconnect reTimes::"+reTimes+"  reconnectTime::"+reconnectTime);
            // Sets connecting and takes the wake lock before the async connect, so overlapping
            // calls return early and the device stays awake until the listener runs.
            setConnectingState(true);
            acquireWakeLock();

            IMqttActionListener listener = new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken arg0) {
                    LogHelper.getHelper().i("mqtt reconnect onSuccess");
                    reTimes = 0;
                    reconnectTime = 0;
                    // Resets the backoff, then marks the connection as up and resubscribes.
                    doAfterConnectSuccess();
                    releaseWakeLock();
                }

                @Override
                public void onFailure(IMqttToken arg0, Throwable arg1) {
                    LogHelper.getHelper().i("mqtt reconnect onFailure");
                    doAfterConnectFail();

                    // Once the cumulative sleep has passed REOBTAIN_MOS_TIME, it gives up on the
                    // cached details. The counters are cleared and fresh details are fetched
                    // through initConnect.
                    if(reconnectTime > REOBTAIN_MOS_TIME){

                        isObtained = false;
                        mosquitto = null;
                        reTimes = 0;
                        reconnectTime = 0;
                        initConnect(service);
                        LogHelper.getHelper().d("reobtained mosquitto");
                        releaseWakeLock();
                    }else{
                        // 指数退避阻塞时间
                        try {
                           // The sleep is the new cumulative total, not the increment: 1000, then
                           // 3000, then 7000 ms. It blocks the thread that delivered this
                           // callback.
                           reconnectTime = reconnectTime +(int) (1000*Math.pow(2, reTimes));
                           reTimes ++;
                           Thread.sleep(reconnectTime);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        LogHelper.getHelper().d("use last mosquitto to reconnect");
                        // The wake lock is released before recursing, because reconnect acquires
                        // it again.
                        releaseWakeLock();
                        reconnect();
                    }
                }
            };

            try {
                //重连时实时更新心跳时间
                connectOptions.setKeepAliveInterval((int) alarmPingSender.getLastPingTime());

                // Reuses myClient, so the server URI and client id stay as they were when it was
                // built.
                myClient.connect(connectOptions,null,listener);
            } catch (MqttException e) {
                // A synchronous failure clears the connecting flag and the wake lock but schedules
                // no retry; the next checkPing or connection event tries again.
                setConnectingState(false);
                releaseWakeLock();
            }
        } else if (disconnected && !isObtained && service != null){
            // Without broker details, it falls back to initConnect, which starts a fetch.
            initConnect(service);
        }

    }

    /**
     * 功能描述: 网络状态<br>
     *     检测当前网络是否可用
     * @param context
     * @return boolean
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which yields false.
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info != null && info.isAvailable() && info.isConnected()) {
            LogHelper.getHelper().i("NetWork is ok");
            return true;
        }
        LogHelper.getHelper().i("NetWork is fail");
        return false;
    }

    /**
     * 功能描述:     设置当前状态 <br>
     *     设置当前状态
     * @param connectingState 重连状态
     * @return void
     */
    synchronized void setConnectingState(boolean connectingState){
        // The flag is static, so this setter changes the state seen by every instance, although
        // the lock is per instance.
        isConnecting = connectingState;
    }

    /**
     * 功能描述: 解密逻辑 <br>
     *     解密逻辑
     * @param strSrc :需解密的字符串
     * @param strKey :密码
     * @return
     */
    public String encrypt(String strSrc, String strKey) {
        LogHelper.getHelper().d("Encrypt before:" + strSrc);
        // XORs each byte with the key bytes in turn, wrapping round the key. With a 3-byte key,
        // byte i uses key byte i mod 3. Applying the same key again undoes the XOR.
        byte[] bt = strSrc.getBytes();
        byte[] bk = strKey.getBytes();
        int j = 0;
        for (int i = 0; i < strSrc.length(); i++) {
            bt[i] = (byte) (bt[i] ^ bk[j++]);
            if (j == bk.length) {
                j = 0;
            }
        }
        LogHelper.getHelper().d("Encrypt after:" + strSrc);
        try {
            // The XORed bytes are URL-decoded as UTF-8. If decoding throws, the method returns the
            // input string unchanged.
            strSrc = URLDecoder.decode(new String(bt), "UTF-8");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        LogHelper.getHelper().d("Decode after:" + strSrc);
        return strSrc;
    }

    /**
     * 功能描述: 检查客户端心跳<br>
     *      检查客户端心跳
     */
    @Override
    public void checkPing() {
        // Three cases: a connected client is asked to send a ping; a client that exists but is not
        // connected goes through reconnect; with no client at all, initConnect starts from the
        // beginning.
        if(null != myClient){
            if(myClient.isConnected()){
                IMqttToken token;
                try {
                    token = myClient.checkPing(null, null);
                    // A null token means the client sent no ping, which the log attributes to
                    // quiescing.
                    if(token == null){
                        LogHelper.getHelper("AlarmPingSender").d("No ping while quiescing\uff0c did not send ping");
                    }

                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }else{
                reconnect();
            }
        }else{
            if(null != service){
                initConnect(service);
            }
        }
    }

    public void getMosquitto(final IObtainMosquittoCb cb){
        // Stamped first, so reconnect can time out a fetch that never reports back.
        obtainTime = System.currentTimeMillis();
        try {
            appId = ProviderUtil.getPushNotifyBinder(service,service.getPackageName()).getAppId();
        } catch (Exception e) {
            LogHelper.getHelper().e("getAppId fail");
        }
        // An unknown app id fails at once with "-1", which onResultFail treats as final and
        // answers by stopping the service.
        if(appId.equals("0")){
            cb.onResultFail("-1");
            return;
        }
        XDJAExecutorService.BUSINESS_LIMITED_TASK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                PushRequestManager mosManager = PushRequestManager.getInstance();
                RequestBean requestMosBean = HttpManager.getRequestMosBean(appId);
                // If getConnid returns null, neither callback runs and isObtaining stays set until
                // reconnect expires it after OBTAIN_MOS_TIME ms.
                Result<Mosquito> result = mosManager.getConnid(service, requestMosBean);
                if (result != null && !result.isError()) {
                    Mosquito mosquitto = result.getData();
                    LogHelper.getHelper().d("GetMosquitto : " + mosquitto.toString());
                    cb.onResultGet(mosquitto);
                } else if (result != null) {
                    cb.onResultFail(result.getMessage());
                    LogHelper.getHelper().e("GetMosquitto  fail  by msg "+result.getMessage()+"  and code "+result.getResultCode());
                }
            }
        });
    }

    @Override
    public void onResultGet(Mosquito mosquito) {

        // Clears the fetch backoff and marks the details as obtained, so initConnect and reconnect
        // skip fetching from now on.
        reTimesMos = 0;
        reconnectTimeMos = 0;
        isObtained = true;
        isObtaining = false;
        // The details are stored in the static cache, so every instance reuses them until
        // bindNpcFail or the reconnect budget clears them.
        this.mosquitto = mosquito;
        //设置客户端的连接参数
        mosquitto.setCleanSession(true);
        mosquitto.setKeepalive(KEEPALIVE);
        mosquitto.setConnectionTimeout(CONNECTION_TIMEOUT);
        // A null key leaves the previous key in place, which is Constants.NOT_ENCRYPT if none was
        // ever received.
        if(mosquitto.getK() != null){
            key = mosquitto.getK();
        }
        this.serverURI = "tcp://"+mosquitto.getHo()+":"+mosquitto.getPo();
        this.clientId = mosquitto.getCid();
        wakeLockTag = getClass().getCanonicalName();
        // Connects with the same object that was just cached and adjusted.
        clientConnect(mosquito);

    }

    @Override
    public void onResultFail(String resultCode) {
        isObtaining = false;
        isObtained = false;
        service.sendPushCode(MqttServiceConstants.PUSH_CONNECT_FAIL);
        LogHelper.getHelper().d(resultCode);
        LogHelper.getHelper().d("reTimesMos::"+reTimesMos);
        LogHelper.getHelper().d("reconnectTimeMos::"+reconnectTimeMos);
        // "-1" comes from getMosquitto when the app id is unknown. It stops the service instead of
        // retrying.
        if(resultCode.equals("-1")) {
            reTimesMos = 0;
            reconnectTimeMos = 0;
            service.stopSelf();
            return;
        }

        // Tracing from zero, the totals run 1000, 3000, 7000, 15000, 31000 and 63000 ms, each
        // slept on the fetch thread. The seventh failure sees 63000 > 60000, resets the counters
        // and stops retrying until something calls initConnect again.
        if(reconnectTimeMos > OBTAIN_MOS_TIME){
            reTimesMos = 0;
            reconnectTimeMos = 0;
            return;
        }else{
            // 指数退避阻塞时间
            try {
                reconnectTimeMos = reconnectTimeMos +(int) (1000*Math.pow(2, reTimesMos));
                reTimesMos ++;
                Thread.sleep(reconnectTimeMos);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            // The cached details are still null, so initConnect starts another fetch.
            initConnect(service);
        }
    }


}
