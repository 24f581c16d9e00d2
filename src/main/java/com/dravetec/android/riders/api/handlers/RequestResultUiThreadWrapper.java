/*
 * Adapts a RequestResult so both callbacks run on the given activity's UI thread: received and
 * fail post a Runnable through runOnUiThread, which then calls receiveInUiThread or failInUiThread
 * with the same arguments. Callers on any thread can therefore touch views in their handlers.
 */
package com.dravetec.android.riders.api.handlers;

import android.app.Activity;

public abstract class RequestResultUiThreadWrapper<T> extends RequestResult<T> {
    private Activity activity;

    public RequestResultUiThreadWrapper(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void received(final T result) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                receiveInUiThread(result);
            }
        });
    }

    public abstract void receiveInUiThread(T result);

    @Override
    public void fail(final Integer type, final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                failInUiThread(type, msg);
            }
        });
    }

    public abstract void failInUiThread(Integer type, String msg);
}
