/*
 * Gson model of one location with coordinates, a check-in radius in meters, a name and an address,
 * plus helpers that measure distance in meters and turn meters into a feet or miles label.
 */
package com.evvizo.jingitcore.model.engagement;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * This class represents a Evvizo location.
 *
 * Depends on its own inner classes Address and Loc
 */
public class EvvizoLocation implements Serializable {

    /**
     * Public, and not written by any method in this class.
     */
    public float _distance;

    @SerializedName("location")
    private Loc location;

    @SerializedName("radiusMeters")
    private int radiusMeters;

    @SerializedName("name")
    private String name;

    @SerializedName("address")
    private Address address;

	/**
	 * The coordinate and address getters read these nested objects directly, so a location whose
	 * JSON lacks them throws NullPointerException there.
	 */
	private class Loc implements Serializable {

        @SerializedName("latitude")
		public double latitude;
		
		@SerializedName("longitude")
		public double longitude;
		
	}
	
	private class Address implements Serializable {

        @SerializedName("addressLine1")
		public String addressLine1;
		
		@SerializedName("addressLine2")
		public String addressLine2;
		
		@SerializedName("city")
		private String city;
		
		@SerializedName("state")
		private String state;
		
		@SerializedName("postalCode")
		private String postalCode;
		
	}

	/**
	 * These conversion factors are public static and not final, so any code can reassign them and
	 * change every later label.
	 */
	public static Double METERS_TO_FEET = 3.2808399;
	public static Double METERS_TO_MILES = 0.000621371192; 
	public static int FEET_IN_MILE = 5280;

	/**
	 * The float inputs are widened to double for Location.distanceBetween, and the result is in
	 * meters.
	 */
	public final float getDistanceFrom(float testLatitude, float testLongitude) {
		float[] computedDistance = new float[1];
		
		Location.distanceBetween(
				testLatitude, 
				testLongitude, 
				location.latitude, 
				location.longitude, 
				computedDistance);		
		
		return computedDistance[0];
	}

	/**
	 * Below 900 feet the label is whole feet, otherwise miles with at most one decimal: 100 m is
	 * about 328.08 ft, giving "328 Feet", while 500 m is about 1640.4 ft, or 0.31 mi, giving "0.3
	 * Miles".
	 */
	public static String distanceStringInMilesAndFeet(float distance) {
		DecimalFormat twoDForm = new DecimalFormat("0.#");
		DecimalFormat dForm = new DecimalFormat("#");
		String	sDistance = null;
		double	dist = distance * METERS_TO_FEET;
		
		if (dist < 900) {
			sDistance = dForm.format(dist) + " Feet";
		} else if (dist < FEET_IN_MILE) {
			dist = dist/FEET_IN_MILE;
			sDistance = twoDForm.format(dist) + " Miles";
		} else {
			dist = dist/FEET_IN_MILE;
			sDistance = twoDForm.format(dist) + " Miles";
		}
		return sDistance;
	}

    public final double getLatitude(){
        return location.latitude;
    }

    public final double getLongitude(){
        return location.longitude;
    }

	public final int getCheckInRadius(){
		return radiusMeters;
	}

    public final String getName(){
	    return name;
    }

    public final String getAddressLine1(){
	    return address.addressLine1;
    }

    public final String getAddressLine2(){
	    return address.addressLine2;
    }

    public final String getAddressCity(){
	    return address.city;
    }

    public final String getAddressState(){
	    return address.state;
    }

    public final String getAddressPostalCode(){
	    return address.postalCode;
    }

}
