package com.ralvalor.pushsdk;

import android.content.Context;
import android.text.TextUtils;

import com.ralvalor.pushsdk.http.HttpManager;
import com.ralvalor.pushsdk.npc.entry.Constants;
import com.ralvalor.pushsdk.utils.LogHelper;
import com.ralvalor.pushsdk.utils.SharedPreUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * PushClient为SDK对外接口
 * <p>
 */
public class PushClient {

    /**
     * SDK版本
     */
    private final static String VERSION_CODE = "v3.0.10";

    /**
     * 初始化（已废弃，始终返回失败）
     *
     * @param context     上下文
     * @param clientId    clientId
     * @return int
     */
    @Deprecated
    public static int init(Context context, String clientId) {
        // Always 30011, the same code initNPC returns when the service fails to start.
        return 30011;
    }

    /**
     * 初始化
     *
     * @param appId  appId，自定义唯一的
     * @param userId 用户ID
     * @param key    第4个参数,用于签名校验和加密
     * @return int
     */
    public static int init(Context context, String appId, String userId, String key, String webApiIp, String webApiPort) {
        // The server address is stored only when both ip and port are non-empty and the context is
        // non-null. Otherwise nothing is stored here, and initNPC runs with whatever is already
        // stored. Unlike the four-argument overload, this one neither clears "NPSWEB_PARAM_2.0"
        // nor logs the version.
        if (!TextUtils.isEmpty(webApiPort) && !TextUtils.isEmpty(webApiIp)) {
            if (context != null) {
                SharedPreUtils.savePushConfig(context, webApiIp, webApiPort);
                // The HTTP cache is cleared only right after a new address is saved.
                HttpManager.clearCache();
            }
        }
        return NPCManager.initNPC(context, appId, userId, key);

    }

    /**
     * 初始化
     *
     * @param appId  appId，自定义唯一的
     * @param userId 用户ID
     * @param key    第4个参数,用于签名校验和加密
     * @return int
     */
    public static int init(Context context, String appId, String userId, String key) {
        LogHelper.getHelper().i("XdjaPushSdk_Version::" + VERSION_CODE);
        // A null context returns 30012, the same code initNPC uses for invalid parameters.
        if (context == null) {
            return 30012;
        }
        // Every call clears the "NPSWEB_PARAM_2.0" preferences before initialising.
        SharedPreUtils.clearSharedPre(context, SharedPreUtils.PUSH_CONFIG);
        return NPCManager.initNPC(context, appId, userId, key);
    }

    /**
     * 订阅topic
     *
     * @param topic     需要订阅的topic
     * @return int
     */
    public static int subTopic(Context context, String topic) {
        // A null topic becomes a one-item list holding null, which subscribeTopic rejects with
        // 30022.
        List<String> arrayList = new ArrayList<>();
        arrayList.add(topic);
        return NPCManager.subscribeTopic(arrayList, context);
    }

    /**
     * 订阅topic
     *
     * @param topics    topic
     * @return int
     */
    public static int subTopic(Context context, List<String> topics) {
        return NPCManager.subscribeTopic(topics, context);
    }


    /**
     * 解除订阅topic
     *
     * @param topic     topic
     * @return int
     */
    public static int unsubscribe(Context context, String topic) {
        List<String> arrayList = new ArrayList<>();
        arrayList.add(topic);

        return NPCManager.unsubscribeTopic(arrayList, context);
    }

    /**
     * 解除订阅topic
     *
     * @param topics    topic
     * @return int
     */
    public static int unsubscribe(Context context, List<String> topics) {
        return NPCManager.unsubscribeTopic(topics, context);
    }

    /**
     * 兼容旧接口，topicMode被忽略
     *
     * @param topic     需要订阅的topic
     * @param topicMode topic的模式
     * @return int
     */
    @Deprecated
    public static int subTopic(Context context, String topic, int topicMode) {
        List<String> arrayList = new ArrayList<>();
        arrayList.add(topic);
        return NPCManager.subscribeTopic(arrayList, context);
    }

    /***
     * 兼容旧接口，callback和bizServier被忽略
     *
     * @param topic      需要订阅的topic
     * @param callback   订阅回调
     * @param bizServier 业务编号
     * @return int
     */
    @Deprecated
    public static int subTopic(Context context, String topic, Object callback, int bizServier) {
        List<String> arrayList = new ArrayList<>();
        arrayList.add(topic);
        return NPCManager.subscribeTopic(arrayList, context);
    }


    /**
     * 兼容旧接口，callback和topicMode被忽略
     *
     * @param topic     需要订阅的topic
     * @param callback  订阅回调
     * @param topicMode topic的模式
     * @return int
     */
    @Deprecated
    public static int subTopic(Context context, List<String> topic, Object callback, int topicMode) {
        return NPCManager.subscribeTopic(topic, context);
    }

    /**
     * 兼容旧接口，topicMode被忽略
     *
     * @param list    需要订阅的topic
     * @param topicMode topic的模式
     * @return int
     */
    @Deprecated
    public static int subTopic(Context context, List<String> list, int topicMode) {
        return NPCManager.subscribeTopic(list, context);
    }

    /**
     * 兼容旧接口，topicMode被忽略
     *
     * @param topicMode topic的模式
     * @return int
     */
    @Deprecated
    public static int unsubscribe(Context context, String topic, String topicMode) {

        List<String> arrayList = new ArrayList<>();
        arrayList.add(topic);
        return NPCManager.unsubscribeTopic(arrayList, context);
    }

    /**
     * 兼容旧接口，topicMode被忽略
     *
     * @param topicMode topic的模式
     * @return int
     */
    @Deprecated
    public static int unsubscribe(Context context, List<String> topics, String topicMode) {
        return NPCManager.unsubscribeTopic(topics, context);
    }

    /**
     * 中止推送
     *
     * @param ctx 上下文
     * @return int
     */
    public static int release(Context ctx) {

        return NPCManager.unRegisterPush(ctx);
    }

    /**
     * 检测推送服务是否在线
     *
     * @param context 上下文
     */
    public static void checkPushOnline(Context context) {
        if (context == null) {
            return;
        }
        NPCManager.checkNpcOnline(context);
    }

    /**
     * 启动推送
     *
     * @param ctx context
     * @return int
     * @deprecated 不需要调用了
     */
    @Deprecated
    public static int startPush(Context ctx) {
        // Codes returned: 30100 null context, 30050 saved topics found, 30052 none saved. 30050 is
        // returned whatever subscribeTopic gives back, and the saved list must be non-null.
        if (null == ctx) {
            return 30100;
        }

        //change state
        SharedPreUtils.savePushState(ctx, Constants.PUSH_STATE_OK);

        //订阅存储的主题
        List<String> topics = SharedPreUtils.getPushTopics(ctx);

        //没有订阅的主题
        if (topics.size() != 0) {
            NPCManager.subscribeTopic(topics, ctx);
            return 30050;
        } else {
            return 30052;
        }
    }

    /**
     * 中止推送
     *
     * @return int
     * @deprecated 不需要调用了
     */
    @Deprecated
    public static int stopPush(Context ctx) {
        // Saving -1 closes push, because getPushState is true only for 0. subscribeTopic then
        // returns 30023 until startPush or init saves 0 again.
        if (null == ctx) {
            return 30100;
        } else {
            //change state
            SharedPreUtils.savePushState(ctx, Constants.PUSH_STATE_NOT);
            // Only this placeholder topic is unsubscribed. 30060 is returned whatever
            // unsubscribeTopic gives back.
            List<String> topics = new ArrayList<>();
            topics.add(Constants.PUSH_UNREGISTER);
            NPCManager.unsubscribeTopic(topics, ctx);
            return 30060;
        }

    }

    /**
     * 是否开启推送
     *
     * @return boolean
     * true:开启 false:关闭
     */
    public static boolean getPushState(Context ctx) {
        if (null == ctx) {
            return false;
        }
        int state = SharedPreUtils.getPushState(ctx);
        // Only a stored 0 counts as open. Any other value, e.g. the -1 from stopPush, counts as
        // closed.
        return state == Constants.PUSH_STATE_OK;
    }

    /**
     * 是否绑定推送
     *
     * @return boolean
     * true:绑定 false:解绑
     */
    public static boolean getPushBindState(Context ctx) {
        if (null == ctx) {
            return false;
        }
        int state = SharedPreUtils.getPushBindState(ctx);
        // Only a stored 0 counts as bound. A null context is reported as not bound.
        return state == Constants.PUSH_STATE_OK;
    }

}
