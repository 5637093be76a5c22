// Stand-in news server: section feeds, article documents, images, search, the saved-articles list
// API with each reader's feed of saved articles, and page bookmarks (kept as server state), from
// stubs/server/content/news.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public final class NewsEndpoints {
    private NewsEndpoints() {
    }

    public static void register(StandInServer server) {
        server.route("/news/sections/", request -> {
            String file = "news/sections/" + lastSegment(request.path) + ".json";
            if (!Files.isRegularFile(server.content(file))) return StandInServer.status(404);
            return StandInServer.withEtag(request, server.template(file).getBytes(StandardCharsets.UTF_8), "application/json");
        });
        server.route("/news/articles/", request -> {
            String file = "news/articles/" + lastSegment(request.path) + ".json";
            if (!Files.isRegularFile(server.content(file))) return StandInServer.status(404);
            return StandInServer.json(server.template(file));
        });
        server.route("/news/images/", request -> {
            Path file = server.content("news/images/" + lastSegment(request.path));
            if (!Files.isRegularFile(file)) return StandInServer.status(404);
            return new StandInServer.Response(200, Files.readAllBytes(file), "image/png");
        });
        server.route("/news/search", request -> search(server, request.query.getOrDefault("q", "")));
        server.route("/news/lists", request -> lists(server, request));
        server.route("/news/saved", request -> savedFeed(server, request));
        server.route("/news/bookmarks", request -> bookmarks(server, request));
    }

    private static String lastSegment(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        // no way out of the content folder
        return name.replace("..", "");
    }

    /** The items of all section feeds, section by section. */
    private static List<JsonObject> sectionItems(StandInServer server) throws IOException {
        List<Path> sections = new ArrayList<>();
        try (Stream<Path> files = Files.list(server.content("news/sections"))) {
            files.sorted().forEach(sections::add);
        }
        List<JsonObject> items = new ArrayList<>();
        for (Path section : sections) {
            JsonObject feed = JsonParser.parseString(server.template("news/sections/" + section.getFileName())).getAsJsonObject();
            feed.getAsJsonArray("articles").forEach(item -> items.add(item.getAsJsonObject()));
        }
        return items;
    }

    private static JsonObject feed(String name, JsonArray articles) {
        JsonObject result = new JsonObject();
        JsonObject section = new JsonObject();
        section.addProperty("name", name);
        result.add("section", section);
        result.add("articles", articles);
        return result;
    }

    /** Articles of all sections whose title or summary contains the query, as a feed. */
    private static StandInServer.Response search(StandInServer server, String query) throws IOException {
        JsonArray found = new JsonArray();
        String needle = query.toLowerCase(Locale.ROOT).trim();
        for (JsonObject article : sectionItems(server)) {
            String text = (string(article, "title") + " " + string(article, "summary")).toLowerCase(Locale.ROOT);
            if (!needle.isEmpty() && article.has("title") && text.contains(needle)) found.add(article);
        }
        return StandInServer.json(feed("Search: " + query, found).toString());
    }

    /**
     * The feed of the reader's "saved" list (the app config's saved-articles list id): the section
     * articles it names, in the order saved; a request without a reader's token gets an empty feed.
     */
    private static StandInServer.Response savedFeed(StandInServer server, StandInServer.Request request) throws IOException {
        List<String> saved = new ArrayList<>();
        Map<String, List<String>> lists = readerLists(server, request);
        if (lists != null) {
            synchronized (lists) {
                saved.addAll(lists.getOrDefault("saved", List.of()));
            }
        }
        JsonArray articles = new JsonArray();
        List<JsonObject> items = sectionItems(server);
        for (String id : saved) {
            items.stream().filter(item -> id.equals(string(item, "publisher_id"))).findFirst().ifPresent(articles::add);
        }
        return StandInServer.withEtag(request, feed("Saved", articles).toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    /** The lists of the reader whose token the request bears (by the token's subject), or null without a valid one. */
    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> readerLists(StandInServer server, StandInServer.Request request) {
        String authorization = request.header("Authorization");
        JsonObject claims = authorization != null && authorization.startsWith("Bearer ") ? AppEndpoints.verify(authorization.substring(7)) : null;
        if (claims == null || !claims.has("sub")) return null;
        Map<String, Map<String, List<String>>> readers = (Map<String, Map<String, List<String>>>) server.state.computeIfAbsent("news.lists", k -> new ConcurrentHashMap<String, Map<String, List<String>>>());
        return readers.computeIfAbsent(claims.get("sub").getAsString(), k -> new LinkedHashMap<>());
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : "";
    }

    /** The list API: GET all lists, PUT and DELETE /news/lists/<list>/<item>; each reader's own, by a bearer token. */
    private static StandInServer.Response lists(StandInServer server, StandInServer.Request request) {
        Map<String, List<String>> lists = readerLists(server, request);
        if (lists == null) return StandInServer.status(401);
        String[] parts = request.path.replaceFirst("^/news/lists/?", "").split("/");
        synchronized (lists) {
            if (request.method.equals("GET")) {
                Map<String, List<Map<String, String>>> data = new LinkedHashMap<>();
                lists.forEach((list, items) -> data.put(list, items.stream().map(id -> Map.of("id", id)).toList()));
                return StandInServer.json(new Gson().toJson(Map.of("data", data)));
            }
            if (parts.length != 2) return StandInServer.status(400);
            List<String> items = lists.computeIfAbsent(parts[0], k -> new ArrayList<>());
            if (request.method.equals("PUT")) {
                if (!items.contains(parts[1])) items.add(parts[1]);
                return StandInServer.status(204);
            }
            if (request.method.equals("DELETE")) {
                items.remove(parts[1]);
                return StandInServer.status(204);
            }
        }
        return StandInServer.status(405);
    }

    /** Page bookmarks: GET (with ETag), POST one, DELETE {"deletions": [...]}; 403 without a token. */
    @SuppressWarnings("unchecked")
    private static StandInServer.Response bookmarks(StandInServer server, StandInServer.Request request) {
        String authorization = request.header("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) return StandInServer.status(403);
        List<JsonObject> bookmarks = (List<JsonObject>) server.state.computeIfAbsent("news.bookmarks", k -> new ArrayList<JsonObject>());
        synchronized (bookmarks) {
            switch (request.method) {
                case "GET": {
                    JsonArray all = new JsonArray();
                    bookmarks.forEach(all::add);
                    JsonObject body = new JsonObject();
                    body.add("bookmarks", all);
                    return StandInServer.withEtag(request, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
                }
                case "POST": {
                    JsonObject bookmark = JsonParser.parseString(request.text()).getAsJsonObject();
                    if (!bookmark.has("issue_uuid") || !bookmark.has("page_number")) return StandInServer.status(400);
                    bookmarks.removeIf(b -> samePage(b, bookmark));
                    bookmarks.add(bookmark);
                    return StandInServer.status(201);
                }
                case "DELETE": {
                    JsonArray deletions = JsonParser.parseString(request.text()).getAsJsonObject().getAsJsonArray("deletions");
                    deletions.forEach(d -> bookmarks.removeIf(b -> samePage(b, d.getAsJsonObject())));
                    return StandInServer.status(204);
                }
                default:
                    return StandInServer.status(405);
            }
        }
    }

    private static boolean samePage(JsonObject a, JsonObject b) {
        return a.get("issue_uuid").getAsString().equals(b.get("issue_uuid").getAsString())
            && a.get("page_number").getAsInt() == b.get("page_number").getAsInt();
    }
}
