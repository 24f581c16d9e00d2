// Stand-in for Google Play services' MapFragment: an empty view holding one GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public GoogleMap getMap() {
        // Never null here, whereas the real getMap returns null while the map is not yet ready.
        if (map == null) {
            map = new GoogleMap(getActivity());
        }
        return map;
    }

    /** The map is handed over next on the main thread. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        final GoogleMap map = getMap();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
