/*
 * Stand-in for the ZooZ card gateway (GettAPI.CARD_PAYMENT_GATEWAY), a billing service: it declines every
 * card (responseStatus not 0) unless a test's own call to setAccepting(true) lets it accept; an accepted
 * card gets a payment method token and its bin.
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class ZoozStub implements HttpHandler {
    private static volatile boolean accepting;

    /** Only a test's own call may let the gateway accept cards. */
    public static void setAccepting(boolean accept) {
        accepting = accept;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(StubServer.body(exchange)).getAsJsonObject();
        String token = exchange.getRequestHeaders().getFirst("ZooZ-Token");
        JsonObject answer = new JsonObject();
        JsonObject result = new JsonObject();
        if (!accepting || token == null || !"addPaymentMethod".equals(request.get("command").getAsString())) {
            answer.addProperty("responseStatus", -1);
            result.addProperty("errorMessage", "Card declined");
        } else {
            // While accepting is on, any card number gets a token, with no check of its digits,
            // length or expiry. A real card gateway declines a card that fails such checks.
            String number = request.getAsJsonObject("paymentMethod").getAsJsonObject("paymentMethodDetails")
                    .get("cardNumber").getAsString();
            answer.addProperty("responseStatus", 0);
            result.addProperty("binNumber", number.substring(0, Math.min(6, number.length())));
            result.addProperty("paymentMethodToken", Ride.token());
        }
        answer.add("responseObject", result);
        StubServer.reply(exchange, 200, answer.toString());
    }
}
