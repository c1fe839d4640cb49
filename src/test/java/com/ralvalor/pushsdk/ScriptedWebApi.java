package com.ralvalor.pushsdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A web API of the test's own, for answers the stand-in never gives: the n-th call, whatever its
 * address, gets the n-th answer, and later calls the last one; a null answer is a 500 with an
 * empty body. With hold, the first answer waits for release().
 */
public class ScriptedWebApi {

    public final AtomicInteger calls = new AtomicInteger();
    private final String[] answers;
    private final CountDownLatch released;
    private final HttpServer server;

    public ScriptedWebApi(boolean hold, String... answers) throws IOException {
        this.answers = answers;
        released = new CountDownLatch(hold ? 1 : 0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String port() {
        return String.valueOf(server.getAddress().getPort());
    }

    public void release() {
        released.countDown();
    }

    /** An answer of n stored messages with ids from firstId, as both a page and a delete count. */
    public static String page(long firstId, int n) {
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < n; i++) {
            data.append(i == 0 ? "" : ",").append("{\"id\":").append(firstId + i).append(",\"con\":\"m").append(firstId + i).append("\"}");
        }
        return "{\"data\":{\"data\":[" + data + "],\"value\":" + n + "}}";
    }

    private void handle(HttpExchange exchange) throws IOException {
        int call = calls.incrementAndGet();
        try {
            if (call == 1) {
                released.await(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String answer = answers[Math.min(call, answers.length) - 1];
        byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 500 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
