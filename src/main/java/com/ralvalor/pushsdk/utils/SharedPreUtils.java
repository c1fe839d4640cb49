/*
 * Each group of values lives in its own private preferences file: INIT_DEVID, PUSH_CONFIG,
 * PUSH_STATE, PUSH_BIND_STATE, and one topic file per user. Every write uses commit, so it reaches
 * disk before the method returns and blocks the calling thread until then. A topic file works as a
 * set: each subscribed topic is a key whose value is true.
 */
package com.ralvalor.pushsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralvalor.pushsdk.npc.entry.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's saved state. Ids read back as "0" and states as Constants.PUSH_STATE_NOT when absent.
 */
public class SharedPreUtils {

    /** appId, userId, key and the connection id; release clears it. */
    public static final String INIT_DEVID = "INIT_DEVID";
    /** The web API address given to init. */
    public static final String PUSH_CONFIG = "NPSWEB_PARAM_2.0";
    /**
     * Holds the bind state apart from the on/off state. NotifyProvider sets it to PUSH_STATE_NOT
     * on unbind.
     */
    public static final String PUSH_BIND_STATE = "PUSH_BIND_STATE";
    /** The on/off state, kept apart since release keeps it. */
    private static final String PUSH_STATE = "PUSH_STATE";
    /**
     * Prefix of each user's topic file; user id "u1" gives the file "PUSH_TOPIC_u1".
     */
    private static final String TOPIC_PRE = "PUSH_TOPIC_";

    private static final String KEY_APPID = "appId";
    private static final String KEY_USERID = "userId";
    private static final String KEY_KEY = "key";
    private static final String KEY_CONNID = "connId";
    private static final String KEY_STATE = "state";
    /**
     * Also the user id read before init saves one, so getTopicPreName then gives "PUSH_TOPIC_0".
     */
    private static final String NO_ID = "0";

    /**
     * These names serve both as keys in the PUSH_CONFIG file and as the manifest meta-data names
     * that ConfigurationUtils falls back to.
     */
    public static final String WEB_API_IP = "NPSWebApiServiceIp";
    public static final String WEB_API_PORT = "NPSWebApiServicePort";

    private static SharedPreferences get(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Clears every key in the named file. Clearing INIT_DEVID, for example, drops appId, userId,
     * key and connId together.
     */
    public static void clearSharedPre(Context context, String name) {
        get(context, name).edit().clear().commit();
    }

    /**
     * Both values go in one commit, so this call never leaves one saved without the other.
     */
    public static void savePushConfig(Context context, String ip, String port) {
        get(context, PUSH_CONFIG).edit().putString(WEB_API_IP, ip).putString(WEB_API_PORT, port).commit();
    }

    /**
     * The web API address that init saved under that key, or null.
     */
    public static String getPushConfig(Context context, String key) {
        // Returns null rather than NO_ID, which lets ConfigurationUtils fall back to the manifest.
        return get(context, PUSH_CONFIG).getString(key, null);
    }

    /**
     * Leaves connId untouched; saveConnid writes that value on its own.
     */
    public static void savePushClientId(Context context, String appId, String userId, String key) {
        get(context, INIT_DEVID).edit().putString(KEY_APPID, appId).putString(KEY_USERID, userId)
                .putString(KEY_KEY, key).commit();
    }

    public static void saveConnid(Context context, String connId) {
        get(context, INIT_DEVID).edit().putString(KEY_CONNID, connId).commit();
    }

    public static String getAppid(Context context) {
        return get(context, INIT_DEVID).getString(KEY_APPID, NO_ID);
    }

    public static String getUserid(Context context) {
        return get(context, INIT_DEVID).getString(KEY_USERID, NO_ID);
    }

    public static String getConnid(Context context) {
        return get(context, INIT_DEVID).getString(KEY_CONNID, NO_ID);
    }

    public static void savePushState(Context context, int state) {
        get(context, PUSH_STATE).edit().putInt(KEY_STATE, state).commit();
    }

    public static int getPushState(Context context) {
        // The key "state" also appears in the bind file, but the two live in different files, so
        // they do not clash.
        return get(context, PUSH_STATE).getInt(KEY_STATE, Constants.PUSH_STATE_NOT);
    }

    public static void savePushBindState(Context context, int state) {
        get(context, PUSH_BIND_STATE).edit().putInt(KEY_STATE, state).commit();
    }

    public static int getPushBindState(Context context) {
        return get(context, PUSH_BIND_STATE).getInt(KEY_STATE, Constants.PUSH_STATE_NOT);
    }

    /**
     * The topic file of a user; without a userId, of the user that init saved.
     */
    public static String getTopicPreName(Context context, String userId) {
        // TextUtils.isEmpty treats null and "" alike, so both fall back to the saved user.
        return TOPIC_PRE + (TextUtils.isEmpty(userId) ? getUserid(context) : userId);
    }

    /**
     * A topic listed twice just sets the same key twice. A null list throws NullPointerException
     * before anything is committed.
     */
    public static void saveTopics(Context context, List<String> topics, String userId) {
        SharedPreferences.Editor editor = get(context, getTopicPreName(context, userId)).edit();
        for (String topic : topics) {
            editor.putBoolean(topic, true);
        }
        editor.commit();
    }

    /**
     * Removing a topic that is not saved changes nothing.
     */
    public static void deleteTopics(Context context, List<String> topics, String userId) {
        SharedPreferences.Editor editor = get(context, getTopicPreName(context, userId)).edit();
        for (String topic : topics) {
            editor.remove(topic);
        }
        editor.commit();
    }

    public static List<String> getPushTopics(Context context) {
        // Reads only the saved user's file. The keys come back in no set order, not in the order
        // they were subscribed.
        return new ArrayList<>(get(context, getTopicPreName(context, null)).getAll().keySet());
    }
}
