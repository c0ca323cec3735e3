/*
 * STAND-IN: not Google Play services (com.google.android.gms:play-services-maps/-base), whose old
 * map API (SupportMapFragment.getMap) no registry here serves and whose map host this machine
 * lacks. It holds only the members the e-catalogue calls.
 * The stand-in map below is always present, so the check reports SUCCESS for any context.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return context != null ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
