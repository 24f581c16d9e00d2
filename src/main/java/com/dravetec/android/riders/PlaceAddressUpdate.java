/*
 * Applies a found address for the activity held by a PlaceAddressCallback: its text goes into
 * placesListView, the clear button shows, placeText hides and the time button is enabled.
 */
package com.dravetec.android.riders;

import android.view.View;
import android.widget.TextView;

import com.dravetec.android.riders.api.model.Address;

class PlaceAddressUpdate implements Runnable {
    final PlaceAddressCallback callback;
    final Address result;

    PlaceAddressUpdate(PlaceAddressCallback callback, Address result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        // The result replaces the activity's pickup address field, which
        // startOrderActivityOrDialog and createOrder read.
        callback.activity.address = result;

        ((TextView) callback.activity.findViewById(R.id.placesListView)).setText(result.address);
        callback.activity.findViewById(R.id.clearWhere).setVisibility(View.VISIBLE);
        callback.activity.findViewById(R.id.placeText).setVisibility(View.GONE);
        callback.activity.findViewById(R.id.timeButton).setEnabled(true);
    }
}
