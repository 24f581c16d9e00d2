// Stand-in for the com.victorsima.uber Uber client library, which no registry serves: only the
// members UberAPI calls.
package com.victorsima.uber.model;

public class Time {
    private String displayName;
    /**
     * Seconds until a car of this product arrives.
     */
    private int estimate;

    public String getDisplayName() {
        return displayName;
    }

    public int getEstimate() {
        return estimate;
    }
}
