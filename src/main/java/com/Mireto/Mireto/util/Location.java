package com.Mireto.Mireto.util;

import java.io.Serializable;

/**
 * A place where a reward can be redeemed, filled by Gson from the API's JSON, whose names the
 * fields keep. The coordinates come as strings. Id 0 is the "Selecciona un lugar" entry.
 */
public class Location implements Serializable {

    private Integer id;
    private String latitude;
    private String longitude;
    private String address1;

    public Location(int id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getAddress1() {
        return address1;
    }
}
