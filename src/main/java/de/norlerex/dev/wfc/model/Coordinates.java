/*
 * Gson-mapped position with converters to the two position types that the map and location APIs
 * take.
 */
package de.norlerex.dev.wfc.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

/**
 * Geographic position of a location in decimal degrees.
 */
public class Coordinates {

    /**
     * Both fields stay 0.0 when the JSON lacks them, and that reads as a real point rather than a
     * missing one.
     */
    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * LatLng clamps latitude to [-90, 90] and wraps longitude into [-180, 180).
     */
    public LatLng getAsLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * An android Location without provider, for distance calculations.
     */
    public android.location.Location getAsLocation() {
        android.location.Location location = new android.location.Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
