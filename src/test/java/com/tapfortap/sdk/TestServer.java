package com.tapfortap.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A server on 127.0.0.1 that answers each path with a set body and keeps the bodies it was sent.
 */
class TestServer implements HttpHandler {
    final LinkedBlockingQueue<String[]> requests = new LinkedBlockingQueue<String[]>();
    final Map<String, String> answers = new HashMap<String, String>();
    private final HttpServer server;

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Utils.copyStream(exchange.getRequestBody(), body);
        requests.add(new String[] {path, body.toString("UTF-8")});
        String answer = answers.containsKey(path) ? answers.get(path) : "{\"status\":\"ok\"}";
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
