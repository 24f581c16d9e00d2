/*
 * Work runs in three stages: a local check and save of the number, a backend request for SMS
 * patterns under a retry dialog, and then configuring services, requesting codes and moving to
 * VerifySmsActivity. Services get their patterns before any sendSms call. Every service with SMS
 * authorization is asked in the same pass, so one login may bring several codes.
 */
package com.dravetec.android.riders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dravetec.android.riders.api.DraveTecAPI;
import com.dravetec.android.riders.api.TaxiServiceAPI;
import com.dravetec.android.riders.api.handlers.RequestResultStub;
import com.dravetec.android.riders.dialogs.RetryDialogHandler;
import com.dravetec.android.riders.storage.UserStorage;

import java.util.List;

/**
 * Takes the rider's phone, hands each service its SMS patterns, asks every service with SMS
 * authorization to send its code and opens VerifySmsActivity.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the digits are kept: "+7 916 123-45-67" is stored as 79161234567.
                final String phone = ((EditText) findViewById(R.id.phone)).getText().toString().replaceAll("\\D", "");
                // Fewer than eleven digits is refused with a toast, and nothing is stored or sent.
                // Longer input is accepted as is, so "89161234567" and "79161234567" both pass.
                if (phone.length() < 11) {
                    Toast.makeText(LoginActivity.this, "Введите номер телефона полностью", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Each service instance reads the phone when it is built, so the cached ones are
                // dropped once it is stored and built again with it.
                UserStorage.getInstance(LoginActivity.this).setPhone(phone);
                TaxiServiceAPI.dropAllServiceSettings(LoginActivity.this);

                // The handler is also the request's callback: run() starts getSmsPatterns with
                // this, so calling run() again repeats the request.
                new RetryDialogHandler<SparseArray<List<String>>>(LoginActivity.this, "Отправка кода") {
                    @Override
                    public void run() {
                        super.run();
                        DraveTecAPI.getSmsPatterns(this);
                    }

                    @Override
                    public void receiveInUiThread(SparseArray<List<String>> patterns) {
                        super.receiveInUiThread(patterns);
                        // The patterns are keyed by service type. A key for which getInstance
                        // returns null is skipped, so an unknown type in the reply does no harm.
                        for (int i = 0; i < patterns.size(); i++) {
                            TaxiServiceAPI api = TaxiServiceAPI.getInstance(patterns.keyAt(i), LoginActivity.this);
                            if (api != null)
                                api.setSmsPatterns(patterns.valueAt(i));
                        }

                        // The code goes to the phone captured before the request, not to whatever
                        // is now in the field. Each send's answer goes to a RequestResultStub, and
                        // nothing waits for it before the next screen opens.
                        for (int service : TaxiServiceAPI.getAllAPITypes()) {
                            TaxiServiceAPI api = TaxiServiceAPI.getInstance(service, LoginActivity.this);
                            if (api.isFeatureSupported(TaxiServiceAPI.FEATURE_SMS_AUTH))
                                api.sendSms(phone, new RequestResultStub<Void>());
                        }

                        startActivity(new Intent(LoginActivity.this, VerifySmsActivity.class));
                        // Taking login off the back stack means back from the code screen does not
                        // return to phone entry.
                        finish();
                    }
                }.run();
            }
        });
    }
}
