/*
 * STAND-IN: not Google Play services (com.google.android.gms:play-services-maps/-base), whose old
 * map API (SupportMapFragment.getMap) no registry here serves and whose map host this machine
 * lacks. It holds only the members the e-catalogue calls.
 * The fragment (an androidx Fragment, as the app's host activity is androidx) shows the state of
 * its GoogleMap as text instead of map tiles.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    /** The map, or null before the fragment's view exists, as with the library. */
    public final GoogleMap getMap() {
        return getView() != null ? map : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final TextView text = new TextView(inflater.getContext());
        map.setOnChange(new Runnable() {
            @Override
            public void run() {
                text.setText(map.describe());
            }
        });
        return text;
    }
}
