/*
 * Does no network work itself. The service classes are a fixed table built at construction, and
 * authorization always holds. Ordering means starting a view intent for a link made from the
 * pickup, the optional destination and the chosen ride type's id.
 */
package com.dravetec.android.riders.api.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;

import com.dravetec.android.riders.api.Service;
import com.dravetec.android.riders.api.TaxiServiceAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the trip over to the rider's Lyft app by its ride-request link; the service ids are the
 * ride types the link names.
 */
public class DeepLinkLyftAPI extends TaxiServiceAPI {

    /**
     * A class with no entry here, such as comfort or business, gets null from getServices, because
     * SparseArray returns null for missing keys.
     */
    private SparseArray<List<Service>> services = new SparseArray<List<Service>>() {{
        List<Service> standart = new ArrayList<>();
        standart.add(new Service("Lyft", "lyft"));
        put(SERVICE_TYPE_DEFAULT, standart);

        List<Service> group = new ArrayList<>();
        group.add(new Service("Lyft Plus", "lyft_plus"));
        put(SERVICE_TYPE_GROUP, group);
    }};

    public DeepLinkLyftAPI(Context context) {
        super(context);
    }

    @Override
    public int getSupportedFeatures() {
        return FEATURE_DEEPLINK;
    }

    @Override
    public String getDisplayName() {
        return "Lyft";
    }

    @Override
    public boolean isAuthorized() {
        return true;
    }

    @Override
    public List<Service> getServices(int serviceType) {
        return services.get(serviceType);
    }

    /**
     * A destination of 0, 0 means there is none.
     */
    @Override
    public void startDeepLinkActivity(Context c, double lat, double lon, double dstLat, double dstLon, Service service) {
        // Coordinates use Java's double formatting: lat 55.75 and lon 37.62 add
        // pickup[latitude]=55.75&pickup[longitude]=37.62. The type id is placed unencoded in the
        // query.
        String link = "lyft://ridetype?id=" + service.id + "&pickup[latitude]=" + lat + "&pickup[longitude]=" + lon;
        if (dstLat != 0 || dstLon != 0) {
            link += "&destination[latitude]=" + dstLat + "&destination[longitude]=" + dstLon;
        }
        c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
}
