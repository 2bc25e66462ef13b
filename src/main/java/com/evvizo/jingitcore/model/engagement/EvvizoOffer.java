/*
 * Builds an offer by hand from an org.json object, reading the reservation and event URLs plus a
 * nested details object, and exposes it as a tile and a payable experience. Any JSONException is
 * logged and rethrown as InterpretException, so once the constructor returns, offerDetails is
 * non-null. Staleness goes through a static DirtyCacheImpl shared by every offer and keyed by the
 * details id, compared against the time set by setDownloadTimestampToNow. equals and hashCode
 * cover the same five fields.
 */
package com.evvizo.jingitcore.model.engagement;

import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.model.DirtyCacheImpl;
import com.evvizo.jingitcore.model.Money;
import com.evvizo.jingitcore.networking.InterpretException;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents an internal model of the EvvizoOffer. It is currently not taking advantage
 * of Gson parsing in the same way that EvvizoEngagement is.
 *
 * Depends on the EvvizoOfferDetails class, which is also this model.
 */

public class EvvizoOffer implements PayableExperience, VisualTileData, Serializable {

    private static final String LOGTAG = EvvizoOffer.class.getSimpleName();

    /**
     * Public and mutable; changing any of these four fields, or the download time, changes equals
     * and hashCode.
     */
    public String   reservationUrl;
    public String   reservationExpiration;
    public String   offerDetailViewEventUrl;
    public EvvizoOfferDetails offerDetails;

    /**
     * Static, so markDirty on one offer affects every offer instance with the same details id.
     */
    private static DirtyCacheImpl offerExpirationTimes = new DirtyCacheImpl();

    // Time that the offer was downloaded.
    private long downloadTimestamp = 0;

    public EvvizoOffer(JSONObject jsonObject) throws InterpretException {
        try {
            // getString throws JSONException when a key is missing, so all three strings and the
            // details object are required.
            reservationUrl = jsonObject.getString("reservationUrl");
            reservationExpiration = jsonObject.getString("reservationExpiration");
            offerDetailViewEventUrl = jsonObject.getString("offerDetailViewEventUrl");
            // An InterpretException from EvvizoOfferDetails is not caught here and passes straight
            // out without the log entry written by this constructor.
            offerDetails = new EvvizoOfferDetails(jsonObject.getJSONObject("details"));
        } catch (JSONException e) {
            CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Exception while reading an offer", e);
            throw new InterpretException(e);
        }
    }

    /**
     * Parses reservationExpiration as UTC timestamp text with milliseconds and a literal Z, then
     * formats it as MM/dd/yy in the device's default time zone; text that does not parse yields
     * null.
     */
    public final String getFormattedExpirationDate(){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date expireDate = null;
        try {
            expireDate = formatter.parse(reservationExpiration);
        } catch (ParseException e) {
        }

        return expireDate != null ? DateFormat.format("MM/dd/yy", expireDate).toString() : null;
    }

    @Override
    public final List<Money> getPayouts() {
        return offerDetails.payouts;
    }

    @Override
    public final String getTileImageURI() {
        // There is no "null"-text check here, because EvvizoOfferDetails only sets tileUrl and
        // thumbnailUrl when they are not "null".
        if (offerDetails.tileUrl != null) {
            return offerDetails.tileUrl;
        } else if (offerDetails.thumbnailUrl != null) {
            return offerDetails.thumbnailUrl;
        } else {
            return null;
        }
    }

    @Override
    public final String getTileLabel() {
        return offerDetails.name;
    }

    @Override
    public final boolean isDirty() {
        // Passes the details id and this offer's download time to the shared cache.
        return offerExpirationTimes.isDirty(offerDetails.id, downloadTimestamp);
    }

    public final void markDirty() {
        offerExpirationTimes.markDirty(offerDetails.id);
    }

    public final void setDownloadTimestampToNow() {
        downloadTimestamp = SystemClock.uptimeMillis();
    }

    /**
     * Static and unrelated to any offer's data: each call returns a new empty list.
     */
    public static List<Integer> getRetailerIds(){
        return new ArrayList<>();
    }

    /**
     * Includes downloadTimestamp, so setDownloadTimestampToNow changes the hash; do that only
     * while the offer is not a key in a hash-based collection. EvvizoOfferDetails does not
     * override equals or hashCode, so offerDetails compares by identity, and two offers parsed
     * separately from the same JSON are not equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit timestamp into an int by XORing its high and low halves.
        result = prime * result
                + (int) (downloadTimestamp ^ (downloadTimestamp >>> 32));
        result = prime
                * result
                + ((offerDetailViewEventUrl == null) ? 0
                : offerDetailViewEventUrl.hashCode());
        result = prime * result
                + ((offerDetails == null) ? 0 : offerDetails.hashCode());
        result = prime
                * result
                + ((reservationExpiration == null) ? 0 : reservationExpiration
                .hashCode());
        result = prime * result
                + ((reservationUrl == null) ? 0 : reservationUrl.hashCode());
        return result;
    }

    /**
     * Uses getClass rather than instanceof, so a subclass instance never equals an EvvizoOffer;
     * fields are compared null-safely in the same order that hashCode mixes them.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        EvvizoOffer other = (EvvizoOffer) obj;
        if (downloadTimestamp != other.downloadTimestamp)
            return false;
        if (offerDetailViewEventUrl == null) {
            if (other.offerDetailViewEventUrl != null)
                return false;
        } else if (!offerDetailViewEventUrl.equals(other.offerDetailViewEventUrl))
            return false;
        if (offerDetails == null) {
            if (other.offerDetails != null)
                return false;
        } else if (!offerDetails.equals(other.offerDetails))
            return false;
        if (reservationExpiration == null) {
            if (other.reservationExpiration != null)
                return false;
        } else if (!reservationExpiration.equals(other.reservationExpiration))
            return false;
        if (reservationUrl == null) {
            return other.reservationUrl == null;
        } else return reservationUrl.equals(other.reservationUrl);
    }
}
