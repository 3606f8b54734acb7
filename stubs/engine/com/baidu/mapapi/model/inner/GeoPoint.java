package com.baidu.mapapi.model.inner;

/**
 * Stand-in for the Baidu map SDK (a map renderer with its own sign-in, not served by any registry): a point in the map's own coordinates.
 */
public class GeoPoint {
    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
