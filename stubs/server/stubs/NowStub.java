/*
 * Stand-in for NowTaxi's JSON service (NowAPI.SERVER_URL, /service-json/1/<key>/client/<call>) and its
 * long-poll event server (NowAPI.LP_SERVER_URL, /event): registration gives a cid and texts a code, the
 * code gives a session cookie, orders are told to the rider's cid as events and read as order cards.
 * Errors come as {"status": "error", "where"}.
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
import java.util.List;
import java.util.Map;

public class NowStub implements HttpHandler {
    private static final String[] STATUSES = {"request", "assigned", "waiting", "riding", "complete", "cancelled_user"};

    private final Map<String, String> phones = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Ride> orders = new HashMap<>();
    /** Events as [time, cid, event]. */
    private final List<Object[]> events = new ArrayList<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject request = JsonParser.parseString(StubServer.body(exchange)).getAsJsonObject();
        JsonObject answer = new JsonObject();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String cid = cookie == null ? null : sessions.get(cookie.replaceAll("^session=|;.*$", ""));
        if (path.endsWith("/event")) {
            // Events of the rider's cid after the given time; the client's first call asks from "0"
            String listener = request.getAsJsonArray("events").get(0).getAsJsonArray().get(2).getAsString();
            int since = request.get("time").getAsInt();
            JsonArray found = new JsonArray();
            for (Object[] event : events) {
                if ((Integer) event[0] > since && event[1].equals(listener)) {
                    found.add((JsonArray) event[2]);
                }
            }
            answer.addProperty("time", events.size());
            answer.add("events", found);
        } else if (path.endsWith("/register")) {
            cid = Ride.token();
            String phone = request.get("phone").getAsString().replaceAll("\\D", "");
            phones.put(cid, phone);
            codes.put(cid, Ride.code());
            Outbox.send("Now", phone, "Now code: " + codes.get(cid));
            answer.addProperty("status", "ok");
            answer.addProperty("cid", cid);
        } else if (path.endsWith("/enter_code")) {
            cid = request.get("cid").getAsString();
            boolean right = codes.containsKey(cid) && codes.get(cid).equals(request.get("code").getAsString());
            // A wrong code still gets a cookie, of a session that is not signed in
            String session = Ride.token();
            if (right) {
                sessions.put(session, cid);
                codes.remove(cid);
            }
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
            answer.addProperty("status", right ? "ok" : "error");
            if (!right) {
                answer.addProperty("where", "code");
            }
        } else if (cid == null) {
            answer.addProperty("status", "error");
            answer.addProperty("where", "auth");
        } else if (path.endsWith("/order/new")) {
            JsonObject from = request.getAsJsonObject("from");
            JsonObject to = request.has("to") ? request.getAsJsonObject("to") : from;
            String category = request.getAsJsonObject("messenger").get("category").getAsString();
            String id = String.valueOf(orders.size() + 1);
            orders.put(id, new Ride(cid, category, from.get("lat").getAsDouble(), from.get("lon").getAsDouble(),
                    to.get("lat").getAsDouble(), to.get("lon").getAsDouble(), Ride.waitingSeconds(orders.values(), category)));
            JsonObject order = new JsonObject();
            order.addProperty("oid", id);
            order.addProperty("status", STATUSES[Ride.SEARCHING]);
            JsonArray event = new JsonArray();
            event.add("order");
            event.add(order);
            events.add(new Object[]{events.size() + 1, cid, event});
            answer.addProperty("status", "ok");
        } else {
            Ride ride = orders.get(request.get("id").getAsString());
            if (ride == null || !ride.rider.equals(cid)) {
                answer.addProperty("status", "error");
                answer.addProperty("where", "order");
            } else if (path.endsWith("/order/cancel")) {
                ride.status = Ride.CANCELLED;
                answer.addProperty("status", "ok");
            } else {
                answer.addProperty("status", STATUSES[ride.status]);
                answer.addProperty("lat", String.valueOf(ride.carLat));
                answer.addProperty("lon", String.valueOf(ride.carLon));
                if (ride.status != Ride.SEARCHING && ride.status != Ride.CANCELLED) {
                    answer.addProperty("driver_name", ride.driverName);
                    answer.addProperty("driver_phone", ride.driverPhone);
                    answer.addProperty("driver_car", ride.car + ", " + ride.color);
                    answer.addProperty("driver_car_number", ride.plate);
                }
                ride.read();
            }
        }
        StubServer.reply(exchange, 200, answer.toString());
    }
}
