/*
 * Plain holder for home, work and other addresses; a new instance has all three set to null.
 */
package com.dravetec.android.riders.storage;

import com.dravetec.android.riders.api.model.Address;

import java.util.List;

public class UserAddresses {

    public Address homeAddress;
    public Address workAddress;


    public List<Address> otherAddresses;

}
