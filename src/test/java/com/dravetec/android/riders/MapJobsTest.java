/*
 * Drives MapActivity under Robolectric and checks what the rider sees and what gets stored: the
 * pickup address and current point, the starting camera, the destination with its route minutes
 * and marker, the trip time choices, the quick order offer, the reopening of a stored order, the
 * rating dialog and the avatar picker. Most tests start with openMap, which signs in, launches the
 * map and waits until the device's address is shown and cities are loaded. Later steps click
 * views, answer the started activities through receiveResult, and press dialog buttons, idling the
 * main looper afterwards. Private fields of MapActivity are read by reflection. Backend's static
 * state is shared by every test, so restoreBackend puts the exchanger back on after each one.
 */
package com.dravetec.android.riders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dravetec.android.riders.api.TaxiServiceAPI;
import com.dravetec.android.riders.api.activities.SmsAuthActivity;
import com.dravetec.android.riders.api.model.Address;
import com.dravetec.android.riders.api.model.City;
import com.dravetec.android.riders.api.model.DriverInfo;
import com.dravetec.android.riders.storage.Order;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.Backend;
import stubs.Device;
import stubs.DistanceMatrix;

public class MapJobsTest extends JobHarness {
    /**
     * A destination that carries its own text, so picking it needs no geocoding; the quick order
     * tests also expect this text as the exchanger order's dst_address.
     */
    private static final Address RED_SQUARE = new Address("Красная площадь", "Москва", 55.7539, 37.6208);

    @After
    public void restoreBackend() {
        // The exchanger-less test switches this static flag off; resetting it after every test
        // keeps the next test from inheriting that.
        Backend.exchangerEnabled = true;
    }

    @Test
    public void pickupFollowsCameraSearchAndMeButton() throws Exception {
        MapActivity map = openMap();
        // Opening the map stores the device fix as the current point before any pick is made.
        assertEquals(Device.LAT, storage().getCurrentPoint().lat, 1e-6);
        assertTrue(map.findViewById(R.id.make_order).isEnabled());

        // Waits more than 300 ms after the map's own first move, so this pick is handled at once
        // rather than held back.
        Thread.sleep(310);
        // The address comes back as the search screen's result, and both the address row and the
        // stored point follow it.
        pick(map, R.id.address_ll, new Address("улица Арбат, 10", "Москва", 55.7516, 37.5963));
        assertEquals("улица Арбат, 10", text(map, R.id.address));
        assertEquals(55.7516, storage().getCurrentPoint().lat, 1e-6);

        // a move within 300 ms of the last one is handled once they are over
        map.findViewById(R.id.meBtn).performClick();
        // The sleep passes the 300 ms window on the real clock, and idleFor advances the main
        // looper by the same span so the deferred handling runs; the address then returns to the
        // device's.
        Thread.sleep(310);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> text(map, R.id.address).equals("Тверская улица, 7"));
        assertEquals(Device.LON, storage().getCurrentPoint().lng, 1e-6);
    }

    @Test
    public void mapOpensOnTheStoredPointOrOnAFixThatCameBeforeIt() throws Exception {
        signedIn();
        storage().setCurrentPoint(RED_SQUARE);
        // Only created, so the camera shows what the map does on creation: it is on the stored
        // point, not on the device fix.
        MapActivity map = Robolectric.buildActivity(MapActivity.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RED_SQUARE.lat, camera(map).latitude, 1e-6);

        // the location client connects with the device's fix before the map is ready
        map = Robolectric.buildActivity(MapActivity.class).create().get();
        // onConnected is delivered before idling lets the map get ready, and a fix that comes
        // first wins over the stored point.
        map.onConnected(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Device.LAT, camera(map).latitude, 1e-6);
    }

    @Test
    public void destinationShowsRouteMinutesUntilCleared() throws Exception {
        MapActivity map = openMap();
        pick(map, R.id.placeButton, RED_SQUARE);
        assertEquals("Красная площадь", text(map, R.id.placeText));
        assertEquals(View.VISIBLE, map.findViewById(R.id.clearWhere).getVisibility());
        // The expected minutes use the same DistanceMatrix formulas as the route; integer division
        // floors them, so 754 seconds shows as 12.
        int seconds = DistanceMatrix.seconds(DistanceMatrix.roadMetres(Device.LAT, Device.LON, RED_SQUARE.lat, RED_SQUARE.lng));
        waitFor(() -> map.findViewById(R.id.minutesWrapper).getVisibility() == View.VISIBLE);
        assertEquals(String.valueOf(seconds / 60), text(map, R.id.minutes));
        assertEquals(RED_SQUARE.lng, finishMarker(map).getPosition().longitude, 1e-4);

        // A point without text is named by the geocoder; the same marker moves there.
        pick(map, R.id.placeButton, new Address("", null, 55.7516, 37.5963));
        // waitFor is needed because the name comes from the geocoder after the pick returns.
        waitFor(() -> text(map, R.id.placeText).equals("улица Арбат, 10"));
        assertEquals(37.5963, finishMarker(map).getPosition().longitude, 1e-4);

        // Clearing puts back the placeholder text, hides the minutes and leaves the finishMarker
        // field null.
        map.findViewById(R.id.clearWhere).performClick();
        assertEquals("Куда", text(map, R.id.placeText));
        assertEquals(View.GONE, map.findViewById(R.id.minutesWrapper).getVisibility());
        assertNull(finishMarker(map));
    }

    @Test
    public void tripTimeChoicesAndPastTimeRefused() throws Exception {
        MapActivity map = openMap();
        // before, together with the time read after the order screen opens, bounds the due moment:
        // 15 minutes is 900000 ms, so due must lie between before + 900000 and now + 900000.
        long before = System.currentTimeMillis();
        // Item 1 of the time list is the 15-minute choice; item 0 sends no due extra at all, and
        // item 3 opens the day and time pickers.
        chooseTime(map, 1);
        assertEquals("Через 15 минут", text(map, R.id.timeText));
        long due = orderScreen(map).getLongExtra("due", 0);
        assertTrue(due >= before + 900000 && due <= System.currentTimeMillis() + 900000);

        chooseTime(map, 0);
        assertFalse(orderScreen(map).hasExtra("due"));

        AlertDialog dialog = chooseTime(map, 3);
        ((NumberPicker) dialog.findViewById(R.id.dayPicker)).setValue(1);
        setTime(dialog, 9, 5);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Завтра, 9:05", text(map, R.id.timeText));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(orderScreen(map).getLongExtra("due", 0));
        Calendar now = Calendar.getInstance();
        now.add(Calendar.DATE, 1);
        // Calendar.add rolls the date across month and year ends, so comparing DAY_OF_YEAR with
        // today plus one still holds on the last day of a month.
        assertEquals(now.get(Calendar.DAY_OF_YEAR), tomorrow.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, tomorrow.get(Calendar.HOUR_OF_DAY));

        // 0:00 today is past from 0:01 on; the first and last seconds of the day are waited out.
        while (secondOfDay() < 60 || secondOfDay() > 86397) {
            Thread.sleep(500);
        }
        dialog = chooseTime(map, 3);
        setTime(dialog, 0, 0);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The refused choice leaves the earlier label in place.
        assertEquals("Пожалуйста, выберите время в будущем :)", ShadowToast.getTextOfLatestToast());
        assertEquals("Завтра, 9:05", text(map, R.id.timeText));
    }

    @Test
    public void quickOrderGoesThroughExchangerAtLowestPrice() throws Exception {
        MapActivity map = openMap();
        // quickOffer picks RED_SQUARE, waits for the route minutes, then presses the order button.
        AlertDialog offer = quickOffer(map);
        assertEquals(View.VISIBLE, offer.findViewById(R.id.fixedPrice).getVisibility());
        // The price text is a number followed by " руб."; it must be a multiple of 10, so 370
        // passes and 373 would not.
        int price = Integer.parseInt(text(offer, R.id.price).replace(" руб.", ""));
        assertEquals(0, price % 10);

        // Backend.exchangerOrders outlives each test, so the keys present before are removed from
        // those present after, leaving exactly the one order this press made.
        Set<String> earlier = new HashSet<>(Backend.exchangerOrders.keySet());
        // In this offer the negative button places the quick order, and the positive one opens the
        // order screen, as the next test shows.
        press(offer, DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> storage().getOrder() != null);
        assertEquals(SearchActivity.class.getName(), opened(map).getComponent().getClassName());
        // The stored order carries service 6, the number that the next test gives as the only
        // service of an exchanger-only city.
        assertEquals(6, storage().getOrder().service);
        assertEquals(price, storage().getOrder().price);
        Set<String> made = new HashSet<>(Backend.exchangerOrders.keySet());
        made.removeAll(earlier);
        assertEquals(1, made.size());
        Backend.ExchangerOrder order = Backend.exchangerOrders.get(made.iterator().next());
        assertEquals(price, order.price);
        assertEquals("Красная площадь", order.params.get("dst_address"));
    }

    @Test
    public void quickOrderWithoutExchangerUsesCheapestServiceOrOtherOptions() throws Exception {
        Backend.exchangerEnabled = false;
        MapActivity map = openMap();
        AlertDialog offer = quickOffer(map);
        // With the exchanger off, the offer has no fixed price row, and the price it shows is
        // passed to the order screen as minimalPrice.
        assertEquals(View.GONE, offer.findViewById(R.id.fixedPrice).getVisibility());
        String price = text(offer, R.id.price).replace(" руб.", "");
        press(offer, DialogInterface.BUTTON_POSITIVE);
        Intent other = opened(map);
        assertEquals(OrderActivity.class.getName(), other.getComponent().getClassName());
        assertEquals(price, String.valueOf(other.getIntExtra("minimalPrice", 0)));

        map.findViewById(R.id.make_order).performClick();
        // Each press of the order button fetches a fresh offer dialog.
        offer = waitForOffer();
        press(offer, DialogInterface.BUTTON_NEGATIVE);
        // No service is signed in yet, so the cheapest one asks for its sign-in first.
        waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
        Intent signIn = opened(map);
        assertEquals(SmsAuthActivity.class.getName(), signIn.getComponent().getClassName());
        // Yandex's stand-in quotes the lowest price for this route.
        assertEquals(TaxiServiceAPI.YANDEX_API, signIn.getIntExtra("service", 0));
        // Sign-in comes first, so nothing is stored as the order yet.
        assertNull(storage().getOrder());

        // with no quote at all (the city lists no service but the exchanger) the order screen opens
        List<City> cities = storage().getCities();
        cities.get(0).services = new ArrayList<>(Arrays.asList(6));
        storage().setCities(cities);
        map.findViewById(R.id.make_order).performClick();
        waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
        assertEquals(OrderActivity.class.getName(), opened(map).getComponent().getClassName());
    }

    @Test
    public void storedOrderReopensItsScreen() throws Exception {
        signedIn();
        Order order = new Order();
        order.address = new Address("Тверская улица, 7", "Москва", Device.LAT, Device.LON);
        order.service = 6;
        // A due time an hour ahead (3600000 ms) makes the trip a pre-booked one.
        order.due = System.currentTimeMillis() + 3600000;
        // resumed stores the order and launches the map, which forwards to the screen that fits
        // the order: pending while due is ahead, tracking once driverInfo is set, and search
        // otherwise.
        assertEquals(PendingTripActivity.class.getName(), resumed(order));
        order.due = 0;
        order.driverInfo = new DriverInfo();
        assertEquals(TrackingActivity.class.getName(), resumed(order));
        order.driverInfo = null;
        assertEquals(SearchActivity.class.getName(), resumed(order));
    }

    @Test
    public void rateDialogShownOnceAfterTripSendsReview() throws Exception {
        signedIn();
        // Showing the dialog clears this flag, so it appears only once.
        storage().setShowThankyouDialog(true);
        launch(MapActivity.class);
        Dialog rate = null;
        // Whichever shown dialog holds R.id.ratingBar is taken, because it need not be the latest
        // one shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.ratingBar) != null) {
                rate = dialog;
            }
        }
        assertNotNull(rate);
        assertFalse(storage().isShowThankyouDialog());
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) rate.findViewById(R.id.text)).setText("Отличная поездка");
        press(((AlertDialog) rate), DialogInterface.BUTTON_POSITIVE);
        // The review is sent asynchronously; Backend keeps every body posted to /mobile/review,
        // and one of them must carry the text, the rating as the string 4 and the rider's phone.
        waitFor(() -> Backend.received("/mobile/review").stream().anyMatch(r -> "Отличная поездка".equals(r.get("text"))
                && "4".equals(r.get("rating")) && PHONE.equals(r.get("phone"))));
    }

    @Test
    public void chosenAvatarIsStoredAndPinFollows() throws Exception {
        signedIn();
        // Starting from avatar_1 makes the choice of item 2 show up as a change to avatar_3.
        storage().setAvatarRescourceId(R.drawable.avatar_1);
        MapActivity map = launch(MapActivity.class);
        map.findViewById(R.id.avatarImageView).performClick();
        // List items are zero-based, so item 2 is the third avatar.
        shadowOf(latestDialog()).clickOnItem(2);
        assertEquals(R.drawable.avatar_3, storage().getAvatarRescourceId());
        assertTrue(storage().isAvatarSelected());
        // Once an avatar has been chosen, the pencil hint is hidden.
        assertEquals(View.GONE, map.findViewById(R.id.pencil).getVisibility());
        assertEquals(R.drawable.avatar_3, drawableOf(map, R.id.avatarImageView));
        // The map pin switches to the matching pin_avatar drawable.
        assertEquals(R.drawable.pin_avatar_3, drawableOf(map, R.id.pinImage));
    }

    private MapActivity openMap() throws Exception {
        signedIn();
        MapActivity map = launch(MapActivity.class);
        // Both must hold: the device address has been reverse-geocoded, and the city list the
        // quick order draws its services from is non-empty.
        waitFor(() -> text(map, R.id.address).equals("Тверская улица, 7") && !storage().getCities().isEmpty());
        return map;
    }

    /** Opens the search from the given row and hands back the address as the search screen returns it. */
    private static void pick(MapActivity map, int row, Address address) {
        map.findViewById(row).performClick();
        // opened gives the intent the click started, which must be the search screen's.
        Intent search = opened(map);
        assertEquals(GeoSearchActivity.class.getName(), search.getComponent().getClassName());
        // The suggestion extra carries the Address, delivered with RESULT_OK just as the search
        // screen would return it.
        shadowOf(map).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("suggestion", address));
    }

    private static AlertDialog chooseTime(MapActivity map, int choice) {
        map.findViewById(R.id.timeButton).performClick();
        // The time button shows a list; for the custom choice the click opens a second dialog, and
        // latestDialog hands that one back.
        shadowOf(latestDialog()).clickOnItem(choice);
        return latestDialog();
    }

    private static void setTime(AlertDialog dialog, int hour, int minute) {
        TimePicker picker = (TimePicker) dialog.findViewById(R.id.timePicker);
        // setHour takes a 24-hour clock value.
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling the main looper runs the work the click posted before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int secondOfDay() {
        Calendar c = Calendar.getInstance();
        // Seconds since local midnight, from 0 to 86399.
        return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    }

    /** The order screen that the order button opens, without a destination. */
    private static Intent orderScreen(MapActivity map) {
        map.findViewById(R.id.make_order).performClick();
        Intent intent = opened(map);
        assertEquals(OrderActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private AlertDialog quickOffer(MapActivity map) throws Exception {
        pick(map, R.id.placeButton, RED_SQUARE);
        waitFor(() -> map.findViewById(R.id.minutesWrapper).getVisibility() == View.VISIBLE);
        map.findViewById(R.id.make_order).performClick();
        return waitForOffer();
    }

    private static AlertDialog waitForOffer() throws Exception {
        // Waits for a showing AlertDialog that has R.id.price; latestDialog skips the progress
        // dialog shown while prices load.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing() && latestDialog().findViewById(R.id.price) != null);
        return latestDialog();
    }

    private String resumed(Order order) {
        storage().setOrder(order);
        // During launch the map forwards to the stored order's screen, and that screen's class
        // name is returned.
        return opened(launch(MapActivity.class)).getComponent().getClassName();
    }

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly; any other
        // kind of dialog also gives null.
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) ? (AlertDialog) dialog : null;
    }

    private static String text(Object parent, int id) {
        // parent must be an Activity or a Dialog; anything else fails the cast.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((Dialog) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static int drawableOf(Activity activity, int id) {
        // Robolectric's shadow records the resource id a drawable was created from, so drawables
        // are compared by that id.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static LatLng camera(MapActivity map) throws Exception {
        // Reads MapActivity's private map field by reflection; renaming that field breaks this
        // helper.
        Field field = MapActivity.class.getDeclaredField("map");
        field.setAccessible(true);
        return ((GoogleMap) field.get(map)).getCameraPosition().target;
    }

    private static com.google.android.gms.maps.model.Marker finishMarker(MapActivity map) throws Exception {
        // The same reflection on finishMarker, which is null once the destination is cleared.
        Field field = MapActivity.class.getDeclaredField("finishMarker");
        field.setAccessible(true);
        return (com.google.android.gms.maps.model.Marker) field.get(map);
    }
}
