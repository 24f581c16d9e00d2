/*
 * Plain holder that pairs a Service with a comfort type and an API id; price and time stay 0 until
 * set.
 */
package com.dravetec.android.riders;

import com.dravetec.android.riders.api.Service;

public class ServiceInfo {

    public Service service;

    public int comfortType;

    public int api;

    public int price;

    public int time;


    public ServiceInfo(Service service, int comfortType, int api) {
        this.service = service;
        this.comfortType = comfortType;
        this.api = api;
    }

}
