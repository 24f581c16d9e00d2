/*
 * The device's part under Robolectric, shared by the tests and the start: setUp() starts the
 * stand-ins, grants the permissions the manifest asks, puts a last known GPS location in central
 * Moscow and sets the telephony device id; deliverSms() hands the stand-ins' texts (Outbox) to the
 * app as SMS_RECEIVED broadcasts carrying GSM SMS-DELIVER PDUs. The platform Geocoder is answered by
 * GeocoderShadow.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.EncodeException;
import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public final class Device {
    /** Тверская улица, 7. */
    public static final double LAT = 55.7583;
    public static final double LON = 37.6120;
    public static final String DEVICE_ID = "358240051111110";

    private Device() {
    }

    public static void setUp(Application app) throws Exception {
        StubServer.start();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LON);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
    }

    /** Delivers every text in the outbox as an SMS_RECEIVED broadcast; returns how many. */
    public static int deliverSms(Context context) {
        List<Outbox.Sms> messages = Outbox.take();
        for (Outbox.Sms sms : messages) {
            Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
            intent.putExtra("pdus", new Object[]{pdu(sms.from, sms.text)});
            intent.putExtra("format", "3gpp");
            // This goes out as a plain broadcast that asks for no permission; Android sends
            // SMS_RECEIVED itself as an ordered broadcast that only apps holding RECEIVE_SMS get.
            context.sendBroadcast(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return messages.size();
    }

    /** A GSM SMS-DELIVER PDU (3GPP TS 23.040) from the sender, in the 7-bit alphabet or else UCS-2. */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        if (from.matches("\\+?\\d+")) {
            String digits = from.replace("+", "");
            pdu.write(digits.length());
            pdu.write(from.startsWith("+") ? 0x91 : 0x81);
            for (int i = 0; i < digits.length(); i += 2) {
                int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
                pdu.write(high << 4 | digits.charAt(i) - '0');
            }
        } else {
            byte[] packed = packed(from);
            pdu.write((packed[0] * 7 + 3) / 4);
            pdu.write(0xD0); // alphanumeric
            pdu.write(packed, 1, packed.length - 1);
        }
        pdu.write(0x00); // protocol identifier
        byte[] body = packed(text);
        pdu.write(body == null ? 0x08 : 0x00);
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int[] stamp = {now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0};
        for (int value : stamp) {
            pdu.write(value % 10 << 4 | value / 10);
        }
        if (body == null) {
            body = text.getBytes(StandardCharsets.UTF_16BE);
            pdu.write(body.length);
        }
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    /** Septet count, then the packed septets; null when the text has characters outside the alphabet. */
    private static byte[] packed(String text) {
        try {
            return GsmAlphabet.stringToGsm7BitPacked(text);
        } catch (EncodeException e) {
            return null;
        }
    }
}
