/*
 * Named airport location with coordinates and an integer radius.
 */
package com.dravetec.android.riders.api.model;

public class Airport {
    public String name;
    public double lat;
    public double lon;
    public int radius;
}
