/*
 * Stand-in for the Baidu location SDK (com.baidu.location.BDLocation): one fix as LocationClient
 * reports it. Without a fix both coordinates are Double.MIN_VALUE, as the SDK reports them.
 */
package com.baidu.location;

public class BDLocation {
    private double latitude;
    private double longitude;

    public BDLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
