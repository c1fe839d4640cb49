package webapi;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralvalor.pushsdk.http.bean.BindSerResult;
import com.ralvalor.pushsdk.http.bean.DelMsgResult;
import com.ralvalor.pushsdk.http.bean.ErrorBean;
import com.ralvalor.pushsdk.http.bean.Mosquito;
import com.ralvalor.pushsdk.http.bean.MsgBean;
import com.ralvalor.pushsdk.http.bean.RequestBindBean;
import com.ralvalor.pushsdk.http.bean.RequestDelMsgBean;
import com.ralvalor.pushsdk.http.bean.RequestMosBean;
import com.ralvalor.pushsdk.http.bean.RequestMsgResult;
import com.ralvalor.pushsdk.http.bean.ResponseBean;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * STAND-IN for the push platform's web API: not the platform, a small server of this project's
 * that answers the calls the SDK makes (HttpManager's addresses under /webrelay/api), on this
 * machine, keeping everything in memory. It hands out the broker of its settings, binds the
 * connection ids it handed out, and stores, serves and deletes messages per app and topic. Every
 * answer is a ResponseBean ({"data": ...}) or, with a non-2xx status, an ErrorBean.
 *
 * Start: mvn -q test-compile exec:java -Dexec.args="HTTP_PORT BROKER_HOST BROKER_PORT [KEY]"
 * (KEY is the XOR key it hands out as k; -1, no encryption, by default).
 */
public class WebApiStub {

    private static final String BASE = "/webrelay/api/xpush";

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final String brokerHost;
    private final String brokerPort;
    private final String key;

    /** Connection ids handed out, with the app and user bound to each ("" until bound). */
    private final Map<String, String> connections = new HashMap<>();
    /** Stored messages by app id and topic, by id. */
    private final Map<String, TreeMap<Long, MsgBean>> messages = new HashMap<>();
    private long lastId = 0;

    public WebApiStub(int port, String brokerHost, String brokerPort, String key) throws IOException {
        this.brokerHost = brokerHost;
        this.brokerPort = brokerPort;
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BASE, this::handle);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: WebApiStub HTTP_PORT BROKER_HOST BROKER_PORT [KEY]");
            System.exit(2);
        }
        WebApiStub stub = new WebApiStub(Integer.parseInt(args[0]), args[1], args[2],
                args.length > 3 ? args[3] : "-1");
        stub.start();
        System.out.println("web API stand-in on http://127.0.0.1:" + stub.getPort() + BASE);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(BASE.length());
        String method = exchange.getRequestMethod();
        Object data;
        try {
            if ("POST".equals(method) && "/connections/coninfo".equals(path)) {
                data = coninfo(read(exchange, RequestMosBean.class));
            } else if ("POST".equals(method) && "/connections/binding/enforcement".equals(path)) {
                data = bind(read(exchange, RequestBindBean.class));
            } else if ("GET".equals(method) && "/msg".equals(path)) {
                data = getMsg(query(exchange.getRequestURI().getRawQuery()));
            } else if ("DELETE".equals(method) && "/msg".equals(path)) {
                data = delMsg(read(exchange, RequestDelMsgBean.class));
            } else if ("POST".equals(method) && "/msg".equals(path)) {
                data = storeMsg(read(exchange, JsonObject.class));
            } else {
                answer(exchange, 404, new ErrorBean(404, "no such call: " + method + " " + path));
                return;
            }
        } catch (RuntimeException e) {
            answer(exchange, 400, new ErrorBean(400, String.valueOf(e.getMessage())));
            return;
        }
        answer(exchange, 200, new ResponseBean(gson.toJsonTree(data)));
    }

    private Mosquito coninfo(RequestMosBean request) {
        require(request == null ? null : request.getAppId(), "appId");
        // MQTT 3.1 allows client ids of at most 23 characters.
        String cid = "npc" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        connections.put(cid, "");
        return new Mosquito(brokerHost, brokerPort, cid, key);
    }

    private BindSerResult bind(RequestBindBean request) {
        String connId = request.getConnId();
        if (connId == null || !connections.containsKey(connId)) {
            return new BindSerResult(0);
        }
        connections.put(connId, request.getAppId() + "/" + request.getUserId());
        return new BindSerResult(1);
    }

    private RequestMsgResult getMsg(Map<String, String> query) {
        TreeMap<Long, MsgBean> stored = stored(query.get("appId"), query.get("topic"));
        String startId = query.get("startId");
        int quantity = Integer.parseInt(require(query.get("quantity"), "quantity"));
        Map<Long, MsgBean> after = startId == null ? stored : stored.tailMap(Long.parseLong(startId), false);
        List<MsgBean> page = new ArrayList<>();
        for (MsgBean bean : after.values()) {
            if (page.size() == quantity) {
                break;
            }
            page.add(bean);
        }
        return new RequestMsgResult(page.toArray(new MsgBean[0]));
    }

    private DelMsgResult delMsg(RequestDelMsgBean request) {
        TreeMap<Long, MsgBean> stored = stored(request.getAppId(), request.getTopic());
        int quantity = Integer.parseInt(require(request.getQuantity(), "quantity"));
        long startId = Long.parseLong(require(request.getStartId(), "startId"));
        int deleted = 0;
        Iterator<Long> ids = stored.tailMap(startId, true).keySet().iterator();
        while (ids.hasNext() && deleted < quantity) {
            ids.next();
            ids.remove();
            deleted++;
        }
        return new DelMsgResult(deleted);
    }

    /** {"appId", "topic", "con"[, "exp"]}: stores a message and answers {"id": its id}. */
    private JsonObject storeMsg(JsonObject request) {
        String con = require(request.has("con") ? request.get("con").getAsString() : null, "con");
        long exp = request.has("exp") ? request.get("exp").getAsLong() : 0;
        long id = ++lastId;
        stored(string(request, "appId"), string(request, "topic")).put(id, new MsgBean(id, con, exp));
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        return answer;
    }

    private TreeMap<Long, MsgBean> stored(String appId, String topic) {
        String storeKey = require(appId, "appId") + "\n" + require(topic, "topic");
        TreeMap<Long, MsgBean> stored = messages.get(storeKey);
        if (stored == null) {
            stored = new TreeMap<>();
            messages.put(storeKey, stored);
        }
        return stored;
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsString() : null;
    }

    private static String require(String value, String name) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(name + " missing");
        }
        return value;
    }

    private <T> T read(HttpExchange exchange, Class<T> cls) {
        return gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), cls);
    }

    private static Map<String, String> query(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
