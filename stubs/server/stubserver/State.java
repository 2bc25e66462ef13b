/*
 * Part of the replacement of the app's server (see StubServer): its state in memory, seeded from
 * data.json.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class State {

    /** The data file as read. */
    public final JsonObject data;
    /** App versions below this one are told they are deprecated. */
    public String minimumVersion;
    /** Every device launch posted: its deviceInfo object. */
    public final List<JsonObject> launches = new ArrayList<>();
    /** Accounts by id, in the order they were made. */
    public final Map<Integer, Account> accounts = new LinkedHashMap<>();
    /** Access tokens issued, by their value. */
    public final Map<String, Token> accessTokens = new HashMap<>();
    /** Refresh tokens issued, to the id of their account. They stay valid: the app keeps the first. */
    public final Map<String, Integer> refreshTokens = new HashMap<>();
    /** How long an access token lasts. */
    public long accessTokenMillis;
    /** Share events posted, oldest first: accountId, share (its type) and the event the app sent. */
    public final List<JsonObject> shareEvents = new ArrayList<>();
    /** Support requests received, oldest first: email, text, version and accountId. */
    public final List<JsonObject> supportRequests = new ArrayList<>();
    /** Push registrations by device token: the body the app sent and its environment. */
    public final Map<String, JsonObject> pushRegistrations = new LinkedHashMap<>();
    /** Wallet items made so far; the next one's number follows. */
    private int walletItemCount;
    /** Plays of engagements, by their id: who plays which engagement, and how far they got. */
    public final Map<Integer, Play> plays = new LinkedHashMap<>();
    /** Every event the app reported (an engagement's event actions): account, engagement, type, attributes. */
    public final List<JsonObject> events = new ArrayList<>();
    /** The accounts that turned down the threshold prompt, once per time. */
    public final List<Integer> thresholdCancels = new ArrayList<>();
    /** Offers reserved and redeemed, receipts uploaded (OfferApi). */
    public final OfferState offers = new OfferState();

    State(final JsonObject data) {
        this.data = data;
        minimumVersion = data.getAsJsonObject("version").get("minimum").getAsString();
        accessTokenMillis = data.getAsJsonObject("tokens").get("accessTokenSeconds").getAsLong() * 1000;
        for (final JsonElement seed : data.getAsJsonArray("accounts")) {
            final JsonObject fields = seed.getAsJsonObject().deepCopy();
            final Account account = newAccount(fields);
            account.setupDoneAt = 0;
            account.balance = fields.has("balance") ? fields.get("balance").getAsLong() : 0;
            if (fields.has("walletItems")) {
                for (final JsonElement item : fields.getAsJsonArray("walletItems")) {
                    addWalletItem(account, item.getAsJsonObject().get("type").getAsString(),
                            item.getAsJsonObject().get("balance").getAsLong(), null);
                }
            }
        }
    }

    /** One user of the app. */
    public static final class Account {
        public final int id;
        /** What the account was registered with: email, password, firstName and the rest. */
        public final JsonObject fields;
        /** When the work after registration (the welcome form polls for it) is done. */
        public long setupDoneAt;
        /** The earnings balance in the wallet, in thousandths of a cent (100000 is $1.00). */
        public long balance;
        /** The rest of the wallet: cards bought or given, bank accounts linked; in the order they came. */
        public final List<WalletItem> walletItems = new ArrayList<>();

        Account(final int id, final JsonObject fields) {
            this.id = id;
            this.fields = fields;
        }

        public String email() {
            return fields.get("email").getAsString();
        }
    }

    /** A wallet item besides the earnings balance, of a type named in data.json "wallet" "itemTypes". */
    public static final class WalletItem {
        public final String id;
        public final String type;
        /** What it holds, in thousandths of a cent (a bank account: what was sent to it). */
        public long balance;
        public boolean visible = true;
        public final long createdAt = System.currentTimeMillis();
        /** A card's certificate code, or a bank account's "routing:account" numbers. */
        public final String detail;

        WalletItem(final String id, final String type, final long balance, final String detail) {
            this.id = id;
            this.type = type;
            this.balance = balance;
            this.detail = detail;
        }

        /** The number in its id, which is also the id of the capability that draws on it. */
        public int number() {
            return Integer.parseInt(id.substring(id.lastIndexOf('-') + 1));
        }
    }

    /** A new item in the account's wallet; a card without detail gets a certificate code of its own. */
    public WalletItem addWalletItem(final Account account, final String type, final long balance, final String detail) {
        final WalletItem item = new WalletItem(type + "-" + (++walletItemCount), type, balance,
                detail != null ? detail : UUID.randomUUID().toString());
        account.walletItems.add(item);
        return item;
    }

    /** One account going through the steps of one engagement. */
    public static final class Play {
        public final int id;
        public final Account account;
        public final String engagementId;
        /** The index of the step the account is shown now; past the last step the play is complete. */
        public int at;
        /** The payment confirmation, made once when the play completes; the balance is credited then. */
        public JsonObject confirmation;

        Play(final int id, final Account account, final String engagementId) {
            this.id = id;
            this.account = account;
            this.engagementId = engagementId;
        }
    }

    /** An access token: for an account, or for the app itself (client credentials, account null). */
    public static final class Token {
        public final Account account;
        public final String scope;
        public long expiresAt;

        Token(final Account account, final String scope, final long expiresAt) {
            this.account = account;
            this.scope = scope;
            this.expiresAt = expiresAt;
        }
    }

    public Account newAccount(final JsonObject fields) {
        final Account account = new Account(1000 + accounts.size() + 1, fields);
        account.setupDoneAt = System.currentTimeMillis()
                + data.getAsJsonObject("tokens").get("accountSetupMillis").getAsLong();
        accounts.put(account.id, account);
        return account;
    }

    public Account accountByEmail(final String email) {
        for (final Account account : accounts.values()) {
            if (account.email().equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    /** A new access token; for an account it comes with a refresh token, as the token endpoint answers. */
    public JsonObject issueTokens(final Account account, final String scope) {
        final String access = UUID.randomUUID().toString();
        accessTokens.put(access, new Token(account, scope, System.currentTimeMillis() + accessTokenMillis));
        final JsonObject answer = new JsonObject();
        answer.addProperty("access_token", access);
        answer.addProperty("token_type", "bearer");
        answer.addProperty("expires_in", accessTokenMillis / 1000);
        if (account != null) {
            final String refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, account.id);
            answer.addProperty("refresh_token", refresh);
        }
        return answer;
    }

    /** Makes every access token issued so far expired, as time passing would. */
    public void expireAccessTokens() {
        for (final Token token : accessTokens.values()) {
            token.expiresAt = 0;
        }
    }
}
