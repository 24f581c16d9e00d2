/*
 * Posts a create request as a form. Status, driver, location and cancel are then fetched by the
 * order id saved after create. Every reply goes through execute, which turns an "error" field into
 * a handler failure and a null result, so each caller proceeds only on non-null. A price set
 * before create is sent with that create.
 */
package com.dravetec.android.riders.api.services;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dravetec.android.riders.api.Service;
import com.dravetec.android.riders.api.DraveTecAPI;
import com.dravetec.android.riders.api.TaxiServiceAPI;
import com.dravetec.android.riders.api.handlers.RequestResult;
import com.dravetec.android.riders.api.model.DriverInfo;
import com.dravetec.android.riders.api.model.DriverLocationInfo;
import com.dravetec.android.riders.helper.ApiHelper;
import com.dravetec.android.riders.storage.UserStorage;
import com.dravetec.android.riders.util.storagevariable.StringStorageVariable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

/**
 * The fixed-price exchanger of the app's own backend, which passes the trip on to a taxi service
 * at a fixed price. The backend knows the rider by phone, so no sign-in is needed, and it lists no
 * service classes of its own. The backend's order id is kept in storage.
 */
public class ExchangerAPI extends TaxiServiceAPI {
    /**
     * The storage name under which the order id is kept; changing it loses any id already stored.
     */
    private static String STORAGE_VARIABLE_PACKAGE = "com.metataxi.exchanger";

    private Context context;
    private JsonParser parser = new JsonParser();
    /**
     * Set by a successful create and set to null by cancel. The status, driver and location
     * requests all read it.
     */
    private StringStorageVariable orderId;

    /**
     * Price of the next order in roubles; 0 leaves it to the backend.
     */
    private int orderPrice;

    public ExchangerAPI(Context context) {
        super(context);
        this.context = context;
        orderId = new StringStorageVariable(context, STORAGE_VARIABLE_PACKAGE, "orderId", null);
    }

    /**
     * Only affects the next create. Any nonzero value is sent, negatives included; only 0 leaves
     * the price out.
     */
    public void setOrderPrice(int price) {
        orderPrice = price;
    }

    @Override
    public int getSupportedFeatures() {
        return 0;
    }

    @Override
    public String getDisplayName() {
        return "Фиксированная цена";
    }

    @Override
    public boolean isAuthorized() {
        return true;
    }

    @Override
    public List<Service> getServices(int serviceType) {
        // Returns null for every class, not an empty list. A create called with a null service
        // sends no service field.
        return null;
    }

    /**
     * Returns the backend's answer, or null after passing its error to the handler.
     */
    private JsonObject execute(HttpUriRequest request, RequestResult<?> handler) throws IOException {
        // The reply must be a JSON object. An array or unparsable text throws from Gson and never
        // reaches the handler.
        JsonObject result = ApiHelper.executeAndParseAsJsonObject(getHttpClient(), parser, request);
        if (result.has("error")) {
            // The error value is read as a string, so {"error":"no cars"} passes "no cars" to the
            // handler's fail.
            handler.fail(result.get("error").getAsString());
            return null;
        }
        return result;
    }

    private JsonObject getOrder(String action, RequestResult<?> handler) throws IOException {
        // For a stored id of 42 and action "status", this asks
        // .../order/exchanger/status?order_id=42. With no id stored, string concatenation yields
        // order_id=null.
        return execute(new HttpGet(DraveTecAPI.TM_SERVER + "/order/exchanger/" + action + "?order_id=" + orderId.get()), handler);
    }

    @Override
    protected void createOrderInThisThread(double lat, double lon, String address, double dstLat, double dstLon, String dstAddress, boolean card, boolean child, String promo, long due, Service service, RequestResult<String> handler) throws IOException {
        // A destination counts as present only by its address. Without one, the three dst fields
        // are still sent empty, so the form always has the same keys.
        boolean haveDst = dstAddress != null;
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("phone", UserStorage.getInstance(context).getPhone()));
        params.add(new BasicNameValuePair("lat", String.valueOf(lat)));
        params.add(new BasicNameValuePair("lon", String.valueOf(lon)));
        params.add(new BasicNameValuePair("address", address));
        params.add(new BasicNameValuePair("dst_lat", haveDst ? String.valueOf(dstLat) : ""));
        params.add(new BasicNameValuePair("dst_lon", haveDst ? String.valueOf(dstLon) : ""));
        params.add(new BasicNameValuePair("dst_address", haveDst ? dstAddress : ""));
        // due, card and child are sent in Java's string forms, such as "0", "true" and "false".
        params.add(new BasicNameValuePair("due", String.valueOf(due)));
        params.add(new BasicNameValuePair("card", String.valueOf(card)));
        params.add(new BasicNameValuePair("child", String.valueOf(child)));
        if (service != null) {
            params.add(new BasicNameValuePair("service", service.name));
        }
        if (orderPrice != 0) {
            params.add(new BasicNameValuePair("price", String.valueOf(orderPrice)));
        }
        HttpPost httpPost = new HttpPost(DraveTecAPI.TM_SERVER + "/order/exchanger/create");
        httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        JsonObject result = execute(httpPost, handler);
        if (result != null) {
            // The price is kept for a retry until an order is made.
            orderPrice = 0;
            // The id is stored before the handler is told, so a status request started from
            // received already finds it.
            orderId.set(result.get("order_id").getAsString());
            handler.received(orderId.get());
        }
    }

    @Override
    protected void getOrderStatusInThisThread(RequestResult<Integer> handler) throws IOException {
        JsonObject result = getOrder("status", handler);
        if (result == null) {
            return;
        }
        // Backend words map to app statuses. Anything else, such as "arrived", becomes
        // STATUS_UNKNOWN rather than a failure. A reply with no status field throws here instead.
        String status = result.get("status").getAsString();
        if (status.equals("searching")) {
            handler.received(STATUS_ROUTING);
        } else if (status.equals("assigned")) {
            handler.received(STATUS_CONFIRMED);
        } else if (status.equals("waiting")) {
            handler.received(STATUS_WAITING);
        } else if (status.equals("riding")) {
            handler.received(STATUS_RIDING);
        } else if (status.equals("completed")) {
            handler.received(STATUS_FINISHED);
        } else if (status.equals("cancelled")) {
            handler.received(STATUS_CANCELLED);
        } else {
            handler.received(STATUS_UNKNOWN);
        }
    }

    @Override
    protected void getDriverInfoInThisThread(RequestResult<DriverInfo> handler) throws IOException {
        JsonObject result = getOrder("driver", handler);
        if (result != null) {
            // Every field must be present and non-null. A missing field makes get(...) return null
            // and the read throw before the handler is called.
            DriverInfo info = new DriverInfo();
            info.name = result.get("name").getAsString();
            info.phone = result.get("phone").getAsString();
            info.carModel = result.get("car_model").getAsString();
            info.carColor = result.get("car_color").getAsString();
            info.carNumber = result.get("car_number").getAsString();
            info.photoUrl = result.get("photo_url").getAsString();
            handler.received(info);
        }
    }

    @Override
    protected void getDriverLocationInThisThread(RequestResult<DriverLocationInfo> handler) throws IOException {
        JsonObject result = getOrder("location", handler);
        if (result != null) {
            DriverLocationInfo info = new DriverLocationInfo();
            info.lat = result.get("lat").getAsDouble();
            info.lon = result.get("lon").getAsDouble();
            // getAsInt truncates a fractional number, so an estimate of 4.5 becomes 4.
            info.estimate = result.get("estimate").getAsInt();
            handler.received(info);
        }
    }

    @Override
    protected void cancelOrderInThisThread(RequestResult<Void> handler) throws IOException {
        // Without a stored order there is nothing to cancel.
        if (orderId.get() != null && getOrder("cancel", handler) == null) {
            return;
        }
        // Reached after a successful cancel or when no order was stored, so a repeated cancel
        // still succeeds. A backend refusal returns above and keeps the id.
        orderId.set(null);
        handler.received(null);
    }
}
