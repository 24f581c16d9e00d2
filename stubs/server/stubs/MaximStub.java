/*
 * Stand-in for Maxim's public service (MaximAPI.SERVER_URL, /Services/Public.svc/<method>): sign-in by a
 * texted code that the app then sends with every request, street ids for addresses, and orders whose
 * state is told in Maxim's status texts. Errors come as {"Success": false, "Message"}.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MaximStub implements HttpHandler {
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Boolean> signedIn = new HashMap<>();
    private final List<String> streets = new ArrayList<>();
    private final List<double[]> streetPoints = new ArrayList<>();
    private final List<Ride> orders = new ArrayList<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> params = StubServer.params(exchange);
        String phone = params.get("phone");
        String code = params.get("code");
        if (method.equals("SendCode")) {
            codes.put(phone, Ride.code());
            signedIn.remove(phone);
            Outbox.send("Maxim", phone, "Maxim code: " + codes.get(phone));
            reply(exchange, true, "Код отправлен");
        } else if (!code.equals(codes.get(phone))) {
            reply(exchange, false, "Неверный код");
        } else if (method.equals("Hello")) {
            signedIn.put(phone, true);
            reply(exchange, true, "Здравствуйте");
        } else if (!signedIn.containsKey(phone)) {
            reply(exchange, false, "Требуется авторизация");
        } else if (method.equals("AddressesEx")) {
            String street = params.get("query");
            if (!streets.contains(street)) {
                streets.add(street);
                streetPoints.add(new double[]{Double.parseDouble(params.get("latitude")), Double.parseDouble(params.get("longitude"))});
            }
            JsonObject address = new JsonObject();
            address.addProperty("ID", streets.indexOf(street) + 1);
            address.addProperty("Name", street);
            JsonArray answer = new JsonArray();
            answer.add(address);
            StubServer.reply(exchange, 200, answer.toString());
        } else if (method.equals("Order")) {
            int end = Integer.parseInt(params.get("endStreet")) - 1;
            if (end < 0 || end >= streets.size()) {
                reply(exchange, false, "Адрес не найден");
                return;
            }
            String tariff = params.get("tariffClass");
            orders.add(new Ride(phone, tariff, Double.parseDouble(params.get("latitude")), Double.parseDouble(params.get("longitude")),
                    streetPoints.get(end)[0], streetPoints.get(end)[1], Ride.waitingSeconds(orders, tariff)));
            reply(exchange, true, "Заказ принят");
        } else if (method.equals("Status")) {
            // The rider's active orders, newest first
            JsonArray answer = new JsonArray();
            for (int i = orders.size() - 1; i >= 0; i--) {
                Ride ride = orders.get(i);
                if (ride.rider.equals(phone) && ride.active()) {
                    JsonObject order = new JsonObject();
                    order.addProperty("ID", i + 1);
                    order.addProperty("Status", statusText(ride));
                    answer.add(order);
                    ride.read();
                }
            }
            StubServer.reply(exchange, 200, answer.toString());
        } else {
            String id = params.containsKey("orderId") ? params.get("orderId") : params.get("id");
            int index = id.matches("\\d+") ? Integer.parseInt(id) - 1 : -1;
            Ride ride = index >= 0 && index < orders.size() && orders.get(index).rider.equals(phone) ? orders.get(index) : null;
            if (ride == null) {
                reply(exchange, false, "Заказ не найден");
            } else if (method.equals("OrderCancelEx") && !ride.active()) {
                reply(exchange, false, "Заказ уже завершен");
            } else if (method.equals("OrderCancelEx")) {
                ride.status = Ride.CANCELLED;
                reply(exchange, true, "Заказ отменен");
            } else if (ride.status == Ride.ASSIGNED || ride.status == Ride.WAITING) {
                reply(exchange, true, "Водитель перезвонит вам");
            } else {
                reply(exchange, false, "Водитель не назначен");
            }
        }
    }

    private static String statusText(Ride ride) {
        switch (ride.status) {
            case Ride.SEARCHING:
                return "Автомобиль не назначен";
            case Ride.ASSIGNED:
                return "Через " + ride.minutesToPickup() + " мин подъедет " + ride.driverName + " на " + ride.car
                        + ", цвет " + ride.color + ", номер " + ride.plate + ".";
            case Ride.WAITING:
                return "Выходите, вас ждет " + ride.car + ", цвет " + ride.color + ", номер " + ride.plate + ".";
            default:
                return "Приятной поездки!";
        }
    }

    private static void reply(HttpExchange exchange, boolean success, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("Success", success);
        answer.addProperty("Message", message);
        StubServer.reply(exchange, 200, answer.toString());
    }
}
