package com.ralvalor.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvalor.pushsdk.http.HttpHelper;
import com.ralvalor.pushsdk.http.HttpManager;
import com.ralvalor.pushsdk.http.bean.BindSerResult;
import com.ralvalor.pushsdk.http.bean.Mosquito;
import com.ralvalor.pushsdk.http.bean.RequestBean;
import com.ralvalor.pushsdk.http.bean.RequestBindBean;
import com.ralvalor.pushsdk.npc.manager.PushRequestManager;
import com.ralvalor.pushsdk.utils.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webapi.WebApiStub;

@RunWith(RobolectricTestRunner.class)
public class WebApiErrorTest {

    @Test
    public void webApiDownGivesConnectFailStateAndErrorResult() throws Exception {
        AndroidHost host = new AndroidHost();
        // No server is started on this port in the test, so every web API call made by init fails
        // to connect.
        int closedPort = AndroidHost.freePort();
        assertEquals(30010, PushClient.init(host.app, AndroidHost.APP_ID, AndroidHost.USER_ID, "", "127.0.0.1",
                String.valueOf(closedPort)));
        host.await("connect fail state", () -> host.codes.contains("10004"));
        assertEquals("10002", host.codes.get(0));
        assertFalse(host.codes.contains("10000"));

        Result<Mosquito> result = PushRequestManager.getInstance().getConnid(host.app, HttpManager.getRequestMosBean("app1"));
        assertTrue(result.isError());
        assertEquals(33566822, result.getResultCode());
    }

    @Test
    public void webApiErrorAnswersBecomeErrorResults() throws Exception {
        AndroidHost host = new AndroidHost();
        WebApiStub stub = AndroidHost.webApi("-1");
        PushClient.init(host.app, AndroidHost.APP_ID, AndroidHost.USER_ID, "", "127.0.0.1", String.valueOf(stub.getPort()));
        PushRequestManager requests = PushRequestManager.getInstance();

        Result<Mosquito> noAppId = requests.getConnid(host.app, HttpManager.getRequestMosBean(null));
        assertTrue(noAppId.isError());
        assertEquals(400, noAppId.getResultCode());
        assertEquals("appId missing", noAppId.getMessage());

        RequestBindBean unknown = new RequestBindBean();
        unknown.setConnId("never-handed-out");
        Result<BindSerResult> bind = requests.bindNps(host.app, unknown);
        assertFalse(bind.isError());
        assertEquals(0, bind.getData().getValue());
    }

    @Test
    public void failureWithoutBodyIsNotTakenForTheEarlierAnswer() throws Exception {
        // The first call gets a one-message page, and the second and any later calls get a 500
        // with an empty body.
        ScriptedWebApi api = new ScriptedWebApi(false, ScriptedWebApi.page(1, 1), null);
        HttpHelper helper = new HttpHelper("http://127.0.0.1:" + api.port() + "/webrelay/api/xpush/msg");
        RequestBean request = HttpManager.getRequestMosBean(AndroidHost.APP_ID);
        assertNotNull(helper.request(request).getData());
        // The same request is repeated. Null here means the empty 500 answer did not hand back the
        // page parsed on the first call.
        assertNull(helper.request(request));
    }
}
