/*
 * Drives OrderActivity, the compare screen, set up as the map opens it: with a pickup, an optional
 * destination with a route, and a minimal price of 300. Tests read the service rows both through
 * OrderActivity's viewsMap (by reflection) and through the visible children of servicesWrapper.
 * They tap the sort and filter toggles, and they order from a row, following the dialogs, sign-in
 * screens, exchanger orders and app links that result. Answer turns callback requests into
 * blocking calls, so setup can load cities and sign in to a service before the screen is used.
 */
package com.dravetec.android.riders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dravetec.android.riders.api.DraveTecAPI;
import com.dravetec.android.riders.api.TaxiServiceAPI;
import com.dravetec.android.riders.api.activities.SmsAuthActivity;
import com.dravetec.android.riders.api.handlers.RequestResult;
import com.dravetec.android.riders.api.model.Address;
import com.dravetec.android.riders.api.model.City;
import com.dravetec.android.riders.api.model.PathInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.Backend;
import stubs.Device;
import stubs.Outbox;

public class OrderJobsTest extends JobHarness {
    /**
     * Pickup at the Device coordinates, so routes from it start at the device fix.
     */
    static final Address TVERSKAYA = new Address("Тверская улица, 7", "Москва", Device.LAT, Device.LON);
    static final Address ARBAT = new Address("улица Арбат, 10", "Москва", 55.7516, 37.5963);
    /**
     * A pickup in another city, whose service list adds the app-link services.
     */
    static final Address NEVSKY = new Address("Невский проспект, 28", "Санкт-Петербург", 59.9357, 30.3260);

    /** Signs PHONE in to Maxim with the code that Maxim texts, as the sign-in screen does. */
    static TaxiServiceAPI signInToMaxim(Application app) throws Exception {
        // sendSms makes the code arrive in Outbox, and the digits of that text are used as the
        // code.
        TaxiServiceAPI maxim = TaxiServiceAPI.getInstance(TaxiServiceAPI.MAXIM_API, app);
        Answer<Void> done = new Answer<>();
        maxim.sendSms(PHONE, done);
        done.get();
        // Everything but digits is stripped from the first text taken, so "Code: 4821." becomes
        // 4821.
        maxim.verifyAuthCode(Outbox.take().get(0).text.replaceAll("\\D", ""), done);
        done.get();
        return maxim;
    }

    /** Records the answers of a request. */
    static class Answer<T> extends RequestResult<T> {
        /**
         * The fields are volatile, so a result set by a callback on another thread is seen by the
         * thread waiting in get.
         */
        volatile T result;
        volatile boolean done;

        @Override
        public void received(T result) {
            this.result = result;
            done = true;
        }

        @Override
        public void fail(Integer type, String msg) {
            // Any failure throws inside the callback, carrying the service's message.
            throw new AssertionError(msg);
        }

        T get() throws Exception {
            waitFor(() -> done);
            // Clearing done lets the same Answer be awaited again for the next request, as
            // signInToMaxim does with sendSms and then verifyAuthCode.
            done = false;
            return result;
        }
    }

    /** The rider signed in, with the cities loaded as the map loads them. */
    void riderInTown() throws Exception {
        signedIn();
        Answer<List<City>> cities = new Answer<>();
        // Cities come from DraveTecAPI as the map gets them, and get blocks until they arrive.
        DraveTecAPI.getCitiesConfig(cities);
        storage().setCities(cities.get());
    }

    /** The compare screen as the map opens it. */
    OrderActivity compare(Address from, Address to) throws Exception {
        riderInTown();
        // minimalPrice 300 is the sum the fixed-price offer later quotes; the route extra is added
        // only together with a destination.
        Intent intent = new Intent(app, OrderActivity.class).putExtra("address", from).putExtra("minimalPrice", 300);
        if (to != null) {
            intent.putExtra("dstAddress", to).putExtra("pathinfo", new PathInfo(600, 2500));
        }
        return launch(OrderActivity.class, intent);
    }

    /** The visible rows, top down, as name|minutes|price. */
    static List<String[]> rows(Activity activity) {
        // Hidden rows are skipped, so filters show up as fewer entries; only digits are kept, so a
        // missing time or price is an empty string.
        ViewGroup wrapper = activity.findViewById(R.id.servicesWrapper);
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < wrapper.getChildCount(); i++) {
            View row = wrapper.getChildAt(i);
            if (row.getVisibility() == View.VISIBLE) {
                rows.add(new String[]{text(row, R.id.classField), text(row, R.id.timeField).replaceAll("\\D", ""),
                        text(row, R.id.priceField).replaceAll("\\D", "")});
            }
        }
        return rows;
    }

    static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        for (String[] row : rows(activity)) {
            names.add(row[0]);
        }
        // Sorting makes filter checks independent of the screen's order; duplicates remain, one
        // for each service that has that class.
        Collections.sort(names);
        return names;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The row of one service of one API. */
    @SuppressWarnings("unchecked")
    static View row(OrderActivity activity, int api, String name) throws Exception {
        // Reads OrderActivity's private viewsMap, keyed by ServiceInfo; several services share a
        // class name, and api tells them apart.
        Field views = OrderActivity.class.getDeclaredField("viewsMap");
        views.setAccessible(true);
        for (Map.Entry<ServiceInfo, View> entry : ((Map<ServiceInfo, View>) views.get(activity)).entrySet()) {
            if (entry.getKey().api == api && entry.getKey().service.name.equals(name)) {
                return entry.getValue();
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Picks the row and presses the order button; returns the dialog it shows, if any. */
    static AlertDialog order(OrderActivity activity, int api, String name) throws Exception {
        row(activity, api, name).performClick();
        // Resetting first means a null result shows that the order button opened no dialog, rather
        // than giving back one shown earlier.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.make_order).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the button's posted work before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static int key(String value) {
        // An empty value becomes 10000, which puts rows without a time or price after any row that
        // has one.
        return value.isEmpty() ? 10000 : Integer.parseInt(value);
    }

    /**
     * Rows must be non-decreasing by column first, with ties broken by column second; with price
     * first, 250|9 followed by 300|5 passes, and 300|12 followed by 300|9 fails.
     */
    static void assertSorted(List<String[]> rows, int first, int second) {
        for (int i = 1; i < rows.size(); i++) {
            String[] a = rows.get(i - 1), b = rows.get(i);
            assertTrue(Arrays.toString(a), key(a[first]) < key(b[first])
                    || key(a[first]) == key(b[first]) && key(a[second]) <= key(b[second]));
        }
    }

    @Test
    public void comparesTheCityServicesSortedAndFiltered() throws Exception {
        OrderActivity activity = compare(TVERSKAYA, ARBAT);
        // Moscow lists Gett, Yandex, Uber, NowTaxi and Maxim: 5 + 4 + 2 + 3 + 4 rows, each priced;
        // NowTaxi and Maxim give no arrival times
        waitFor(() -> rows(activity).stream().filter(r -> !r[2].isEmpty()).count() == 18
                && rows(activity).stream().filter(r -> !r[1].isEmpty()).count() == 11);
        // By default rows are ordered by price with ties by minutes; sortWrapper switches to
        // minutes first.
        assertSorted(rows(activity), 2, 1);
        tap(activity, R.id.sortWrapper);
        assertSorted(rows(activity), 1, 2);

        tap(activity, R.id.comfortWrapper);
        // Tapping another class filter replaces the previous one rather than combining with it,
        // and tapping the same one again brings back all 18 rows.
        assertEquals(Arrays.asList("UberX", "Детский", "Комфорт", "Комфорт", "Комфорт", "Комфорт", "Эконом"), names(activity));
        tap(activity, R.id.vipWrapper);
        assertEquals(Arrays.asList("UberBLACK", "VIP", "Бизнес", "Бизнес", "Бизнес", "Бизнес"), names(activity));
        tap(activity, R.id.peopleWrapper);
        assertEquals(Arrays.asList("XL", "Минивэн", "Минивэн"), names(activity));
        tap(activity, R.id.peopleWrapper);
        assertEquals(18, rows(activity).size());
        // a child seat: Yandex (all) and Gett's child class
        tap(activity, R.id.childWrapper);
        assertEquals(Arrays.asList("Бизнес", "Детский", "Комфорт", "Минивэн", "Эконом"), names(activity));
        tap(activity, R.id.childWrapper);
        // card payment: Gett and Uber; with comfort, their comfort classes
        tap(activity, R.id.cardWrapper);
        // The card filter does combine with a class filter: card followed by comfort leaves only
        // the comfort classes of the card services.
        assertEquals(Arrays.asList("UberBLACK", "UberX", "VIP", "XL", "Бизнес", "Детский", "Комфорт"), names(activity));
        tap(activity, R.id.comfortWrapper);
        assertEquals(Arrays.asList("UberX", "Детский", "Комфорт"), names(activity));
    }

    @Test
    public void withoutDestinationPromptsForOneAndRefusesGett() throws Exception {
        OrderActivity activity = compare(TVERSKAYA, null);
        // Without a destination there are no prices, so the price column is hidden and a prompt
        // asks for a destination.
        assertEquals(View.GONE, activity.findViewById(R.id.priceColumnHeader).getVisibility());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) prompt.findViewById(R.id.not_show_anymore)).setChecked(true);
        press(prompt, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(storage().isShowNoWhereDialog());
        // Kept so the search can be answered later through receiveResult.
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GeoSearchActivity.class.getName(), opened(activity).getComponent().getClassName());

        // No dialog is shown: without a destination, GETT_API is refused with a toast.
        assertEquals(null, order(activity, TaxiServiceAPI.GETT_API, "Комфорт"));
        assertEquals("Сервис Gett не доступен в приложении", ShadowToast.getTextOfLatestToast());

        // the chosen destination reopens the screen with it and its route
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("suggestion", ARBAT));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent reopened = opened(activity);
        assertEquals(OrderActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals(ARBAT, reopened.getSerializableExtra("dstAddress"));
        assertTrue(((PathInfo) reopened.getSerializableExtra("pathinfo")).meters > 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void promoWhereTakenAndSignInBeforeOrdering() throws Exception {
        OrderActivity activity = compare(TVERSKAYA, ARBAT);
        // NowTaxi takes promo codes, Maxim does not
        row(activity, TaxiServiceAPI.NOW_API, "Стандарт").performClick();
        activity.findViewById(R.id.promo).performClick();
        AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(promo).getView()).setText(" SPRING ");
        press(promo, DialogInterface.BUTTON_POSITIVE);
        // The spaces around the entered code are trimmed in the label.
        assertEquals("Введен промокод: SPRING", ((TextView) activity.findViewById(R.id.promo)).getText().toString());

        AlertDialog dialog = order(activity, TaxiServiceAPI.MAXIM_API, "Стандарт");
        // Choosing a MAXIM_API row hides the promo field.
        assertEquals(View.GONE, activity.findViewById(R.id.promo).getVisibility());
        // orderBtn in the confirm dialog starts the service's sign-in with the authorization
        // request code before any order is made.
        dialog.findViewById(R.id.orderBtn).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SmsAuthActivity.class.getName(), opened(activity).getComponent().getClassName());
        assertEquals(TaxiServiceAPI.AUTHORIZATION_ACTIVITY_REQUEST_CODE, signIn.requestCode);
        assertEquals(TaxiServiceAPI.MAXIM_API, signIn.intent.getIntExtra("service", 0));

        // the sign-in screen's work: the texted code verified with the service
        signInToMaxim(app);
        // RESULT_OK with no data is enough; the order then goes ahead, and the stored order names
        // the service and the class.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SearchActivity.class.getName(), opened(activity).getComponent().getClassName());
        assertEquals(TaxiServiceAPI.MAXIM_API, storage().getOrder().service);
        assertEquals("Стандарт", storage().getOrder().serviceClassName);
    }

    @Test
    public void gettIsRefusedButOrderedAtFixedPriceThroughTheExchanger() throws Exception {
        OrderActivity activity = compare(TVERSKAYA, ARBAT);
        // a business class has no fixed price
        AlertDialog dialog = order(activity, TaxiServiceAPI.YANDEX_API, "Бизнес");
        // Only the plain button is shown, labelled Понятно, because this class has no fixed price
        // to offer.
        assertEquals(View.GONE, dialog.findViewById(R.id.orderFixBtn).getVisibility());
        assertEquals("Понятно", ((TextView) dialog.findViewById(R.id.orderBtn)).getText().toString());
        dialog.dismiss();

        dialog = order(activity, TaxiServiceAPI.GETT_API, "Комфорт");
        // For GETT_API the dialog title refuses the service, ordinary ordering is hidden, and the
        // fixed price of 300 from minimalPrice is offered.
        assertEquals("Сервис Gett не доступен в приложении", shadowOf(dialog).getTitle().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.orderBtn).getVisibility());
        TextView fixed = dialog.findViewById(R.id.orderFixBtn);
        assertEquals("Заказать за 300 рублей по фиксированному тарифу", fixed.getText().toString());
        // The before and after sets of keys isolate this exchanger order, which must carry the
        // rider's phone and the chosen class as service.
        Set<String> before = new HashSet<>(Backend.exchangerOrders.keySet());
        fixed.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SearchActivity.class.getName(), opened(activity).getComponent().getClassName());
        assertEquals(TaxiServiceAPI.EXCHANGER_API, storage().getOrder().service);
        Set<String> made = new HashSet<>(Backend.exchangerOrders.keySet());
        made.removeAll(before);
        Backend.ExchangerOrder sent = Backend.exchangerOrders.get(made.iterator().next());
        assertEquals(PHONE, sent.params.get("phone"));
        assertEquals("Комфорт", sent.params.get("service"));
    }

    @Test
    public void deepLinkServicesHandOverToTheirApps() throws Exception {
        // with a destination the apps give no price, so their rows stay hidden through the filters
        OrderActivity priced = compare(NEVSKY, new Address("Дворцовая площадь, 2", "Санкт-Петербург", 59.9392, 30.3155));
        // Waiting lets the prices arrive first, and the row still stays GONE.
        waitFor(() -> row(priced, TaxiServiceAPI.DEEPLINK_LYFT_API, "Lyft").getVisibility() == View.GONE);
        tap(priced, R.id.comfortWrapper);
        tap(priced, R.id.comfortWrapper);
        // Switching comfort on and off again does not reveal the hidden row.
        assertEquals(View.GONE, row(priced, TaxiServiceAPI.DEEPLINK_LYFT_API, "Lyft").getVisibility());

        // Switched off so no destination prompt appears where the order's dialog is expected.
        storage().setShowNoWhereDialog(false);
        OrderActivity activity = compare(NEVSKY, null);
        // St Petersburg also lists the Uber and Lyft apps
        assertEquals(null, order(activity, TaxiServiceAPI.DEEPLINK_LYFT_API, "Lyft"));
        Intent lyft = opened(activity);
        assertEquals(Intent.ACTION_VIEW, lyft.getAction());
        assertTrue(lyft.getDataString(), lyft.getDataString().startsWith("lyft://ridetype?id=lyft&pickup[latitude]=59.9357"));
        order(activity, TaxiServiceAPI.DEEPLINK_UBER_API, "UberX");
        Intent uber = opened(activity);
        assertTrue(uber.getDataString(), uber.getDataString().startsWith("uber://?action=setPickup&pickup[latitude]=59.9357"));
        // The link ends with the product id of the chosen class.
        assertTrue(uber.getDataString().endsWith("product_id=uberX"));
        // Handing the trip over to another app stores no order.
        assertEquals(null, storage().getOrder());
    }
}
