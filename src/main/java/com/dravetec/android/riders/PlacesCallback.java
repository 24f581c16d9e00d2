/*
 * Same shape as MapActivity's other address callbacks: both runnables are built with this
 * callback, from which they reach the activity. A failure's code and message are dropped, so
 * PlacesAddressFailure cannot tell causes apart.
 */
package com.dravetec.android.riders;

import com.dravetec.android.riders.api.handlers.RequestResult;
import com.dravetec.android.riders.api.model.Address;

/**
 * Moves both outcomes of an address lookup onto the UI thread, where PlacesAddressUpdate or
 * PlacesAddressFailure touches the views.
 */
class PlacesCallback extends RequestResult<Address> {
    final MapActivity activity;

    PlacesCallback(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void received(Address result) {
        activity.runOnUiThread(new PlacesAddressUpdate(this, result));
    }

    @Override
    public void fail(Integer code, String msg) {
        activity.runOnUiThread(new PlacesAddressFailure(this));
    }
}
