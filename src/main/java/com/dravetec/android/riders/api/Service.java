/*
 * Serializable value describing a service by name, id and a feature bitmask, with an untyped data
 * slot. equals and hashCode compare name, id and features, so data never affects equality.
 */
package com.dravetec.android.riders.api;

import java.io.Serializable;

public class Service implements Serializable {

    public String name;

    public String id;

    public Object data;

    /**
     * Bitmask of FEATURE_ flags; the two-argument constructor sets it to 0.
     */
    public int features;

    public static final int FEATURE_BABYSEAT = 1;

    public Service(String name, String id, int features) {
        this.name = name;
        this.id = id;
        this.features = features;
    }

    public Service(String name, String id) {
        this.name = name;
        this.id = id;
        this.features = 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Service service = (Service) o;

        if (features != service.features) return false;
        if (name != null ? !name.equals(service.name) : service.name != null) return false;
        if (id != null ? !id.equals(service.id) : service.id != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + features;
        return result;
    }

    public boolean isFeatureSupported(int feature) {
        // True only when every bit of the argument is set. Features 1 with FEATURE_BABYSEAT gives
        // 1 & 1 == 1, so true; an argument of 0 is always true.
        return (this.features & feature) == feature;
    }
}
