// Stand-in for the e-paper servers: catalog SQLite and diffs, download info (free issues only), metadata, encrypted archives, covers.
package standin;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public final class EditionsEndpoints {
    /** The app id the tests give the editions module; core serves its app config with this part's keys. */
    public static final String APP_ID = "editions-demo";
    /** server.state key: catalog generation served (1 = base catalog, 2 = after the diff). */
    public static final String CATALOG_GENERATION = "editions.catalog.generation";
    /** server.state key: Boolean true answers every archive request with 503. */
    public static final String ARCHIVES_UNAVAILABLE = "editions.archives.unavailable";
    /** The variant whose pages the native renderer draws. */
    public static final String NATIVE_VARIANT = "m2021";

    /** The issue as served in one variant: JPEG pages, or pages for the native renderer ("m2021"). */
    private static final class Variant {
        JSONObject metadata;
        byte[] archive;
    }

    private static final class Issue {
        final Map<String, Variant> variants = new LinkedHashMap<>();
        boolean free;
        String key;
        String iv;
        byte[] cover;
    }

    private final StandInServer server;
    private final Map<String, Issue> issues = new LinkedHashMap<>();
    private final Map<Integer, byte[]> catalogs = new LinkedHashMap<>();
    private String diff;

    private EditionsEndpoints(StandInServer server) {
        this.server = server;
    }

    private interface JsonHandler {
        StandInServer.Response handle(StandInServer.Request request) throws Exception;
    }

    /** org.json's checked exceptions become the IOException a handler may throw. */
    private static StandInServer.Handler handler(JsonHandler handler) {
        return request -> {
            try {
                return handler.handle(request);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        };
    }

    public static void register(StandInServer server) throws Exception {
        EditionsEndpoints endpoints = new EditionsEndpoints(server);
        endpoints.build();
        server.state.putIfAbsent(CATALOG_GENERATION, 1);
        server.route("/editions/catalog/", handler(endpoints::catalog));
        server.route("/editions/download-info/", handler(endpoints::downloadInfo));
        server.route("/editions/metadata/", handler(request -> endpoints.issueFile(request, "metadata")));
        server.route("/editions/archives/", handler(request -> endpoints.issueFile(request, "archive")));
        server.route("/editions/covers/", handler(request -> endpoints.issueFile(request, "cover")));
    }

    private void build() throws Exception {
        String base = server.template("editions/catalog/demo.sql");
        diff = server.template("editions/catalog/demo-diff.sql");
        catalogs.put(1, sqlite(base));
        catalogs.put(2, sqlite(base + "\n" + diff));
        SecureRandom random = new SecureRandom();
        try (var files = Files.list(server.content("editions/issues"))) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                JSONObject metadata = new JSONObject(server.template("editions/issues/" + file.getFileName()));
                Issue issue = new Issue();
                issue.free = freeFlag(base, metadata.getString("id"));
                byte[] key = new byte[16];
                byte[] iv = new byte[16];
                random.nextBytes(key);
                random.nextBytes(iv);
                issue.key = HexFormat.of().formatHex(key);
                issue.iv = HexFormat.of().formatHex(iv);
                Variant jpeg = new Variant();
                jpeg.metadata = metadata;
                jpeg.archive = encrypt(tar(metadata), key, iv);
                Variant nativeRendered = new Variant();
                nativeRendered.metadata = nativeRendered(metadata);
                nativeRendered.archive = encrypt(tar(nativeRendered.metadata), key, iv);
                issue.variants.put(NATIVE_VARIANT, nativeRendered);
                issue.variants.put(metadata.getString("variant"), jpeg);
                issue.cover = jpeg(300, 400, color(metadata.getJSONArray("pages").getJSONObject(0)), 1);
                issues.put(metadata.getString("id"), issue);
            }
        }
    }

    /** is_available_free of the issue's row in the catalog source. */
    private static boolean freeFlag(String catalogSql, String id) {
        for (String line : catalogSql.split("\n")) {
            if (line.startsWith("INSERT INTO issues VALUES ('" + id + "'")) {
                String[] fields = line.split(", ");
                return "1".equals(fields[8]);
            }
        }
        return false;
    }

    /** The catalog: the whole database, a diff from the client's issues_hash, or nothing new. */
    private StandInServer.Response catalog(StandInServer.Request request) {
        int generation = (Integer) server.state.get(CATALOG_GENERATION);
        String clientHash = request.query.get("issues_hash");
        String currentHash = "demo-" + generation;
        if (currentHash.equals(clientHash)) {
            return new StandInServer.Response(200, new byte[0], "application/octet-stream");
        }
        if ("demo-1".equals(clientHash) && generation == 2) {
            return new StandInServer.Response(200, diff.getBytes(StandardCharsets.UTF_8), "text/plain");
        }
        return new StandInServer.Response(200, catalogs.get(generation), "application/octet-stream");
    }

    /**
     * Download info of an issue. Free issues are given to anyone; for the others there is no
     * entitlement: 400 without a token, 401 for an expired token, 403 for any other token.
     */
    private StandInServer.Response downloadInfo(StandInServer.Request request) throws Exception {
        String id = request.path.substring("/editions/download-info/".length()).replace(".json", "");
        Issue issue = issues.get(id);
        String variant = null;
        for (String accepted : request.query.getOrDefault("accepted_variants", "").split(",\\s*")) {
            if (variant == null && issue != null && issue.variants.containsKey(accepted)) {
                variant = accepted;
            }
        }
        if (variant == null) {
            return StandInServer.status(404);
        }
        if (!issue.free) {
            String authorization = request.header("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ")) {
                return StandInServer.status(400);
            }
            return StandInServer.status(authorization.startsWith("Bearer expired") ? 401 : 403);
        }
        JSONObject info = new JSONObject()
                .put("archive_url", server.base() + "/editions/archives/" + id + "-" + variant + "-1.tar")
                .put("metadata_url", server.base() + "/editions/metadata/" + id + "-" + variant + "-1.json")
                .put("variant_name", variant)
                .put("metadata_version", 1)
                .put("package_version", 1)
                .put("key", issue.key)
                .put("iv", issue.iv);
        return StandInServer.json(info.toString());
    }

    private StandInServer.Response issueFile(StandInServer.Request request, String kind) throws Exception {
        String name = request.path.substring(request.path.lastIndexOf('/') + 1);
        Issue issue = issues.get(name.length() >= 36 ? name.substring(0, 36) : name);
        if (issue == null) {
            return StandInServer.status(404);
        }
        if (kind.equals("cover")) {
            return new StandInServer.Response(200, issue.cover, "image/jpeg");
        }
        int versionStart = name.lastIndexOf('-');
        Variant variant = versionStart > 37 ? issue.variants.get(name.substring(37, versionStart)) : null;
        switch (kind) {
            case "metadata":
                return variant == null ? StandInServer.status(404) : StandInServer.json(variant.metadata.toString());
            case "archive":
                if (Boolean.TRUE.equals(server.state.get(ARCHIVES_UNAVAILABLE))) {
                    return StandInServer.status(503);
                }
                return variant == null ? StandInServer.status(404) : StandInServer.ranged(request, variant.archive, "application/x-tar");
            default:
                return StandInServer.status(404);
        }
    }

    /**
     * The native-rendered variant of an issue: each page is an MDF page with its bitmap and text
     * stores, AVIF thumbnails and a common bitmap store. The stand-in renderer draws whatever they hold.
     */
    private static JSONObject nativeRendered(JSONObject jpeg) throws Exception {
        JSONObject metadata = new JSONObject(jpeg.toString())
                .put("variant", NATIVE_VARIANT)
                .put("nativeRenderVariant", true)
                .put("commonBitmapStorePath", "common.bms");
        JSONArray pages = metadata.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            JSONObject portrait = pages.getJSONObject(i).getJSONObject("orientations").getJSONObject("portrait");
            JSONObject file = portrait.getJSONObject("file");
            String base = "pages/" + (i + 1);
            portrait.put("file", new JSONObject().put("type", "mdf").put("mdf", base + ".mdf").put("bitmapStore", base + ".bms")
                    .put("textStore", base + ".txs").put("contentData", file.getString("contentData")));
            portrait.getJSONArray("thumbnails").getJSONObject(0).put("path", "pages/thumb_" + (i + 1) + ".avif");
        }
        return metadata;
    }

    private static byte[] sqlite(String sql) throws IOException {
        Path file = Files.createTempFile("editions-catalog", ".sqlite3");
        try (Connection connection = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file, new java.util.Properties());
             Statement statement = connection.createStatement()) {
            for (String line : sql.split("\n")) {
                String trimmed = line.trim();
                if (!trimmed.isEmpty() && !trimmed.startsWith("--")) {
                    statement.executeUpdate(trimmed);
                }
            }
        } catch (java.sql.SQLException e) {
            throw new IOException(e);
        }
        byte[] bytes = Files.readAllBytes(file);
        Files.delete(file);
        return bytes;
    }

    /** The issue's files: each page as a JPEG, its thumbnail and its content data (links, crosswords). */
    private static byte[] tar(JSONObject metadata) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes)) {
            if (metadata.has("commonBitmapStorePath")) {
                put(tar, metadata.getString("commonBitmapStorePath"), "common bitmap store".getBytes(StandardCharsets.UTF_8));
            }
            JSONArray pages = metadata.getJSONArray("pages");
            for (int i = 0; i < pages.length(); i++) {
                JSONObject page = pages.getJSONObject(i);
                JSONObject portrait = page.getJSONObject("orientations").getJSONObject("portrait");
                JSONArray size = portrait.getJSONArray("size");
                JSONObject file = portrait.getJSONObject("file");
                Color color = color(page);
                JSONObject thumbnail = portrait.getJSONArray("thumbnails").getJSONObject(0);
                JSONArray thumbnailSize = thumbnail.getJSONArray("size");
                if (file.getString("type").equals("mdf")) {
                    for (String key : new String[] {"mdf", "bitmapStore", "textStore"}) {
                        put(tar, file.getString(key), ("page " + (i + 1) + " " + key).getBytes(StandardCharsets.UTF_8));
                    }
                    put(tar, thumbnail.getString("path"), ("thumbnail " + (i + 1)).getBytes(StandardCharsets.UTF_8));
                } else {
                    put(tar, file.getString("path"), jpeg(size.getInt(0), size.getInt(1), color, i + 1));
                    put(tar, thumbnail.getString("path"), jpeg(thumbnailSize.getInt(0), thumbnailSize.getInt(1), color, i + 1));
                }
                put(tar, file.getString("contentData"), new JSONObject().put("links", page.getJSONArray("links"))
                        .putOpt("crosswords", page.optJSONArray("crosswords")).toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static void put(TarArchiveOutputStream tar, String name, byte[] data) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setSize(data.length);
        tar.putArchiveEntry(entry);
        tar.write(data);
        tar.closeArchiveEntry();
    }

    private static byte[] encrypt(byte[] tar, byte[] key, byte[] iv) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(tar);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static Color color(JSONObject page) throws Exception {
        return Color.decode(page.optString("color", "#808080"));
    }

    /** A plain page: one colour with as many white bars as its page number (no fonts needed). */
    private static byte[] jpeg(int width, int height, Color color, int number) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.WHITE);
        int bar = Math.max(2, height / 20);
        for (int i = 0; i < number; i++) {
            graphics.fillRect(width / 10, height / 10 + i * 2 * bar, width * 8 / 10, bar);
        }
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
