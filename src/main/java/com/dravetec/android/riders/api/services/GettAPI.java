package com.dravetec.android.riders.api.services;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.SparseArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import com.dravetec.android.riders.helper.SecurityHelper;
import com.dravetec.android.riders.storage.Card;
import com.dravetec.android.riders.storage.UserStorage;
import com.dravetec.android.riders.util.storagevariable.IntegerStorageVariable;
import com.dravetec.android.riders.util.storagevariable.StringStorageVariable;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class GettAPI extends TaxiServiceAPI {

    public static String SERVER_URL = "http://ru.gett.com";
    public static String CARD_PAYMENT_GATEWAY = "https://app.zooz.com/mobile/ZooZClientPaymentAPI";
    private static String STORAGE_VARIABLE_PACKAGE = "com.metataxi.gett";

    private JsonParser parser = new JsonParser();

    private Context context;
    private DefaultHttpClient httpclient;

    private String phone;
    private IntegerStorageVariable orderId;
    private StringStorageVariable secretCode;

    private boolean sessionCreated = false;

    public GettAPI(Context context) {
        super(context);
        this.context = context;

        httpclient = getHttpClient();

        orderId = new IntegerStorageVariable(context, STORAGE_VARIABLE_PACKAGE, "orderId", 0);
        secretCode = new StringStorageVariable(context, STORAGE_VARIABLE_PACKAGE, "secretCode", null);

        phone = UserStorage.getInstance(context).getPhone();
    }

    @Override
    protected void checkForActiveOrderInThisThread(RequestResult<Boolean> callback)
            throws IOException {
        // Not supported
    }

    private String appendSignature(String originalUrl) throws IOException {
        HttpGet httpget = new HttpGet(DraveTecAPI.TM_SERVER + "/mobile/sign-gett?code=" + secretCode + "&request=" + URLEncoder.encode(originalUrl, "UTF-8"));
        JsonObject parsedResponse = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httpget);
        return originalUrl + "&salt=" + parsedResponse.get("salt").getAsInt() + "&sig=" + parsedResponse.get("sign").getAsString();
    }

    @Override
    protected void getDriverInfoInThisThread(final RequestResult<DriverInfo> callback)
            throws IOException {
        HttpGet httpget = new HttpGet(appendSignature(SERVER_URL + "/server/3_1/phone/" + phone + "/orders/" + orderId + "?lc=ru"));
        JsonObject parsedResponse = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httpget);

        String status = parsedResponse.get("status").getAsString();
        if (!status.equals("Confirmed") && !status.equals("Waiting")) {
            callback.fail("");
        } else {
            DriverInfo info = new DriverInfo();

            JsonObject jsonInfo = parsedResponse.get("driver").getAsJsonObject();
            info.name = jsonInfo.get("name").getAsString();
            info.carColor = jsonInfo.get("car_color").getAsString();
            info.carModel = jsonInfo.get("car_modal").getAsString();
            info.photoUrl = jsonInfo.get("image_url").getAsString();
            info.phone = jsonInfo.get("phone").getAsString();
            info.carNumber = jsonInfo.get("license_number").getAsString();
            info.rating = jsonInfo.get("rating").getAsFloat();
            info.ratingCount = jsonInfo.get("rating_count").getAsInt();

            callback.received(info);
        }
    }

    private SparseArray<List<Service>> services = new SparseArray<List<Service>>() {{
        List<Service> comfort = new ArrayList<>();
        comfort.add(new Service("Комфорт", "24,30"));
        Service child = new Service("Детский", "28,35", Service.FEATURE_BABYSEAT);
        comfort.add(child);
        put(SERVICE_TYPE_COMFORT, comfort);
        List<Service> business = new ArrayList<>();
        business.add(new Service("Бизнес", "26,32"));
        business.add(new Service("VIP", "29,33"));
        put(SERVICE_TYPE_BUSINESS, business);
        List<Service> group = new ArrayList<>();
        group.add(new Service("XL", "27,34"));
        put(SERVICE_TYPE_GROUP, group);
    }};

    @Override
    public List<Service> getServices(int serviceType) {
        return services.get(serviceType);
    }

    @Override
    protected void getDriverLocationInThisThread(RequestResult<DriverLocationInfo> callback) throws IOException {
        HttpGet httpget = new HttpGet(appendSignature(SERVER_URL + "/server/3_1/phone/" + phone + "/orders/" + orderId + "?lc=ru"));
        JsonObject parsedResponse = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httpget);

        if (parsedResponse.has("driver_location")) {
            DriverLocationInfo driverLocationInfo = new DriverLocationInfo();

            JsonObject driverLocation = parsedResponse.get("driver_location").getAsJsonObject();
            driverLocationInfo.lat = driverLocation.get("lat").getAsDouble();
            driverLocationInfo.lon = driverLocation.get("lon").getAsDouble();

            callback.received(driverLocationInfo);
        } else {
            callback.fail("");
        }
    }

    @Override
    protected void cancelOrderInThisThread(final RequestResult<Void> callback) throws IOException {
        HttpPost httppost = new HttpPost(appendSignature(SERVER_URL + "/server/3_0/phone/" + phone + "/orders/" + orderId + "/cancel?lc=ru"));
        HttpResponse response = httpclient.execute(httppost);
        EntityUtils.toString(response.getEntity());
        callback.received(null);
    }

    @Override
    protected void createOrderInThisThread(double lat, double lon, String address,
                                           double dstLat, double dstLon, String dest,
                                           boolean ensureCard, boolean child, String promo, long when, Service s,
                                           RequestResult<String> callback) throws IOException {
        createSessionIfNeed();
        if (!ensureCard && when != 0) {
            callback.fail(RequestResult.FAILURE_TYPE_TOAST, "Внимание! Оплата отложенного заказа в Gett возможна только с помощью карты");
            return;
        }
        if (ensureCard && UserStorage.getInstance(context).getDefaultCard() == null) {
            callback.fail(RequestResult.FAILURE_TYPE_NOCARD, "No card");
            return;
        }

        String email = UserStorage.getInstance(context).getEmail();
        if (ensureCard && (email == null || email.length() == 0)) {
            callback.fail(RequestResult.FAILURE_TYPE_TOAST, "Для оплаты по карте введите верный email адрес в профиле");
            return;
        }

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
        String[] addrArray = address.split(", ");
        String city = addresses.get(0).getLocality();
        String state = addresses.get(0).getAdminArea();
        String zip = addresses.get(0).getPostalCode();
        String street = addrArray[0];
        String house = "";
        if (addrArray.length > 1)
            house = addrArray[1];

        JsonObject destination = null;
        if (dest != null) {
            String[] destAddrArray = dest.split(", ");
            List<Address> destAddresses = geocoder.getFromLocation(dstLat, dstLon, 1);
            String destCity = destAddresses.get(0).getLocality();
            String destState = destAddresses.get(0).getAdminArea();
            String destZip = destAddresses.get(0).getPostalCode();
            String destStreet = destAddrArray[0];
            String destHouse = "";
            if (destAddrArray.length > 1)
                destHouse = destAddrArray[1];
            destination = new JsonObject();
            destination.addProperty("state", destState);
            destination.addProperty("lon", dstLon);
            destination.addProperty("zip", destZip);
            destination.addProperty("poi", false);
            destination.addProperty("complete_address", dest);
            destination.addProperty("street", destStreet);
            destination.addProperty("title", dest);
            destination.addProperty("lat", dstLat);
            destination.addProperty("city", destCity);
            destination.addProperty("house", destHouse);
            destination.addProperty("housing", "1");
        }

        String cardId = null;
        if (ensureCard) {
            try {
                cardId = addCardIfNeedAndGetCardId(UserStorage.getInstance(context).getDefaultCard());
            } catch (Throwable t) {
                callback.fail(RequestResult.FAILURE_TYPE_TOAST, t.getMessage());
                return;
            }
        }
        HttpPost httppost = new HttpPost(appendSignature(SERVER_URL + "/server/3_1/phone/" + phone + "/create_order?lc=ru"));
        appendHeadersForPostRequest(httppost);
        int city_id = GeoApi.getCurrentCity(context).id;
        // Service ids hold one division id per city, comma-separated
        String id = s.id.split(",")[city_id];

        JsonObject origin = new JsonObject();
        origin.addProperty("id", 0);
        origin.addProperty("city", city);
        origin.addProperty("zip", zip);
        origin.addProperty("valid", true);
        origin.addProperty("street", street);
        origin.addProperty("house", house);
        origin.addProperty("lat", lat);
        origin.addProperty("lon", lon);
        origin.addProperty("title", address);
        origin.addProperty("poi", false);
        origin.addProperty("state", state);
        origin.addProperty("complete_address", address);

        JsonObject order = new JsonObject();
        order.add("origin", origin);
        order.addProperty("business", 0);
        if (destination != null) {
            order.add("destination", destination);
        }
        if (ensureCard) {
            order.addProperty("payment_type", "credit_card");
            order.addProperty("credit_card_id", String.valueOf(cardId));
        } else {
            order.addProperty("payment_type", "cash");
        }
        if (when != 0) {
            order.addProperty("scheduled_at", when);
        }
        order.add("generic_fields", new JsonObject());
        order.addProperty("app_provider", "gettaxi");
        order.addProperty("division_id", Long.parseLong(id));
        httppost.setEntity(new StringEntity(order.toString(), "UTF-8"));
        JsonObject parsedResponse = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httppost);

        if (parsedResponse.has("rc")) {
            callback.fail(RequestResult.FAILURE_TYPE_TOAST, parsedResponse.get("error").getAsString());
        } else {
            orderId.set(parsedResponse.get("id").getAsInt());
            callback.received(String.valueOf(orderId));
        }
    }

    private String getCardId(Card card) throws IOException {
        HttpGet httpget = new HttpGet(appendSignature(SERVER_URL + "/server/3_1/phone/" + phone + "/credit_cards?lc=ru"));
        appendHeadersForPostRequest(httpget);
        JsonObject parsedResponse = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httpget);

        String last4digits = card.cardNumber.substring(card.cardNumber.length() - 4);
        JsonArray cards = parsedResponse.get("cards").getAsJsonArray();
        for (JsonElement e : cards) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("card_number").getAsString().equals(last4digits)) {
                return o.get("card_id").getAsString();
            }
        }

        return null;
    }

    private String addCardIfNeedAndGetCardId(Card card) throws IOException {
        String cardId = getCardId(card);

        if (cardId == null) {
            // we need to add card...
            HttpPost httppost = new HttpPost(appendSignature(SERVER_URL + "/server/2_4/phone/" + phone + "/prepare_for_card?lc=ru"));
            appendHeadersForPostRequest(httppost);
            JsonObject prepareBody = new JsonObject();
            prepareBody.addProperty("email", String.valueOf(UserStorage.getInstance(context).getEmail()));
            httppost.setEntity(new StringEntity(prepareBody.toString()));
            JsonObject parsedResponse = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httppost);

            String zoozKey = parsedResponse.get("public_key").getAsString();
            JsonObject udids = DraveTecAPI.getZoozUdidsInThisThread(phone);

            httppost = new HttpPost(CARD_PAYMENT_GATEWAY);
            appendHeadersForPostRequest(httppost);
            httppost.addHeader("ZooZ-Token", zoozKey);
            httppost.addHeader("ZooZ-Unique-ID", "ZOOZ_APP_ID_PLACEHOLDER");
            httppost.addHeader("ZooZResponseType", "JSon");
            httppost.addHeader("ZooZ-UDID", udids.get("udid").getAsString());
            httppost.addHeader("ZooZ-AltUDID", udids.get("alt_udid").getAsString());
            httppost.addHeader("applicationVersion", "1.1");
            httppost.addHeader("productType", "Checkout API");
            JsonObject configuration = new JsonObject();
            configuration.addProperty("rememberPaymentMethod", "true");
            JsonObject details = new JsonObject();
            details.addProperty("expirationDate", card.expiresMonth + "/" + card.expiresYear);
            details.addProperty("paymentMethodType", "CreditCard");
            details.addProperty("cardNumber", card.cardNumber.replace(" ", ""));
            details.addProperty("expirationMonth", String.valueOf(card.expiresMonth));
            details.addProperty("expirationYear", String.valueOf(card.expiresYear));
            details.addProperty("cvvNumber", String.valueOf(card.cvc));
            details.addProperty("cardHolderName", String.valueOf(card.holder));
            JsonObject paymentMethod = new JsonObject();
            paymentMethod.add("configuration", configuration);
            paymentMethod.addProperty("paymentMethodType", "CreditCard");
            paymentMethod.add("paymentMethodDetails", details);
            JsonObject addPaymentBody = new JsonObject();
            addPaymentBody.addProperty("email", String.valueOf(UserStorage.getInstance(context).getEmail()));
            addPaymentBody.add("billingAddress", new JsonObject());
            addPaymentBody.add("paymentMethod", paymentMethod);
            addPaymentBody.addProperty("command", "addPaymentMethod");
            addPaymentBody.addProperty("paymentToken", zoozKey);
            httppost.setEntity(new StringEntity(addPaymentBody.toString()));
            parsedResponse = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httppost);

            if (parsedResponse.get("responseStatus").getAsInt() != 0) {
                throw new IOException("Невозможно использовать карту по умолчанию. Проверьте данные карты, а также остаток средств на ней");
            }
            JsonObject responseObject = parsedResponse.getAsJsonObject("responseObject");

            httppost = new HttpPost(appendSignature(SERVER_URL + "/server/3_1/phone/" + phone + "/save_card?lc=ru"));
            appendHeadersForPostRequest(httppost);
            String last4digits = card.cardNumber.substring(card.cardNumber.length() - 4);
            String ed = "";
            if (card.expiresMonth < 10)
                ed += "0";
            ed += (card.expiresMonth);
            ed += (card.expiresYear - 2000);
            JsonObject saveCardBody = new JsonObject();
            saveCardBody.addProperty("ed", ed);
            saveCardBody.addProperty("card_hash", String.valueOf(SecurityHelper.sha1(card.cardNumber.replace(" ", ""))));
            saveCardBody.addProperty("card_bin", responseObject.get("binNumber").getAsString());
            saveCardBody.addProperty("nm", String.valueOf(card.holder));
            saveCardBody.addProperty("id", responseObject.get("paymentMethodToken").getAsString());
            saveCardBody.addProperty("no", last4digits);
            httppost.setEntity(new StringEntity(saveCardBody.toString()));
            EntityUtils.toString(httpclient.execute(httppost).getEntity());

            cardId = getCardId(card);
        }

        return cardId;
    }

    private void createSessionIfNeed() throws IOException {
        HttpPost httppost = new HttpPost(appendSignature(SERVER_URL + "/server/3_1/phone/" + phone + "/create_session?lc=ru"));
        appendHeadersForPostRequest(httppost);
        httppost.setEntity(new StringEntity("{\"os\":\"9.0.2\",\"dt\":\"iPhone\",\"np\":\"4\",\"ts\":0,\"lc\":\"ru\",\"av\":\"6.9\",\"tn\":\"PUSH_TOKEN_PLACEHOLDER\",\"cc\":\"RU\",\"appid\":\"APP_ID_PLACEHOLDER\",\"device_generated_token\":\"DEVICE_TOKEN_PLACEHOLDER\"}"));
        ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httppost);
        sessionCreated = true;
    }

    @Override
    protected void getAllTimesInThisThread(double lat, double lon, RequestResult<Map<Service, Integer>> callback) throws IOException {
        int city_id = GeoApi.getCityByPoint(lat, lon, context).id;
        HttpGet httpget = new HttpGet(DraveTecAPI.TM_SERVER + "/mobile/time?service=1&lat=" + lat + "&lon=" + lon);
        JsonParser parser = new JsonParser();

        JsonObject parsedResponse = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httpget);

        JsonArray time = parsedResponse.get("time").getAsJsonArray();
        Map<Service, Integer> map = new HashMap<>();
        for (Service service : getAllServices()) {
            for (JsonElement entry : time) {
                JsonObject o = entry.getAsJsonObject();
                if (service.id.split(",")[city_id].equals(o.get("service").getAsString())) {
                    map.put(service, o.get("seconds").getAsInt());
                }
            }
        }
        callback.received(map);
    }

    @Override
    protected void verifyAuthCodeInThisThread(String code, final RequestResult<Void> callback) throws IOException {
        HttpPost httppost = new HttpPost(SERVER_URL + "/server/2_9/phone/" + phone + "/confirm?lc=ru");
        appendHeadersForPostRequest(httppost);
        JsonObject confirmBody = new JsonObject();
        confirmBody.addProperty("cc", String.valueOf(code));
        httppost.setEntity(new StringEntity(confirmBody.toString()));
        JsonObject parsedResponse = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httppost);

        if (parsedResponse.has("rc") && 0 == parsedResponse.get("rc").getAsInt()) {
            secretCode.set(parsedResponse.get("code").getAsString());
            callback.received(null);
        } else {
            callback.fail("Код неверен");
        }
    }

    @Override
    public String getDisplayName() {
        return "Gett";
    }

    private void appendHeadersForPostRequest(HttpUriRequest post) {
        post.addHeader("User-Agent", "Gett/android/6.5.17");
        post.addHeader("Content-Type", "application/json; charset=utf-8");
    }

    @Override
    protected void sendSmsInThisThread(final String phone, final RequestResult<Void> callback) throws IOException {
        HttpPost httppost = new HttpPost(SERVER_URL + "/server/2_9/phone/create_user?lc=ru");
        appendHeadersForPostRequest(httppost);
        JsonObject createUserBody = new JsonObject();
        createUserBody.addProperty("ph", String.valueOf(phone));
        createUserBody.addProperty("cc", "RU");
        createUserBody.addProperty("ip", 7);
        httppost.setEntity(new StringEntity(createUserBody.toString()));
        JsonObject parsedResponse = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httppost);
        if (parsedResponse.has("rc")) {
            callback.fail("Произошла ошибка: " + parsedResponse.get("error").getAsString());
        } else {
            callback.received(null);
        }
    }

    @Override
    protected void getOrderStatusInThisThread(RequestResult<Integer> callback) throws IOException {
        if (orderId.get() == 0) {
            callback.received(STATUS_IDLE);
        } else {
            HttpGet httpget = new HttpGet(appendSignature(SERVER_URL + "/server/3_1/phone/" + phone + "/orders/" + orderId + "?lc=ru"));
            JsonObject parsedResponse = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httpget);

            String status = parsedResponse.get("status").getAsString();
            Rollbar.reportMessage("Gett " + status, "critical");
            if (status.equals("Routing")) {
                callback.received(STATUS_ROUTING);
            } else if (status.equals("Confirmed")) {
                callback.received(STATUS_CONFIRMED);
            } else if (status.equals("Waiting")) {
                callback.received(STATUS_WAITING);
            } else if (status.equals("Driving")) {
                callback.received(STATUS_RIDING);
            } else if (status.equals("Completed")) {
                callback.received(STATUS_FINISHED);
            } else if (status.equals("Cancelled")) {
                callback.received(STATUS_CANCELLED);
            } else {
                callback.received(STATUS_UNKNOWN);
            }
        }
    }

    @Override
    public int getSupportedFeatures() {
        return FEATURE_PROMO | FEATURE_SMS_AUTH | FEATURE_CARDPAYMENT | FEATURE_ALL_PRICES_IN_SINGLE_REQUEST | FEATURE_ALL_TIMES_IN_SINGLE_REQUEST | FEATURE_PENDING_TRIP;
    }

    @Override
    protected void getAllPricesInThisThread(double lat, double lon, double dstLat, double dstLon,
                                            PathInfo info, RequestResult<Map<Service, Integer>> callback)
            throws IOException {
        int city_id = GeoApi.getCityByPoint(lat, lon, context).id;
        HttpGet httpget = new HttpGet(DraveTecAPI.TM_SERVER + "/mobile/price?service=1&time=" + info.seconds + "&distance="
                    + info.meters + "&cityId=" + city_id);
        JsonParser parser = new JsonParser();

        JsonObject parsedResponse = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httpget);
        JsonObject prices = parsedResponse.get("prices").getAsJsonObject();
        Map<Service, Integer> map = new HashMap<>();
        for (Service service : getAllServices()) {
            for (Map.Entry<String, JsonElement> entry : prices.entrySet()) {
                if (service.id.split(",")[city_id].equals(entry.getKey())) {
                    map.put(service, entry.getValue().getAsInt());
                }
            }
        }
        callback.received(map);
    }

    @Override
    public boolean isAuthorized() {
        return secretCode.get() != null;
    }

    @Override
    protected void dropSettings() {
        secretCode.set(null);
    }
}
