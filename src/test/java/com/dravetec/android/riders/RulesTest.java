/*
 * Checks the rules the screen flows rely on by calling UserStorage, TaxiServiceAPI instances and
 * DraveTecAPI directly. Requests report through RequestResult callbacks; await, ask and received
 * turn these into values a test can compare, with failures rendered as "fail <type>: <message>".
 * Each service test gets a code from Outbox and signs in with it; trip then orders and polls until
 * the trip is finished, and cancelled orders and cancels at once. Last, the SMS sign-in screen is
 * run on a wrong code and torn down to watch its timer threads end.
 */
package com.dravetec.android.riders;

import static com.dravetec.android.riders.api.TaxiServiceAPI.STATUS_CANCELLED;
import static com.dravetec.android.riders.api.TaxiServiceAPI.STATUS_CONFIRMED;
import static com.dravetec.android.riders.api.TaxiServiceAPI.STATUS_FINISHED;
import static com.dravetec.android.riders.api.TaxiServiceAPI.STATUS_RIDING;
import static com.dravetec.android.riders.api.TaxiServiceAPI.STATUS_ROUTING;
import static com.dravetec.android.riders.api.TaxiServiceAPI.STATUS_WAITING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dravetec.android.riders.api.DraveTecAPI;
import com.dravetec.android.riders.api.Service;
import com.dravetec.android.riders.api.TaxiServiceAPI;
import com.dravetec.android.riders.api.activities.SmsAuthActivity;
import com.dravetec.android.riders.api.handlers.RequestResult;
import com.dravetec.android.riders.api.model.Address;
import com.dravetec.android.riders.api.model.PathInfo;
import com.dravetec.android.riders.helper.SecurityHelper;
import com.dravetec.android.riders.storage.Card;
import com.dravetec.android.riders.storage.Order;
import com.dravetec.android.riders.storage.UserAddresses;
import com.dravetec.android.riders.storage.UserStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import stubs.Backend;
import stubs.Device;
import stubs.Outbox;
import stubs.ZoozStub;

/** The rules and error paths the jobs rest on: storage, SMS codes, batched requests, each service's statuses and errors. */
public class RulesTest extends JobHarness {
    private static final String FROM = "Тверская улица, 7";
    private static final String TO = "улица Арбат, 10";
    private static final double DST_LAT = 55.7516;
    private static final double DST_LON = 37.5963;
    /**
     * The statuses every service must pass through, in this order; trip collapses repeats, so each
     * appears once.
     */
    private static final List<Integer> WHOLE_TRIP = Arrays.asList(STATUS_ROUTING, STATUS_CONFIRMED, STATUS_WAITING, STATUS_RIDING, STATUS_FINISHED);

    @Test
    public void storageGivesDefaultsKeepsTheObjectSetAndListsStayMutable() throws Exception {
        UserStorage storage = storage();
        assertFalse(storage.isAuthorized());
        assertTrue(storage.isShowNoWhereDialog());
        // The default current point has a latitude of exactly 55.75 (delta 0).
        assertEquals(55.75, storage.getCurrentPoint().getLat(), 0);
        storage.setPhone(PHONE);
        // Setting null clears the phone rather than keeping the old one; a null order likewise
        // leaves no active order.
        storage.setPhone(null);
        assertNull(storage.getPhone());
        storage.setOrder(new Order());
        storage.setOrder(null);
        assertFalse(storage.isHasActiveOrder());

        UserAddresses addresses = storage.getAddresses();
        addresses.otherAddresses = new ArrayList<>(Arrays.asList(new Address(FROM, "Москва", Device.LAT, Device.LON),
                new Address(TO, "Москва", DST_LAT, DST_LON)));
        storage.setAddresses(addresses);
        Order second = new Order();
        second.price = 500;
        // The history is a mutable ArrayList so that it can later be changed in place.
        storage.setHistory(new ArrayList<>(Arrays.asList(new Order(), second)));

        // read back by a fresh storage, changed in place and set again, as the profile and the search do
        setStatic(UserStorage.class, "instance", null);
        // remove must work on the list read back, so that list has to be mutable.
        storage().getAddresses().otherAddresses.remove(0);
        storage().setAddresses(storage().getAddresses());
        List<Order> history = storage().getHistory();
        history.remove(0);
        storage().setHistory(history);
        setStatic(UserStorage.class, "instance", null);
        assertEquals(TO, storage().getAddresses().otherAddresses.get(0).getAddress());
        assertEquals(1, storage().getAddresses().otherAddresses.size());
        // After the first entry is dropped, the one left is the order priced 500.
        assertEquals(500, storage().getHistory().get(0).price);
        assertEquals(1, storage().getHistory().size());
    }

    @Test
    public void smsCodeIsGroupOneOfTheFirstMatchingPattern() {
        TaxiServiceAPI gett = TaxiServiceAPI.getInstance(TaxiServiceAPI.GETT_API, app);
        // With no patterns set, nothing is found.
        assertNull(gett.searchCodeInSms("Gett", "Gett code: 1234"));
        gett.setSmsPatterns(Arrays.asList("Yandex code: (\\d+)", "Gett code: (\\d+)", "(\\d)"));
        // Patterns are tried in order: the first does not match, the second gives 1234 as group 1,
        // and the catch-all (\d) is never reached; on its own it would have given just 1.
        assertEquals("1234", gett.searchCodeInSms("Gett", "Gett code: 1234"));
        // The text has no digit, so even the catch-all finds nothing and null comes back.
        assertNull(gett.searchCodeInSms("Maxim", "Maxim: ваш код"));
    }

    @Test
    public void batchedTimesAndPricesShareOneRequestUntilTheCoordinatesChange() throws Exception {
        loadCities();
        TaxiServiceAPI gett = TaxiServiceAPI.getInstance(TaxiServiceAPI.GETT_API, app);
        // Every service is asked for the same point at once, and they share one batched request.
        Map<Service, Integer> times = ask(gett.getAllServices(), (s, h) -> gett.getArriveTime(Device.LAT, Device.LON, s, h));
        // the backend gives each of Gett's divisions a minute more than the one before it
        List<String> divisions = new ArrayList<>(Backend.tariffs("0", "1").keySet());
        Service comfort = gett.getAllServices().get(0);
        for (Service service : times.keySet()) {
            // A division is the part of a service id before the comma; the third division is index
            // 2, so its time is the first service's plus 120 seconds. The first service must be in
            // division 0 for its own check to hold.
            assertEquals(times.get(comfort) + 60 * divisions.indexOf(service.id.split(",")[0]), (int) times.get(service));
        }
        // a later handler for the same point is answered at once from the shared results
        int[] again = {0};
        // The shared result is handed over synchronously, so again[0] is already set with no wait.
        gett.getArriveTime(Device.LAT, Device.LON, comfort, received(time -> again[0] = time));
        assertEquals((int) times.get(comfort), again[0]);
        // Moving the point 0.05 degrees north starts a new request, and the farther point takes
        // longer.
        int farther = ask(Arrays.asList(comfort), (s, h) -> gett.getArriveTime(Device.LAT + 0.05, Device.LON, s, h)).get(comfort);
        assertTrue(farther > times.get(comfort));

        TaxiServiceAPI maxim = TaxiServiceAPI.getInstance(TaxiServiceAPI.MAXIM_API, app);
        List<Service> services = maxim.getAllServices();
        Map<Service, Integer> prices = ask(services, (s, h) -> maxim.getPrice(Device.LAT, Device.LON, DST_LAT, DST_LON, new PathInfo(900, 6000), s, h));
        // The prices must equal those DraveTecAPI computes in this thread from the same route
        // values, 900 and 6000.
        assertEquals(DraveTecAPI.getPricesInThisThread(services, 5, 900, 6000, 0), prices);
        // the quick order quotes a service's lowest class, its cheapest
        assertEquals(Collections.min(prices.values()), prices.get(maxim.getMinimalServiceLevel()));
        Service maximComfort = services.get(0);
        // A destination 0.1 degree farther south, with route values 1800 and 15000, costs more.
        int longer = ask(Arrays.asList(maximComfort), (s, h) -> maxim.getPrice(Device.LAT, Device.LON, DST_LAT - 0.1, DST_LON, new PathInfo(1800, 15000), s, h)).get(maximComfort);
        assertTrue(longer > prices.get(maximComfort));
    }

    @Test
    public void gettStatusesAndErrors() throws Exception {
        rider("79160000001");
        loadCities();
        TaxiServiceAPI gett = TaxiServiceAPI.getInstance(TaxiServiceAPI.GETT_API, app);
        String code = textedCode(gett);
        // A wrong code is refused with type 1 and the service's message; the right code then signs
        // in.
        assertEquals("fail 1: Код неверен", await(h -> gett.verifyAuthCode("0000", h)));
        assertEquals("received", await(h -> gett.verifyAuthCode(code, h)));
        Service comfort = gett.getAllServices().get(0);
        assertEquals(WHOLE_TRIP, trip(gett, comfort));
        // Cancelling right after ordering leaves the order in STATUS_CANCELLED.
        assertEquals(STATUS_CANCELLED, cancelled(gett, comfort));

        // Asking to pay by card with no stored card fails with type 3.
        assertEquals("fail 3: No card", order(gett, comfort, true));
        Card card = new Card();
        card.cardNumber = "5105 1051 0510 5100";
        card.holder = "IVAN IVANOV";
        card.expiresMonth = 12;
        card.expiresYear = 2030;
        card.cvc = "123";
        card.defaultCard = true;
        // the card's hash that Gett is given is the standard one, leading zero kept
        assertEquals("0ccaaf4da33d3e26162e51764d65e0314ffae922", SecurityHelper.sha1("6011111111111117"));
        storage().setCards(new ArrayList<>(Arrays.asList(card)));
        storage().setEmail("rider@example.com");
        // A default card and an email are stored, but with card acceptance switched off the card
        // order fails with type 4.
        ZoozStub.setAccepting(false);
        assertTrue(((String) order(gett, comfort, true)).startsWith("fail 4: Невозможно использовать карту по умолчанию"));
    }

    @Test
    public void yandexStatusesAndErrors() throws Exception {
        TaxiServiceAPI yandex = TaxiServiceAPI.getInstance(TaxiServiceAPI.YANDEX_API, app);
        rider("79160000002");
        loadCities();
        String code = textedCode(yandex);
        assertTrue(((String) await(h -> yandex.verifyAuthCode("0000", h))).contains("Неверный код"));
        assertEquals("received", await(h -> yandex.verifyAuthCode(code, h)));
        Service economy = yandex.getAllServices().get(0);
        assertEquals(WHOLE_TRIP, trip(yandex, economy));
        // a cancelled order is forgotten: its status is an unknown order's, a failure
        assertTrue(cancelled(yandex, economy).toString().startsWith("fail"));
    }

    @Test
    public void nowStatusesAndErrors() throws Exception {
        TaxiServiceAPI now = TaxiServiceAPI.getInstance(TaxiServiceAPI.NOW_API, app);
        signedIn();
        String code = textedCode(now);
        // a wrong code leaves NowTaxi signed out, and an order is refused as not signed in
        assertTrue(((String) await(h -> now.verifyAuthCode("0000", h))).contains("\"where\":\"code\""));
        assertFalse(now.isAuthorized());
        Service comfort = now.getAllServices().get(0);
        // Ordering while signed out fails with type 1 and asks the rider to try again.
        assertEquals("fail 1: Ошибка авторизации, попробуйте создать заказ еще раз", order(now, comfort, false));

        assertEquals("received", await(h -> now.verifyAuthCode(code, h)));
        assertEquals(WHOLE_TRIP, trip(now, comfort));
        assertEquals(STATUS_CANCELLED, cancelled(now, comfort));
    }

    @Test
    public void maximStatusesAndErrors() throws Exception {
        TaxiServiceAPI maxim = TaxiServiceAPI.getInstance(TaxiServiceAPI.MAXIM_API, app);
        rider("79160000005");
        String code = textedCode(maxim);
        assertTrue(((String) await(h -> maxim.verifyAuthCode("0000", h))).contains("Неверный код"));
        assertEquals("received", await(h -> maxim.verifyAuthCode(code, h)));
        Service comfort = maxim.getAllServices().get(0);
        assertEquals(WHOLE_TRIP, trip(maxim, comfort));
        // Cancelling an order that has already finished fails with type 1.
        assertEquals("fail 1: Заказ уже завершен", await(h -> maxim.cancelOrder(h)));

        // to a square, which has no house number
        assertFalse(await(h -> maxim.createOrder(Device.LAT, Device.LON, FROM, 55.7539, 37.6208, "Красная площадь",
                false, false, null, 0, comfort, h)).toString().startsWith("fail"));
        // Right after the order is made no driver is assigned, so the call request fails with type
        // 1.
        assertEquals("fail 1: Водитель не назначен", await(h -> maxim.sendCallRequest(h)));
        await(h -> maxim.cancelOrder(h));
        // a cancelled order leaves the active list, which reads as a finished trip
        assertEquals(STATUS_FINISHED, await(h -> maxim.getOrderStatus(h)));
    }

    @Test
    public void uberStatusesAndErrors() throws Exception {
        signedIn();
        TaxiServiceAPI uber = TaxiServiceAPI.getInstance(TaxiServiceAPI.UBER_API, app);
        // A running Activity is needed for showAuthorizationActivity to start the login screen
        // from.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        uber.showAuthorizationActivity(host);
        Intent[] login = {null};
        // The one-element array lets the lambda store the intent it polls for.
        waitFor(() -> (login[0] = shadowOf(host).getNextStartedActivity()) != null);
        // the login page answers with a redirect that carries the code, as the web view would see it
        HttpURLConnection page = (HttpURLConnection) new URL(login[0].getStringExtra("url")).openConnection();
        // Redirects are not followed, so the Location header that carries code= can be read; the
        // code is what follows those 5 characters.
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        assertTrue(await(h -> uber.verifyAuthCode("wrong", h)).toString().startsWith("fail"));
        // A wrong code leaves UBER_API signed out.
        assertFalse(uber.isAuthorized());
        assertEquals("received", await(h -> uber.verifyAuthCode(redirect.substring(redirect.indexOf("code=") + 5), h)));
        Service uberX = uber.getAllServices().get(0);
        assertEquals(WHOLE_TRIP, trip(uber, uberX));
        assertEquals(STATUS_CANCELLED, cancelled(uber, uberX));
    }

    @Test
    public void exchangerStatusesAndBackendErrors() throws Exception {
        signedIn();
        TaxiServiceAPI exchanger = TaxiServiceAPI.getInstance(TaxiServiceAPI.EXCHANGER_API, app);
        // The exchanger takes no Service, so null is passed throughout.
        assertEquals(WHOLE_TRIP, trip(exchanger, null));
        // Cancelling after completion fails with the backend's message, and an order cancelled at
        // once is afterwards reported as unknown.
        assertEquals("fail 1: order completed", await(h -> exchanger.cancelOrder(h)));
        assertEquals("fail 1: unknown order", cancelled(exchanger, null));
        // Without a phone, the exchanger refuses the order with type 1.
        storage().setPhone(null);
        assertEquals("fail 1: Не указан телефон или адрес подачи", order(exchanger, null, false));
    }

    @Test
    public void smsAuthScreenRefusesAWrongCode() throws Exception {
        signedIn();
        // Threads alive before the screen starts, so that the screen's own threads can be told
        // apart.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<SmsAuthActivity> controller = Robolectric.buildActivity(SmsAuthActivity.class,
                new Intent(app, SmsAuthActivity.class).putExtra("service", TaxiServiceAPI.GETT_API)).setup();
        SmsAuthActivity screen = controller.get();
        ((EditText) screen.findViewById(R.id.smsCode)).setText("0000");
        screen.findViewById(R.id.buttonAuth).performClick();
        waitFor(() -> "Код неверен".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());

        // leaving the screen stops its polling
        List<Thread> polling = new ArrayList<>(Thread.getAllStackTraces().keySet());
        // Keeps only the threads started since then whose names begin with Timer, as
        // java.util.Timer names its threads by default.
        polling.removeIf(thread -> before.contains(thread) || !thread.getName().startsWith("Timer"));
        // The controller runs the lifecycle down through destroy, and the test then waits for
        // every collected thread to end.
        controller.pause().stop().destroy();
        waitFor(() -> polling.stream().noneMatch(Thread::isAlive));
    }

    /**
     * A signed-in rider with a phone of this test's own: the stand-ins keep each phone's sign-in,
     * orders and cards for the whole run.
     */
    private void rider(String phone) {
        storage().setPhone(phone);
        // Marks the rider as signed in to the app; each service still needs its own code.
        storage().setAuthorized(true);
    }

    private void loadCities() throws Exception {
        // received ignores failures, so a failed load leaves the cities empty and the wait is
        // never met.
        DraveTecAPI.getCitiesConfig(received(cities -> storage().setCities(cities)));
        waitFor(() -> !storage().getCities().isEmpty());
    }

    /** Asks the service to text its code to the rider's phone; the code in the stand-in's text. */
    private String textedCode(TaxiServiceAPI api) throws Exception {
        // the text comes while the request runs, before its answer
        assertEquals("received", await(h -> api.sendSms(storage().getPhone(), h)));
        // take hands back the texts sent so far; the first must be addressed to the rider's phone.
        Outbox.Sms sms = Outbox.take().get(0);
        assertEquals(storage().getPhone(), sms.to);
        return sms.text.replaceAll("\\D", "");
    }

    private static Object order(TaxiServiceAPI api, Service service, boolean card) throws Exception {
        // The same route for every service, from the device point to DST_LAT, DST_LON, with card
        // payment chosen by the caller.
        return await(h -> api.createOrder(Device.LAT, Device.LON, FROM, DST_LAT, DST_LON, TO, card, false, null, 0, service, h));
    }

    /** Orders a trip and polls its status until it is finished: the statuses seen, each once. */
    private static List<Integer> trip(TaxiServiceAPI api, Service service) throws Exception {
        Object id = order(api, service, false);
        assertFalse(id.toString(), id.toString().startsWith("fail"));
        List<Integer> seen = new ArrayList<>();
        // At most 20 polls, stopping once STATUS_FINISHED is seen; a trip not finished by then
        // returns without it and fails the comparison.
        for (int poll = 0; poll < 20 && !seen.contains(STATUS_FINISHED); poll++) {
            Object status = await(h -> api.getOrderStatus(h));
            // A status equal to the previous one is skipped, so ROUTING, ROUTING, CONFIRMED is
            // recorded as ROUTING, CONFIRMED.
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(status)) {
                seen.add((Integer) status);
            }
        }
        return seen;
    }

    /** The status of an order cancelled at once. */
    private static Object cancelled(TaxiServiceAPI api, Service service) throws Exception {
        order(api, service, false);
        // The cancel itself must succeed with no value before the status is read.
        assertEquals("received", await(h -> api.cancelOrder(h)));
        return await(h -> api.getOrderStatus(h));
    }

    /** Runs a request and waits for its answer: the value received ("received" for none), or "fail <type>: <message>". */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object await(Consumer<RequestResult> request) throws Exception {
        AtomicReference<Object> answer = new AtomicReference<>();
        request.accept(new RequestResult() {
            @Override
            public void received(Object result) {
                // A null result is stored as received because a null reference means not yet
                // answered.
                answer.set(result == null ? "received" : result);
            }

            @Override
            public void fail(Integer type, String msg) {
                answer.set("fail " + type + ": " + msg);
            }
        });
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    /** Asks for each service's value at once; waits until every handler is answered. */
    private static Map<Service, Integer> ask(List<Service> services, BiConsumer<Service, RequestResult<Integer>> request) throws Exception {
        // ConcurrentHashMap, because answers may be put from callback threads while the test
        // thread reads the size.
        Map<Service, Integer> answers = new ConcurrentHashMap<>();
        for (Service service : services) {
            request.accept(service, received(value -> answers.put(service, value)));
        }
        // Services must be distinct: duplicates share one key, so the count would never reach the
        // list's size.
        waitFor(() -> answers.size() == services.size());
        return answers;
    }

    private static <T> RequestResult<T> received(Consumer<T> onResult) {
        return new RequestResult<T>() {
            @Override
            public void received(T result) {
                onResult.accept(result);
            }

            @Override
            public void fail(Integer type, String msg) {
            }
        };
    }
}
