/*
 * Waiting screen shown while a stored taxi order looks for a driver. onCreate reads the Order to
 * centre the map and pick a TaxiServiceAPI. A Timer then polls the order status on a background
 * thread. When the status is STATUS_CONFIRMED, driver info is fetched and attached to the order,
 * the order is put at the front of history, and TrackingActivity starts. The confirmed flag and
 * the stored-order check keep this from running twice. Cancel asks for confirmation, then cancels
 * through the API, clears the stored order and logs it. The timer stops on confirm, cancel,
 * onDestroy, or when the stored order is gone.
 */
package com.dravetec.android.riders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.dravetec.android.riders.api.DraveTecAPI;
import com.dravetec.android.riders.api.TaxiServiceAPI;
import com.dravetec.android.riders.api.handlers.RequestResult;
import com.dravetec.android.riders.api.handlers.RequestResultStub;
import com.dravetec.android.riders.api.model.DriverInfo;
import com.dravetec.android.riders.dialogs.AvatarSelectDialogBuilder;
import com.dravetec.android.riders.dialogs.RetryDialogHandler;
import com.dravetec.android.riders.storage.Order;
import com.dravetec.android.riders.storage.UserStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SearchActivity extends Activity {

    /**
     * Shared by the polling task, the cancel dialog and onDestroy. A cancelled Timer can't be
     * rescheduled, so once cancelled no more polls happen.
     */
    private Timer timer;

    /**
     * Copied from order.service in onCreate, so the cancel dialog gets the same service API that
     * the poll uses.
     */
    private int apiType;
    private double lat;
    private double lon;

    /**
     * Set after the first confirmed handler finishes, so later overlapping polls that also see the
     * confirmed status don't start TrackingActivity again.
     */
    private boolean confirmed = false;

    /**
     * The positive button cancels the order; the negative button just closes the dialog.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    final TaxiServiceAPI api = TaxiServiceAPI.getInstance(apiType, SearchActivity.this);
                    (new RetryDialogHandler<Void>(SearchActivity.this, "Отмена заказа") {
                        @Override
                        public void run() {
                            super.run();
                            api.cancelOrder(this);
                        }

                        @Override
                        public void receiveInUiThread(Void o) {
                            super.receiveInUiThread(o);
                            // The timer is stopped before the order is cleared. The poll's own
                            // null-order check would also stop it on the next tick.
                            timer.cancel();
                            // Clearing the stored order also makes any confirmed handler still in
                            // flight return early through its null check.
                            UserStorage.getInstance(SearchActivity.this).setOrder(null);
                            // The cancel is logged against the user's phone, and its result is
                            // ignored through a stub.
                            DraveTecAPI.logCancelOrder(UserStorage.getInstance(SearchActivity.this).getPhone(), new RequestResultStub<>());
                            finish();
                        }
                    }).run();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        final UserStorage storage = UserStorage.getInstance(this);

        // The order is dereferenced without a check, so this screen must only start while storage
        // holds an order.
        Order order = storage.getOrder();

        lat = order.address.lat;
        lon = order.address.lng;
        apiType = order.service;

        // The map is local: after the initial camera move nothing else touches it.
        GoogleMap map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        CameraPosition camPos = new CameraPosition.Builder().target(new LatLng(lat, lon)).zoom(14).build();
        CameraUpdate camUpdate = CameraUpdateFactory.newCameraPosition(camPos);
        map.moveCamera(camUpdate);

        final TaxiServiceAPI api = TaxiServiceAPI.getInstance(apiType, this);
        timer = new Timer();
        // Fixed-rate timing with a 1000 ms delay and a 4000 ms period polls at about 1 s, 5 s, 9 s
        // and so on. The task runs on the Timer's own thread, not the UI thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // If the order was cleared elsewhere, for example by a cancel, the poll stops
                // itself instead of asking the API about a missing order.
                if (storage.getOrder() == null) {
                    timer.cancel();
                    return;
                }

                api.getOrderStatus(new RequestResult<Integer>() {
                    @Override
                    public void received(Integer status) {
                        // Only STATUS_CONFIRMED is acted on. Every other status is ignored and
                        // polling continues at the next tick.
                        switch (status) {
                            // The driver-info request is wrapped in a RetryDialogHandler, and the
                            // handler itself is passed to getDriverInfo as the callback.
                            case TaxiServiceAPI.STATUS_CONFIRMED:
                                (new RetryDialogHandler<DriverInfo>(SearchActivity.this) {
                                    @Override
                                    public void run() {
                                        super.run();
                                        api.getDriverInfo(this);
                                    }

                                    @Override
                                    public void receiveInUiThread(DriverInfo info) {
                                        super.receiveInUiThread(info);

                                        // A second status-2 handler that arrives after the first
                                        // one has finished does nothing, nor one after a cancel.
                                        if (confirmed || storage.getOrder() == null) {
                                            return;
                                        }

                                        // With driver info, the order gets the driver and the
                                        // current time in milliseconds, is saved back, and is
                                        // copied into history.
                                        if (info != null) {
                                            Order order = storage.getOrder();
                                            order.driverInfo = info;
                                            order.orderTime = System.currentTimeMillis();
                                            storage.setOrder(order);

                                            // History is copied into a new list before inserting
                                            // at index 0, so the newest order comes first: [A, B]
                                            // becomes [order, A, B].
                                            List<Order> history = new ArrayList<>(storage.getHistory());
                                            history.add(0, order);
                                            storage.setHistory(history);

                                            startActivity(new Intent(SearchActivity.this, TrackingActivity.class));
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(SearchActivity.this, "Не удалось получить информацию о водителе", Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }

                                        // The flag is set even when driver info was null, so a
                                        // failed driver lookup also ends this screen after the
                                        // toast.
                                        confirmed = true;

                                        timer.cancel();
                                        finish();
                                    }
                                }).run();
                                break;
                        }
                    }

                    // A failed status request is ignored; the next timer tick simply asks again.
                    @Override
                    public void fail(Integer errCode, String errMsg) {
                    }
                });
            }
        }, 1000, 4000);

        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both dialog buttons share dialogClickListener, which tells them apart by the
                // which argument.
                AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
                builder.setMessage("Вы уверены?")
                        .setPositiveButton("Да", dialogClickListener)
                        .setNegativeButton("Нет", dialogClickListener)
                        .show();
            }
        });

        ((ImageView) findViewById(R.id.pinImage)).setImageResource(AvatarSelectDialogBuilder.getPinDrawableIdByAvatarDrawableId(storage.getAvatarRescourceId()));

        initAnimation();
    }


    /**
     * Chains 500 ms fade-ins so the rings pulse outward: ring2, then ring3, then ring4, then back
     * to ring2, forever. Each animation's start calls startAnimationStep with its index, so rings
     * up to that index show and the outer ones hide.
     */
    private void initAnimation() {
        AlphaAnimation anim1 = new AlphaAnimation(0, 1);
        anim1.setDuration(500);
        anim1.setStartOffset(0);
        // Fill-after keeps each ring fully opaque after its fade instead of snapping back to
        // transparent.
        anim1.setFillAfter(true);

        AlphaAnimation anim2 = new AlphaAnimation(0, 1);
        anim2.setDuration(500);
        anim2.setStartOffset(0);
        anim2.setFillAfter(true);

        AlphaAnimation anim3 = new AlphaAnimation(0, 1);
        anim3.setDuration(500);
        anim3.setStartOffset(0);
        anim3.setFillAfter(true);

        AlphaAnimation anim4 = new AlphaAnimation(0, 1);
        anim4.setDuration(500);
        anim4.setStartOffset(0);
        anim4.setFillAfter(true);

        // Ending on ring4 restarts at ring2, closing the loop with a full cycle of about 1.5 s.
        anim4.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Step 4 shows all four rings.
                startAnimationStep(4);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.ring2).startAnimation(anim2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        anim3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                startAnimationStep(3);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.ring4).startAnimation(anim4);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                startAnimationStep(2);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.ring3).startAnimation(anim3);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        anim1.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                startAnimationStep(1);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.ring2).startAnimation(anim2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The chain is started at ring2; ring1 is always visible through startAnimationStep.
        findViewById(R.id.ring2).startAnimation(anim2);
    }

    @Override
    protected void onDestroy() {
        // Without this the Timer thread would keep polling after the activity is gone.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Back sends the user to the home screen instead of finishing, so this screen and its polling
     * stay alive. The search ends only by cancel or confirmation.
     */
    @Override
    public void onBackPressed() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
    }


    /**
     * For i = 2: ring1 and ring2 are visible, ring3 and ring4 are invisible. INVISIBLE keeps their
     * layout space, so the rings don't shift.
     */
    private void startAnimationStep(int i) {
        findViewById(R.id.ring1).setVisibility(View.VISIBLE);
        findViewById(R.id.ring2).setVisibility(i > 1 ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.ring3).setVisibility(i > 2 ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.ring4).setVisibility(i > 3 ? View.VISIBLE : View.INVISIBLE);
    }


}
