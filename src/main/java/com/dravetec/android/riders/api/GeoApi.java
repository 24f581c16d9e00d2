/*
 * Static geo helpers. getAddress, getPathInfo and getAddressSuggestions each start a new thread
 * for their blocking work and report through RequestResult from that thread, so callers must move
 * UI work to the main thread; any exception becomes handler.fail with its message. Reverse
 * geocoding uses the platform Geocoder, route time and distance use the Google Distance Matrix
 * service, and suggestions use the Yandex geocoder. isAirport, getAirports and the city lookups
 * need no network: they read the city list cached in UserStorage and return false, empty or null
 * when it is absent.
 */
package com.dravetec.android.riders.api;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dravetec.android.riders.api.handlers.RequestResult;
import com.dravetec.android.riders.api.model.Address;
import com.dravetec.android.riders.api.model.Airport;
import com.dravetec.android.riders.api.model.City;
import com.dravetec.android.riders.api.model.PathInfo;
import com.dravetec.android.riders.helper.ApiHelper;
import com.dravetec.android.riders.storage.UserStorage;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GeoApi {
    public static String DISTANCE_MATRIX_URL = "https://maps.googleapis.com/maps/api/distancematrix/json";
    public static String GEOCODER_URL = "https://geocode-maps.yandex.ru/1.x/";

    /**
     * Distance Matrix key, fetched on the first getPathInfo call and reused afterwards for the
     * life of the process.
     */
    private static String distanceMatrixKey = null;

    public static void getAddress(final Location loc, final Context context, final RequestResult<Address> handler) {

        new Thread() {

            public void run() {

                Geocoder geocoder = new Geocoder(context, Locale.getDefault());

                try {
                    // Asks for at most one match; the call blocks, hence the worker thread.
                    List<android.location.Address> addresses =
                            geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);

                    if (addresses.size() != 0) {

                        // Keeps the caller's coordinates rather than the geocoder's, with the
                        // first address line as street and the locality as city.
                        Address address = new Address(addresses.get(0).getAddressLine(0), addresses.get(0).getLocality(), loc.getLatitude(), loc.getLongitude());
                        handler.received(address);
                    } else
                        handler.fail("Проблемы со связью");
                } catch (Throwable th) {
                    handler.fail(th.getMessage());
                }
            }
        }.start();
    }

    public static void getPathInfo(final double lat, final double lon, final double dstLat, final double dstLon, Context c, final RequestResult<PathInfo> handler) {

        new Thread() {

            public void run() {

                try {

                    // Fetched synchronously on this worker thread, so this request waits until the
                    // key arrives.
                    if (distanceMatrixKey == null)
                        distanceMatrixKey = DraveTecAPI.getDistanceMatrixKeyInThisThread();

                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    // departure_time is the current time in Unix seconds, which the service needs
                    // to return duration_in_traffic; best_guess selects the traffic estimate
                    // model.
                    HttpGet httpget = new HttpGet(DISTANCE_MATRIX_URL + "?origins="
                            + lat + "," + lon + "&destinations=" + dstLat + "," + dstLon +
                            "&language=ru-RU&key=" + distanceMatrixKey + "&traffic_model=best_guess&departure_time=" + System.currentTimeMillis() / 1000);

                    JsonObject object = ApiHelper.executeAndParseAsJsonObject(httpclient, new JsonParser(), httpget);

                    // One origin and one destination give a single row holding a single element.
                    JsonObject path = object.getAsJsonArray("rows").get(0).getAsJsonObject().getAsJsonArray("elements").get(0).getAsJsonObject();
                    // Both values are seconds and metres respectively, passed to PathInfo in that
                    // order.
                    int durationInTraffic = path.get("duration_in_traffic").getAsJsonObject().get("value").getAsInt();
                    int distance = path.get("distance").getAsJsonObject().get("value").getAsInt();

                    handler.received(new PathInfo(durationInTraffic, distance));

                } catch (Throwable tr) {
                    Log.e("", tr.getMessage(), tr);
                    handler.fail(tr.getMessage());
                }
            }
        }.start();
    }

    public static void getAddressSuggestions(final double lat, final double lon, final String what, Context ctx, final RequestResult<List<Address>> handler) {

        new Thread(new Runnable() {

            public void run() {

                try {
                    DefaultHttpClient httpclient = new DefaultHttpClient();

                    // Asks for up to six street matches. ll puts longitude first, as the geocoder
                    // expects, and spn sets the search span around that point.
                    HttpGet httpGet = new HttpGet(GEOCODER_URL + "?format=json&geocode=" + URLEncoder.encode(what, "UTF-8") + "&results=6&kind=street&ll=" + lon + "," + lat + "&spn=0.552069,0.400552");

                    JsonArray objects = ApiHelper.executeAndParseAsJsonObject(httpclient, new JsonParser(), httpGet).getAsJsonObject("response").getAsJsonObject("GeoObjectCollection").getAsJsonArray("featureMember");

                    List<Address> suggestions = new ArrayList<Address>();

                    for (int i = 0; i < objects.size(); i++) {

                        JsonObject object = objects.get(i).getAsJsonObject().getAsJsonObject("GeoObject");

                        // pos holds longitude then latitude separated by a space, so "37.6 55.7"
                        // becomes lat 55.7 and lon 37.6 below.
                        String pos[] = object.getAsJsonObject("Point").get("pos").getAsString().split(" ");

                        // The object's name becomes the street and its description fills the city
                        // field.
                        Address addressSuggestion = new Address(object.get("name").getAsString(), object.get("description").getAsString(), Double.valueOf(pos[1]), Double.valueOf(pos[0]));

                        suggestions.add(addressSuggestion);
                    }

                    handler.received(suggestions);

                } catch (Throwable tr) {
                    Log.e("", tr.getMessage(), tr);
                    handler.fail(tr.getMessage());
                }
            }

        }).start();
    }

    public static boolean isAirport(Address address, Context context) {

        // False for a null address or no cached cities. Otherwise it becomes true once the address
        // lies within any airport's radius, compared in metres since distanceTo returns metres.
        boolean airport = false;

        if (address != null) {

            Location addressLocation = new Location("");
            addressLocation.setLatitude(address.lat);
            addressLocation.setLongitude(address.lng);

            Location airportLocation = new Location("");

            UserStorage userStorage = UserStorage.getInstance(context);

            if (userStorage.getCities() != null) {

                for (City c : userStorage.getCities()) {

                    for (Airport a : c.airports) {

                        airportLocation.setLatitude(a.lat);
                        airportLocation.setLongitude(a.lon);

                        if (addressLocation.distanceTo(airportLocation) < a.radius) {
                            airport = true;
                            // Leaves only this city's airport loop; later cities are still
                            // scanned, but the flag stays true.
                            break;
                        }
                    }
                }
            }
        }

        return airport;
    }

    /**
     * Flattens every airport of every cached city into an Address named after the airport,
     * carrying the city name and the extra constructor flag set to true.
     */
    public static List<Address> getAirports(Context context) {
        List<Address> airports = new ArrayList<Address>();

        UserStorage userStorage = UserStorage.getInstance(context);

        if (userStorage.getCities() != null) {

            for (City c : userStorage.getCities()) {

                for (Airport a : c.airports)
                    airports.add(new Address(a.name, c.name, a.lat, a.lon, true));
            }
        }

        return airports;
    }

    public static City getCurrentCity(Context context) {
        UserStorage userStorage = UserStorage.getInstance(context);

        return getCityByPoint(userStorage.getCurrentPoint().getLat(), userStorage.getCurrentPoint().getLng(), context);
    }

    public static City getCityByPoint(double lat, double lon, Context context) {
        UserStorage userStorage = UserStorage.getInstance(context);

        if (userStorage.getCities() != null) {

            Location point = new Location("");
            point.setLatitude(lat);
            point.setLongitude(lon);

            for (City c : userStorage.getCities()) {

                Location cityCentre = new Location("");
                cityCentre.setLatitude(c.lat);
                cityCentre.setLongitude(c.lon);

                // Cities are checked in stored order and the first whose centre lies within its
                // radius wins, so with overlapping circles the earlier city is returned; no match
                // gives null.
                if (point.distanceTo(cityCentre) < c.radius) {
                    return c;
                }
            }
        }

        return null;
    }


}
