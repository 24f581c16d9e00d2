/*
 * Exercises address search: suggestions for typed text, favourites and past trips shown before
 * anything is typed, removing trips by long press, speech input, and picking a point on the map.
 * Most tests open GeoSearchActivity from the map as a signed-in rider. They read the list's
 * adapter to compare the offered Address values, and check what the screen returns under the
 * "suggestion" extra when it finishes. typed() waits for a new suggestions adapter, so each call
 * sees only the answers to its own text.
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
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dravetec.android.riders.adapters.AddressSuggestionsAdapter;
import com.dravetec.android.riders.api.model.Address;
import com.dravetec.android.riders.storage.Order;
import com.dravetec.android.riders.storage.UserAddresses;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Device;

public class GeoSearchJobsTest extends JobHarness {
    /**
     * Fixed places that the tests compare, by equals, with list items and with returned results.
     */
    private static final Address HOME = new Address("Тверская улица, 7", "Москва", 55.7583, 37.612);
    private static final Address WORK = new Address("Никольская улица, 10", "Москва", 55.7581, 37.6245);
    private static final Address GYM = new Address("Мясницкая улица, 20", "Москва", 55.764, 37.637);
    private static final Address PARK = new Address("Парк Горького", "Москва", 55.7298, 37.6011);

    @Test
    public void suggestionsNearThePointWithMatchingAirportsFirst() throws Exception {
        GeoSearchActivity search = openSearch(R.id.placeButton);
        // Only two letters are typed, so both the airports and the geocoder's streets match.
        List<Address> found = typed(search, "во");
        for (int i = 0; i < 4; i++) {
            // The four airports whose text contains the typed letters come first.
            assertTrue(found.get(i).airport && found.get(i).address.contains("во"));
        }
        // Then the geocoder's streets and places, Moscow's (nearest) first.
        assertEquals(Arrays.asList("Киевский вокзал", "Ленинградский вокзал", "Московский вокзал", "Дворцовая площадь"),
                names(found.subList(4, found.size())));
        ((ListView) search.findViewById(R.id.placesListView)).performItemClick(null, 0, 0);
        assertTrue(search.isFinishing());
        assertEquals(found.get(0), shadowOf(search).getResultIntent().getSerializableExtra("suggestion"));
    }

    @Test
    public void favouritesFirstAndAStreetNeedsAHouseNumber() throws Exception {
        UserAddresses places = new UserAddresses();
        places.homeAddress = HOME;
        places.workAddress = WORK;
        places.otherAddresses = new ArrayList<>(Arrays.asList(GYM));
        storage().setAddresses(places);
        // The list shows home, work and the other place, then PARK from the trip. HOME, the trip's
        // pickup, is shown only once.
        storage().setHistory(new ArrayList<>(Arrays.asList(trip(HOME, PARK))));
        GeoSearchActivity search = openSearch(R.id.address_ll);
        assertEquals(Arrays.asList(HOME, WORK, GYM, PARK), items(search));
        // Show on map is hidden before any text is entered.
        assertEquals(View.GONE, search.findViewById(R.id.showOnMap).getVisibility());

        ((ListView) search.findViewById(R.id.placesListView)).performItemClick(null, 3, 3);
        EditText field = (EditText) search.findViewById(R.id.addressEditText);
        assertEquals("Парк Горького, ", field.getText().toString());
        assertFalse(search.isFinishing());
        // Done on the unfinished text asks for the house number and keeps the screen open.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Введите номер дома", ShadowToast.getTextOfLatestToast());
        // the suggestions for the picked text come before the next text is typed
        waitFor(() -> listAdapter(search) instanceof AddressSuggestionsAdapter);

        // With a house number typed, the first suggestion is returned with exactly that text.
        List<Address> found = typed(search, "Мясницкая улица, 20");
        ((ListView) search.findViewById(R.id.placesListView)).performItemClick(null, 0, 0);
        assertTrue(search.isFinishing());
        Address picked = (Address) shadowOf(search).getResultIntent().getSerializableExtra("suggestion");
        assertEquals("Мясницкая улица, 20", picked.address);
        assertEquals(found.get(0), picked);
    }

    @Test
    public void longPressRemovesTheTripsWithThatAddress() throws Exception {
        storage().setHistory(new ArrayList<>(Arrays.asList(trip(HOME, PARK), trip(WORK, HOME), trip(WORK, GYM))));
        GeoSearchActivity search = openSearch(R.id.placeButton);
        ListView list = (ListView) search.findViewById(R.id.placesListView);
        // Item 0 is HOME. Confirming removes every trip with HOME at either end, so trip(HOME,
        // PARK) and trip(WORK, HOME) go, trip(WORK, GYM) stays, and the list shows both ends of
        // the remaining trip.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, storage().getHistory().size());
        assertEquals(Arrays.asList(WORK, GYM), items(search));
    }

    @Test
    public void speechFillsTheTextAndAPointOnTheMapIsReturned() throws Exception {
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "speech.recognizer";
        recognizer.activityInfo.name = "Recognizer";
        // Gives the package manager an activity for the speech intent, so the intent started from
        // the button resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        GeoSearchActivity search = openSearch(R.id.placeButton);

        search.findViewById(R.id.speechBtn).performClick();
        Intent speech = opened(search);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        // The recognizer's first result becomes the search text, and suggestions for it follow.
        shadowOf(search).receiveResult(speech, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Никольская улица, 10"))));
        waitFor(() -> listAdapter(search) instanceof AddressSuggestionsAdapter);
        assertEquals("Никольская улица, 10", items(search).get(0).address);

        // Show on map passes the current text to PlaceActivity. Its result is returned unchanged
        // and the search finishes.
        search.findViewById(R.id.showOnMap).performClick();
        Intent place = opened(search);
        assertEquals(PlaceActivity.class.getName(), place.getComponent().getClassName());
        assertEquals("Никольская улица, 10", place.getStringExtra("text"));
        shadowOf(search).receiveResult(place, Activity.RESULT_OK, new Intent().putExtra("suggestion", WORK));
        assertTrue(search.isFinishing());
        assertEquals(WORK, shadowOf(search).getResultIntent().getSerializableExtra("suggestion"));
    }

    @Test
    public void placeJumpsToTheTextAndReturnsTheCentreAddress() throws Exception {
        PlaceActivity place = launch(PlaceActivity.class, new Intent(app, PlaceActivity.class).putExtra("text", "Никольская улица, 10"));
        // The screen's private map field is read by reflection to find where the camera is.
        Field field = PlaceActivity.class.getDeclaredField("map");
        field.setAccessible(true);
        GoogleMap map = (GoogleMap) field.get(place);
        // The camera first jumps to the place found for the text, WORK.
        waitFor(() -> map.getCameraPosition().target.latitude == WORK.lat);
        place.findViewById(R.id.meBtn).performClick();
        // The me button centres the map on the device position.
        assertEquals(Device.LAT, map.getCameraPosition().target.latitude, 1e-6);
        place.findViewById(R.id.ok).performClick();
        waitFor(place::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(place).getResultCode());
        Address picked = (Address) shadowOf(place).getResultIntent().getSerializableExtra("suggestion");
        // OK returns the address at the centre, which is HOME's street at the device position.
        assertEquals("Тверская улица, 7", picked.address);
    }

    /** The search screen as the map opens it from the given row, once the map has the cities. */
    private GeoSearchActivity openSearch(int row) throws Exception {
        // Waits until the cities are loaded and the current point is at HOME's latitude with no
        // address set yet, so every test starts from the same map state.
        signedIn();
        MapActivity map = launch(MapActivity.class);
        waitFor(() -> !storage().getCities().isEmpty() && storage().getCurrentPoint().address == null
                && Math.abs(storage().getCurrentPoint().lat - HOME.lat) < 1e-6);
        map.findViewById(row).performClick();
        return launch(GeoSearchActivity.class, opened(map));
    }

    private static List<Address> typed(GeoSearchActivity search, String text) throws Exception {
        ListAdapter before = listAdapter(search);
        ((EditText) search.findViewById(R.id.addressEditText)).setText(text);
        // Waits for a suggestions adapter other than the one shown before the text changed, so
        // results for earlier text are not taken as answers to this text.
        waitFor(() -> listAdapter(search) instanceof AddressSuggestionsAdapter && listAdapter(search) != before);
        return items(search);
    }

    private static ListAdapter listAdapter(GeoSearchActivity search) {
        return ((ListView) search.findViewById(R.id.placesListView)).getAdapter();
    }

    private static List<Address> items(GeoSearchActivity search) {
        List<Address> result = new ArrayList<>();
        for (int i = 0; i < listAdapter(search).getCount(); i++) {
            // Each item is cast to Address, so every row in the list must hold one.
            result.add((Address) listAdapter(search).getItem(i));
        }
        return result;
    }

    private static List<String> names(List<Address> list) {
        List<String> result = new ArrayList<>();
        for (Address address : list) {
            result.add(address.address);
        }
        return result;
    }

    private static Order trip(Address from, Address to) {
        Order order = new Order();
        order.address = from;
        order.dstAddress = to;
        return order;
    }
}
