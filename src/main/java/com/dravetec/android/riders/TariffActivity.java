/*
 * Shows the tariff text for one taxi service in one city. The service type and city id come from
 * the launching intent, and the screen title comes from that service's API object. The tariff HTML
 * is fetched through DraveTecAPI inside a retry-dialog handler. It is then rendered into the text
 * view and the progress overlay is hidden. Tapping the icon closes the screen.
 */
package com.dravetec.android.riders;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.dravetec.android.riders.api.DraveTecAPI;
import com.dravetec.android.riders.api.TaxiServiceAPI;
import com.dravetec.android.riders.dialogs.RetryDialogHandler;

public class TariffActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tariff);

        findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // TariffsActivity sets both extras when a list row is tapped, so service is one of the
        // types from TaxiServiceAPI.getAllAPITypes().
        final int service = getIntent().getIntExtra("service", -1);
        final int cityId = getIntent().getIntExtra("cityId", 0);

        final TaxiServiceAPI api = TaxiServiceAPI.getInstance(service, this);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(api.getDisplayName());

        // The anonymous handler is both the request and its callback: run() starts the fetch with
        // this as the receiver, and receiveInUiThread gets the HTML string back.
        new RetryDialogHandler<String>(this) {
            @Override
            public void run() {
                super.run();
                DraveTecAPI.getTariffsText(service, cityId, this);
            }

            @Override
            public void receiveInUiThread(String result) {
                super.receiveInUiThread(result);
                ((TextView) findViewById(R.id.tariffText)).setText(Html.fromHtml(result));
                findViewById(R.id.progressWrapper).setVisibility(View.GONE);
            }
        }.run();

    }
}
