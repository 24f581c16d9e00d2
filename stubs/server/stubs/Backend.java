/*
 * Stand-in for the app's own backend (DraveTecAPI.TM_SERVER): records the logs, reviews and logins it
 * gets (received()), serves the cities of stubs/data/cities.json, prices, Gett's arrival times and
 * tariff texts from the tariff table stubs/data/tariffs.json, the user agreement of
 * stubs/data/oferta.html, the services' SMS patterns, the version check, the Uber client data and
 * code trade, ZooZ ids, the distance-matrix key, Gett's request signatures, Yandex's user ids, and
 * the exchanger: orders at a fixed price that move one status per status request.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class Backend implements HttpHandler {
    /** The key the distance-matrix stand-in takes; a new one each run. */
    public static final String DISTANCE_MATRIX_KEY = sha1("key" + System.nanoTime()).substring(0, 39);
    /** Versions below this one must be updated; a test may raise it. */
    public static volatile int minimumVersion = 110000;
    /** Whether MapActivity's quick order goes through the exchanger; a test may switch it off. */
    public static volatile boolean exchangerEnabled = true;
    /** The services that sign in by SMS, by API id, with the sender their stand-in's text names. */
    static final Map<Integer, String> SMS_SERVICES = new LinkedHashMap<>();
    static final String[] STATUSES = {"searching", "assigned", "waiting", "riding", "completed"};
    private static final String[] DRIVERS = {"Алексей", "Дмитрий", "Сергей", "Андрей", "Игорь"};
    private static final String[] CARS = {"Kia Rio", "Hyundai Solaris", "Skoda Octavia", "Toyota Camry", "VW Polo"};
    private static final String[] COLORS = {"белый", "серый", "чёрный", "синий", "жёлтый"};

    static {
        SMS_SERVICES.put(1, "Gett");
        SMS_SERVICES.put(2, "Yandex");
        SMS_SERVICES.put(4, "Now");
        SMS_SERVICES.put(5, "Maxim");
    }

    /** An exchanger order: what the app sent, how far it went, and its price. */
    public static final class ExchangerOrder {
        public final String id;
        public final Map<String, String> params;
        public final int price;
        public int shown = -1;
        public boolean cancelled;
        int moves;

        ExchangerOrder(String id, Map<String, String> params, int price) {
            this.id = id;
            this.params = params;
            this.price = price;
        }

        public String status() {
            return cancelled ? "cancelled" : STATUSES[Math.max(shown, 0)];
        }
    }

    public static final Map<String, ExchangerOrder> exchangerOrders = new ConcurrentHashMap<>();
    private static final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();
    private static final AtomicInteger counter = new AtomicInteger();
    private static JsonArray cities;
    private static JsonObject tariffs;

    /** What the backend got on a logging path (e.g. "/log/login"), oldest first. */
    public static List<Map<String, String>> received(String path) {
        return received.getOrDefault(path, Collections.emptyList());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        Map<String, String> params = StubServer.params(exchange);
        JsonObject answer = new JsonObject();
        switch (path) {
            case "/log/login":
            case "/log/order-cancel":
            case "/log/order":
            case "/mobile/log":
            case "/mobile/review":
                received.computeIfAbsent(path, key -> Collections.synchronizedList(new ArrayList<>())).add(params);
                answer.addProperty("success", true);
                break;
            case "/mobile/config":
                answer.add("cities", cities());
                break;
            case "/mobile/price": {
                JsonObject prices = new JsonObject();
                JsonObject table = tariffs(params.get("cityId"), params.get("service"));
                int metres = Integer.parseInt(params.get("distance"));
                int seconds = Integer.parseInt(params.get("time"));
                for (Map.Entry<String, JsonElement> service : table.entrySet()) {
                    prices.addProperty(service.getKey(), price(service.getValue().getAsJsonObject(), metres, seconds));
                }
                answer.add("prices", prices);
                break;
            }
            case "/mobile/time": {
                JsonArray time = new JsonArray();
                double lat = Double.parseDouble(params.get("lat"));
                double lon = Double.parseDouble(params.get("lon"));
                JsonObject city = cityByPoint(lat, lon);
                if (city != null) {
                    // The farther from the centre, the longer a car takes; each class a minute more.
                    int seconds = 180 + (int) DistanceMatrix.metres(lat, lon, city.get("lat").getAsDouble(),
                            city.get("lon").getAsDouble()) / 25;
                    for (String division : tariffs(city.get("id").getAsString(), params.get("service")).keySet()) {
                        JsonObject entry = new JsonObject();
                        entry.addProperty("service", division);
                        entry.addProperty("seconds", seconds);
                        time.add(entry);
                        seconds += 60;
                    }
                }
                answer.add("time", time);
                break;
            }
            case "/mobile/tariffs-text": {
                StringBuilder text = new StringBuilder();
                for (Map.Entry<String, JsonElement> service : tariffs(params.get("cityId"), params.get("service")).entrySet()) {
                    JsonObject t = service.getValue().getAsJsonObject();
                    text.append(t.get("name").getAsString()).append(": посадка ").append(t.get("base").getAsInt())
                            .append(" руб., ").append(t.get("km").getAsInt()).append(" руб./км, ")
                            .append(t.get("min").getAsInt()).append(" руб./мин, минимальная стоимость ")
                            .append(t.get("minimum").getAsInt()).append(" руб.\n");
                }
                answer.addProperty("success", text.length() > 0);
                answer.addProperty("text", text.toString());
                break;
            }
            case "/mobile/oferta":
                answer.addProperty("success", true);
                answer.addProperty("text", read("oferta.html"));
                break;
            case "/mobile/sms-patterns": {
                JsonObject patterns = new JsonObject();
                for (Map.Entry<Integer, String> service : SMS_SERVICES.entrySet()) {
                    JsonArray list = new JsonArray();
                    list.add(service.getValue() + " code: (\\d+)");
                    patterns.add(String.valueOf(service.getKey()), list);
                }
                answer.add("patterns", patterns);
                break;
            }
            case "/mobile/check-version":
                answer.addProperty("need_update", Integer.parseInt(params.get("version")) < minimumVersion);
                break;
            case "/mobile/uber-client":
                answer.addProperty("client_id", UberStub.CLIENT_ID);
                answer.addProperty("redirect_uri", UberStub.REDIRECT_URI);
                break;
            case "/mobile/uber-token": {
                JsonObject tokens = UberStub.tokensForCode(params.get("code"));
                if (tokens == null) {
                    answer.addProperty("error", "invalid_grant");
                } else {
                    answer = tokens;
                }
                break;
            }
            case "/mobile/zooz-udid":
                answer.addProperty("udid", sha1("udid" + params.get("phone")).substring(0, 32));
                answer.addProperty("alt_udid", sha1("alt" + params.get("phone")).substring(0, 32));
                break;
            case "/mobile/distance-matrix-key":
                answer.addProperty("key", DISTANCE_MATRIX_KEY);
                break;
            case "/mobile/sign-gett": {
                String code = params.get("code");
                String request = params.get("request");
                int salt = 100000 + Math.floorMod((code + request).hashCode() * 31 + counter.incrementAndGet(), 900000);
                answer.addProperty("salt", salt);
                answer.addProperty("sign", gettSign(code, salt, request));
                break;
            }
            case "/mobile/ya-token":
                answer.addProperty("token", sha1("ya" + params.get("phone")).substring(0, 32));
                break;
            case "/order/exchanger":
                answer.addProperty("enabled", exchangerEnabled);
                break;
            case "/order/exchanger/create":
                create(params, answer);
                break;
            default:
                if (!path.startsWith("/order/exchanger/")) {
                    StubServer.reply(exchange, 404, "{\"error\":\"not found\"}");
                    return;
                }
                exchangerCall(path.substring("/order/exchanger/".length()), exchangerOrders.get(params.getOrDefault("order_id", "")), answer);
        }
        StubServer.reply(exchange, 200, answer.toString());
    }

    /**
     * The signature of a Gett request: SHA-1 of the rider's secret code, the salt and the request's
     * path and query (scheme and host dropped, so the Gett stand-in checks what it gets).
     */
    public static String gettSign(String code, int salt, String request) {
        return sha1(code + ":" + salt + ":" + request.replaceFirst("^[a-z]+://[^/]+", ""));
    }

    private static void create(Map<String, String> params, JsonObject answer) {
        if (params.getOrDefault("phone", "").isEmpty() || !params.containsKey("lat") || !params.containsKey("lon")) {
            answer.addProperty("error", "Не указан телефон или адрес подачи");
            return;
        }
        double lat = Double.parseDouble(params.get("lat"));
        double lon = Double.parseDouble(params.get("lon"));
        int price;
        if (!params.getOrDefault("price", "").isEmpty()) {
            price = Integer.parseInt(params.get("price"));
        } else {
            JsonObject city = cityByPoint(lat, lon);
            if (city == null) {
                answer.addProperty("error", "Данная область еще не поддерживается");
                return;
            }
            int metres = params.getOrDefault("dst_lat", "").isEmpty() ? 0 : DistanceMatrix.roadMetres(lat, lon,
                    Double.parseDouble(params.get("dst_lat")), Double.parseDouble(params.get("dst_lon")));
            price = Integer.MAX_VALUE;
            for (Map.Entry<String, JsonElement> service : tariffs(city.get("id").getAsString(), "6").entrySet()) {
                price = Math.min(price, price(service.getValue().getAsJsonObject(), metres, DistanceMatrix.seconds(metres)));
            }
        }
        String id = String.valueOf(1000 + counter.incrementAndGet());
        exchangerOrders.put(id, new ExchangerOrder(id, params, price));
        answer.addProperty("order_id", id);
    }

    private static void exchangerCall(String call, ExchangerOrder order, JsonObject answer) {
        if (order == null) {
            answer.addProperty("error", "unknown order");
            return;
        }
        synchronized (order) {
            int n = Integer.parseInt(order.id) * 7919;
            switch (call) {
                case "status":
                    if (!order.cancelled) {
                        order.shown = Math.min(order.shown + 1, STATUSES.length - 1);
                    }
                    answer.addProperty("status", order.status());
                    break;
                case "driver":
                    if (order.shown < 1) {
                        answer.addProperty("error", "driver not assigned");
                        break;
                    }
                    int i = Math.floorMod(n, DRIVERS.length);
                    answer.addProperty("name", DRIVERS[i]);
                    answer.addProperty("phone", "+7926" + (1000000 + Math.floorMod(n, 9000000)));
                    answer.addProperty("car_model", CARS[Math.floorMod(n / 7, CARS.length)]);
                    answer.addProperty("car_color", COLORS[Math.floorMod(n / 11, COLORS.length)]);
                    answer.addProperty("car_number", "А" + (100 + Math.floorMod(n, 900)) + "МР77");
                    answer.addProperty("photo_url", "");
                    answer.addProperty("price", order.price);
                    break;
                case "location": {
                    double lat = Double.parseDouble(order.params.get("lat"));
                    double lon = Double.parseDouble(order.params.get("lon"));
                    // The car starts about 2 km off and comes a sixth of the way each time it is asked.
                    double left = order.shown >= 2 || order.cancelled ? 0 : Math.max(0, 1 - ++order.moves / 6.0);
                    double carLat = lat + 0.015 * left;
                    double carLon = lon + 0.02 * left;
                    answer.addProperty("lat", carLat);
                    answer.addProperty("lon", carLon);
                    answer.addProperty("estimate", (DistanceMatrix.seconds(DistanceMatrix.roadMetres(carLat, carLon, lat, lon)) + 59) / 60);
                    break;
                }
                case "cancel":
                    if (order.shown == STATUSES.length - 1) {
                        answer.addProperty("error", "order completed");
                        break;
                    }
                    order.cancelled = true;
                    answer.addProperty("result", "ok");
                    break;
                default:
                    answer.addProperty("error", "unknown call");
            }
        }
    }

    static int price(JsonObject tariff, int metres, int seconds) {
        int price = tariff.get("base").getAsInt() + tariff.get("km").getAsInt() * metres / 1000
                + tariff.get("min").getAsInt() * seconds / 60;
        return Math.max(price, tariff.get("minimum").getAsInt());
    }

    /** The tariffs of one API in one city, by service id; empty when there are none. */
    public static synchronized JsonObject tariffs(String cityId, String api) {
        if (tariffs == null) {
            tariffs = JsonParser.parseString(read("tariffs.json")).getAsJsonObject();
        }
        JsonObject city = tariffs.getAsJsonObject(String.valueOf(cityId));
        JsonObject table = city == null ? null : city.getAsJsonObject(String.valueOf(api));
        return table == null ? new JsonObject() : table;
    }

    public static synchronized JsonArray cities() {
        if (cities == null) {
            cities = JsonParser.parseString(read("cities.json")).getAsJsonArray();
        }
        return cities;
    }

    /** The first city whose radius holds the point, or null. */
    public static JsonObject cityByPoint(double lat, double lon) {
        for (JsonElement element : cities()) {
            JsonObject city = element.getAsJsonObject();
            if (DistanceMatrix.metres(lat, lon, city.get("lat").getAsDouble(), city.get("lon").getAsDouble())
                    < city.get("radius").getAsInt()) {
                return city;
            }
        }
        return null;
    }

    static String read(String dataFile) {
        try {
            return new String(Files.readAllBytes(Paths.get("stubs/data", dataFile)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
