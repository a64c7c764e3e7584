/*
 * Holds an immutable latitude and longitude in degrees, such as a floor plan's corners.
 */
package com.alrirex.android.sdk.resources;

/**
 * A WGS84 coordinate.
 */
public class IALatLng {

    public final double latitude;
    public final double longitude;

    public IALatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
