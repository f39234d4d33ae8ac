/*
 * Stand-in for Google Maps (com.google.android.gms.maps), a renderer that is not rebuilt here: just
 * the members the app calls. The map keeps its markers, camera and map type, and turns
 * positions into screen points and back, but draws no tiles and has no touch screen.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A new target, a new zoom, or both; what is null stays as it was.
 */
public final class CameraUpdate {

    private final LatLng target;
    private final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition camera) {
        return new CameraPosition(target != null ? target : camera.target, zoom != null ? zoom : camera.zoom);
    }
}
