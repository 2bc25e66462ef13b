/*
 * Part of the replacement of the app's server (see StubServer): engagements, the sponsored
 * experiences on the channels, from data.json. A play walks an engagement's steps; each next step
 * is chosen from the answer posted, and the step past the last one pays the engagement's payouts
 * into the account's balance, once per play. A check-in begins only within reach of one of the
 * engagement's locations. Also the encore that follows a completed engagement, and the events the
 * app reports.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class EngagementApi {

    private final StubServer server;

    EngagementApi(final StubServer server) {
        this.server = server;
        server.route("GET", "/ws/engagement/(\\d+)", this::engagement);
        server.route("GET", "/ws/engagement/(\\d+)/play", this::play);
        server.route("POST", "/ws/engagement/(\\d+)/play", this::play);
        server.route("POST", "/ws/engagement/(\\d+)/play/(\\d+)/(\\d+)", this::answer);
        server.route("GET", "/ws/engagement/(\\d+)/encore", this::encore);
        server.route("POST", "/ws/engagement/(\\d+)/events/([A-Za-z]+)", this::event);
    }

    private JsonObject data(final String id) {
        final JsonElement engagement = server.state.data.getAsJsonObject("engagements").get(id);
        return engagement == null ? null : engagement.getAsJsonObject();
    }

    private static StubServer.Response noSuchEngagement() {
        return StubServer.Response.status(404, "{\"error\":\"NO_SUCH_ENGAGEMENT\"}");
    }

    /** The engagement as a tile and its details screen show it, with the way to its first step. */
    private StubServer.Response engagement(final StubServer.Request request) {
        if (server.signedIn(request) == null) {
            return StubServer.unauthorized();
        }
        final JsonObject data = data(request.group(1));
        if (data == null) {
            return noSuchEngagement();
        }
        final boolean checkIn = data.has("checkIn") && data.get("checkIn").getAsBoolean();
        final JsonArray steps = data.getAsJsonArray("steps");
        final JsonObject answer = new JsonObject();
        answer.add("engagement", StubServer.expand(data.get("engagement"), request.base));
        answer.add("eventActions", eventActions(request.base, request.group(1)));
        final boolean video = steps.size() > 0 && steps.get(0).getAsJsonObject().has("video");
        final String play = request.base + "/ws/engagement/" + request.group(1) + "/play";
        answer.add("nextStep", checkIn ? nextStep("CHECK_IN", play, "POST", new String[] {"lat", "lon"})
                : nextStep(video ? "GET_VIDEO" : "GET_STEP", play, "GET", new String[0]));
        return StubServer.Response.json(answer);
    }

    /** Begins a play: a check-in only within a location's radius plus the fix's accuracy. */
    private StubServer.Response play(final StubServer.Request request) {
        final State.Account account = server.signedIn(request);
        if (account == null) {
            return StubServer.unauthorized();
        }
        final JsonObject data = data(request.group(1));
        if (data == null) {
            return noSuchEngagement();
        }
        if (data.has("checkIn") && data.get("checkIn").getAsBoolean() && !inReach(data, request.json())) {
            return StubServer.Response.status(400, "{\"error\":\"NOT_AT_LOCATION\"}");
        }
        final State.Play play = new State.Play(server.state.plays.size() + 1, account, request.group(1));
        server.state.plays.put(play.id, play);
        return StubServer.Response.json(step(play, data, request.base));
    }

    private static boolean inReach(final JsonObject data, final JsonObject position) {
        final double lat;
        final double lon;
        try {
            lat = position.get("lat").getAsDouble();
            lon = position.get("lon").getAsDouble();
        } catch (final RuntimeException e) {
            return false;
        }
        final double accuracy = position.has("cep") ? position.get("cep").getAsDouble() : 0;
        for (final JsonElement location : data.getAsJsonObject("engagement").getAsJsonArray("locations")) {
            final JsonObject place = location.getAsJsonObject();
            final JsonObject point = place.getAsJsonObject("location");
            if (metres(lat, lon, point.get("latitude").getAsDouble(), point.get("longitude").getAsDouble())
                    <= place.get("radiusMeters").getAsDouble() + accuracy) {
                return true;
            }
        }
        return false;
    }

    /** The great-circle distance between two points, in metres. */
    private static double metres(final double lat1, final double lon1, final double lat2, final double lon2) {
        final double dLat = Math.toRadians(lat2 - lat1);
        final double dLon = Math.toRadians(lon2 - lon1);
        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The answer to the step the play is on; the next step is the one the answer names ("next"),
     * else the following one. A scan that reads another code than the product's asks again.
     */
    private StubServer.Response answer(final StubServer.Request request) {
        final State.Account account = server.signedIn(request);
        if (account == null) {
            return StubServer.unauthorized();
        }
        final State.Play play = server.state.plays.get(Integer.valueOf(request.group(2)));
        if (play == null || play.account != account || !play.engagementId.equals(request.group(1))) {
            return StubServer.Response.status(404, "{\"error\":\"NO_SUCH_PLAY\"}");
        }
        final JsonObject data = data(play.engagementId);
        final JsonArray steps = data.getAsJsonArray("steps");
        final int index = Integer.parseInt(request.group(3));
        if (index != play.at || index >= steps.size()) {
            return StubServer.Response.status(409, "{\"error\":\"NOT_THE_CURRENT_STEP\"}");
        }
        final JsonObject step = steps.get(index).getAsJsonObject();
        final JsonObject body = request.json();
        int next = step.has("next") ? step.get("next").getAsInt() : index + 1;
        if (step.has("barcode")) {
            if (!body.has("answerText") || !step.get("barcode").getAsString().equals(body.get("answerText").getAsString())) {
                next = index;
            }
        } else if (step.has("question")) {
            JsonObject chosen = null;
            for (final JsonElement answer : step.getAsJsonObject("question").getAsJsonArray("answers")) {
                if (body.has("answerId") && answer.getAsJsonObject().get("answerId").getAsInt() == body.get("answerId").getAsInt()) {
                    chosen = answer.getAsJsonObject();
                }
            }
            if (chosen == null) {
                return StubServer.Response.status(400, "{\"error\":\"NO_SUCH_ANSWER\"}");
            }
            next = chosen.has("next") ? chosen.get("next").getAsInt() : next;
        }
        play.at = next;
        return StubServer.Response.json(step(play, data, request.base));
    }

    /** The step the play is on, or past the last step the payment confirmation, paid once. */
    private JsonObject step(final State.Play play, final JsonObject data, final String base) {
        final JsonArray steps = data.getAsJsonArray("steps");
        if (play.at >= steps.size()) {
            if (play.confirmation == null) {
                play.confirmation = pay(play.account, data.getAsJsonObject("engagement").getAsJsonArray("payouts"));
            }
            final JsonObject answer = StubServer.expand(play.confirmation, base).getAsJsonObject();
            answer.add("eventActions", eventActions(base, play.engagementId));
            return answer;
        }
        final JsonObject answer = StubServer.expand(steps.get(play.at), base).getAsJsonObject();
        answer.remove("next");
        answer.remove("barcode");
        if (answer.has("question")) {
            for (final JsonElement choice : answer.getAsJsonObject("question").getAsJsonArray("answers")) {
                choice.getAsJsonObject().remove("next");
            }
        }
        answer.add("eventActions", eventActions(base, play.engagementId));
        answer.add("nextStep", nextStep("POST_ANSWER", base + "/ws/engagement/" + play.engagementId + "/play/"
                + play.id + "/" + play.at, "POST", new String[0]));
        return answer;
    }

    /** Credits each payout to the balance; each entry tells the balance after it. */
    private static JsonObject pay(final State.Account account, final JsonArray payouts) {
        final JsonArray entries = new JsonArray();
        for (final JsonElement payout : payouts) {
            account.balance += payout.getAsJsonObject().get("amount").getAsLong();
            final JsonObject balance = payout.getAsJsonObject().deepCopy();
            balance.addProperty("amount", account.balance);
            final JsonObject entry = new JsonObject();
            entry.add("payout", payout);
            entry.add("postTransferBalance", balance);
            entries.add(entry);
        }
        final JsonObject confirmation = new JsonObject();
        confirmation.add("payouts", entries);
        final JsonObject answer = new JsonObject();
        answer.add("paymentConfirmation", confirmation);
        return answer;
    }

    private static JsonObject nextStep(final String type, final String uri, final String method, final String[] params) {
        final JsonObject next = new JsonObject();
        next.addProperty("stepType", type);
        next.addProperty("uri", uri);
        next.addProperty("httpMethod", method);
        final JsonArray list = new JsonArray();
        for (final String param : params) {
            list.add(param);
        }
        next.add("params", list);
        return next;
    }

    /** Where the app reports what the user did in the engagement. */
    private static JsonArray eventActions(final String base, final String engagementId) {
        final JsonObject action = new JsonObject();
        action.addProperty("eventType", "callToAction");
        action.addProperty("uri", base + "/ws/engagement/" + engagementId + "/events/callToAction");
        final JsonArray actions = new JsonArray();
        actions.add(action);
        return actions;
    }

    /** The engagement that follows this one, once the account has completed it; none before. */
    private StubServer.Response encore(final StubServer.Request request) {
        final State.Account account = server.signedIn(request);
        if (account == null) {
            return StubServer.unauthorized();
        }
        final JsonObject data = data(request.group(1));
        if (data == null) {
            return noSuchEngagement();
        }
        boolean completed = false;
        for (final State.Play play : server.state.plays.values()) {
            completed |= play.account == account && play.engagementId.equals(request.group(1)) && play.confirmation != null;
        }
        final JsonObject answer = new JsonObject();
        if (completed && data.has("encore")) {
            answer.add("encoreUrl", StubServer.expand(data.get("encore"), request.base));
        }
        return StubServer.Response.json(answer);
    }

    /** An event of the kind its address names; the app sends attributes for some kinds only. */
    private StubServer.Response event(final StubServer.Request request) {
        final State.Account account = server.signedIn(request);
        if (account == null) {
            return StubServer.unauthorized();
        }
        if (data(request.group(1)) == null) {
            return noSuchEngagement();
        }
        final JsonObject event = request.json();
        event.addProperty("eventType", request.group(2));
        event.addProperty("accountId", account.id);
        event.addProperty("engagementId", request.group(1));
        server.state.events.add(event);
        return StubServer.Response.json("{}");
    }
}
