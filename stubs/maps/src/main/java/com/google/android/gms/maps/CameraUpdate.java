/*
 * STAND-IN: not Google Play services (com.google.android.gms:play-services-maps/-base), whose old
 * map API (SupportMapFragment.getMap) no registry here serves and whose map host this machine
 * lacks. It holds only the members the e-catalogue calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
