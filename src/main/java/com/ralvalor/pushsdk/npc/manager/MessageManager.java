/*
 * Takes a raw notification from the push service, fills in its id, content, package, topic and app
 * id, and puts it on the shared queue that ProcessNotifyManager's notify thread reads.
 * getNotifyStr makes sure the notify and message threads are running before each enqueue. A
 * handler thread, started once when the class loads, takes over an enqueue with a blocking put if
 * the queue refuses an entry.
 */
package com.ralvalor.pushsdk.npc.manager;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ralvalor.pushsdk.http.bean.MsgBean;
import com.ralvalor.pushsdk.http.bean.NotifyBean;
import com.ralvalor.pushsdk.npc.entry.Constants;
import com.ralvalor.pushsdk.utils.LogHelper;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 处理Notify 线程 添加到阻塞队列
 * 
 */
public class MessageManager {

    /**
     * 阻塞队列
     */
    public static final LinkedBlockingQueue<NotifyBean> notifyLinkedBlockingQueue = new LinkedBlockingQueue<NotifyBean>();

    /**
     * 单例的manager
     */
    private static MessageManager messageManager;

    /**
     * 线程的名字
     */
    private static final String HANDLER_THREAD_NAME = "xdja_push_sdk";

    /**
     * 线程处理
     */
    private static final Handler taskHandler;

    /**
     * Fixed id given to every history-pull marker.
     */
    private static final int HIS_MSG_ID = 10000000;

    /**
     * Built from the context passed on the first call to getNotifyStr and then kept, so contexts
     * passed later do not reach it.
     */
    private ProcessNotifyManager processNotifyManager;

    /**
     * 构造函数
     */
    private MessageManager() {

    }

    /**
     * 初始化线程，处理需要执行的任务
     */
    static {
        // 只初始化一个，与当前程序的生命周期一致
        final HandlerThread handlerThread = new HandlerThread(
                HANDLER_THREAD_NAME);
        handlerThread.start();
        taskHandler = new Handler(handlerThread.getLooper());
    }

    public static MessageManager getInstance() {
        // The check and the creation run under the class lock, so concurrent first calls share one
        // instance.
        synchronized (MessageManager.class) {
            if (messageManager == null) {
                messageManager = new MessageManager();
            }
        }
        return messageManager;
    }

    /**
     * 处理消息
     * 
     * @param topic
     * @param notifyBean
     * @param pg
     * @param context
     * @return int
     */
    public int getNotifyStr(final String topic, NotifyBean notifyBean,
                            final String pg, final Context context) throws JsonSyntaxException {
        if (processNotifyManager == null) {
            processNotifyManager = new ProcessNotifyManager(context);
        }
        // Both start calls only start threads that are missing or dead, so calling them for every
        // notification does not add threads.
        processNotifyManager.startProcessNotifyTask();
        processNotifyManager.startProcessMsgTask();
        try {
            if (notifyBean != null) {
                // The history marker becomes an indirect notification with HIS_MSG_ID, which makes
                // the notify thread pull for the topic even inside the throttle window.
                if (Constants.NPCS_PULL_HISTORY_MSG.equals(notifyBean
                        .getContext())) {
                    notifyBean.setType(Constants.MSG_TYPE_INDIRECT);
                    LogHelper.getHelper().d(Constants.NPCS_PULL_HISTORY_MSG);
                    notifyBean.setId(HIS_MSG_ID);
                } else {
                    String msg = notifyBean.getContext();
                    if (!TextUtils.isEmpty(msg)) {
                        // Otherwise the context holds JSON for MsgBean: its con field replaces the
                        // context and its id becomes the notification id. A parse failure lands in
                        // the catch and returns 602. An empty context is left as it is, and the id
                        // is not changed.
                        MsgBean bean = new Gson().fromJson(msg, MsgBean.class);
                        notifyBean.setContext(bean.getCon());
                        notifyBean.setId(bean.getId());
                    }
                }
                notifyBean.setPg(pg);
                notifyBean.setTopic(topic);
                notifyBean.setAppId(getAppIdFromTopic(topic));
                addNotifyBean2Queue(notifyBean);
                // 601 means the bean was queued; 602 means a null bean or an exception while
                // parsing or queueing.
                return 601;
            }

        } catch (Exception e) {
            return 602;
        }
        return 602;
    }

    /**
     * 存储Notify 到阻塞队列
     * 
     * @param notifyBean
     * @return void
     */
    private void addNotifyBean2Queue(final NotifyBean notifyBean) {

        // A new indirect notification removes every queued entry on the same topic, ignoring case
        // and of any type. Example: with a direct message and an indirect signal both queued on
        // "a/b", a new indirect on "A/B" removes both.
        if (notifyBean.getType() == Constants.MSG_TYPE_INDIRECT) {
            Iterator<NotifyBean> iter = notifyLinkedBlockingQueue.iterator();
            String topic = notifyBean.getTopic();
            NotifyBean next = null;
            while (iter.hasNext()) {
                next = iter.next();
                if (topic.equalsIgnoreCase(next.getTopic())) {
                    iter.remove();
                    LogHelper.getHelper().d("addNotifyBean2Queue--->>remove");
                }
            }
        }
        // offer fails only at capacity, which is Integer.MAX_VALUE for a queue built without one;
        // the blocking put then runs on the task thread, not on the caller's.
        if (!notifyLinkedBlockingQueue.offer(notifyBean)) {
            taskHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        notifyLinkedBlockingQueue.put(notifyBean);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }

    }

    private String getAppIdFromTopic(String topic) {
        String appId = null;
        // Keeps everything before the first slash: "app1/news" gives "app1". A null or empty
        // topic, or one without a slash, gives null.
        if (!TextUtils.isEmpty(topic) && topic.contains("/")) {
            try {
                appId = topic.substring(0, topic.indexOf("/"));
            } catch (Exception e) {
                appId = null;
            }

        }
        return appId;
    }
}
