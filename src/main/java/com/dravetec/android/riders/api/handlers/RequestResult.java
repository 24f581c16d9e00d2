/*
 * Callback for an asynchronous request: received gets the result, fail gets a failure type code
 * and a message; the one-argument fail reports FAILURE_TYPE_UNKNOWN.
 */
package com.dravetec.android.riders.api.handlers;

public abstract class RequestResult<T> {
    public static final Integer FAILURE_TYPE_UNKNOWN = 1;
    public static final Integer FAILURE_TYPE_NORETRY = 2;
    public static final Integer FAILURE_TYPE_NOCARD = 3;
    public static final Integer FAILURE_TYPE_TOAST = 4;

    abstract public void received(T result);

    public void fail(String msg) {
        fail(FAILURE_TYPE_UNKNOWN, msg);
    }
    abstract public void fail(Integer type, String msg);
}
