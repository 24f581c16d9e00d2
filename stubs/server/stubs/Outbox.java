/*
 * Stand-in for the SMS network between the taxi services' stand-ins and the device: each stand-in that
 * signs a rider in posts its text here; the device's part (Device) delivers them to the app as
 * SMS_RECEIVED broadcasts.
 */
package stubs;

import java.util.ArrayList;
import java.util.List;

public final class Outbox {
    /** One text message: who sends it, to which phone, and its body. */
    public static final class Sms {
        public final String from;
        public final String to;
        public final String text;

        Sms(String from, String to, String text) {
            this.from = from;
            this.to = to;
            this.text = text;
        }
    }

    private static final List<Sms> messages = new ArrayList<>();

    private Outbox() {
    }

    public static synchronized void send(String from, String to, String text) {
        messages.add(new Sms(from, to, text));
    }

    /** Takes every message not yet taken. */
    public static synchronized List<Sms> take() {
        List<Sms> result = new ArrayList<>(messages);
        messages.clear();
        return result;
    }
}
