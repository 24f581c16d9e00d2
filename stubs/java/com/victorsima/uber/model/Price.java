// Stand-in for the com.victorsima.uber Uber client library, which no registry serves: only the
// members UberAPI calls.
package com.victorsima.uber.model;

public class Price {
    private String displayName;
    private int lowEstimate;
    private int highEstimate;

    public String getDisplayName() {
        return displayName;
    }

    public int getLowEstimate() {
        return lowEstimate;
    }

    public int getHighEstimate() {
        return highEstimate;
    }
}
