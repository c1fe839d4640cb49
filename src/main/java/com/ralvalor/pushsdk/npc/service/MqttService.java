/*
 * Runs the push client as an Android service that owns one MQTT connection and records which app
 * package owns each subscribed topic. initMqttService wires everything up: it registers this
 * service as the topic callback, listens for connectivity changes, starts the connection, and
 * hands it to MqttServiceReceiver and PushFuncProvider. Subscribe, unsubscribe, publish and stop
 * requests arrive through the MqttServiceCallBack methods. Messages passed to messageArrivedSender
 * are either a system notice for this client id, which drops this package's topics, or are
 * forwarded to MessageManager. The static topicByPg map is shared by all these paths and guarded
 * by locking on itself.
 */
package com.ralvalor.pushsdk.npc.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.text.TextUtils;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import com.ralvalor.pushsdk.aidl.IGuardService;
import com.ralvalor.pushsdk.http.bean.NotifyBean;
import com.ralvalor.pushsdk.npc.entry.Constants;
import com.ralvalor.pushsdk.npc.manager.MessageManager;
import com.ralvalor.pushsdk.provider.PushFuncProvider;
import com.ralvalor.pushsdk.utils.LogHelper;
import com.ralvalor.pushsdk.utils.NetState;
import com.ralvalor.pushsdk.utils.ProviderUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MqttService extends Service implements MqttServiceCallBack {

    final static String TAG = "MqttService";

    /**
     * Static, so each onCreate replaces the previous connection. Every caller checks it for null,
     * and most also check isConnected before using it.
     */
    private static MqttConnection mqttConnection;

    /**
     * Maps each topic to the package name that subscribed it. A topic has at most one owner: the
     * first package to ask keeps it. Readers and writers lock on this map.
     */
    private final static Map<String,String> topicByPg = new HashMap<>();

    /**
     * Created and registered once; the null check keeps registerBroadcastReceivers from
     * registering a second instance.
     */
    private MqttServiceReceiver mServiceReceiver;

    /**
     * One ServiceConnection is reused for every guard-service bind in bindTargetAIDLService and
     * for the unbind in onDestroy and stopPush.
     */
    private NPCServiceConnection mConn;
    @Override
    public void onCreate() {
        super.onCreate();
        initMqttService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so work reaches this service only through the callbacks set in
        // initMqttService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and initMqttService again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LogHelper.getHelper().i("mqtt onDestroy");
        unRegisterBroadcastReceivers();
        unbindGuardService();
        if(mqttConnection != null){
            mqttConnection.disconnect(null, null);
        }
        super.onDestroy();
    }

    /**
     * mConn is created first because subTopic binds with it as soon as this service is the topic
     * callback. The connection is handed to the receiver and provider only after initConnect has
     * been called on it.
     */
    private void initMqttService() {
        mConn = new NPCServiceConnection();
        PushFuncProvider.setTopicCallBack(this);
        registerBroadcastReceivers();
        mqttConnection = new MqttConnection(this);
        mqttConnection.initConnect(this);
        MqttServiceReceiver.setMqttConnectCallBack(mqttConnection);
        PushFuncProvider.setMqttConnectCallBack(mqttConnection);

    }

    private void registerBroadcastReceivers() {
        LogHelper.getHelper().d("Register MqttWork Broadcast");
        if (mServiceReceiver == null) {
            mServiceReceiver = new MqttServiceReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mServiceReceiver, filter);
        }
    }

    private void unRegisterBroadcastReceivers() {
        LogHelper.getHelper().d("Unregister MqttWork Broadcast");
        if (mServiceReceiver != null) {
            try{
                // unregisterReceiver throws if the receiver is not registered; that is caught and
                // only logged.
                unregisterReceiver(mServiceReceiver);
            }catch (Exception e){
                LogHelper.getHelper().i("This receiver unRegisterBroadcastReceiver  suiye:"+e.getMessage());
            }
        }
    }

    private void unbindGuardService() {
        LogHelper.getHelper().d("UnbindGuardService");
        try{
            if(mConn != null){
                // unbindService throws if mConn was never bound, for example when no topic was
                // ever subscribed; the exception is logged.
                unbindService(mConn);
            }
        }catch(Exception e){
            LogHelper.getHelper().i("mConn is unbindService  e:"+e.getMessage());
        }
    }

    /**
     * 消息的推送
     *
     * @param topic
     * @param notifyBean
     */
    public void messageArrivedSender(String topic, NotifyBean notifyBean) {

        LogHelper.getHelper().i("Mqtt Msg Comming");

         // A topic containing the system prefix counts as a notice. It is acted on only when it
         // equals, ignoring case, the prefix followed by this client's id. Notices for other ids
         // are just logged.
         if(!TextUtils.isEmpty(topic) && topic.contains(Constants.DEFAULT_TOPIC_PREFIX)){
             if((Constants.DEFAULT_TOPIC_PREFIX+mqttConnection.getClientId()).equalsIgnoreCase(topic)){
                 LogHelper.getHelper().i(Constants.DEFAULT_TOPIC_PREFIX);

                 // UNREGISTER_PUSH is a marker telling unsubscribe to drop every topic owned by
                 // this package before the provider is told to unbind.
                 unsubscribe(MqttServiceConstants.UNREGISTER_PUSH,getPackageName());

                 try {
                     ProviderUtil.getPushNotifyBinder(this,getPackageName()).unbindNpc();
                 } catch (Exception e) {
                     LogHelper.getHelper().i("unbindNpc fail");
                 }
             }else{
                 LogHelper.getHelper().i("@SYS/notice cid is not same");
             }
         }else{
             // Ordinary messages with a null bean are dropped; the others are forwarded with this
             // service's package name.
             if (notifyBean != null) {
                 MessageManager.getInstance().getNotifyStr(topic, notifyBean, getPackageName(), this);
             }
         }
    }

    /**
     * Clears only the local ownership map; no MQTT call is made and the connection stays as it is.
     */
    public void disconnect(){
        synchronized (topicByPg){
            topicByPg.clear();
        }
    }
    /**
     * 取消订阅
     *
     * @param topic
     */
    public void disSubscribe(String[] topic) {
        // Removes ownership entries without sending an MQTT unsubscribe, so the broker
        // subscriptions remain.
        synchronized (topicByPg){
            for (String pc : topic) {
                topicByPg.remove(pc);
            }
        }
    }

    /**
     * <pre>
     * 拉取用户离线清单
     * </pre>
     *
     * @param topic
     */
    public void pullHisMsg(String topic) {
        // The owner is read under the lock and the work is done outside it. A topic nobody owns is
        // ignored; otherwise a bean carrying the pull-history marker is sent to MessageManager for
        // the owning package.
        String pg;
        synchronized (topicByPg) {
            pg = topicByPg.get(topic);
        }
        if(pg != null) {
            NotifyBean notifyBean = new NotifyBean();
            notifyBean.setContext(Constants.NPCS_PULL_HISTORY_MSG);
            MessageManager.getInstance().getNotifyStr(topic, notifyBean, pg, this);
        }
    }

    /**
     * <pre>
     * 批量订阅消息
     * </pre>
     *
     * @param topics
     */
    private boolean subscribe(List<String> topics) {
        // Every QoS is 0 because a new int array starts zero-filled. When offline, this returns
        // false without sending anything, and subTopic then rolls back its map entries.
        if (mqttConnection != null && mqttConnection.isConnected()) {
            int[] qoss = new int[topics.size()];
            String[] tpcs = new String[topics.size()];
            topics.toArray(tpcs);
            mqttConnection.subscribe(tpcs, qoss, null, null);
            return true;
        } else {
            LogHelper.getHelper().d("initSub fail by client is not online");
            return false;
        }
    }

    /**
     * <pre>
     * 取消订阅消息
     * </pre>
     *
     * @param topic
     * @param pg
     */

    private void unsubscribe(String topic,String pg) {

        synchronized (topicByPg){
            // The keys are copied first because removing entries while iterating keySet would
            // throw ConcurrentModificationException. While disconnected, matching entries stay in
            // the map.
            if(topic.equals(MqttServiceConstants.UNREGISTER_PUSH)){
                Set<String> topics = topicByPg.keySet();
                List<String> tpcs = new ArrayList<>();
                tpcs.addAll(topics);
                for(int i =0;i < tpcs.size();i ++){
                    if(topicByPg.get(tpcs.get(i)).equals(pg)){
                        if (mqttConnection != null && mqttConnection.isConnected()) {
                            topicByPg.remove(tpcs.get(i));
                            mqttConnection.unsubscribe(tpcs.get(i), null, null);
                            LogHelper.getHelper().d("unsubscribe topic--->>"+tpcs.get(i));
                        }
                    }
                }
            }else{
                // For a single ordinary topic the recorded owner is not compared with pg. The
                // entry is removed and the unsubscribe sent only while connected.
                if (mqttConnection != null && mqttConnection.isConnected()) {
                    topicByPg.remove(topic);
                    mqttConnection.unsubscribe(topic, null, null);
                }
            }
        }
    }

    /**
     * <pre>
     * 批量取消订阅消息
     * </pre>
     *
     * @param topics
     * @param pg
     */
    private void unsubscribe(List<String> topics,String pg) {
        // Entries are removed only while connected, and the lock is released before the network
        // call.
        if (mqttConnection != null && mqttConnection.isConnected()) {
            synchronized (topicByPg){
                for(String topic : topics){
                    topicByPg.remove(topic);
                }
            }
            String[] tpcs = new String[topics.size()];
            topics.toArray(tpcs);
            mqttConnection.unsubscribe(tpcs, null, null);
        }
    }

    /**
     * <pre>
     * 发布
     * </pre>
     *
     * @param message
     * @param topic
     */
    public void publishMsg(String message, String topic) {
        // A message is published at QoS 0 without retain, using the platform default charset. A
        // null message gives an empty payload, and nothing is sent while offline.
        if (mqttConnection != null && mqttConnection.isConnected()) {
            MqttMessage msg = null;

            if (message != null) {
                msg = new MqttMessage(message.getBytes());
            } else {
                msg = new MqttMessage();
            }

            msg.setQos(0);
            msg.setRetained(false);
            mqttConnection.publish(topic, msg, null, null);
        }
    }

    public void mqttConnectSuccess(){
        LogHelper.getHelper().i("NPCS broadcast invite subscribe");
        try {
            // Tells the app side, through the provider binder, the package name and client id so
            // it can subscribe. If that fails it is logged, and PUSH_SUCCESS is still sent.
            ProviderUtil.getPushNotifyBinder(this,getPackageName()).pushInviteSub(getPackageName(), mqttConnection.getClientId());
        } catch (Exception e) {
            LogHelper.getHelper().e("NPCS broadcast invite subscribe fail");
        }
        String net = NetState.getNetworkType(this);
        LogHelper.getHelper().i("mqtt connected and net is " + net);
        sendPushCode(MqttServiceConstants.PUSH_SUCCESS);
    }

    /**
     * 推送状态发送
     * @param code
     */

    public void sendPushCode(String code){
        // Failures are swallowed silently, so a state code is lost if the provider binder cannot
        // be reached.
        try {
            ProviderUtil.getPushNotifyBinder(this,getPackageName()).pushStateChange(code);
        } catch (Exception e) {
        }
    }


    private final class NPCServiceConnection implements ServiceConnection {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // When the guard service drops, it is rebound in the same package, which also restarts
            // it.
            bindTargetAIDLService(name.getPackageName());
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            IGuardService guardService = IGuardService.Stub.asInterface(service);

            try {
                // Tells the guard service which package runs this push service; the result is
                // ignored.
                guardService.isRunningNPCPackage(getPackageName());
            } catch (Exception e) {
                LogHelper.getHelper().e("onServiceConnected....fail");
            }
            LogHelper.getHelper().d("onServiceConnected....");
        }
    }

    private boolean bindTargetAIDLService(String pg) {
        Intent intent = new Intent();
        intent.setAction(MqttServiceConstants.AIDLS_ACTION);
        intent.setPackage(pg);
        // The service is started before binding so it keeps running after an unbind.
        // BIND_AUTO_CREATE creates it if needed, and the bind result is returned.
        startService(intent);
        boolean isSuccess = bindService(intent, mConn, BIND_AUTO_CREATE);
        LogHelper.getHelper().d("AIDLServiceTarget---" + pg + "---" + isSuccess);
        return isSuccess;
    }

    @Override
    public boolean subTopic(List<String> topics,String pg) {
        // Returns the bind result, not the subscribe outcome. It returns false when topics or pg
        // is null (without binding) or when every topic already has an owner. For example, with
        // topics [a, b] where a is owned by another package, only b is recorded and subscribed. If
        // offline, b is removed again, but the bind result is still returned.
        boolean bindState = false;
        List<String> topicsSub = new ArrayList<>();
        if (topics != null && pg != null) {
            // 绑定对方service
            bindState = bindTargetAIDLService(pg);
            //订阅主题使得不存在才能够订阅
            synchronized (topicByPg){
                for(String topic : topics){
                    if (!topicByPg.containsKey(topic)) {
                        topicByPg.put(topic,pg);
                        topicsSub.add(topic);
                        LogHelper.getHelper().d("subtopic::"+topic+"  pg::"+pg);
                    }
                }
            }
            if(topicsSub.size() == 0){
                return false;
            }
            if (!subscribe(topicsSub)) {
                synchronized (topicByPg){
                    for(String topic : topicsSub){
                        topicByPg.remove(topic);
                    }
                }
            }
        }
        return bindState;
    }

    @Override
    public void unsubTopic(List<String> topics,String pg) {

        if (topics != null && pg != null) {
            // A single topic takes the path that also understands the UNREGISTER_PUSH marker; an
            // empty list does nothing.
            if (topics.size() == 1) {
                unsubscribe(topics.get(0),pg);
            } else if (topics.size() > 1) {
                unsubscribe(topics, pg);
            }
        }
    }

    @Override
    public void deliverMsg(String message, String topic) {
        if(message != null && topic != null) {
            publishMsg(message, topic);
        }
    }

    @Override
    public void stopPush() {
        if(mqttConnection != null) {
            // On either disconnect outcome, the guard service is unbound, the service stopped and
            // the process ended with System.exit(0). If there is no connection, nothing happens.
            mqttConnection.disconnect(null, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    unbindGuardService();
                    stopSelf();
                    System.exit(0);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    unbindGuardService();
                    stopSelf();
                    System.exit(0);
                }
            });
        }
    }
}
