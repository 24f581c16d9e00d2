/*
 * The device's platform Geocoder under Robolectric: answers getFromLocation with the house (or the
 * place with no houses) of stubs/data/addresses.json nearest the point (GeocoderStub.nearest), with
 * its street, house, city, region and postcode. Used through @Config(shadows = GeocoderShadow.class).
 */
package stubs;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class GeocoderShadow {

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> result = new ArrayList<>();
        GeocoderStub.Hit hit = GeocoderStub.nearest(latitude, longitude);
        // This returns at most one address whatever maxResults is, and never range-checks the
        // point; Android's Geocoder throws IllegalArgumentException for a latitude beyond ±90 or a
        // longitude beyond ±180.
        if (hit != null && maxResults > 0) {
            Address address = new Address(new Locale("ru", "RU"));
            address.setAddressLine(0, hit.name());
            address.setThoroughfare(hit.entry.name);
            address.setSubThoroughfare(hit.house);
            address.setLocality(hit.entry.city);
            address.setAdminArea(hit.entry.region);
            address.setPostalCode(hit.entry.postcode);
            address.setLatitude(hit.lat);
            address.setLongitude(hit.lon);
            result.add(address);
        }
        return result;
    }
}
