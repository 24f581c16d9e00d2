/*
 * Shows the pickup city's taxi service classes from every available API, lets the user filter them
 * with option toggles and sort them, and places an order with the chosen one. onCreate reads
 * pickup, optional destination, path info, minimal price and optional due time from the launching
 * Intent, then builds one row per service through addServiceViews. Only after that does it set
 * created, so reorderAndFilterServices can rebuild the list. Arrival time and price requests
 * answer asynchronously, store their values in the row's ServiceInfo key in viewsMap, and re-sort
 * on the UI thread. The order button goes through showOrderDialog to makeOrder, which authorises,
 * opens a deep link or creates the order, saves it and moves on.
 */
package com.dravetec.android.riders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravetec.android.riders.api.GeoApi;
import com.dravetec.android.riders.api.Service;
import com.dravetec.android.riders.api.DraveTecAPI;
import com.dravetec.android.riders.api.TaxiServiceAPI;
import com.dravetec.android.riders.api.handlers.RequestResult;
import com.dravetec.android.riders.api.handlers.RequestResultStub;
import com.dravetec.android.riders.api.handlers.RequestResultUiThreadWrapper;
import com.dravetec.android.riders.api.model.Address;
import com.dravetec.android.riders.api.model.City;
import com.dravetec.android.riders.api.model.PathInfo;
import com.dravetec.android.riders.dialogs.RetryDialogHandler;
import com.dravetec.android.riders.storage.Order;
import com.dravetec.android.riders.storage.UserStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderActivity extends Activity {

    /**
     * Maps each API type code to the logo drawable shown in its row; two entries share one
     * drawable. It is filled once in the static initializer below.
     */
    public static SparseArray<Integer> serviceDrawables;
    /**
     * Holds the service rows; reorderAndFilterServices empties it and re-adds every row in sorted
     * order.
     */
    private ViewGroup servicesWrapper;

    /**
     * Toggle state for the option buttons. Each class handler flips its own flag and clears the
     * other two, so at most one of comfort, vip and people is true at a time.
     */
    private boolean comfort = false;
    /**
     * Filters the list to APIs with card payment support, and is passed to createOrder and saved
     * as cardpayment.
     */
    private boolean card = false;
    /**
     * Filters the list to rows with baby seat support, and is passed to createOrder and saved as
     * babyseat.
     */
    private boolean child = false;
    private boolean vip = false;
    private boolean people = false;
    /**
     * False sorts by price first with time as tie-break; true sorts by time first.
     */
    private boolean timeSort = false;
    /**
     * Scheduled time passed to createOrder and saved in the Order. It stays 0 unless the Intent
     * carries a "due" extra, and 0 routes a successful order to SearchActivity instead of
     * PendingTripActivity.
     */
    private long due = 0;
    /**
     * Set from the mere presence of the "dstAddress" extra. It decides whether prices are
     * requested and the price column shown.
     */
    private boolean haveDst = false;
    /**
     * Set when the Intent has a "due" extra. It hides the time column, skips arrival-time requests
     * and drops APIs without FEATURE_PENDING_TRIP.
     */
    private boolean pendingTrip = false;
    /**
     * Read with a default of 0; it is only shown in the fixed-price button text.
     */
    private int minimalPrice;
    /**
     * Set together with selectedApi when a row is tapped. Until then it is null and the order
     * button only shows a toast.
     */
    private Service selectedService = null;
    /**
     * Keeps -1 until a row is tapped; makeOrder and showOrderDialog pass it to
     * TaxiServiceAPI.getInstance.
     */
    private int selectedApi = -1;
    private TextView promoTextView;
    /**
     * Holds one entry per row built in addServiceViews. The keys are the same ServiceInfo objects
     * whose time and price the request callbacks later update.
     */
    private Map<ServiceInfo, View> viewsMap = new HashMap<ServiceInfo, View>();
    /**
     * Copied from the viewsMap keys on the first reorder and then re-sorted in place. All rows are
     * added before created is set, so this copy holds every row.
     */
    private List<ServiceInfo> infosForSort = null;

    /**
     * Entered promo code. The dialog sets it to null when confirmed empty, and it is passed to
     * createOrder.
     */
    private String promo;

    static {
        // Keyed by int, so a SparseArray avoids boxing the keys; get returns null for an API type
        // that has no entry here.
        serviceDrawables = new SparseArray<Integer>();
        serviceDrawables.put(TaxiServiceAPI.GETT_API, R.drawable.gett);
        serviceDrawables.put(TaxiServiceAPI.YANDEX_API, R.drawable.yandex);
        serviceDrawables.put(TaxiServiceAPI.UBER_API, R.drawable.uber);
        serviceDrawables.put(TaxiServiceAPI.NOW_API, R.drawable.nowtaxi);
        serviceDrawables.put(TaxiServiceAPI.MAXIM_API, R.drawable.maxim);
        serviceDrawables.put(TaxiServiceAPI.DEEPLINK_UBER_API, R.drawable.uber);
        serviceDrawables.put(TaxiServiceAPI.DEEPLINK_LYFT_API, R.drawable.lyft);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.order);
        // These extras are read before any view is built, because addServiceViews and the
        // visibility rules below depend on them.
        haveDst = getIntent().hasExtra("dstAddress");
        pathInfo = (PathInfo) getIntent().getSerializableExtra("pathinfo");
        address = (Address) getIntent().getSerializableExtra("address");
        dstAddress = (Address) getIntent().getSerializableExtra("dstAddress");
        minimalPrice = getIntent().getIntExtra("minimalPrice", 0);
        pendingTrip = getIntent().hasExtra("due");
        if (pendingTrip) {
            // Read only when the extra exists, so an absent extra leaves due at 0 rather than
            // whatever default getLongExtra would give.
            due = getIntent().getLongExtra("due", 0);
        }

        // Tapping the header icon just closes this screen without a result.
        findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        promoTextView = (TextView) findViewById(R.id.promo);
        promoTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(OrderActivity.this);

                final EditText input = new EditText(OrderActivity.this);
                alert.setView(input);
                alert.setTitle("Введите промокод");
                alert.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Input is trimmed, so whitespace-only text counts as empty. It clears
                        // promo and restores the have_promo label; any other text is kept and
                        // echoed in the label.
                        String value = input.getText().toString().trim();
                        promo = value;
                        if (value != null && value.trim().isEmpty()) {
                            promo = null;
                        }
                        if (value.isEmpty()) {
                            promoTextView.setText(R.string.have_promo);
                        } else {
                            promoTextView.setText("Введен промокод: " + value);
                        }
                    }
                });

                alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

                alert.show();
            }
        });

        // Scheduled trips have no arrival times, so the time column and the sort switch are
        // hidden.
        if (pendingTrip) {
            findViewById(R.id.sortLayout).setVisibility(View.GONE);
            findViewById(R.id.timeColumnHeader).setVisibility(View.GONE);
        }

        // Without a destination no prices are requested. The price column and sort switch are
        // hidden and a notice is shown instead.
        if (!haveDst) {
            findViewById(R.id.sortLayout).setVisibility(View.GONE);
            findViewById(R.id.priceColumnHeader).setVisibility(View.GONE);
            findViewById(R.id.priceNotification).setVisibility(View.VISIBLE);

            // The destination prompt appears only while the stored flag allows it; ticking the
            // checkbox clears that flag on either button.
            if (UserStorage.getInstance(this).isShowNoWhereDialog()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                View layout = getLayoutInflater().inflate(R.layout.no_where_dialog, null);
                final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.not_show_anymore);
                alert.setView(layout);

                alert.setPositiveButton("Продолжить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (checkBox.isChecked()) {
                            UserStorage.getInstance(OrderActivity.this).setShowNoWhereDialog(false);
                        }
                    }
                });

                // Opens GeoSearchActivity to pick a destination. Its result comes back in
                // onActivityResult under WHERE_ACTIVITY_REQUEST.
                alert.setNegativeButton("Указать финиш", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(OrderActivity.this, GeoSearchActivity.class);
                        intent.putExtra("goToMap", true);
                        intent.putExtra("title", "Куда едем?");
                        startActivityForResult(intent, WHERE_ACTIVITY_REQUEST);
                        if (checkBox.isChecked()) {
                            UserStorage.getInstance(OrderActivity.this).setShowNoWhereDialog(false);
                        }
                    }
                });
                alert.show();
            }
        }

        // Flips comfort, clears vip and people with their icons, and re-filters before updating
        // its own icon.
        findViewById(R.id.comfortWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                comfort = !comfort;
                vip = false;
                ((ImageView) findViewById(R.id.vipImage)).setImageResource(vip ? R.drawable.vip_toggle : R.drawable.vip_toggle_disabled);

                people = false;
                ((ImageView) findViewById(R.id.peopleImage)).setImageResource(people ? R.drawable.people_toggle : R.drawable.people_toggle_disabled);

                reorderAndFilterServices();
                ((ImageView) findViewById(R.id.comfortImage)).setImageResource(comfort ? R.drawable.comfort_toggle : R.drawable.comfort_toggle_disabled);
            }
        });

        // Same pattern as comfort: vip flips while comfort and people are cleared.
        findViewById(R.id.vipWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vip = !vip;
                comfort = false;
                ((ImageView) findViewById(R.id.comfortImage)).setImageResource(comfort ? R.drawable.comfort_toggle : R.drawable.comfort_toggle_disabled);

                people = false;
                ((ImageView) findViewById(R.id.peopleImage)).setImageResource(people ? R.drawable.people_toggle : R.drawable.people_toggle_disabled);

                reorderAndFilterServices();
                ((ImageView) findViewById(R.id.vipImage)).setImageResource(vip ? R.drawable.vip_toggle : R.drawable.vip_toggle_disabled);
            }
        });
        
        // Card and child are independent of the class toggles and of each other; each only narrows
        // the visible rows.
        findViewById(R.id.cardWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                card = !card;
                reorderAndFilterServices();
                ((ImageView) findViewById(R.id.cardImage)).setImageResource(card ? R.drawable.card_toggle : R.drawable.card_toggle_disabled);
            }
        });

        findViewById(R.id.childWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                child = !child;
                reorderAndFilterServices();
                ((ImageView) findViewById(R.id.childImage)).setImageResource(child ? R.drawable.child_toggle : R.drawable.child_toggle_disabled);
            }
        });


        // Same pattern as comfort: people flips while vip and comfort are cleared.
        findViewById(R.id.peopleWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                people = !people;
                vip = false;
                ((ImageView) findViewById(R.id.vipImage)).setImageResource(vip ? R.drawable.vip_toggle : R.drawable.vip_toggle_disabled);

                comfort = false;
                ((ImageView) findViewById(R.id.comfortImage)).setImageResource(comfort ? R.drawable.comfort_toggle : R.drawable.comfort_toggle_disabled);

                reorderAndFilterServices();
                ((ImageView) findViewById(R.id.peopleImage)).setImageResource(people ? R.drawable.people_toggle : R.drawable.people_toggle_disabled);
            }
        });

        // Ordering needs a tapped row first; otherwise a toast asks the user to choose a service.
        findViewById(R.id.make_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedService == null) {
                    Toast.makeText(OrderActivity.this, "Выберите наиболее подходящий сервис", Toast.LENGTH_SHORT).show();
                } else {
                    showOrderDialog();
                }
            }
        });

        // Swaps the active highlight between the two sort labels and re-sorts; the price label is
        // active when timeSort is false.
        findViewById(R.id.sortWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timeSort = !timeSort;
                if (timeSort) {
                    findViewById(R.id.timeSortTextView).setBackgroundResource(R.drawable.turn_active);
                    findViewById(R.id.priceSortTextView).setBackgroundResource(android.R.color.transparent);
                } else {
                    findViewById(R.id.priceSortTextView).setBackgroundResource(R.drawable.turn_active);
                    findViewById(R.id.timeSortTextView).setBackgroundResource(android.R.color.transparent);
                }
                reorderAndFilterServices();
            }
        });

        // The container must be looked up before addServiceViews adds rows to it.
        servicesWrapper = (ViewGroup) findViewById(R.id.servicesWrapper);

        // Rows are built class by class. Setting created only afterwards makes callbacks that fire
        // during building skip reordering a partial list.
        for (int serviceClass : TaxiServiceAPI.getAllServiceClasses()) {
            addServiceViews(serviceClass);
        }
        created = true;
        reorderAndFilterServices();
    }

    private static final int WHERE_ACTIVITY_REQUEST = 1;
    private Address address;
    private Address dstAddress;
    private PathInfo pathInfo;

    /**
     * Without a destination, one API type is refused with a toast and every other one orders
     * directly. With a destination a confirmation dialog opens, which may also offer a fixed-price
     * order through EXCHANGER_API. Example: the selected service is in its API's default-class
     * list and card, comfort, vip and people are all off, so both buttons are shown.
     */
    private void showOrderDialog() {
        if (dstAddress == null) {
            if (selectedApi == TaxiServiceAPI.GETT_API) {
                Toast.makeText(this, "Сервис Gett не доступен в приложении", Toast.LENGTH_LONG).show();
            } else {
                makeOrder();
            }
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            View dialogView = getLayoutInflater().inflate(R.layout.fix_order_dialog, null);
            alert.setView(dialogView);
            // The instance is taken from selectedApi only to label the button and to look up its
            // service lists.
            final TaxiServiceAPI api = TaxiServiceAPI.getInstance(selectedApi, this);
            ((Button) dialogView.findViewById(R.id.orderBtn)).setText("Заказать \"" + api.getDisplayName() + "\"");
            if (selectedApi == TaxiServiceAPI.GETT_API) {
                alert.setTitle("Сервис Gett не доступен в приложении");
                dialogView.findViewById(R.id.orderBtn).setVisibility(View.GONE);
            } else {
                alert.setTitle("Тариф не является фиксированным");
                dialogView.findViewById(R.id.orderFixBtn).setVisibility(View.GONE);
                // the fixed-price option is offered only for service classes 2 and 1 without extra options
                if (((api.getServices(TaxiServiceAPI.SERVICE_TYPE_COMFORT) != null && api.getServices(TaxiServiceAPI.SERVICE_TYPE_COMFORT).contains(selectedService))
                        || (api.getServices(TaxiServiceAPI.SERVICE_TYPE_DEFAULT) != null && api.getServices(TaxiServiceAPI.SERVICE_TYPE_DEFAULT).contains(selectedService))
                ) && !card && !comfort && !vip && !people) {
                    dialogView.findViewById(R.id.orderFixBtn).setVisibility(View.VISIBLE);
                } else {
                    ((Button) dialogView.findViewById(R.id.orderBtn)).setText("Понятно");
                }
            }

            // The dialog is shown first so the button listeners can dismiss this returned
            // instance.
            final AlertDialog dialog = alert.show();
            dialogView.findViewById(R.id.orderBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    makeOrder();
                }
            });
            ((Button) dialogView.findViewById(R.id.orderFixBtn)).setText("Заказать за " + minimalPrice + " рублей по фиксированному тарифу");
            // Places the order through EXCHANGER_API instead of the selected API, still passing
            // selectedService. The success steps match makeOrder except that order.service holds
            // the exchanger's API code.
            dialogView.findViewById(R.id.orderFixBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    final TaxiServiceAPI api = TaxiServiceAPI.getInstance(TaxiServiceAPI.EXCHANGER_API, OrderActivity.this);
                    // The handler is itself the callback given to createOrder. Its run calls
                    // super.run before starting the request.
                    new RetryDialogHandler<String>(OrderActivity.this, "Создаем заказ") {
                        @Override
                        public void run() {
                            super.run();
                            // In this branch dstAddress is set, so the destination fields are
                            // taken from it.
                            api.createOrder(address.lat, address.lng, address.address,
                                    dstAddress != null ? dstAddress.lat : 0.0, dstAddress != null ? dstAddress.lng : 0.0, dstAddress != null ? dstAddress.address : null, card, child, promo,
                                    due, selectedService, this);
                        }

                        @Override
                        public void receiveInUiThread(String trackUrl) {
                            super.receiveInUiThread(trackUrl);
                            UserStorage userStorage = UserStorage.getInstance(OrderActivity.this);
                            Order order = new Order();
                            order.address = address;
                            order.dstAddress = dstAddress;
                            order.due = due;
                            order.babyseat = child;
                            order.cardpayment = card;
                            order.service = api.getApiCode();
                            order.serviceClassName = selectedService.name;
                            userStorage.setOrder(order);
                            // The report's reply is ignored through a stub callback; the order is
                            // already saved locally before it.
                            DraveTecAPI.sendOrderInfo(order, userStorage.getPhone(), new RequestResultStub());
                            if (due == 0) {
                                startActivity(new Intent(OrderActivity.this, SearchActivity.class));
                            } else {
                                startActivity(new Intent(OrderActivity.this, PendingTripActivity.class));
                            }
                            finish();
                        }
                    }.run();
                }
            });
        }
    }

    /**
     * Only RESULT_OK results are handled. A successful authorization retries makeOrder with the
     * same selection still in the fields.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == TaxiServiceAPI.AUTHORIZATION_ACTIVITY_REQUEST_CODE) {
                makeOrder();
            }
            if (requestCode == WHERE_ACTIVITY_REQUEST) {
                // After a destination is picked, the route is fetched while a progress dialog
                // blocks the screen.
                final Address suggestion = (Address) data.getSerializableExtra("suggestion");
                final ProgressDialog progressDialog = ProgressDialog.show(this, "Определяется маршрут", "Подождите");
                GeoApi.getPathInfo(address.lat, address.lng, suggestion.lat, suggestion.lng, this, new RequestResultUiThreadWrapper<PathInfo>(this) {
                    @Override
                    public void receiveInUiThread(PathInfo pathInfo) {
                        progressDialog.dismiss();
                        // The screen restarts itself with the original extras plus destination and
                        // path info. onCreate then rebuilds every row with haveDst true, and
                        // prices get requested.
                        Intent intent = new Intent(OrderActivity.this, OrderActivity.class);
                        // Copying the old extras keeps pickup, minimal price and any due time. The
                        // putExtra calls after it replace the old path info.
                        intent.putExtras(getIntent().getExtras());
                        intent.putExtra("dstLat", (float) suggestion.lat);
                        intent.putExtra("dstLon", (float) suggestion.lng);
                        intent.putExtra("dstAddress", suggestion);
                        intent.putExtra("pathinfo", pathInfo);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void failInUiThread(Integer code, String message) {
                        progressDialog.dismiss();
                        Toast.makeText(OrderActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * addServiceViews calls this for each API to drop APIs without airport support when either end
     * is an airport.
     */
    private boolean isAirportTrip() {
        return GeoApi.isAirport(address, this) || GeoApi.isAirport(dstAddress, this);
    }

    /**
     * An unauthorized API opens its login screen instead. Its result returns to onActivityResult,
     * which calls makeOrder again. Deep-link APIs hand the trip to another app with coordinates
     * and the selected service, and no Order is saved here. All other APIs create the order with
     * retry.
     */
    private void makeOrder() {
        final TaxiServiceAPI api = TaxiServiceAPI.getInstance(selectedApi, this);
        if (!api.isAuthorized()) {
            api.showAuthorizationActivity(OrderActivity.this);
        } else {
            boolean linksOrder = api.isFeatureSupported(TaxiServiceAPI.FEATURE_DEEPLINK);
            if (linksOrder) {
                // Without a destination, 0.0 is passed for both destination coordinates.
                api.startDeepLinkActivity(this, address.lat, address.lng, dstAddress != null ? dstAddress.lat : 0.0,
                        dstAddress != null ? dstAddress.lng : 0.0, selectedService);
            } else {
                new RetryDialogHandler<String>(OrderActivity.this, "Создаем заказ") {
                    @Override
                    public void run() {
                        super.run();
                        api.createOrder(address.lat, address.lng, address.address,
                                dstAddress != null ? dstAddress.lat : 0.0, dstAddress != null ? dstAddress.lng : 0.0, dstAddress != null ? dstAddress.address : null, card, child, promo,
                                due, selectedService, this);
                    }

                    // On success the current addresses, due time and toggles are saved as the
                    // user's order and reported with the stored phone. Then the search or pending
                    // screen opens and this one finishes.
                    @Override
                    public void receiveInUiThread(String trackUrl) {
                        super.receiveInUiThread(trackUrl);
                        UserStorage userStorage = UserStorage.getInstance(OrderActivity.this);
                        Order order = new Order();
                        order.address = address;
                        order.dstAddress = dstAddress;
                        order.due = due;
                        order.babyseat = child;
                        order.cardpayment = card;
                        order.service = api.getApiCode();
                        order.serviceClassName = selectedService.name;
                        userStorage.setOrder(order);
                        DraveTecAPI.sendOrderInfo(order, userStorage.getPhone(), new RequestResultStub());
                        if (due == 0) {
                            startActivity(new Intent(OrderActivity.this, SearchActivity.class));
                        } else {
                            startActivity(new Intent(OrderActivity.this, PendingTripActivity.class));
                        }
                        finish();
                    }
                }.run();
            }
        }
    }

    /**
     * Adds rows for one service class. It takes every API type listed for the pickup city, skips
     * unsuitable APIs, and adds one row per service that API returns for the class, each with its
     * own click listener and asynchronous time and price requests.
     */
    private void addServiceViews(final int serviceType) {
        // The city is looked up from the pickup point on each call, once per service class.
        final City city = GeoApi.getCityByPoint(address.lat, address.lng, this);

        for (final int apiType : TaxiServiceAPI.getAllAPITypes()) {
            if (city.services.contains(apiType)) {
                final TaxiServiceAPI api = TaxiServiceAPI.getInstance(apiType, this);

                // && binds tighter than ||, so an API is skipped if it lacks pending support on a
                // scheduled trip, or lacks airport support on an airport trip.
                if (pendingTrip && !api.isFeatureSupported(TaxiServiceAPI.FEATURE_PENDING_TRIP)
                        || isAirportTrip() && !api.isFeatureSupported(TaxiServiceAPI.FEATURE_AIRPORT_SUPPORTED)) {
                    continue;
                }

                // A null list means this API offers no services of this class, so no rows are
                // added.
                List<Service> services = api.getServices(serviceType);
                if (services != null) {
                    for (final Service service : services) {
                        final View serviceView = getLayoutInflater().inflate(R.layout.service_row, null);
                        if (!haveDst) {
                            serviceView.findViewById(R.id.priceField).setVisibility(View.GONE);
                        }
                        // Rows are added in build order here; the first reorderAndFilterServices
                        // call replaces that order.
                        servicesWrapper.addView(serviceView);
                        final ServiceInfo serviceInfo = new ServiceInfo(service, serviceType, apiType);
                        viewsMap.put(serviceInfo, serviceView);

                        ((ImageView) serviceView.findViewById(R.id.serviceImage)).setImageResource(serviceDrawables.get(apiType));
                        ((TextView) serviceView.findViewById(R.id.classField)).setText(service.name);

                        // Tapping a row shows the promo label only for APIs with FEATURE_PROMO. It
                        // clears every row's highlight, greys this one and records service and API
                        // together. A promo entered earlier stays set even when the label is
                        // hidden.
                        serviceView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (api.isFeatureSupported(TaxiServiceAPI.FEATURE_PROMO)) {
                                    promoTextView.setVisibility(View.VISIBLE);
                                    findViewById(R.id.orderButtonPadding).setVisibility(View.GONE);
                                }
                                else {
                                    promoTextView.setVisibility(View.GONE);
                                    findViewById(R.id.orderButtonPadding).setVisibility(View.VISIBLE);
                                }
                                for (int i = 0; i < servicesWrapper.getChildCount(); i++) {
                                    servicesWrapper.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                                }
                                serviceView.setBackgroundColor(Color.rgb(200, 200, 200));
                                selectedService = service;
                                selectedApi = apiType;
                            }
                        });

                        if (pendingTrip) {
                            serviceView.findViewById(R.id.timeField).setVisibility(View.GONE);
                        } else {
                            // A reply of -1 is ignored, so time stays 0 and sorts as unknown.
                            // Example: 430 seconds gives 430 / 60 = 7 by integer division, shown
                            // as "7 мин.".
                            api.getArriveTime(address.lat, address.lng, service, new RequestResult<Integer>() {
                                @Override
                                public void received(final Integer sec) {
                                    if (!(sec.equals(-1))) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                serviceInfo.time = sec / 60;
                                                ((TextView) serviceView.findViewById(R.id.timeField)).setText(sec / 60 + " мин.");
                                                reorderAndFilterServices();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void fail(Integer code, String message) {
                                }
                            });
                        }

                        if (haveDst) {
                            // Example: a reply of 347 stores 34 and shows "~340 руб.", because the
                            // tens digit count is printed and a literal 0 appended.
                            api.getPrice(address.lat, address.lng, dstAddress.lat, dstAddress.lng, pathInfo, service, new RequestResult<Integer>() {
                                @Override
                                public void received(final Integer price) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A price of -1 hides the row for good. Any other
                                            // price makes the row visible and shows it.
                                            if (!price.equals(-1)) {
                                                serviceView.setVisibility(View.VISIBLE);
                                                // price is kept and shown in tens of rubles
                                                serviceInfo.price = price / 10;
                                                ((TextView) serviceView.findViewById(R.id.priceField)).setText("~" + price / 10 + "0 руб.");
                                                reorderAndFilterServices();
                                            } else {
                                                serviceInfo.price = -1;
                                                serviceView.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void fail(Integer code, String message) {
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Guards reorderAndFilterServices until onCreate has built every row.
     */
    private boolean created = false;

    /**
     * Removes all rows, sorts the shared list and re-adds every row in the new order, setting each
     * row's visibility anew each time.
     */
    private void reorderAndFilterServices() {
        if (created) {
            servicesWrapper.removeAllViews();
            if (infosForSort == null) {
                infosForSort = new ArrayList<ServiceInfo>(viewsMap.keySet());
            }
            Collections.sort(infosForSort, new Comparator<ServiceInfo>() {
                @Override
                public int compare(ServiceInfo serviceInfo, ServiceInfo serviceInfo2) {
                    // unknown time or price sorts after known values
                    int time1 = serviceInfo.time != 0 ? serviceInfo.time : 10000;
                    // Example with timeSort false: price 34 and time 7 give 34 * 100000 + 7 =
                    // 3400007. A row with no price yet gets 10000 * 100000 plus its time and falls
                    // behind it.
                    int price1 = serviceInfo.price != 0 ? serviceInfo.price : 10000;
                    int time2 = serviceInfo2.time != 0 ? serviceInfo2.time : 10000;
                    int price2 = serviceInfo2.price != 0 ? serviceInfo2.price : 10000;
                    return timeSort ? (time1 * 100000 + price1) - (time2 * 100000 + price2)
                            : (price1 * 100000 + time1) - (price2 * 100000 + time2);
                }
            });
            for (ServiceInfo serviceInfo : infosForSort) {
                // With no class toggle on, every class is shown. With comfort on, only comfort
                // rows pass, because showEconomy and the other two flags are false.
                boolean showEconomy = (!comfort && !vip && !people) ;
                boolean showComfort = comfort || showEconomy;
                boolean showVip = vip || showEconomy;
                boolean showPeople = people || showEconomy;

                View view = viewsMap.get(serviceInfo);
                switch (serviceInfo.comfortType) {
                    case TaxiServiceAPI.SERVICE_TYPE_DEFAULT:
                        showOrHideView(view, showEconomy);
                        break;
                    case TaxiServiceAPI.SERVICE_TYPE_COMFORT:
                        showOrHideView(view, showComfort);
                        break;
                    case TaxiServiceAPI.SERVICE_TYPE_BUSINESS:
                        showOrHideView(view, showVip);
                        break;
                    case TaxiServiceAPI.SERVICE_TYPE_GROUP:
                        showOrHideView(view, showPeople);
                        break;
                }
                // A row whose service gave no price stays hidden whatever the toggles.
                if (serviceInfo.price == -1) {
                    showOrHideView(view, false);
                }
                // The baby-seat filter runs only on rows still visible. It keeps a row if either
                // its API or its own service supports the feature.
                if (view.getVisibility() == View.VISIBLE && child) {
                    TaxiServiceAPI api = TaxiServiceAPI.getInstance(serviceInfo.api, this);
                    showOrHideView(view, api.isFeatureSupported(TaxiServiceAPI.FEATURE_BABYSEAT) || serviceInfo.service.isFeatureSupported(Service.FEATURE_BABYSEAT));
                }
                // The card filter checks only the API, not the individual service.
                if (view.getVisibility() == View.VISIBLE && card) {
                    TaxiServiceAPI api = TaxiServiceAPI.getInstance(serviceInfo.api, this);
                    showOrHideView(view, api.isFeatureSupported(TaxiServiceAPI.FEATURE_CARDPAYMENT));
                }
                // Hidden rows are re-added too, so they keep their sorted place when a later
                // toggle shows them again.
                servicesWrapper.addView(view);
            }
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden rows take no space in the list.
     */
    public void showOrHideView(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
