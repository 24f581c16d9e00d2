// Stand-in for the com.victorsima.uber Uber client library, which no registry serves: only the
// members UberAPI calls.
package com.victorsima.uber.model.request;

/**
 * The body of a 409 answer to a ride request that needs the rider to accept a surge price.
 */
public class SurgeConfirmationError {

    public static class SurgeConfirmation {
        private String surgeConfirmationId;

        public String getSurgeConfirmationId() {
            return surgeConfirmationId;
        }
    }

    public static class Meta {
        private SurgeConfirmation surgeConfirmation;

        public SurgeConfirmation getSurgeConfirmation() {
            return surgeConfirmation;
        }
    }

    private Meta meta;

    public Meta getMeta() {
        return meta;
    }
}
