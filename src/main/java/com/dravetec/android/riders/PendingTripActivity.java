/*
 * Waits for a placed order to be confirmed. A timer polls the order's taxi service for its status,
 * first after one second and then every minute. On a confirmed status it fetches driver info,
 * stores it on the saved order, opens TrackingActivity, stops polling and closes. The cancel
 * button asks for confirmation, then cancels through the same service and clears the stored order.
 * The timer is shared by both paths and by onDestroy, which cancels it so no poll outlives the
 * screen.
 */
package com.dravetec.android.riders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dravetec.android.riders.api.DraveTecAPI;
import com.dravetec.android.riders.api.TaxiServiceAPI;
import com.dravetec.android.riders.api.handlers.RequestResult;
import com.dravetec.android.riders.api.handlers.RequestResultStub;
import com.dravetec.android.riders.api.model.DriverInfo;
import com.dravetec.android.riders.dialogs.RetryDialogHandler;
import com.dravetec.android.riders.storage.Order;
import com.dravetec.android.riders.storage.UserStorage;

import java.util.Timer;
import java.util.TimerTask;

public class PendingTripActivity extends Activity {
    private double lat;
    private double lon;
    /**
     * Selects the service implementation for TaxiServiceAPI.getInstance and is taken from the
     * stored order.
     */
    private int apiType;
    /**
     * Started in onCreate and cancelled on confirmation, on cancel, on a failed driver lookup, or
     * in onDestroy; cancelling a java.util.Timer more than once is harmless.
     */
    private Timer timer;

    /**
     * Handles both buttons of the confirmation dialog; only the positive one acts.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    final TaxiServiceAPI api = TaxiServiceAPI.getInstance(apiType, PendingTripActivity.this);
                    // run starts the cancel request with the handler itself as callback;
                    // receiveInUiThread runs once it succeeds.
                    new RetryDialogHandler<Void>(PendingTripActivity.this, "Отмена заказа") {
                        @Override
                        public void run() {
                            super.run();
                            api.cancelOrder(this);
                        }

                        @Override
                        public void receiveInUiThread(Void v) {
                            super.receiveInUiThread(v);
                            timer.cancel();
                            // Clearing the stored order lets a driver lookup still in flight see
                            // the cancel and skip opening tracking.
                            UserStorage.getInstance(PendingTripActivity.this).setOrder(null);
                            DraveTecAPI.logCancelOrder(UserStorage.getInstance(PendingTripActivity.this).getPhone(), new RequestResultStub<Void>());
                            finish();
                        }
                    }.run();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pending_trip);

        final UserStorage storage = UserStorage.getInstance(PendingTripActivity.this);
        // A stored order with a pickup address must exist before this screen opens; the service
        // type and coordinates come from it.
        final Order order  = storage.getOrder();
        lat = order.address.lat;
        lon = order.address.lng;
        apiType = order.service;
        final TaxiServiceAPI api = TaxiServiceAPI.getInstance(apiType, this);
        timer = new Timer();
        // TimerTask runs on the timer's background thread, which is why the driver-info toast
        // below is posted with runOnUiThread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                api.getOrderStatus(new RequestResult<Integer>() {
                    @Override
                    public void received(Integer status) {
                        // Only a confirmed status acts; any other status waits for the next poll a
                        // minute later.
                        switch(status) {
                            case TaxiServiceAPI.STATUS_CONFIRMED: {
                                api.getDriverInfo(new RequestResult<DriverInfo>() {
                                    @Override
                                    public void received(final DriverInfo driverInfo) {
                                        if(driverInfo != null) {
                                            // The stored order is reloaded rather than reusing the
                                            // one captured in onCreate, so the driver info is
                                            // written onto the current stored state.
                                            Order storedOrder = storage.getOrder();
                                            // a cancel during this poll has already closed the screen
                                            if(storedOrder == null) return;
                                            storedOrder.driverInfo = driverInfo;
                                            storage.setOrder(storedOrder);
                                            startActivity(new Intent(PendingTripActivity.this, TrackingActivity.class));
                                        }
                                        else{
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(PendingTripActivity.this, "Bad driver info", Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                        // Polling stops and the screen closes whether or not
                                        // driver info arrived, so no further polls run.
                                        timer.cancel();
                                        finish();
                                    }

                                    @Override
                                    public void fail(Integer errno, String error) {
                                        // A failed driver lookup also ends polling and closes the
                                        // screen, unlike a failed status poll, which is ignored
                                        // and repeated at the next interval.
                                        timer.cancel();
                                        finish();
                                    }
                                });
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    @Override
                    public void fail(Integer errno, String error) {

                    }
                });
            }
        }, 1000, 60000);

        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PendingTripActivity.this);
                builder.setMessage("Вы уверены?").setPositiveButton("Да", dialogClickListener)
                        .setNegativeButton("Нет", dialogClickListener).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops polling when the screen goes away by any route, such as the back button.
        timer.cancel();
        super.onDestroy();
    }
}
