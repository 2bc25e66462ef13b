/*
 * Reads a retailers object whose keys are id strings, and checks lookups by numeric id. Missing
 * and null values come back as Java nulls. An answer without retailers yields an empty collection.
 */
package com.evvizo.jingitcore.model.engagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The retailer list (E6) is read by retailer id; a retailer's missing or "null" values are none. */
@RunWith(RobolectricTestRunner.class)
public class EvvizoRetailerListTest {

    @Test
    public void retailersAreReadByTheirId() throws Exception {
        // Three forms of iconUrl: a string, a JSON null and an absent key.
        final EvvizoRetailerList list = new EvvizoRetailerList(new JSONObject("{\"retailers\":{"
                + "\"11\":{\"name\":\"Corner Market\",\"iconUrl\":\"http://s/images/corner.png\"},"
                + "\"12\":{\"name\":\"Lakeside Grocers\",\"iconUrl\":null},"
                + "\"13\":{\"name\":\"Pine Pharmacy\"}}}"));
        assertEquals("Corner Market", list.get(11).name);
        assertEquals("http://s/images/corner.png", list.get(11).iconUrl);
        // A JSON null and an absent key both come out as a Java null.
        assertNull(list.get(12).iconUrl);
        assertEquals("Pine Pharmacy", list.get(13).name);
        assertNull(list.get(13).iconUrl);
        // An id with no entry gives null, not an exception.
        assertNull(list.get(14));
    }

    @Test
    public void anAnswerWithoutRetailersGivesNone() throws Exception {
        // An error answer with no retailers key still constructs, with an empty collection rather
        // than null.
        assertTrue(new EvvizoRetailerList(new JSONObject("{\"error\":\"NOT_FOUND\"}")).retailers.isEmpty());
    }
}
