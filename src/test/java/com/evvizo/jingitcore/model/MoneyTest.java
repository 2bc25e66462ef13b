/*
 * Checks how Money and SimpleMoney show, sum, order and compare amounts. Each Money is built by
 * parsing JSON with Gson, so its amount and currency are set from their JSON keys. A SimpleMoney
 * is built straight from an amount.
 */
package com.evvizo.jingitcore.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.Arrays;

/** Amounts are thousandths of a cent: 100000 is $1.00. */
public class MoneyTest {

    /**
     * Gson fills the fields named amount and currency directly from the assembled JSON text.
     */
    private static Money money(final long amount, final String currency) {
        return new Gson().fromJson("{\"amount\":" + amount + ",\"currency\":\"" + currency + "\"}", Money.class);
    }

    @Test
    public void displayableAmountsDropSubCentsAndShowCentsOnlyWhenThereAreAny() {
        // 50000 is half a dollar, so it shows in cents with the cent sign. 999 is under one cent,
        // so its sub-cents are dropped and it shows as $0.
        assertEquals("50\u00A2", new SimpleMoney(50000L).getDisplayableAmount());
        assertEquals("$0", new SimpleMoney(999L).getDisplayableAmount());
        assertEquals("$1", new SimpleMoney(100000L).getDisplayableAmount());
        // 1234567 is 1234 cents and 567 thousandths; the thousandths are dropped, giving $12.34
        // with its cents shown.
        assertEquals("$12.34", new SimpleMoney(1234567L).getDisplayableAmount());
        // The raw form also drops sub-cents rather than rounding: 105999 is 105.999 cents and
        // shows as $1.05.
        assertEquals("$1.05", new SimpleMoney(105999L).getRawDisplayableAmount());
    }

    @Test
    public void totalsAndOrder() {
        assertEquals(400000, SimpleMoney.getTotal(Arrays.asList(money(150000, "USD"), money(250000, "USD"))).getAmount());
        // An empty list totals zero instead of failing.
        assertEquals(0, SimpleMoney.getTotal(Arrays.<Money>asList()).getAmount());
        assertTrue(new SimpleMoney(1L).compareTo(new SimpleMoney(2L)) < 0);
        assertTrue(new SimpleMoney(2L).compareTo(new SimpleMoney(1L)) > 0);
        // compareTo weighs the amount alone across a SimpleMoney and a parsed Money. A null
        // compares as smaller than any SimpleMoney given here.
        assertEquals(0, new SimpleMoney(2L).compareTo(money(2, "USD")));
        assertTrue(new SimpleMoney(2L).compareTo(null) > 0);
    }

    @Test
    public void mimicKeepsTheCurrencyAndEqualityWeighsAmountAndCurrency() {
        final Money copy = money(100000, "USD").mimic(250000);
        assertEquals("USD", copy.getCurrency());
        assertEquals(250000, copy.getAmount());
        // The copy equals and hashes like a newly parsed Money with the same amount and currency.
        // A change in either one makes them unequal.
        assertEquals(money(250000, "USD"), copy);
        assertEquals(money(250000, "USD").hashCode(), copy.hashCode());
        assertNotEquals(money(250000, "CAD"), copy);
        assertNotEquals(money(250001, "USD"), copy);
    }
}
