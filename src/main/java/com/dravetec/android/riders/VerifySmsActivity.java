/*
 * Shows one row per taxi service while each service's SMS authorization is confirmed, then lets
 * the user continue to the map. When the device is online, onCreate starts a poll every 500 ms.
 * The poll counts the services that need no SMS auth plus those already authorized, switches each
 * authorized row from spinner to check mark, and enables the Next button once the count equals the
 * number of service types. A parallel one-second countdown enables the button regardless. Both
 * timers run on background threads and push view changes through runOnUiThread, finding rows in
 * apisToViewsMap by service type.
 */
package com.dravetec.android.riders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.dravetec.android.riders.api.TaxiServiceAPI;
import com.dravetec.android.riders.storage.UserStorage;

import java.util.Timer;
import java.util.TimerTask;

public class VerifySmsActivity extends Activity {

    /**
     * Row views keyed by service type. The row-building loop at the end of onCreate fills it, and
     * the UI-thread updates posted by the poll task read it.
     */
    private SparseArray apisToViewsMap = new SparseArray<View>();

    /**
     * Stays null when there is no network, because onCreate finishes before creating either timer.
     */
    private Timer pollTimer;

    private Timer countdownTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_sms);


        // Without a network nothing is built or scheduled; the toast explains why and the activity
        // closes.
        if (!isNetworkAvailable()) {
            Toast.makeText(this, "Необходимо подключение к интернету", Toast.LENGTH_LONG).show();
            finish();
        } else {

            final ViewGroup wrapper = (ViewGroup) findViewById(R.id.servicesWrapper);

            pollTimer = new Timer();

            final Button nextButton = (Button) findViewById(R.id.next);

            nextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Stops the poll so its background task no longer posts row updates once the
                    // activity is leaving.
                    pollTimer.cancel();

                    // Marks the user authorized even when only the countdown enabled the button
                    // and some services never confirmed.
                    UserStorage.getInstance(VerifySmsActivity.this).setAuthorized(true);

                    startActivity(new Intent(VerifySmsActivity.this, MapActivity.class));
                    finish();
                }
            });

            // Polls every service until all that need verification are authorized
            pollTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {

                    // Counts services needing no SMS auth plus those already authorized. With
                    // three types, one without SMS auth and two authorized, the count reaches
                    // three and matches the total.
                    int connectedServices = 0;

                    for (final int service : TaxiServiceAPI.getAllAPITypes()) {

                        final TaxiServiceAPI api = TaxiServiceAPI.getInstance(service, VerifySmsActivity.this);

                        if (!api.isFeatureSupported(TaxiServiceAPI.FEATURE_SMS_AUTH))
                            connectedServices++;
                        else {
                            if (api.isAuthorized()) {

                                connectedServices++;

                                // The TimerTask runs off the main thread, so the row change is
                                // posted to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final View view = (View) VerifySmsActivity.this.apisToViewsMap.get(service);
                                        view.findViewById(R.id.progress).setVisibility(View.GONE);
                                        view.findViewById(R.id.verifiedImage).setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                    }

                    if (connectedServices == TaxiServiceAPI.getAllAPITypes().size()) {

                        // Cancelling inside run lets this execution finish but prevents later
                        // ones.
                        pollTimer.cancel();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                nextButton.setEnabled(true);
                            }
                        });
                    }
                }
            }, 0, 500);

            // Starts disabled; either the completed poll or the end of the countdown enables it.
            nextButton.setEnabled(false);

            countdownTimer = new Timer();

            // Countdown after which the button is enabled regardless of verification
            countdownTimer.schedule(new TimerTask() {

                // Decremented before the check. The first run, at delay 0, shows 14, and the run
                // that reaches 0, about 14 seconds later, enables the button and cancels the
                // timer.
                private int seconds = 15;

                @Override
                public void run() {
                    seconds--;

                    if (seconds == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                nextButton.setVisibility(View.VISIBLE);
                                nextButton.setText("Далее");
                                nextButton.setEnabled(true);
                            }
                        });

                        countdownTimer.cancel();

                        return;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (nextButton.getVisibility() == View.VISIBLE)
                                nextButton.setText("Далее (" + seconds + ")");
                            else
                                nextButton.setText("Далее (" + seconds + ")");
                        }
                    });

                }

            }, 0, 1000);


            for (final int service : TaxiServiceAPI.getAllAPITypes()) {

                TaxiServiceAPI api = TaxiServiceAPI.getInstance(service, this);

                // Inflated without a parent and attached to the wrapper below.
                View serviceView = getLayoutInflater().inflate(R.layout.verify_service_row, null);

                ((ImageView) serviceView.findViewById(R.id.serviceImage)).setImageResource(OrderActivity.serviceDrawables.get(service));

                // Rows for services with nothing to verify, or already verified, start with the
                // check mark instead of the spinner.
                if (!api.isFeatureSupported(TaxiServiceAPI.FEATURE_SMS_AUTH) || api.isAuthorized()) {
                    serviceView.findViewById(R.id.progress).setVisibility(View.GONE);
                    serviceView.findViewById(R.id.verifiedImage).setVisibility(View.VISIBLE);
                }

                wrapper.addView(serviceView);

                apisToViewsMap.put(service, serviceView);
            }
        }
    }

    /**
     * True only when an active network exists and reports itself connected; a null NetworkInfo
     * counts as no network.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();


        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onDestroy() {
        // Offline no timer was started.
        if (pollTimer != null) {
            // countdownTimer is created whenever pollTimer is, so checking one covers both.
            pollTimer.cancel();
            countdownTimer.cancel();
        }
        super.onDestroy();
    }
}
