/*
 * Runs a real HTTP server on the loopback address at a port the system picks, where each path
 * registered through on() answers with an Answer. The server starts in the constructor, so on()
 * adds contexts to a server that is already running. Before each answer runs, the wrapper records
 * the request's method and path and reads its whole body. It turns any exception into a 500 and
 * always closes the exchange.
 */
package io.calravel.mirroidinput;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A web server on this machine's loopback address, standing in for the servers the app reaches:
 * each path answers with its handler, and every request's path and body are kept.
 */
final class LocalWeb implements AutoCloseable {

    /**
     * May throw any exception; the wrapper in on() turns a throw into a 500.
     */
    interface Answer {
        void handle(HttpExchange exchange) throws Exception;
    }

    /**
     * Entries such as "GET /file" in arrival order; copy-on-write because server threads add while
     * the test thread reads.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    final List<byte[]> bodies = new CopyOnWriteArrayList<>();
    final HttpServer server;

    LocalWeb(HttpServer server) {
        this.server = server;
        server.start();
    }

    LocalWeb() throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        this(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
    }

    LocalWeb on(String path, Answer answer) {
        server.createContext(path, exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            // The body is drained here, so an Answer always finds the request stream already read.
            bodies.add(exchange.getRequestBody().readAllBytes());
            try {
                answer.handle(exchange);
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                // Closing in finally ends the exchange even when the answer throws or writes
                // nothing.
                exchange.close();
            }
        });
        return this;
    }

    String url(String path) {
        return (server instanceof com.sun.net.httpserver.HttpsServer ? "https://localhost:" : "http://127.0.0.1:")
                + server.getAddress().getPort() + path;
    }

    static Answer redirect(String location) {
        return exchange -> {
            exchange.getResponseHeaders().add("Location", location);
            exchange.sendResponseHeaders(302, -1);
        };
    }

    static Answer status(int code) {
        return exchange -> exchange.sendResponseHeaders(code, -1);
    }

    /**
     * Serves content as a plain file server, without ranges, pausing halfway through the body.
     */
    static Answer bytes(byte[] content, long pauseMillis) {
        return exchange -> {
            if ("HEAD".equals(exchange.getRequestMethod())) {
                // A HEAD request gets the length as a header but, with -1, no body.
                exchange.getResponseHeaders().add("Content-Length", String.valueOf(content.length));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            // With 10 bytes it sends 5, flushes so they reach the client, sleeps, then sends 5;
            // with 7 bytes it sends 3, then 4.
            exchange.sendResponseHeaders(200, content.length);
            OutputStream out = exchange.getResponseBody();
            out.write(content, 0, content.length / 2);
            out.flush();
            Thread.sleep(pauseMillis);
            out.write(content, content.length / 2, content.length - content.length / 2);
        };
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
