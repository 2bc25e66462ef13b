/*
 * Opens the Wallet from the side menu for pat and checks balances, a card purchase, a refused
 * transfer, a certificate page, bank linking and removal, hiding an item and a threshold prompt
 * against the stub server's State. Tests change pat's account in that state, sometimes after a
 * screen is up, to steer what the next request returns; balances there count 100000 units per
 * dollar, as 1300000 showing $13.00 shows. openWallet sets host, which every helper uses, so it
 * runs first.
 */
package com.evvizo.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.evvizo.host.AppHost;
import com.evvizo.host.AppTest;
import com.evvizo.mobile.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import stubserver.State;

/**
 * From the side menu's Wallet, for pat: earnings of $12.50 and a prepaid card holding
 * $5.00. The screen is tall enough for every row of a wallet to show without scrolling.
 */
@Config(qualifiers = "h1000dp")
public class WalletTest extends AppTest {

    private AppHost host;

    private State.Account pat() {
        return server.state.accountByEmail("pat@example.com");
    }

    private void openWallet() {
        openWallet("My Earnings");
    }

    /**
     * Waits up to 10 s for untilShown, since the wallet list fills from the server after the tap.
     */
    private void openWallet(final String untilShown) {
        host = AppHost.launchSignedIn(server, "pat@example.com");
        host.until(EvvizoMainActivity.class, 20000).findViewById(R.id.lefttButtonContainer).performClick();
        host.run(400);
        host.tap("Wallet");
        showUntil(untilShown);
    }

    private void showUntil(final String text) {
        host.until(() -> host.shows(text), 10000);
    }

    /** The earnings wallet's details, past the bank account edustep when it shows. */
    private void openEarnings() {
        host.tap("My Earnings");
        showUntil("Buy a card");
        // The edustep dialog shows only sometimes, so Continue is tapped only when a dialog is up.
        if (AppHost.dialog() != null) {
            host.tap("Continue");
        }
    }

    /** An "Other" amount typed into the buy screen and confirmed with the keyboard's Done. */
    private void typeOther(final String amount) {
        final EditText other = (EditText) host.current().findViewById(R.id.wallet_bcv_purchase_option_other);
        other.setText(amount);
        // Sending IME_ACTION_DONE submits the amount as the keyboard key would, and the 100 ms run
        // lets the resulting dialog show.
        other.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.run(100);
    }

    @Test
    public void walletShowsTheServersBalancesAndRefreshAsksAgain() {
        // A setup time that never passes leaves the earnings row showing a dash beside the prepaid
        // card's $5.00; clearing it and raising the balance makes Refresh show $13.00.
        pat().setupDoneAt = Long.MAX_VALUE;
        openWallet();
        assertTrue(host.shows("-"));
        assertTrue(host.shows("$5.00"));
        pat().setupDoneAt = 0;
        pat().balance = 1300000;
        host.tap("Refresh");
        showUntil("$13.00");
        openEarnings();
        assertTrue(host.shows("Earnings"));
        assertTrue(host.shows("Coffee Gift Card"));
    }

    @Test
    public void buyingACardDrawsOnEachSourceInTurn() {
        openWallet();
        openEarnings();
        host.tap("Coffee Gift Card");
        showUntil("Pay with all your balances");
        assertTrue(host.shows("Prepaid Card"));
        host.tap("Choose an amount");
        // Paying with all balances adds $12.50 of earnings and $5.00 of prepaid card, offering
        // $17.50.
        showUntil("$17.50");
        host.tap("Total");
        showUntil("Then your prepaid card pays the rest.");
        host.current().onBackPressed();
        showUntil("$17.50");
        typeOther("$3");
        assertTrue(host.shows("Please enter a dollar amount between $5 and $50."));
        host.tap("OK");
        // $15 comes from earnings first, $12.50 leaving 0, then $2.50 from the prepaid card,
        // leaving 250000; the new card, second in walletItems, holds 1500000.
        typeOther("$15");
        host.tap("OK");
        showUntil("Card bought");
        assertEquals(0, pat().balance);
        assertEquals(250000, pat().walletItems.get(0).balance);
        assertEquals(1500000, pat().walletItems.get(1).balance);
        host.tap("OK");
        showUntil("$0.00");
    }

    @Test
    public void aTransferTheServerRefusesShowsItsMessage() {
        openWallet();
        openEarnings();
        host.tap("Prepaid Card");
        showUntil("$10");
        // The balance drops only after the transfer screen is up, so the server refuses the $10
        // transfer and the prepaid card stays the only item.
        pat().balance = 0;
        host.tap("$10").tap("OK");
        showUntil("Your earnings hold less than $10.00.");
        assertEquals(1, pat().walletItems.size());
    }

    @Test
    public void aBoughtCardsCertificateOpensInTheWebView() {
        // A $10 coffee card (1000000) is added before launch; its detail must end the URL the
        // certificate web view loads.
        final State.WalletItem card = server.state.addWalletItem(pat(), "coffee", 1000000, null);
        openWallet();
        host.tap("My Cards");
        showUntil("Coffee Gift Card");
        host.tap("Coffee Gift Card");
        host.until(() -> host.current().findViewById(R.id.wallet_certificate_webview) != null
                && shadowOf((WebView) host.current().findViewById(R.id.wallet_certificate_webview))
                        .getLastLoadedUrl() != null, 10000);
        final WebView page = (WebView) host.current().findViewById(R.id.wallet_certificate_webview);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/certificates/" + card.detail));
    }

    /**
     * Depth-first search of the view tree for the first EditText whose hint equals the given text;
     * it returns null when none matches, which the wait below uses to tell the form has loaded.
     */
    private static EditText field(final View view, final String hint) {
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final EditText found = field(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void linkingABankAccountReloadsTheWallet() {
        openWallet();
        host.tap("My Earnings");
        showUntil("Link an Account");
        host.tap("Continue").tap("Link an Account");
        // Backing out of the form without linking must return to the wallet with no dialog left
        // up.
        host.until(NativeDynamicFormActivity.class, 10000).onBackPressed();
        host.until(EvvizoMainActivity.class, 10000);
        host.run(500);
        assertNull(AppHost.dialog());
        host.tap("Link an Account");
        final View form = host.until(NativeDynamicFormActivity.class, 10000).getWindow().getDecorView();
        host.until(() -> field(form, "Account number") != null, 10000);
        // Routing number 011000016 has a 3-7-1 weighted digit sum of 21, not a multiple of ten,
        // and no item is added; 011000015 sums to 20, the link goes through and the wallet reloads
        // to show the new bank row.
        field(form, "Routing number").setText("011000016");
        field(form, "Account number").setText("123456789");
        host.tap("Link Account");
        assertTrue(pat().walletItems.size() == 1);
        field(form, "Routing number").setText("011000015");
        host.tap("Link Account");
        host.until(EvvizoMainActivity.class, 10000);
        showUntil("Bank account ending 6789");
        assertTrue(host.shows("Cash out to your bank"));
    }

    @Test
    public void removingALinkedAccount() {
        // The bank item is added before launch so the earnings details offer the cash-out row;
        // removing it leaves only the prepaid card.
        server.state.addWalletItem(pat(), "bank", 0, "011000015:123456789");
        openWallet();
        openEarnings();
        host.tap("Cash out to your bank");
        showUntil("Edit");
        host.tap("Edit");
        showUntil("Bank account ending 6789");
        host.tap("Remove Account").tap("Delete");
        showUntil("Link an Account");
        assertEquals(1, pat().walletItems.size());
        assertFalse(host.shows("Bank account ending 6789"));
    }

    @Test
    public void hidingAnItemInManage() {
        openWallet();
        // The title bar's right button opens Manage; the switch turns the first item's visibility
        // off on the server, which the wait polls.
        host.current().findViewById(R.id.right_button_image).performClick();
        showUntil("Prepaid Card");
        host.current().findViewById(R.id.wmli_visibility_switch).performClick();
        host.until(() -> !pat().walletItems.get(0).visible, 10000);
        host.current().onBackPressed();
        showUntil("$0.00");
    }

    @Test
    public void aThresholdPromptRunsItsFlowOnce() {
        // With a balance of 60000000, $600.00, the wallet is opened waiting for the Tax details
        // prompt rather than My Earnings.
        pat().balance = 60000000;
        openWallet("Tax details needed");
        host.tap("Give details");
        host.until(FlowActivity.class, 10000);
        showUntil("Save");
        ((EditText) host.current().findViewById(R.id.editview_stringfield)).setText("123456789");
        host.tap("Save");
        host.until(EvvizoMainActivity.class, 10000);
        // The 2 s run shows the flow runs once: after saving, the app is still on the main
        // activity rather than in the flow again.
        host.run(2000);
        assertEquals("123456789", pat().fields.get("taxId").getAsString());
        assertTrue(host.current() instanceof EvvizoMainActivity);
        assertTrue(host.shows("$600.00"));
    }
}
