// Stand-in for the com.victorsima.uber Uber client library, which no registry serves: only the
// members UberAPI calls.
package com.victorsima.uber.model;

import java.util.List;

public class Products {
    private List<Product> products;

    public List<Product> getProducts() {
        return products;
    }
}
