// Stand-in for the com.victorsima.uber Uber client library, which no registry serves: only the
// members UberAPI calls.
package com.victorsima.uber.model;

import java.util.List;

public class Times {
    private List<Time> times;

    public List<Time> getTimes() {
        return times;
    }
}
