/*
 * Puts the text of a found address into the placesListView view of the activity held by a
 * PlacesCallback, and changes nothing else.
 */
package com.dravetec.android.riders;

import android.widget.TextView;

import com.dravetec.android.riders.api.model.Address;

class PlacesAddressUpdate implements Runnable {
    final PlacesCallback callback;
    final Address result;

    PlacesAddressUpdate(PlacesCallback callback, Address result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        ((TextView)callback.activity.findViewById(R.id.placesListView)).setText(result.address);
    }
}
