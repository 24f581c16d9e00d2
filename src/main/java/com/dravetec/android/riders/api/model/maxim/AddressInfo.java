/*
 * A plain mutable holder with public fields and no methods; the fields stay 0 and null until set.
 */
package com.dravetec.android.riders.api.model.maxim;

/**
 * A point as Maxim knows it: the server's street id, and the street and house from the geocoder.
 */
public class AddressInfo {
    public int id;
    public String street;
    public String house;
}
