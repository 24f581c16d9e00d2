/*
 * String helpers that re-decode text through ISO-8859-1 bytes and do a loose check of email
 * format.
 */
package com.dravetec.android.riders.helper;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextHelper {

    public static String fromUtfToLatin(String utfString) {
        String result = null;
        try {
            result = new String(utfString.getBytes("iso-8859-1"));
        } catch (UnsupportedEncodingException ex) {

        }
        return result;
    }


    public static boolean isValidEmailAddress(String email) {
        boolean result = false;
        try {
            Pattern p = Pattern.compile("^.+@.+\\..+$");
            Matcher m = p.matcher(email);
            result = m.matches();
        } catch (Throwable e) {

        }
        return result;
    }
}
