/*
 * Serves one byte array at every path through the JDK's HttpServer, on a loopback port the system
 * picks. Each exchange runs on its own pooled thread, so several ranged connections run at once.
 * handle checks Basic credentials first, then answers HEAD with headers only and GET with the body
 * from the requested offset, in 4096-byte writes separated by delayMs. Tests change the volatile
 * settings while downloads run, and read requests to see which ranges the client asked for.
 */
package com.soltevo.android.td;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One body on 127.0.0.1, sent a few KB at a time to several connections at once (HEAD, Range from
 * an offset, Basic auth), so that a download still runs when a test acts on it. TestServer sends
 * each body at once.
 */
class SlowServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * A cached pool gives each concurrent exchange its own thread; close uses shutdownNow to
     * interrupt handlers that are sleeping between writes.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final byte[] body;
    /** Each request as "METHOD Range-header". */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Written from handler threads and read by tests while downloads run.
     */
    volatile int delayMs = 50;
    /** Bytes at the start of the body sent at once, and the wait before answering a request for a later range. */
    volatile int burst, rangeWaitMs;
    /** False: a server that ignores Range and always sends the whole body with 200. */
    volatile boolean rangesSupported = true;
    /** "user:password" that Basic auth asks for, or null. The scheme name is matched in any case (RFC 7617). */
    volatile String credentials;

    SlowServer(byte[] body) throws IOException {
        this.body = body;
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange ex) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        // A request without Range is logged with "null", as in "GET null".
        requests.add(ex.getRequestMethod() + " " + range);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (credentials != null && (auth == null || !auth.toLowerCase().startsWith("basic ")
                || !credentials.equals(new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8)))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"test\"");
            ex.sendResponseHeaders(401, -1);
            ex.close();
            return;
        }
        if (!rangesSupported) {
            // With the range dropped, the reply is 200 with the whole body.
            range = null;
        }
        // Only the start offset is read from "bytes=N-". For example, "bytes=400000-700000" gives
        // 400000, and the end is ignored, so every reply runs to the body's end.
        int start = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (range != null) {
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            // For example, start 400000 of a 600000-byte body gives "bytes 400000-599999/600000".
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
        }
        int code = range == null ? 200 : 206;
        try {
            // Only requests for a later range wait rangeWaitMs; a request from 0 answers at once.
            Thread.sleep(start > 0 ? rangeWaitMs : 0);
        } catch (InterruptedException stopped) {
            return;
        }
        if (ex.getRequestMethod().equals("HEAD")) {
            // HEAD reports the length of the bytes left from the start offset, and -1 sends no
            // body.
            ex.getResponseHeaders().set("Content-Length", "" + (body.length - start));
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        // The fixed length is the bytes left, so the client can tell when its part is complete.
        ex.sendResponseHeaders(code, body.length - start);
        try (OutputStream out = ex.getResponseBody()) {
            for (int p = start; p < body.length; p += 4096) {
                out.write(body, p, Math.min(4096, body.length - p));
                out.flush();
                // Writes that start before burst go out without a pause. For example, burst 8192
                // sends the writes at 0 and 4096 at once and waits from 8192 on.
                Thread.sleep(p < burst ? 0 : delayMs);
            }
        } catch (IOException | InterruptedException closedByClient) {
            // the download paused, cancelled or took only its range
        }
        ex.close();
    }

    @Override
    public void close() {
        // stop(0) closes the server without waiting for open exchanges to finish.
        server.stop(0);
        pool.shutdownNow();
    }
}
