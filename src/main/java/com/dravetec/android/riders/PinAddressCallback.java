/*
 * Handles the reverse lookup of the pin's address. The result is written only inside a UI-thread
 * runnable, so MapActivity's address field is changed on one thread only. The request's error code
 * and message are dropped, and PinAddressFailure gets just this callback.
 */
package com.dravetec.android.riders;

import com.dravetec.android.riders.api.handlers.RequestResult;
import com.dravetec.android.riders.api.model.Address;

/**
 * On the UI thread, stores a resolved pin address as the pickup address, or runs
 * PinAddressFailure.
 */
class PinAddressCallback extends RequestResult<Address> {
    final MapActivity activity;

    PinAddressCallback(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void received(final Address result) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.address = result;
            }
        });
    }

    @Override
    public void fail(Integer code, String msg) {
        activity.runOnUiThread(new PinAddressFailure(this));
    }
}
