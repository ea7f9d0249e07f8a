package com.tapfortap.sdk;

import com.sun.net.httpserver.Headers;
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
import java.util.concurrent.TimeUnit;

/**
 * A server on 127.0.0.1 that answers each path with a set body and keeps what it was sent.
 */
class TestServer implements HttpHandler {
    static class Request {
        String path;
        String query;
        String body;
        Headers headers;
    }

    final LinkedBlockingQueue<Request> requests = new LinkedBlockingQueue<Request>();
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

    /** @return the next request, waiting up to ten seconds for it */
    Request next() throws InterruptedException {
        return requests.poll(10, TimeUnit.SECONDS);
    }

    /** @return the next request on the path, passing over requests on other paths */
    Request next(String path) throws InterruptedException {
        Request request;
        do {
            request = next();
        } while (!request.path.equals(path));
        return request;
    }

    void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.path = exchange.getRequestURI().getPath().substring(1);
        request.query = exchange.getRequestURI().getRawQuery();
        request.headers = exchange.getRequestHeaders();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Utils.copyStream(exchange.getRequestBody(), body);
        request.body = body.toString("UTF-8");
        requests.add(request);
        String answer = answers.containsKey(request.path) ? answers.get(request.path) : "{\"status\":\"ok\"}";
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
