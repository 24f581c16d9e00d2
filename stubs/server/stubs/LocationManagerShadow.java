/*
 * The device's LocationManager under Robolectric: as on a device, each last known location handed
 * to the app is its own copy, so the app moving that copy leaves the device's fix where it is.
 */
package stubs;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class LocationManagerShadow extends ShadowLocationManager {

    @Implementation
    @Override
    protected Location getLastKnownLocation(String provider) {
        Location location = super.getLastKnownLocation(provider);
        return location == null ? null : new Location(location);
    }
}
