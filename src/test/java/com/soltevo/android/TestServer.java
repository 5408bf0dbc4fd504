/*
 * Runs a loopback HTTP server for tests, whose responses come from maps that the test fills
 * through chained calls before any request arrives. One handler serves every path. It logs each
 * request and then settles it in a fixed order: redirect, unknown path, missing or wrong
 * credentials, and only then the body, optionally cut to a byte range. The handler runs on the
 * server's own thread, so the maps, the request log and the range switch use types that the test
 * thread can read and write at the same time. A test registers content, points the code under test
 * at url(path), and closes the server when done.
 */
package com.soltevo.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

/**
 * An HTTP server on 127.0.0.1 (a free port) for tests: serves byte bodies by path with HEAD,
 * Range (206, unless ranges are switched off), Content-Disposition, redirects, Basic auth and 404.
 */
public class TestServer implements AutoCloseable {
    /**
     * Bound to port 0, so the system picks a free port; url() reads the real port back from the
     * bound address.
     */
    private final HttpServer server;
    /**
     * All maps are keyed by the exact request path without its query string. ConcurrentHashMap
     * rejects null values, so registering a null body, type or name throws.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, String> names = new ConcurrentHashMap<>();
    private final Map<String, String> redirects = new ConcurrentHashMap<>();
    private final Map<String, String> credentials = new ConcurrentHashMap<>();
    /** Each request as "METHOD path Range-header". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Read by the handler on the server thread. Setting it to false makes the handler ignore Range
     * headers and leave out Accept-Ranges, so every GET gets a 200 with the full body.
     */
    public volatile boolean rangesSupported = true;

    public TestServer() throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Registering the same path again replaces its body and type. Returns this so that
     * registrations can be chained.
     */
    public TestServer file(String path, byte[] body, String type) {
        bodies.put(path, body);
        types.put(path, type);
        return this;
    }

    public TestServer page(String path, String html) {
        return file(path, html.getBytes(StandardCharsets.UTF_8), "text/html");
    }

    public TestServer attachmentName(String path, String fileName) {
        names.put(path, fileName);
        return this;
    }

    public TestServer redirect(String from, String to) {
        redirects.put(from, to);
        return this;
    }

    public TestServer basicAuth(String path, String user, String password) {
        // Stores the whole expected Authorization value, the scheme name followed by Base64 of
        // user:password, so handle() only has to compare strings.
        credentials.put(path, "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        return this;
    }

    /** Bytes 0..n-1 following a fixed pattern, so misplaced ranges show. */
    public static byte[] pattern(int n) {
        byte[] b = new byte[n];
        // The i/251 term shifts the sequence every 251 bytes, so bytes 256 apart still differ:
        // byte 0 is 0, but byte 256 is (7936 + 1) & 0xff = 1. A range read from an offset that is
        // off by a multiple of 256 therefore fails a byte comparison.
        for (int i = 0; i < n; i++) b[i] = (byte) ((i * 31 + i / 251) & 0xff);
        return b;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        // Logged before any other check, so redirects, 404s and 401s also appear in the log. A
        // request without a Range header is recorded with the text null, which is what tests match
        // on.
        requests.add(ex.getRequestMethod() + " " + path + " " + range);
        // Redirects are checked before the body lookup, so a redirecting path needs no registered
        // content.
        if (redirects.containsKey(path)) {
            ex.getResponseHeaders().set("Location", redirects.get(path));
            // A length of -1 sends the headers with no body.
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        }
        byte[] body = bodies.get(path);
        // Credentials are only checked for registered paths, so an unknown path gets a 404 and
        // never a 401.
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        String auth = credentials.get(path);
        String sent = ex.getRequestHeaders().getFirst("Authorization");
        // The scheme name is case-insensitive (RFC 7617), the credentials are not.
        if (auth != null && (sent == null || !sent.regionMatches(true, 0, auth, 0, 6) || !sent.substring(6).equals(auth.substring(6)))) {
            // A sent value shorter than six characters fails regionMatches, so substring(6) is
            // only reached on values at least as long as the scheme prefix.
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"test\"");
            ex.sendResponseHeaders(401, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", types.get(path));
        if (names.containsKey(path)) {
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + names.get(path) + "\"");
        }
        // The defaults describe the whole body as a 200 response; a Range header can change all
        // three.
        int start = 0, end = body.length - 1, code = 200;
        if (rangesSupported) {
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (range != null && range.startsWith("bytes=")) {
                // The -1 limit keeps a trailing empty field, so "bytes=0-" splits into "0" and "",
                // and end stays at the last byte. For a 300000-byte body this yields a 206 with
                // Content-Range "bytes 0-299999/300000".
                String[] se = range.substring(6).split("-", -1);
                start = Integer.parseInt(se[0]);
                // An end past the body is clamped to the last byte.
                if (se.length > 1 && !se[1].isEmpty()) end = Math.min(end, Integer.parseInt(se[1]));
                code = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
            }
        }
        // For "bytes=100-199" this gives 199 - 100 + 1 = 100 bytes.
        int length = end - start + 1;
        if (ex.getRequestMethod().equals("HEAD")) {
            // With -1 passed below, no body is sent, so the length that a GET would carry is
            // reported by setting the header by hand.
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(code, length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body, start, length);
        } catch (IOException closedByClient) {
            // a paused or split connection closes early
        }
        ex.close();
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for exchanges in progress.
        server.stop(0);
    }
}
