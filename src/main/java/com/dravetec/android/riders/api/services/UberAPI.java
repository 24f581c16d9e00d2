/*
 * Adapts the Uber ride API to the TaxiServiceAPI contract. A server-token client serves price and
 * arrival estimates, and a separate OAuth client places, tracks and cancels the user's ride. The
 * OAuth client data, the tokens, the active request id and a saved location live in a private
 * SharedPreferences store: the constructor reads them once, and the methods write them back when
 * they change. The OAuth client exists only after client data has been fetched, so
 * showAuthorizationActivity and then verifyAuthCodeInThisThread must run before any ride call. The
 * InThisThread methods make blocking calls and report only through their RequestResult.
 */
package com.dravetec.android.riders.api.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.dravetec.android.riders.api.Service;
import com.dravetec.android.riders.api.DraveTecAPI;
import com.dravetec.android.riders.api.TaxiServiceAPI;
import com.dravetec.android.riders.api.activities.UberOAuthActivity;
import com.dravetec.android.riders.api.handlers.RequestResult;
import com.dravetec.android.riders.api.handlers.RequestResultUiThreadWrapper;
import com.dravetec.android.riders.api.model.DriverInfo;
import com.dravetec.android.riders.api.model.DriverLocationInfo;
import com.dravetec.android.riders.api.model.PathInfo;
import com.victorsima.uber.UberClient;
import com.victorsima.uber.Utils;
import com.victorsima.uber.model.Price;
import com.victorsima.uber.model.Prices;
import com.victorsima.uber.model.Product;
import com.victorsima.uber.model.Products;
import com.victorsima.uber.model.Time;
import com.victorsima.uber.model.Times;
import com.victorsima.uber.model.request.Request;
import com.victorsima.uber.model.request.RequestBody;
import com.victorsima.uber.model.request.SurgeConfirmationError;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

public class UberAPI extends TaxiServiceAPI {

    /**
     * Maps each service category to the products offered in it. The second Service argument is
     * what createOrder, getArrive and getPrice compare against product display names from the API.
     * Filled in an instance initializer, so both entries exist before the first lookup.
     */
    private SparseArray<List<Service>> services = new SparseArray<List<Service>>(){{
        List<Service> comfort = new ArrayList<Service>();
        comfort.add(new Service("UberX", "uberX"));
        put(SERVICE_TYPE_COMFORT, comfort);

        List<Service> business = new ArrayList<Service>();
        business.add(new Service("UberBLACK", "UberBLACK"));
        put(SERVICE_TYPE_BUSINESS, business);
    }};

    private Context context;
    private UberClient serverClient;
    private UberClient client; //Ubers client (oAuth based)
    private static String SERVER_TOKEN = "YOUR_UBER_SERVER_TOKEN";
    private SharedPreferences prefs;
    private String accessToken;
    private String refreshToken;
    private String oauthId;
    private String oauthRedirect;
    /**
     * Id of the ride currently being tracked. It is persisted so the order survives a process
     * restart, and it is cleared when the order status reports a cancellation.
     */
    private String requestId;
    private double lon;
    private double lat;

    public UberAPI(Context context) {
        super(context);
        this.context = context;
        this.serverClient = new UberClient(SERVER_TOKEN, RestAdapter.LogLevel.BASIC);

        prefs = context.getSharedPreferences("com.metataxi.uber", Context.MODE_PRIVATE);

        requestId = prefs.getString("requestId", null);
        accessToken = prefs.getString("accessToken", null);
        refreshToken = prefs.getString("refreshToken", null);
        oauthId = prefs.getString("oauthId", null);
        oauthRedirect = prefs.getString("oauthRedirect", null);

        // Without a stored client id, client stays null until showAuthorizationActivity fetches
        // one. Stored tokens are applied only when an access token was saved.
        if (oauthId != null) {
            client = new UberClient(oauthId, null, "localhost", RestAdapter.LogLevel.BASIC);
            if (accessToken != null){
                client.setAccessToken(accessToken);
                client.setRefreshToken(refreshToken);
            }
        }

        // Stored as floats, so restored values have float precision, and a missing key yields 0.
        lat = prefs.getFloat("lat", 0);
        lon = prefs.getFloat("lon", 0);
    }


    @Override
    public List<Service> getServices(int serviceType) {
        // Returns null for a category that has no entry.
        return services.get(serviceType);
    }

    @Override
    public String getDisplayName(){
        return "UBER";
    }


    @Override
    protected void getDriverInfoInThisThread(RequestResult<DriverInfo> result) {
        // One details call supplies both the driver and the vehicle fields for the stored
        // requestId.
        Request request = client.getApiService().getRequestDetails(requestId);
        DriverInfo info = new DriverInfo();
        info.name = request.getDriver().getName();
        info.phone = request.getDriver().getPhoneNumber();
        info.rating = request.getDriver().getRating();
        info.photoUrl = request.getDriver().getPictureUrl();
        info.carModel = request.getVehicle().getModel();
        info.carNumber = request.getVehicle().getLicensePlate();
        info.carColor = "";
        result.received(info);
    }

    @Override
    protected void getDriverLocationInThisThread(RequestResult<DriverLocationInfo> result) {
        Request request = client.getApiService().getRequestDetails(requestId);
        DriverLocationInfo driverLocationInfo = new DriverLocationInfo();
        // Coordinates are read by field name through reflection. A failed read yields 0 for that
        // coordinate rather than an exception.
        driverLocationInfo.lon = readFloatField(request.getLocation(), "longitude");
        driverLocationInfo.lat = readFloatField(request.getLocation(), "latitude");
        result.received(driverLocationInfo);
    }

    /**
     * Looks up a field declared on the object's own runtime class only, makes it accessible and
     * unboxes it as a Float. Any Throwable, such as a missing field, a non-Float value or a null
     * object, is logged and 0 is returned.
     */
    private float readFloatField(Object o, String fieldname){
        float result = 0;
        try {
            Field f = o.getClass().getDeclaredField(fieldname);
            f.setAccessible(true);
            result = (Float)f.get(o);
        } catch (Throwable th){
            Log.e("", th.getMessage(), th);
        }
        return result;
    }

    @Override
    protected void cancelOrderInThisThread(RequestResult<Void> result) {
        // A delete is sent only when an order id is known, and success is reported either way.
        // requestId is not cleared here; getOrderStatus clears it once the API reports the
        // cancellation.
        if (requestId != null){
            client.getApiService().deleteRequest(requestId);
        }
        result.received(null);
    }

    @Override
    protected void createOrderInThisThread(double srcLat, double srcLon,
                                           String srcAddress, double dstLat, double dstLon, String dstAddress,
                                           boolean payByCard, boolean child, String promoCode,
                                           long due, Service service,
                                           RequestResult<String> result) throws IOException {
        // Looks up the products available at the pickup point. An empty list fails with a user
        // message, and no request is posted.
        Products products = this.client.getApiService().getProducts(srcLat, srcLon);
        if (products.getProducts().size() == 0){
            result.fail("Машин компании Uber поблизости нет");
            return;
        }

        Request request = null;
        String serviceId = null;
        // Matches products by display name against service.id. If several match, the last one
        // wins; if none match, serviceId stays null and is still sent.
        for (Product p: products.getProducts()){
            if (p.getDisplayName().equals(service.id)){
                serviceId = p.getProductId();
            }
        }

        // With no destination address, fixed coordinates replace whatever destination was passed
        // in.
        if (dstAddress == null){
            dstLat = 55.71198272705078;
            dstLon = 37.633663177490234;
        }

        // The first attempt carries no surge confirmation id. Any RetrofitError is treated as a
        // possible surge response: it is parsed and the request is reposted with the confirmation
        // id it carries. If parsing or the retry throws, a failure is reported and nothing is
        // saved.
        try {
            request = client.getApiService().postRequest(new RequestBody(serviceId, srcLat, srcLon, dstLat, dstLon, null));
        } catch (RetrofitError e) {
            //Surge confirmation
            try {
                SurgeConfirmationError error = Utils.parseSurgeConfirmationError(client.getGson(), e);
                request = client.getApiService().postRequest(new RequestBody(serviceId, srcLat, srcLon, dstLat, dstLon, error.getMeta().getSurgeConfirmation().getSurgeConfirmationId()));
            } catch (Throwable th2){
                Log.e("", th2.getMessage(), th2);
                result.fail(". Проверьте наличие средств на карте");
                return;
            }
        }

        // Kept in memory and in preferences, so later status, location and cancel calls target
        // this ride.
        this.requestId = request.getRequestId();
        prefs.edit().putString("requestId", requestId).apply();
        result.received(request.getRequestId());
    }

    @Override
    protected void verifyAuthCodeInThisThread(String code, RequestResult<Void> result) {
        try {
            // Exchanges the authorization code for tokens. Missing keys, or any error while
            // fetching, are caught and their message is passed to fail. isAuthorized becomes true
            // only once both tokens are set.
            JsonObject tokens = DraveTecAPI.getUberTokensInThisThread(code);
            accessToken = tokens.get("access_token").getAsString();
            refreshToken = tokens.get("refresh_token").getAsString();
            client.setAccessToken(accessToken);
            client.setRefreshToken(refreshToken);
            prefs.edit().putString("accessToken", accessToken).apply();
            prefs.edit().putString("refreshToken", refreshToken).apply();
            result.received(null);
        } catch (Throwable th){
            result.fail(th.getMessage());
        }
    }

    @Override
    protected void sendSmsInThisThread(String phoneNumber, RequestResult<Void> caller) {
        // There is no SMS step for this service, so success is reported immediately.
        caller.received(null);
    }

    private void startAuthActivity(Activity parent){
        // Builds the authorize URL from the OAuth client's URI and the stored client id,
        // requesting the "request" scope. The result comes back to the parent activity under
        // AUTHORIZATION_ACTIVITY_REQUEST_CODE.
        String url = Utils.generateAuthorizeUrl(client.getOAuthUri(), oauthId, new String[]{"request"});
        Intent i = new Intent(parent, UberOAuthActivity.class);
        i.putExtra("url", url);
        i.putExtra("redirectUrl", this.oauthRedirect);
        parent.startActivityForResult(i, AUTHORIZATION_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void showAuthorizationActivity(final Activity parent) {
        // With client data already known, the OAuth screen opens at once. Otherwise the data is
        // fetched behind a progress dialog, and both callbacks run on the UI thread. On success
        // the ids are persisted and the OAuth client is built before startAuthActivity, which
        // needs it.
        if (oauthId != null){
            startAuthActivity(parent);
        } else {
            final ProgressDialog progressDialog = ProgressDialog.show(parent, "Загрузка", "Подождите");
            DraveTecAPI.getUberClientData(new RequestResultUiThreadWrapper<JsonObject>(parent) {
                @Override
                public void receiveInUiThread(JsonObject result) {
                    progressDialog.dismiss();
                    oauthId = result.get("client_id").getAsString();
                    oauthRedirect = result.get("redirect_uri").getAsString();
                    prefs.edit().putString("oauthId", oauthId).putString("oauthRedirect", oauthRedirect).apply();
                    client = new UberClient(oauthId, null, "localhost", RestAdapter.LogLevel.BASIC);
                    startAuthActivity(parent);
                }

                @Override
                public void failInUiThread(Integer code, String msg) {
                    progressDialog.dismiss();
                    Toast.makeText(parent, msg, Toast.LENGTH_LONG).show();
                }
            });

        }
    }

    @Override
    protected void checkForActiveOrderInThisThread(RequestResult<Boolean> result) throws IOException {

    }

    @Override
    protected void getArriveInThisThread(double lat, double lon, Service service, RequestResult<Integer> result) {
        // Uses the server client, so the user needs no authorization. An empty list gives -1. A
        // product whose display name matches service.id gives its estimate; otherwise the first
        // entry's estimate is used.
        Times times = this.serverClient.getApiService().getTimeEstimates(lat, lon, null, null);
        if (times.getTimes().size() == 0){
            result.received(-1);
            return;
        }
        for (Time t: times.getTimes()){
            if (t.getDisplayName().equals(service.id)){
                result.received(t.getEstimate());
                return;
            }
        }
        result.received(times.getTimes().get(0).getEstimate());
    }

    @Override
    protected void getPriceInThisThread(double lat, double lon, double dstLat, double dstLon, PathInfo pathInfo, Service service, RequestResult<Integer> result) throws IOException {
        // A matching product gives the midpoint of its low and high estimates. The sum is divided
        // as an int, so low 10 and high 15 give 12. An empty list or no match gives -1, unlike the
        // arrival estimate, which falls back to the first entry.
        Prices prices = this.serverClient.getApiService().getPriceEstimates(lat, lon, dstLat, dstLon);
        if (prices.getPrices().size() == 0){
            result.received(-1);
            return;
        }
        for (Price price: prices.getPrices()){
            if (price.getDisplayName().equals(service.id)){
                result.received((price.getLowEstimate() + price.getHighEstimate()) / 2);
                return;
            }
        }
        result.received(-1);
    }

    @Override
    public int getSupportedFeatures() {
        // The feature flags are combined with bitwise OR, so callers test each one with a mask.
        return FEATURE_OAUTH | FEATURE_CARDPAYMENT | FEATURE_AIRPORT_SUPPORTED;
    }

    @Override
    protected void getOrderStatusInThisThread(RequestResult<Integer> result) {
        // Translates the API's status into the shared status constants. Any status not listed maps
        // to STATUS_UNKNOWN.
        Request request = client.getApiService().getRequestDetails(requestId);
        if (request.getStatus().equals(RequestBody.Status.PROCESSING)){
            result.received(STATUS_ROUTING);
        } else if (request.getStatus().equals(RequestBody.Status.ACCEPTED)){
            result.received(STATUS_CONFIRMED);
        } else if (request.getStatus().equals(RequestBody.Status.ARRIVING)){
            result.received(STATUS_WAITING);
        } else if (request.getStatus().equals(RequestBody.Status.COMPLETED)){
            result.received(STATUS_FINISHED);
        } else if (request.getStatus().equals(RequestBody.Status.DRIVER_CANCELLED)
                || request.getStatus().equals(RequestBody.Status.NO_DRIVERS_AVAILABLE)
                || request.getStatus().equals(RequestBody.Status.RIDER_CANCELED)){
            // Driver, rider and no-driver cancellations clear and persist requestId, so
            // cancelOrder then sends no delete. A completed ride keeps its id.
            this.requestId = null;
            prefs.edit().putString("requestId", requestId).apply();
            result.received(STATUS_CANCELLED);
        } else if (request.getStatus().equals(RequestBody.Status.IN_PROGRESS)){
            result.received(STATUS_RIDING);
        } else {
            result.received(STATUS_UNKNOWN);
        }
    }

    @Override
    public boolean isAuthorized() {
        // Both tokens must be present.
        return accessToken != null && refreshToken != null;
    }
}
