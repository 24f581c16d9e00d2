/*
 * Serializable ride-order record with public fields and no behaviour. UserStorage keeps one as the
 * active order, where null means there is none, and a list of them as history.
 */
package com.dravetec.android.riders.storage;

import com.dravetec.android.riders.api.model.Address;
import com.dravetec.android.riders.api.model.DriverInfo;

import java.io.Serializable;

public class Order implements Serializable {

    public String serviceClassName;
    public Address address;
    public Address dstAddress;
    public boolean cardpayment;
    public String cardNumber;
    public boolean babyseat;
    public long orderTime;
    public long due;
    public int price;
    public int status;
    public int service;
    public DriverInfo driverInfo;



}
