/*
 * Reports a failed lookup for the activity held by a PlaceAddressCallback: a long toast, the
 * placeText view hidden, and the clearWhere button made visible, with no address stored.
 */
package com.dravetec.android.riders;

import android.view.View;
import android.widget.Toast;

class PlaceAddressFailure implements Runnable {

    final PlaceAddressCallback callback;

    PlaceAddressFailure(PlaceAddressCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Toast.makeText(callback.activity, "Не удалось определить адрес", Toast.LENGTH_LONG).show();
        callback.activity.findViewById(R.id.placeText).setVisibility(View.GONE);
        callback.activity.findViewById(R.id.clearWhere).setVisibility(View.VISIBLE);
    }
}
