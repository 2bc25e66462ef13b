/*
 * Parses small JSON objects into EncoreUrl and checks which of four answers each gives: no encore,
 * engagement, check-in or offer. In every case shown, exactly one flag is true.
 */
package com.evvizo.jingitcore.model.engagement;

import static org.junit.Assert.assertArrayEquals;

import com.google.gson.Gson;

import org.junit.Test;

/** An encore is an engagement, a check-in or an offer by its type, in any case; without a uri there is none. */
public class EncoreUrlTest {

    /**
     * Returns the flags in a fixed order (none, engagement, check-in, offer), so each case is a
     * single array comparison.
     */
    private static boolean[] kinds(final String json) {
        final EncoreUrl encore = new Gson().fromJson(json, EncoreUrl.class);
        return new boolean[] {encore.hasNoEncore(), encore.isEngagement(), encore.isCheckin(), encore.isOffer()};
    }

    @Test
    public void typeAndUriGiveTheKindOfEncore() {
        // A lower-case type of standard reads as an engagement, and upper-case CHECKIN and OFFER
        // read as their own kinds.
        assertArrayEquals(new boolean[] {false, true, false, false}, kinds("{\"encoreUrl\":{\"type\":\"standard\",\"uri\":\"e\"}}"));
        assertArrayEquals(new boolean[] {false, false, true, false}, kinds("{\"encoreUrl\":{\"type\":\"CHECKIN\",\"uri\":\"e\"}}"));
        assertArrayEquals(new boolean[] {false, false, false, true}, kinds("{\"encoreUrl\":{\"type\":\"OFFER\",\"uri\":\"o\"}}"));
        // An empty uri means no encore even when the type is OFFER. An object with no encoreUrl at
        // all means the same.
        assertArrayEquals(new boolean[] {true, false, false, false}, kinds("{\"encoreUrl\":{\"type\":\"OFFER\",\"uri\":\"\"}}"));
        assertArrayEquals(new boolean[] {true, false, false, false}, kinds("{}"));
    }
}
