/*
 * Stand-in for Uber's REST API (UberClient.API_URL, /v1/...) and its login (UberClient.LOGIN_URL,
 * /oauth/authorize): products, time and price estimates from each product's fare and the route, and the
 * rider's requests, which need the access token of a sign-in. A product whose surge multiplier is over 1
 * asks for a surge confirmation first. Errors come as Uber's {"message", "code"} with the HTTP status.
 * The app's backend trades a code of the login for tokens through tokensForCode.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class UberStub implements HttpHandler {
    /** The app's client registered with Uber, and where its login sends the code. */
    public static final String CLIENT_ID = "dravetec-riders";
    public static final String REDIRECT_URI = "http://localhost/uber/callback";

    /**
     * Uber can also report no_drivers_available and driver_canceled, but this stub never gives
     * either status.
     */
    private static final String[] STATUSES = {"processing", "accepted", "arriving", "in_progress", "completed", "rider_canceled"};
    /** Display name, description, seats, roubles at the start, per kilometre, per minute, surge multiplier. */
    private static final Object[][] PRODUCTS = {
            {"uberX", "Недорогие поездки", 4, 99, 12, 4, 1.0},
            {"UberBLACK", "Автомобили бизнес-класса", 4, 249, 25, 8, 1.5}};

    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Set<String> surgeConfirmations = new HashSet<>();
    private static final List<Ride> requests = new ArrayList<>();

    /** Trades a code that the login issued, once, for the rider's tokens; null for any other code. */
    public static synchronized JsonObject tokensForCode(String code) {
        String rider = codes.remove(code);
        if (rider == null) {
            return null;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", Ride.token());
        answer.addProperty("refresh_token", Ride.token());
        tokens.put(answer.get("access_token").getAsString(), rider);
        return answer;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        synchronized (UberStub.class) {
            respond(exchange);
        }
    }

    private static void respond(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/uber", "");
        Map<String, String> params = StubServer.params(exchange);
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String rider = authorization.startsWith("Bearer ") ? tokens.get(authorization.substring(7)) : null;
        JsonObject answer = new JsonObject();
        JsonArray list = new JsonArray();
        if (path.equals("/oauth/authorize")) {
            if (!CLIENT_ID.equals(params.get("client_id"))) {
                StubServer.reply(exchange, 400, "{\"error\":\"invalid_client\"}");
                return;
            }
            String code = Ride.token();
            codes.put(code, "rider-" + Ride.token());
            // This stub issues the code at once, with no sign-in or consent page, and always
            // redirects to the fixed REDIRECT_URI. It ignores the request's redirect_uri and
            // state, while Uber's OAuth login returns the state it was sent.
            exchange.getResponseHeaders().set("Location", REDIRECT_URI + "?code=" + code);
            StubServer.reply(exchange, 302, "");
        } else if (rider == null && (path.startsWith("/v1/requests") || !authorization.matches("Token \\S+"))) {
            error(exchange, 401, "unauthorized", "Invalid OAuth 2.0 credentials provided.");
        } else if (path.equals("/v1/products")) {
            for (Object[] product : PRODUCTS) {
                JsonObject item = new JsonObject();
                item.addProperty("product_id", productId(product));
                item.addProperty("display_name", (String) product[0]);
                item.addProperty("description", (String) product[1]);
                item.addProperty("capacity", (Integer) product[2]);
                list.add(item);
            }
            answer.add("products", list);
            StubServer.reply(exchange, 200, answer.toString());
        } else if (path.startsWith("/v1/estimates/")) {
            double lat = Double.parseDouble(params.get("start_latitude"));
            double lon = Double.parseDouble(params.get("start_longitude"));
            boolean price = path.endsWith("/price");
            double meters = price ? Ride.meters(lat, lon, Double.parseDouble(params.get("end_latitude")),
                    Double.parseDouble(params.get("end_longitude"))) : 0;
            for (Object[] product : PRODUCTS) {
                if (params.containsKey("product_id") && !params.get("product_id").equals(productId(product))) {
                    continue;
                }
                JsonObject item = new JsonObject();
                item.addProperty("product_id", productId(product));
                item.addProperty("display_name", (String) product[0]);
                if (price) {
                    int fare = (int) Math.round(fare(product, meters));
                    item.addProperty("currency_code", "RUB");
                    item.addProperty("low_estimate", fare * 9 / 10);
                    item.addProperty("high_estimate", fare * 11 / 10);
                    item.addProperty("estimate", fare * 9 / 10 + "-" + fare * 11 / 10 + " руб.");
                    item.addProperty("surge_multiplier", (Double) product[6]);
                    item.addProperty("duration", (int) (meters / Ride.SPEED));
                    item.addProperty("distance", Math.round(meters / 16.09) / 100.0);
                } else {
                    item.addProperty("estimate", Ride.waitingSeconds(requests, productId(product)));
                }
                list.add(item);
            }
            answer.add(price ? "prices" : "times", list);
            StubServer.reply(exchange, 200, answer.toString());
        } else if (path.equals("/v1/requests")) {
            JsonObject request = JsonParser.parseString(StubServer.body(exchange)).getAsJsonObject();
            Object[] product = null;
            for (Object[] each : PRODUCTS) {
                if (request.has("product_id") && request.get("product_id").getAsString().equals(productId(each))) {
                    product = each;
                }
            }
            if (product == null) {
                error(exchange, 422, "validation_failed", "Invalid product_id");
                return;
            }
            if ((Double) product[6] > 1 && !(request.has("surge_confirmation_id")
                    && surgeConfirmations.remove(request.get("surge_confirmation_id").getAsString()))) {
                String confirmation = Ride.token();
                surgeConfirmations.add(confirmation);
                JsonObject surge = new JsonObject();
                // This handler answers the href path with 401 or 404, not a confirmation page. A
                // retry that carries an issued surge_confirmation_id goes through even if nobody
                // opened the href, whereas Uber needs the rider to accept the surge on that page
                // first.
                surge.addProperty("href", "http://" + exchange.getRequestHeaders().getFirst("Host")
                        + "/uber/surge-confirmations/" + confirmation);
                surge.addProperty("surge_confirmation_id", confirmation);
                JsonObject meta = new JsonObject();
                meta.add("surge_confirmation", surge);
                answer.add("meta", meta);
                JsonObject error = new JsonObject();
                error.addProperty("status", 409);
                error.addProperty("code", "surge");
                error.addProperty("title", "Surge pricing is in effect");
                list.add(error);
                answer.add("errors", list);
                StubServer.reply(exchange, 409, answer.toString());
                return;
            }
            Ride ride = new Ride(rider, productId(product), request.get("start_latitude").getAsDouble(),
                    request.get("start_longitude").getAsDouble(), request.get("end_latitude").getAsDouble(),
                    request.get("end_longitude").getAsDouble(), Ride.waitingSeconds(requests, productId(product)));
            requests.add(ride);
            // Request ids here are running numbers 1, 2, 3 for all riders together, whereas Uber
            // gives each request a UUID.
            answer.addProperty("request_id", String.valueOf(requests.size()));
            answer.addProperty("status", STATUSES[Ride.SEARCHING]);
            answer.addProperty("eta", ride.minutesToPickup());
            StubServer.reply(exchange, 202, answer.toString());
        } else {
            String id = path.substring(path.lastIndexOf('/') + 1);
            int index = path.startsWith("/v1/requests/") && id.matches("\\d+") ? Integer.parseInt(id) - 1 : -1;
            Ride ride = index >= 0 && index < requests.size() && requests.get(index).rider.equals(rider) ? requests.get(index) : null;
            if (ride == null) {
                error(exchange, 404, "not_found", "Not found");
            } else if (exchange.getRequestMethod().equals("DELETE")) {
                ride.status = Ride.CANCELLED;
                StubServer.reply(exchange, 204, "");
            } else {
                answer.addProperty("request_id", id);
                answer.addProperty("status", STATUSES[ride.status]);
                answer.addProperty("eta", ride.minutesToPickup());
                if (ride.status != Ride.SEARCHING && ride.status != Ride.CANCELLED) {
                    JsonObject driver = new JsonObject();
                    driver.addProperty("name", ride.driverName);
                    driver.addProperty("phone_number", ride.driverPhone);
                    // Every driver gets the same 4.9 rating and an empty picture_url, whereas Uber
                    // sends each driver's own rating and photo link.
                    driver.addProperty("rating", 4.9);
                    driver.addProperty("picture_url", "");
                    answer.add("driver", driver);
                    JsonObject vehicle = new JsonObject();
                    vehicle.addProperty("make", ride.car.split(" ")[0]);
                    vehicle.addProperty("model", ride.car.substring(ride.car.indexOf(' ') + 1));
                    vehicle.addProperty("license_plate", ride.plate);
                    answer.add("vehicle", vehicle);
                    JsonObject location = new JsonObject();
                    location.addProperty("latitude", ride.carLat);
                    location.addProperty("longitude", ride.carLon);
                    location.addProperty("bearing", (int) Math.toDegrees(Math.atan2(ride.lon - ride.carLon, ride.lat - ride.carLat)));
                    answer.add("location", location);
                }
                ride.read();
                StubServer.reply(exchange, 200, answer.toString());
            }
        }
    }

    private static String productId(Object[] product) {
        return UUID.nameUUIDFromBytes(((String) product[0]).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Roubles for a trip of this length at the product's fare and surge. */
    private static double fare(Object[] product, double meters) {
        return ((Integer) product[3] + (Integer) product[4] * meters / 1000 + (Integer) product[5] * meters / Ride.SPEED / 60)
                * (Double) product[6];
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("code", code);
        StubServer.reply(exchange, status, error.toString());
    }
}
