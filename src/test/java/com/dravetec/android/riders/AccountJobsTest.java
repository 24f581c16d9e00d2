/*
 * Drives the account screens end to end under Robolectric against the Backend server: profile
 * settings, payment cards, trip history, tariffs, the update prompt and the traffic log. Each test
 * starts from JobHarness's fresh device, moves between screens with launch() and the intents they
 * start, and checks both the views and what UserStorage holds afterwards. The dialog and click
 * helpers idle the main looper, so posted work runs before each assert. waitFor covers work that
 * is answered by background requests.
 */
package com.dravetec.android.riders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dravetec.android.riders.api.DraveTecAPI;
import com.dravetec.android.riders.api.TaxiServiceAPI;
import com.dravetec.android.riders.api.model.Address;
import com.dravetec.android.riders.api.model.DriverInfo;
import com.dravetec.android.riders.dialogs.RetryDialogHandler;
import com.dravetec.android.riders.log.TrafficLoggingHttpClient;
import com.dravetec.android.riders.storage.Card;
import com.dravetec.android.riders.storage.Order;
import com.dravetec.android.riders.storage.UserStorage;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubs.Backend;
import stubs.StubServer;

public class AccountJobsTest extends JobHarness {

    /**
     * Two distinct addresses, so a test can tell which field or list a chosen place landed in.
     */
    private static final Address HOME = new Address("Тверская улица, 7", "Москва", 55.7583, 37.6120);
    private static final Address OFFICE = new Address("Арбат, 10", "Москва", 55.7520, 37.5960);

    /** Opens the map of a signed-in rider once its cities are loaded. */
    private MapActivity map() throws Exception {
        // Returns only after the map's startup load has put cities into storage, so menu clicks
        // find a map that has finished starting.
        signedIn();
        MapActivity map = launch(MapActivity.class);
        waitFor(() -> !storage().getCities().isEmpty());
        return map;
    }

    /** Opens the screen of the given class that the activity started, skipping any other. */
    private static Intent openedScreen(Activity activity, Class<?> cls) throws Exception {
        // A one-slot array lets the lambda hand its result out, because captured locals must be
        // effectively final.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent;
            // Each started intent is consumed as it is read. Intents for other screens that come
            // before the match are dropped and won't reach opened() later, while the loop stops at
            // the first match so any later intents stay queued.
            while (found[0] == null && (intent = shadowOf(activity).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static AlertDialog dialog() {
        // Idling first lets a dialog whose creation was posted to the main looper exist before the
        // latest one is fetched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles so the work posted by the click runs before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void chooseAddress(Activity activity, int wrapper, Address address) {
        click(activity, wrapper);
        // The wrapper must start GeoSearchActivity for a result. The test then answers as that
        // screen would, with the address under the "suggestion" extra.
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GeoSearchActivity.class.getName(), search.getComponent().getClassName());
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("suggestion", address));
    }

    private static int resourceOf(ImageView view) {
        // Robolectric records which resource id a drawable was created from, and that is how the
        // shown picture is identified.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void profileSavesWhatIsTypedAndChosenAndChangingTheNumberLogsOut() throws Exception {
        // Settings is reached through the map's menu, as a rider would reach it.
        SettingsActivity settings = launch(SettingsActivity.class, openedScreenOf(map(), R.id.settingsMenuItem, SettingsActivity.class));
        // The stored PHONE digits are shown formatted: 79161234567 becomes +7 (916)123-45-67.
        assertEquals("+7 (916)123-45-67", text(settings, R.id.phone));
        ((EditText) settings.findViewById(R.id.name)).setText("Иван");
        ((EditText) settings.findViewById(R.id.email)).setText("ivan@example.com");
        // Name and email reach storage straight from the text fields, with no save button pressed.
        assertEquals("Иван", storage().getName());
        assertEquals("ivan@example.com", storage().getEmail());

        chooseAddress(settings, R.id.homeAddressWrapper, HOME);
        chooseAddress(settings, R.id.workAddressWrapper, OFFICE);
        // The new-place row adds to otherAddresses instead of replacing a field, so OFFICE can be
        // both the work address and an extra place.
        chooseAddress(settings, R.id.newPlaceWrapper, OFFICE);
        assertEquals(HOME, storage().getAddresses().homeAddress);
        assertEquals(OFFICE.address, text(settings, R.id.workAddressText));
        ViewGroup places = (ViewGroup) settings.findViewById(R.id.placesWrapper);
        assertEquals(OFFICE.address, ((TextView) places.getChildAt(0).findViewById(R.id.placeName)).getText().toString());
        // Tapping an extra place asks for confirmation. The positive button removes it from both
        // the screen and storage.
        places.getChildAt(0).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, places.getChildCount());
        assertTrue(storage().getAddresses().otherAddresses.isEmpty());

        click(settings, R.id.avatarImageView);
        // Item positions count from zero, so index 2 is the third avatar, avatar_3.
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(R.drawable.avatar_3, storage().getAvatarRescourceId());
        assertTrue(storage().isAvatarSelected());
        assertEquals(R.drawable.avatar_3, resourceOf((ImageView) settings.findViewById(R.id.avatarImageView)));

        // Writing the service's stored code directly makes that service count as signed in, so the
        // test can check that changing the number signs it out too. commit() writes at once,
        // before getInstance reads it.
        app.getSharedPreferences("com.metataxi.gett", 0).edit().putString("secretCode", "secret").commit();
        assertTrue(TaxiServiceAPI.getInstance(TaxiServiceAPI.GETT_API, app).isAuthorized());
        click(settings, R.id.changeNumberLink);
        // Confirming signs out of both the app and the service, opens LoginActivity and finishes
        // settings.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(storage().isAuthorized());
        assertFalse(TaxiServiceAPI.getInstance(TaxiServiceAPI.GETT_API, app).isAuthorized());
        assertEquals(LoginActivity.class.getName(), opened(settings).getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    private static Intent openedScreenOf(Activity activity, int menuItem, Class<?> cls) throws Exception {
        click(activity, menuItem);
        return openedScreen(activity, cls);
    }

    /**
     * Fills every field and presses OK. Owner and code are fixed, and the number and expiry are
     * typed as raw digits for the screen to format.
     */
    private static void fillCard(CardActivity card, String number, String expires) {
        ((EditText) card.findViewById(R.id.cardnumber)).setText(number);
        ((EditText) card.findViewById(R.id.cardowner)).setText("IVAN PETROV");
        ((EditText) card.findViewById(R.id.expires)).setText(expires);
        ((EditText) card.findViewById(R.id.cvc)).setText("123");
        click(card, R.id.ok);
    }

    @Test
    public void cardsAreAddedListedMadeDefaultDeletedAndEdited() throws Exception {
        // setup() runs create, start and resume. The controller is kept so the list screen can be
        // paused and resumed later.
        ActivityController<CardsActivity> cards = Robolectric.buildActivity(CardsActivity.class).setup();
        for (String number : new String[]{"4111111111111111", "5555555555554444"}) {
            click(cards.get(), R.id.addcard);
            CardActivity card = launch(CardActivity.class, opened(cards.get()));
            // Expiry typed as MMYY digits. It is shown later as 12/27.
            fillCard(card, number, "1227");
            assertTrue(card.isFinishing());
        }
        // Pausing and resuming makes the list rebuild from storage, which now holds both new
        // cards.
        cards.pause().resume();
        ViewGroup rows = (ViewGroup) cards.get().findViewById(R.id.cardsWrapper);
        assertEquals(2, rows.getChildCount());
        assertEquals("4444", ((TextView) rows.getChildAt(1).findViewById(R.id.last4digits)).getText().toString());
        assertEquals(R.drawable.mastercard_logo, resourceOf((ImageView) rows.getChildAt(1).findViewById(R.id.cardIcon)));
        // The first card added became the default.
        assertEquals("4111111111111111", storage().getDefaultCard().cardNumber);

        // Clicking a row makes that card the default.
        rows.getChildAt(1).performClick();
        // read back as a new start of the app reads it; the running app keeps its own storage
        UserStorage running = storage();
        // With the singleton cleared, storage() builds a new UserStorage from what the preferences
        // hold.
        setStatic(UserStorage.class, "instance", null);
        assertEquals("5555555555554444", storage().getDefaultCard().cardNumber);
        // the security code is not kept on the device
        assertEquals(null, storage().getDefaultCard().cvc);
        // The running instance goes back in, so the rest of the test works with that same instance
        // again.
        setStatic(UserStorage.class, "instance", running);
        // Only the default row shows the mark, so the first row's mark is hidden now.
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.defaultImageView).getVisibility());

        // Deleting the default card leaves the remaining card as the default.
        rows.getChildAt(1).findViewById(R.id.trashBtn).performClick();
        assertEquals(1, rows.getChildCount());
        assertEquals("4111111111111111", storage().getDefaultCard().cardNumber);

        // The "card" extra is the card's index in the stored list. Index 0 opens the only card
        // left.
        CardActivity edit = launch(CardActivity.class, new Intent(app, CardActivity.class).putExtra("card", 0));
        // Stored digits are shown in groups of four, and the expiry as MM/YY.
        assertEquals("4111 1111 1111 1111", text(edit, R.id.cardnumber));
        assertEquals("12/27", text(edit, R.id.expires));
        ((EditText) edit.findViewById(R.id.cardowner)).setText("PETR IVANOV");
        ((EditText) edit.findViewById(R.id.cvc)).setText("321");
        click(edit, R.id.ok);
        // Editing replaces the card in place: there is still one card, now with the new holder.
        assertEquals(1, storage().getCards().size());
        assertEquals("PETR IVANOV", storage().getCards().get(0).holder);
    }

    @Test
    public void cardChecksAndFormatting() throws Exception {
        // OK with every field empty shows the required-fields toast and stores nothing.
        CardActivity card = launch(CardActivity.class);
        click(card, R.id.ok);
        assertEquals("Все поля обязательны для заполнения", ShadowToast.getTextOfLatestToast());
        // This number differs from the accepted one only in its last digit and is rejected, yet
        // the typed text is still formatted.
        fillCard(card, "4111111111111112", "0327");
        assertEquals("Неправильный номер карты", ShadowToast.getTextOfLatestToast());
        assertTrue(storage().getCards().isEmpty());
        assertEquals("4111 1111 1111 1112", text(card, R.id.cardnumber));
        assertEquals("03/27", text(card, R.id.expires));
        assertTrue(card.isValidCardNumber("4111111111111111"));
        assertFalse(card.isValidCardNumber("0000"));

        // Tapping the expiry opens the month and year pickers. The month is written without a
        // leading zero and the year as its last two digits, so 3 and 2027 give 3/27.
        click(card, R.id.expires);
        AlertDialog picker = dialog();
        ((NumberPicker) picker.findViewById(R.id.monthPicker)).setValue(3);
        ((NumberPicker) picker.findViewById(R.id.yearPicker)).setValue(2027);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("3/27", text(card, R.id.expires));
    }

    /** Orders by Gett with the given payment and due time, through a screen's retry handler. */
    private static void orderByGett(Activity screen, boolean card, long due) throws Exception {
        // Only the pickup at HOME is filled in, with zeros and nulls for the destination. The
        // service's answer reaches the given screen through the RetryDialogHandler.
        TaxiServiceAPI.getInstance(TaxiServiceAPI.GETT_API, screen).createOrder(HOME.lat, HOME.lng, HOME.address,
                0.0, 0.0, null, card, false, null, due, null, new RetryDialogHandler<String>(screen) {
                });
    }

    @Test
    public void cardPaymentWithoutACardOffersToAddOne() throws Exception {
        // A signed-in rider with no card saved, because each test starts on a fresh device.
        signedIn();
        Activity screen = launch(CardsActivity.class);
        orderByGett(screen, true, 0);
        // The order is answered on a background thread, so the dialog is waited for rather than
        // read at once.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        // Accepting the offer opens CardActivity.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(CardActivity.class.getName(), opened(screen).getComponent().getClassName());
    }

    @Test
    public void failuresOfferRetryOrShowAToast() throws Exception {
        signedIn();
        String backend = DraveTecAPI.TM_SERVER;
        // Pointing the server at an /offline path on a freshly started StubServer makes the tariff
        // request fail, so the retry dialog appears.
        DraveTecAPI.TM_SERVER = StubServer.start() + "/offline";
        Intent intent = new Intent(app, TariffActivity.class).putExtra("service", 1).putExtra("cityId", 0);
        TariffActivity tariff = launch(TariffActivity.class, intent);
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        // The address is restored before any button is pressed. The test expects the tariff text
        // to load after the negative button, from the restored address.
        DraveTecAPI.TM_SERVER = backend;
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> tariff.findViewById(R.id.progressWrapper).getVisibility() == View.GONE);
        assertTrue(text(tariff, R.id.tariffText).contains("посадка"));

        // A cash order due one hour ahead (3600000 ms) is refused with a toast instead of a retry
        // dialog.
        orderByGett(tariff, false, System.currentTimeMillis() + 3600000);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("только с помощью карты"));
    }

    @Test
    public void historyListsPastTripsAndOpensOneWithItsDetails() throws Exception {
        // A finished trip paid by card, placed in history before the map starts.
        Order order = new Order();
        order.address = HOME;
        order.dstAddress = OFFICE;
        order.orderTime = System.currentTimeMillis();
        order.cardpayment = true;
        order.cardNumber = "5555555555554444";
        order.driverInfo = new DriverInfo();
        order.driverInfo.name = "Алексей";
        order.driverInfo.phone = "+7 (926) 123-45-67";
        storage().setHistory(new ArrayList<>(Arrays.asList(order)));

        HistoryActivity history = launch(HistoryActivity.class, openedScreenOf(map(), R.id.historyMenuItem, HistoryActivity.class));
        ListView list = (ListView) history.findViewById(R.id.listView);
        // getView builds the row directly, with no layout pass of the list needed.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(OFFICE.address, ((TextView) row.findViewById(R.id.dstAddress)).getText().toString());
        list.performItemClick(row, 0, 0);

        OrderDetailsActivity details = launch(OrderDetailsActivity.class, opened(history));
        assertEquals(HOME.address, text(details, R.id.address));
        assertEquals(OFFICE.address, text(details, R.id.dstAddress));
        assertEquals("Алексей", text(details, R.id.driverName));
        // The driver's phone is shown without spaces, brackets or dashes: +7 (926) 123-45-67
        // becomes +79261234567.
        assertEquals("+79261234567", text(details, R.id.driverPhone));
        // Only the last four digits of the stored card number are shown, and the cash mark is
        // hidden for a trip paid by card.
        assertEquals("4444", text(details, R.id.last4digits));
        assertEquals(View.GONE, details.findViewById(R.id.cashPayment).getVisibility());
    }

    @Test
    public void tariffsListTheCityServicesAndShowOneServiceText() throws Exception {
        TariffsActivity tariffs = launch(TariffsActivity.class, openedScreenOf(map(), R.id.tariffs, TariffsActivity.class));
        ListView list = (ListView) tariffs.findViewById(R.id.tarifsListView);
        // The city offers five services. Position 3 opens the tariff screen of the MAXIM_API
        // service.
        assertEquals(5, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);

        TariffActivity tariff = launch(TariffActivity.class, opened(tariffs));
        assertEquals(TaxiServiceAPI.getInstance(TaxiServiceAPI.MAXIM_API, app).getDisplayName(), text(tariff, R.id.title));
        waitFor(() -> tariff.findViewById(R.id.progressWrapper).getVisibility() == View.GONE);
        // Each tariff entry puts the word once into the text, so splitting on it gives one piece
        // more than there are entries.
        assertEquals(Backend.tariffs("0", "5").entrySet().size(), text(tariff, R.id.tariffText).split("посадка").length - 1);
    }

    @Test
    public void anOutdatedVersionOpensTheUpdateScreen() throws Exception {
        // Raising the minimum version that Backend reports makes the map's version check open
        // UpdateActivity. The static is reset in finally so that later tests see the usual value.
        Backend.minimumVersion = 200000;
        try {
            UpdateActivity update = launch(UpdateActivity.class, openedScreen(map(), UpdateActivity.class));
            click(update, R.id.updateButton);
            Intent market = opened(update);
            // The update button opens the app's store page with a view intent.
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertEquals("market://details?id=com.dravetec.android.riders", market.getDataString());
        } finally {
            Backend.minimumVersion = 110000;
        }
    }

    @Test
    public void trafficIsPostedToTheBackendLog() throws Exception {
        signedIn();
        // The logging client posts each request and response to the backend's /mobile/log, tagged
        // with the signed-in phone.
        TrafficLoggingHttpClient client = new TrafficLoggingHttpClient(app);
        // Responses containing need_update may already be in the log, so the expected count is
        // measured from what is already there.
        int responses = logged("traffic_response", "need_update");
        // A value that varies between runs, so only this test's requests match the request count.
        String version = String.valueOf(System.nanoTime() % 100000);
        for (int call = 0; call < 2; call++) {
            HttpGet request = new HttpGet(DraveTecAPI.TM_SERVER + "/mobile/check-version?platform=android&version=" + version);
            assertTrue(EntityUtils.toString(client.execute(request).getEntity()).contains("need_update"));
        }
        // a reply without a body (HEAD) passes too
        HttpHead head = new HttpHead(DraveTecAPI.TM_SERVER + "/mobile/check-version?platform=android&version=" + version);
        assertEquals(200, client.execute(head).getStatusLine().getStatusCode());
        // Each request, and the response of both GETs, reaches the log; none holds back the next.
        waitFor(() -> logged("traffic_request", "version=" + version) == 3
                && logged("traffic_response", "need_update") == responses + 2);
    }

    /**
     * Counts log entries of the given type for PHONE whose data contains part. It scans a copy,
     * because background requests may still be adding entries.
     */
    private static int logged(String type, String part) {
        int count = 0;
        for (Map<String, String> entry : new ArrayList<>(Backend.received("/mobile/log"))) {
            if (type.equals(entry.get("type")) && PHONE.equals(entry.get("phone")) && entry.get("data").contains(part)) {
                count++;
            }
        }
        return count;
    }
}
