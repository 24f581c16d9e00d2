// Stand-in for Google Play services' LocationServices: the fused location is the LocationManager's
// fused provider of the client's context.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final class FusedLocationProviderApi {
        /** Null when the device has no fused fix. */
        public Location getLastLocation(GoogleApiClient client) {
            // The client need not be connected here, unlike the real API, which throws
            // IllegalStateException for a client that is not connected.
            LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            return locationManager.getLastKnownLocation(LocationManager.FUSED_PROVIDER);
        }
    }
}
