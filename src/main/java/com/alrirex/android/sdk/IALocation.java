package com.alrirex.android.sdk;

/**
 * A position in WGS84 coordinates with its accuracy in metres, within a region.
 */
public class IALocation {

    private final double latitude;
    private final double longitude;
    private final float accuracy;
    private final IARegion region;

    public IALocation(double latitude, double longitude, float accuracy, IARegion region) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.region = region;
    }

    /**
     * @return a location that only names its region, as a hint where to locate
     */
    public static IALocation from(IARegion region) {
        return new IALocation(Double.NaN, Double.NaN, Float.NaN, region);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * @return the radius of the likely position around this one, in metres
     */
    public float getAccuracy() {
        return accuracy;
    }

    public IARegion getRegion() {
        return region;
    }
}
