/*
 * Each runnable is handed this callback rather than the activity and reaches MapActivity through
 * the final field. The request's error code and message are never passed on to AddressListFailure.
 */
package com.dravetec.android.riders;

import com.dravetec.android.riders.api.handlers.RequestResult;
import com.dravetec.android.riders.api.model.Address;

/**
 * Moves both outcomes of an address lookup onto the UI thread, where AddressListUpdate or
 * AddressListFailure touches the views.
 */
class AddressListCallback extends RequestResult<Address> {
    final MapActivity activity;

    AddressListCallback(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void received(Address result) {
        activity.runOnUiThread(new AddressListUpdate(this, result));
    }

    @Override
    public void fail(Integer code, String msg) {
        activity.runOnUiThread(new AddressListFailure(this));
    }
}
