/*
 * Part of the replacement of the app's server (see StubServer): the redirector and the print-ad
 * resolver, from data.json. A print ad's watermark payload ("printAds") leads to a mobile redirect
 * URL ending in "#<shortcode>"; a shortcode leads to the address of its redirection; a redirection
 * answers the engagement or offer the shortcode stands for ("shortcodes"). The redirector takes any
 * code, as a link may carry any; only the redirection knows whether it stands for something, and
 * answers an unknown code without an engagement. An unknown payload is answered with an empty body:
 * the watermark is not one of this service's.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

final class RedirectApi {

    private final StubServer server;

    RedirectApi(final StubServer server) {
        this.server = server;
        server.route("PUT", "/json/users/redirectionCode/([^/]+)", this::shortcode);
        server.route("GET", "/json/users/redirection/([^/]+)", this::redirection);
        server.route("GET", "/digimarc/([^/]+)", this::payload);
    }

    /** D1: where the code's redirection is answered; no sign-in needed. */
    private StubServer.Response shortcode(final StubServer.Request request) {
        final JsonObject answer = new JsonObject();
        answer.addProperty("nextUrl", request.base + "/json/users/redirection/"
                + URLEncoder.encode(request.group(1), StandardCharsets.UTF_8));
        return StubServer.Response.json(answer);
    }

    /** D2: the engagement or offer the code stands for; none for an unknown code. */
    private StubServer.Response redirection(final StubServer.Request request) {
        if (server.signedIn(request) == null) {
            return StubServer.unauthorized();
        }
        final JsonElement target = server.state.data.getAsJsonObject("shortcodes").get(request.group(1));
        final JsonObject answer = new JsonObject();
        if (target != null) {
            answer.add("engagement", StubServer.expand(target, request.base));
        }
        return StubServer.Response.json(answer);
    }

    /** D3: the print ad's redirect URLs, the shortcode after their "#"; nothing for an unknown payload. */
    private StubServer.Response payload(final StubServer.Request request) {
        if (server.signedIn(request) == null) {
            return StubServer.unauthorized();
        }
        final JsonElement shortcode = server.state.data.getAsJsonObject("printAds").get(request.group(1));
        if (shortcode == null) {
            return StubServer.Response.status(200, "");
        }
        final JsonObject answer = new JsonObject();
        answer.addProperty("nativeRedirectUrl", "evvizo://shortcode#" + shortcode.getAsString());
        answer.addProperty("mobileRedirectUrl", request.base + "/m/#" + shortcode.getAsString());
        return StubServer.Response.json(answer);
    }
}
