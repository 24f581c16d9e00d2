/*
 * Adapts a remote taxi-ordering HTTP service, whose JSON replies are parsed with Gson, to the
 * TaxiServiceAPI contract using GET requests. A session runs in order: sendSms stores the phone
 * and asks for a code, then verifyAuthCode stores that code and records whether the server
 * accepted it. From then on, each request repeats the same phone, code, device id and last pickup
 * coordinates. createOrder resolves both points to street ids, places the order and reads its id
 * back from the status list. Status, driver info and arrival estimate are all parsed from the
 * free-text Status field of that list, while prices come from DraveTecAPI.
 */
package com.dravetec.android.riders.api.services;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.JsonArray;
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
import com.dravetec.android.riders.api.model.maxim.AddressInfo;
import com.dravetec.android.riders.helper.ApiHelper;
import com.dravetec.android.riders.storage.UserStorage;
import com.dravetec.android.riders.util.storagevariable.BooleanStorageVariable;
import com.dravetec.android.riders.util.storagevariable.FloatStorageVariable;
import com.dravetec.android.riders.util.storagevariable.StringStorageVariable;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MaximAPI extends TaxiServiceAPI {
    /**
     * Base address that every request path in this class is appended to.
     */
    public static String SERVER_URL = "https://cabinet.taximaxim.ru";
    /**
     * Namespace shared by all five storage variables, so they persist together across restarts;
     * changing it makes the stored code, order id and login flag unreachable.
     */
    private static String STORAGE_VARIABLE_PACKAGE = "com.metataxi.maxim";

    /**
     * Kept for the Geocoder in getAddressByGeoPoint and the city lookup in
     * getAllPricesInThisThread.
     */
    private Context context;
    /**
     * One client from the superclass serves every request here.
     */
    private DefaultHttpClient httpclient;
    private JsonParser parser = new JsonParser();

    /**
     * Holds the current order id: set after a successful createOrder, cleared by a successful
     * cancel and by sendSms; null means no known order.
     */
    private StringStorageVariable orderId;
    /**
     * Pickup latitude and longitude, overwritten by createOrder and sent with every later request;
     * they start at 0 until the first order.
     */
    private FloatStorageVariable lat;
    private FloatStorageVariable lon;
    private StringStorageVariable smsCode;
    private BooleanStorageVariable authorized;
    private String phone;

    /**
     * Device id from TelephonyManager, sent as the udid parameter on every request.
     */
    private String imei;

    /**
     * Keyed by service type. Each type has exactly one tariff, whose id is sent as tariffClass when
     * ordering.
     */
    private SparseArray<List<Service>> services = new SparseArray<List<Service>>() {
        {
            List<Service> standart = new ArrayList<>();
            standart.add(new Service("Стандарт", "4"));
            put(SERVICE_TYPE_DEFAULT, standart);

            List<Service> comfort = new ArrayList<>();
            comfort.add(new Service("Комфорт", "1"));
            put(SERVICE_TYPE_COMFORT, comfort);

            List<Service> business = new ArrayList<>();
            business.add(new Service("Бизнес", "2"));
            put(SERVICE_TYPE_BUSINESS, business);

            List<Service> group = new ArrayList<>();
            group.add(new Service("Минивэн", "3"));
            put(SERVICE_TYPE_GROUP, group);
        }
    };

    @Override
    public List<Service> getServices(int serviceType) {
        // Returns null for any service type other than 1 to 4, because SparseArray.get has no
        // default here.
        return services.get(serviceType);
    }

    /**
     * Returns "" unless left occurs and right occurs after the first left. Example: ("a [b] c",
     * "[", "]") gives "b".
     */
    private String getStringBetween(String text, String left, String right) {
        String result = "";
        // Example of the Math.max guard: ("x ] y [z", "[", "]") passes the contains check, leaves
        // "z" after "[", finds no "]" there (indexOf is -1) and so cuts to "".
        if (text.contains(left) && text.contains(right)) {
            result = text.substring(text.indexOf(left) + left.length());
            result = result.substring(0, Math.max(0, result.indexOf(right)));
        }
        return result;
    }

    @Override
    protected void getDriverInfoInThisThread(RequestResult<DriverInfo> handler) throws IOException {
        // Reads the Status text of the first order in the status list and slices driver fields out
        // of it.
        String status = getOrder().get("Status").getAsString();

        DriverInfo info = new DriverInfo();

        // Each field is the text after the first occurrence of its marker up to the next
        // delimiter; a missing marker gives "". The name stops at the first space, so it holds at
        // most one word.
        info.carColor = getStringBetween(status, "цвет ", ",");
        // The status text is not searched for a phone number, so phone is always null here.
        info.phone = null;
        info.carNumber = getStringBetween(status, "номер ", ".");
        info.carModel = getStringBetween(status, "на ", ",");
        info.name = getStringBetween(status, "подъедет ", " ");

        handler.received(info);
    }

    @Override
    public void sendCallRequestInThisThread(RequestResult<Void> handler) throws IOException {
        // Same authentication parameters as the other calls, plus the stored order id; the
        // server-side call is the only effect.
        HttpGet httpGet = new HttpGet(SERVER_URL + "/Services/Public.svc/CallToDriver?phone=" + phone +
                "&code=" + smsCode +
                "&city=6" +
                "&locale=ru" +
                "&platform=CLAPP_ANDROID" +
                "&version=2.4" +
                "&udid=" + imei +
                "&latitude=" + lat +
                "&longitude=" + lon +
                "&radius=159.97" +
                "&orderId=" + orderId +
                "&r=26261");

        JsonObject parsedResponse = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httpGet);

        // The Success flag decides the outcome; on false, the server's Message text goes to fail.
        if (parsedResponse.get("Success").getAsBoolean()) {
            handler.received(null);
        } else {
            handler.fail(parsedResponse.get("Message").getAsString());
        }
    }

    @Override
    protected void getDriverLocationInThisThread(RequestResult<DriverLocationInfo> handler) throws IOException {
        String status = getOrder().get("Status").getAsString();
        DriverLocationInfo driverLocationInfo = new DriverLocationInfo();

        // Takes the text between "Через" and " мин" as minutes and converts it to seconds, e.g.
        // "Через 5 мин" gives "5" and then 300. If the text between is not a number,
        // Integer.valueOf throws NumberFormatException; without "Через", estimate keeps its
        // default.
        if (status.contains("Через")) {
            driverLocationInfo.estimate = Integer.valueOf(getStringBetween(status, "Через", " мин").trim()) * 60;
        }

        handler.received(driverLocationInfo);
    }

    @Override
    protected void cancelOrderInThisThread(RequestResult<Void> handler) throws IOException {
        // With no stored order there is nothing to cancel, so success is reported without a
        // request.
        if (orderId.get() == null) {
            handler.received(null);
        }
        else {
            HttpGet httpGet = new HttpGet(SERVER_URL + "/Services/Public.svc/OrderCancelEx?phone=" + phone +
                    "&code=" + smsCode +
                    "&city=6" +
                    "&locale=ru" +
                    "&platform=CLAPP_ANDROID" +
                    "&version=2.4" +
                    "&udid=" + imei +
                    "&latitude=" + lat +
                    "&longitude=" + lon +
                    "&radius=30.0" +
                    "&id=" + orderId +
                    "&r=22162");

            // The stored order id is cleared only after the server accepts the cancel, so a refusal
            // or an IOException leaves it in place.
            JsonObject parsedResponse = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httpGet);
            if (!parsedResponse.get("Success").getAsBoolean()) {
                handler.fail(parsedResponse.get("Message").getAsString());
                return;
            }

            orderId.set(null);

            handler.received(null);
        }
    }

    @Override
    protected void createOrderInThisThread(double fromLat, double fromLon, String fromAddress, double toLat, double toLon, String toAddress, boolean hasCard, boolean hasChild, String promo, long orderTime, Service service, RequestResult<String> handler) throws IOException {
        // The pickup point is stored before the address lookups, so those lookups and the order
        // request all send these coordinates, narrowed to float.
        lat.set((float) fromLat);
        lon.set((float) fromLon);
        AddressInfo fromAddr = getAddressByGeoPoint(fromLat, fromLon);
        // A null destination address reuses the pickup address, so toLat and toLon are then
        // ignored.
        AddressInfo toAddr = toAddress == null ? fromAddr : getAddressByGeoPoint(toLat, toLon);
        // Streets are sent as numeric ids from the address lookup, and house numbers are
        // URL-encoded as UTF-8.
        HttpGet httpGet = new HttpGet(SERVER_URL + "/Services/Public.svc/Order?phone=" + phone +
                "&code=" + smsCode +
                "&city=6" +
                "&locale=ru" +
                "&platform=CLAPP_ANDROID" +
                "&version=2.4" +
                "&udid=" + imei +
                "&latitude=" + lat +
                "&longitude=" + lon +
                "&radius=30.0&date=&tariffClass=" + service.id + "&startQuick=&startStreet=" + fromAddr.id +
                "&startHouse=" + URLEncoder.encode(fromAddr.house, "UTF-8") +
                "&startRem=%D1%86%D0%B5%D0%BD%D1%82%D1%80%D0%B0%D0%BB%D1%8C%D0%BD%D1%8B%D0%B9%20%D0%B2%D1%85%D0%BE%D0%B4" +
                "&endQuick=&endStreet=" + toAddr.id +
                "&endHouse=" + URLEncoder.encode(toAddr.house, "UTF-8") +
                "&rem=&additionalPoints=&account=&tag=76989860&r=29221");

        JsonObject parsedResponse = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httpGet);
        if (!parsedResponse.get("Success").getAsBoolean()) {
            handler.fail(parsedResponse.get("Message").getAsString());
            return;
        }
        // The id is not taken from the Order response; it is read as an int from the first entry
        // of a fresh Status call and stored as a string.
        orderId.set(String.valueOf(getOrder().get("ID").getAsInt()));
        handler.received(orderId.get());
    }

    @Override
    protected void verifyAuthCodeInThisThread(String code, RequestResult<Void> handler) throws IOException {
        // The code is persisted before the request, so it stays stored even when the server
        // rejects it.
        smsCode.set(code);

        HttpGet httpGet = new HttpGet(SERVER_URL + "/Services/Public.svc/Hello?phone=" + phone +
                "&code=" + smsCode +
                "&city=6" +
                "&locale=ru" +
                "&platform=CLAPP_ANDROID" +
                "&version=2.4" +
                "&udid=" + imei +
                "&latitude=" + lat +
                "&longitude=" + lon +
                "&radius=30.0&r=24620");

        // Executed directly rather than through ApiHelper so that the whole raw body can be handed
        // to fail.
        HttpResponse response = httpclient.execute(httpGet);
        String result = EntityUtils.toString(response.getEntity());
        JsonObject parsedResponse = parser.parse(result).getAsJsonObject();

        // Overwritten on every verification, so a rejected code clears an earlier successful
        // login.
        authorized.set(parsedResponse.get("Success").getAsBoolean());

        if (!authorized.get()) {
            handler.fail(result);
        } else {
            handler.received(null);
        }
    }

    @Override
    protected void sendSmsInThisThread(String phone, RequestResult<Void> handler) throws IOException {
        // The phone is kept for the later calls. Unlike the other calls, this one sends city=0 and
        // an empty code.
        this.phone = phone;
        HttpGet httpGet = new HttpGet(SERVER_URL + "/Services/Public.svc/SendCode?phone=" + this.phone +
                "&code=&city=0&locale=ru&platform=CLAPP_ANDROID&version=2.4&udid="
                + imei + "&latitude=" + lat + "&longitude=" + lon + "&radius=30.0&r=25688");

        // The reply is parsed, but its Success flag is not read; the handler gets received unless
        // the request or parsing throws.
        ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httpGet);

        // Starting a new login forgets any stored order id.
        orderId.set(null);
        handler.received(null);
    }

    private AddressInfo getAddressByGeoPoint(double lat, double lon) throws IOException {
        // Only the first Geocoder result is used. Its thoroughfare becomes the query the service
        // resolves to a street id; an empty result list makes get(0) throw
        // IndexOutOfBoundsException.
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
        String street = addresses.get(0).getThoroughfare();
        HttpGet httpGet = new HttpGet(SERVER_URL + "/Services/Public.svc/AddressesEx?" +
                "phone=" + phone +
                "&code=" + smsCode +
                "&city=6" +
                "&locale=ru" +
                "&platform=CLAPP_ANDROID" +
                "&version=2.4" +
                "&udid=" + imei +
                "&latitude=" + lat +
                "&longitude=" + lon +
                "&radius=30.0" +
                "&point=0" +
                "&query=" + URLEncoder.encode(street, "UTF-8") +
                "&points=&r=22478");

        // The first match in the returned array supplies the street id.
        JsonObject addressObject = ApiHelper.executeAndParseAsJsonArray(httpclient, parser, httpGet).get(0).getAsJsonObject();
        AddressInfo addressInfo = new AddressInfo();
        addressInfo.id = addressObject.get("ID").getAsInt();
        addressInfo.street = addresses.get(0).getThoroughfare();
        // A missing house number becomes "", so the URLEncoder calls in createOrder never receive
        // null.
        addressInfo.house = addresses.get(0).getSubThoroughfare() == null ? "" : addresses.get(0).getSubThoroughfare();

        return addressInfo;
    }

    private JsonObject getOrder() throws IOException {
        HttpGet httpGet = new HttpGet(SERVER_URL + "/Services/Public.svc/Status?phone=" + phone +
                "&code=" + smsCode +
                "&city=6" +
                "&locale=ru" +
                "&platform=CLAPP_ANDROID" +
                "&version=2.4" +
                "&udid=" + imei +
                "&latitude=" + lat +
                "&longitude=" + lon +
                "&radius=30.0&r=28276");

        JsonArray orders = ApiHelper.executeAndParseAsJsonArray(httpclient, parser, httpGet);
        // An empty list yields null; getOrderStatusInThisThread reports that as a finished order.
        return orders.size() == 0 ? null : orders.get(0).getAsJsonObject();
    }

    public MaximAPI(Context context) {
        super(context);
        this.context = context;
        // The client must exist before any request method runs, because every call goes through
        // it.
        httpclient = getHttpClient();

        // The phone starts from user storage and is replaced by the number given to sendSms.
        phone = UserStorage.getInstance(context).getPhone();
        orderId = new StringStorageVariable(context, STORAGE_VARIABLE_PACKAGE, "orderId", null);
        lat = new FloatStorageVariable(context, STORAGE_VARIABLE_PACKAGE, "lat", 0f);
        lon = new FloatStorageVariable(context, STORAGE_VARIABLE_PACKAGE, "lon", 0f);
        smsCode = new StringStorageVariable(context, STORAGE_VARIABLE_PACKAGE, "smsCode", null);
        authorized = new BooleanStorageVariable(context, STORAGE_VARIABLE_PACKAGE, "authorized", false);

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId requires the READ_PHONE_STATE permission on Android.
        imei = telephonyManager.getDeviceId();
    }

    @Override
    protected void getOrderStatusInThisThread(RequestResult<Integer> handler) throws IOException {
        if (orderId != null) {
            JsonObject order = getOrder();

            if (order == null) {
                handler.received(STATUS_FINISHED);
            } else {
                String status = order.get("Status").getAsString();
                // Each poll sends the raw status text to the error reporter at critical level and
                // to the log.
                Rollbar.reportMessage("Maxim " + status, "critical");
                Log.e("LOG", status);
                // Status codes are derived from the text of the server's status message
                if (status.contains("не назначен")) {
                    handler.received(STATUS_ROUTING);
                } else if (status.contains("Через")) {
                    handler.received(STATUS_CONFIRMED);
                } else if (status.contains("Выходите")) {
                    handler.received(STATUS_WAITING);
                } else if (status.contains("Приятной поездки!")) {
                    handler.received(STATUS_RIDING);
                } else {
                    handler.received(STATUS_UNKNOWN);
                }
            }
        }
    }

    @Override
    public int getSupportedFeatures() {
        // Bit flags combined with OR; callers test them with masks.
        return FEATURE_SMS_AUTH | FEATURE_CALL_REQUEST | FEATURE_ALL_PRICES_IN_SINGLE_REQUEST;
    }

    @Override
    protected void getAllPricesInThisThread(double latFrom, double lonFrom, double dstLat, double dstLon, PathInfo pathInfo, RequestResult<Map<Service, Integer>> handler) throws IOException {
        // Prices for every service are computed by DraveTecAPI from the route's time and distance
        // and from the city found at the pickup point, so dstLat and dstLon are not used here.
        handler.received(DraveTecAPI.getPricesInThisThread(getAllServices(), MAXIM_API, pathInfo.seconds, pathInfo.meters, GeoApi.getCityByPoint(latFrom, lonFrom, context).id));
    }

    @Override
    protected void checkForActiveOrderInThisThread(final RequestResult<Boolean> handler) throws IOException {
        getOrderStatusInThisThread(new RequestResult<Integer>() {
            @Override
            public void received(Integer status) {
                // An order counts as active only while it is confirmed or still routing; waiting,
                // riding, finished and unknown all give false.
                if (status != STATUS_CONFIRMED && status != STATUS_ROUTING) {
                    handler.received(false);
                } else {
                    handler.received(true);
                }
            }

            @Override
            public void fail(Integer code, String errorMessage) {
                // The status code is dropped, and only the message is forwarded.
                handler.fail(errorMessage);
            }
        });
    }

    @Override
    public boolean isAuthorized() {
        return authorized.get();
    }

    @Override
    protected void dropSettings() {
        // Only the login flag is reset; the stored code, coordinates and order id remain.
        authorized.set(false);
    }

    @Override
    public String getDisplayName() {
        return "Максим";
    }
}
