/*
 * Builds the list from the history held in UserStorage through HistoryAdapter. A tapped row's
 * Order is sent to OrderDetailsActivity as the "order" extra, and the header icon closes the
 * screen.
 */
package com.dravetec.android.riders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dravetec.android.riders.adapters.HistoryAdapter;
import com.dravetec.android.riders.storage.Order;
import com.dravetec.android.riders.storage.UserStorage;

/**
 * Past trips from the stored history; a row opens its details.
 */
public class HistoryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new HistoryAdapter(this, UserStorage.getInstance(this).getHistory()));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(HistoryActivity.this, OrderDetailsActivity.class);
                // The item is fetched from the adapter by position and cast to Order. putExtra
                // only compiles here because Order can travel in an Intent.
                intent.putExtra("order", (Order) listView.getAdapter().getItem(position));
                startActivity(intent);
            }
        });
    }
}
