/*
 * Request callback for an address lookup that passes each outcome to the activity's UI thread. A
 * found address goes to PlaceAddressUpdate and a failure goes to PlaceAddressFailure.
 */
package com.dravetec.android.riders;

import com.dravetec.android.riders.api.handlers.RequestResult;
import com.dravetec.android.riders.api.model.Address;

class PlaceAddressCallback extends RequestResult<Address> {
    final MapActivity activity;

    PlaceAddressCallback(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void received(Address result) {
        activity.runOnUiThread(new PlaceAddressUpdate(this, result));
    }

    @Override
    public void fail(Integer code, String msg) {
        activity.runOnUiThread(new PlaceAddressFailure(this));
    }
}
