/*
 * Static helpers that build a SHA-1 hex digest of a string and pick a card-brand logo from the
 * first digit of a card number.
 */
package com.dravetec.android.riders.helper;

import android.util.Log;

import com.dravetec.android.riders.R;

import java.math.BigInteger;
import java.security.MessageDigest;

public class SecurityHelper {

    public static String sha1(String text) {
        String result = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            digest.update(text.getBytes("UTF-8"));

            BigInteger bigInt = new BigInteger(1, digest.digest());
            // BigInteger drops leading zero bytes, so padding to 40 hex digits restores the full
            // 160-bit width. Any failure, including null text, is logged and returns null.
            result = String.format("%040x", bigInt);
        } catch (Throwable e) {
            Log.e("", e.getMessage(), e);
        }
        return result;
    }

    public static int getCardLogoRescource(String cardNumber) {
        int logoResource = R.drawable.visa_logo;
        // Only the first digit is checked: "5..." gives mastercard_logo, "6..." gives pro100_logo,
        // and anything else, even an empty string, falls back to visa_logo.
        if (cardNumber.startsWith("4")) {
            logoResource = R.drawable.visa_logo;
        } else if (cardNumber.startsWith("5")) {
            logoResource = R.drawable.mastercard_logo;
        } else if (cardNumber.startsWith("6")) {
            logoResource = R.drawable.pro100_logo;
        }
        return logoResource;
    }
}
