/*
 * Shared constants for the push SDK: provider URI parts and binder call names, service and
 * broadcast actions, topic defaults, message type codes, push state values and the keys for
 * notification fields.
 */
package com.ralvalor.pushsdk.npc.entry;

public class Constants {
    public static final String PUSH_PROVIDER_HEAD = "content://";
    public static final String PUSHNOTIFY_PROVIDER_END = ".provider.NotifyProvider";
    public static final String PUSHWORK_PROVIDER_END = ".provider.PushFuncProvider";
    public static final String PUSHSERVICE_ACTION = "com.ralvalor.PushService";
    public static final String NPCS_NAME = "MqttService";

    /**
     * MessageManager and ProcessNotifyManager compare a notification's context with this value to
     * spot a request to pull the messages stored for its topic.
     */
    public static final String NPCS_PULL_HISTORY_MSG = "PULL_HISTORY_MSG";
    public static final String DEFAULT_TOPIC_PREFIX = "@SYS/notice/";
    public static final String NOT_ENCRYPT = "-1";
    public static final int TOPIC_QOS = 0;

    /**
     * Message type codes. Pulled messages get -1 in ProcessNotifyManager, which matches none of
     * these codes.
     */
    public static final int MSG_TYPE_DIRECT_CACHE = 1;
    /**
     * The notify thread delivers types 1, 4, 5 and 6 itself and treats type 2 as a signal to pull
     * from the server; after delivery, a type 1 message is also deleted on the server by its id.
     */
    public static final int MSG_TYPE_INDIRECT = 2;
    public static final int MSG_TYPE_DIRECT = 4;
    public static final int MSG_TYPE_GROUP = 5;
    public static final int MSG_TYPE_BROADCAST = 6;


    public static final String PUSH_UNREGISTER = "UNREGISTER_PUSH";

    /**
     * Push and bind state values: 0 is open or bound, -1 is not.
     */
    public static final int PUSH_STATE_OK = 0;
    public static final int PUSH_STATE_NOT = -1;


    public static final String PUSHNOTIFY_PROVIDER_METHOD = "GetPushNotifyBinder";
    public static final String PUSHNOTIFY_PROVIDER_KEY = "pushNotifyBinder";


    public static final String PUSHWORK_PROVIDER_METHOD = "GetPushWorkBinder";
    public static final String PUSHWORK_PROVIDER_KEY = "pushWorkBinder";

    public static final String DEFAULT_GROUP_SUFFIX = "/broadcast";

    public static final String NOTIFY_ACTION="com.ralvalor.apushsdk";
    public static final String PUSH_STATE_ACTION = "com.ralvalor.npcs.PUSHSTATE";

    public static final String PUSH_NOTIFY_KEY = "c";
    public static final String PUSH_TOPIC_KEY = "topic";
    public static final String PUSH_NOTIFY_ID = "msgid";
    public static final String PUSH_CODE = "pushcode";

}
