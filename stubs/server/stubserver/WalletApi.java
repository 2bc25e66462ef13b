/*
 * Part of the replacement of the app's server (see StubServer): the wallet. An account's wallet
 * holds its earnings balance (State.Account.balance, which payouts and receipts credit) and the
 * items of State.Account.walletItems: cards bought or given, bank accounts linked. Item types, the
 * amounts a transfer to each may carry and the balances it draws on come from data.json "wallet".
 * A transfer moves money from its sources to a new card (a gift card gets a certificate page) or
 * to a linked bank account.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class WalletApi {

    private static final String PATH = "/jfs/user/wallet/v3";
    private static final String EARNINGS = "earnings";

    private final StubServer server;

    WalletApi(final StubServer server) {
        this.server = server;
        server.route("GET", PATH, this::wallets);
        server.route("GET", PATH + "/items/([a-z]+(?:-\\d+)?)/balance", this::balance);
        server.route("GET", PATH + "/items/([a-z]+-\\d+)/certificate", this::certificate);
        server.route("PUT", PATH + "/items/([a-z]+-\\d+)/visibility", this::visibility);
        server.route("PUT", PATH + "/items/([a-z]+-\\d+)/account", this::deleteAccount);
        server.route("POST", PATH + "/transfers/([a-z]+)", this::transfer);
        server.route("GET", "/certificates/([0-9a-f-]+)", this::certificatePage);
    }

    private JsonObject config() {
        return server.state.data.getAsJsonObject("wallet");
    }

    private JsonObject itemType(final String type) {
        final JsonElement found = config().getAsJsonObject("itemTypes").get(type);
        return found == null ? null : found.getAsJsonObject();
    }

    private static JsonObject catalog(final String base, final String name) {
        final JsonObject reference = new JsonObject();
        reference.addProperty("url", base + "/assets/" + name);
        final JsonArray lang = new JsonArray();
        lang.add("en");
        reference.add("lang", lang);
        return reference;
    }

    static JsonObject money(final long amount) {
        final JsonObject money = new JsonObject();
        money.addProperty("amount", amount);
        money.addProperty("currency", "USD");
        return money;
    }

    private static String timestamp(final long millis) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** The earnings balance is locked while the work after registration is not done. */
    private static boolean earningsLocked(final State.Account account) {
        return System.currentTimeMillis() < account.setupDoneAt;
    }

    private static State.WalletItem item(final State.Account account, final String id) {
        for (final State.WalletItem item : account.walletItems) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }

    private static JsonObject capability(final String action, final String uri) {
        final JsonObject capability = new JsonObject();
        capability.addProperty("action", action);
        capability.addProperty("uri", uri);
        capability.add("sources", new JsonArray());
        return capability;
    }

    private static JsonObject group(final String name, final JsonArray capabilities) {
        final JsonObject group = new JsonObject();
        group.addProperty("name", name);
        group.add("capabilities", capabilities);
        return group;
    }

    /** The items a transfer to this type draws on, in the order they pay: earnings first. */
    private List<State.WalletItem> sourceItems(final State.Account account, final JsonObject type) {
        final List<State.WalletItem> sources = new ArrayList<>();
        for (final JsonElement kind : type.getAsJsonArray("sources")) {
            for (final State.WalletItem item : account.walletItems) {
                if (item.type.equals(kind.getAsString())) {
                    sources.add(item);
                }
            }
        }
        return sources;
    }

    /** A TRANSFER to a new item of the type, or to the given item (a linked bank account). */
    private JsonObject transferCapability(final String base, final State.Account account, final String typeId,
            final State.WalletItem target) {
        final JsonObject type = itemType(typeId);
        final JsonObject capability = capability("TRANSFER", base + PATH + "/transfers/" + typeId);
        final JsonObject destination = new JsonObject();
        destination.addProperty("walletItemTypeId", typeId);
        if (target != null) {
            destination.addProperty("itemId", target.id);
        }
        destination.add("assetCatalog", catalog(base, type.get("catalog").getAsString()));
        destination.addProperty("reportingName", typeId);
        capability.add("destWalletItemType", destination);
        final JsonArray fixed = new JsonArray();
        for (final JsonElement amount : type.getAsJsonArray("fixed")) {
            fixed.add(money(amount.getAsLong()));
        }
        final JsonArray ranges = new JsonArray();
        for (final JsonElement range : type.getAsJsonArray("ranges")) {
            final JsonObject option = new JsonObject();
            option.add("minAmount", money(range.getAsJsonArray().get(0).getAsLong()));
            option.add("maxAmount", money(range.getAsJsonArray().get(1).getAsLong()));
            ranges.add(option);
        }
        final JsonObject transferAmount = new JsonObject();
        transferAmount.add("fixedOptions", fixed);
        transferAmount.add("rangeOptions", ranges);
        capability.add("transferAmount", transferAmount);
        final JsonArray sources = new JsonArray();
        if (type.getAsJsonArray("sources").contains(new JsonPrimitive(EARNINGS))) {
            sources.add(source(0, EARNINGS));
        }
        for (final State.WalletItem item : sourceItems(account, type)) {
            sources.add(source(item.number(), item.id));
        }
        capability.add("sources", sources);
        return capability;
    }

    private static JsonObject source(final int capabilityId, final String itemId) {
        final JsonObject source = new JsonObject();
        source.addProperty("capabilityId", capabilityId);
        source.addProperty("itemId", itemId);
        return source;
    }

    private JsonObject earningsItem(final String base, final State.Account account) {
        final JsonObject item = new JsonObject();
        item.addProperty("itemId", EARNINGS);
        item.addProperty("visible", true);
        item.addProperty("displayInline", true);
        item.addProperty("reportingName", EARNINGS);
        item.addProperty("balanceCapabilityStatus", earningsLocked(account) ? "LOCKED" : "AVAILABLE");
        item.add("assetCatalog", catalog(base, config().getAsJsonObject(EARNINGS).get("catalog").getAsString()));
        final JsonArray groups = new JsonArray();
        final JsonArray balance = new JsonArray();
        if (!earningsLocked(account)) {
            balance.add(capability("GET_BALANCE", base + PATH + "/items/" + EARNINGS + "/balance"));
        }
        groups.add(group("item", balance));
        final JsonArray cards = new JsonArray();
        final JsonArray bank = new JsonArray();
        for (final Map.Entry<String, JsonElement> type : config().getAsJsonObject("itemTypes").entrySet()) {
            if ("cards".equals(type.getValue().getAsJsonObject().get("group").getAsString())) {
                cards.add(transferCapability(base, account, type.getKey(), null));
            }
        }
        for (final State.WalletItem linked : account.walletItems) {
            if ("bank".equals(itemType(linked.type).get("kind").getAsString())) {
                bank.add(transferCapability(base, account, linked.type, linked));
            }
        }
        if (bank.size() == 0) {
            bank.add(capability("LINK_ACCOUNT", base + "/forms/linkBank"));
        }
        groups.add(group("cards", cards));
        groups.add(group("bank", bank));
        item.add("capabilityGroups", groups);
        return item;
    }

    private JsonObject walletItem(final String base, final State.WalletItem stored) {
        final JsonObject type = itemType(stored.type);
        final String kind = type.get("kind").getAsString();
        final String itemPath = base + PATH + "/items/" + stored.id;
        final JsonObject item = new JsonObject();
        item.addProperty("itemId", stored.id);
        item.addProperty("visible", stored.visible);
        item.addProperty("displayInline", true);
        item.addProperty("reportingName", stored.type);
        item.add("assetCatalog", catalog(base, type.get("catalog").getAsString()));
        final JsonArray capabilities = new JsonArray();
        if ("bank".equals(kind)) {
            final String number = stored.detail.substring(stored.detail.indexOf(':') + 1);
            item.addProperty("displayName", "Bank account ending " + number.substring(number.length() - 4));
            item.addProperty("externalAccountCreateTimestamp", timestamp(stored.createdAt));
            item.addProperty("balanceCapabilityStatus", "NOT_AVAILABLE");
            capabilities.add(capability("DELETE_ACCOUNT", itemPath + "/account"));
        } else {
            item.addProperty("balanceCapabilityStatus", "AVAILABLE");
            capabilities.add(capability("GET_BALANCE", itemPath + "/balance"));
            if ("giftCard".equals(kind)) {
                capabilities.add(capability("GET_CERT", itemPath + "/certificate"));
            }
        }
        capabilities.add(capability("TOGGLE_VISIBILITY", itemPath + "/visibility"));
        final JsonArray groups = new JsonArray();
        groups.add(group("item", capabilities));
        item.add("capabilityGroups", groups);
        return item;
    }

    private JsonObject wallet(final String base, final String id, final JsonArray items) {
        final JsonObject meta = config().getAsJsonObject("wallets").getAsJsonObject(id);
        final JsonObject wallet = new JsonObject();
        wallet.addProperty("walletId", id);
        wallet.addProperty("reportingName", meta.get("name").getAsString());
        wallet.add("assetCatalog", catalog(base, meta.get("catalog").getAsString()));
        wallet.add("items", items);
        return wallet;
    }

    /** F1: the earnings wallet (primary) and the cards wallet; the threshold prompt while one is due. */
    private StubServer.Response wallets(final StubServer.Request request) {
        final State.Account account = server.signedIn(request);
        if (account == null) {
            return StubServer.unauthorized();
        }
        final JsonArray earnings = new JsonArray();
        earnings.add(earningsItem(request.base, account));
        final JsonArray cards = new JsonArray();
        for (final State.WalletItem stored : account.walletItems) {
            final String wallet = itemType(stored.type).get("wallet").getAsString();
            (EARNINGS.equals(wallet) ? earnings : cards).add(walletItem(request.base, stored));
        }
        final JsonArray wallets = new JsonArray();
        wallets.add(wallet(request.base, EARNINGS, earnings));
        wallets.add(wallet(request.base, "cards", cards));
        final JsonArray groups = new JsonArray();
        for (final Map.Entry<String, JsonElement> group : config().getAsJsonObject("groups").entrySet()) {
            final JsonObject meta = new JsonObject();
            meta.addProperty("name", group.getKey());
            meta.add("layout", group.getValue().getAsJsonObject().get("layout"));
            meta.add("assetCatalog", catalog(request.base, group.getValue().getAsJsonObject().get("catalog").getAsString()));
            groups.add(meta);
        }
        final JsonObject answer = new JsonObject();
        answer.add("wallets", wallets);
        answer.add("capabilityGroups", groups);
        ChannelApi.addThreshold(server, account, answer, request.base);
        return StubServer.Response.json(answer);
    }

    /** F2: what an item holds now. */
    private StubServer.Response balance(final StubServer.Request request) {
        final State.Account account = server.signedIn(request);
        if (account == null) {
            return StubServer.unauthorized();
        }
        final long amount;
        if (EARNINGS.equals(request.group(1))) {
            if (earningsLocked(account)) {
                return StubServer.Response.status(409, "{\"errorCode\":\"BALANCE_LOCKED\"}");
            }
            amount = account.balance;
        } else {
            final State.WalletItem item = item(account, request.group(1));
            if (item == null || "bank".equals(itemType(item.type).get("kind").getAsString())) {
                return StubServer.Response.status(404, "{\"errorCode\":\"NO_SUCH_ITEM\"}");
            }
            amount = item.balance;
        }
        final JsonObject entry = new JsonObject();
        entry.add("amount", money(amount));
        entry.addProperty("lastBalanceUpdateTimestamp", timestamp(System.currentTimeMillis()));
        final JsonArray balances = new JsonArray();
        balances.add(entry);
        final JsonObject answer = new JsonObject();
        answer.add("balances", balances);
        return StubServer.Response.json(answer);
    }

    private State.WalletItem giftCard(final State.Account account, final String id) {
        final State.WalletItem item = account == null ? null : item(account, id);
        return item != null && "giftCard".equals(itemType(item.type).get("kind").getAsString()) ? item : null;
    }

    /** F3: where a gift card's certificate page is. */
    private StubServer.Response certificate(final StubServer.Request request) {
        final State.Account account = server.signedIn(request);
        if (account == null) {
            return StubServer.unauthorized();
        }
        final State.WalletItem card = giftCard(account, request.group(1));
        if (card == null) {
            return StubServer.Response.status(404, "{\"errorCode\":\"NO_SUCH_CERTIFICATE\"}");
        }
        final JsonObject uri = new JsonObject();
        uri.addProperty("uri", request.base + "/certificates/" + card.detail);
        final JsonObject answer = new JsonObject();
        answer.add("certificate", uri);
        return StubServer.Response.json(answer);
    }

    /** The certificate page itself: its unguessable address is what opens it, as a link would. */
    private StubServer.Response certificatePage(final StubServer.Request request) {
        for (final State.Account account : server.state.accounts.values()) {
            for (final State.WalletItem card : account.walletItems) {
                if (card.detail.equals(request.group(1)) && giftCard(account, card.id) != null) {
                    final String page = config().get("certificatePage").getAsString()
                            .replace("{name}", server.state.data.getAsJsonObject("catalogs")
                                    .getAsJsonObject(itemType(card.type).get("catalog").getAsString())
                                    .getAsJsonObject("copy").get("walletItemText").getAsString())
                            .replace("{code}", card.detail)
                            .replace("{amount}", dollars(card.balance));
                    return StubServer.Response.bytes("text/html; charset=utf-8", page.getBytes(
                            StandardCharsets.UTF_8));
                }
            }
        }
        return StubServer.Response.status(404, "{\"errorCode\":\"NO_SUCH_CERTIFICATE\"}");
    }

    /** F5: shows or hides an item in the wallet. */
    private StubServer.Response visibility(final StubServer.Request request) {
        final State.Account account = server.signedIn(request);
        if (account == null) {
            return StubServer.unauthorized();
        }
        final State.WalletItem item = item(account, request.group(1));
        final JsonElement visible = request.json().get("visible");
        if (item == null) {
            return StubServer.Response.status(404, "{\"errorCode\":\"NO_SUCH_ITEM\"}");
        }
        if (visible == null || !visible.isJsonPrimitive() || !visible.getAsJsonPrimitive().isBoolean()) {
            return StubServer.Response.status(400, "{\"errorCode\":\"VISIBLE_REQUIRED\"}");
        }
        item.visible = visible.getAsBoolean();
        return StubServer.Response.json("{}");
    }

    /** F6: unlinks a bank account. */
    private StubServer.Response deleteAccount(final StubServer.Request request) {
        final State.Account account = server.signedIn(request);
        if (account == null) {
            return StubServer.unauthorized();
        }
        final State.WalletItem item = item(account, request.group(1));
        if (item == null || !"bank".equals(itemType(item.type).get("kind").getAsString())) {
            return StubServer.Response.status(404, "{\"errorCode\":\"NO_SUCH_ACCOUNT\"}");
        }
        account.walletItems.remove(item);
        return StubServer.Response.json("{}");
    }

    private static StubServer.Response refused(final String code, final String message) {
        final JsonObject body = new JsonObject();
        body.addProperty("errorCode", code);
        body.addProperty("message", message);
        return StubServer.Response.status(400, body.toString());
    }

    private static String dollars(final long amount) {
        return String.format(Locale.US, "$%d.%02d", amount / 100000, amount / 1000 % 100);
    }

    /**
     * F4: moves money from the sources to the destination. The amount must be one of the type's
     * fixed options or lie in one of its ranges; each source must be one the type draws on, pay
     * no more than it holds, and together they must pay the amount exactly.
     */
    private StubServer.Response transfer(final StubServer.Request request) {
        final State.Account account = server.signedIn(request);
        if (account == null) {
            return StubServer.unauthorized();
        }
        final String typeId = request.group(1);
        final JsonObject type = itemType(typeId);
        final JsonObject body = request.json();
        if (type == null || !typeId.equals(string(body, "destinationItemTypeId"))) {
            return refused("NO_SUCH_ITEM_TYPE", "That card cannot be bought.");
        }
        final long amount = body.has("amount") ? body.getAsJsonObject("amount").get("amount").getAsLong() : 0;
        boolean allowed = false;
        for (final JsonElement fixed : type.getAsJsonArray("fixed")) {
            allowed |= fixed.getAsLong() == amount;
        }
        for (final JsonElement range : type.getAsJsonArray("ranges")) {
            allowed |= amount >= range.getAsJsonArray().get(0).getAsLong()
                    && amount <= range.getAsJsonArray().get(1).getAsLong();
        }
        if (!allowed) {
            return refused("AMOUNT_NOT_ALLOWED", dollars(amount) + " is not an amount this card comes in.");
        }
        State.WalletItem target = null;
        if ("bank".equals(type.get("kind").getAsString())) {
            target = item(account, string(body, "destinationItemId"));
            if (target == null || !target.type.equals(typeId)) {
                return refused("NO_SUCH_ACCOUNT", "That bank account is not linked.");
            }
        }
        final List<State.WalletItem> sourceItems = sourceItems(account, type);
        final List<long[]> debits = new ArrayList<>();
        final List<State.WalletItem> debited = new ArrayList<>();
        long earnings = 0;
        long paid = 0;
        for (final JsonElement element : body.has("sources") ? body.getAsJsonArray("sources") : new JsonArray()) {
            final JsonObject source = element.getAsJsonObject();
            final String itemId = string(source, "sourceItemId");
            final long part = source.getAsJsonObject("amount").get("amount").getAsLong();
            final int capabilityId = source.has("capabilityId") ? source.get("capabilityId").getAsInt() : -1;
            if (part <= 0) {
                return refused("BAD_SOURCE", "Each balance must pay more than nothing.");
            }
            if (EARNINGS.equals(itemId) && capabilityId == 0
                    && type.getAsJsonArray("sources").contains(new JsonPrimitive(EARNINGS))) {
                if (earningsLocked(account) || part > account.balance - earnings) {
                    return refused("INSUFFICIENT_FUNDS", "Your earnings hold less than " + dollars(part) + ".");
                }
                earnings += part;
            } else {
                final State.WalletItem item = item(account, itemId);
                if (item == null || !sourceItems.contains(item) || item.number() != capabilityId) {
                    return refused("BAD_SOURCE", "That balance cannot pay for this card.");
                }
                final int index = debited.indexOf(item);
                final long already = index < 0 ? 0 : debits.get(index)[0];
                if (part > item.balance - already) {
                    return refused("INSUFFICIENT_FUNDS", "That card holds less than " + dollars(part) + ".");
                }
                if (index < 0) {
                    debited.add(item);
                    debits.add(new long[] {part});
                } else {
                    debits.get(index)[0] += part;
                }
            }
            paid += part;
        }
        if (paid != amount) {
            return refused("INSUFFICIENT_FUNDS", "Your balances pay " + dollars(paid) + " of " + dollars(amount) + ".");
        }
        account.balance -= earnings;
        for (int i = 0; i < debited.size(); i++) {
            debited.get(i).balance -= debits.get(i)[0];
        }
        if (target != null) {
            target.balance += amount;
        } else {
            server.state.addWalletItem(account, typeId, amount, null);
        }
        return StubServer.Response.json("{}");
    }

    private static String string(final JsonObject object, final String key) {
        final JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** The link form's action: a valid routing number and an account number add a bank account. */
    static StubServer.Response linkBank(final StubServer server, final State.Account account, final JsonObject values) {
        final String routing = values.get("routingNumber").getAsString();
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            sum += (routing.charAt(i) - '0') * new int[] {3, 7, 1}[i % 3];
        }
        if (sum % 10 != 0) {
            return AccountApi.fieldErrors(Map.of("routingNumber", "checksum"));
        }
        server.state.addWalletItem(account, "bank", 0, routing + ":" + values.get("accountNumber").getAsString());
        return StubServer.Response.json("{}");
    }
}
