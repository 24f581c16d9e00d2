/*
 * City record with an id, a name, center coordinates, a radius, an integer services list and its
 * airports.
 */
package com.dravetec.android.riders.api.model;

import java.util.List;

public class City {
    public int id;
    public String name;
    public double lat;
    public double lon;
    public int radius;
    public List<Integer> services;
    public List<Airport> airports;
}
