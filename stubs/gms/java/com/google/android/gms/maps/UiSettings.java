/*
 * Stand-in for Google Maps' UiSettings (the maps renderer is not rebuilt here): with no map drawn
 * and no gestures, the settings have nothing to change.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
