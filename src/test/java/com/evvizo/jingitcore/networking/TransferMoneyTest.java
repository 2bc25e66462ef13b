/*
 * Builds a TRANSFER capability with four sources and four wallet items with chosen balances, then
 * asks WebAPICommunicator.transferMoney for 1000000 USD. It then reads the JSON body the stub
 * server received. Whether the server accepts the transfer is ignored. The body must name only the
 * sources that paid, in the capability's order, each with its capability id and its share of the
 * amount.
 */
package com.evvizo.jingitcore.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import com.evvizo.host.AppTest;
import com.evvizo.jingitcore.EvvizoCore;
import com.evvizo.jingitcore.model.Money;
import com.evvizo.jingitcore.model.wallet.WalletBalances;
import com.evvizo.jingitcore.model.wallet.WalletCapability;
import com.evvizo.jingitcore.model.wallet.WalletItem;
import com.evvizo.jingitcore.model.wallet.WalletItemBalance;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/** The body of a transfer: the amount is drawn from the sources in their order, each paying what it can. */
public class TransferMoneyTest extends AppTest {

    /**
     * Gson fills the model objects from JSON text, so the test sets their fields by naming them in
     * strings.
     */
    private final Gson gson = new Gson();

    /**
     * Builds a WalletItem with the given id and no capability groups. Its balances map is keyed by
     * the same id and holds one USD balance. When balance is null the map stays empty, which is
     * how an item with no balance is made.
     */
    private WalletItem item(final String id, final Long balance) {
        final WalletItem item = gson.fromJson("{\"itemId\":\"" + id + "\",\"capabilityGroups\":[]}", WalletItem.class);
        final WalletBalances balances = new WalletBalances();
        if (balance != null) {
            balances.put(id, gson.fromJson("{\"balances\":[{\"amount\":{\"amount\":" + balance
                    + ",\"currency\":\"USD\"}}]}", WalletItemBalance.class));
        }
        item.setWalletBalances(balances);
        return item;
    }

    @Test
    public void sourcesPayInTurnSkippingEmptyOnesUntilTheAmountIsMet() throws Exception {
        // The lobby and an access token issued by the stub server's state are set directly on the
        // core, skipping sign-in through the screens.
        EvvizoCore.getInstance().setLobby(WebAPICommunicator.getLobby(null).get(10, TimeUnit.SECONDS));
        EvvizoCore.getInstance().setUserAccessToken(server.state.issueTokens(
                server.state.accountByEmail("pat@example.com"), "user").get("access_token").getAsString());
        // The URI is built on the lobby's wallets URL, so the request reaches the stub server. Its
        // path is used later to find that request.
        final String uri = EvvizoCore.getInstance().getCurrentLobby().getWallets() + "/transfers/coffee";
        // Source "A" is uppercase while its item is "a". The assertions need this pair to match,
        // with capability 7 and the item's own spelling "a" in the body.
        final WalletCapability capability = gson.fromJson("{\"action\":\"TRANSFER\",\"uri\":\""
                + uri + "\",\"destWalletItemType\":{\"walletItemTypeId\":\"coffee\"},\"sources\":["
                + "{\"capabilityId\":7,\"itemId\":\"A\"},{\"capabilityId\":8,\"itemId\":\"b\"},"
                + "{\"capabilityId\":9,\"itemId\":\"c\"},{\"capabilityId\":10,\"itemId\":\"d\"}]}", WalletCapability.class);
        final Money amount = gson.fromJson("{\"amount\":1000000,\"currency\":\"USD\"}", Money.class);
        try {
            // Trace: "a" pays its 300000, leaving 700000. "b" has no balance and is skipped. "c"
            // has 900000 and pays the remaining 700000. The amount is then met, so "d" is never
            // drawn on and only two sources are sent.
            WebAPICommunicator.transferMoney(capability, amount, Arrays.asList(item("a", 300000L), item("b", null),
                    item("c", 900000L), item("d", 500000L)), null).get(10, TimeUnit.SECONDS);
        } catch (final ExecutionException refusedByTheServer) {
            // Only what the app sent matters here.
        }
        // The first request to the transfer path is the one this call sent.
        final JsonObject body = server.requestsTo(Uri.parse(uri).getPath()).get(0).json();
        assertEquals(1000000, body.getAsJsonObject("amount").get("amount").getAsLong());
        final JsonArray sources = body.getAsJsonArray("sources");
        assertEquals(2, sources.size());
        assertEquals("a", sources.get(0).getAsJsonObject().get("sourceItemId").getAsString());
        assertEquals(7, sources.get(0).getAsJsonObject().get("capabilityId").getAsInt());
        assertEquals(300000, sources.get(0).getAsJsonObject().getAsJsonObject("amount").get("amount").getAsLong());
        assertEquals("c", sources.get(1).getAsJsonObject().get("sourceItemId").getAsString());
        assertEquals(700000, sources.get(1).getAsJsonObject().getAsJsonObject("amount").get("amount").getAsLong());
        assertEquals("USD", sources.get(1).getAsJsonObject().getAsJsonObject("amount").get("currency").getAsString());
        assertEquals("coffee", body.get("destinationItemTypeId").getAsString());
        // The destination is given only by item type, so no destinationItemId key is written.
        assertFalse(body.has("destinationItemId"));
    }
}
