/*
 * Stand-in server: a small HTTP server on the loopback address that replaces the apps' outside
 * servers on this machine. It serves the data files under the class path folder server/ (station
 * and podcast lists, status records, RSS feeds, playlists, pages), weather by city, chosen HTTP
 * error statuses, and audio streams with ICY metadata. Start it with StandInServer.start() from a
 * test, or run main() to keep it serving.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

public class StandInServer {

    static final int METAINT = 8192;
    static final int STREAM_BYTES = 64 * 1024;

    static final String DEFAULT_BASE = "http://localhost:8089";

    /**
     * Starts the server once per JVM and returns its base URL, e.g. http://localhost:8089. Its URL
     * and request log live in the system properties, which every Robolectric sandbox's class
     * loader shares. When the port is taken (a parallel build), it listens on a free one and
     * serves its data files with their base URL rewritten to its own.
     */
    public static synchronized String start() {
        String running = System.getProperty("standin.url");
        if (running != null) return running;
        int port = Integer.parseInt(System.getProperty("standin.port", "8089"));
        HttpServer server;
        try {
            server = listen(port);
        } catch (IOException e) {
            try {
                server = listen(0);
            } catch (IOException e2) {
                throw new IllegalStateException("cannot listen", e2);
            }
        }
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.setProperty("standin.url", "http://localhost:" + server.getAddress().getPort());
        return System.getProperty("standin.url");
    }

    private static HttpServer listen(int port) throws IOException {
        return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    }

    @SuppressWarnings("unchecked")
    private static Queue<String> paths() {
        return (Queue<String>) System.getProperties().computeIfAbsent("standin.paths", k -> new ConcurrentLinkedQueue<String>());
    }

    /** Number of requests so far whose path starts with the prefix. */
    public static int hits(String pathPrefix) {
        int n = 0;
        for (String p : paths()) {
            if (p.startsWith(pathPrefix)) n++;
        }
        return n;
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println("Stand-in server at " + start());
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        paths().add(path);
        try {
            if (path.startsWith("/status/")) {
                ex.sendResponseHeaders(Integer.parseInt(path.substring(8)), -1);
            } else if (path.equals("/weather")) {
                String city = query(ex, "q");
                byte[] body = city == null ? null : resource("weather/" + city.toLowerCase(Locale.ROOT) + ".json");
                if (body == null) {
                    send(ex, 404, "application/json", "{\"cod\":\"404\",\"message\":\"city not found\"}".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json", body);
                }
            } else if (path.startsWith("/icy/")) {
                stream(ex, path.substring(5));
            } else {
                byte[] body = path.endsWith("/") ? null : resource(path.substring(1));
                if (body == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    String base = System.getProperty("standin.url");
                    if (!base.equals(DEFAULT_BASE) && !contentType(path).matches("audio/mpeg|video/mp4|application/octet-stream")) {
                        body = new String(body, StandardCharsets.UTF_8).replace(DEFAULT_BASE, base).getBytes(StandardCharsets.UTF_8);
                    }
                    send(ex, 200, contentType(path), body);
                }
            }
        } catch (IOException e) {
            // the client closed the connection early, e.g. a probe that only reads the headers
        } finally {
            ex.close();
        }
    }

    /** An audio stream of the resource, repeated to STREAM_BYTES, with ICY metadata when asked for. */
    private static void stream(HttpExchange ex, String name) throws IOException {
        byte[] audio = resource(name);
        if (audio == null || audio.length == 0) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean meta = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        byte[] block = null;
        long length = STREAM_BYTES;
        if (meta) {
            byte[] t = resource(name + ".title");
            String title = t == null ? "" : new String(t, StandardCharsets.UTF_8).trim();
            block = metadataBlock(title);
            length += (long) (STREAM_BYTES / METAINT) * block.length;
            ex.getResponseHeaders().set("icy-metaint", Integer.toString(METAINT));
        }
        ex.getResponseHeaders().set("Content-Type", contentType(name));
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, length);
        OutputStream out = ex.getResponseBody();
        byte[] chunk = new byte[METAINT];
        // The stream ends after STREAM_BYTES with a fixed Content-Length, so a player reaches end
        // of stream after about 64 KB, while a live ICY radio stream never ends.
        for (int sent = 0; sent < STREAM_BYTES; sent += METAINT) {
            for (int i = 0; i < METAINT; i++) {
                chunk[i] = audio[(sent + i) % audio.length];
            }
            out.write(chunk);
            // The same title block follows every chunk, while ICY servers usually send a single
            // zero byte when the title has not changed.
            if (meta) out.write(block);
        }
        out.flush();
    }

    /** Length byte (text length / 16, rounded up), then StreamTitle='...'; padded with NULs. */
    static byte[] metadataBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int n = (text.length + 15) / 16;
        byte[] block = new byte[1 + n * 16];
        block[0] = (byte) n;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    private static String query(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("server/" + name)) {
            if (in == null) return null;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            return buf.toByteArray();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        // length 0 would mean a chunked body to HttpServer; -1 is an empty one
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    static String contentType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "json": return "application/json";
            case "pls": return "audio/x-scpls";
            case "m3u": return "audio/x-mpegurl";
            case "asx": return "video/x-ms-asf";
            case "xspf": return "application/xspf+xml";
            case "xml":
            case "rss": return "application/rss+xml";
            case "html": return "text/html";
            case "txt": return "text/plain";
            case "mp3": return "audio/mpeg";
            case "mp4": return "video/mp4";
            default: return "application/octet-stream";
        }
    }
}
