/*
 * Parses a two-wallet response with Gson and checks what postProcess links. Wallets and items are
 * found by id regardless of letter case, a transfer points to its target item, and capability
 * groups get layout metadata. Transfer limits are read from one capability's fixed and range
 * options. A WalletBalances shared with a wallet collects item balances, and the wallet has a
 * total only once the expected number of items has reported.
 */
package com.evvizo.jingitcore.model.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evvizo.jingitcore.model.Money;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The wallet answer as the app reads it: linked after parsing, with transfer limits and balances. */
@RunWith(RobolectricTestRunner.class)
public class WalletListTest {

    private final Gson gson = new Gson();

    /**
     * JSON for a USD amount in thousandths of a cent, the form Money parses.
     */
    private static String money(final long amount) {
        return "{\"amount\":" + amount + ",\"currency\":\"USD\"}";
    }

    /**
     * Main holds Earn, whose TRANSFER targets itemId CARD in the cards wallet. Earn's second group
     * has an unknown action. The top-level groups give only cards a layout. The cards wallet has
     * one hidden item and one whose balance is NOT_AVAILABLE. The fixed options are unsorted: $25,
     * $5, $10, $100, $50.
     */
    private static final String LIST = "{\"wallets\":["
            + "{\"walletId\":\"Main\",\"items\":[{\"itemId\":\"Earn\",\"visible\":true,\"balanceCapabilityStatus\":\"AVAILABLE\","
            + "\"capabilityGroups\":[{\"name\":\"cards\",\"capabilities\":[{\"action\":\"TRANSFER\",\"uri\":\"u\","
            + "\"destWalletItemType\":{\"walletItemTypeId\":\"t\",\"itemId\":\"CARD\"},\"transferAmount\":{\"fixedOptions\":["
            + money(2500000) + "," + money(500000) + "," + money(1000000) + "," + money(10000000) + "," + money(5000000)
            + "],\"rangeOptions\":[{\"minAmount\":" + money(200000) + ",\"maxAmount\":" + money(4000000) + "}]}}]},"
            + "{\"name\":\"other\",\"capabilities\":[{\"action\":\"SOMETHING_NEW\",\"uri\":\"v\"}]}]}]},"
            + "{\"walletId\":\"cards\",\"items\":[{\"itemId\":\"card\",\"visible\":true,\"balanceCapabilityStatus\":\"AVAILABLE\","
            + "\"capabilityGroups\":[]},{\"itemId\":\"hidden\",\"visible\":false,\"balanceCapabilityStatus\":\"AVAILABLE\","
            + "\"capabilityGroups\":[]},{\"itemId\":\"bank\",\"visible\":true,\"balanceCapabilityStatus\":\"NOT_AVAILABLE\","
            + "\"capabilityGroups\":[]}]}],"
            + "\"capabilityGroups\":[{\"name\":\"cards\",\"layout\":\"GRID\"}]}";

    private Money amount(final long amount) {
        return gson.fromJson(money(amount), Money.class);
    }

    @Test
    public void parsingLinksWalletsItemsAndCapabilities() {
        // The links below are read only after postProcess has run on the parsed list.
        final WalletList list = gson.fromJson(LIST, WalletList.class);
        list.postProcess();
        // getWallet finds Main from main, and getWalletItem finds Earn from EARN and from earn.
        assertTrue(list.getWallet("main").isPrimaryWallet());
        assertFalse(list.getWallet("cards").isPrimaryWallet());
        assertTrue(list.getWalletItem("EARN").isItemOfPrimaryWallet());
        final WalletCapability transfer = list.getWalletItem("earn").getCapabilityGroups().get(0).getCapabilities().get(0);
        // assertSame: the target is the very item object in the list, found from CARD against
        // card.
        assertSame(list.getWalletItem("card"), transfer.getTargetWalletItem());
        assertEquals(WalletCapabilityGroupMetadata.GroupLayoutStyle.GRID, transfer.getGroupMetadata().getLayoutStyle());
        final WalletCapability unknown = list.getWalletItem("earn").getCapabilityGroups().get(1).getCapabilities().get(0);
        // The other group has no top-level metadata, so its metadata is null. SOMETHING_NEW reads
        // as none of the three known actions.
        assertNull(unknown.getGroupMetadata());
        assertFalse(unknown.isTransfer() || unknown.isGetBalance() || unknown.isLinkAccount());
        // A missing wallets key counts as no wallets returned; an empty array does not.
        assertTrue(gson.fromJson("{}", WalletList.class).noWalletsReturned());
        assertFalse(gson.fromJson("{\"wallets\":[]}", WalletList.class).noWalletsReturned());
    }

    @Test
    public void transferLimitsComeFromTheRangesAndTheFixedOptionsShown() {
        // No postProcess here: the limits come straight from the parsed amounts.
        final WalletCapability transfer = gson.fromJson(LIST, WalletList.class).getWallets().get(0).getItems().get(0)
                .getCapabilityGroups().get(0).getCapabilities().get(0);
        // The fixed options come back sorted ascending, so $5 (500000) is first and $100
        // (10000000) last.
        assertEquals(500000, transfer.getFixedTransferOptions().get(0).getAmount());
        assertEquals(10000000, transfer.getFixedTransferOptions().get(4).getAmount());
        // The minimum is the range's minAmount, $2.
        assertEquals(200000, transfer.getMinimumTransfer().getAmount());
        // With a range present only three fixed options show ($5, $10, $25), so the range's $40 is the maximum.
        assertEquals(4000000, transfer.getMaximumTransfer().getAmount());
        // The maximum is inclusive: 4000000 passes and one more thousandth of a cent fails. The
        // $100 fixed option is outside the range too.
        assertTrue(transfer.isTransferInRange(amount(4000000)));
        assertFalse(transfer.isTransferInRange(amount(4000001)));
        assertFalse(transfer.isTransferInRange(amount(10000000)));

        // A null transferAmount gives no minimum and no maximum, and the amount tried is then out
        // of range.
        final WalletCapability noAmounts = gson.fromJson("{\"action\":\"TRANSFER\",\"transferAmount\":null}",
                WalletCapability.class);
        assertNull(noAmounts.getMinimumTransfer());
        assertNull(noAmounts.getMaximumTransfer());
        assertFalse(noAmounts.isTransferInRange(amount(100000)));
    }

    /**
     * Each item has two equal balances, so its balance is twice the amount given.
     */
    private static WalletItemBalance balance(final long amount) {
        return new Gson().fromJson("{\"balances\":[{\"amount\":" + money(amount) + "},{\"amount\":" + money(amount)
                + "}]}", WalletItemBalance.class);
    }

    @Test
    public void walletBalancesSumTheirItemsAndTheVisibleOnes() throws Exception {
        final Wallet cards = gson.fromJson(LIST, WalletList.class).getWallet("cards");
        // The wallet and this object are shared, so later puts are seen by the wallet.
        final WalletBalances balances = new WalletBalances();
        cards.setWalletBalances(balances);
        // Two items must report before the wallet has a balance.
        balances.setExpectedBalanceCount(2);
        balances.put("hidden", balance(100000));
        // One of the two has reported, so there is neither a total nor a visible balance yet.
        assertFalse(cards.hasBalance());
        assertNull(cards.getVisibleBalance());
        balances.put("card", balance(150000));
        // Called after both expected items have reported.
        cards.waitForBalances();
        assertTrue(cards.hasBalance());
        // The total counts the hidden item: 2×100000 + 2×150000 = 500000. The visible balance
        // counts only card: 2×150000 = 300000.
        assertEquals(500000, cards.getBalance().getAmount());
        assertEquals(300000, cards.getVisibleBalance().getAmount());
        // Putting null for hidden makes the total unknown again.
        balances.put("hidden", null);
        assertNull(cards.getBalance());
    }
}
