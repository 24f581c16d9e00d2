/*
 * Serializable location value holding a text address, a city, coordinates and an airport flag,
 * compared by all five fields.
 */
package com.dravetec.android.riders.api.model;

import java.io.Serializable;

public class Address implements Serializable{
    public String address;
    public double lat;
    public double lng;
    public String city;
    public boolean airport;

    /**
     * Leaves airport at its default of false.
     */
    public Address(String address, String city, double lat, double lng) {
        this.address = address;
        this.lat = lat;
        this.lng = lng;
        this.city = city;
    }

    public Address(String address, String city, double lat, double lng, boolean airport) {
        this.address = address;
        this.lat = lat;
        this.lng = lng;
        this.city = city;
        this.airport = airport;
    }

    public boolean isAirport() {
        return airport;
    }

    public void setAirport(boolean airport) {
        this.airport = airport;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Address address1 = (Address) o;

        // Double.compare rather than == makes NaN coordinates match each other and 0.0 differ from
        // -0.0, which keeps equals consistent with hashCode, since hashCode uses doubleToLongBits.
        if (Double.compare(address1.lat, lat) != 0) return false;
        if (Double.compare(address1.lng, lng) != 0) return false;
        if (airport != address1.airport) return false;
        // Null-safe string comparison: two null addresses are equal, while null and non-null are
        // not; the city check below follows the same rule.
        if (address != null ? !address.equals(address1.address) : address1.address != null)
            return false;
        return !(city != null ? !city.equals(address1.city) : address1.city != null);

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = address != null ? address.hashCode() : 0;
        result = 31 * result + (city != null ? city.hashCode() : 0);
        // Each double is folded to an int by XORing its high and low 32 bits, so both halves
        // affect the hash; fields combine as result = 31 * result + field, in the order address,
        // city, lat, lng, airport.
        temp = Double.doubleToLongBits(lat);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lng);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (airport ? 1 : 0);
        return result;
    }
}
