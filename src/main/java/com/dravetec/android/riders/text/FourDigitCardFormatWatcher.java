/*
 * Strips all but digits after each edit and rebuilds the spacing, so pasted or deleted text is
 * regrouped too. No length cap applies, so 17 digits give "4111 1111 1111 1111 1".
 */
package com.dravetec.android.riders.text;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Groups the card number's digits by four with spaces as they are typed: "4111 1111 1111 1111".
 */
public class FourDigitCardFormatWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String digits = s.toString().replaceAll("\\D", "");
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // The i > 0 check keeps a space off the front. With 9 digits, spaces go before indexes
            // 4 and 8, giving "1234 5678 9".
            if (i > 0 && i % 4 == 0)
                formatted.append(' ');
            formatted.append(digits.charAt(i));
        }
        // The replace calls this watcher again, which then finds nothing to change.
        if (!formatted.toString().equals(s.toString()))
            s.replace(0, s.length(), formatted);
    }
}
