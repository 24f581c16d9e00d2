/*
 * Does no network work itself. The service classes are a fixed table built at construction, and
 * authorization always holds. Ordering means starting a view intent for a setPickup link made from
 * the pickup, the optional dropoff and the chosen product's id.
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
 * Hands the trip over to the rider's Uber app by its ride-request link; the service ids are the
 * products the link names.
 */
public class DeepLinkUberAPI extends TaxiServiceAPI {

    /**
     * Only the comfort and business classes have products. getServices returns null for any other,
     * including the default class.
     */
    private SparseArray<List<Service>> services = new SparseArray<List<Service>>() {{
        List<Service> comfort = new ArrayList<>();
        comfort.add(new Service("UberX", "uberX"));
        put(SERVICE_TYPE_COMFORT, comfort);

        List<Service> business = new ArrayList<>();
        business.add(new Service("UberBLACK", "UberBLACK"));
        put(SERVICE_TYPE_BUSINESS, business);
    }};

    public DeepLinkUberAPI(Context context) {
        super(context);
    }

    @Override
    public int getSupportedFeatures() {
        return FEATURE_DEEPLINK;
    }

    @Override
    public String getDisplayName() {
        return "Uber";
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
        String link = "uber://?action=setPickup&pickup[latitude]=" + lat + "&pickup[longitude]=" + lon;
        if (dstLat != 0 || dstLon != 0) {
            link += "&dropoff[latitude]=" + dstLat + "&dropoff[longitude]=" + dstLon;
        }
        // The product id always goes last, after the optional dropoff, so a ride with no
        // destination ends ...&pickup[longitude]=37.62&product_id= followed by the id.
        link += "&product_id=" + service.id;
        c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
}
