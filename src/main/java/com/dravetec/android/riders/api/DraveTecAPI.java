/*
 * Static gateway to the backend server that builds HTTP GET and POST requests from `TM_SERVER`
 * plus a fixed path and query string. Every request goes through the one shared `httpClient` and
 * is parsed as a JSON object by `ApiHelper`. Methods taking a `RequestResult` run on the shared
 * three-thread executor and report back through `received` or `fail` on a pool thread. Methods
 * ending in `InThisThread` block the caller and throw `IOException` themselves. The class keeps no
 * state between calls apart from the static client, parser, Gson instance and executor.
 */
package com.dravetec.android.riders.api;

import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.rollbar.android.Rollbar;
import com.dravetec.android.riders.api.handlers.RequestResult;
import com.dravetec.android.riders.api.model.City;
import com.dravetec.android.riders.helper.ApiHelper;
import com.dravetec.android.riders.storage.Order;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Class for communication with the backend server.
 * Use TM_SERVER field for setting server url.
 */
public class DraveTecAPI {
    /**
     * Read each time a request URL is built, so assigning a new value affects every request
     * started afterwards but not ones already running.
     */
    public static String TM_SERVER = "https://api.rides.example";

    /**
     * Public string constants with fixed values, of the same type as the `type` argument that
     * `sendLog` sends to the server.
     */
    public static String LOG_REQUEST = "traffic_request";
    public static String LOG_RESPONSE = "traffic_response";
    public static String LOG_SMS = "sms";

    /**
     * Shared Gson instance; only `getCitiesConfig` uses it, to turn the "cities" JSON into `City`
     * objects.
     */
    private static Gson gson = new Gson();
    private static JsonParser jsonParser = new JsonParser();
    /**
     * Single HTTP client that every request in this class shares, whether it runs on an executor
     * thread or on the caller's thread.
     */
    private static DefaultHttpClient httpClient = ApiHelper.createThreadSafeHttpClient();
    /**
     * A `ScheduledThreadPoolExecutor` has an unbounded queue, so at most three asynchronous
     * requests run at once and any further ones wait in order.
     */
    private static ThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(3);


    /**
     * Sends to CP info about start of authorization
     *
     * @param phone Phone number user used for authorization
     */
    public static void sendLoginInfo(final String phone, final RequestResult<Void> handler) {
        // The network call runs off the caller's thread, so the handler is invoked on an executor
        // thread and must hand UI work back to the main thread itself.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpGet httpget = new HttpGet(TM_SERVER + "/log/login?" +
                            "phone=" + phone + "&platform=android&version=1.1.2");

                    // If the response has no "success" member, `get` returns null and the next
                    // line throws a `NullPointerException`, which the catch below turns into
                    // `fail`.
                    JsonObject object = ApiHelper.executeAndParseAsJsonObject(httpClient, new JsonParser(), httpget);

                    // `fail(null)` here means the server answered but refused; `fail` with an
                    // exception message means the request or parsing threw.
                    if (object.get("success").getAsBoolean()) {
                        handler.received(null);
                    } else {
                        handler.fail(null);
                    }
                } catch (Throwable t) {
                    // Failures are logged with an empty tag and passed to the handler; unlike the
                    // later methods, nothing is reported to Rollbar here.
                    Log.e("", t.getMessage(), t);
                    handler.fail(t.getMessage());
                }
            }
        });
    }

    /**
     * Sends to CP info about order cancelation
     *
     * @param phone Phone number user used for authorization
     */
    public static void logCancelOrder(final String phone, final RequestResult<Void> handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpGet httpget = new HttpGet(TM_SERVER + "/log/order-cancel?" +
                            "phone=" + phone);

                    JsonObject object = ApiHelper.executeAndParseAsJsonObject(httpClient, new JsonParser(), httpget);

                    if (object.get("success").getAsBoolean()) {
                        handler.received(null);
                    } else {
                        handler.fail(null);
                    }
                } catch (Throwable t) {
                    Log.e("", t.getMessage(), t);
                    handler.fail(t.getMessage());
                }
            }
        });
    }

    /**
     * Sends to CP info about new order
     *
     * @param order Order to send
     * @param phone Phone number of user who made order
     */
    public static void sendOrderInfo(final Order order, final String phone, final RequestResult<Void> handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Builds the required parameters first and then appends optional ones. For
                    // example, an order with `due` 0, no destination and `cardpayment` set gives
                    // `lat=…&lon=…&api=…&class=…&phone=…&card=true`.
                    String params = "lat=" + order.address.lat + "&lon=" + order.address.lng
                            + "&api=" + order.service + "&class=" + order.serviceClassName
                            + "&phone=" + phone;

                    // A `due` of 0 means no due value, so the parameter is left out altogether.
                    if (order.due != 0) {
                        params += "&due=" + order.due;
                    }

                    // Destination coordinates are sent only when a destination address exists;
                    // otherwise the server gets just the pickup point.
                    if (order.dstAddress != null) {
                        params += "&dstLat=" + order.dstAddress.lat + "&dstLon=" + order.dstAddress.lng;
                    }

                    // Card and baby-seat flags are appended only when true; false is expressed by
                    // leaving the parameter out.
                    if (order.cardpayment) {
                        params += "&card=true";
                    }

                    if (order.babyseat) {
                        params += "&babyseat=true";
                    }

                    HttpGet httpget = new HttpGet(TM_SERVER + "/log/order?" + params);

                    JsonObject object = ApiHelper.executeAndParseAsJsonObject(httpClient, new JsonParser(), httpget);

                    if (object.get("success").getAsBoolean()) {
                        handler.received(null);
                    } else {
                        handler.fail(null);
                    }
                } catch (Throwable t) {
                    Log.e("", t.getMessage(), t);
                    handler.fail(t.getMessage());
                }
            }
        });
    }

    /**
     * Fire-and-forget upload of a log text: there is no handler, and every error, including a
     * failed connection, is silently dropped.
     */
    public static void sendLog(final String phone, final String log, final String type) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpPost httpPost = new HttpPost(TM_SERVER + "/mobile/log");
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("phone", phone));
                    params.add(new BasicNameValuePair("type", type));
                    params.add(new BasicNameValuePair("data", log));
                    params.add(new BasicNameValuePair("platform", "android"));
                    params.add(new BasicNameValuePair("app_version", "1.1.2"));
                    // Form-encodes the values as a POST body, so the log text and phone are
                    // escaped here, unlike the query strings the GET methods build.
                    httpPost.setEntity(new UrlEncodedFormEntity(params));
                    // The response is never read, but consuming the entity releases its connection
                    // so the shared client can reuse it.
                    httpClient.execute(httpPost).getEntity().consumeContent();
                } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Returns map with (Service => price). Synchronous, should not be called from UIThread.
     * @param services List of services which price should be found
     * @param api Service API ID
     * @param time Ride time
     * @param meters Ride distance
     * @param cityId ID of city
     * @return Map with prices
     * @throws IOException
     */
    public static Map<Service, Integer> getPricesInThisThread(List<Service> services, int api, int time, int meters, int cityId) throws IOException {
        // Runs on the calling thread; the request and parse happen before the method returns,
        // which is why it must not be used from the UI thread.
        HttpGet httpget = new HttpGet(TM_SERVER + "/mobile/price?" +
                "service=" + api + "&time=" + time + "&distance=" + meters + "&cityId=" + cityId);

        JsonObject jsonObject = ApiHelper.executeAndParseAsJsonObject(httpClient, new JsonParser(), httpget);
        // If "prices" is missing, this line throws a `NullPointerException` rather than the
        // declared `IOException`.
        JsonObject prices = jsonObject.get("prices").getAsJsonObject();

        Map<Service, Integer> result = new HashMap<>();

        // Only services whose `id` appears as a key in "prices" end up in the map. With services
        // "a" and "b" and prices {"a":300}, the result is {a→300} and "b" is simply absent.
        for (Service service : services) {
            for (Map.Entry<String, JsonElement> entry : prices.entrySet()) {
                if (service.id.equals(entry.getKey())) {
                    result.put(service, entry.getValue().getAsInt());
                }
            }
        }

        return result;
    }

    /**
     * Returns tariffs text for given service id and city id.
     * @param api Service API ID
     * @param cityId City ID
     * @param handler Handler that will be called in subthread with text.
     * If tariffs text is present, handles string with it, calls fail otherwise.
     */
    public static void getTariffsText(final int api, final int cityId, final RequestResult<String> handler) {
        // Same pattern as the logging calls, but on a "success" reply it also passes the "text"
        // string on to the handler.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpGet httpget = new HttpGet(TM_SERVER + "/mobile/tariffs-text?" +
                            "service=" + api + "&cityId=" + cityId);

                    JsonObject result = ApiHelper.executeAndParseAsJsonObject(httpClient, new JsonParser(), httpget);

                    if (result.get("success").getAsBoolean()) {
                        handler.received(result.get("text").getAsString());
                    } else {
                        handler.fail(null);
                    }
                } catch (Throwable t) {
                    // Unlike the logging calls, exceptions here are sent to Rollbar at "critical"
                    // level before being logged and passed to `fail`.
                    Rollbar.reportException(t, "critical", "Exception during request to server");
                    Log.e("", t.getMessage(), t);
                    handler.fail(t.getMessage());
                }
            }
        });
    }

    /**
     * Returns oferta text.
     * @param handler Handler that will be called in subthread with text.
     */
    public static void getOfertaText(final RequestResult<String> handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpGet httpget = new HttpGet(TM_SERVER + "/mobile/oferta");

                    JsonObject result = ApiHelper.executeAndParseAsJsonObject(httpClient, new JsonParser(), httpget);

                    if (result.get("success").getAsBoolean()) {
                        handler.received(result.get("text").getAsString());
                    } else {
                        handler.fail(null);
                    }
                } catch (Throwable t) {
                    Rollbar.reportException(t, "critical", "Exception during request to server");
                    Log.e("", t.getMessage(), t);
                    handler.fail(t.getMessage());
                }
            }
        });
    }

    /**
     * Turns the "patterns" object, keyed by numeric strings, into a `SparseArray` that maps each
     * integer key to its list of pattern strings.
     */
    public static void getSmsPatterns(final RequestResult<SparseArray<List<String>>> handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpGet httpget = new HttpGet(TM_SERVER + "/mobile/sms-patterns");
                    JsonObject result = ApiHelper.executeAndParseAsJsonObject(httpClient, new JsonParser(), httpget);
                    SparseArray<List<String>> patterns = new SparseArray<>();

                    // Iterates the "patterns" object in its JSON order; each value must be an
                    // array of strings, or `getAsJsonArray`/`getAsString` throws and the whole
                    // call fails.
                    for (Map.Entry<String, JsonElement> entry :
                            result.get("patterns").getAsJsonObject().entrySet()) {
                        ArrayList<String> currentPatterns = new ArrayList<>();

                        for (JsonElement e :
                                entry.getValue().getAsJsonArray()) {
                            currentPatterns.add(e.getAsString());
                        }

                        // A key that is not a decimal integer throws `NumberFormatException`, so
                        // one bad key fails the whole result. For example, {"3":["x","y"]} stores
                        // key 3 → [x, y].
                        patterns.put(Integer.valueOf(entry.getKey()), currentPatterns);
                    }

                    // The handler receives the patterns only after every entry has been parsed;
                    // there is no partial result on error.
                    handler.received(patterns);
                } catch (Throwable t) {
                    Rollbar.reportException(t, "critical", "Exception during request to server");
                    handler.fail(t.getMessage());
                }
            }
        });
    }

    /**
     * Hands the whole parsed response object to the handler without checking a "success" flag, so
     * callers must inspect it themselves.
     */
    public static void getUberClientData(final RequestResult<JsonObject> handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpGet httpget = new HttpGet(TM_SERVER + "/mobile/uber-client");
                    JsonObject result = ApiHelper.executeAndParseAsJsonObject(httpClient, new JsonParser(), httpget);
                    handler.received(result);
                } catch (Throwable t) {
                    Rollbar.reportException(t, "critical", "Exception during request to server");
                    handler.fail(t.getMessage());
                }
            }
        });
    }

    /**
     * The handler gets the server's "need_update" flag. If that member is missing, the null
     * dereference goes to `fail`, not to `received(false)`.
     */
    public static void isUpdateRequired(final RequestResult<Boolean> handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The client's version is sent as a fixed numeric value, separate from the
                    // "1.1.2" string used in `sendLoginInfo` and `sendLog`.
                    HttpGet httpget = new HttpGet(TM_SERVER + "/mobile/check-version?platform=android&version=110202");
                    JsonObject result = ApiHelper.executeAndParseAsJsonObject(httpClient, new JsonParser(), httpget);
                    handler.received(result.get("need_update").getAsBoolean());
                } catch (Throwable t) {
                    Rollbar.reportException(t, "critical", "Exception during request to server");
                    handler.fail(t.getMessage());
                }
            }
        });
    }

    public static JsonObject getUberTokensInThisThread(String authorizationCode) throws IOException {
        // The authorization code is URL-encoded in UTF-8, so characters such as '&' or '=' in it
        // cannot break the query string. The caller gets the raw response object.
        HttpGet httpget = new HttpGet(TM_SERVER + "/mobile/uber-token?code=" + URLEncoder.encode(authorizationCode, "UTF-8"));
        return ApiHelper.executeAndParseAsJsonObject(httpClient, new JsonParser(), httpget);
    }

    public static JsonObject getZoozUdidsInThisThread(String phone) throws IOException {
        // Blocking call on the caller's thread that returns the server's response object unchanged
        // for the given phone.
        HttpGet httpget = new HttpGet(TM_SERVER + "/mobile/zooz-udid?phone=" + phone);
        return ApiHelper.executeAndParseAsJsonObject(httpClient, new JsonParser(), httpget);
    }

    /**
     * Blocking call that returns only the "key" string; a missing "key" member makes `get` return
     * null and this throws `NullPointerException`.
     */
    public static String getDistanceMatrixKeyInThisThread() throws IOException {
        HttpGet httpget = new HttpGet(TM_SERVER + "/mobile/distance-matrix-key");
        JsonObject result = ApiHelper.executeAndParseAsJsonObject(httpClient, new JsonParser(), httpget);
        return result.get("key").getAsString();
    }

    /**
     * The handler receives the server's "enabled" boolean, and any failure, including a missing
     * member, goes to `fail`.
     */
    public static void isExchangerEnabled(final RequestResult<Boolean> handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpGet httpget = new HttpGet(TM_SERVER + "/order/exchanger");
                    JsonObject result = ApiHelper.executeAndParseAsJsonObject(httpClient, new JsonParser(), httpget);
                    handler.received(result.get("enabled").getAsBoolean());
                } catch (Throwable t) {
                    Rollbar.reportException(t, "critical", "Exception during request to server");
                    handler.fail(t.getMessage());
                }
            }
        });
    }

    public static void sendReview(final String phone, final String review, final int rating, final RequestResult<Void> handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The review text is URL-encoded so free-form input fits in the query, while
                    // the phone and the integer rating are appended as they are.
                    HttpGet httpget = new HttpGet(TM_SERVER + "/mobile/review?" +
                            "phone=" + phone + "&text=" + URLEncoder.encode(review, "UTF-8") + "&rating=" + rating);

                    // Uses the shared `jsonParser` field instead of creating a new parser, and
                    // checks "success" in the same way as the logging calls.
                    if (ApiHelper.executeAndParseAsJsonObject(httpClient, jsonParser, httpget).get("success").getAsBoolean()) {
                        handler.received(null);
                    } else {
                        handler.fail(null);
                    }
                } catch (Throwable t) {
                    Rollbar.reportException(t, "critical", "Exception during request to server");
                    handler.fail(t.getMessage());
                }
            }
        });
    }

    public static void getCitiesConfig(final RequestResult<List<City>> handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpGet httpget = new HttpGet(TM_SERVER + "/mobile/config");
                    JsonObject result = ApiHelper.executeAndParseAsJsonObject(httpClient, new JsonParser(), httpget);
                    // The `TypeToken` keeps the generic `List<City>` type that erasure would
                    // otherwise lose. If "cities" is absent, Gson returns null for a null element
                    // and the handler receives null.
                    List<City> cities = gson.fromJson(result.get("cities"), new TypeToken<List<City>>(){}.getType());
                    handler.received(cities);
                } catch (Throwable t) {
                    Rollbar.reportException(t, "critical", "Exception during request to server");
                    handler.fail(t.getMessage());
                }
            }
        });
    }
}
