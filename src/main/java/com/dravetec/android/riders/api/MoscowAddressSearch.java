/*
 * Runnable that asks the Yandex geocoder for up to six street matches for a query fixed to Moscow,
 * Russia. It hands the resulting Address list to the handler on whichever thread runs it. Unlike
 * GeoApi.getAddressSuggestions, it sends no search point or span, and it drops any result whose
 * name contains "метро". Any exception goes to handler.fail with its message.
 */
package com.dravetec.android.riders.api;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dravetec.android.riders.api.handlers.RequestResult;
import com.dravetec.android.riders.api.model.Address;
import com.dravetec.android.riders.helper.ApiHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class MoscowAddressSearch implements Runnable {

    final String what;
    final RequestResult handler;

    MoscowAddressSearch(String what, RequestResult handler) {
        this.what = what;
        this.handler = handler;
    }

    public void run() {

        try {
            DefaultHttpClient httpclient = new DefaultHttpClient();

            // The country and city prefix is prepended before URL-encoding, so the whole query is
            // encoded as UTF-8.
            HttpGet httpGet = new HttpGet(GeoApi.GEOCODER_URL + "?format=json&geocode=" + URLEncoder.encode("Россия, Москва, " + what, "UTF-8") + "&results=6&kind=street");

            JsonArray objects = ApiHelper.executeAndParseAsJsonObject(httpclient, new JsonParser(), httpGet).getAsJsonObject("response").getAsJsonObject("GeoObjectCollection").getAsJsonArray("featureMember");

            List<Address> suggestions = new ArrayList<Address>();

            for (int i = 0; i < objects.size(); i++) {

                JsonObject object = objects.get(i).getAsJsonObject().getAsJsonObject("GeoObject");

                // pos is longitude then latitude, hence pos[1] as latitude and pos[0] as longitude
                // below.
                String[] pos = object.getAsJsonObject("Point").get("pos").getAsString().split(" ");

                // A skipped result still consumed one of the six requested slots, so fewer than
                // six suggestions may come back.
                if (!object.get("name").getAsString().contains("метро")) {

                    Address addressSuggestion = new Address(object.get("name").getAsString(), object.get("description").getAsString(), Double.valueOf(pos[1]), Double.valueOf(pos[0]));

                    suggestions.add(addressSuggestion);
                }
            }

            handler.received(suggestions);

        } catch (Throwable tr) {
            Log.e("", tr.getMessage(), tr);
            handler.fail(tr.getMessage());
        }
    }
}
