// Stand-in for the SDK's servers: the SDK app config (with ETag/304), the slot ad selector script,
// the analytics event sinks, which record every event they receive, and the banner ad server, which has
// no ad for any unit (204, "no fill").
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class CoreEndpoints {
    /** server.state key of the list of recorded analytics requests (StandInServer.Request). */
    public static final String ANALYTICS_EVENTS = "core.analyticsEvents";
    /** server.state: a JsonObject whose keys are added to (or replace those of) the served SDK app config. */
    public static final String SDK_CONFIG_EXTRA = "core.sdkConfigExtra";

    private CoreEndpoints() {
    }

    public static void register(StandInServer server) {
        server.route("/richie-sdk/", request -> sdk(server, request));
        server.route("/analytics/", request -> record(server, request));
        server.route("/gampad/ads", request -> StandInServer.status(204));
    }

    /** The recorded analytics requests, oldest first. */
    @SuppressWarnings("unchecked")
    public static List<StandInServer.Request> analyticsEvents(StandInServer server) {
        return (List<StandInServer.Request>) server.state.computeIfAbsent(ANALYTICS_EVENTS,
                key -> Collections.synchronizedList(new ArrayList<StandInServer.Request>()));
    }

    /** /richie-sdk/{appId}/appconfig.json, /richie-sdk/{appId}/ad-selector.js, /richie-sdk/{appId}/analytics */
    private static StandInServer.Response sdk(StandInServer server, StandInServer.Request request) throws IOException {
        String[] parts = request.path.split("/");
        if (parts.length != 4) {
            return StandInServer.status(404);
        }
        String appId = parts[2];
        switch (parts[3]) {
            case "appconfig.json":
                return StandInServer.withEtag(request, appconfig(server, appId), "application/json");
            case "ad-selector.js":
                return StandInServer.withEtag(request, server.template("core/ad-selector.js").getBytes(StandardCharsets.UTF_8),
                        "application/javascript");
            case "analytics":
                return record(server, request);
            default:
                return StandInServer.status(404);
        }
    }

    /**
     * One document for all SDK parts: core's keys, then the keys other parts put in
     * content/<part>/sdk-appconfig.json, with ${BASE} and ${APP_ID} filled in.
     */
    private static byte[] appconfig(StandInServer server, String appId) throws IOException {
        JsonObject merged = new JsonObject();
        for (String part : new String[] {"core", "editions", "booksui", "booksaudio", "news", "app"}) {
            Path file = server.content(part + "/sdk-appconfig.json");
            if (Files.isRegularFile(file)) {
                String text = server.template(part + "/sdk-appconfig.json").replace("${APP_ID}", appId);
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                    merged.add(entry.getKey(), entry.getValue());
                }
            }
        }
        if (server.state.get(SDK_CONFIG_EXTRA) instanceof JsonObject extra) {
            extra.entrySet().forEach(entry -> merged.add(entry.getKey(), entry.getValue()));
        }
        return merged.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Keeps the request; POST and GET are both accepted, as analytics configurations may use either. */
    private static StandInServer.Response record(StandInServer server, StandInServer.Request request) {
        if (!"POST".equals(request.method) && !"GET".equals(request.method)) {
            return StandInServer.status(405);
        }
        List<StandInServer.Request> events = analyticsEvents(server);
        events.add(request);
        return StandInServer.json("{\"received\":" + events.size() + "}");
    }
}
