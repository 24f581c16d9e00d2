/*
 * Stand-in host for every outside server the app calls (the app's backend, Google's distance matrix,
 * Yandex's geocoder, the taxi services and the card gateway): one HTTP server on 127.0.0.1 at a free
 * port, one context per stand-in, run in the same JVM as the tests and the start. start() also points
 * the app's server settings at it.
 */
package stubs;

import com.dravetec.android.riders.api.DraveTecAPI;
import com.dravetec.android.riders.api.GeoApi;
import com.dravetec.android.riders.api.services.GettAPI;
import com.dravetec.android.riders.api.services.MaximAPI;
import com.dravetec.android.riders.api.services.NowAPI;
import com.dravetec.android.riders.api.services.YandexAPI;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.victorsima.uber.UberClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StubServer {
    private static HttpServer server;
    private static String base;

    private StubServer() {
    }

    /** Starts the server once per JVM and points the app's settings at it; returns its base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            // STAND-INS: each stand-in registers its context here (see the README)
            server.createContext("/backend", new Backend());
            server.createContext("/distancematrix", new DistanceMatrix());
            server.createContext("/geocoder", new GeocoderStub());
            server.createContext("/gett", new GettStub());
            server.createContext("/zooz", new ZoozStub());
            server.createContext("/maxim", new MaximStub());
            server.createContext("/now", new NowStub());
            server.createContext("/yandex", new YandexTaxiStub());
            server.createContext("/uber", new UberStub());
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
        }
        // SETTINGS: each setting is pointed at its context here
        DraveTecAPI.TM_SERVER = base + "/backend";
        GeoApi.DISTANCE_MATRIX_URL = base + "/distancematrix";
        GeoApi.GEOCODER_URL = base + "/geocoder/";
        GettAPI.SERVER_URL = base + "/gett";
        GettAPI.CARD_PAYMENT_GATEWAY = base + "/zooz";
        MaximAPI.SERVER_URL = base + "/maxim";
        NowAPI.SERVER_URL = base + "/now";
        NowAPI.LP_SERVER_URL = base + "/now/lp";
        YandexAPI.SERVER_URL = base + "/yandex";
        YandexAPI.ROUTESTATS_URL = base + "/yandex/routestats";
        UberClient.API_URL = base + "/uber";
        UberClient.LOGIN_URL = base + "/uber";
        return base;
    }

    /** The request's text body. */
    public static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The query parameters, and those of a form body when the request has one. */
    public static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), result);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(body(exchange), result);
        }
        return result;
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Sends a JSON (or text) answer with the given status. */
    public static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
