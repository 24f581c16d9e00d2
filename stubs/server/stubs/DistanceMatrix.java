/*
 * Stand-in for Google's Distance Matrix API (GeoApi.DISTANCE_MATRIX_URL): the road distance and the
 * time in traffic between the first origin and the first destination, worked out from the
 * great-circle distance with a road factor and an average city speed. A key other than the one the
 * backend stand-in hands out is refused as Google refuses it.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

public final class DistanceMatrix implements HttpHandler {
    /** Roads are this much longer than the straight line. */
    static final double ROAD_FACTOR = 1.3;
    /** Average speed in city traffic, metres a second (25 km/h). */
    static final double SPEED = 25 / 3.6;

    /** Great-circle distance in metres. */
    public static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    public static int roadMetres(double lat1, double lon1, double lat2, double lon2) {
        return (int) Math.round(metres(lat1, lon1, lat2, lon2) * ROAD_FACTOR);
    }

    public static int seconds(int roadMetres) {
        return (int) Math.round(roadMetres / SPEED);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.params(exchange);
        JsonObject answer = new JsonObject();
        if (!Backend.DISTANCE_MATRIX_KEY.equals(params.get("key"))) {
            answer.addProperty("status", "REQUEST_DENIED");
            answer.addProperty("error_message", "The provided API key is invalid.");
            answer.add("rows", new JsonArray());
            StubServer.reply(exchange, 200, answer.toString());
            return;
        }
        String[] from = params.getOrDefault("origins", "").split("\\|")[0].split(",");
        String[] to = params.getOrDefault("destinations", "").split("\\|")[0].split(",");
        JsonObject element = new JsonObject();
        try {
            // Only "lat,lng" pairs parse here, and anything else becomes a NOT_FOUND element;
            // Google also accepts addresses and place ids.
            int distance = roadMetres(Double.parseDouble(from[0]), Double.parseDouble(from[1]),
                    Double.parseDouble(to[0]), Double.parseDouble(to[1]));
            int duration = seconds(distance);
            // Each value object here holds only value and the element never gets duration;
            // Google's Distance Matrix adds a text form to each value, always sends duration, and
            // sends duration_in_traffic only when a departure time is given.
            element.add("distance", value(distance));
            element.add("duration_in_traffic", value(duration));
            element.addProperty("status", "OK");
            answer.addProperty("status", "OK");
        } catch (RuntimeException e) {
            element.addProperty("status", "NOT_FOUND");
            answer.addProperty("status", "INVALID_REQUEST");
        }
        JsonArray elements = new JsonArray();
        elements.add(element);
        JsonObject row = new JsonObject();
        row.add("elements", elements);
        JsonArray rows = new JsonArray();
        rows.add(row);
        answer.add("rows", rows);
        StubServer.reply(exchange, 200, answer.toString());
    }

    private static JsonObject value(int value) {
        JsonObject result = new JsonObject();
        result.addProperty("value", value);
        return result;
    }
}
