/*
 * Serializable description of a driver: car color, model and number, name, phone, photo URL, and a
 * rating with its count.
 */
package com.dravetec.android.riders.api.model;

import java.io.Serializable;

public class DriverInfo implements Serializable {
    public String carColor;
    public String carModel;
    public String carNumber;
    public String name;
    public String phone;
    public String photoUrl;
    public float rating;
    public int ratingCount;
}
