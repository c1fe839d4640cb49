/*
 * Builds the server URLs and request payloads for the push service and turns a payload into an
 * OkHttp request. URLs are assembled from a host and port read through ConfigurationUtils and
 * cached in two static fields until clearCache() resets them. A caller picks a URL with
 * getRequestIpAndPortUrl, builds a payload with one of the getRequest...Bean factories, and hands
 * both to HttpHelper, whose request() calls getRequest. getRequest chooses the HTTP method from
 * the payload's runtime type. Connection-info, bind and unbind payloads go as a JSON POST. Message
 * fetches go as a GET with a query string. Message deletes go as a DELETE with a JSON body.
 */
package com.ralvalor.pushsdk.http;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ralvalor.pushsdk.http.bean.NotifyBean;
import com.ralvalor.pushsdk.http.bean.RequestBean;
import com.ralvalor.pushsdk.http.bean.RequestBindBean;
import com.ralvalor.pushsdk.http.bean.RequestDelMsgBean;
import com.ralvalor.pushsdk.http.bean.RequestMosBean;
import com.ralvalor.pushsdk.http.bean.RequestMsgBean;
import com.ralvalor.pushsdk.http.bean.RequestUnbindBean;
import com.ralvalor.pushsdk.utils.ConfigurationUtils;
import com.ralvalor.pushsdk.utils.LogHelper;
import com.ralvalor.pushsdk.utils.SharedPreUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpManager {
    // 根据服务平台的IP和port
    /**
     * 第一部地址
     */
    private static final String URLPARAM_GETMOSQUITTOSERVLET = "/webrelay/api";
    private static final String URLPARAM_HEAD = "http://";
    private static final String URLPARAM_GETMOSCONNID = "/xpush/connections/coninfo";
    /**
     * 绑定npc地址
     */
    private static final String URLPARAM_BINDNPC = "/xpush/connections/binding/enforcement";

    /**
     * 获取消息地址
     */
    private static final String URLPARAM_GETMSG = "/xpush/msg";

    //获取消息已读
    private static final String URLPARAM_DELMSG = "/xpush/msg";
    /**
     * 解绑定地址
     */
    private static final String URLPARAM_UNBINDNPC = "/xpush/connections/unbinding";

    /**
     * Device type sent in the bind, fetch and delete payloads.
     */
    private static final String GET_MESSAGE_TYPE = "ad";
    /**
     * A stored connection id equal to this value makes getRequestBindBean return null instead of a
     * payload.
     */
    private static final String BIND_FAIL = "0";

    // 第一步获取moc连接url类型
    public final static String GETMOSCONNID = "GETMOSCONNID";
    public final static String GETMSG = "GETMSG";

    //删除消息
    public final static String DELMSG = "DELMSG";

    //绑定npc地址类型
    public final static String BINDNPC = "BINDNPC";
    //解绑协议类型
    public final static String UNBINDNPC = "UNBINDNPC";
    //一次调取最大值
    private static final String GET_MESSAGE_SIZE = "50";

    /**
     * Cached host and port shared by every URL builder. They are filled lazily on first use and
     * cleared by clearCache().
     */
    private static String servIPString;
    private static String servPortString;

    // key_switch当前版本是指号
    private static final String KEY_SWITCH = "1";


    private static final String DEV_TYPE = "ad";

    private static String getRequestMosquittoRequestUrl(Context context) {

        // These locals shadow the static fields but hold the same cached values, because the
        // getters fill the fields first.
        String servIPString = getRequestIp(context);
        String servPortString = getRequestPort(context);

        StringBuilder getAccountUrl = new StringBuilder();
        getAccountUrl.append(URLPARAM_HEAD);
        getAccountUrl.append(servIPString);
        getAccountUrl.append(":");
        getAccountUrl.append(servPortString);
        getAccountUrl.append(URLPARAM_GETMOSQUITTOSERVLET);
        getAccountUrl.append(URLPARAM_GETMOSCONNID);

        return getAccountUrl.toString();
    }

    /**
     * 获取web服务 IP
     *
     * @return
     */
    private static String getRequestIp(Context context) {
        // The configuration is read only while the cached value is null or empty; after that the
        // stored value is reused until clearCache().
        if (TextUtils.isEmpty(servIPString)) {
            LogHelper.getHelper().d("Need get web by serIP is null ");
            servIPString = ConfigurationUtils.getIpPortType(context, SharedPreUtils.WEB_API_IP);
        }
        return servIPString;
    }

    /**
     * 获取web服务 Port
     *
     * @return
     */
    private static String getRequestPort(Context context) {
        // Same lazy caching as the IP. Host and port are cached separately, so clearing or failing
        // one does not refetch the other.
        if (TextUtils.isEmpty(servPortString)) {
            LogHelper.getHelper().d("Need get web by serPort is null ");
            servPortString = ConfigurationUtils.getIpPortType(context, SharedPreUtils.WEB_API_PORT);
        }
        return servPortString;
    }


    /**
     * NPCbind url
     *
     * @return
     */
    private static String getRequestBindRequestUrl(Context context) {

        String servIPString = getRequestIp(context);
        String servPortString = getRequestPort(context);

        StringBuilder getAccountUrl = new StringBuilder();
        getAccountUrl.append(URLPARAM_HEAD);
        getAccountUrl.append(servIPString);
        getAccountUrl.append(":");
        getAccountUrl.append(servPortString);
        getAccountUrl.append(URLPARAM_GETMOSQUITTOSERVLET);
        getAccountUrl.append(URLPARAM_BINDNPC);

        return getAccountUrl.toString();
    }

    //解绑
    private static String getRequestUnbindRequestUrl(Context context) {

        String servIPString = getRequestIp(context);
        String servPortString = getRequestPort(context);

        StringBuilder getAccountUrl = new StringBuilder();
        getAccountUrl.append(URLPARAM_HEAD);
        getAccountUrl.append(servIPString);
        getAccountUrl.append(":");
        getAccountUrl.append(servPortString);
        getAccountUrl.append(URLPARAM_GETMOSQUITTOSERVLET);
        getAccountUrl.append(URLPARAM_UNBINDNPC);

        return getAccountUrl.toString();
    }

    //获取msg

    private static String getRequestMsgUrl(Context context) {

        String servIPString = getRequestIp(context);
        String servPortString = getRequestPort(context);

        StringBuilder getAccountUrl = new StringBuilder();
        getAccountUrl.append(URLPARAM_HEAD);
        getAccountUrl.append(servIPString);
        getAccountUrl.append(":");
        getAccountUrl.append(servPortString);
        getAccountUrl.append(URLPARAM_GETMOSQUITTOSERVLET);
        // This is the same path as the delete URL. getRequest tells a fetch from a delete by
        // payload type: GET for RequestMsgBean, DELETE for RequestDelMsgBean.
        getAccountUrl.append(URLPARAM_GETMSG);

        return getAccountUrl.toString();
    }

    //删除消息

    private static String getRequestDelMsgUrl(Context context) {
        String servIPString = getRequestIp(context);
        String servPortString = getRequestPort(context);
        StringBuilder getAccountUrl = new StringBuilder();
        getAccountUrl.append(URLPARAM_HEAD);
        getAccountUrl.append(servIPString);
        getAccountUrl.append(":");
        getAccountUrl.append(servPortString);
        getAccountUrl.append(URLPARAM_GETMOSQUITTOSERVLET);
        getAccountUrl.append(URLPARAM_DELMSG);
        return getAccountUrl.toString();
    }


    /**
     * 获取地址
     *
     * @return
     */
    public static String getRequestIpAndPortUrl(Context context, String type) {
        String getUrl = null;
        // The type is matched case-insensitively against the public constants. An unmatched or
        // null type falls through, and the method returns null.
        if (GETMOSCONNID.equalsIgnoreCase(type)) {
            getUrl = getRequestMosquittoRequestUrl(context);
        } else if (GETMSG.equalsIgnoreCase(type)) {
            getUrl = getRequestMsgUrl(context);

        } else if (DELMSG.equalsIgnoreCase(type)) {
            getUrl = getRequestDelMsgUrl(context);

        } else if (BINDNPC.equalsIgnoreCase(type)) {
            getUrl = getRequestBindRequestUrl(context);
        } else if (UNBINDNPC.equalsIgnoreCase(type)) {
            getUrl = getRequestUnbindRequestUrl(context);
        }
        return getUrl;

    }

    public static RequestBean getRequestMosBean(String appId) {
        RequestMosBean requestBean = new RequestMosBean();
        requestBean.setAppId(appId); // applicationCode
        // The fixed switch value and device type go into the payload's ext field.
        requestBean.setExt(KEY_SWITCH, DEV_TYPE);
        return requestBean;
    }

    public static RequestBean getRequestBindBean(Context context) {
        // The app, user and connection ids all come from shared preferences, so a connection id
        // must have been stored earlier for binding to proceed.
        String appId = SharedPreUtils.getAppid(context);
        String userId = SharedPreUtils.getUserid(context);
        String connId = SharedPreUtils.getConnid(context);
        LogHelper.getHelper().i("bind ::" + connId);
        // No bind payload is produced when the stored connection id equals BIND_FAIL; callers must
        // handle the null.
        if (BIND_FAIL.equalsIgnoreCase(connId)) {
            return null;
        }
        RequestBindBean requestBindBean = new RequestBindBean();

        requestBindBean.setAppId(appId);
        requestBindBean.setConnId(connId);
        requestBindBean.setUserId(userId);
        requestBindBean.setDevType(GET_MESSAGE_TYPE);
        return requestBindBean;
    }

    /**
     * Returns null when no notification is given. The startId field is not set here, so the built
     * query leaves out startId unless it is set afterwards.
     */
    public static RequestMsgBean getRequestGetMsgBean(NotifyBean bean) {

        RequestMsgBean requestMsgBean = new RequestMsgBean();
        if (bean != null) {
            requestMsgBean.setAppId(bean.getAppId());
            requestMsgBean.setTopic(bean.getTopic());
            requestMsgBean.setQuantity(GET_MESSAGE_SIZE);
            requestMsgBean.setDevType(GET_MESSAGE_TYPE);
        } else {
            return null;
        }

        return requestMsgBean;
    }


    /**
     * Unlike the fetch payload, this sets startId, which presumably lets the server tell which
     * messages to remove; the page size and device type are the same as for fetching.
     */
    public static RequestDelMsgBean getRequestDelMsgBean(String topic, String startId, String appId) {
        RequestDelMsgBean requestBean = new RequestDelMsgBean();
        requestBean.setAppId(appId); // applicationCode
        requestBean.setTopic(topic);
        requestBean.setQuantity(GET_MESSAGE_SIZE);
        requestBean.setDevType(GET_MESSAGE_TYPE);
        requestBean.setStartId(startId);
        return requestBean;
    }


    public static Request getRequest(RequestBean requestBean, String url) {

        Gson gson = new Gson();
        // The payload is serialised for every type; the GET branch does not use this body and only
        // logs the JSON.
        String json = gson.toJson(requestBean);

        MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(jsonMediaType, json);

        Request request = null;
        // POST branches differ only in their log text; each sends the JSON body to the given URL.
        if (requestBean instanceof RequestMosBean) {
            LogHelper.getHelper().d("获取mos和connid::" + json);
            request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

        } else if (requestBean instanceof RequestBindBean) {
            LogHelper.getHelper().d("绑定推送::clientId" + json);

            request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
        } else if (requestBean instanceof RequestUnbindBean) {
            LogHelper.getHelper().d("解绑推送::" + json);

            request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
        } else if (requestBean instanceof RequestMsgBean) {
            LogHelper.getHelper().d("获取间推消息::" + json);

            // Example result:
            // url?appId=A&topic=T&devType=ad&quantity=50&ext=%7B%22version%22%3A1%7D. A
            // "&startId=" pair is inserted before devType only when a start id is present.
            StringBuilder getAccountUrl = new StringBuilder();
            getAccountUrl.append(url);
            getAccountUrl.append("?");
            getAccountUrl.append("appId=");
            getAccountUrl.append(((RequestMsgBean) requestBean).getAppId());
            getAccountUrl.append("&topic=");
            getAccountUrl.append(((RequestMsgBean) requestBean).getTopic());
            if (!TextUtils.isEmpty(((RequestMsgBean) requestBean).getStartId())) {
                getAccountUrl.append("&startId=");
                getAccountUrl.append(((RequestMsgBean) requestBean).getStartId());
            }
            getAccountUrl.append("&devType=");
            getAccountUrl.append(((RequestMsgBean) requestBean).getDevType());
            getAccountUrl.append("&quantity=");
            getAccountUrl.append(((RequestMsgBean) requestBean).getQuantity());
            try {
                // Only the ext value is URL-encoded; the other parameters are appended as they
                // are.
                getAccountUrl.append("&ext=").append(URLEncoder.encode("{\"version\":1}", "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported; ext is then left out
            }

            // With no method set, the builder defaults to GET.
            request = new Request.Builder()
                    .url(getAccountUrl.toString())
                    .build();
        } else if (requestBean instanceof RequestDelMsgBean) {

            // The delete request carries the JSON body rather than query parameters.
            request = new Request.Builder()
                    .url(url)
                    .delete(body)
                    .build();
        }
        // A payload of any other type matches no branch, and null is returned.
        return request;
    }

    /**
     * Forces the next URL build to read the host and port from configuration again.
     */
    public static void clearCache() {
        servIPString = null;
        servPortString = null;
    }
}
