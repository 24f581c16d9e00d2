/*
 * Connects the rider app to one taxi service over HTTP with JSON bodies, as an implementation of
 * TaxiServiceAPI. Sign-in takes two steps: sendSmsInThisThread registers the phone and stores the
 * returned client id (cid), then verifyAuthCodeInThisThread sends that cid with the SMS code and
 * keeps the session cookie. Creating, cancelling and querying an order send that cookie and the
 * stored order id. Order creation also polls a separate event server to learn the new order id.
 * The cookie, cid, order id and auth flag persist in storage variables, while prices come from
 * DraveTecAPI instead of the taxi server.
 */
package com.dravetec.android.riders.api.services;

import android.content.Context;
import android.util.SparseArray;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rollbar.android.Rollbar;
import com.dravetec.android.riders.api.GeoApi;
import com.dravetec.android.riders.api.Service;
import com.dravetec.android.riders.api.DraveTecAPI;
import com.dravetec.android.riders.api.TaxiServiceAPI;
import com.dravetec.android.riders.api.handlers.RequestResult;
import com.dravetec.android.riders.api.model.DriverInfo;
import com.dravetec.android.riders.api.model.DriverLocationInfo;
import com.dravetec.android.riders.api.model.PathInfo;
import com.dravetec.android.riders.helper.ApiHelper;
import com.dravetec.android.riders.storage.UserStorage;
import com.dravetec.android.riders.util.storagevariable.BooleanStorageVariable;
import com.dravetec.android.riders.util.storagevariable.StringStorageVariable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.util.EntityUtils;

public class NowAPI extends TaxiServiceAPI {
    private JsonParser parser = new JsonParser();
    private DefaultHttpClient httpclient;

    public static String SERVER_URL = "https://m.nowtaxi.ru";
    public static String LP_SERVER_URL = "https://lp.nowtaxi.ru";

    /**
     * Persisted id of the current order; null means no order is in progress, which
     * cancelOrderInThisThread relies on to skip the network call.
     */
    private StringStorageVariable orderId;
    /**
     * Static, so every instance shares one cookie variable, and each constructor call replaces it
     * with a fresh storage variable over the same stored key.
     */
    private static StringStorageVariable cookie;
    /**
     * Client id returned at registration and sent back with the SMS code and in every event-server
     * poll; it defaults to an empty string until registration succeeds.
     */
    private StringStorageVariable cid;
    private BooleanStorageVariable authorized;

    private String phone;
    private Context context;

    /**
     * Maps each service type constant to a one-element list whose Service id is sent as the
     * order's messenger category; a type with no entry makes getServices return null, as
     * SparseArray.get does for missing keys.
     */
    private SparseArray<List<Service>> services = new SparseArray<List<Service>>() {{
        List<Service> standart = new ArrayList<>();
        standart.add(new Service("Стандарт", "standard"));
        put(SERVICE_TYPE_DEFAULT, standart);

        List<Service> comfort = new ArrayList<>();
        comfort.add(new Service("Комфорт", "comfort"));
        put(SERVICE_TYPE_COMFORT, comfort);

        List<Service> business = new ArrayList<>();
        business.add(new Service("Бизнес", "business"));
        put(SERVICE_TYPE_BUSINESS, business);
    }};

    /**
     * Namespace shared by all four storage variables, so the values persist across app restarts
     * and instances.
     */
    private static String STORAGE_VARIABLE_PACKAGE = "com.metataxi.now";

    public NowAPI(Context context) {
        super(context);

        this.context = context;

        httpclient = getHttpClient();
        phone = UserStorage.getInstance(context).getPhone();

        orderId = new StringStorageVariable(context, STORAGE_VARIABLE_PACKAGE, "orderId", null);
        cookie = new StringStorageVariable(context, STORAGE_VARIABLE_PACKAGE, "cookie", null);
        cid = new StringStorageVariable(context, STORAGE_VARIABLE_PACKAGE, "cid", "");
        authorized = new BooleanStorageVariable(context, STORAGE_VARIABLE_PACKAGE, "authorized", false);

    }

    @Override
    protected void dropSettings() {
        // Clearing the cookie is enough to log out, because isAuthorized checks only the cookie.
        cookie.set(null);
    }

    @Override
    public List<Service> getServices(int serviceType) {
        return services.get(serviceType);
    }

    @Override
    protected void checkForActiveOrderInThisThread(RequestResult<Boolean> handler) throws IOException {

    }

    @Override
    public int getSupportedFeatures() {
        // The flags are bits combined with OR, so callers can test each feature separately.
        return FEATURE_PROMO | FEATURE_SMS_AUTH | FEATURE_ALL_PRICES_IN_SINGLE_REQUEST;
    }

    @Override
    protected void cancelOrderInThisThread(RequestResult<Void> handler) throws IOException {
        if (orderId.get() == null) {
            handler.received(null);
        } else {
            // The order id is cleared only after this request returns, so an IOException thrown
            // here leaves the stored id in place for a retry; the response body is parsed but its
            // content is not checked.
            HttpPost httpPost = new HttpPost(SERVER_URL + "/service-json/1/YOUR_API_KEY/client/order/cancel");
            addCookieToRequest(httpPost);
            httpPost.setEntity(new StringEntity("{\"id\":\"" + orderId + "\"}"));
            ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httpPost);
            orderId.set(null);
            handler.received(null);
        }
    }

    @Override
    public boolean isAuthorized() {
        // Authorization depends on the cookie alone, not on the stored authorized flag, so a
        // failed order that clears the cookie also ends the session.
        return cookie.get() != null;
    }

    /**
     * Expects an 11-digit number with a leading country digit, which is dropped and replaced with
     * +7. For example, 79161234567 becomes +7(916) 123-45-67; a shorter string makes substring
     * throw.
     */
    private String formatPhoneNumber(String number) {
        String serviceCode = number.substring(1, 4);
        String numbers1 = number.substring(4, 7);
        String numbers2 = number.substring(7, 9);
        String numbers3 = number.substring(9, 11);
        return "+7(" + serviceCode + ") " + numbers1 + "-" + numbers2 + "-" + numbers3;
    }

    /**
     * Only the event-server requests and the new-order request get these headers; the other calls
     * send their bodies without them.
     */
    private void appendHeaders(AbstractHttpMessage httpPost) {
        httpPost.addHeader("Content-Type", "application/json; charset=utf-8");
        httpPost.addHeader("Content-Encoding", "UTF-8");
        httpPost.addHeader("User-Agent", "Nowtaxi/1.0 (Android 4.3; ASUS_T00G Build/ASUS_T00G)");
    }


    @Override
    protected void createOrderInThisThread(double lat,
                                           double lon,
                                           String fromAddress,
                                           double latDst,
                                           double lonDst,
                                           String toAddress,
                                           boolean needCard,
                                           boolean needChildSeat,
                                           String promo,
                                           long orderTime,
                                           Service service,
                                           RequestResult<String> callback) throws IOException {

        // A fixed country and city prefix is put before the bare address before it is sent; the
        // destination below gets the same prefix.
        String from = "Россия, Москва, " + fromAddress;

        HttpPost httpPostLP = new HttpPost(LP_SERVER_URL + "/event");
        appendHeaders(httpPostLP);
        httpPostLP.setEntity(new StringEntity("{\"events\":[[\"m\",\"client\",\"" + cid + "\"]],\"time\":\"0\"}"));
        // The first event poll sends time 0 and keeps the server's returned time, which the second
        // poll sends back after the order is created.
        int time = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httpPostLP).get("time").getAsInt();

        HttpPost httpPost = new HttpPost(SERVER_URL + "/service-json/1/YOUR_API_KEY/client/order/new");
        appendHeaders(httpPost);
        addCookieToRequest(httpPost);

        String toAddressString = "";
        // Without a destination, the "to" object is left out of the order JSON entirely.
        if (toAddress != null) {
            String to = "Россия, Москва, " + toAddress;
            toAddressString = "\"to\":{\"address\":\"" + to + "\",\"lat\":" + latDst + ",\"lon\":" + lonDst + "},";
        }

        String order = "{\"requirement\":{}," +
                toAddressString +
                "\"from\":{\"address\":\"" + from + "\",\"lat\":" + lat + ",\"lon\":" + lon + "},"+
                "\"booking_time\":\"+15\",\"messenger\":{\"category\":\"" + service.id + "\"},"+
                "\"client\":{\"comment\":\"\",\"phone\":\"" + formatPhoneNumber(phone) + "\",\"name\":\"Unknown\"}}";

        httpPost.setEntity(new StringEntity(order, "UTF-8"));
        JsonObject orderResult = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httpPost);

        // On a non-ok status, the "where" field tells an auth failure apart from other errors. In
        // the auth case the cookie is cleared, so isAuthorized turns false and the user must sign
        // in again before the next order.
        if (!orderResult.get("status").getAsString().equals("ok")) {
            if ("auth".equals(orderResult.get("where").getAsString())) {
                callback.fail("Ошибка авторизации, попробуйте создать заказ еще раз");
                cookie.set(null);
            } else {
                callback.fail("Неизвестная ошибка");
            }
        } else {
            httpPostLP = new HttpPost(LP_SERVER_URL + "/event");
            appendHeaders(httpPostLP);
            httpPostLP.setEntity(new StringEntity("{\"events\":[[\"m\",\"client\",\"" + cid + "\"]],\"time\":\"" + time + "\"}"));
            orderResult = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httpPostLP);
            // The order id is read from the first event of the second poll, at events[0][1].oid,
            // and stored before it is passed to the callback.
            orderId.set(orderResult.getAsJsonArray("events").get(0).getAsJsonArray().get(1).getAsJsonObject().get("oid").getAsString());
            callback.received(orderId.get());
        }
    }

    @Override
    protected void verifyAuthCodeInThisThread(String authCode, RequestResult<Void> handler) throws IOException {
        HttpPost httpPost = new HttpPost(SERVER_URL + "/service-json/1/YOUR_API_KEY/client/enter_code");
        httpPost.setEntity(new StringEntity("{\"cid\":\"" + cid + "\",\"code\":\"" + authCode + "\"}"));

        HttpResponse response = httpclient.execute(httpPost);
        String result = EntityUtils.toString(response.getEntity());
        JsonObject jsonResponse = parser.parse(result).getAsJsonObject();
        // The flag is persisted before branching, so a failed code attempt also resets any earlier
        // true value.
        authorized.set(jsonResponse.get("status").getAsString().equals("ok"));

        // The cookie is taken from the first Set-Cookie header and stored only when the status
        // was "ok".
        if(authorized.get() == false) {
            handler.fail(result);
        } else {
            cookie.set(response.getFirstHeader("Set-Cookie").getValue());
            handler.received(null);
        }
    }

    @Override
    protected void sendSmsInThisThread(String phoneNumber, RequestResult<Void> handler) throws IOException {
        // The phone is kept only in memory here; the constructor reads its initial value from
        // UserStorage, and createOrderInThisThread formats it from this field.
        phone = phoneNumber;
        HttpPost httpPost = new HttpPost(SERVER_URL + "/service-json/1/YOUR_API_KEY/client/register");
        // A plus sign is prepended, so the number is expected without one, for example
        // 79161234567.
        httpPost.setEntity(new StringEntity("{\"phone\":\"+" + phone + "\",\"name\":\"Unknown\"}"));

        JsonObject res = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httpPost);

        cid.set(res.get("cid").getAsString());
        // Registering starts a fresh session, so any stored order id is dropped.
        orderId.set(null);

        handler.received(null);
    }

    private void addCookieToRequest(HttpUriRequest request) {
        request.addHeader("Cookie", cookie.get());
    }


    /**
     * Fetches the current order card using the cookie and stored order id; the status, driver info
     * and driver location methods each call it, so each of them makes its own request.
     */
    private JsonObject getOrder() throws IOException {
        HttpPost httpPost = new HttpPost(SERVER_URL + "/service-json/1/YOUR_API_KEY/client/order/card");
        addCookieToRequest(httpPost);
        httpPost.setEntity(new StringEntity("{\"id\":\"" + orderId + "\"}"));

        HttpResponse response = httpclient.execute(httpPost);
        String result = EntityUtils.toString(response.getEntity());
        return parser.parse(result).getAsJsonObject();
    }

    @Override
    protected void getOrderStatusInThisThread(RequestResult<Integer> callback) throws IOException {
        JsonObject order = getOrder();

        // A JSON null status is treated the same as "request": the order is still looking for a
        // driver.
        if (order.get("status").isJsonNull()) {
            callback.received(STATUS_ROUTING);
        } else {
            String status = order.get("status").getAsString();

            Rollbar.reportMessage("Now " + status, "critical");

            if (status.equals("request")) {
                callback.received(STATUS_ROUTING);
            } else if (status.equals("assigned") || status.equals("confirm") || status.equals("sended")) {
                callback.received(STATUS_CONFIRMED);
            } else if (status.equals("waiting")) {
                callback.received(STATUS_WAITING);
            } else if (status.equals("cancelled") || status.equals("cancelled_user") ||
                    status.equals("error") || status.equals("failed") || status.equals("timeout")) {
                callback.received(STATUS_CANCELLED);
            } else if (status.equals("riding")) {
                callback.received(STATUS_RIDING);
            } else if (status.equals("complete")) {
                callback.received(STATUS_FINISHED);
            }
        }
    }

    @Override
    protected void getAllPricesInThisThread(double lat, double lon, double latDst, double lonDst, PathInfo pathInfo, RequestResult<Map<Service, Integer>> handler) throws IOException {
        // Prices for all services come from DraveTecAPI in one call, using the route duration and
        // distance from pathInfo and the city id found for the pickup point, without contacting
        // the taxi server.
        Map<Service, Integer> prices = DraveTecAPI.getPricesInThisThread(getAllServices(), NOW_API, pathInfo.seconds, pathInfo.meters, GeoApi.getCityByPoint(lat, lon, context).id);
        handler.received(prices);
    }


    @Override
    protected void getDriverLocationInThisThread(RequestResult<DriverLocationInfo> handler) throws IOException {
        JsonObject order = getOrder();

        DriverLocationInfo driverInfo = new DriverLocationInfo();
        // The coordinates are read as strings and parsed, so both numeric and string JSON values
        // are accepted.
        driverInfo.lat = Double.valueOf(order.get("lat").getAsString());
        driverInfo.lon = Double.valueOf(order.get("lon").getAsString());
        handler.received(driverInfo);
    }

    @Override
    protected void getDriverInfoInThisThread(RequestResult<DriverInfo> handler) throws IOException {
        JsonObject order = getOrder();

        // The car field must hold model and color separated by ", ": for example, "Kia Rio, white"
        // gives model "Kia Rio" and color "white". Without the separator, carInfo[1] throws.
        String[] carInfo = order.get("driver_car").getAsString().split(", ");
        DriverInfo driverInfo = new DriverInfo();
        driverInfo.phone = order.get("driver_phone").getAsString();
        driverInfo.name = order.get("driver_name").getAsString();
        driverInfo.carModel = carInfo[0];
        driverInfo.carNumber = order.get("driver_car_number").getAsString();
        driverInfo.carColor = carInfo[1];
        handler.received(driverInfo);
    }

    @Override
    public String getDisplayName() {
        return "НауТакси";
    }
}
