// Stand-in for the com.victorsima.uber Uber client library, which no registry serves: only the
// members UberAPI calls.
package com.victorsima.uber.model.request;

public class Request {

    public static class Driver {
        private String name;
        private String phoneNumber;
        private float rating;
        private String pictureUrl;

        public String getName() {
            return name;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public float getRating() {
            return rating;
        }

        public String getPictureUrl() {
            return pictureUrl;
        }
    }

    public static class Vehicle {
        private String model;
        private String licensePlate;

        public String getModel() {
            return model;
        }

        public String getLicensePlate() {
            return licensePlate;
        }
    }

    /**
     * The car's position; UberAPI reads these fields by name.
     */
    public static class Location {
        private float latitude;
        private float longitude;
    }

    private String requestId;
    private RequestBody.Status status;
    private Driver driver;
    private Vehicle vehicle;
    private Location location;

    public String getRequestId() {
        return requestId;
    }

    public RequestBody.Status getStatus() {
        return status;
    }

    public Driver getDriver() {
        return driver;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public Location getLocation() {
        return location;
    }
}
