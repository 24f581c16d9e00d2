/*
 * Runs the ride screens and service clients end to end against Backend. order() places an order
 * with a service and stores it. statusesUntil() and assigned() poll the service and store the
 * driver. Each test then launches SearchActivity, PendingTripActivity or TrackingActivity and
 * checks what the screen stores, opens, polls and logs. All helpers share the app and storage()
 * that JobHarness provides, and order() must run before a screen launches, since the screens read
 * the stored order. Waits mix Robolectric's main looper with real sleeps, and Backend's per-order
 * shown and cancelled fields are what show whether a destroyed screen kept polling.
 */
package com.dravetec.android.riders;

import static com.dravetec.android.riders.OrderJobsTest.ARBAT;
import static com.dravetec.android.riders.OrderJobsTest.TVERSKAYA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.dravetec.android.riders.OrderJobsTest.Answer;
import com.dravetec.android.riders.api.Service;
import com.dravetec.android.riders.api.TaxiServiceAPI;
import com.dravetec.android.riders.api.model.DriverInfo;
import com.dravetec.android.riders.api.model.DriverLocationInfo;
import com.dravetec.android.riders.storage.Order;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.Backend;

public class ServiceOrderJobsTest extends JobHarness {

    /** Places an order with the service as the compare screen does, and stores it; returns the order's id. */
    String order(int api, long due) throws Exception {
        signedIn();
        TaxiServiceAPI service = TaxiServiceAPI.getInstance(api, app);
        // the exchanger takes the class the rider chose of another service
        Service chosen = TaxiServiceAPI.getInstance(TaxiServiceAPI.MAXIM_API, app).getServices(1).get(0);
        Answer<String> created = new Answer<>();
        // The answer comes back through created, and nothing waits on it until the return, so the
        // order is stored while the service is still answering; due is 0 for a ride now or epoch
        // seconds for a scheduled one.
        service.createOrder(TVERSKAYA.lat, TVERSKAYA.lng, TVERSKAYA.address, ARBAT.lat, ARBAT.lng, ARBAT.address,
                false, false, null, due, chosen, created);
        Order order = new Order();
        order.address = TVERSKAYA;
        order.dstAddress = ARBAT;
        order.due = due;
        order.service = api;
        order.serviceClassName = chosen.name;
        // The screens read this stored copy through storage().getOrder(), so its addresses, due
        // time, service and class name must match what was sent.
        storage().setOrder(order);
        // Blocks until the service answers with the new order's id, which the tests use as the key
        // into Backend.exchangerOrders.
        return created.get();
    }

    /** Status answers of the service until it tells the given one. */
    static List<Integer> statusesUntil(TaxiServiceAPI service, int last) throws Exception {
        List<Integer> statuses = new ArrayList<>();
        Answer<Integer> status = new Answer<>();
        // Records only changes, so answers 1, 1, 2, 2, 4 give [1, 2, 4]; the loop keeps polling
        // for as long as the service has not yet reported last.
        do {
            service.getOrderStatus(status);
            Integer next = status.get();
            // equals is needed because both sides are boxed Integers; the loop test below compares
            // against an int, so there the Integer is unboxed and compared by value.
            if (statuses.isEmpty() || !statuses.get(statuses.size() - 1).equals(next)) {
                statuses.add(next);
            }
        } while (statuses.get(statuses.size() - 1) != last);
        return statuses;
    }

    /** The driver of the stored order, once its service has one assigned. */
    DriverInfo assigned(TaxiServiceAPI service, int statusCalls) throws Exception {
        Answer<Integer> status = new Answer<>();
        // These polls advance the order on the service before the driver is asked; the test that
        // passes 3 later expects Backend's shown count for the order to still read 3.
        for (int i = 0; i < statusCalls; i++) {
            service.getOrderStatus(status);
            status.get();
        }
        Answer<DriverInfo> driver = new Answer<>();
        service.getDriverInfo(driver);
        Order order = storage().getOrder();
        // Writes the driver into the stored order so that TrackingActivity, launched afterwards,
        // finds it.
        order.driverInfo = driver.get();
        storage().setOrder(order);
        return order.driverInfo;
    }

    /**
     * Signs the rider into the app, then into MAXIM_API through OrderJobsTest's helper, and
     * returns that client.
     */
    TaxiServiceAPI maximSignedIn() throws Exception {
        signedIn();
        return OrderJobsTest.signInToMaxim(app);
    }

    /**
     * The search screen; its rings fade in a loop for as long as it shows, so frames are left to
     * the clock, or the looper would idle forever.
     */
    static SearchActivity searching() {
        ShadowChoreographer.setPaused(true);
        return launch(SearchActivity.class);
    }

    /** Waits for the screens' own timers (every 4 s) with the clock running, so that frames, and what is queued behind them, run. */
    static void waitLong(Callable<Boolean> condition) throws Exception {
        // At most 1500 rounds of 20 ms of looper time plus 20 ms of real sleep, about 30 s of
        // each, which spans several of the 4 s timers; the assert after the loop fails if the
        // condition never holds.
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /**
     * Clicks the button, then the positive button of the newest alert dialog; this relies on the
     * click opening that dialog at once.
     */
    static void confirm(Activity activity, int button) {
        activity.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The view with this id must be a TextView, or the cast throws.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void maximOrderRunsFromSignInToCompletion() throws Exception {
        TaxiServiceAPI maxim = maximSignedIn();
        assertTrue(maxim.isAuthorized());
        assertNotNull(order(TaxiServiceAPI.MAXIM_API, 0));
        // The first pass stops at STATUS_CONFIRMED, when a driver exists to be asked about; the
        // second pass starts with an empty list, and the expected string shows that no status
        // repeats across the two passes.
        List<Integer> statuses = statusesUntil(maxim, TaxiServiceAPI.STATUS_CONFIRMED);
        Answer<DriverInfo> driver = new Answer<>();
        maxim.getDriverInfo(driver);
        DriverInfo info = driver.get();
        assertFalse(info.name.isEmpty());
        assertFalse(info.carModel.isEmpty());
        // The car number itself is the failure message, so a mismatch shows the value.
        assertTrue(info.carNumber, info.carNumber.endsWith("77"));
        Answer<Void> callBack = new Answer<>();
        maxim.sendCallRequest(callBack);
        callBack.get();
        Answer<DriverLocationInfo> location = new Answer<>();
        maxim.getDriverLocation(location);
        assertNotNull(location.get());
        statuses.addAll(statusesUntil(maxim, TaxiServiceAPI.STATUS_FINISHED));
        assertEquals("[1, 2, 4, 5, 6]", statuses.toString());
    }

    @Test
    public void searchStoresTheAssignedDriverThenOpensTracking() throws Exception {
        String id = order(TaxiServiceAPI.EXCHANGER_API, 0);
        // a screen destroyed while the order waits (a rotation) polls no more after its first poll
        ShadowChoreographer.setPaused(true);
        ActivityController<SearchActivity> rotated = Robolectric.buildActivity(SearchActivity.class).setup();
        // shown reaching 0 marks the screen's first poll; after destroy, 5 s of real time covers
        // more than one 4 s timer, and shown must still read 0.
        waitLong(() -> Backend.exchangerOrders.get(id).shown == 0);
        rotated.destroy();
        Thread.sleep(5000);
        assertEquals(0, Backend.exchangerOrders.get(id).shown);
        SearchActivity search = searching();
        // A fresh screen polls until a driver is assigned, then finishes and opens
        // TrackingActivity.
        waitLong(search::isFinishing);
        assertEquals(TrackingActivity.class.getName(), opened(search).getComponent().getClassName());
        DriverInfo driver = storage().getOrder().driverInfo;
        assertFalse(driver.name.isEmpty());
        // The assigned order also goes into history, exactly once, carrying the same driver.
        assertEquals(1, storage().getHistory().size());
        assertEquals(driver.name, storage().getHistory().get(0).driverInfo.name);
    }

    @Test
    public void searchCancelIsLoggedToTheBackend() throws Exception {
        String id = order(TaxiServiceAPI.EXCHANGER_API, 0);
        // Counts earlier cancel logs so that the wait and the check below look only at the entry
        // this cancel adds, at index logged.
        int logged = Backend.received("/log/order-cancel").size();
        SearchActivity search = searching();
        confirm(search, R.id.cancelBtn);
        waitLong(() -> search.isFinishing() && Backend.received("/log/order-cancel").size() > logged);
        assertEquals(null, storage().getOrder());
        assertEquals(PHONE, Backend.received("/log/order-cancel").get(logged).get("phone"));
        assertTrue(Backend.exchangerOrders.get(id).cancelled);
    }

    @Test
    public void scheduledTripOpensTrackingOnceAssignedOrIsCancelled() throws Exception {
        // Due two hours ahead, in epoch seconds.
        long due = System.currentTimeMillis() / 1000 + 7200;
        order(TaxiServiceAPI.EXCHANGER_API, due);
        // the service has searched for a car since the order was placed
        statusesUntil(TaxiServiceAPI.getInstance(TaxiServiceAPI.EXCHANGER_API, app), TaxiServiceAPI.STATUS_ROUTING);
        PendingTripActivity pending = launch(PendingTripActivity.class);
        waitFor(pending::isFinishing);
        assertEquals(TrackingActivity.class.getName(), opened(pending).getComponent().getClassName());
        assertNotNull(storage().getOrder().driverInfo);

        // Places a second order, which replaces the stored one, for the Back and cancel cases.
        String id = order(TaxiServiceAPI.EXCHANGER_API, due);
        // a screen left with Back polls no more
        Robolectric.buildActivity(PendingTripActivity.class).create().destroy();
        Thread.sleep(1500);
        assertEquals(-1, Backend.exchangerOrders.get(id).shown);
        PendingTripActivity cancelled = launch(PendingTripActivity.class);
        confirm(cancelled, R.id.cancelBtn);
        waitFor(cancelled::isFinishing);
        assertEquals(null, storage().getOrder());
        assertTrue(Backend.exchangerOrders.get(id).cancelled);
    }

    @Test
    public void trackingFollowsTheFixedPriceRideToItsEnd() throws Exception {
        // Here the service has assigned a driver after two status polls.
        order(TaxiServiceAPI.EXCHANGER_API, 0);
        DriverInfo driver = assigned(TaxiServiceAPI.getInstance(TaxiServiceAPI.EXCHANGER_API, app), 2);
        Order order = storage().getOrder();
        // A set price makes the screen show the fixed-price text with 390 and the price wrapper.
        order.price = 390;
        storage().setOrder(order);
        TrackingActivity tracking = launch(TrackingActivity.class);
        assertEquals(driver.name, text(tracking, R.id.driverName));
        assertEquals(driver.carModel, text(tracking, R.id.carModel));
        assertEquals(driver.carNumber, text(tracking, R.id.carNumber));
        assertEquals("Цена фиксирована - 390 руб.", text(tracking, R.id.priceText));
        assertTrue(tracking.findViewById(R.id.priceWrapper).isShown());
        tracking.findViewById(R.id.makeCall).performClick();
        Intent call = opened(tracking);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call intent dials the driver's own phone as a tel: URI.
        assertEquals("tel:" + driver.phone, call.getDataString());

        // the first poll's car position and its way to the pickup are asked before the arrival shows
        Thread.sleep(2500);
        waitFor(() -> !text(tracking, R.id.kilometers).isEmpty());
        assertTrue(text(tracking, R.id.minutes).matches("\\d+"));
        // Minutes must be a whole number and kilometers must have one decimal, e.g. "3.4".
        assertTrue(text(tracking, R.id.kilometers).matches("\\d+\\.\\d"));
        // carMarker is a private field, so it is read by reflection to prove a car marker was
        // drawn.
        Field car = TrackingActivity.class.getDeclaredField("carMarker");
        car.setAccessible(true);
        assertNotNull(car.get(tracking));
        // The arrival shows as a dialog and as a notification.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Вас ожидает такси", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());

        // The ride runs to its end on the screen's own timers; then the stored order is cleared
        // and the thank-you flag is set.
        waitLong(tracking::isFinishing);
        assertEquals(null, storage().getOrder());
        assertTrue(storage().isShowThankyouDialog());
    }

    @Test
    public void trackingDestroyedWhileRidingPollsNoMoreAndStopsLocationUpdates() throws Exception {
        String id = order(TaxiServiceAPI.EXCHANGER_API, 0);
        // Three polls, so shown reads 3 before the screen starts.
        assigned(TaxiServiceAPI.getInstance(TaxiServiceAPI.EXCHANGER_API, app), 3);
        ActivityController<TrackingActivity> riding = Robolectric.buildActivity(TrackingActivity.class).setup();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Waits until the screen has registered for location updates, so that the check after
        // destroy shows they were removed.
        waitFor(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
        riding.destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        // 5 s covers more than one 4 s timer; shown stays at 3, so the destroyed screen made no
        // poll.
        Thread.sleep(5000);
        assertEquals(3, Backend.exchangerOrders.get(id).shown);
    }

    @Test
    public void trackingAsksMaximToCallBackThenCancels() throws Exception {
        TaxiServiceAPI maxim = maximSignedIn();
        order(TaxiServiceAPI.MAXIM_API, 0);
        assigned(maxim, 2);
        TrackingActivity tracking = launch(TrackingActivity.class);
        // Maxim gives no driver's phone: the service calls back
        tracking.findViewById(R.id.makeCall).performClick();
        // The toast is awaited because the call-back request answers asynchronously.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Водитель вскоре свяжется с вами", ShadowToast.getTextOfLatestToast());
        // Counts earlier cancel logs, so the wait below succeeds only once this cancel adds its
        // own entry.
        int logged = Backend.received("/log/order-cancel").size();
        confirm(tracking, R.id.cancelOrder);
        waitFor(() -> tracking.isFinishing() && Backend.received("/log/order-cancel").size() > logged);
        assertEquals(null, storage().getOrder());
        // A cancelled ride clears the order without setting the thank-you flag.
        assertFalse(storage().isShowThankyouDialog());
    }
}
