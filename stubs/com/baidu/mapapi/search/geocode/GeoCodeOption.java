package com.baidu.mapapi.search.geocode;

/**
 * STAND-IN for the Baidu map SDK (not served here; a map renderer): only the members the app
 * calls. It keeps what the screen sets so a run can read it back.
 */
public class GeoCodeOption {

    String city = "";
    String address = "";

    public GeoCodeOption city(String city) {
        this.city = city == null ? "" : city;
        return this;
    }

    public GeoCodeOption address(String address) {
        this.address = address == null ? "" : address;
        return this;
    }
}
