/*
 * Driver position as lat/lon plus an integer estimate.
 */
package com.dravetec.android.riders.api.model;

public class DriverLocationInfo {
    public double lat;
    public double lon;
    public int estimate;
}
