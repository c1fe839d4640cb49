/*
 * Sends one JSON request to a fixed URL and turns the reply into a ResponseBean. The constructor
 * stores the target URL. request() asks HttpManager.getRequest to build the OkHttp request, runs
 * it synchronously, and parses the body. A 2xx body is read as a ResponseBean; any other status
 * body is read as an ErrorBean wrapped in a new ResponseBean. Library and parse failures are
 * rethrown as ServiceException with a numeric code.
 */
package com.ralvalor.pushsdk.http;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.ralvalor.pushsdk.http.bean.ErrorBean;
import com.ralvalor.pushsdk.http.bean.RequestBean;
import com.ralvalor.pushsdk.http.bean.ResponseBean;
import com.ralvalor.pushsdk.http.bean.ServiceException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpHelper {
    /**
     * Connect timeout in milliseconds: 10*1000 = 10 seconds. It is applied only when the shared
     * client is first built.
     */
    private static final int TIME_OUT = 10*1000;

    /**
     * Static, so one client is shared by every HttpHelper instance; the first request() call that
     * finds it null creates it.
     */
    private static OkHttpClient okHttpClient;
    private Gson gson;
    private ResponseBean responseBean;

    private String url = null;

    /**
     * 初始化HTTP客户端
     *
     * @param url
     * @throws ServiceException
     */
    public HttpHelper(String url) throws ServiceException {
        // Null or empty URLs are rejected here, so request() always has a target address.
        if (TextUtils.isEmpty(url)) {
            throw ServiceException.create(33566824, "http服务地址为空", null);
        }
        this.url = url;
        gson = new Gson();
    }

    /**
     * 请求Http
     *
     * @param requestBean
     * @return
     * @throws ServiceException
     */
    public ResponseBean request(RequestBean requestBean) throws ServiceException {
        Request request = HttpManager.getRequest(requestBean, url);
        // No answer from an earlier request is given for this one.
        responseBean = null;
        // 网络连接
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(TIME_OUT, TimeUnit.MILLISECONDS)
                    .build();
        }

        try {
            Response response = okHttpClient.newCall(request).execute();
            // 成功校验
            if (null != response && response.isSuccessful()) {
                // A 2xx body is parsed straight into a ResponseBean; Gson returns null for an
                // empty body, and that null is returned.
                String jsonStr = response.body().string();
                responseBean = gson.fromJson(jsonStr, ResponseBean.class);
            } else if (null != response) {
                String jsonStr = response.body().string();
                // A non-2xx body is read as an error object. If Gson yields null, responseBean
                // stays null and the caller gets null rather than an exception.
                ErrorBean errorBean = gson.fromJson(jsonStr, ErrorBean.class);

                if (errorBean != null) {
                    responseBean = new ResponseBean();
                    responseBean.setError(errorBean);
                }
            }
        } catch (JsonIOException e) {
            // Catch order decides the code: JSON failures and IllegalStateException map to
            // 33566820, I/O failures to 33566822, and any other RuntimeException to 33566823.
            throw ServiceException.create(33566820, e.getMessage(), e);
        } catch (IOException e) {
            throw ServiceException.create(33566822, e.getMessage(), e);
        } catch (IllegalStateException e) {
            throw ServiceException.create(33566820, e.getMessage(), e);
        } catch (JsonSyntaxException e) {
            throw ServiceException.create(33566820, e.getMessage(), e);
        } catch (RuntimeException e) {
            throw ServiceException.create(33566823, e.getMessage(), e);
        }

        return responseBean;
    }

}
