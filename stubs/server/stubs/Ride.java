/*
 * Shared by the taxi services' stand-ins (GettStub, MaximStub, NowStub, YandexTaxiStub, UberStub): one
 * order on the road, its route, driver and car. The app reads an order twice per poll (its status, then
 * the driver or the car), so an order moves one status every second read of it: searching, driver
 * assigned, waiting, riding, completed. The car starts as far from the pickup as a car of that service
 * needs for its waiting time, and moves toward the pickup, then toward the destination.
 */
package stubs;

import java.util.Random;

final class Ride {
    static final int SEARCHING = 0;
    static final int ASSIGNED = 1;
    static final int WAITING = 2;
    static final int RIDING = 3;
    static final int COMPLETED = 4;
    static final int CANCELLED = 5;

    /** Metres per second of a car in town. */
    static final double SPEED = 8;

    private static final String[] NAMES = {"Иван", "Сергей", "Алексей", "Дмитрий", "Олег"};
    private static final String[] CARS = {"Kia Rio", "Hyundai Solaris", "Skoda Octavia", "Toyota Camry", "Ford Focus"};
    private static final String[] COLORS = {"белый", "серый", "черный", "синий", "желтый"};
    private static final String PLATE_LETTERS = "АВЕКМНОРСТУХ";
    private static final Random random = new Random();
    private static int count;

    final String rider;
    final String service;
    final double lat;
    final double lon;
    final double dstLat;
    final double dstLon;
    final String driverName;
    final String car;
    final String color;
    final String plate;
    final String driverPhone;
    int status = SEARCHING;
    double carLat;
    double carLon;
    private int reads;

    Ride(String rider, String service, double lat, double lon, double dstLat, double dstLon, int waitingSeconds) {
        int n;
        synchronized (Ride.class) {
            n = count++;
        }
        this.rider = rider;
        this.service = service;
        this.lat = lat;
        this.lon = lon;
        this.dstLat = dstLat;
        this.dstLon = dstLon;
        driverName = NAMES[n % NAMES.length];
        car = CARS[n % CARS.length];
        color = COLORS[n % COLORS.length];
        plate = "" + PLATE_LETTERS.charAt(n % 12) + (100 + n * 37 % 900) + PLATE_LETTERS.charAt(n * 5 % 12)
                + PLATE_LETTERS.charAt(n * 7 % 12) + "77";
        driverPhone = "+7916" + (1000000 + random.nextInt(9000000));
        // north-east of the pickup, as far as the car drives in the waiting time
        double offset = SPEED * waitingSeconds / 111320 / Math.sqrt(2);
        carLat = lat + offset;
        carLon = lon + offset / Math.cos(Math.toRadians(lat));
    }

    /** Called after each answer about this order: moves the car, and the status every second read. */
    synchronized void read() {
        if (status == ASSIGNED) {
            carLat = (carLat + lat) / 2;
            carLon = (carLon + lon) / 2;
        } else if (status == RIDING) {
            carLat = (carLat + dstLat) / 2;
            carLon = (carLon + dstLon) / 2;
        }
        if (status < COMPLETED && ++reads % 2 == 0) {
            status++;
            if (status == WAITING) {
                carLat = lat;
                carLon = lon;
            } else if (status == COMPLETED) {
                carLat = dstLat;
                carLon = dstLon;
            }
        }
    }

    boolean active() {
        return status < COMPLETED;
    }

    /** Whole minutes, at least one, until the car reaches the pickup. */
    int minutesToPickup() {
        return (int) Math.max(1, Math.ceil(meters(carLat, carLon, lat, lon) / SPEED / 60));
    }

    /** Seconds a car of the service needs to reach a new pickup: the more of its orders are active, the longer. */
    static int waitingSeconds(Iterable<Ride> rides, String service) {
        int active = 0;
        for (Ride ride : rides) {
            active += ride.active() && ride.service.equals(service) ? 1 : 0;
        }
        return (int) ((1500 + 500 * active) / SPEED);
    }

    /** Great-circle distance in metres. */
    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** A new four-digit code for a text message. */
    static String code() {
        return String.valueOf(1000 + random.nextInt(9000));
    }

    /** A new random token. */
    static String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }
}
