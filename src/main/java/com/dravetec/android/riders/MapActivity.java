/*
 * Main rider screen: moving the map sets the pickup point loc, saves it as the current point and
 * reverse geocodes it into address. A destination picked in GeoSearchActivity sets dstAddress,
 * dstLat/dstLon and haveDst, and each pickup or destination change restarts the route estimate
 * kept in pathInfo. The order button waits for a running estimate and resolves the pickup address
 * and city. It then either offers the cheapest quote from the city's services or opens
 * OrderActivity. A placed order is saved in UserStorage, and onCreate uses a saved order to go
 * straight to the screen for its state.
 */
package com.dravetec.android.riders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dravetec.android.riders.api.GeoApi;
import com.dravetec.android.riders.api.Service;
import com.dravetec.android.riders.api.DraveTecAPI;
import com.dravetec.android.riders.api.TaxiServiceAPI;
import com.dravetec.android.riders.api.handlers.RequestResult;
import com.dravetec.android.riders.api.handlers.RequestResultStub;
import com.dravetec.android.riders.api.model.Address;
import com.dravetec.android.riders.api.model.City;
import com.dravetec.android.riders.api.model.PathInfo;
import com.dravetec.android.riders.api.services.ExchangerAPI;
import com.dravetec.android.riders.dialogs.AvatarSelectDialogBuilder;
import com.dravetec.android.riders.dialogs.RateDialogBuilder;
import com.dravetec.android.riders.dialogs.RetryDialogHandler;
import com.dravetec.android.riders.helper.GpsHelper;
import com.dravetec.android.riders.storage.Order;
import com.dravetec.android.riders.storage.UserStorage;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Implements the Play services connection and location callbacks and the map-ready callback
 * itself, so this one instance receives both the fused-location client events and the map.
 */
public class MapActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener,
        OnMapReadyCallback {

    /**
     * Null until onMapReady runs. The button handlers and onActivityResult use it directly, while
     * onConnected checks it first.
     */
    private GoogleMap map;
    /**
     * Built in onCreate and connected in onStart. onConnected then reads the last known location
     * through it.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Last fix passed to onLocationChanged. The me button falls back to it when the map's location
     * layer has no fix of its own.
     */
    private Location myLocation;
    /**
     * Destination pin: created on the first destination pick, moved on later picks, and removed
     * and nulled by the clear button.
     */
    private Marker finishMarker;
    /**
     * Time of the last camera change that was handled rather than put off, in ms from
     * System.currentTimeMillis. It starts at 0, so the first change is always handled.
     */
    private long lastAddressRequestTime;
    /**
     * address is the reverse-geocoded pickup and dstAddress the chosen destination. Both are read
     * when quoting and ordering, and both go into the OrderActivity intent.
     */
    Address address, dstAddress;
    /**
     * Pickup point. It follows the camera target and is overwritten by a chosen pickup or the
     * device fix; null until the first of them.
     */
    private Location loc;
    /**
     * True once a destination is chosen in the search screen, and false again after the clear
     * button. It gates route estimates, the quote dialog and the destination extras.
     */
    private boolean haveDst = false;
    /**
     * Set while a route estimate request runs, and cleared by both its success and its failure
     * callback. It is volatile because the order button's waiting thread polls it.
     */
    private volatile boolean pathInfoCalculation = false;
    /**
     * Last route estimate received. It is passed to every getPrice call and to OrderActivity as
     * "pathinfo".
     */
    private PathInfo pathInfo = null;
    /**
     * pendingTrip is true for a trip in the future. due is its start in epoch milliseconds, with 0
     * meaning now, and only due == 0 allows the cheapest-quote dialog.
     */
    private boolean pendingTrip = false;
    private long due = 0;
    /**
     * Assigned partway through onCreate. The avatar handler and the map callbacks read it when
     * they run, not when they are set up.
     */
    UserStorage storage;

    /**
     * minimalPrice starts at Integer.MAX_VALUE so that any quote is lower. minimalPriceApi holds
     * the service type of the cheapest quote, or -1 while there is none, and both are reset before
     * each round of quotes.
     */
    private int minimalPrice = Integer.MAX_VALUE, minimalPriceApi;
    /**
     * The service the order goes to and its service class. Both are set when an offer is accepted
     * and read by createOrder.
     */
    private TaxiServiceAPI api;
    private Service service;

    /**
     * Sets up the whole screen in one pass: reopens an order in progress, requests the map, wires
     * every button, builds the location client, and starts the update check and the city config
     * load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_layout);
        // Sends the stored phone to DraveTecAPI as login info each time this screen is created.
        DraveTecAPI.sendLoginInfo(UserStorage.getInstance(this).getPhone(), new RequestResultStub<>());

        // A saved order means a trip is still open, so the matching screen opens on top of this
        // one. A due time means a scheduled trip, driver info means a driver is assigned, and
        // otherwise the search is still running. This screen still finishes its setup underneath.
        Order order = UserStorage.getInstance(this).getOrder();
        if (order != null) {
            if (order.due != 0) {
                startActivity(new Intent(this, PendingTripActivity.class));
            } else if (order.driverInfo != null) {
                startActivity(new Intent(this, TrackingActivity.class));
            } else {
                startActivity(new Intent(this, SearchActivity.class));
            }
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady receives the map later; map stays null until then.
        mapFragment.getMapAsync(this);

        findViewById(R.id.meBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the map's location layer fix first, then the last fused update. With
                // neither, GpsHelper.showGpsSettingsIfNeed is called instead of moving the camera.
                Location l = map.getMyLocation();
                if (l == null) {
                    l = myLocation;
                }
                if (l != null) {
                    LatLng myLatLng = new LatLng(l.getLatitude(), l.getLongitude());
                    CameraPosition.Builder builder = new CameraPosition.Builder();
                    // Zoom 16 is closer than the 14 used when the map first opens.
                    builder.zoom(16);
                    builder.target(myLatLng);
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                } else {
                    GpsHelper.showGpsSettingsIfNeed(MapActivity.this);
                }
            }
        });

        findViewById(R.id.address_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MapActivity.this, GeoSearchActivity.class);
                intent.putExtra("goToMap", false);
                intent.putExtra("title", "Адрес подачи");
                // Request code 2 marks a pickup choice in onActivityResult. goToMap is false here,
                // while the destination search sets it to true.
                startActivityForResult(intent, 2);
            }
        });

        findViewById(R.id.make_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An order with a destination needs the route estimate for its quotes. So while an
                // estimate is running, a background thread polls the flag every 100 ms behind a
                // progress dialog, then continues on the UI thread once the flag clears. Without a
                // destination, or with no estimate running, the order starts at once.
                if (haveDst && pathInfoCalculation) {
                    final ProgressDialog progressDialog = ProgressDialog.show(MapActivity.this, "Определяется маршрут", "Подождите");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (pathInfoCalculation) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    startOrderActivityOrDialog();
                                }
                            });
                        }
                    }).start();
                } else {
                    startOrderActivityOrDialog();
                }
            }
        });

        final View.OnClickListener placeButtonHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MapActivity.this, GeoSearchActivity.class);
                intent.putExtra("goToMap", true);
                intent.putExtra("title", "Куда едем?");
                // Request code 1 marks a destination choice in onActivityResult.
                startActivityForResult(intent, 1);
            }
        };

        findViewById(R.id.placeButton).setOnClickListener(placeButtonHandler);

        findViewById(R.id.timeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item index decides the trip time: 0 is now, 1 and 2 add 15 and 30 minutes,
                // and 3 opens the day and time picker.
                final CharSequence timeChoices[] = new CharSequence[]{"Сейчас", "Через 15 минут", "Через 30 минут", "Другое время"};

                AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
                builder.setTitle("Выберите время");
                builder.setItems(timeChoices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 3) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
                            builder.setTitle("Выберите время");
                            View v = getLayoutInflater().inflate(R.layout.when_dialog, null);
                            final NumberPicker dayPicker = (NumberPicker) v.findViewById(R.id.dayPicker);
                            // Day index 0 to 2 stands for today, tomorrow and the day after,
                            // matching the days labels that are shown.
                            dayPicker.setMinValue(0);
                            dayPicker.setMaxValue(2);
                            final String[] days = new String[]{"Сегодня", "Завтра", "Послезавтра"};
                            dayPicker.setDisplayedValues(days);
                            final TimePicker timePicker = (TimePicker) v.findViewById(R.id.timePicker);
                            timePicker.setIs24HourView(true);
                            Calendar c = Calendar.getInstance();
                            timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
                            timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
                            builder.setView(v);
                            builder.setPositiveButton("Выбрать", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Starts from the current moment, so the seconds and
                                    // milliseconds of the due time are those of now.
                                    Calendar c = Calendar.getInstance();
                                    c.setTime(new Date());

                                    int minute = timePicker.getCurrentMinute();
                                    int hour = timePicker.getCurrentHour();
                                    switch (dayPicker.getValue()) {
                                        case 0:
                                            // Only today is checked for a past time. With now at
                                            // 14:20, 14:10 is rejected and 14:20 is accepted,
                                            // because only a later current minute causes a
                                            // rejection.
                                            if (c.get(Calendar.HOUR_OF_DAY) > hour || (c.get(Calendar.HOUR_OF_DAY) == hour && c.get(Calendar.MINUTE) > minute)) {
                                                Toast.makeText(MapActivity.this, "Пожалуйста, выберите время в будущем :)", Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            break;
                                        case 1:
                                            c.add(Calendar.DATE, 1);
                                            break;
                                        case 2:
                                            c.add(Calendar.DATE, 2);
                                            break;
                                    }
                                    // Hour and minute are set after the day shift. For example,
                                    // choosing tomorrow at 09:05 while it is 22:40 today gives the
                                    // next calendar day at 09:05.
                                    c.set(Calendar.HOUR_OF_DAY, hour);
                                    c.set(Calendar.MINUTE, minute);

                                    pendingTrip = true;
                                    due = c.getTimeInMillis();
                                    TextView timeText = (TextView) MapActivity.this.findViewById(R.id.timeText);
                                    // Pads minutes below 10, so hour 9 and minute 5 show as 9:05.
                                    // The hour itself is not padded.
                                    timeText.setText(days[dayPicker.getValue()] + ", " + hour + ":" + (minute < 10 ? "0" + minute : minute));
                                }
                            });
                            builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                            builder.show();
                        } else {
                            if (which == 0) {
                                pendingTrip = false;
                                due = 0;
                            } else if (which == 1) {
                                pendingTrip = true;
                                // 900000 ms is 15 minutes and 1800000 ms is 30 minutes, both
                                // counted from the moment of the choice.
                                due = System.currentTimeMillis() + 900000;
                            } else if (which == 2) {
                                pendingTrip = true;
                                due = System.currentTimeMillis() + 1800000;
                            }
                            TextView timeText = (TextView) MapActivity.this.findViewById(R.id.timeText);
                            // which is 0 to 2 in this branch, so the label is the text of the
                            // chosen item.
                            timeText.setText(timeChoices[which]);
                        }
                    }
                });
                builder.show();
            }
        });


        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the side menu. Each menu item closes it again before starting its screen.
                drawerLayout.openDrawer(findViewById(R.id.left_drawer));

            }

        });

        findViewById(R.id.tariffs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no current city from GeoApi, only a toast is shown. Otherwise the city's id
                // goes to TariffsActivity as cityId.
                City city = GeoApi.getCurrentCity(MapActivity.this);
                if (city == null) {
                    Toast.makeText(MapActivity.this, "Данный регион пока не поддерживается", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(MapActivity.this, TariffsActivity.class);
                intent.putExtra("cityId", city.id);
                startActivity(intent);
            }
        });

        findViewById(R.id.settingsMenuItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.closeDrawer(findViewById(R.id.left_drawer));

                startActivity(new Intent(MapActivity.this, SettingsActivity.class));
            }
        });

        findViewById(R.id.cardsMenuItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.closeDrawer(findViewById(R.id.left_drawer));
                startActivity(new Intent(MapActivity.this, CardsActivity.class));
            }
        });

        findViewById(R.id.historyMenuItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.closeDrawer(findViewById(R.id.left_drawer));
                startActivity(new Intent(MapActivity.this, HistoryActivity.class));
            }
        });

        // Only warns; setup goes on without a connection.
        if (!isNetworkAvailable()) {
            Toast.makeText(this, "Необходимо подключение к интернету", Toast.LENGTH_LONG).show();
        }

        findViewById(R.id.places).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result;
                // Swaps the image between its pressed and normal versions. Returning true for
                // ACTION_DOWN keeps the rest of the gesture coming, and every other action except
                // ACTION_UP is left unconsumed.
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView)findViewById(R.id.places)).setImageResource(R.drawable.places_active);
                        result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        ((ImageView)findViewById(R.id.places)).setImageResource(R.drawable.places);
                        result = true;
                        break;
                    default:
                        result = false;
                }
                return result;
            }
        });

        findViewById(R.id.ofertaLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MapActivity.this, OfertaActivity.class);
                intent.putExtra("hideAccept", true);
                startActivity(intent);
            }
        });

        findViewById(R.id.clearWhere).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the destination choice but keeps dstAddress, dstLat/dstLon and pathInfo.
                // With haveDst false, these are no longer sent to OrderActivity or used for
                // quotes.
                view.setVisibility(View.GONE);
                ((TextView) findViewById(R.id.placeText)).setText("Куда");
                MapActivity.this.haveDst = false;
                findViewById(R.id.minutesWrapper).setVisibility(View.GONE);

                if (finishMarker != null) {
                    finishMarker.remove();
                    finishMarker = null;
                }
            }
        });

        storage = UserStorage.getInstance(this);

        findViewById(R.id.avatarImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener rereads the avatar id from storage to update both the avatar and
                // its matching pin. It then marks the avatar as chosen, which hides the pencil
                // hint.
                AvatarSelectDialogBuilder dialog = new AvatarSelectDialogBuilder(MapActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ((ImageView) findViewById(R.id.avatarImageView)).setImageResource(storage.getAvatarRescourceId());
                        ((ImageView) findViewById(R.id.pinImage)).setImageResource(AvatarSelectDialogBuilder.getPinDrawableIdByAvatarDrawableId(storage.getAvatarRescourceId()));
                        storage.setAvatarSelected(true);
                        findViewById(R.id.pencil).setVisibility(View.GONE);
                    }
                });
            }
        });

        // An id of 0 means no avatar is stored yet, so a random one is saved before the images are
        // set.
        if (storage.getAvatarRescourceId() == 0) {
            storage.setAvatarRescourceId(AvatarSelectDialogBuilder.getRandomAvatarDrawableId());
        }
        ((ImageView) findViewById(R.id.avatarImageView)).setImageResource(storage.getAvatarRescourceId());
        ((ImageView) findViewById(R.id.pinImage)).setImageResource(AvatarSelectDialogBuilder.getPinDrawableIdByAvatarDrawableId(storage.getAvatarRescourceId()));

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // If the backend reports that an update is required, UpdateActivity replaces this screen.
        // A failed check is ignored.
        DraveTecAPI.isUpdateRequired(new RequestResult<Boolean>() {
            @Override
            public void received(Boolean updateRequired) {
                if (updateRequired) {
                    startActivity(new Intent(MapActivity.this, UpdateActivity.class));
                    finish();
                }
            }

            @Override
            public void fail(Integer code, String s) {

            }
        });

        // Loads the city list into UserStorage. The handler's run calls super.run and then starts
        // the request with itself as the callback.
        new RetryDialogHandler<List<City>>(this, "Определяем адрес") {
            @Override
            public void run() {
                super.run();
                DraveTecAPI.getCitiesConfig(this);
            }

            @Override
            public void receiveInUiThread(List<City> cities) {
                super.receiveInUiThread(cities);
                storage.setCities(cities);
            }
        }.run();
    }

    /**
     * Decides how an order is placed, step by step. A pickup point must exist. A missing pickup
     * address is looked up first, and the method then runs again with it. The pickup city must
     * have services. An immediate trip with a destination, in a city offering EXCHANGER_API, gets
     * the cheapest-quote dialog; every other case opens OrderActivity.
     */
    private void startOrderActivityOrDialog() {
        if (loc == null) {
            Toast.makeText(MapActivity.this, "Адрес не указан", Toast.LENGTH_LONG).show();
            return;
        }
        if (address == null) {
            new RetryDialogHandler<Address>(this, "Определяем адрес") {
                @Override
                public void run() {
                    super.run();
                    GeoApi.getAddress(loc, MapActivity.this, this);
                }

                @Override
                public void receiveInUiThread(Address addr) {
                    super.receiveInUiThread(addr);
                    if (addr == null) {
                        Toast.makeText(MapActivity.this, "Невозможно определить адрес", Toast.LENGTH_LONG).show();
                    } else {
                        address = addr;
                        // Runs again now that address is set, so the city check follows. The label
                        // is updated afterwards.
                        startOrderActivityOrDialog();
                        ((TextView) MapActivity.this.findViewById(R.id.address)).setText(addr.address);
                    }
                }
            }.run();
        } else {
            // The city comes from the pickup address's coordinates. Without a city, or without its
            // services list, only a toast is shown.
            final City city = GeoApi.getCityByPoint(address.lat, address.lng, this);
            if (city == null || city.services == null) {
                Toast.makeText(MapActivity.this, "Данная область еще не поддерживается", Toast.LENGTH_LONG).show();
            } else if (haveDst && due == 0 && city.services.contains(TaxiServiceAPI.EXCHANGER_API)) {
                final ProgressDialog progressDialog =
                        ProgressDialog.show(MapActivity.this, "Ищем минимальную цену", "Подождите");

                new RetryDialogHandler<Boolean>(this, "Ищем минимальную цену") {
                    @Override
                    public void run() {
                        super.run();
                        DraveTecAPI.isExchangerEnabled(this);
                    }

                    @Override
                    public void receiveInUiThread(final Boolean enabled) {
                        super.receiveInUiThread(enabled);
                        // Quotes are gathered on a separate thread because it blocks on the latch
                        // for up to 10 seconds.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // One latch count per service type the city offers. For example,
                                // three supported types need three countdowns, one for each skip,
                                // price or failure.
                                int requestCount = 0;
                                for (int api : TaxiServiceAPI.getAllAPITypes()) {
                                    if (city.services.contains(api)) {
                                        requestCount++;
                                    }
                                }

                                final CountDownLatch latch = new CountDownLatch(requestCount);

                                // Reset before each round, so a cheapest quote from an earlier
                                // round cannot carry over.
                                minimalPrice = Integer.MAX_VALUE;
                                minimalPriceApi = -1;
                                // An airport at either end rules out services without
                                // FEATURE_AIRPORT_SUPPORTED. Those services are counted down
                                // without a request, so the latch still reaches zero.
                                boolean isAirport = GeoApi.isAirport(address, MapActivity.this) ||
                                        GeoApi.isAirport(dstAddress, MapActivity.this);
                                for (final int apiType : TaxiServiceAPI.getAllAPITypes()) {
                                    if (city.services.contains(apiType)) {
                                        // api is reassigned for each service, so after the loop it
                                        // holds the last one; accepting an offer sets it again.
                                        api = TaxiServiceAPI.getInstance(apiType, MapActivity.this);
                                        if (isAirport && !api.isFeatureSupported(TaxiServiceAPI.FEATURE_AIRPORT_SUPPORTED)) {
                                            latch.countDown();
                                            continue;
                                        }
                                        api.getPrice(address.lat, address.lng, dstAddress.lat, dstAddress.lng, pathInfo, api.getMinimalServiceLevel(), new RequestResult<Integer>() {
                                            @Override
                                            public void received(Integer price) {
                                                // Keeps the lowest price and its service type. For
                                                // example, quotes of 500, 420 and 460 leave 420 and
                                                // the type that gave it.
                                                if (price < minimalPrice) {
                                                    minimalPrice = Math.min(minimalPrice, price);
                                                    minimalPriceApi = apiType;
                                                }
                                                latch.countDown();
                                            }

                                            @Override
                                            public void fail(Integer code, String s) {
                                                latch.countDown();
                                            }
                                        });
                                    }
                                }

                                try {
                                    // Waits at most 10 seconds, then goes on with whatever quotes
                                    // have come in. An interrupt is only logged.
                                    latch.await(10000, TimeUnit.MILLISECONDS);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                // Rounds down to a multiple of 10, e.g. 347 becomes 340.
                                minimalPrice /= 10;
                                minimalPrice *= 10;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.cancel();
                                        // With no quote at all there is no cheapest service to
                                        // offer, so the full order screen opens instead.
                                        if (minimalPriceApi == -1) {
                                            startOrderActivity(minimalPrice);
                                            return;
                                        }
                                        AlertDialog.Builder alert = new AlertDialog.Builder(MapActivity.this);
                                        View v = getLayoutInflater().inflate(R.layout.order_dialog, null);
                                        ((TextView) v.findViewById(R.id.price)).setText(minimalPrice + " руб.");
                                        // The fixed-price note shows only when the exchanger is
                                        // enabled, because in that case the order goes through the
                                        // exchanger at the shown price.
                                        v.findViewById(R.id.fixedPrice).setVisibility(enabled ? View.VISIBLE : View.GONE);
                                        alert.setView(v);

                                        alert.setNegativeButton("Заказать", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.cancel();
                                                // With the exchanger enabled, the order goes to
                                                // EXCHANGER_API at the shown price. Otherwise it
                                                // goes to the cheapest service at that service's
                                                // minimal level, which must be authorized first.
                                                if (enabled) {
                                                    api = TaxiServiceAPI.getInstance(TaxiServiceAPI.EXCHANGER_API, MapActivity.this);
                                                    ((ExchangerAPI) api).setOrderPrice(minimalPrice);
                                                } else {
                                                    api = TaxiServiceAPI.getInstance(minimalPriceApi, MapActivity.this);
                                                    service = api.getMinimalServiceLevel();
                                                    // An unauthorized service shows its authorization
                                                    // screen instead. A successful return arrives in
                                                    // onActivityResult with
                                                    // AUTHORIZATION_ACTIVITY_REQUEST_CODE, which then
                                                    // calls createOrder.
                                                    if (!api.isAuthorized()) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                progressDialog.cancel();
                                                                api.showAuthorizationActivity(MapActivity.this);
                                                            }
                                                        });
                                                        return;
                                                    }
                                                }
                                                // Reached for the exchanger and for an already
                                                // authorized service, with the rounded cheapest
                                                // quote as the price.
                                                createOrder(minimalPrice);
                                            }
                                        });

                                        alert.setPositiveButton("Другие варианты", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.cancel();
                                                // "Other options" opens the full order screen with
                                                // the rounded cheapest price.
                                                startOrderActivity(minimalPrice);
                                            }
                                        });
                                        alert.show();
                                    }
                                });
                            }
                        }).start();


                    }
                }.run();
            } else {
                // Reached for a scheduled trip, for no destination, or for a city without the
                // exchanger service. minimalPrice then still holds the value from the last quote
                // round, or Integer.MAX_VALUE if there was none.
                startOrderActivity(minimalPrice);
            }
        }
    }

    /**
     * Places the order with the chosen api and service, using the pickup, the destination and due.
     * On success it saves the order as the open one, reports it to DraveTecAPI and opens
     * SearchActivity.
     */
    private void createOrder(final int minimalPrice) {
        new RetryDialogHandler<String>(this, "Делаем заказ") {
            @Override
            public void run() {
                super.run();
                api.createOrder(address.lat, address.lng, address.address,
                        dstAddress.lat, dstAddress != null ? dstAddress.lng : 0,
                        dstAddress != null ? dstAddress.address : null, false, false,
                        null, due, service, this);
            }

            @Override
            public void receiveInUiThread(String s) {
                super.receiveInUiThread(s);
                UserStorage storage = UserStorage.getInstance(MapActivity.this);
                Order order = new Order();
                order.address = address;
                order.dstAddress = dstAddress;
                order.due = due;
                order.service = api.getApiCode();
                // Only an exchanger order keeps a price: the one shown in the offer dialog.
                if (api.getApiCode() == TaxiServiceAPI.EXCHANGER_API) {
                    order.price = minimalPrice;
                }
                if (service != null) {
                    order.serviceClassName = service.name;
                }
                // The saved order is what onCreate reads on the next start to reopen the search,
                // tracking or pending screen.
                storage.setOrder(order);
                DraveTecAPI.sendOrderInfo(order, UserStorage.getInstance(MapActivity.this).getPhone(), new RequestResultStub<>());
                startActivity(new Intent(MapActivity.this, SearchActivity.class));
            }
        }.run();
    }

    /**
     * Opens OrderActivity with the pickup address. The destination and route estimate are added
     * only if a destination is chosen, and the due time only for a future trip. Without a pickup
     * address, only a toast is shown.
     */
    private void startOrderActivity(int minimalPrice) {
        if (address == null) {
            Toast.makeText(this, "Невозможно подключиться к серверу", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(MapActivity.this, OrderActivity.class);
            intent.putExtra("address", address);
            if (haveDst) {
                intent.putExtra("dstAddress", dstAddress);
                intent.putExtra("pathinfo", pathInfo);
            }
            if (pendingTrip) {
                intent.putExtra("due", due);
            }
            intent.putExtra("minimalPrice", minimalPrice);
            startActivity(intent);
        }
    }

    /**
     * Rereads the username and avatar from storage each time the screen comes back. It updates the
     * name, the avatar and its pin, and the pencil hint that stays until an avatar is chosen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        TextView username = (TextView) findViewById(R.id.username);
        String usernameStr = UserStorage.getInstance(this).getUsername();
        if (usernameStr == null) {
            username.setVisibility(View.GONE);
        } else {
            username.setVisibility(View.VISIBLE);
            username.setText(usernameStr);
        }

        UserStorage storage = UserStorage.getInstance(this);

        findViewById(R.id.pencil).setVisibility(storage.isAvatarSelected() ? View.GONE : View.VISIBLE);
        ((ImageView) findViewById(R.id.avatarImageView)).setImageResource(storage.getAvatarRescourceId());
        ((ImageView) findViewById(R.id.pinImage))
                .setImageResource(AvatarSelectDialogBuilder.getPinDrawableIdByAvatarDrawableId(storage.getAvatarRescourceId()));

        // The thank-you flag is cleared right after the rating dialog is built, so the dialog
        // appears once.
        if (storage.isShowThankyouDialog()) {
            new RateDialogBuilder(this);
            storage.setShowThankyouDialog(false);
        }
    }

    /**
     * Handles results from the destination search (1), the pickup search (2) and a service
     * authorization. Any result other than RESULT_OK is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                Address suggestion = (Address) data.getSerializableExtra("suggestion");
                // Stored as float, so the destination used for the marker and the route keeps
                // fewer digits than suggestion.
                dstLat = (float) suggestion.lat;
                dstLon = (float) suggestion.lng;
                String address = suggestion.address;
                // A suggestion without address text is reverse geocoded, and the label shows a
                // waiting text in the meantime.
                if (address == null || address.isEmpty()) {
                    lookForDstAddressText();
                    ((TextView) findViewById(R.id.placeText)).setText("Определяем адрес..");
                } else {
                    ((TextView) findViewById(R.id.placeText)).setText(address);
                }
                haveDst = true;
                // The lookup's success callback replaces this with the geocoded address.
                dstAddress = suggestion;
                findViewById(R.id.clearWhere).setVisibility(View.VISIBLE);
                if (finishMarker == null) {
                    MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(dstLat, dstLon))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_finish2));
                    finishMarker = map.addMarker(markerOptions);
                } else {
                    finishMarker.setPosition(new LatLng(dstLat, dstLon));
                }
                // The destination changed, so the route estimate is restarted.
                recalculatePathInfo();
            } else if (requestCode == 2) {
                Address suggestion = (Address) data.getSerializableExtra("suggestion");
                ((TextView) findViewById(R.id.address)).setText(suggestion.address);
                // Moves the pickup point to the chosen place. The camera move can also reach the
                // camera listener, which sets loc to the same target.
                if (loc == null) {
                    loc = new Location("Me");
                }
                loc.setLatitude(suggestion.lat);
                loc.setLongitude(suggestion.lng);
                CameraPosition camPos = new CameraPosition.Builder()
                        .target(new LatLng(suggestion.lat, suggestion.lng))
                        .zoom(16)
                        .build();

                map.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));
            } else if (requestCode == TaxiServiceAPI.AUTHORIZATION_ACTIVITY_REQUEST_CODE) {
                // Returns from the authorization screen opened by the offer dialog. The order goes
                // to the service chosen there, with the minimalPrice field as the price.
                createOrder(minimalPrice);
            }
        }
    }

    /**
     * Reverse geocodes the destination from dstLat/dstLon. On success the result becomes
     * dstAddress and the route estimate restarts; on failure the label shows the unknown text.
     */
    private void lookForDstAddressText() {
        Location dstLocation = new Location("dest");
        dstLocation.setLatitude(dstLat);
        dstLocation.setLongitude(dstLon);
        GeoApi.getAddress(dstLocation, this, new RequestResult<Address>() {
            @Override
            public void received(final Address result) {
                MapActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dstAddress = result;
                        ((TextView) MapActivity.this.findViewById(R.id.placeText)).setText(result.address);
                        recalculatePathInfo();
                    }
                });
            }

            @Override
            public void fail(Integer code, String s) {
                MapActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MapActivity.this, "Невозможно определить адрес", Toast.LENGTH_LONG).show();
                        ((TextView) MapActivity.this.findViewById(R.id.placeText)).setText("Неизвестно");
                    }
                });
            }
        });
    }

    /**
     * Requests the route estimate from the pickup loc to dstLat/dstLon. Without a pickup it does
     * nothing and leaves pathInfoCalculation as it was.
     */
    void recalculatePathInfo() {
        if (loc != null) {
            pathInfoCalculation = true;
            // Each reply overwrites pathInfo, so when requests overlap the reply received last
            // wins.
            GeoApi.getPathInfo(loc.getLatitude(), loc.getLongitude(), dstLat, dstLon, MapActivity.this, new RequestResult<PathInfo>() {
                @Override
                public void received(final PathInfo info) {
                    MapActivity.this.pathInfo = info;
                    pathInfoCalculation = false;
                    MapActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MapActivity.this.findViewById(R.id.minutesWrapper).setVisibility(View.VISIBLE);
                            ((TextView) MapActivity.this.findViewById(R.id.minutes)).setText(String.valueOf(info.seconds / 60));
                        }
                    });
                }

                @Override
                public void fail(Integer code, String s) {
                    pathInfoCalculation = false;
                }
            });
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Location loc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (loc == null) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc == null) {
                loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }

        if (loc != null) {
            CameraPosition camPos = new CameraPosition.Builder()
                    .target(new LatLng(loc.getLatitude(), loc.getLongitude()))
                    .zoom(14)
                    .build();
            // Must be set before recalculatePathInfo, which reads the field; the local loc above
            // shadows it.
            this.loc = loc;
            if (haveDst) {
                recalculatePathInfo();
            }

            // The map may not be ready yet when the client connects; it then opens on loc.
            if (map != null) {
                map.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));
                map.setBuildingsEnabled(true);
            }

            // Geocodes the fix as the pickup address behind a progress dialog that closes on
            // either outcome.
            final ProgressDialog progressDialog = ProgressDialog.show(this, "Определяется адрес", "Подождите");
            GeoApi.getAddress(loc, this, new RequestResult<Address>() {
                @Override
                public void received(final Address a) {
                    progressDialog.dismiss();
                    MapActivity.this.address = a;
                    MapActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) MapActivity.this.findViewById(R.id.address)).setText(a.address);
                        }
                    });
                }

                @Override
                public void fail(Integer code, String s) {
                    progressDialog.dismiss();
                }
            });
        } else {
            // Without any fix, the map opens on the stored current point, which is the last camera
            // target saved by the camera listener.
            if (map != null) {
                CameraPosition camPos = new CameraPosition.Builder()
                        .target(new LatLng(storage.getCurrentPoint().getLat(), storage.getCurrentPoint().getLng()))
                        .zoom(16)
                        .build();

                map.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Only stores the fix, for the me button.
     */
    @Override
    public void onLocationChanged(Location location) {
        myLocation = location;
    }

    /**
     * True only when there is an active network and it reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting leads to onConnected, which positions the map and looks up the pickup
        // address.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Destination coordinates as floats, set only by a destination pick in onActivityResult.
     */
    private float dstLat, dstLon;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(false);

        CameraPosition camPos = new CameraPosition.Builder()
                .target(loc == null ? new LatLng(storage.getCurrentPoint().getLat(), storage.getCurrentPoint().getLng()) : new LatLng(loc.getLatitude(), loc.getLongitude()))
                .zoom(14)
                .build();

        map.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setMyLocationEnabled(true);
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            // Holds at most one put-off camera change, because each new one removes the one
            // before.
            private final Handler handler = new Handler();

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // A camera change within 300 ms of the last handled one is put off until those
                // 300 ms are over, and then the camera's position at that moment is handled.
                if (System.currentTimeMillis() - lastAddressRequestTime < 300) {
                    handler.removeCallbacksAndMessages(null);
                    // Example: with a change handled at t=0 and others at 100 and 250 ms, the last
                    // replaces the first and runs at 550 ms. That is past the 300 ms window, so it
                    // is handled.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onCameraChange(map.getCameraPosition());
                        }
                    }, 300);
                    return;
                }
                lastAddressRequestTime = System.currentTimeMillis();
                if (loc == null) {
                    loc = new Location("Me");
                }
                // The camera target becomes the pickup point. With a destination chosen, the route
                // estimate restarts from it.
                loc.setLatitude(cameraPosition.target.latitude);
                loc.setLongitude(cameraPosition.target.longitude);
                if (haveDst) {
                    recalculatePathInfo();
                }
                // Saved so that the next start can open the map here when no fix is available.
                storage.setCurrentPoint(new Address(null, null, cameraPosition.target.latitude, cameraPosition.target.longitude));
                refreshAddress();
            }
        });
    }

    /**
     * Reverse geocodes loc as the pickup address. Success enables the order button; failure only
     * restores the address row and hides the progress bar.
     */
    private void refreshAddress() {
        GeoApi.getAddress(loc, MapActivity.this, new RequestResult<Address>() {
            @Override
            public void received(final Address a) {
                MapActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        address = a;
                        ((TextView) findViewById(R.id.address)).setText(a.address);
                        findViewById(R.id.address_ll).setVisibility(View.VISIBLE);
                        findViewById(R.id.address_progressbar).setVisibility(View.GONE);
                        findViewById(R.id.make_order).setEnabled(true);
                    }
                });
            }

            @Override
            public void fail(Integer code, String s) {
                MapActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MapActivity.this, "Не удалось определить адрес", Toast.LENGTH_LONG).show();
                        findViewById(R.id.address_progressbar).setVisibility(View.GONE);
                        findViewById(R.id.address_ll).setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }
}
