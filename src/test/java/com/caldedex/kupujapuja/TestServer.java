/*
 * Runs a loopback HTTP server for tests that need a real network peer. serve() registers a body
 * and content type per path, and url() builds the address from the port the OS assigned. The
 * handler records the Accept header and answers 404 for unregistered paths. Otherwise it sends 200
 * with a fixed length. When holdAfter is set, it sends only the first bytes, counts down held and
 * waits on released before sending the rest. close() releases any held response before stopping
 * the server.
 */
package com.caldedex.kupujapuja;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A small HTTP server on 127.0.0.1: it serves the bytes given for a path and 404 for any other,
 * and can hold a response after its first bytes until it is released.
 */
final class TestServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    /**
     * Accept header of the most recent request to any path, including ones answered 404.
     */
    volatile String accept;
    /**
     * -1 sends the whole body in one write. Otherwise it is the byte count sent before pausing.
     */
    volatile int holdAfter = -1;
    /**
     * Both latches start at 1 and are never reset, so once released is counted down, later
     * responses no longer pause.
     */
    final CountDownLatch held = new CountDownLatch(1);
    final CountDownLatch released = new CountDownLatch(1);

    TestServer() throws IOException {
        // Port 0 lets the OS pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor keeps a paused response from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            byte[] body = bodies.get(path);
            if (body == null) {
                // A length of -1 means the response has no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", types.get(path));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For a 100-byte body with holdAfter 10, this writes 10 bytes, flushes, signals
                // held and waits, then writes the other 90.
                int first = holdAfter < 0 ? body.length : holdAfter;
                out.write(body, 0, first);
                if (first < body.length) {
                    out.flush();
                    held.countDown();
                    // The wait is bounded at ten seconds, after which the rest is written anyway.
                    released.await(10, TimeUnit.SECONDS);
                    out.write(body, first, body.length - first);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
        server.start();
    }

    TestServer serve(String path, String type, byte[] body) {
        // The type is stored before the body, because the handler treats a present body as a
        // registered path.
        types.put(path, type);
        bodies.put(path, body);
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A held handler is released before stopping, so stop(0) does not leave it waiting.
        released.countDown();
        server.stop(0);
    }
}
