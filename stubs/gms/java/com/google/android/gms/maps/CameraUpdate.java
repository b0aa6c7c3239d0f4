/*
 * Stand-in for Google Maps' CameraUpdate (the maps renderer is not rebuilt here): the target and,
 * where given, the zoom of a camera move.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
