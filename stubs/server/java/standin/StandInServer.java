// Stand-in content server: replaces the publisher's servers (app config, news, editions, books, sign-in)
// on 127.0.0.1 for the tests and the README start command. Each part registers its endpoints in a
// class standin.<Part>Endpoints with `static void register(StandInServer server)`.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StandInServer {
    static final String[] PARTS = {"App", "Core", "News", "Editions", "BooksUi", "BooksAudio"};

    public interface Handler { Response handle(Request request) throws IOException; }

    public static final class Request {
        public final String method, path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final byte[] body;
        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            try (InputStream in = exchange.getRequestBody()) { body = in.readAllBytes(); }
        }
        public String header(String name) { return headers.get(name.toLowerCase()); }
        public String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    public static final class Response {
        public final int status;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public Response(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            if (contentType != null) headers.put("Content-Type", contentType);
        }
        public Response header(String name, String value) { headers.put(name, value); return this; }
    }

    private final HttpServer http;
    private final Path content;
    private final Map<String, Handler> routes = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Every request received, in order: what tests check the app sent. */
    public final List<Request> received = Collections.synchronizedList(new ArrayList<>());
    /** State kept between requests (playlists, positions, ratings, …). */
    public final Map<String, Object> state = new ConcurrentHashMap<>();

    private StandInServer(int port, Path content) throws IOException {
        this.content = content;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.createContext("/", this::dispatch);
        for (String part : PARTS) {
            try {
                Class.forName("standin." + part + "Endpoints").getMethod("register", StandInServer.class).invoke(null, this);
            } catch (ClassNotFoundException absent) {
                // that part serves nothing yet
            } catch (ReflectiveOperationException e) {
                http.stop(0);
                throw new IOException("cannot register " + part, e);
            }
        }
        http.start();
    }

    /** Starts on the port of system property standin.port or variable STANDIN_PORT (0: a free one). */
    public static StandInServer start() throws IOException {
        String port = System.getProperty("standin.port", System.getenv().getOrDefault("STANDIN_PORT", "0"));
        return start(Integer.parseInt(port));
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port, findContent());
    }

    private static Path findContent() {
        String configured = System.getProperty("standin.content");
        if (configured != null) return Paths.get(configured);
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path candidate = dir.resolve("stubs/server/content");
            if (Files.isDirectory(candidate)) return candidate;
        }
        throw new IllegalStateException("stubs/server/content not found");
    }

    public int port() { return http.getAddress().getPort(); }

    /** Base URL, e.g. http://127.0.0.1:4711 (no trailing slash). */
    public String base() { return "http://127.0.0.1:" + port(); }

    public void stop() { http.stop(0); ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow(); }

    /** Routes every path that starts with prefix to handler; the longest prefix wins. */
    public void route(String prefix, Handler handler) { routes.put(prefix, handler); }

    public Path content(String relative) { return content.resolve(relative); }

    /** A content file as text with ${BASE} replaced by this server's base URL. */
    public String template(String relative) throws IOException {
        return Files.readString(content(relative)).replace("${BASE}", base());
    }

    public static Response json(String body) { return new Response(200, body.getBytes(StandardCharsets.UTF_8), "application/json"); }

    public static Response status(int status) { return new Response(status, new byte[0], null); }

    /** A body with a strong ETag; answers 304 when the request's If-None-Match matches. */
    public static Response withEtag(Request request, byte[] body, String contentType) {
        String etag = "\"" + HexFormat.of().formatHex(sha1(body)) + "\"";
        if (etag.equals(request.header("If-None-Match"))) return status(304).header("ETag", etag);
        return new Response(200, body, contentType).header("ETag", etag);
    }

    /** A file's bytes, honouring a single "Range: bytes=a-b" request header with 206/416. */
    public static Response ranged(Request request, byte[] body, String contentType) {
        String range = request.header("Range");
        if (range == null || !range.startsWith("bytes=")) return new Response(200, body, contentType).header("Accept-Ranges", "bytes");
        String[] ends = range.substring(6).split("-", -1);
        long start = ends[0].isEmpty() ? body.length - Long.parseLong(ends[1]) : Long.parseLong(ends[0]);
        long end = ends[0].isEmpty() || ends[1].isEmpty() ? body.length - 1 : Math.min(Long.parseLong(ends[1]), body.length - 1);
        if (start < 0 || start >= body.length || start > end) return status(416).header("Content-Range", "bytes */" + body.length);
        byte[] part = java.util.Arrays.copyOfRange(body, (int) start, (int) end + 1);
        return new Response(206, part, contentType).header("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
    }

    private static byte[] sha1(byte[] data) {
        try { return MessageDigest.getInstance("SHA-1").digest(data); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange);
            received.add(request);
            Handler handler = null;
            int best = -1;
            synchronized (routes) {
                for (Map.Entry<String, Handler> route : routes.entrySet()) {
                    if (request.path.startsWith(route.getKey()) && route.getKey().length() > best) {
                        best = route.getKey().length();
                        handler = route.getValue();
                    }
                }
            }
            response = handler == null ? status(404) : handler.handle(request);
        } catch (Exception e) {
            ByteArrayOutputStream trace = new ByteArrayOutputStream();
            e.printStackTrace(new java.io.PrintStream(trace));
            response = new Response(500, trace.toByteArray(), "text/plain");
        }
        response.headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
        boolean empty = response.body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(response.status, empty ? -1 : response.body.length);
        if (!empty) try (OutputStream out = exchange.getResponseBody()) { out.write(response.body); }
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start();
        System.out.println("stand-in server at " + server.base());
        Thread.currentThread().join();
    }
}
