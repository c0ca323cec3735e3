/*
 * STAND-IN: not Google Play services (com.google.android.gms:play-services-maps/-base), whose old
 * map API (SupportMapFragment.getMap) no registry here serves and whose map host this machine
 * lacks. It holds only the members the e-catalogue calls.
 * It draws no tiles: it keeps the map type, the camera (target and zoom) and the markers the
 * caller set, and lists them as text in its fragment's view.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private int mapType = MAP_TYPE_NORMAL;
    private LatLng cameraTarget;
    private float cameraZoom;
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private Runnable onChange;

    GoogleMap() {
    }

    public void setMapType(int type) {
        mapType = type;
        changed();
    }

    public int getMapType() {
        return mapType;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        changed();
    }

    /** Moves at once: the stand-in has no animation. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        changed();
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    void setOnChange(Runnable onChange) {
        this.onChange = onChange;
        changed();
    }

    private void changed() {
        if (onChange != null) onChange.run();
    }

    String describe() {
        StringBuilder text = new StringBuilder();
        if (cameraTarget != null) {
            text.append("camera ").append(cameraTarget.latitude).append(", ")
                    .append(cameraTarget.longitude).append(" zoom ").append(cameraZoom).append('\n');
        }
        for (MarkerOptions m : markers) {
            text.append("marker ").append(m.getTitle()).append(" (").append(m.getPosition().latitude)
                    .append(", ").append(m.getPosition().longitude).append(") ")
                    .append(m.getSnippet()).append('\n');
        }
        return text.toString();
    }
}
