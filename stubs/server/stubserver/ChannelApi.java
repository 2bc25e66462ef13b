/*
 * Part of the replacement of the app's server (see StubServer): channels, the pages of tiles the
 * main screen shows, from data.json. While an account's balance has reached the threshold of
 * data.json and the account has not given the details the threshold flow asks for, every channel
 * answer carries a threshold annotation; turning it down is recorded.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class ChannelApi {

    private final StubServer server;

    ChannelApi(final StubServer server) {
        this.server = server;
        server.route("GET", "/ws/channel/([A-Za-z0-9_-]+)", this::channel);
        server.route("POST", "/ws/threshold/cancel", this::cancelThreshold);
    }

    private StubServer.Response channel(final StubServer.Request request) {
        final State.Account account = server.signedIn(request);
        if (account == null) {
            return StubServer.unauthorized();
        }
        final JsonElement channel = server.state.data.getAsJsonObject("channels").get(request.group(1));
        if (channel == null) {
            return StubServer.Response.status(404, "{\"error\":\"NO_SUCH_CHANNEL\"}");
        }
        final JsonObject answer = StubServer.expand(channel, request.base).getAsJsonObject();
        addThreshold(server, account, answer, request.base);
        return StubServer.Response.json(answer);
    }

    /** The threshold annotation, on any answer, while the account is due to give its details. */
    static void addThreshold(final StubServer server, final State.Account account, final JsonObject answer,
            final String base) {
        final JsonObject threshold = server.state.data.getAsJsonObject("threshold");
        if (account.balance >= threshold.get("balance").getAsLong()
                && !account.fields.has(threshold.get("field").getAsString())) {
            answer.add("thresholdRestriction", StubServer.expand(threshold.get("annotation"), base));
        }
    }

    private StubServer.Response cancelThreshold(final StubServer.Request request) {
        final State.Account account = server.signedIn(request);
        if (account == null) {
            return StubServer.unauthorized();
        }
        server.state.thresholdCancels.add(account.id);
        return StubServer.Response.json("{}");
    }
}
