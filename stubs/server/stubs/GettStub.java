/*
 * Stand-in for Gett's rider server (GettAPI.SERVER_URL): sign-in by a texted code that gives a secret
 * code, the rider's cards, and orders that move through Gett's statuses. Requests after the sign-in
 * must carry the salt and signature that the app's backend gives (Backend.gettSign of the secret code).
 * Errors come as {"rc", "error"}.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GettStub implements HttpHandler {
    private static final String[] STATUSES = {"Routing", "Confirmed", "Waiting", "Driving", "Completed", "Cancelled"};

    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> secrets = new HashMap<>();
    private final Map<String, JsonArray> cards = new HashMap<>();
    private final List<Ride> orders = new CopyOnWriteArrayList<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        // /gett/server/<version>/phone/<phone>/<action>[/<order id>[/cancel]]
        String[] path = exchange.getRequestURI().getPath().split("/");
        String body = StubServer.body(exchange);
        Map<String, String> params = StubServer.params(exchange);
        JsonObject request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String phone = path[5];
        JsonObject answer = new JsonObject();
        if (phone.equals("create_user")) {
            phone = request.get("ph").getAsString().replaceAll("\\D", "");
            if (phone.isEmpty()) {
                reply(exchange, error(400, "Неверный номер телефона"));
                return;
            }
            String code = Ride.code();
            codes.put(phone, code);
            Outbox.send("Gett", phone, "Gett code: " + code);
            answer.addProperty("ph", phone);
        } else if (path[6].equals("confirm")) {
            if (!request.get("cc").getAsString().equals(codes.get(phone))) {
                reply(exchange, error(1, "Неверный код"));
                return;
            }
            codes.remove(phone);
            secrets.put(phone, Ride.token());
            answer.addProperty("rc", 0);
            answer.addProperty("code", secrets.get(phone));
        } else if (!secrets.containsKey(phone) || !params.containsKey("salt") || !params.get("salt").matches("\\d+")
                || !Backend.gettSign(secrets.get(phone), Integer.parseInt(params.get("salt")), exchange.getRequestURI().getRawPath()
                + "?" + exchange.getRequestURI().getRawQuery().replaceFirst("&salt=.*$", "")).equals(params.get("sig"))) {
            reply(exchange, error(401, "Требуется авторизация"));
            return;
        } else if (path[6].equals("create_session")) {
            answer.addProperty("session", Ride.token());
        } else if (path[6].equals("credit_cards")) {
            answer.add("cards", cardsOf(phone));
        } else if (path[6].equals("prepare_for_card")) {
            answer.addProperty("public_key", Ride.token());
        } else if (path[6].equals("save_card")) {
            JsonObject card = new JsonObject();
            card.addProperty("card_id", request.get("id").getAsString());
            card.addProperty("card_number", request.get("no").getAsString());
            cardsOf(phone).add(card);
        } else if (path[6].equals("create_order")) {
            if (request.has("credit_card_id") && !cardsOf(phone).toString().contains(
                    "\"card_id\":\"" + request.get("credit_card_id").getAsString() + "\"")) {
                reply(exchange, error(2, "Карта не найдена"));
                return;
            }
            JsonObject origin = request.getAsJsonObject("origin");
            JsonObject destination = request.has("destination") ? request.getAsJsonObject("destination") : origin;
            String division = request.get("division_id").getAsString();
            orders.add(new Ride(phone, division, origin.get("lat").getAsDouble(), origin.get("lon").getAsDouble(),
                    destination.get("lat").getAsDouble(), destination.get("lon").getAsDouble(), Ride.waitingSeconds(orders, division)));
            answer.addProperty("id", orders.size());
            answer.addProperty("status", STATUSES[Ride.SEARCHING]);
        } else {
            int id = path[7].matches("\\d+") ? Integer.parseInt(path[7]) : 0;
            Ride ride = id > 0 && id <= orders.size() ? orders.get(id - 1) : null;
            if (ride == null || !ride.rider.equals(phone)) {
                reply(exchange, error(404, "Заказ не найден"));
                return;
            }
            if (path.length > 8 && path[8].equals("cancel")) {
                ride.status = Ride.CANCELLED;
            }
            answer.addProperty("id", id);
            answer.addProperty("status", STATUSES[ride.status]);
            if (ride.status != Ride.SEARCHING && ride.status != Ride.CANCELLED) {
                JsonObject driver = new JsonObject();
                driver.addProperty("name", ride.driverName);
                driver.addProperty("car_color", ride.color);
                driver.addProperty("car_modal", ride.car);
                driver.addProperty("image_url", "");
                driver.addProperty("phone", ride.driverPhone);
                driver.addProperty("license_number", ride.plate);
                driver.addProperty("rating", 4.8);
                driver.addProperty("rating_count", 120 + id);
                answer.add("driver", driver);
                JsonObject location = new JsonObject();
                location.addProperty("lat", ride.carLat);
                location.addProperty("lon", ride.carLon);
                answer.add("driver_location", location);
            }
            ride.read();
        }
        reply(exchange, answer);
    }

    private JsonArray cardsOf(String phone) {
        if (!cards.containsKey(phone)) {
            cards.put(phone, new JsonArray());
        }
        return cards.get(phone);
    }

    private static JsonObject error(int rc, String text) {
        JsonObject error = new JsonObject();
        error.addProperty("rc", rc);
        error.addProperty("error", text);
        return error;
    }

    private static void reply(HttpExchange exchange, JsonObject answer) throws IOException {
        StubServer.reply(exchange, 200, answer.toString());
    }
}
