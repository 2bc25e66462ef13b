/*
 * Part of the replacement of the app's server (see StubServer): channels, the pages of tiles the
 * main screen shows, from data.json.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class ChannelApi {

    private final StubServer server;

    ChannelApi(final StubServer server) {
        this.server = server;
        server.route("GET", "/ws/channel/([A-Za-z0-9_-]+)", this::channel);
    }

    private StubServer.Response channel(final StubServer.Request request) {
        if (server.signedIn(request) == null) {
            return StubServer.unauthorized();
        }
        final JsonElement channel = server.state.data.getAsJsonObject("channels").get(request.group(1));
        if (channel == null) {
            return StubServer.Response.status(404, "{\"error\":\"NO_SUCH_CHANNEL\"}");
        }
        final JsonObject answer = StubServer.expand(channel, request.base).getAsJsonObject();
        return StubServer.Response.json(answer);
    }
}
