/*
 * Reports a failed lookup for the activity held by a PlacesCallback: a long toast, the price view
 * hidden and the phone view made visible.
 */
package com.dravetec.android.riders;

import android.view.View;
import android.widget.Toast;

class PlacesAddressFailure implements Runnable {

    final PlacesCallback callback;

    PlacesAddressFailure(PlacesCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Toast.makeText(callback.activity, "Не удалось определить адрес", Toast.LENGTH_LONG).show();
        callback.activity.findViewById(R.id.price).setVisibility(View.GONE);
        callback.activity.findViewById(R.id.phone).setVisibility(View.VISIBLE);
    }
}
