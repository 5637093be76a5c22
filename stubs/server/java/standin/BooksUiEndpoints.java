// Stand-in for the book library's servers: compositions, item info, search, access check, EPUB3 and old-format book files and reading lists.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * Content comes from stubs/server/content/booksui: books.json (the books' metadata, their EPUB3 or
 * old text format sources and keys) and composition feeds that list books by guid. Compositions and item info that
 * are not this part's are passed on to the books-audio routes of the same server, so one appconfig
 * prefix serves both. Paid items are not entitled; EPUB3 files are built from their source files
 * with every entry encrypted under the key that the item's download info hands out, an old-format
 * book as a tar of its files (book.book, book.text, book.bitmap) encrypted whole under its key.
 */
public final class BooksUiEndpoints {
    public static final String PREFIX = "/books-ui";

    private BooksUiEndpoints() {}

    public static void register(StandInServer server) {
        server.route(PREFIX + "/compositions/", r -> composition(server, r));
        server.route(PREFIX + "/info/", r -> r.path.endsWith("/metadata") ? metadata(server, r) : downloadInfo(server, r));
        server.route(PREFIX + "/access/", r -> access(server, r));
        server.route(PREFIX + "/epub3/", r -> epub3(server, r));
        server.route(PREFIX + "/books/", r -> archive(server, r));
        server.route(PREFIX + "/search", r -> search(server, r));
        server.route(PREFIX + "/reading-list", r -> list(server, r, "booksui.readingList"));
        server.route(PREFIX + "/read-books", r -> list(server, r, "booksui.readBooks"));
    }

    private static String last(String path) { return path.substring(path.lastIndexOf('/') + 1); }

    private static boolean signedIn(StandInServer.Request r) {
        String auth = r.header("Authorization");
        return auth != null && auth.startsWith("Bearer ") && auth.length() > 7;
    }

    private static JsonObject books(StandInServer server) throws IOException {
        return JsonParser.parseString(server.template("booksui/books.json")).getAsJsonObject();
    }

    private static JsonObject item(StandInServer server, String guid) throws IOException {
        JsonElement item = books(server).getAsJsonObject("books").get(guid);
        return item == null ? null : item.getAsJsonObject();
    }

    /** GET compositions/{name}.json: this part's feeds with their books filled in, else the books-audio feed. */
    private static StandInServer.Response composition(StandInServer server, StandInServer.Request r) throws IOException {
        String name = last(r.path);
        Path file = server.content("booksui/compositions/" + name);
        if (!Files.isRegularFile(file)) return forward(server, r, "/books-audio/compositions/" + name);
        JsonObject feed = JsonParser.parseString(server.template("booksui/compositions/" + name)).getAsJsonObject();
        JsonObject data = feed.getAsJsonObject("data");
        JsonObject all = books(server).getAsJsonObject("books");
        JsonObject listed = data.getAsJsonObject("books");
        for (JsonElement list : data.getAsJsonArray("book_lists")) {
            for (JsonElement guid : list.getAsJsonObject().getAsJsonArray("books")) {
                if (all.has(guid.getAsString())) listed.add(guid.getAsString(), all.get(guid.getAsString()));
            }
        }
        return StandInServer.withEtag(r, feed.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    /** POST info/metadata {"book_guids":[...]}: this part's books here, the rest from books-audio. */
    private static StandInServer.Response metadata(StandInServer server, StandInServer.Request r) throws IOException {
        JsonObject all = books(server).getAsJsonObject("books");
        JsonArray mine = new JsonArray();
        JsonArray others = new JsonArray();
        for (JsonElement guid : JsonParser.parseString(r.text()).getAsJsonObject().getAsJsonArray("book_guids")) {
            if (all.has(guid.getAsString())) mine.add(all.get(guid.getAsString())); else others.add(guid);
        }
        JsonObject data;
        if (others.isEmpty()) {
            data = new JsonObject();
            for (String key : new String[] {"books", "albums", "playlists", "podcast_episodes", "not_found"}) data.add(key, new JsonArray());
        } else {
            JsonObject request = new JsonObject();
            request.add("book_guids", others);
            StandInServer.Response answer = call(server, "POST", "/books-audio/info/metadata", request.toString().getBytes(StandardCharsets.UTF_8), r);
            if (answer.status != 200) return answer;
            data = JsonParser.parseString(new String(answer.body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("data");
        }
        data.getAsJsonArray("books").addAll(mine);
        JsonObject body = new JsonObject();
        body.add("data", data);
        return StandInServer.json(body.toString());
    }

    /** GET info/{guid}.json: download info of this part's books (paid ones are not entitled), else books-audio's. */
    private static StandInServer.Response downloadInfo(StandInServer server, StandInServer.Request r) throws IOException {
        String guid = last(r.path).replace(".json", "");
        JsonObject item = item(server, guid);
        if (item == null) return forward(server, r, "/books-audio/info/" + last(r.path));
        if (!item.get("freely_available").getAsBoolean()) return StandInServer.status(signedIn(r) ? 403 : 401);
        JsonObject info = new JsonObject();
        for (String key : new String[] {"title", "author", "kind", "cover_url"}) info.add(key, item.get(key));
        info.addProperty("version", 1);
        JsonElement keys = books(server).getAsJsonObject("epub3").get(guid);
        if (keys != null) {
            info.addProperty("epub3_url", server.base() + PREFIX + "/epub3/" + guid + ".epub");
            info.add("epub3_key", keys.getAsJsonObject().get("key"));
            info.add("epub3_iv", keys.getAsJsonObject().get("iv"));
        }
        JsonElement legacy = books(server).getAsJsonObject("legacy").get(guid);
        if (legacy != null) {
            info.addProperty("url", server.base() + PREFIX + "/books/" + guid + ".tar");
            info.add("key", legacy.getAsJsonObject().get("key"));
            info.add("iv", legacy.getAsJsonObject().get("iv"));
        }
        JsonObject body = new JsonObject();
        body.add("data", info);
        return StandInServer.json(body.toString());
    }

    /** GET access/{guid}: 401 without a token; free items 200, paid ones 403 (the test user has no entitlements). */
    private static StandInServer.Response access(StandInServer server, StandInServer.Request r) throws IOException {
        if (!signedIn(r)) return StandInServer.status(401);
        JsonObject item = item(server, last(r.path));
        if (item == null) return StandInServer.status(404);
        return StandInServer.status(item.get("freely_available").getAsBoolean() ? 200 : 403);
    }

    /** GET epub3/{guid}.epub: the book's source files as an EPUB zip, each entry AES/CBC encrypted with its key. */
    private static StandInServer.Response epub3(StandInServer server, StandInServer.Request r) throws IOException {
        String guid = last(r.path).replace(".epub", "");
        JsonElement keys = books(server).getAsJsonObject("epub3").get(guid);
        if (keys == null) return StandInServer.status(404);
        Path source = server.content("booksui/" + keys.getAsJsonObject().get("source").getAsString());
        List<Path> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(source)) {
            walk.filter(Files::isRegularFile).sorted().forEach(files::add);
        }
        // The mimetype entry comes first, as EPUB readers expect.
        files.sort((a, b) -> a.getFileName().toString().equals("mimetype") ? -1 : b.getFileName().toString().equals("mimetype") ? 1 : 0);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Path file : files) {
                byte[] data = encrypt(Files.readAllBytes(file), keys.getAsJsonObject().get("key").getAsString(), keys.getAsJsonObject().get("iv").getAsString());
                ZipEntry entry = new ZipEntry(source.relativize(file).toString().replace('\\', '/'));
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setCrc(crc.getValue());
                out.putNextEntry(entry);
                out.write(data);
                out.closeEntry();
            }
        }
        return StandInServer.ranged(r, zip.toByteArray(), "application/epub+zip");
    }

    /** GET books/{guid}.tar: an old-format book's files as a tar, encrypted whole (AES/CBC) with its key. */
    private static StandInServer.Response archive(StandInServer server, StandInServer.Request r) throws IOException {
        String guid = last(r.path).replace(".tar", "");
        JsonElement keys = books(server).getAsJsonObject("legacy").get(guid);
        if (keys == null) return StandInServer.status(404);
        Path source = server.content("booksui/" + keys.getAsJsonObject().get("source").getAsString());
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(tar); Stream<Path> files = Files.list(source)) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                TarArchiveEntry entry = new TarArchiveEntry(file.getFileName().toString());
                entry.setSize(Files.size(file));
                out.putArchiveEntry(entry);
                out.write(Files.readAllBytes(file));
                out.closeArchiveEntry();
            }
        }
        byte[] body = encrypt(tar.toByteArray(), keys.getAsJsonObject().get("key").getAsString(), keys.getAsJsonObject().get("iv").getAsString());
        return StandInServer.ranged(r, body, "application/x-tar");
    }

    private static byte[] encrypt(byte[] data, String keyHex, String ivHex) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(keyHex), "AES"), new IvParameterSpec(HexFormat.of().parseHex(ivHex)));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * GET search?q=…&filter=kind:[book,album]&&categories:…: the held books whose title or author
     * contains the query, of the asked kinds, in title order.
     */
    private static StandInServer.Response search(StandInServer server, StandInServer.Request r) throws IOException {
        String query = r.query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        String filter = r.query.getOrDefault("filter", "");
        List<String> kinds = new ArrayList<>();
        int start = filter.indexOf("kind:[");
        if (start >= 0) {
            for (String kind : filter.substring(start + 6, filter.indexOf(']', start)).split(",")) if (!kind.isBlank()) kinds.add(kind.trim());
        }
        Map<String, JsonObject> held = new LinkedHashMap<>();
        books(server).getAsJsonObject("books").entrySet().forEach(e -> held.put(e.getKey(), e.getValue().getAsJsonObject()));
        try (Stream<Path> feeds = Files.list(server.content("booksaudio/compositions"))) {
            for (Path feed : (Iterable<Path>) feeds::iterator) {
                JsonObject data = JsonParser.parseString(server.template("booksaudio/compositions/" + feed.getFileName())).getAsJsonObject().getAsJsonObject("data");
                data.getAsJsonObject("books").entrySet().forEach(e -> held.putIfAbsent(e.getKey(), e.getValue().getAsJsonObject()));
            }
        }
        JsonObject data = new JsonObject();
        for (String key : new String[] {"books", "albums", "playlists", "podcast_episodes"}) data.add(key, new JsonObject());
        JsonArray order = new JsonArray();
        held.values().stream()
                .filter(item -> kinds.isEmpty() || kinds.contains(kind(item)))
                .filter(item -> text(item, "title").contains(query) || text(item, "author").contains(query) || text(item, "artist").contains(query))
                .sorted((a, b) -> text(a, "title").compareTo(text(b, "title")))
                .forEach(item -> {
                    String kind = kind(item);
                    data.getAsJsonObject(kind.equals("album") ? "albums" : kind.equals("playlist") ? "playlists" : "books").add(item.get("guid").getAsString(), item);
                    order.add(item.get("guid"));
                });
        data.add("order", order);
        JsonObject body = new JsonObject();
        body.add("data", data);
        return StandInServer.json(body.toString());
    }

    private static String kind(JsonObject item) { return item.has("kind") ? item.get("kind").getAsString() : "book"; }

    private static String text(JsonObject item, String key) {
        return item.has(key) ? item.get(key).getAsString().toLowerCase(Locale.ROOT) : "";
    }

    /**
     * GET: the user's list; POST {"edits":[{"contentGuid","newState":"active"|"removed","changedAt"}],
     * "currentTime"}: the edits applied, then the list. Answers {"items":[{"contentGuid","addedAt"}]}.
     */
    @SuppressWarnings("unchecked")
    private static StandInServer.Response list(StandInServer server, StandInServer.Request r, String key) {
        if (!signedIn(r)) return StandInServer.status(401);
        Map<String, String> items = (Map<String, String>) server.state.computeIfAbsent(key, k -> new LinkedHashMap<String, String>());
        synchronized (items) {
            if (r.method.equals("POST")) {
                for (JsonElement edit : JsonParser.parseString(r.text()).getAsJsonObject().getAsJsonArray("edits")) {
                    JsonObject e = edit.getAsJsonObject();
                    String guid = e.get("contentGuid").getAsString();
                    if (e.get("newState").getAsString().equals("removed")) {
                        items.remove(guid);
                    } else {
                        items.putIfAbsent(guid, e.has("changedAt") ? e.get("changedAt").getAsString() : date(new Date()));
                    }
                }
            } else if (!r.method.equals("GET")) {
                return StandInServer.status(405);
            }
            JsonArray list = new JsonArray();
            items.forEach((guid, added) -> {
                JsonObject item = new JsonObject();
                item.addProperty("contentGuid", guid);
                item.addProperty("addedAt", added);
                list.add(item);
            });
            JsonObject body = new JsonObject();
            body.add("items", list);
            return StandInServer.json(body.toString());
        }
    }

    private static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** Passes the request on to another route of this server and hands back its answer. */
    private static StandInServer.Response forward(StandInServer server, StandInServer.Request r, String path) throws IOException {
        return call(server, r.method, path, r.body, r);
    }

    private static StandInServer.Response call(StandInServer server, String method, String path, byte[] body, StandInServer.Request original) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(server.base() + path).toURL().openConnection();
        connection.setRequestMethod(method);
        for (String header : new String[] {"Authorization", "If-None-Match", "Content-Type", "Range"}) {
            String value = original.header(header);
            if (value != null) connection.setRequestProperty(header, value);
        }
        if (body != null && body.length > 0) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
        }
        int status = connection.getResponseCode();
        byte[] bytes;
        try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            bytes = in == null ? new byte[0] : in.readAllBytes();
        }
        StandInServer.Response response = new StandInServer.Response(status, bytes, connection.getContentType());
        String etag = connection.getHeaderField("ETag");
        if (etag != null) response.header("ETag", etag);
        return response;
    }
}
