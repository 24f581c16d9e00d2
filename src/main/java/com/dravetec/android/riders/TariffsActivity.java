/*
 * Lists the taxi services available in one city and opens the tariff screen for the chosen one.
 * The city is looked up in UserStorage by the cityId extra. Services keep the order
 * TaxiServiceAPI.getAllAPITypes() returns them, filtered to those the city lists. The same list
 * backs both the adapter and the click handler, so a row position maps straight to its service
 * type.
 */
package com.dravetec.android.riders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dravetec.android.riders.adapters.TariffsAdapter;
import com.dravetec.android.riders.api.TaxiServiceAPI;
import com.dravetec.android.riders.api.model.City;
import com.dravetec.android.riders.storage.UserStorage;

import java.util.ArrayList;
import java.util.List;

public class TariffsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tariffs);

        final int cityId = getIntent().getIntExtra("cityId", 0);
        // The filter loop below reads city.services, so the id must match a stored city.
        final City city = UserStorage.getInstance(this).getCityById(cityId);

        findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Keeping the global API order means the order of rows is fixed by TaxiServiceAPI rather
        // than by the city's own service list.
        final List<Integer> supportedApiTypes = new ArrayList<Integer>();
        for (int apiType : TaxiServiceAPI.getAllAPITypes()) {
            if (city.services.contains(apiType)) {
                supportedApiTypes.add(apiType);
            }
        }

        ListView listView = (ListView) findViewById(R.id.tarifsListView);
        listView.setAdapter(new TariffsAdapter(this, supportedApiTypes));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TariffsActivity.this, TariffActivity.class);
                intent.putExtra("service", supportedApiTypes.get(position).intValue());
                // cityId is passed on so the next screen can request this city's tariffs for the
                // chosen service.
                intent.putExtra("cityId", cityId);
                startActivity(intent);
            }
        });
    }

}
