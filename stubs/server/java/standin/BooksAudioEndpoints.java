// Stand-in for the audiobook, podcast, playlist, position-sync and ratings servers of the book library.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;

/**
 * Content comes from stubs/server/content/booksaudio: composition feeds, podcast series and a silent MP3.
 * Download info and track metadata follow from the feed's items. Playlists, positions and ratings are
 * kept in the server's state per signed-in user (any Bearer token stands for the one test user).
 * Paid items are not entitled: their download info answers 403. Recommendations take the feed member's
 * request body: {"title", "product"?: guid, "limit"?: n}.
 */
public final class BooksAudioEndpoints {
    public static final String PREFIX = "/books-audio";
    static final String USER = "test-user";

    private BooksAudioEndpoints() {}

    public static void register(StandInServer server) {
        server.route(PREFIX + "/compositions/", r -> feedFile(server, r, "compositions/"));
        server.route(PREFIX + "/podcasts/", r -> feedFile(server, r, "podcasts/"));
        server.route(PREFIX + "/info/", r -> r.path.endsWith("/metadata") ? metadata(server, r) : downloadInfo(server, r));
        // Members' audio (paid episodes) takes the user's token ("?token="): none is refused (401), the test user's is not entitled (403).
        server.route(PREFIX + "/audio/", r -> r.path.contains("/members/") ? StandInServer.status(r.query.containsKey("token") ? 403 : 401)
            : StandInServer.ranged(r, Files.readAllBytes(server.content("booksaudio/audio/" + last(r.path))), "audio/mpeg"));
        server.route(PREFIX + "/covers/", r -> new StandInServer.Response(200, cover(), "image/png"));
        server.route(PREFIX + "/track-metadata", r -> trackMetadata(server, r));
        server.route(PREFIX + "/playlists/", r -> playlists(server, r));
        server.route(PREFIX + "/positions/", r -> positions(server, r));
        server.route(PREFIX + "/ratings/", r -> ratings(server, r));
        server.route(PREFIX + "/recommendations/", r -> recommendations(server, r));
    }

    private static String last(String path) { return path.substring(path.lastIndexOf('/') + 1); }

    private static boolean signedIn(StandInServer.Request r) {
        String auth = r.header("Authorization");
        return auth != null && auth.startsWith("Bearer ") && auth.length() > 7;
    }

    private static StandInServer.Response json(JsonElement element) { return StandInServer.json(element.toString()); }

    private static StandInServer.Response feedFile(StandInServer server, StandInServer.Request r, String dir) throws IOException {
        String file = "booksaudio/" + dir + last(r.path);
        if (!Files.exists(server.content(file))) return StandInServer.status(404);
        return StandInServer.withEtag(r, server.template(file).getBytes(java.nio.charset.StandardCharsets.UTF_8), "application/json");
    }

    /** All items of all composition feeds, by guid. */
    private static Map<String, JsonObject> items(StandInServer server) throws IOException {
        Map<String, JsonObject> items = new LinkedHashMap<>();
        try (var files = Files.list(server.content("booksaudio/compositions"))) {
            for (var file : (Iterable<java.nio.file.Path>) files::iterator) {
                JsonObject data = JsonParser.parseString(server.template("booksaudio/compositions/" + file.getFileName())).getAsJsonObject().getAsJsonObject("data");
                data.getAsJsonObject("books").entrySet().forEach(e -> items.put(e.getKey(), e.getValue().getAsJsonObject()));
            }
        }
        return items;
    }

    private static Map<String, JsonObject> episodes(StandInServer server) throws IOException {
        Map<String, JsonObject> episodes = new LinkedHashMap<>();
        try (var files = Files.list(server.content("booksaudio/podcasts"))) {
            for (var file : (Iterable<java.nio.file.Path>) files::iterator) {
                JsonObject series = JsonParser.parseString(server.template("booksaudio/podcasts/" + file.getFileName())).getAsJsonObject().getAsJsonObject("data");
                series.getAsJsonArray("episodes").forEach(e -> episodes.put(e.getAsJsonObject().get("guid").getAsString(), e.getAsJsonObject()));
            }
        }
        return episodes;
    }

    /** POST /info/metadata {"book_guids":[...]}: each guid sorted into books, albums, playlists, podcast_episodes or not_found. */
    private static StandInServer.Response metadata(StandInServer server, StandInServer.Request r) throws IOException {
        Map<String, JsonObject> items = items(server);
        Map<String, JsonObject> episodes = episodes(server);
        JsonObject data = new JsonObject();
        for (String key : new String[] {"books", "albums", "playlists", "podcast_episodes", "not_found"}) data.add(key, new JsonArray());
        for (JsonElement guid : JsonParser.parseString(r.text()).getAsJsonObject().getAsJsonArray("book_guids")) {
            JsonObject item = items.get(guid.getAsString());
            JsonObject episode = episodes.get(guid.getAsString());
            if (item != null) {
                String kind = item.has("kind") ? item.get("kind").getAsString() : "book";
                data.getAsJsonArray(kind.equals("album") ? "albums" : kind.equals("playlist") ? "playlists" : "books").add(item);
            } else if (episode != null) {
                JsonObject copy = episode.deepCopy();
                copy.addProperty("kind", "podcast_episode");
                data.getAsJsonArray("podcast_episodes").add(copy);
            } else {
                data.getAsJsonArray("not_found").add(guid);
            }
        }
        JsonObject body = new JsonObject();
        body.add("data", data);
        return json(body);
    }

    /** GET /info/{guid}.json: download info of a feed item; paid items answer 403 (not entitled). */
    private static StandInServer.Response downloadInfo(StandInServer server, StandInServer.Request r) throws IOException {
        JsonObject item = items(server).get(last(r.path).replace(".json", ""));
        if (item == null) return StandInServer.status(404);
        boolean free = item.has("freely_available") && item.get("freely_available").getAsBoolean();
        if (!free) return StandInServer.status(signedIn(r) ? 403 : 401);
        JsonObject info = new JsonObject();
        info.add("cover_url", item.has("cover_url") ? item.get("cover_url") : new com.google.gson.JsonPrimitive(server.base() + PREFIX + "/covers/" + item.get("guid").getAsString() + ".png"));
        for (String key : new String[] {"author", "artist", "title", "kind", "audio"}) if (item.has(key)) info.add(key, item.get(key));
        info.addProperty("version", 1);
        JsonObject body = new JsonObject();
        body.add("data", info);
        return json(body);
    }

    /** POST {"track_guids":[...]}: the audio items of the feeds with those guids. */
    private static StandInServer.Response trackMetadata(StandInServer server, StandInServer.Request r) throws IOException {
        if (!signedIn(r)) return StandInServer.status(401);
        Map<String, JsonObject> tracks = new LinkedHashMap<>();
        for (JsonObject item : items(server).values()) {
            if (item.has("audio")) item.getAsJsonObject("audio").getAsJsonArray("items").forEach(t -> tracks.put(t.getAsJsonObject().get("guid").getAsString(), t.getAsJsonObject()));
        }
        JsonArray data = new JsonArray();
        for (JsonElement guid : JsonParser.parseString(r.text()).getAsJsonObject().getAsJsonArray("track_guids")) {
            if (tracks.containsKey(guid.getAsString())) data.add(tracks.get(guid.getAsString()));
        }
        JsonObject body = new JsonObject();
        body.add("data", data);
        return json(body);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, JsonObject> userPlaylists(StandInServer server) {
        return (Map<String, JsonObject>) server.state.computeIfAbsent("booksaudio.playlists." + USER, k -> new LinkedHashMap<String, JsonObject>());
    }

    /** by-user (GET, ETag), create (POST), {guid} (POST edit with previousRevision, 400 on conflict; DELETE). */
    private static StandInServer.Response playlists(StandInServer server, StandInServer.Request r) {
        if (!signedIn(r)) return StandInServer.status(401);
        Map<String, JsonObject> playlists = userPlaylists(server);
        String name = last(r.path);
        synchronized (playlists) {
            if (name.equals("by-user") && r.method.equals("GET")) {
                JsonArray list = new JsonArray();
                playlists.values().forEach(list::add);
                JsonObject body = new JsonObject();
                body.add("playlists", list);
                return StandInServer.withEtag(r, body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8), "application/json");
            }
            if (r.method.equals("DELETE")) return StandInServer.status(playlists.remove(name) == null ? 404 : 200);
            if (!r.method.equals("POST")) return StandInServer.status(405);
            JsonObject edit = JsonParser.parseString(r.text()).getAsJsonObject();
            JsonObject playlist;
            if (name.equals("create")) {
                playlist = new JsonObject();
                playlist.addProperty("playlistId", UUID.randomUUID().toString());
                playlist.addProperty("revision", 0);
                playlist.addProperty("editable", true);
            } else {
                playlist = playlists.get(name);
                if (playlist == null) return StandInServer.status(404);
                JsonElement previous = edit.get("previousRevision");
                if (previous == null || previous.isJsonNull() || previous.getAsInt() != playlist.get("revision").getAsInt()) return StandInServer.status(400);
                playlist.addProperty("revision", playlist.get("revision").getAsInt() + 1);
            }
            for (String key : new String[] {"tracks", "name", "description", "coverImageURL"}) if (edit.has(key)) playlist.add(key, edit.get(key));
            playlist.addProperty("changedAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
            playlists.put(playlist.get("playlistId").getAsString(), playlist);
            return json(playlist);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, JsonObject> stateMap(StandInServer server, String key) {
        return (Map<String, JsonObject>) server.state.computeIfAbsent("booksaudio." + key, k -> new LinkedHashMap<String, JsonObject>());
    }

    /** userRegistration, deviceRegistration, positions?user_key= (GET, ETag) and position (POST). */
    private static StandInServer.Response positions(StandInServer server, StandInServer.Request r) {
        if (!signedIn(r)) return StandInServer.status(401);
        Map<String, JsonObject> devices = stateMap(server, "devices");
        Map<String, JsonObject> positions = stateMap(server, "positions");
        synchronized (positions) {
            switch (last(r.path)) {
                case "userRegistration": {
                    JsonObject body = new JsonObject();
                    body.addProperty("user_key", UUID.nameUUIDFromBytes(USER.getBytes()).toString());
                    return json(body);
                }
                case "deviceRegistration": {
                    JsonObject device = JsonParser.parseString(r.text()).getAsJsonObject();
                    String key = UUID.randomUUID().toString();
                    devices.put(key, device);
                    JsonObject body = new JsonObject();
                    body.addProperty("device_key", key);
                    return json(body);
                }
                case "position": {
                    JsonObject upload = JsonParser.parseString(r.text()).getAsJsonObject();
                    String deviceKey = upload.get("device_key").getAsString();
                    JsonObject device = devices.get(deviceKey);
                    if (device == null) return StandInServer.status(400);
                    JsonObject content = upload.getAsJsonObject("content_key");
                    JsonObject stored = new JsonObject();
                    stored.add("content_key", content);
                    stored.addProperty("device_key", deviceKey);
                    stored.add("device_name", device.get("name"));
                    stored.add("position", upload.get("position"));
                    stored.addProperty("time", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
                    stored.addProperty("user_key", upload.get("user_key").getAsString());
                    positions.put(deviceKey + "/" + content.get("type").getAsString() + "/" + content.get("id").getAsString(), stored);
                    return StandInServer.status(200);
                }
                case "positions": {
                    String user = r.query.get("user_key");
                    JsonArray list = new JsonArray();
                    positions.values().stream().filter(p -> p.get("user_key").getAsString().equals(user)).forEach(list::add);
                    JsonObject body = new JsonObject();
                    body.add("positions", list);
                    return StandInServer.withEtag(r, body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8), "application/json");
                }
                default:
                    return StandInServer.status(404);
            }
        }
    }

    /** summaries (GET, ETag), by-user (GET, ETag) and {guid} (POST {"rating":n}, 1..5). */
    private static StandInServer.Response ratings(StandInServer server, StandInServer.Request r) {
        Map<String, JsonObject> ratings = stateMap(server, "ratings");
        String name = last(r.path);
        synchronized (ratings) {
            if (name.equals("summaries")) {
                Map<String, int[]> sums = new LinkedHashMap<>();
                ratings.values().forEach(byUser -> byUser.entrySet().forEach(e -> {
                    int[] sum = sums.computeIfAbsent(e.getKey(), k -> new int[2]);
                    sum[0]++;
                    sum[1] += e.getValue().getAsInt();
                }));
                JsonObject summaries = new JsonObject();
                sums.forEach((guid, sum) -> {
                    JsonObject summary = new JsonObject();
                    summary.addProperty("count", sum[0]);
                    summary.addProperty("mean", (double) sum[1] / sum[0]);
                    summaries.add(guid, summary);
                });
                JsonObject body = new JsonObject();
                body.add("summaries", summaries);
                return StandInServer.withEtag(r, body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8), "application/json");
            }
            if (!signedIn(r)) return StandInServer.status(401);
            JsonObject byUser = ratings.computeIfAbsent(USER, k -> new JsonObject());
            if (name.equals("by-user")) {
                JsonObject body = new JsonObject();
                body.add("ratings", byUser);
                return StandInServer.withEtag(r, body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8), "application/json");
            }
            if (!r.method.equals("POST")) return StandInServer.status(405);
            int rating = JsonParser.parseString(r.text()).getAsJsonObject().get("rating").getAsInt();
            if (rating < 1 || rating > 5) return StandInServer.status(400);
            byUser.addProperty(name, rating);
            return StandInServer.status(200);
        }
    }

    /**
     * POST recommendations/customer (signed in): the free items the user has not rated yet;
     * POST recommendations/product: the other items of the product's kind. One titled group, with ETag.
     */
    private static StandInServer.Response recommendations(StandInServer server, StandInServer.Request r) throws IOException {
        if (!r.method.equals("POST")) return StandInServer.status(405);
        boolean customer = last(r.path).equals("customer");
        if (customer && !signedIn(r)) return StandInServer.status(401);
        JsonObject request = JsonParser.parseString(r.text()).getAsJsonObject();
        Map<String, JsonObject> items = items(server);
        JsonObject product = request.has("product") ? items.get(request.get("product").getAsString()) : null;
        if (!customer && product == null) return StandInServer.status(400);
        JsonObject rated = stateMap(server, "ratings").getOrDefault(USER, new JsonObject());
        int limit = request.has("limit") ? request.get("limit").getAsInt() : Integer.MAX_VALUE;
        JsonArray guids = new JsonArray();
        for (JsonObject item : items.values()) {
            String guid = item.get("guid").getAsString();
            boolean fits = customer
                ? item.has("freely_available") && item.get("freely_available").getAsBoolean() && !rated.has(guid)
                : item != product && item.get("kind").equals(product.get("kind"));
            if (fits && guids.size() < limit) guids.add(guid);
        }
        JsonObject group = new JsonObject();
        group.add("title", request.get("title"));
        group.add("recommendations", guids);
        JsonArray results = new JsonArray();
        results.add(group);
        JsonObject body = new JsonObject();
        body.add("results", results);
        return StandInServer.withEtag(r, body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8), "application/json");
    }

    /** A 1x1 PNG in one colour: the placeholder cover of every item. */
    private static byte[] cover() throws IOException {
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0x3F6E8C);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
