package com.baidu.location;

/**
 * STAND-IN for the Baidu location SDK's BDLocation (the SDK is not served here): a place as the
 * app reads it. Only the members the project calls.
 */
public class BDLocation {

    private double latitude;
    private double longitude;
    private double altitude;
    private String addrStr;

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

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    /**
     * Always null here, as nothing sets it; the SDK gives the located address.
     */
    public String getAddrStr() {
        return addrStr;
    }
}
