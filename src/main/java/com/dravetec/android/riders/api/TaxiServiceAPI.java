/*
 * Base client for taxi services. A static factory keeps one cached instance per service id. Each
 * public request method wraps a protected *InThisThread hook in an ApiCallable and hands it to
 * post, which runs it on a shared pool of five threads and turns any Throwable into a log entry, a
 * Rollbar report and handler.fail. Subclasses report a bit mask of features. For arrival times and
 * prices, that mask decides between one batched request shared by all services at the same
 * coordinates and one request per service. The instance cache, the executor and the HTTP client
 * are static, so every instance shares them.
 */
package com.dravetec.android.riders.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

import com.rollbar.android.Rollbar;
import com.dravetec.android.riders.api.activities.SmsAuthActivity;
import com.dravetec.android.riders.api.handlers.HandlersResultManager;
import com.dravetec.android.riders.api.handlers.RequestResult;
import com.dravetec.android.riders.api.model.DriverInfo;
import com.dravetec.android.riders.api.model.DriverLocationInfo;
import com.dravetec.android.riders.api.model.PathInfo;
import com.dravetec.android.riders.api.services.DeepLinkLyftAPI;
import com.dravetec.android.riders.api.services.DeepLinkUberAPI;
import com.dravetec.android.riders.api.services.ExchangerAPI;
import com.dravetec.android.riders.api.services.GettAPI;
import com.dravetec.android.riders.api.services.MaximAPI;
import com.dravetec.android.riders.api.services.NowAPI;
import com.dravetec.android.riders.api.services.UberAPI;
import com.dravetec.android.riders.api.services.YandexAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public abstract class TaxiServiceAPI {

    /**
     * Unlike Runnable, call may throw IOException; post catches whatever it throws.
     */
    private abstract class ApiCallable {
        public abstract void call() throws IOException;
    }

    /**
     * Passed to startActivityForResult by showAuthorizationActivity, so callers can recognise the
     * SMS auth result in onActivityResult.
     */
    public static final int AUTHORIZATION_ACTIVITY_REQUEST_CODE = 777;
    // feature flags, combined as a bit mask in getSupportedFeatures()
    public static final int FEATURE_PROMO = 1 << 0;
    public static final int FEATURE_RAITING = 1 << 1;
    public static final int FEATURE_SMS_AUTH = 1 << 2;
    public static final int FEATURE_OAUTH = 1 << 3;
    public static final int FEATURE_CALL_REQUEST = 1 << 4;
    public static final int FEATURE_BABYSEAT = 1 << 5;
    public static final int FEATURE_CARDPAYMENT = 1 << 6;
    /**
     * When set, getPrice sends one getAllPricesInThisThread request per route and registers each
     * service's handler with priceManager, instead of one request per service.
     */
    public static final int FEATURE_ALL_PRICES_IN_SINGLE_REQUEST = 1 << 7;
    /**
     * When set, getArriveTime makes the same batching choice through timesManager and
     * getAllTimesInThisThread.
     */
    public static final int FEATURE_ALL_TIMES_IN_SINGLE_REQUEST = 1 << 8;
    public static final int FEATURE_PENDING_TRIP = 1 << 9;
    public static final int FEATURE_AIRPORT_SUPPORTED = 1 << 10;
    public static final int FEATURE_DEEPLINK = 1 << 11;
    /**
     * Service ids.
     */
    public static final int GETT_API = 1;
    /**
     * Ids are the keys of the services cache and the cases newInstance switches on. getAllAPITypes
     * lists every id here except EXCHANGER_API.
     */
    public static final int YANDEX_API = 2;
    public static final int UBER_API = 3;
    public static final int NOW_API = 4;
    public static final int MAXIM_API = 5;
    public static final int EXCHANGER_API = 6;
    public static final int DEEPLINK_UBER_API = 7;
    public static final int DEEPLINK_LYFT_API = 8;

    /**
     * Status ids.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_ROUTING = 1;
    public static final int STATUS_CONFIRMED = 2;
    public static final int STATUS_UNKNOWN = 3;
    public static final int STATUS_WAITING = 4;
    public static final int STATUS_RIDING = 5;
    public static final int STATUS_FINISHED = 6;
    public static final int STATUS_CANCELLED = 7;

    /**
     * The numeric order DEFAULT < COMFORT < BUSINESS < GROUP is what getMinimalServiceLevel sorts
     * by.
     */
    public static final int SERVICE_TYPE_DEFAULT = 1;
    public static final int SERVICE_TYPE_COMFORT = 2;
    public static final int SERVICE_TYPE_BUSINESS = 3;
    public static final int SERVICE_TYPE_GROUP = 4;
    /**
     * Static, yet reassigned by every constructor, so creating any instance replaces the client
     * that getHttpClient returns to all instances.
     */
    private static DefaultHttpClient httpClient;

    /**
     * Maps a service id to its instance; reads and writes are not synchronized.
     */
    private static SparseArray<TaxiServiceAPI> services = new SparseArray<TaxiServiceAPI>();

    /**
     * Factory method to create instances of api for specific service.
     *
     * @param api - id of service.
     * @return null if unsupported
     */
    public static TaxiServiceAPI getInstance(int api, Context context) {

        // On a miss the instance is built and cached. An unknown id yields null, which is stored
        // too, so the next lookup for that id calls newInstance again.
        TaxiServiceAPI result = services.get(api);
        if (result == null) {
            result = newInstance(api, context);
            services.put(api, result);
        }

        return result;
    }

    /**
     * Drops the settings of every service and clears the cached instances.
     */
    public static void dropAllServiceSettings(Context context) {
        // getInstance builds any service not yet cached just so its settings can be dropped.
        // Clearing afterwards means the next getInstance call creates a fresh instance. Every id
        // in getAllAPITypes has a case in newInstance, so the call never returns null here.
        for (int api : getAllAPITypes()) {
            getInstance(api, context).dropSettings();
        }
        services.clear();
    }

    private static TaxiServiceAPI newInstance(int api, Context context) {
        // An id matching no case leaves this null, which getInstance returns as "unsupported".
        TaxiServiceAPI result = null;
        switch (api) {
            case TaxiServiceAPI.GETT_API:
                result = new GettAPI(context);
                break;
            case TaxiServiceAPI.YANDEX_API:
                result = new YandexAPI(context);
                break;
            case TaxiServiceAPI.UBER_API:
                result = new UberAPI(context);
                break;
            case TaxiServiceAPI.NOW_API:
                result = new NowAPI(context);
                break;
            case TaxiServiceAPI.MAXIM_API:
                result = new MaximAPI(context);
                break;
            case TaxiServiceAPI.EXCHANGER_API:
                result = new ExchangerAPI(context);
                break;
            case TaxiServiceAPI.DEEPLINK_UBER_API:
                result = new DeepLinkUberAPI(context);
                break;
            case TaxiServiceAPI.DEEPLINK_LYFT_API:
                result = new DeepLinkLyftAPI(context);
                break;
        }

        return result;
    }

    /**
     * With core size 5, at most five requests run at once and later ones wait in the queue;
     * execute submits with zero delay.
     */
    private static ThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(5);

    protected TaxiServiceAPI(Context context) {
        // The temporary client only supplies default params and its scheme registry. These are
        // used to build a client on a ThreadSafeClientConnManager, which can be shared across the
        // executor's threads.
        DefaultHttpClient tmpClient = new DefaultHttpClient();
        ClientConnectionManager mgr = tmpClient.getConnectionManager();
        HttpParams params = tmpClient.getParams();
        httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
    }

    protected DefaultHttpClient getHttpClient() {
        return httpClient;
    }

    public static List<Integer> getAllAPITypes() {
        // A new list on each call, in this order, so callers may change it freely.
        ArrayList<Integer> result = new ArrayList<Integer>();
        result.add(GETT_API);
        result.add(YANDEX_API);
        result.add(UBER_API);
        result.add(MAXIM_API);
        result.add(NOW_API);
        result.add(DEEPLINK_UBER_API);
        result.add(DEEPLINK_LYFT_API);
        return result;
    }

    /**
     * The order matters: getAllServices concatenates in this order.
     */
    public static Integer[] getAllServiceClasses() {
        // A new array on each call, so getMinimalServiceLevel can sort it in place without
        // changing the order that getAllServices relies on.
        return new Integer[]{SERVICE_TYPE_COMFORT, SERVICE_TYPE_BUSINESS, SERVICE_TYPE_DEFAULT, SERVICE_TYPE_GROUP};
    }

    public abstract int getSupportedFeatures();

    public boolean isFeatureSupported(int feature) {
        // Every bit of feature must be set. With mask 6, FEATURE_RAITING (2) gives 6 & 2 = 2,
        // which is true. FEATURE_PROMO | FEATURE_RAITING (3) gives 6 & 3 = 2, which is not 3, so
        // false. Passing 0 always yields true.
        return (getSupportedFeatures() & feature) == feature;
    }

    public abstract String getDisplayName();

    public abstract boolean isAuthorized();

    public List<Service> getAllServices() {
        ArrayList<Service> result = new ArrayList<Service>();
        for (Integer serviceClass : getAllServiceClasses()) {
            // getServices is called twice per class, once to test for null and once to add. A
            // class returning null is skipped, while an empty list adds nothing.
            if (getServices(serviceClass) != null)
                result.addAll(getServices(serviceClass));
        }
        return result;
    }

    public abstract List<Service> getServices(int serviceType);

    /**
     * Patterns are tried in list order, each compiled on every call. Group 1 of the first pattern
     * that finds a match is returned. The result is null when no patterns were set or none match.
     * Each pattern needs at least one capturing group, or group(1) throws.
     */
    public String searchCodeInSms(String from, String message) {
        String code = null;
        if (smsPatterns != null) {
            for (String pattern : smsPatterns) {
                Matcher m = Pattern.compile(pattern).matcher(message);
                if (m.find()) {
                    code = m.group(1);
                    return code;
                }
            }
        }
        return code;
    }

    /**
     * Set through setSmsPatterns; the list is kept by reference, not copied.
     */
    private List<String> smsPatterns;

    /**
     * Each manager holds the coordinates of the current batched request, the handlers registered
     * per Service, and a manager handler. That manager handler is the RequestResult given to the
     * batch hook.
     */
    private HandlersResultManager<Service, Integer> timesManager = new HandlersResultManager<Service, Integer>();
    private HandlersResultManager<Service, Integer> priceManager = new HandlersResultManager<Service, Integer>();

    public void getArriveTime(final double lat, final double lon, final Service service, final RequestResult<Integer> handler) {

        if (isFeatureSupported(FEATURE_ALL_TIMES_IN_SINGLE_REQUEST)) {
            // The first call at new coordinates discards handlers and results for the old
            // coordinates, records the new ones, and posts one batch request. Later calls at the
            // same point only register their handler. For example, three services asked at one
            // point cause a single getAllTimesInThisThread call. A fourth call at another point
            // clears those three handlers and starts a new batch.
            if (!timesManager.equalsAttributes(lat, lon)) {
                timesManager.clearHandlersAndResults();
                timesManager.setAttributes(lat, lon);
                post(new ApiCallable() {

                    @Override
                    public void call() throws IOException {
                        getAllTimesInThisThread(lat, lon, timesManager.getManagerHandler());
                    }
                }, timesManager.getManagerHandler());
            }
            timesManager.addHandler(service, handler);
        } else {
            // Without batching, each call posts its own request for one service.
            post(new ApiCallable() {
                @Override
                public void call() throws IOException {
                    getArriveInThisThread(lat, lon, service, handler);
                }
            }, handler);
        }
    }

    public void getPrice(final double lat, final double lon, final double dstLat, final double dstLon, final PathInfo pathInfo, final Service service, final RequestResult<Integer> handler) {

        if (isFeatureSupported(FEATURE_ALL_PRICES_IN_SINGLE_REQUEST)) {
            // The batch key is the two endpoints only. A call with the same coordinates but a
            // different pathInfo joins the existing batch, and its pathInfo is not sent.
            if (!priceManager.equalsAttributes(lat, lon, dstLat, dstLon)) {
                priceManager.clearHandlersAndResults();
                priceManager.setAttributes(lat, lon, dstLat, dstLon);
                post(new ApiCallable() {

                    @Override
                    public void call() throws IOException {
                        getAllPricesInThisThread(lat, lon, dstLat, dstLon, pathInfo, priceManager.getManagerHandler());
                    }
                }, priceManager.getManagerHandler());
            }
            priceManager.addHandler(service, handler);
        } else {
            // Without batching, each call posts its own price request for one service.
            post(new ApiCallable() {
                @Override
                public void call() throws IOException {
                    getPriceInThisThread(lat, lon, dstLat, dstLon, pathInfo, service, handler);
                }
            }, handler);
        }
    }

    protected void getAllTimesInThisThread(double lat, double lon, RequestResult<Map<Service, Integer>> handler) throws IOException {
        // Reached only when a subclass sets FEATURE_ALL_TIMES_IN_SINGLE_REQUEST without overriding
        // this. post turns the exception into fail on the manager handler.
        throw new UnsupportedOperationException();
    }

    protected void getArriveInThisThread(double lat, double lon, Service service, RequestResult<Integer> handler) throws IOException {
        // The default reports -1 as a successful result rather than failing.
        handler.received(-1);
    }

    /**
     * Called for every service by dropAllServiceSettings; does nothing unless overridden.
     */
    protected void dropSettings() {
    }

    protected void getAllPricesInThisThread(double lat, double lon, double dstLat, double dstLon, PathInfo pathInfo, RequestResult<Map<Service, Integer>> handler) throws IOException {
        // Reached only when a subclass sets FEATURE_ALL_PRICES_IN_SINGLE_REQUEST without
        // overriding this.
        throw new UnsupportedOperationException();
    }

    protected void getPriceInThisThread(double lat, double lon, double dstLat, double dstLon, PathInfo pathInfo, Service service, RequestResult<Integer> handler) throws IOException {
        // Like getArriveInThisThread, a service without per-service pricing reports -1 through
        // received.
        handler.received(-1);
    }

    public void sendCallRequest(final RequestResult<Void> handler) {
        // Returns at once. The hook runs on an executor thread and must call the handler itself on
        // success, because post only calls fail.
        post(new ApiCallable() {
            @Override
            public void call() throws IOException {
                sendCallRequestInThisThread(handler);
            }
        }, handler);
    }

    protected void sendCallRequestInThisThread(RequestResult<Void> handler) throws IOException {
        // An unsupported call fails asynchronously: post catches this exception and calls
        // handler.fail with its text.
        throw new UnsupportedOperationException();
    }

    public void verifyAuthCode(final String code, final RequestResult<Void> handler) {
        post(new ApiCallable() {
            @Override
            public void call() throws IOException {
                verifyAuthCodeInThisThread(code, handler);
            }
        }, handler);
    }

    protected void verifyAuthCodeInThisThread(String code, RequestResult<Void> handler) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void sendSms(final String number, final RequestResult<Void> handler) {
        post(new ApiCallable() {
            @Override
            public void call() throws IOException {
                sendSmsInThisThread(number, handler);
            }
        }, handler);
    }

    protected void sendSmsInThisThread(String number, RequestResult<Void> handler) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * All twelve values are captured as finals and passed unchanged to createOrderInThisThread on
     * a worker thread. The handler receives a String on success.
     */
    public void createOrder(final double lat, final double lon, final String address, final double dstLat, final double dstLon, final String dstAddress, final boolean card, final boolean child, final String promo, final long due, final Service service, final RequestResult<String> handler) {
        post(new ApiCallable() {
            @Override
            public void call() throws IOException {
                createOrderInThisThread(lat, lon, address, dstLat, dstLon, dstAddress, card, child, promo, due, service, handler);
            }
        }, handler);
    }

    protected void createOrderInThisThread(double lat, double lon, String address, double dstLat, double dstLon, String dstAddress, boolean card, boolean child, String promo, long due, Service service, RequestResult<String> handler) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void startDeepLinkActivity(Context c, double lat, double lon, double dstLat, double dstLon, Service service) {
        // Unlike the request methods, this runs synchronously on the caller's thread, so the
        // exception reaches the caller directly.
        throw new UnsupportedOperationException();
    }

    public void cancelOrder(final RequestResult<Void> handler) {
        post(new ApiCallable() {
            @Override
            public void call() throws IOException {
                cancelOrderInThisThread(handler);
            }
        }, handler);
    }

    protected void cancelOrderInThisThread(RequestResult<Void> handler) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void getDriverLocation(final RequestResult<DriverLocationInfo> handler) {
        post(new ApiCallable() {
            @Override
            public void call() throws IOException {
                getDriverLocationInThisThread(handler);
            }
        }, handler);
    }

    protected void getDriverLocationInThisThread(RequestResult<DriverLocationInfo> handler) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void getDriverInfo(final RequestResult<DriverInfo> handler) {
        post(new ApiCallable() {
            @Override
            public void call() throws IOException {
                getDriverInfoInThisThread(handler);
            }
        }, handler);
    }

    protected void getDriverInfoInThisThread(RequestResult<DriverInfo> handler) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void getOrderStatus(final RequestResult<Integer> handler) {
        post(new ApiCallable() {
            @Override
            public void call() throws IOException {
                getOrderStatusInThisThread(handler);
            }
        }, handler);
    }

    protected void getOrderStatusInThisThread(RequestResult<Integer> handler) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void checkForActiveOrder(final RequestResult<Boolean> handler) {
        post(new ApiCallable() {
            @Override
            public void call() throws IOException {
                checkForActiveOrderInThisThread(handler);
            }
        }, handler);
    }

    protected void checkForActiveOrderInThisThread(RequestResult<Boolean> handler) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * The handler is a raw RequestResult so that one method serves every result type.
     */
    private void post(final ApiCallable callable, final RequestResult handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    callable.call();
                } catch (Throwable e) {
                    Log.e("", e.toString(), e);
                    Rollbar.reportException(e, "critical", "Exception during request to server");
                    handler.fail(e.toString());
                }
            }
        });
    }

    public void showAuthorizationActivity(Activity parent) {
        Intent intent = new Intent(parent, SmsAuthActivity.class);
        // The service id comes from the reverse lookup in getApiCode. An instance not obtained
        // through getInstance sends -1.
        intent.putExtra("service", getApiCode());
        parent.startActivityForResult(intent, AUTHORIZATION_ACTIVITY_REQUEST_CODE);
    }

    // reverse lookup of this instance's id in the instance cache; -1 if not cached
    public int getApiCode() {
        int result = -1;
        // A linear scan comparing by identity. It stops at the first cached entry that is this
        // instance.
        for (int i = 0; i < services.size(); i++) {
            if (services.valueAt(i) == this) {
                result = services.keyAt(i);
                break;
            }
        }
        return result;
    }

    public void setSmsPatterns(List<String> patterns) {
        // Replaces any previous list; passing null disables code search, and searchCodeInSms then
        // returns null.
        smsPatterns = patterns;
    }

    /**
     * Returns the first service of the lowest class, DEFAULT first, that has any; null when no
     * class has services.
     */
    public Service getMinimalServiceLevel() {
        Integer[] serviceTypes = getAllServiceClasses();
        // After the ascending sort the order is DEFAULT, COMFORT, BUSINESS, GROUP. For example, if
        // DEFAULT returns an empty list and COMFORT returns [a, b], the method returns a.
        Arrays.sort(serviceTypes);
        for (Integer serviceType : serviceTypes) {
            // This local shadows the static instance cache only inside the loop. Both a null and
            // an empty list move on to the next class.
            List<Service> services = getServices(serviceType);
            if (services != null && services.size() != 0) {
                return services.get(0);
            }
        }
        return null;
    }
}
