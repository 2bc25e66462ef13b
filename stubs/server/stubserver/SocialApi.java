/*
 * Part of the replacement of the app's server (see StubServer): each account's share info (the
 * Facebook wall post, the Twitter and Pinterest links and the email that invite friends in the
 * account's name) with the share events the app posts back, support requests, and push
 * registrations for the production and sandbox environments.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.UnaryOperator;

final class SocialApi {

    private final StubServer server;

    SocialApi(final StubServer server) {
        this.server = server;
        server.route("GET", "/json/users/shareInfo/(\\d+)", this::shareInfo);
        server.route("POST", "/json/share/([A-Z]+)/event", this::shareEvent);
        server.route("POST", "/json/support/request", this::supportRequest);
        server.route("POST", "/push/register", request -> pushRegistration(request, "production"));
        server.route("POST", "/push/sandbox/register", request -> pushRegistration(request, "sandbox"));
    }

    /** The data file's share templates filled in for the signed-in account, each with its event uri. */
    private StubServer.Response shareInfo(final StubServer.Request request) {
        final State.Account account = server.signedIn(request);
        if (account == null) {
            return StubServer.unauthorized();
        }
        if (account.id != Integer.parseInt(request.group(1))) {
            return StubServer.Response.status(404, "{\"error\":\"NO_SUCH_USER\"}");
        }
        final JsonObject data = StubServer.expand(server.state.data.getAsJsonObject("shares"), request.base)
                .getAsJsonObject();
        final String link = data.get("link").getAsString().replace("{accountId}", String.valueOf(account.id));
        final String firstName = account.fields.get("firstName").getAsString();
        final JsonObject answer = new JsonObject();
        answer.add("shares", data.getAsJsonArray("templates"));
        for (final JsonElement element : data.getAsJsonArray("templates")) {
            final JsonObject share = element.getAsJsonObject();
            for (final Map.Entry<String, JsonElement> field : share.entrySet()) {
                // A url takes the values url-encoded; a template object (the wall post) is sent as
                // its JSON text, with the values escaped for JSON.
                final boolean json = !field.getValue().isJsonPrimitive();
                final UnaryOperator<String> fit = field.getKey().equals("url") ? SocialApi::encode
                        : json ? SocialApi::escape : UnaryOperator.identity();
                final String text = json ? field.getValue().toString() : field.getValue().getAsString();
                field.setValue(new JsonPrimitive(text.replace("{link}", fit.apply(link))
                        .replace("{firstName}", fit.apply(firstName)).replace("{email}", fit.apply(account.email()))));
            }
            final JsonObject eventAction = new JsonObject();
            eventAction.addProperty("uri", request.base + "/json/share/" + share.get("type").getAsString() + "/event");
            share.add("eventAction", eventAction);
        }
        return StubServer.Response.json(answer);
    }

    /** Records a share event: who shared, on which network, and the event the app sent. */
    private StubServer.Response shareEvent(final StubServer.Request request) {
        final State.Account account = server.signedIn(request);
        if (account == null) {
            return StubServer.unauthorized();
        }
        boolean known = false;
        for (final JsonElement share : server.state.data.getAsJsonObject("shares").getAsJsonArray("templates")) {
            known |= share.getAsJsonObject().get("type").getAsString().equals(request.group(1));
        }
        if (!known) {
            return StubServer.Response.status(404, "{\"error\":\"NO_SUCH_SHARE\"}");
        }
        final JsonObject event = new JsonObject();
        event.addProperty("accountId", account.id);
        event.addProperty("share", request.group(1));
        event.add("event", request.json());
        server.state.shareEvents.add(event);
        return StubServer.Response.json("{}");
    }

    /** Stores a support request from the signed-in account; it needs an email address and a text. */
    private StubServer.Response supportRequest(final StubServer.Request request) {
        final State.Account account = server.signedIn(request);
        if (account == null) {
            return StubServer.unauthorized();
        }
        final JsonObject body = request.json();
        if (!body.has("email") || !body.get("email").getAsString().contains("@")
                || !body.has("text") || body.get("text").getAsString().trim().isEmpty()) {
            return StubServer.Response.status(400, "{\"error\":\"EMAIL_AND_TEXT_REQUIRED\"}");
        }
        body.addProperty("accountId", account.id);
        server.state.supportRequests.add(body);
        return StubServer.Response.json("{}");
    }

    /** Stores a device's push registration for an account, one per device token; a new one replaces it. */
    private StubServer.Response pushRegistration(final StubServer.Request request, final String environment) {
        final JsonObject body = request.json();
        final boolean valid = body.has("deviceToken") && !body.get("deviceToken").getAsString().isEmpty()
                && body.has("accountId") && server.state.accounts.containsKey(body.get("accountId").getAsInt());
        if (!valid) {
            return StubServer.Response.status(400, "{\"error\":\"DEVICE_TOKEN_AND_ACCOUNT_REQUIRED\"}");
        }
        body.addProperty("environment", environment);
        server.state.pushRegistrations.put(body.get("deviceToken").getAsString(), body);
        return StubServer.Response.json("{}");
    }

    /** The value as it stands inside a JSON string. */
    private static String escape(final String value) {
        final String quoted = new JsonPrimitive(value).toString();
        return quoted.substring(1, quoted.length() - 1);
    }

    private static String encode(final String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
