/*
 * Turns queued push notifications into broadcasts to the app. One static notify thread takes
 * entries from MessageManager's queue. Entries that carry a message go to a delivery queue, while
 * indirect entries schedule an HTTP pull on the HTTP handler thread, throttled per topic through
 * lastGetMsgTimeMillis. Pulled pages are gathered and confirmed with a delete request before they
 * are queued for delivery. Drain tasks on a three-thread pool empty the delivery queue and send
 * each message as a broadcast, using the handlers that startProcessMsgTask builds.
 */
package com.ralvalor.pushsdk.npc.manager;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.ralvalor.pushsdk.http.HttpManager;
import com.ralvalor.pushsdk.http.bean.DelMsgResult;
import com.ralvalor.pushsdk.http.bean.MsgBean;
import com.ralvalor.pushsdk.http.bean.NotifyBean;
import com.ralvalor.pushsdk.http.bean.RequestDelMsgBean;
import com.ralvalor.pushsdk.http.bean.RequestMsgBean;
import com.ralvalor.pushsdk.http.bean.RequestMsgResult;
import com.ralvalor.pushsdk.manager.BroadcastManager;
import com.ralvalor.pushsdk.npc.entry.Constants;
import com.ralvalor.pushsdk.utils.LogHelper;
import com.ralvalor.pushsdk.utils.Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ProcessNotifyManager {

    //这里控制拉取消息请求频率
    private static final int WAIT_NOTIFY_TIMEOUT = 100;
    //是否停止Notify处理线程
    private volatile boolean isStopProcessNotifyTask = false;
    //是否有消息没有处理
    private static boolean hasUnhandledNotify = false;
    //各topic上次拉取消息的时间
    public static final Map<String, Long> lastGetMsgTimeMillis = Collections.synchronizedMap(new HashMap<String, Long>());
    //处理消息的线程名
    private static final String MESSAGE_HANDLE_THREAD = "message_handle_thread";
    //HTTP任务处理线程名
    private static final String HTTP_TASK_HANDLE_THREAD = "http_task_handle_thread";
    //拉去消息数量
    private static final int GET_MESSAGE_SIZE_INT = 50;

    /**
     * Type given to pulled messages. It matches no MSG_TYPE code, and pulled messages skip the
     * notify thread and go straight to the delivery queue.
     */
    private static final int DEFAULT_TYPE = -1;

    /**
     * Indirect notifications whose pull the throttle deferred, by topic; the notify thread alone
     * uses it.
     */
    private final Map<String, NotifyBean> deferredNotifys = new HashMap<>();

    /**
     * Static delivery queue, filled by addNotifyBean2Queue and drained by HandleMsgRunnable; it is
     * built without a capacity, so its bound is Integer.MAX_VALUE.
     */
    private static final LinkedBlockingQueue<NotifyBean> messageLinkedBlockingQueue = new LinkedBlockingQueue<NotifyBean>();
    /**
     * 消息处理主控线程
     */
    private HandlerThread messageHandlerThread;
    /**
     * HTTP任务处理线程
     */
    private HandlerThread httpTaskHandlerThread;
    private Handler messageHandler;
    private Handler httpTaskHandler;


    /**
     * Runs HandleMsgRunnable. Each delivery request submits another drain task, and up to three
     * can run at once, so broadcasts sent from different tasks can interleave.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(3);
    private final PushRequestManager pushRequestManager;
    private final Context mContext;
    /**
     * Static, so one notify thread serves the process even when several managers are built; that
     * thread reads the stop flag of the instance that started it.
     */
    private static Thread processNotifyThread;

    public ProcessNotifyManager(Context context) {
        mContext = context;
        pushRequestManager = PushRequestManager.getInstance();
    }


    public void stopProcessNotifyTask() {
        // The loop checks this flag only after it has handled an entry, so a thread blocked in
        // take stays blocked until another entry arrives.
        isStopProcessNotifyTask = true;
    }


    /**
     * 启动Notify处理线程
     *
     * @return void
     */
    public void startProcessNotifyTask() {


        // A thread that has ended cannot be started again, so a new one replaces it.
        if (processNotifyThread == null || !processNotifyThread.isAlive()) {
            // Cleared before a new thread starts, so that a stop request from an earlier run does
            // not end it at once.
            isStopProcessNotifyTask = false;
            processNotifyThread = new Thread(new ProcessNotifyRunnable());
            processNotifyThread.setName("ProcessNotifyThread");
            startProcessNotifyThread();
        }
    }

    /**
     * 启动消息
     *
     * @return void
     */
    public void startProcessMsgTask() {
        // Each HandlerThread is replaced only if it is missing or dead, but both Handlers are
        // rebuilt on every call; they stay bound to the same loopers, so posts already queued
        // still run.
        if (messageHandlerThread == null || !messageHandlerThread.isAlive()) {
            messageHandlerThread = new HandlerThread(MESSAGE_HANDLE_THREAD);
            messageHandlerThread.start();
        }
        if (httpTaskHandlerThread == null || !httpTaskHandlerThread.isAlive()) {
            httpTaskHandlerThread = new HandlerThread(HTTP_TASK_HANDLE_THREAD);
            httpTaskHandlerThread.start();
        }
        messageHandler = new Handler(messageHandlerThread.getLooper());
        httpTaskHandler = new Handler(httpTaskHandlerThread.getLooper());
    }


    /**
     * 阻塞队列线程处理阻塞队列
     */
    public class ProcessNotifyRunnable implements Runnable {
        @Override
        public void run() {
            // A null read (poll timeout or interrupt) makes the pulls the throttle deferred, their
            // windows having passed, and clears the pending-pull flag.
            do {
                NotifyBean notifyBean = getNotifyBeanFromMsgQueue();
                if (notifyBean == null) {
                    // The values are copied because handleSignalNotify removes each topic from
                    // deferredNotifys during the loop.
                    for (NotifyBean deferred : new ArrayList<>(deferredNotifys.values())) {
                        handleSignalNotify(deferred);
                    }
                    hasUnhandledNotify = false;
                    continue;
                } else if (notifyBean.getType() == Constants.MSG_TYPE_DIRECT_CACHE
                        || notifyBean.getType() == Constants.MSG_TYPE_DIRECT
                        || notifyBean.getType() == Constants.MSG_TYPE_BROADCAST
                        || notifyBean.getType() == Constants.MSG_TYPE_GROUP) {
                    // Direct, cached, group and broadcast notifications carry their message and go
                    // straight to delivery.
                    handleMessageNotify(notifyBean);
                    LogHelper.getHelper().i("PMCS::1" + " T::" + System.currentTimeMillis());
                    if (notifyBean.getType() == Constants.MSG_TYPE_DIRECT_CACHE) {
                        RequestDelMsgBean delMsgBean = HttpManager.getRequestDelMsgBean(notifyBean.getTopic(), notifyBean.getId() + "", notifyBean.getAppId());
                        if (delMsgBean != null) {
                            pushRequestManager.delMsg(mContext, delMsgBean);
                        }
                    }
                    // A message on a topic whose window has passed, while some pull is pending,
                    // starts a pull for that topic now instead of waiting for an idle poll.
                    if (hasUnhandledNotify && isAllowGetMsgByTime(notifyBean.getTopic())) {
                        handleSignalNotify(notifyBean);
                    }

                } else if (notifyBean.getType() == Constants.MSG_TYPE_INDIRECT) {
                    if (Constants.NPCS_PULL_HISTORY_MSG.equals(notifyBean.getContext())) {
                        // The history marker pulls without any throttle check.
                        handleSignalNotify(notifyBean);
                    }
                    // Pulls are limited to one per topic every WAIT_NOTIFY_TIMEOUT ms. A denied
                    // pull sets the pending flag so it can be retried later, and is kept for
                    // that unless the history marker has just pulled.
                    if (isAllowGetMsgByTime(notifyBean.getTopic())) {
                        handleSignalNotify(notifyBean);
                    } else {
                        if (!Constants.NPCS_PULL_HISTORY_MSG.equals(notifyBean.getContext())) {
                            // Keyed by topic, so a later denied notification on the same topic
                            // replaces the earlier one.
                            deferredNotifys.put(notifyBean.getTopic(), notifyBean);
                        }
                        hasUnhandledNotify = true;
                    }
                }
            } while (!isStopProcessNotifyTask);
        }

        /**
         * Blocks with no limit when nothing is pending, and waits at most getBlockTimeout ms while
         * a pull is pending. An interrupt is caught and yields null, as a timeout does.
         */
        private NotifyBean getNotifyBeanFromMsgQueue() {
            NotifyBean notifyBean = null;
            try {
                if (hasUnhandledNotify) {
                    notifyBean = MessageManager.notifyLinkedBlockingQueue.poll(getBlockTimeout(), TimeUnit.MILLISECONDS);
                } else {
                    notifyBean = MessageManager.notifyLinkedBlockingQueue.take();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return notifyBean;
        }

        private int getBlockTimeout() {

            return WAIT_NOTIFY_TIMEOUT;
        }
    }


    /**
     * 处理消息
     */
    private class HandleMsgRunnable implements Runnable {
        @Override
        public void run() {
            NotifyBean bean;
            // poll returns null once the queue is empty, so each drain task ends instead of
            // waiting.
            while ((bean = messageLinkedBlockingQueue.poll()) != null) {
                BroadcastManager.getInstance().sendPushMsgIntent(mContext, bean.getContext(), bean.getTopic(), bean.getPg(), bean.getId());
                LogHelper.getHelper().i("Msg Broadcast to APP");
                LogHelper.getHelper().d("广播将消息传递给上层APP");
            }
        }
    }


    /**
     * 判断是否拉去消息
     *
     * @param topic
     * @return
     */
    private boolean isAllowGetMsgByTime(String topic) {
        long currentTime = System.currentTimeMillis();
        synchronized (lastGetMsgTimeMillis) {
            // Example: with the last pull at 1000 ms, 1099 gives a gap of 99 and is denied, while
            // 1100 is allowed. A topic with no recorded time is denied too, so its first indirect
            // notification waits in deferredNotifys until a poll comes back empty.
            if (lastGetMsgTimeMillis.containsKey(topic)) {
                Long lastGetMsgTime = lastGetMsgTimeMillis.get(topic);
                if (lastGetMsgTime != null) {
                    return currentTime - lastGetMsgTime >= WAIT_NOTIFY_TIMEOUT;
                }
            }
        }
        return false;
    }

    /**
     * 拉去消息
     *
     * @param notifyBean
     */
    private void handleSignalNotify(final NotifyBean notifyBean) {
        if (notifyBean != null) {
            synchronized (lastGetMsgTimeMillis) {
                // The stamp is written before the pull is posted, so that the throttle counts from
                // the moment the pull was scheduled.
                lastGetMsgTimeMillis.put(notifyBean.getTopic(), System.currentTimeMillis());
            }
        }
        // All pulls run on the single HTTP thread, so pulls for every topic run one after another
        // in posting order.
        httpTaskHandler.post(new Runnable() {

            @Override
            public void run() {
                pullMsgFromServ(notifyBean);
            }
        });
        // Removing the topic and then recomputing the flag keeps hasUnhandledNotify true exactly
        // while other topics still have a deferred pull.
        deferredNotifys.remove(notifyBean.getTopic());
        hasUnhandledNotify = !deferredNotifys.isEmpty();
    }

    /**
     * 拉去消息
     *
     * @param notifyBean
     */
    private void pullMsgFromServ(NotifyBean notifyBean) {
        RequestMsgBean requestMsgBean = HttpManager.getRequestGetMsgBean(notifyBean);
        if (requestMsgBean != null) {
            boolean hasMsg = true;
            Result<RequestMsgResult> msgResult = null;
            // Stays 0 until a page has more than one entry; from then on it holds that page's last
            // id and becomes the start id of the next request.
            long lastId = 0;
            List<NotifyBean> notifyBeans = new ArrayList<>();
            List<NotifyBean> notifys ;
            int pullMsgNum = 0;
            while (hasMsg) {
                // A failed request counts as an empty page and ends the pull.
                pullMsgNum = 0;
                LogHelper.getHelper().d("pullMsgFromServ--->>begain " + " " + System.currentTimeMillis());
                msgResult = pushRequestManager.getMsg(mContext, requestMsgBean);
                if (msgResult != null && !msgResult.isError()) {
                    notifys = convertMsgResult2NotifyBean(msgResult, notifyBean.getTopic(), notifyBean.getPg());
                    notifyBeans.addAll(notifys);
                    pullMsgNum = notifys.size();
                    if (notifys.size() > 1) {
                        NotifyBean bean = notifys.get(notifys.size() - 1);
                        if (bean != null) {
                            lastId = bean.getId();
                        }
                    }
                    LogHelper.getHelper().d("pullMsgFromServ--->>end " + "  size::" + notifys.size());
                    LogHelper.getHelper().d("pullMsgFromServ--->>end " + "  " + System.currentTimeMillis());
                } else if (msgResult != null && msgResult.isError()) {
                    LogHelper.getHelper().e("Error message:" + msgResult.getMessage() + "Error code:" + msgResult.getResultCode());
                }
                // Example: a page of 50 keeps the loop going, with the start id moved to that
                // page's last id; a page of 12, or a failed request, ends the loop.
                if (pullMsgNum < GET_MESSAGE_SIZE_INT) {
                    LogHelper.getHelper().i("PullMsgFromServ Mqtt Msg End");
                    // Stamping the current time minus WAIT_NOTIFY_TIMEOUT makes the gap already
                    // 100 ms, so isAllowGetMsgByTime allows the next pull on this topic at once.
                    lastGetMsgTimeMillis.put(notifyBean.getTopic(), System.currentTimeMillis() - WAIT_NOTIFY_TIMEOUT);
                    hasMsg = false;
                }
                requestMsgBean.setStartId(lastId + "");
            }
            if (notifyBeans.size() > 0) {
                // One delete request carries the first collected id. The messages are queued for
                // delivery only when the server's result value is above 0; otherwise the final
                // clear discards them without delivery.
                long firstId = notifyBeans.get(0).getId();
                RequestDelMsgBean delMsgBean = HttpManager.getRequestDelMsgBean(notifyBean.getTopic(), firstId + "", notifyBean.getAppId());
                if (delMsgBean != null) {
                    Result<DelMsgResult> result = pushRequestManager.delMsg(mContext, delMsgBean);
                    if (result != null && !result.isError()) {
                        if (result.getData().getValue() > 0) {
                            handleMessageNotify(notifyBeans);
                            LogHelper.getHelper().i("PMCS::" + notifyBeans.size() + " T::" + System.currentTimeMillis());
                            notifyBeans.clear();
                        }
                    } else if (result != null && result.isError()) {
                        LogHelper.getHelper().e("delMsgBean message: fail::" + result.getMessage());
                    }
                }
            }
            notifyBeans.clear();
        }

    }


    /**
     * 其他的Message通知
     *
     * @param notifyBean
     */
    private void handleMessageNotify(final NotifyBean notifyBean) {
        // Queues the single entry and submits a drain task for it; the list form below queues
        // every entry first and then submits one task.
        addNotifyBean2Queue(notifyBean);
        startHandleMsgThread();
    }

    /**
     * 其他的Message通知
     *
     * @param notifyBeans
     */
    private void handleMessageNotify(final List<NotifyBean> notifyBeans) {
        for (NotifyBean bean : notifyBeans) {
            addNotifyBean2Queue(bean);
        }
        startHandleMsgThread();
    }


    /**
     * A missing data object or array yields an empty list, which pullMsgFromServ treats as the
     * last page. Each message's content, id and exp are copied, and the caller's topic and package
     * are set on it.
     */
    private List<NotifyBean> convertMsgResult2NotifyBean(Result<RequestMsgResult> msgResult, String topic, String pg) {
        List<NotifyBean> notifyBeans = new ArrayList<>();
        if (msgResult.getData() != null) {
            MsgBean[] beans = msgResult.getData().getData();
            if (beans != null) {
                for (int i = 0; i < beans.length; i++) {
                    NotifyBean notifyBean = new NotifyBean();
                    MsgBean bean = beans[i];
                    notifyBean.setContext(bean.getCon());
                    notifyBean.setId(bean.getId());
                    notifyBean.setExp(bean.getExp());
                    notifyBean.setType(DEFAULT_TYPE);
                    notifyBean.setTopic(topic);
                    notifyBean.setPg(pg);
                    notifyBeans.add(notifyBean);
                }
            }
        }
        return notifyBeans;
    }

    /**
     * 放入消息
     *
     * @param notifyBean
     */
    private void addNotifyBean2Queue(final NotifyBean notifyBean) {

        // offer fails only when the queue is full. The fallback then does a blocking put on the
        // message thread and submits a drain task itself.
        if (!messageLinkedBlockingQueue.offer(notifyBean)) {
            messageHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        messageLinkedBlockingQueue.put(notifyBean);
                        startHandleMsgThread();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }

    }

    private void startHandleMsgThread() {
        if (executorService != null) {
            executorService.execute(new HandleMsgRunnable());
        }
    }

    private void startProcessNotifyThread() {
        try {
            processNotifyThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
