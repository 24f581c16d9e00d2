/*
 * A RequestResult that ignores both success and failure, for callers that need no response.
 */
package com.dravetec.android.riders.api.handlers;

public class RequestResultStub<T> extends RequestResult<T> {
    @Override
    public void received(T result) {
    }

    @Override
    public void fail(Integer type, String msg) {
    }
}
