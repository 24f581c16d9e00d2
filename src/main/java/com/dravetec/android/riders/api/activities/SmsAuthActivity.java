/*
 * Requests an SMS code for the stored phone number as soon as the screen opens, then finishes with
 * RESULT_OK once the selected service's API reports it is authorized. Two paths lead there: a
 * Timer that polls isAuthorized every second on its own thread and hops to the UI thread to
 * finish, and the auth button, which sends the typed code to verifyAuthCode and finishes from the
 * UI-thread callback. The timer field is shared by both paths, the icon handler and onDestroy, and
 * each way out cancels it so polling stops.
 */
package com.dravetec.android.riders.api.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dravetec.android.riders.R;
import com.dravetec.android.riders.api.TaxiServiceAPI;
import com.dravetec.android.riders.api.handlers.RequestResultUiThreadWrapper;
import com.dravetec.android.riders.storage.UserStorage;

import java.util.Timer;
import java.util.TimerTask;

public class SmsAuthActivity extends Activity {
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_auth);

        // The service id comes from the "service" intent extra, with -1 when the extra is missing;
        // what getInstance does with that value is decided by TaxiServiceAPI.
        final TaxiServiceAPI api = TaxiServiceAPI.getInstance(
                getIntent().getIntExtra("service", -1), this);
        // Success needs no action here because authorization is picked up by the poll or by the
        // button's own check; only a failure is reported, as a short toast.
        api.sendSms(UserStorage.getInstance(this).getPhone(), new RequestResultUiThreadWrapper<Void>(this) {
            @Override
            public void receiveInUiThread(Void result) {}
            @Override
            public void failInUiThread(Integer type, String msg) {
                Toast.makeText(SmsAuthActivity.this, "Невозможно отправить запрос", Toast.LENGTH_SHORT).show();
            }
        });

        // Poll once a second in case authorization completes elsewhere
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's background thread, so setting the result and finishing
                // must be posted with runOnUiThread.
                if (api.isAuthorized()) {
                    timer.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent data = new Intent();
                            // When the activity is hosted inside a parent activity, the result has
                            // to be set on the parent for the caller to receive it.
                            if (getParent() == null) {
                                setResult(Activity.RESULT_OK, data);
                            } else {
                                getParent().setResult(Activity.RESULT_OK, data);
                            }
                            finish();
                        }
                    });
                }
            }
        }, 0, 1000);

        ((TextView) findViewById(R.id.title)).setText(api.getDisplayName());

        findViewById(R.id.buttonAuth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = ((EditText) findViewById(R.id.smsCode)).getText().toString();
                // An empty code is rejected locally with a toast, and no request is sent.
                if (code.isEmpty()) {
                    Toast.makeText(SmsAuthActivity.this, "Введите код из смс", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The modal progress dialog blocks further taps until either callback dismisses
                // it.
                final ProgressDialog dialog = ProgressDialog.show(SmsAuthActivity.this,
                        "Подождите", "Проверка кода");
                api.verifyAuthCode(code, new RequestResultUiThreadWrapper<Void>(SmsAuthActivity.this) {
                    @Override
                    public void receiveInUiThread(Void result) {
                        // A successful response alone does not finish the screen; it finishes only
                        // if the API now reports authorization, otherwise the dialog just closes
                        // and the user can enter the code again.
                        if (api.isAuthorized()) {
                            timer.cancel();
                            finishWithOkResult();
                        }
                        dialog.dismiss();
                    }
                    @Override
                    public void failInUiThread(Integer type, String msg) {
                        dialog.dismiss();
                        Toast.makeText(SmsAuthActivity.this, "Код неверен", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving through the icon finishes without setting a result, so the caller
                // receives RESULT_CANCELED.
                timer.cancel();
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // However the screen is left, the timer thread must not outlive it.
        timer.cancel();
    }

    /**
     * Delivers the result the same way as the polling path: RESULT_OK with an empty Intent, set on
     * the parent when one exists, then finish.
     */
    private void finishWithOkResult() {
        Intent data = new Intent();
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, data);
        } else {
            getParent().setResult(Activity.RESULT_OK, data);
        }
        finish();
    }
}
