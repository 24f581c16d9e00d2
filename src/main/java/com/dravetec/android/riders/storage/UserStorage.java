/*
 * Process-wide store for the user's profile, flags, active order, cards, order history, cities and
 * saved addresses. Each value sits in a typed storage variable under the shared tag and its own
 * key. A single instance is created on the first request and reused after that. Most getters and
 * setters pass straight through to the matching variable. A few methods derive values: the display
 * name, a city looked up by id, the default card, and whether an order is active. The defaults
 * given at construction apply until a value is set.
 */
package com.dravetec.android.riders.storage;

import android.content.Context;

import com.google.gson.Gson;
import com.dravetec.android.riders.api.model.Address;
import com.dravetec.android.riders.api.model.City;
import com.dravetec.android.riders.util.storagevariable.BooleanStorageVariable;
import com.dravetec.android.riders.util.storagevariable.IntegerStorageVariable;
import com.dravetec.android.riders.util.storagevariable.ObjectStorageVariable;
import com.dravetec.android.riders.util.storagevariable.StringStorageVariable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserStorage {
    /**
     * The single shared instance, built on the first getInstance call and never replaced.
     */
    private static UserStorage instance;
    private static String STORAGE_TAG = "metataxi-storage";

    private StringStorageVariable name;
    private StringStorageVariable surname;
    private StringStorageVariable phone;
    private StringStorageVariable email;
    private BooleanStorageVariable authorized;
    private BooleanStorageVariable avatarSelected;
    private BooleanStorageVariable showNowhereDialog;
    private BooleanStorageVariable showThankyouDialog;
    private IntegerStorageVariable avatarRescourceId;
    private ObjectStorageVariable<Order> order = null;
    private ObjectStorageVariable<Address> currentPoint;
    private ObjectStorageVariable<List<Card>> cards;
    private ObjectStorageVariable<List<Order>> history;
    private ObjectStorageVariable<List<City>> cities;

    private ObjectStorageVariable<UserAddresses> addresses = null;

    private Gson gson = new Gson();


    /**
     * Private, so instances come only from getInstance. Every value gets its own key under
     * STORAGE_TAG.
     */
    private UserStorage(Context context) {
        name = new StringStorageVariable(context, STORAGE_TAG, "name", null);
        surname = new StringStorageVariable(context, STORAGE_TAG, "surname", null);
        phone = new StringStorageVariable(context, STORAGE_TAG, "phone", null);
        email = new StringStorageVariable(context, STORAGE_TAG, "email", null);

        // Flags default to false, except showNowhereDialog below, which starts as true. The avatar
        // resource id starts at 0.
        authorized = new BooleanStorageVariable(context, STORAGE_TAG, "authorized", Boolean.FALSE);
        avatarSelected = new BooleanStorageVariable(context, STORAGE_TAG, "avatarSelected", Boolean.FALSE);
        showNowhereDialog = new BooleanStorageVariable(context, STORAGE_TAG, "showNowhereDialog", Boolean.TRUE);
        showThankyouDialog = new BooleanStorageVariable(context, STORAGE_TAG, "showThankyouDialog", Boolean.FALSE);
        avatarRescourceId = new IntegerStorageVariable(context, STORAGE_TAG, "avatarRescourceId", 0);


        // The order defaults to null, which isHasActiveOrder reads as no active order. The
        // list-valued variables below get empty lists as defaults.
        order = new ObjectStorageVariable<Order>(context, STORAGE_TAG, "order", null, Order.class);
        currentPoint = new ObjectStorageVariable<Address>(context, STORAGE_TAG, "currentPoint", new Address(null, null, 55.75, 37.6167), Address.class);
        addresses = new ObjectStorageVariable<UserAddresses>(context, STORAGE_TAG, "userAddresses", new UserAddresses(), UserAddresses.class);
        cards = new ObjectStorageVariable<List<Card>>(context, STORAGE_TAG, "cards", new ArrayList<Card>(), Card[].class);
        history = new ObjectStorageVariable<List<Order>>(context, STORAGE_TAG, "history", new ArrayList<Order>(), Order[].class);
        cities = new ObjectStorageVariable<List<City>>(context, STORAGE_TAG, "cities", new ArrayList<City>(), City[].class);
    }


    /**
     * Created lazily on the first call. Only that first call's context builds the variables;
     * contexts passed later are ignored.
     */
    public static UserStorage getInstance(Context context) {
        if (instance == null) {
            instance = new UserStorage(context);
        }
        return instance;
    }

    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    /**
     * Name and surname count only if they are non-blank after trimming. With both, the result is
     * "name surname", so "Ann" and "Lee" give "Ann Lee". With one, it is returned as is; with
     * neither, the result is null. The returned parts are not trimmed.
     */
    public String getUsername() {
        if ((surname.get() != null && !surname.get().trim().isEmpty()) || (name.get() != null && !name.get().trim().isEmpty())) {
            return (surname.get() != null && !surname.get().trim().isEmpty() ?
                    (name.get() != null && !name.get().trim().isEmpty() ? name.get() + " " + surname.get() : surname.get())
                    : name.get());
        } else {
            return null;
        }

    }


    public Address getCurrentPoint() {
        return currentPoint.get();
    }

    public void setCurrentPoint(Address point) {
        currentPoint.set(point);
    }


    public String getPhone() {
        return phone.get();
    }

    /**
     * An order is active exactly when a non-null order is stored, so setOrder(null) ends it.
     */
    public boolean isHasActiveOrder() {
        return order.get() != null;
    }

    public void setOrder(Order orderInfo) {
        this.order.set(orderInfo);
    }

    public Order getOrder() {
        return this.order.get();
    }

    public List<City> getCities() {
        return cities.get();
    }

    /**
     * A linear scan that returns the first city with that id, so duplicate ids resolve to the
     * earliest one. Returns null when nothing matches or no list is stored.
     */
    public City getCityById(int cityId) {
        if (cities.get() != null) {
            for (City city : cities.get()) {
                if (city.id == cityId) {
                    return city;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    public void setCities(List<City> cities) {
        this.cities.set(cities);
    }

    public List<Card> getCards() {
        return this.cards.get();
    }

    /**
     * Returns the first card flagged as default, or null if none is flagged or no list is stored.
     * Any flagged cards after the first are ignored.
     */
    public Card getDefaultCard() {
        if (cards != null && cards.get() != null) {
            for (Card card : cards.get()) {
                if (card.defaultCard) {
                    return card;
                }
            }
            return null;
        } else {
            return null;
        }

    }

    public void setCards(List<Card> cards) {
        this.cards.set(cards);
    }

    public void setPhone(String phone) {
        this.phone.set(phone);
    }

    public void setEmail(String email) {
        this.email.set(email);
    }

    public String getEmail() {
        return email.get();
    }

    public UserAddresses getAddresses() {
        return addresses.get();
    }

    public void setAddresses(UserAddresses addresses) {
        this.addresses.set(addresses);
    }

    public List<Order> getHistory() {
        return this.history.get();
    }

    public void setHistory(List<Order> hist) {
        this.history.set(hist);
    }

    public boolean isAuthorized() {
        return authorized.get();
    }


    public boolean isAvatarSelected() {
        return avatarSelected.get();
    }


    public void setAuthorized(boolean value) {
        this.authorized.set(value);
    }

    public void setAvatarSelected(boolean isAvatarSelected) {
        this.avatarSelected.set(isAvatarSelected);
    }

    public boolean isShowNoWhereDialog() {
        return showNowhereDialog.get();
    }

    public void setShowNoWhereDialog(boolean showNoWhereDialog) {
        this.showNowhereDialog.set(showNoWhereDialog);
    }

    public boolean isShowThankyouDialog() {
        return showThankyouDialog.get();
    }

    public void setShowThankyouDialog(boolean showThankyou) {
        showThankyouDialog.set(showThankyou);
    }
    public int getAvatarRescourceId() {
        return this.avatarRescourceId.get();
    }

    public void setAvatarRescourceId(int avatarRescourceId) {
        this.avatarRescourceId.set(avatarRescourceId);
    }
}
