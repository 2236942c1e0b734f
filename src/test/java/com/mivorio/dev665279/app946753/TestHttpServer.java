/*
 * Runs an in-process HTTP server on the loopback address at a fixed port, answering each exact
 * path with a canned status, type and body registered through serve. The handler runs on the
 * server's own threads while the test registers answers and reads hits, which is why both maps are
 * concurrent. Because the port is fixed, only one instance can be open at a time; a second
 * constructor call fails to bind until close has run.
 */
package com.mivorio.dev665279.app946753;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves fixed answers on 127.0.0.1:18631, the port the app's resources point at.
 * Unknown paths answer 404.
 */
public class TestHttpServer implements AutoCloseable {
    public static final int PORT = 18631;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    private final HttpServer server;
    /**
     * Each value is {status, contentType, body} in that order; the handler casts by position.
     */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    /**
     * Every request is counted per path, including paths that get the 404 answer.
     */
    public final Map<String, Integer> hits = new ConcurrentHashMap<>();

    public TestHttpServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            // getPath drops the query string, so a request for /a.html?x=1 is answered and counted
            // as /a.html.
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            Object[] answer = answers.get(path);
            int status = answer == null ? 404 : (Integer) answer[0];
            byte[] body = answer == null ? "not found".getBytes(StandardCharsets.UTF_8) : (byte[]) answer[2];
            exchange.getResponseHeaders().set("Content-Type", answer == null ? "text/html" : (String) answer[1]);
            // The length is sent up front from the body array, so the body is written in one
            // piece, not chunked.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public TestHttpServer serve(String path, int status, String contentType, byte[] body) {
        // A second serve for the same path replaces the earlier answer.
        answers.put(path, new Object[] {status, contentType, body});
        return this;
    }

    public TestHttpServer serve(String path, String contentType, String body) {
        return serve(path, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        // A delay of zero stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
