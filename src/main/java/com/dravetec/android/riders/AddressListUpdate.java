/*
 * Applies a found address for the activity held by an AddressListCallback. The address becomes the
 * destination, its text goes into listView, and the route estimate is requested again.
 */
package com.dravetec.android.riders;

import android.widget.TextView;

import com.dravetec.android.riders.api.model.Address;

class AddressListUpdate implements Runnable {
    final AddressListCallback callback;
    final Address result;

    AddressListUpdate(AddressListCallback callback, Address result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        callback.activity.dstAddress = result;
        ((TextView) callback.activity.findViewById(R.id.listView)).setText(result.address);
        callback.activity.recalculatePathInfo();
    }
}
