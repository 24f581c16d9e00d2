// Stand-in for the com.victorsima.uber Uber client library, which no registry serves: only the
// members UberAPI calls.
package com.victorsima.uber.model;

public class Product {
    private String productId;
    private String displayName;

    public String getProductId() {
        return productId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
