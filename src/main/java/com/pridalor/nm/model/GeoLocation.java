/*
 * Latitude and longitude that Gson reads from an event's "Location". There are no setters, and a
 * missing key leaves the value at 0.0.
 */
package com.pridalor.nm.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GeoLocation implements Serializable {
    @SerializedName("Latitude")
    private double latitude;
    @SerializedName("Longitude")
    private double longitude;

    public GeoLocation() {
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
