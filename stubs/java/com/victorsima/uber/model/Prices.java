// Stand-in for the com.victorsima.uber Uber client library, which no registry serves: only the
// members UberAPI calls.
package com.victorsima.uber.model;

import java.util.List;

public class Prices {
    private List<Price> prices;

    public List<Price> getPrices() {
        return prices;
    }
}
