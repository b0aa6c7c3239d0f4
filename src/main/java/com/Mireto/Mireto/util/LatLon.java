package com.Mireto.Mireto.util;

import java.io.Serializable;

/**
 * A position that can travel in an Intent's extras.
 */
public class LatLon implements Serializable {

    private double latitud;
    private double longitud;

    public LatLon(double latitud, double longitud) {
        this.latitud = latitud;
        this.longitud = longitud;
    }

    public double getLatitud() {
        return latitud;
    }

    public double getLongitud() {
        return longitud;
    }
}
