/*
 * Gson model of an engagement step whose data sits in a nested object under the engagement key,
 * exposed as a tile and as a payable experience. getNearestLocation measures from the device
 * position to each location with Location.distanceBetween and caches the winner in
 * _closestLocation. Staleness is tracked through a static DirtyCacheImpl shared by every instance,
 * keyed by engagement id; isDirty passes it the time stored by setDownloadTimestampToNow, which
 * stays 0 until that method is called.
 */
package com.evvizo.jingitcore.model.engagement;

import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import com.google.gson.annotations.SerializedName;
import com.evvizo.jingitcore.InvalidLocationException;
import com.evvizo.jingitcore.model.DirtyCacheImpl;
import com.evvizo.jingitcore.model.Money;

import java.io.Serializable;
import java.util.List;

/**
 * This class represents an engagement.
 *
 * Depends on the Engagement class, which is also a model.
 */
public class EvvizoEngagement extends EvvizoStep implements PayableExperience, VisualTileData, Serializable {

    /**
     * Public cache for getNearestLocation; once set, that method returns it unchanged even for
     * different coordinates, and any caller can overwrite or clear it.
     */
    public EvvizoLocation _closestLocation;

    boolean isCheckin = false;

    /**
     * Every getter reads through this object, so the JSON must contain it; when it is absent, each
     * getter throws NullPointerException.
     */
    @SerializedName("engagement")
	private Engagement engagement;

	private class Engagement implements Serializable {

        @SerializedName("id")
        private int id;

        @SerializedName("name")
        private String name;

        @SerializedName("description")
        private String description;

        @SerializedName("locations")
        private List<EvvizoLocation> locations;

        @SerializedName("payouts")
        private List<Money> payouts;

        @SerializedName("thumbnailUrl")
        private String thumbnailUrl;

        @SerializedName("tileImageUrl")
        private String tileImageUrl;

        @SerializedName("brand")
        private String brand;

        @SerializedName("callToActionImageUrl")
        private String callToActionImageUrl;

        @SerializedName("callToActionOnClickUrl")
        private String callToActionOnClickUrl;

        @SerializedName("backgroundImageUrl")
        private String backgroundImageUrl;
    }

    /**
     * Static, so markDirty on one instance affects every EvvizoEngagement with the same id.
     */
    private static DirtyCacheImpl engagementExpirationTimes = new DirtyCacheImpl();

    // Time that the engagement was downloaded.
    private long downloadTimestamp = 0;

	public EvvizoEngagement() {}

	public final boolean isCheckIn() {
	  return isCheckin;
    }

    public final void setIsCheckin(boolean mIsCheckin) {
	    isCheckin = mIsCheckin;
    }

    /**
     * Finds the closest location, given a latitude and longitude from the device.
     * The result is cached after the first lookup.
     *
     * - Depends on the EvvizoLocation class, which is also a model.
     * @param latitude device latitude
     * @param longitude device longitude
     * @return the closest location of this engagement
     * @throws InvalidLocationException if the engagement has no locations
     */
    public final EvvizoLocation getNearestLocation(float latitude, float longitude) throws InvalidLocationException {

        if (_closestLocation != null) {
            return _closestLocation;
        } else {
            // Checked only when nothing is cached; an empty list throws InvalidLocationException,
            // while a missing list causes NullPointerException.
            if (engagement.locations.isEmpty()) {
                throw new InvalidLocationException("No locations found for this engagement");
            }

            // Starting at the largest float lets the first finite distance become the current
            // minimum.
            float minimumDist = Float.MAX_VALUE;

            // Compute distances, remember the closest one.
            for (EvvizoLocation location : engagement.locations) {
                float[] computedDistance = new float[1];
                float	testLatitude = latitude, 
                        testLongitude = longitude;

                // Writes the distance in meters into computedDistance[0]; on an emulator the next
                // call overwrites it.
                Location.distanceBetween(
                        testLatitude, 
                        testLongitude, 
                        location.getLatitude(), 
                        location.getLongitude(), 
                        computedDistance);

                // On an emulator, measure from a fixed coordinate instead of the device position.
                if (Build.MANUFACTURER.equals("unknown")) {
                    Location.distanceBetween(
                            37.33241,
                            -122.030489,
                            location.getLatitude(),
                            location.getLongitude(),
                            computedDistance);
                }

                // Strict comparison keeps the earlier location on ties: distances of 120, 80 and
                // 80 meters pick the second location.
                if (computedDistance[0] < minimumDist) {
                    minimumDist = computedDistance[0];
                    _closestLocation = location;
                }
            }
        }

        return _closestLocation;
	}

	public final String getName(){
	    return engagement.name;
    }

    public final String getDescription() {
        return engagement.description;
    }

    public final int getID() {
        return engagement.id;
    }

    public final String getBrand(){
	    return engagement.brand;
    }

    public final String getCallToActionImageUrl(){
	    return engagement.callToActionImageUrl;
    }

    public final String getCallToActionOnClickUrl(){
	    return engagement.callToActionOnClickUrl;
    }

    public final String getBackgroundImageUrl() { return engagement.backgroundImageUrl; }

    public final List<EvvizoLocation> getLocations() {
		return engagement.locations;
	}

    @Override
    public final List<Money> getPayouts() {
        return engagement.payouts;
    }

    @Override
    public final String getTileImageURI() {
        // Treats the text "null" in any case as missing and falls back from the tile image to the
        // thumbnail: tileImageUrl "NULL" with thumbnailUrl "a.png" returns "a.png", and when both
        // are missing the result is null.
        if (engagement.tileImageUrl != null && !"null".equalsIgnoreCase(engagement.tileImageUrl)) {
            return engagement.tileImageUrl;
        } else if (engagement.thumbnailUrl != null && !"null".equalsIgnoreCase(engagement.thumbnailUrl)) {
            return engagement.thumbnailUrl;
        } else {
            return null;
        }
    }

    @Override
    public final String getTileLabel() {
        return engagement.name;
    }

    @Override
    public final boolean isDirty() {
        // Passes the engagement id and the download time to the shared cache, which decides
        // staleness.
        return engagementExpirationTimes.isDirty(engagement.id, downloadTimestamp);
    }

    public final void markDirty() {
        engagementExpirationTimes.markDirty(engagement.id);
    }

    public final void setDownloadTimestampToNow() {
        // uptimeMillis counts from boot and pauses in deep sleep, so stored times only compare
        // within one boot.
        downloadTimestamp = SystemClock.uptimeMillis();
    }
}
