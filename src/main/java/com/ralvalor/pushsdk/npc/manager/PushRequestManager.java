/*
 * Each public call pairs an HttpManager address with a result class and passes both to request.
 * request turns a missing answer, an ErrorBean or a thrown ServiceException into an error Result.
 * Otherwise Gson reads the answer's data into that class. Every call blocks the calling thread
 * until HelpHelper's request returns.
 */
package com.ralvalor.pushsdk.npc.manager;

import android.content.Context;

import com.google.gson.Gson;
import com.ralvalor.pushsdk.http.HttpHelper;
import com.ralvalor.pushsdk.http.HttpManager;
import com.ralvalor.pushsdk.http.bean.BindSerResult;
import com.ralvalor.pushsdk.http.bean.DelMsgResult;
import com.ralvalor.pushsdk.http.bean.ErrorBean;
import com.ralvalor.pushsdk.http.bean.Mosquito;
import com.ralvalor.pushsdk.http.bean.RequestBean;
import com.ralvalor.pushsdk.http.bean.RequestMsgResult;
import com.ralvalor.pushsdk.http.bean.ResponseBean;
import com.ralvalor.pushsdk.http.bean.ServiceException;
import com.ralvalor.pushsdk.utils.LogHelper;
import com.ralvalor.pushsdk.utils.Result;

/**
 * The web API calls, each a blocking HTTP request to the address HttpManager builds.
 */
public class PushRequestManager {

    /**
     * An answer that could not be read as a ResponseBean or an ErrorBean.
     */
    private static final int NO_ANSWER = 33566821;

    private static final PushRequestManager instance = new PushRequestManager();

    /**
     * One Gson is shared by all calls on the singleton.
     */
    private final Gson gson = new Gson();

    public static PushRequestManager getInstance() {
        return instance;
    }

    /**
     * Broker address, client id and key for the app id in the request.
     */
    public Result<Mosquito> getConnid(Context context, RequestBean requestBean) {
        return request(context, HttpManager.GETMOSCONNID, requestBean, Mosquito.class);
    }

    public Result<BindSerResult> bindNps(Context context, RequestBean requestBean) {
        return request(context, HttpManager.BINDNPC, requestBean, BindSerResult.class);
    }

    public Result<RequestMsgResult> getMsg(Context context, RequestBean requestBean) {
        return request(context, HttpManager.GETMSG, requestBean, RequestMsgResult.class);
    }

    public Result<DelMsgResult> delMsg(Context context, RequestBean requestBean) {
        return request(context, HttpManager.DELMSG, requestBean, DelMsgResult.class);
    }

    private <T> Result<T> request(Context context, String type, RequestBean requestBean, Class<T> cls) {
        try {
            HttpHelper helper = new HttpHelper(HttpManager.getRequestIpAndPortUrl(context, type));
            ResponseBean response = helper.request(requestBean);
            // A null ResponseBean means no answer was read. It becomes NO_ANSWER with a message
            // that names the address type.
            if (response == null) {
                return Result.error(NO_ANSWER, "no answer from " + type);
            }
            ErrorBean error = response.getError();
            // The error is checked before the data, so an answer that carries an error returns its
            // code and message even when data is also present.
            if (error != null) {
                return Result.error(error.getCode(), error.getMessage());
            }
            // If data is null, Gson returns null and the result is a success with null data. A
            // body that does not fit cls throws Gson's unchecked JsonSyntaxException, which the
            // catch below does not take.
            return Result.success(gson.fromJson(response.getData(), cls));
        } catch (ServiceException e) {
            LogHelper.getHelper().e(type + " fail::" + e.getMessage());
            // The exception's own code passes through, so transport failures reach callers in the
            // same Result shape as server errors.
            return Result.error(e.getCode(), e.getMessage());
        }
    }
}
