/*
 * Runs a JDK HttpServer bound to port 0, so the system picks a free port, which url() reports. The
 * test thread fills replies and reads posted while the server thread serves requests, hence the
 * concurrent map and the volatile field.
 */
package com.pridevio.cmr_schools;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The tests' own portal on 127.0.0.1: answers each path with the bytes in replies, else 404; keeps the last body. */
public class LoopbackServer {

    public final Map<String, byte[]> replies = new ConcurrentHashMap<>();
    public volatile String posted;
    private final HttpServer server;

    public LoopbackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // posted is overwritten on every request; a GET for an image leaves it empty.
            posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = replies.get(exchange.getRequestURI().getPath());
            // A length of -1 means the 404 carries no body, while a 200 declares the exact length
            // of the reply.
            exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
            if (reply != null) {
                exchange.getResponseBody().write(reply);
            }
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
