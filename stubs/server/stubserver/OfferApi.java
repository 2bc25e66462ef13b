/*
 * Part of the replacement of the app's server (see StubServer): offers and retailers from
 * data.json, each account's reservations (they expire), receipt uploads and redemptions that
 * check every offer and pay each one redeemed into the account's balance.
 */
package stubserver;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

final class OfferApi {

    private final StubServer server;

    OfferApi(final StubServer server) {
        this.server = server;
        server.route("GET", "/json/offer", this::offerList);
        server.route("GET", "/json/offer/(\\d+)", this::offer);
        server.route("GET", "/json/offer/(\\d+)/reservation", this::offer);
        server.route("POST", "/json/offer/(\\d+)/reservation", this::reserve);
        server.route("DELETE", "/json/offer/(\\d+)/reservation", this::cancel);
        server.route("POST", "/json/offer/(\\d+)/events", this::event);
        server.route("POST", "/json/offer/redemptions", this::redeem);
        server.route("GET", "/json/retailers", this::retailers);
        server.route("PUT", "/json/receipts/([A-Za-z0-9-]+)", this::uploadReceipt);
        server.route("GET", "/json/receipts/([A-Za-z0-9-]+)", this::receipt);
    }

    private JsonObject offers() {
        return server.state.data.getAsJsonObject("offers");
    }

    private OfferState state() {
        return server.state.offers;
    }

    /** Every offer, with a new upload slot for this account's receipt and where to redeem. */
    private StubServer.Response offerList(final StubServer.Request request) {
        final State.Account account = server.signedIn(request);
        if (account == null) {
            return StubServer.unauthorized();
        }
        final JsonArray entries = new JsonArray();
        for (final String id : offers().keySet()) {
            final JsonObject entry = new JsonObject();
            entry.addProperty("offerDetailUrl", request.base + "/json/offer/" + id);
            entries.add(entry);
        }
        final String slot = UUID.randomUUID().toString();
        state().receiptSlots.put(slot, account.id);
        final JsonObject answer = new JsonObject();
        answer.add("offers", entries);
        answer.addProperty("receiptSubmittalUrl", request.base + "/json/receipts/" + slot);
        answer.addProperty("offerRedemptionUrl", request.base + "/json/offer/redemptions");
        return StubServer.Response.json(answer);
    }

    /** One offer as the account sees it: its state follows the account's reservations and redemptions. */
    private StubServer.Response offer(final StubServer.Request request) {
        final State.Account account = server.signedIn(request);
        if (account == null) {
            return StubServer.unauthorized();
        }
        final int id = Integer.parseInt(request.group(1));
        final JsonElement seed = offers().get(String.valueOf(id));
        if (seed == null) {
            return notFound();
        }
        final JsonObject offer = StubServer.expand(seed, request.base).getAsJsonObject();
        final String url = request.base + "/json/offer/" + id;
        final Long expiry = state().reservationsOf(account).get(id);
        final String offerState = state().redeemedBy(account).contains(id) ? "PENDING"
                : expiry == null ? "UNRESERVED" : expiry > System.currentTimeMillis() ? "RESERVED" : "EXPIRED";

        final JsonObject details = new JsonObject();
        details.addProperty("id", id);
        details.addProperty("state", offerState);
        for (final String key : new String[] {"name", "description"}) {
            details.add(key, offer.get(key));
        }
        details.addProperty("assetCatalogUrl", request.base + "/assets/" + offer.get("catalog").getAsString());
        details.add("payouts", offer.get("payouts"));
        details.add("locations", offer.get("locations"));
        final JsonArray retailers = new JsonArray();
        for (final JsonElement retailerId : offer.getAsJsonArray("retailerIds")) {
            final JsonObject retailer = new JsonObject();
            retailer.add("id", retailerId);
            retailer.add("name", server.state.data.getAsJsonObject("retailers")
                    .getAsJsonObject(retailerId.getAsString()).get("name"));
            retailers.add(retailer);
        }
        details.add("retailers", retailers);
        final String image = request.base + "/images/" + offer.get("image").getAsString() + ".png";
        final JsonObject images = new JsonObject();
        for (final String key : new String[] {"thumbnailUrl", "detailUrl", "detailRetinaUrl", "tileUrl"}) {
            images.addProperty(key, image);
        }
        details.add("images", images);
        for (final String key : new String[] {"instruction", "whereTo", "legal", "brand"}) {
            details.add(key, offer.get(key));
        }

        final JsonObject answer = new JsonObject();
        answer.addProperty("reservationUrl", url + "/reservation");
        answer.add("reservationExpiration", "RESERVED".equals(offerState)
                ? new JsonPrimitive(timestamp(expiry)) : JsonNull.INSTANCE);
        answer.addProperty("offerDetailViewEventUrl", url + "/events");
        answer.add("details", details);
        // Every key is sent, null ones included: the app reads them all as required.
        return StubServer.Response.json(new GsonBuilder().serializeNulls().create().toJson(answer));
    }

    /** Reserves the offer for a while; an unexpired reservation is not made twice. */
    private StubServer.Response reserve(final StubServer.Request request) {
        final State.Account account = server.signedIn(request);
        if (account == null) {
            return StubServer.unauthorized();
        }
        final int id = Integer.parseInt(request.group(1));
        if (!offers().has(String.valueOf(id))) {
            return notFound();
        }
        final Map<Integer, Long> reservations = state().reservationsOf(account);
        final long now = System.currentTimeMillis();
        if (reservations.containsKey(id) && reservations.get(id) > now) {
            return StubServer.Response.status(409, "{\"errorCode\":\"OFFER_RESERVATION_ALREADY_EXISTS\"}");
        }
        final long expiry = now + server.state.data.getAsJsonObject("offerRules")
                .get("reservationMinutes").getAsLong() * 60000;
        reservations.put(id, expiry);
        final JsonObject answer = new JsonObject();
        answer.addProperty("reservationExpiration", timestamp(expiry));
        return StubServer.Response.json(answer);
    }

    private StubServer.Response cancel(final StubServer.Request request) {
        final State.Account account = server.signedIn(request);
        if (account == null) {
            return StubServer.unauthorized();
        }
        if (state().reservationsOf(account).remove(Integer.parseInt(request.group(1))) == null) {
            return StubServer.Response.status(404, "{\"errorCode\":\"NO_SUCH_RESERVATION\"}");
        }
        return StubServer.Response.json("{}");
    }

    /** An event about an offer (its details were viewed): it is kept as posted. */
    private StubServer.Response event(final StubServer.Request request) {
        if (server.signedIn(request) == null) {
            return StubServer.unauthorized();
        }
        state().events.computeIfAbsent(Integer.parseInt(request.group(1)), id -> new ArrayList<>()).add(request.json());
        return StubServer.Response.json("{}");
    }

    /**
     * Redeems the offers chosen with an uploaded receipt, each checked on its own: reserved by the
     * account, not expired, sold by the retailer. Each redeemed offer pays its payouts.
     */
    private StubServer.Response redeem(final StubServer.Request request) {
        final State.Account account = server.signedIn(request);
        if (account == null) {
            return StubServer.unauthorized();
        }
        final JsonObject body = request.json();
        final JsonElement receiptUrl = body.get("scannedReceiptUrl");
        final String slot = receiptUrl == null || receiptUrl.isJsonNull() ? ""
                : receiptUrl.getAsString().substring(receiptUrl.getAsString().lastIndexOf('/') + 1);
        if (!state().receipts.containsKey(slot) || !state().receiptSlots.get(slot).equals(account.id)) {
            return StubServer.Response.status(400, "{\"errorCode\":\"RECEIPT_NOT_FOUND\"}");
        }
        final int retailerId = body.get("retailerId").getAsInt();
        final Map<Integer, Long> reservations = state().reservationsOf(account);
        final JsonArray statuses = new JsonArray();
        for (final JsonElement offerId : body.getAsJsonArray("offers")) {
            final int id = offerId.getAsInt();
            final JsonObject seed = offers().getAsJsonObject(String.valueOf(id));
            final Long expiry = reservations.get(id);
            final String status;
            if (seed == null || expiry == null || !seed.getAsJsonArray("retailerIds").contains(new JsonPrimitive(retailerId))) {
                status = "ERROR";
            } else if (expiry <= System.currentTimeMillis()) {
                status = "EXPIRED";
            } else {
                status = "SUCCESS";
                reservations.remove(id);
                state().redeemedBy(account).add(id);
                for (final JsonElement payout : seed.getAsJsonArray("payouts")) {
                    account.balance += payout.getAsJsonObject().get("amount").getAsLong();
                }
            }
            final JsonObject result = new JsonObject();
            result.addProperty("id", id);
            result.addProperty("status", status);
            statuses.add(result);
        }
        final JsonObject answer = new JsonObject();
        answer.add("offers", statuses);
        return StubServer.Response.json(answer);
    }

    private StubServer.Response retailers(final StubServer.Request request) {
        if (server.signedIn(request) == null) {
            return StubServer.unauthorized();
        }
        final JsonObject answer = new JsonObject();
        answer.add("retailers", StubServer.expand(server.state.data.get("retailers"), request.base));
        return StubServer.Response.json(answer);
    }

    /** Keeps a receipt picture (a JPEG) in a slot the offer list handed out; says where it is kept. */
    private StubServer.Response uploadReceipt(final StubServer.Request request) {
        final String slot = request.group(1);
        if (!state().receiptSlots.containsKey(slot)) {
            return notFound();
        }
        if (request.body.length < 2 || (request.body[0] & 0xFF) != 0xFF || (request.body[1] & 0xFF) != 0xD8) {
            return StubServer.Response.status(400, "{\"errorCode\":\"NOT_A_JPEG\"}");
        }
        state().receipts.put(slot, request.body);
        final String location = request.base + "/json/receipts/" + slot;
        return StubServer.Response.status(201, "{}").header("Location", location);
    }

    private StubServer.Response receipt(final StubServer.Request request) {
        final byte[] receipt = state().receipts.get(request.group(1));
        return receipt == null ? notFound() : StubServer.Response.bytes("image/jpeg", receipt);
    }

    private static StubServer.Response notFound() {
        return StubServer.Response.status(404, "{\"error\":\"NOT_FOUND\"}");
    }

    private static String timestamp(final long millis) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
