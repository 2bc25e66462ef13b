/*
 * Reads a complete offer into EvvizoOffer, then reads it again with each required key removed in
 * turn and expects InterpretException every time. The without helper follows a dotted path through
 * objects and array indexes to remove one key from a new parse. A second test sets the
 * process-wide default time zone to format the expiry, then restores it.
 */
package com.evvizo.jingitcore.model.engagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.evvizo.jingitcore.networking.InterpretException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

/** An offer (E3) is read with every key required but the tile image; its expiry is shown as a local day. */
@RunWith(RobolectricTestRunner.class)
public class EvvizoOfferTest {

    /**
     * A complete offer: every key the reader needs, plus the optional tileUrl under
     * details.images.
     */
    private static final String OFFER = "{\"reservationUrl\":\"http://s/json/offer/301/reservation\","
            + "\"reservationExpiration\":\"2026-03-01T03:30:00.000Z\","
            + "\"offerDetailViewEventUrl\":\"http://s/json/offer/301/events\",\"details\":{\"id\":301,"
            + "\"state\":\"RESERVED\",\"name\":\"Fresh Roast Coffee\",\"description\":\"Cash back\","
            + "\"assetCatalogUrl\":\"http://s/assets/offerFreshRoast\",\"payouts\":[{\"amount\":100000,"
            + "\"currency\":\"USD\",\"currencyBlock\":\"USD\",\"assetCatalog\":{\"url\":\"http://s/assets/cashBack\","
            + "\"lang\":[\"en\"]}}],\"locations\":[{\"name\":\"Corner Market Uptown\",\"radiusMeters\":150,"
            + "\"location\":{\"latitude\":44.949,\"longitude\":-93.298},\"address\":{\"addressLine1\":\"1300 Lagoon Ave\","
            + "\"addressLine2\":\"\",\"city\":\"Minneapolis\",\"state\":\"MN\",\"postalCode\":\"55408\"}}],"
            + "\"retailers\":[{\"id\":11,\"name\":\"Corner Market\"}],\"images\":{\"thumbnailUrl\":\"http://s/t.png\","
            + "\"detailUrl\":\"http://s/d.png\",\"detailRetinaUrl\":\"http://s/r.png\",\"tileUrl\":\"http://s/tile.png\"},"
            + "\"instruction\":\"Buy a bag.\",\"whereTo\":\"At the stores.\",\"legal\":\"One per receipt.\","
            + "\"brand\":\"Fresh Roast\"}}";

    /**
     * Dotted paths for without. A numeric step is an array index, so details.retailers.0.id is the
     * id of the first retailer.
     */
    private static final String[] REQUIRED = {"reservationUrl", "reservationExpiration", "offerDetailViewEventUrl",
        "details", "details.id", "details.state", "details.name", "details.description", "details.assetCatalogUrl",
        "details.payouts", "details.locations", "details.retailers", "details.retailers.0.id",
        "details.retailers.0.name", "details.images", "details.images.thumbnailUrl", "details.images.detailUrl",
        "details.images.detailRetinaUrl", "details.instruction", "details.whereTo", "details.legal", "details.brand"};

    @Test
    public void everyKeyButTheTileImageIsRequired() throws Exception {
        // The reader fills offerDetails.details from the whereTo key, not from description.
        final EvvizoOffer offer = new EvvizoOffer(new JSONObject(OFFER));
        assertEquals(301, offer.offerDetails.id);
        assertEquals("At the stores.", offer.offerDetails.details);
        assertEquals(11, offer.offerDetails.retailers.get(0).id);
        assertEquals(100000, offer.getPayouts().get(0).getAmount());
        // The asset catalog reference is assetCatalogUrl with /EN.json added.
        assertEquals("http://s/assets/offerFreshRoast/EN.json",
                offer.offerDetails.getAssetCatalogReference().getDefinitionFileURI().toString());

        // Each pass starts from a new parse of OFFER, so exactly one key is missing each time.
        for (final String key : REQUIRED) {
            try {
                new EvvizoOffer(without(key));
                fail("read without " + key);
            } catch (final InterpretException expected) {
                // the offer is not made
            }
        }

        // With tileUrl gone, the tile image falls back to the thumbnail URL.
        final EvvizoOffer noTile = new EvvizoOffer(without("details.images.tileUrl"));
        assertEquals("http://s/t.png", noTile.getTileImageURI());
    }

    @Test
    public void expiryIsTheLocalDayOfItsUtcTimeAndNoneWithoutReservation() throws Exception {
        // The default zone is shared by the whole process, so the finally block puts the old one
        // back for tests that run later.
        final TimeZone before = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        try {
            // The UTC time is early morning. Chicago is six hours behind in winter, so the local
            // time is the evening before and the shown day is one earlier than the UTC day.
            assertEquals("02/28/26", new EvvizoOffer(new JSONObject(OFFER)).getFormattedExpirationDate());
            // A JSON null keeps the reservationExpiration key present, so the offer still reads,
            // but there is no date to format.
            final JSONObject unreserved = new JSONObject(OFFER).put("reservationExpiration", JSONObject.NULL);
            assertNull(new EvvizoOffer(unreserved).getFormattedExpirationDate());
        } finally {
            TimeZone.setDefault(before);
        }
    }

    /** The offer with one key (a dotted path) left out. */
    private static JSONObject without(final String path) throws Exception {
        // Parses a new tree on each call, so every removal starts from the complete offer.
        final JSONObject offer = new JSONObject(OFFER);
        final String[] keys = path.split("\\.");
        Object parent = offer;
        // Walks every step but the last. A JSONObject step is a key, and a JSONArray step is an
        // index parsed from the step's text.
        for (int i = 0; i < keys.length - 1; i++) {
            parent = parent instanceof JSONObject ? ((JSONObject) parent).get(keys[i])
                    : ((org.json.JSONArray) parent).get(Integer.parseInt(keys[i]));
        }
        ((JSONObject) parent).remove(keys[keys.length - 1]);
        // Returns the root, which now lacks the key removed inside it.
        return offer;
    }
}
