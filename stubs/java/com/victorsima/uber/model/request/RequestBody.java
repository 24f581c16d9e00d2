// Stand-in for the com.victorsima.uber Uber client library, which no registry serves: only the
// members UberAPI calls.
package com.victorsima.uber.model.request;

import com.google.gson.annotations.SerializedName;

public class RequestBody {

    public enum Status {
        @SerializedName("processing") PROCESSING,
        @SerializedName("accepted") ACCEPTED,
        @SerializedName("arriving") ARRIVING,
        @SerializedName("in_progress") IN_PROGRESS,
        @SerializedName("completed") COMPLETED,
        @SerializedName("driver_canceled") DRIVER_CANCELLED,
        @SerializedName("rider_canceled") RIDER_CANCELED,
        @SerializedName("no_drivers_available") NO_DRIVERS_AVAILABLE
    }

    private String productId;
    private double startLatitude;
    private double startLongitude;
    private double endLatitude;
    private double endLongitude;
    private String surgeConfirmationId;

    public RequestBody(String productId, double startLatitude, double startLongitude,
                       double endLatitude, double endLongitude, String surgeConfirmationId) {
        this.productId = productId;
        this.startLatitude = startLatitude;
        this.startLongitude = startLongitude;
        this.endLatitude = endLatitude;
        this.endLongitude = endLongitude;
        this.surgeConfirmationId = surgeConfirmationId;
    }
}
