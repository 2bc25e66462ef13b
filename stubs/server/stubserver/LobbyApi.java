/*
 * Part of the replacement of the app's server (see StubServer): the lobby that tells the app
 * where every endpoint lies, and the device launch that says whether its version is deprecated.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class LobbyApi {

    private final StubServer server;

    LobbyApi(final StubServer server) {
        this.server = server;
        server.route("GET", "/lobby", this::lobby);
        server.route("POST", "/json/device/launch", this::deviceLaunch);
    }

    /** Every environment of the lobby points at this server, on the address the app used. */
    private StubServer.Response lobby(final StubServer.Request request) {
        final JsonObject environment = new JsonObject();
        environment.addProperty("lobbyCacheTimeoutSeconds", 86400);
        environment.addProperty("scheme", "http://");
        environment.addProperty("domain", request.base.substring("http://".length()));
        environment.add("endpoints", server.state.data.getAsJsonObject("endpoints"));
        final JsonObject lobby = new JsonObject();
        for (final String name : new String[] {"production", "sandbox", "alpha", "test", "perf"}) {
            lobby.add(name, environment);
        }
        return StubServer.Response.json(lobby);
    }

    private StubServer.Response deviceLaunch(final StubServer.Request request) {
        final JsonElement info = request.json().get("deviceInfo");
        if (info == null || !info.isJsonObject() || !info.getAsJsonObject().has("evvizoVersion")) {
            return StubServer.Response.status(400, "{\"error\":\"deviceInfo required\"}");
        }
        server.state.launches.add(info.getAsJsonObject());
        final String version = info.getAsJsonObject().get("evvizoVersion").getAsString();
        final JsonObject versionAnswer = new JsonObject();
        versionAnswer.addProperty("deprecated", compareVersions(version, server.state.minimumVersion) < 0);
        final JsonObject answer = new JsonObject();
        answer.add("version", versionAnswer);
        return StubServer.Response.json(answer);
    }

    /** Compares dotted version numbers part by part, e.g. 1.9 < 1.10; a missing part counts 0. */
    static int compareVersions(final String a, final String b) {
        final String[] left = a.split("\\.");
        final String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            final int l = i < left.length ? parse(left[i]) : 0;
            final int r = i < right.length ? parse(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static int parse(final String part) {
        try {
            return Integer.parseInt(part.replaceAll("\\D", ""));
        } catch (final NumberFormatException e) {
            return 0;
        }
    }
}
