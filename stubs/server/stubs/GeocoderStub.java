/*
 * Stand-in for Yandex's geocoder (GeoApi.GEOCODER_URL): streets and places of stubs/data/addresses.json
 * whose name holds every word of the text, nearest to ll first, at most "results"; leading parts
 * such as "Россия, Москва" must match the entry's country, region or city, and a trailing house number
 * is kept in the name. nearest() answers the platform Geocoder (GeocoderShadow) from the same data.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class GeocoderStub implements HttpHandler {
    /** One street or place of the data file. */
    public static final class Entry {
        public String name;
        public String city;
        public String region;
        public String country;
        public String postcode;
        public double lat;
        public double lon;
        public Map<String, double[]> houses;
    }

    /** A found address: the entry, the house (or null) and the point. */
    public static final class Hit {
        public final Entry entry;
        public final String house;
        public final double lat;
        public final double lon;

        Hit(Entry entry, String house, double lat, double lon) {
            this.entry = entry;
            this.house = house;
            this.lat = lat;
            this.lon = lon;
        }

        public String name() {
            return house == null ? entry.name : entry.name + ", " + house;
        }
    }

    private static List<Entry> entries;

    public static synchronized List<Entry> entries() {
        if (entries == null) {
            entries = new Gson().fromJson(Backend.read("addresses.json"), new TypeToken<List<Entry>>() { }.getType());
        }
        return entries;
    }

    /** The house, or the place with no houses, nearest the point, as a device's geocoder names the building there. */
    public static Hit nearest(double lat, double lon) {
        Hit best = null;
        double bestMetres = Double.MAX_VALUE;
        for (Entry entry : entries()) {
            List<Hit> points = new ArrayList<>();
            if (entry.houses != null) {
                for (Map.Entry<String, double[]> house : entry.houses.entrySet()) {
                    points.add(new Hit(entry, house.getKey(), house.getValue()[0], house.getValue()[1]));
                }
            } else {
                points.add(new Hit(entry, null, entry.lat, entry.lon));
            }
            for (Hit point : points) {
                double metres = DistanceMatrix.metres(lat, lon, point.lat, point.lon);
                if (metres < bestMetres) {
                    bestMetres = metres;
                    best = point;
                }
            }
        }
        return best;
    }

    /** The entries matching the text, nearest to the point first when there is one. */
    public static List<Hit> search(String text, final double[] near, int limit) {
        List<String> parts = new ArrayList<>();
        for (String part : text.toLowerCase(Locale.ROOT).split(",")) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        List<Hit> result = new ArrayList<>();
        if (parts.isEmpty()) {
            return result;
        }
        String street = parts.remove(parts.size() - 1);
        String house = null;
        if (Character.isDigit(street.charAt(0)) && !parts.isEmpty()) {
            house = street;
            street = parts.remove(parts.size() - 1);
        } else if (street.matches(".+\\s\\d\\S*")) {
            house = street.substring(street.lastIndexOf(' ') + 1);
            street = street.substring(0, street.lastIndexOf(' '));
        }
        for (Entry entry : entries()) {
            String place = (entry.country + " " + entry.region + " " + entry.city).toLowerCase(Locale.ROOT);
            boolean matches = true;
            for (String word : street.split("\\s+")) {
                matches &= entry.name.toLowerCase(Locale.ROOT).contains(word);
            }
            for (String part : parts) {
                matches &= place.contains(part);
            }
            if (matches) {
                double[] point = house != null && entry.houses != null && entry.houses.containsKey(house)
                        ? entry.houses.get(house) : new double[]{entry.lat, entry.lon};
                result.add(new Hit(entry, house, point[0], point[1]));
            }
        }
        if (near != null) {
            result.sort(Comparator.comparingDouble(hit -> DistanceMatrix.metres(near[0], near[1], hit.lat, hit.lon)));
        }
        return result.subList(0, Math.min(limit, result.size()));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // This handler answers in JSON whatever "format" asks for, and it reads no "apikey".
        // Yandex's geocoder answers in XML unless format=json is given, and it refuses requests
        // without a valid key.
        Map<String, String> params = StubServer.params(exchange);
        double[] near = null;
        if (params.containsKey("ll")) {
            double[] ll = Arrays.stream(params.get("ll").split(",")).mapToDouble(Double::parseDouble).toArray();
            near = new double[]{ll[1], ll[0]};
        }
        JsonArray members = new JsonArray();
        for (Hit hit : search(params.getOrDefault("geocode", ""), near, Integer.parseInt(params.getOrDefault("results", "10")))) {
            JsonObject point = new JsonObject();
            point.addProperty("pos", hit.lon + " " + hit.lat);
            // Each GeoObject here carries only name, description and Point. Yandex's geocoder also
            // puts a metaDataProperty in each GeoObject, with the address kind, precision and
            // components, so code that reads those fields finds nothing in this handler.
            JsonObject object = new JsonObject();
            object.addProperty("name", hit.name());
            object.addProperty("description", hit.entry.city + ", " + hit.entry.country);
            object.add("Point", point);
            JsonObject member = new JsonObject();
            member.add("GeoObject", object);
            members.add(member);
        }
        JsonObject collection = new JsonObject();
        collection.add("featureMember", members);
        JsonObject response = new JsonObject();
        response.add("GeoObjectCollection", collection);
        JsonObject answer = new JsonObject();
        answer.add("response", response);
        StubServer.reply(exchange, 200, answer.toString());
    }
}
