/*
 * Stand-in for Yandex taxi's rider service (YandexAPI.SERVER_URL: /launch, /auth, /authconfirm, /order,
 * /taxisearch, /taxiontheway) and its route prices and waiting times (YandexAPI.ROUTESTATS_URL): the
 * rider's id signs in by a texted code; prices come from each service level's tariff and the route.
 * Errors come as {"error": {"text"}}.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YandexTaxiStub implements HttpHandler {
    private static final String[] STATUSES = {"search", "driving", "waiting", "transporting", "complete", "cancelled"};
    /** Service level, then its fare: roubles at the start and per kilometre. */
    private static final int[][] TARIFFS = {{50, 99, 9}, {70, 149, 12}, {90, 299, 22}, {95, 249, 18}};

    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> authorized = new HashSet<>();
    private final List<Ride> orders = new ArrayList<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject request = JsonParser.parseString(StubServer.body(exchange)).getAsJsonObject();
        String id = request.get("id").getAsString();
        JsonObject answer = new JsonObject();
        if (path.endsWith("/launch/")) {
            answer.addProperty("id", id);
        } else if (path.endsWith("/auth/")) {
            if (authorized.contains(id)) {
                answer.addProperty("authorized", true);
            } else {
                String phone = request.get("phone").getAsString().replaceAll("\\D", "");
                codes.put(id, Ride.code());
                Outbox.send("Yandex", phone, "Yandex code: " + codes.get(id));
                answer.addProperty("sms_sent", true);
            }
        } else if (path.endsWith("/authconfirm/")) {
            if (!request.get("confirmation_code").getAsString().equals(codes.get(id))) {
                answer = error("Неверный код");
            } else {
                codes.remove(id);
                authorized.add(id);
                answer.addProperty("authorized", true);
            }
        } else if (path.endsWith("/routestats/")) {
            JsonArray route = request.getAsJsonArray("route");
            JsonArray end = route.get(route.size() - 1).getAsJsonArray();
            double km = Ride.meters(route.get(0).getAsJsonArray().get(1).getAsDouble(), route.get(0).getAsJsonArray().get(0).getAsDouble(),
                    end.get(1).getAsDouble(), end.get(0).getAsDouble()) / 1000;
            JsonArray levels = new JsonArray();
            for (int[] tariff : TARIFFS) {
                JsonObject level = new JsonObject();
                level.addProperty("service_level", tariff[0]);
                level.addProperty("price", Math.round(tariff[1] + tariff[2] * km) + " руб.");
                JsonObject waiting = new JsonObject();
                waiting.addProperty("seconds", Ride.waitingSeconds(orders, String.valueOf(tariff[0])));
                level.add("estimated_waiting", waiting);
                levels.add(level);
            }
            answer.add("service_levels", levels);
        } else if (!authorized.contains(id)) {
            answer = error("Требуется авторизация");
        } else if (path.endsWith("/order/")) {
            JsonArray route = request.getAsJsonArray("route");
            JsonArray from = route.get(0).getAsJsonObject().getAsJsonArray("geopoint");
            JsonArray to = route.get(route.size() - 1).getAsJsonObject().getAsJsonArray("geopoint");
            String level = request.get("service_level").getAsString();
            orders.add(new Ride(id, level, from.get(1).getAsDouble(), from.get(0).getAsDouble(),
                    to.get(1).getAsDouble(), to.get(0).getAsDouble(), Ride.waitingSeconds(orders, level)));
            answer.addProperty("orderid", String.valueOf(orders.size()));
        } else {
            String orderId = request.get("orderid").getAsString();
            int index = orderId.matches("\\d+") ? Integer.parseInt(orderId) - 1 : -1;
            Ride ride = index >= 0 && index < orders.size() && orders.get(index).rider.equals(id) ? orders.get(index) : null;
            if (ride == null) {
                answer = error("Заказ не найден");
            } else {
                if (request.has("break")) {
                    ride.status = Ride.CANCELLED;
                }
                answer.addProperty("status", STATUSES[ride.status]);
                if (path.endsWith("/taxiontheway/") && ride.status != Ride.SEARCHING && ride.status != Ride.CANCELLED) {
                    JsonObject driver = new JsonObject();
                    driver.addProperty("name", ride.driverName);
                    driver.addProperty("phone", ride.driverPhone);
                    driver.addProperty("model", ride.car);
                    driver.addProperty("color", ride.color);
                    driver.addProperty("plates", ride.plate);
                    JsonArray car = new JsonArray();
                    car.add(ride.carLon);
                    car.add(ride.carLat);
                    driver.add("car", car);
                    answer.add("driver", driver);
                }
                ride.read();
            }
        }
        StubServer.reply(exchange, 200, answer.toString());
    }

    private static JsonObject error(String text) {
        JsonObject error = new JsonObject();
        JsonObject body = new JsonObject();
        body.addProperty("text", text);
        error.add("error", body);
        return error;
    }
}
