/*
 * Connects PushClient to the push service that runs in the same app package. It checks whether
 * that service is running, starts it on init, and passes subscribe, unsubscribe, stop and ping
 * calls to the binder that ProviderUtil returns. Client ids, topics, push state and bind state are
 * kept through SharedPreUtils. The static userIdS is set by initNPC and passed along when topics
 * are saved, deleted or cleared, so initNPC should run first in the process. Binding runs on a
 * background thread, and subscribeTopic returns 501 until a bind attempt succeeds and the bind
 * state is saved.
 */
package com.ralvalor.pushsdk;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ralvalor.pushsdk.http.HttpManager;
import com.ralvalor.pushsdk.http.bean.BindSerResult;
import com.ralvalor.pushsdk.http.bean.RequestBean;
import com.ralvalor.pushsdk.npc.entry.Constants;
import com.ralvalor.pushsdk.npc.manager.ProcessNotifyManager;
import com.ralvalor.pushsdk.npc.manager.PushRequestManager;
import com.ralvalor.pushsdk.utils.LogHelper;
import com.ralvalor.pushsdk.utils.ProviderUtil;
import com.ralvalor.pushsdk.utils.Result;
import com.ralvalor.pushsdk.utils.SharedPreUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 提供给 PushClient的工具类
 * <p>
 * 1、判断推送服务是否启动及绑定
 * 2、处理推送的初始化、订阅、反订阅、释放
 */
public class NPCManager {

    //userId
    private static String userIdS;

    /**
     * 判断推送服务（MqttService）是否在当前应用中运行
     * @param context context
     * @return boolean
     */
    public static boolean isNPCService(Context context) {
        // Scans all running services (Integer.MAX_VALUE puts no limit on the count) and matches on
        // both the class-name suffix and this app's package, so a service with the same name in
        // another app does not count.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().endsWith(Constants.NPCS_NAME)
                    && service.service.getPackageName().equals(context.getPackageName())) {
                LogHelper.getHelper().d("NPCS IS EXISTED::  PROCESS::" + service.process);
                return true;
            }
        }
        LogHelper.getHelper().d("NPCS IS INEXISTED");
        return false;
    }

    /**
     * 初始化，启动NPC服务
     *
     * @param appId  appId，自定义
     * @param userId userId
     * @param key    密钥
     * @return int
     */
    static int initNPC(Context context, String appId, String userId, String key) {

        LogHelper.getHelper().d("InitNPC");
        // A null context or an empty appId or userId returns 30012 before any stored state
        // changes; the key is not checked here.
        if (!verifyInitParams(context, appId, userId)) {
            LogHelper.getHelper().w("初始化失败，参数无效");
            return 30012;
        }
        // Later topic save, delete and clear calls in this process use this value, so it must be
        // set before them.
        userIdS = userId;
        // Both states are reset before the service check, so the already-running path resets them
        // too: push to 0, which getPushState reads as open and subscribeTopic requires, and the
        // bind to not bound until BindNpcRunnable binds.
        SharedPreUtils.savePushBindState(context, Constants.PUSH_STATE_NOT);
        //change state
        SharedPreUtils.savePushState(context, Constants.PUSH_STATE_OK);
        // A service that is already running is not restarted: binding starts in the background and
        // 30013 is returned, and the client ids below are not saved on this path.
        if (isNPCService(context)) {
            bindNpc(context);
            return 30013;
        }
        // A null or empty key falls back to the appId; for example appId "demo" with key "" saves
        // "demo" as the key.
        if (TextUtils.isEmpty(key)) {
            key = appId;
        }
        //保存三个字段 appId userId key
        SharedPreUtils.savePushClientId(context, appId, userId, key);
        //开启服务
        Intent intent = new Intent();
        // Setting the action together with this app's package keeps the intent resolving only to a
        // service inside this app.
        intent.setAction(Constants.PUSHSERVICE_ACTION);
        intent.setPackage(context.getPackageName());
        ComponentName componentName = null;
        try {
            // startService returns null when no service matches; any exception is caught and
            // leaves the name null, so both cases return 30011.
            componentName = context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (componentName != null) {
            LogHelper.getHelper().d("START NPCS");
            return 30010;
        } else {
            return 30011;
        }
    }

    /**
     * 订阅主题
     *
     * @param topics   主题
     * @param context context
     * @return int
     */
    static int subscribeTopic(List<String> topics, Context context) {
        LogHelper.getHelper().d("subscribeTopic");
        // Checks run in order and the first one that fails decides the code: invalid topics give
        // 30022 and a closed push state gives 30023.
        if (!verifyTopicsParams(context, topics)) {
            LogHelper.getHelper().w("订阅失败，参数无效");
            return 30022;
        }

        if (!getPushState(context)) {
            LogHelper.getHelper().i("This push is closed by you ");
            return 30023;
        }
        //存接收的topics
        SharedPreUtils.saveTopics(context, topics, userIdS);

        if (!isNPCService(context)) {
            return 500;
        }

        //判断是否已绑定推送
        if (!PushClient.getPushBindState(context)) {
            return 501;
        }

        //重置各主题的最后获取消息时间
        for (String item : topics) {
            // Overwrites any earlier time in the shared ProcessNotifyManager map for each topic,
            // including topics that are subscribed again.
            ProcessNotifyManager.lastGetMsgTimeMillis.put(item, 0L);
        }

        try {
            // An exception while getting the binder or during the remote call returns 30021.
            ProviderUtil.getPushWorkBinder(context, context.getPackageName())
                    .subTopic(topics, context.getPackageName());
            return 30020;
        } catch (Exception e) {
            return 30021;
        }
    }

    /**
     * 反订阅topic
     *
     * @param topics   topic
     * @param context context
     * @return int
     */
    static int unsubscribeTopic(List<String> topics, Context context) {
        LogHelper.getHelper().d("unsubscribeTopic");
        // No push-state or bind-state check is done here; the only requirement beyond valid topics
        // is that the service is running.
        if (!verifyTopicsParams(context, topics)) {
            LogHelper.getHelper().w("反订阅失败，参数无效");
            return 30032;
        }
        if (!isNPCService(context)) {
            return 500;
        }

        //删除存储的topics
        SharedPreUtils.deleteTopics(context, topics, userIdS);

        try {
            ProviderUtil.getPushWorkBinder(context
                    , context.getPackageName())
                    .unsubTopic(topics, context.getPackageName());
            return 30030;
        } catch (Exception e) {
            return 30031;
        }
    }

    /**
     * 返回推送开启状态
     *
     * @param ctx 上线文
     * @return boolean
     * true:开启 false:关闭
     */
    private static boolean getPushState(Context ctx) {
        if (null == ctx) {
            return false;
        }
        // Only an exact match with PUSH_STATE_OK counts as open; any other stored value reads as
        // closed.
        int state = SharedPreUtils.getPushState(ctx);
        return state == Constants.PUSH_STATE_OK;
    }

    /**
     * 释放
     *
     * @param ctx 上线文
     * @return int
     */
    static int unRegisterPush(Context ctx) {
        if (!verifyReleaseParams(ctx)) {
            LogHelper.getHelper().w("释放订阅失败，参数无效");
            return 30100;
        }

        // The topic store name comes from the current userIdS, so only the topics of the user set
        // by the last initNPC in this process are cleared.
        String topicKey = SharedPreUtils.getTopicPreName(ctx, userIdS);
        //清空初始化信息
        SharedPreUtils.clearSharedPre(ctx, SharedPreUtils.INIT_DEVID);
        //主题也被清空
        SharedPreUtils.clearSharedPre(ctx, topicKey);
        //清空绑定状态
        SharedPreUtils.clearSharedPre(ctx, SharedPreUtils.PUSH_BIND_STATE);

        //停止推送
        try {
            // Local data is already cleared at this point, whether stopping succeeds (30040) or
            // throws (30041).
            ProviderUtil.getPushWorkBinder(ctx,
                    ctx.getPackageName()).stopPush();
            return 30040;
        } catch (Exception e) {
            return 30041;
        }
    }


    /**
     * 返回已保存的主题
     *
     * @param ctx 上线文
     * @return list
     */
    protected static List<String> getPushTopic(Context ctx) {
        // A null context returns null rather than an empty list.
        if (null == ctx) {
            return null;
        }

        return SharedPreUtils.getPushTopics(ctx);
    }

    /**
     * 验证初始化参数
     *
     * @param context  context
     * @param appId     appId
     * @return 布尔
     */

    private static boolean verifyInitParams(Context context, String appId,
                                            String userId) {
        if (context != null && !TextUtils.isEmpty(appId)
                && !TextUtils.isEmpty(userId)) {
            return true;
        }
        return false;
    }

    /**
     * 校验 topic参数
     *
     * @param context context
     * @param topics    topic list
     * @return 布尔
     */
    private static boolean verifyTopicsParams(Context context, List<String> topics) {
        if (null == context) {
            return false;
        }
        if (null == topics) {
            return false;
        }
        if (0 == topics.size()) {
            return false;
        }
        // Every entry must be non-null and non-blank after trimming; for example ["a", " "] fails
        // on the second entry and the whole list is rejected.
        for (String str : topics) {
            if ((null == str || TextUtils.isEmpty(str.trim()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 校验释放参数
     */
    private static boolean verifyReleaseParams(Context context) {
        if (context != null) {
            return true;
        } else
            return false;
    }

    /**
     * 绑定时启动
     * @param context
     */
    public static void bindNpc(Context context) {
        LogHelper.getHelper().d("推送绑定 start");
        // Each call creates a new pool, submits a single bind task to it and shuts it down, so its
        // thread ends with the task.
        ExecutorService executorService = Executors.newFixedThreadPool(3);
        // Only one task is ever submitted, and shutdown lets it finish before the pool ends.
        executorService.execute(new BindNpcRunnable(context));
        executorService.shutdown();
    }

    /**
     * 开启绑定线程
     */
    public static class BindNpcRunnable implements Runnable {
        final Context context;
        int reTimes = 0;

        public BindNpcRunnable(Context context) {
            this.context = context;
        }

        public void run() {
            //绑定
            while (!bindRequest(context)) {
                ++reTimes;

                if (reTimes <= 5) {
                    continue;
                }
                try {
                    //重试失败后通知推送服务
                    ProviderUtil.getPushWorkBinder(context, context.getPackageName()).bindNpcFail();
                } catch (Exception e) {
                    LogHelper.getHelper().e("bindNpcFail fail");
                }
                return;
            }
            // Reached only after a bindRequest returns true; the saved state is what
            // PushClient.getPushBindState reads when subscribeTopic checks binding.
            reTimes = 0;
            // 保存绑定状态
            SharedPreUtils.savePushBindState(context, Constants.PUSH_STATE_OK);
        }
    }

    /**
     * 绑定sdk
     * @param context
     * @return
     */
    private static boolean bindRequest(Context context) {
        //client是否连接
        try {
            // A service that reports it is not connected, or a failure getting the binder, counts
            // as a failed attempt before any bind request is sent.
            boolean connState = ProviderUtil.getPushWorkBinder(context, context.getPackageName()).getConnState();
            if (!connState) {
                LogHelper.getHelper().d("BindRequest fail by client is not connected");
                return false;
            }
        } catch (Exception e) {
            LogHelper.getHelper().e("BindRequest fail by client is not connected");
            return false;
        }


        // A null request bean fails the attempt, and the runnable retries it.
        RequestBean requestBindBean = HttpManager.getRequestBindBean(context);
        if (requestBindBean == null) {
            return false;
        }
        Result<BindSerResult> result = PushRequestManager.getInstance().bindNps(context, requestBindBean);

        BindSerResult data = result.getData();
        // Only a data value of exactly 1 counts as bound; null data or any other value fails the
        // attempt.
        if (null != data && 1 == data.getValue()) {
            LogHelper.getHelper().i("BindSerResult is 1");
            // 绑定成功,同步订阅已保存的Topic
            List<String> topics = SharedPreUtils.getPushTopics(context);
            // With no saved topics, binding succeeds without a remote call; a failed resubscribe
            // fails the whole attempt, so the bind request is sent again on the next retry.
            if (topics.size() != 0) {
                try {
                    ProviderUtil.getPushWorkBinder
                            (context, context.getPackageName())
                            .subTopic(topics, context.getPackageName());
                } catch (Exception e) {
                    LogHelper.getHelper().e("subscribeTopic fail");
                    return false;
                }
                LogHelper.getHelper().d("subscribeTopic");
            }
            return true;
        } else {
            return false;
        }
    }


    static void checkNpcOnline(Context context) {
        try {
            // Failures are only logged; the caller gets no result.
            ProviderUtil.getPushWorkBinder(context, context.getPackageName()).checkPing();
        } catch (Exception e) {
            LogHelper.getHelper().e("checkPing fail");
        }
    }
}
