/*
 * Reports a failed address lookup for the activity held by an AddressListCallback: it shows a long
 * toast and puts the unknown-address text into the listView view.
 */
package com.dravetec.android.riders;

import android.widget.TextView;
import android.widget.Toast;

class AddressListFailure implements Runnable {
    final AddressListCallback callback;

    AddressListFailure(AddressListCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Toast.makeText(callback.activity, "Невозможно определить адрес", Toast.LENGTH_LONG).show();
        ((TextView) callback.activity.findViewById(R.id.listView)).setText("Неизвестно");
    }
}
