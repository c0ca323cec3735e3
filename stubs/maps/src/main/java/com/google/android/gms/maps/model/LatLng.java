/*
 * STAND-IN: not Google Play services (com.google.android.gms:play-services-maps/-base), whose old
 * map API (SupportMapFragment.getMap) no registry here serves and whose map host this machine
 * lacks. It holds only the members the e-catalogue calls.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
