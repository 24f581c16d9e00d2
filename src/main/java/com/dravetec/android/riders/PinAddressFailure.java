/*
 * Reports a failed address lookup for the activity held by a PinAddressCallback: a long toast,
 * then the unknown-address text set on the view with id pinImage.
 */
package com.dravetec.android.riders;

import android.widget.TextView;
import android.widget.Toast;

class PinAddressFailure implements Runnable {
    final PinAddressCallback callback;

    PinAddressFailure(PinAddressCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Toast.makeText(callback.activity, "Невозможно определить адрес", Toast.LENGTH_LONG).show();
        ((TextView) callback.activity.findViewById(R.id.pinImage)).setText("Неизвестно");
    }
}
