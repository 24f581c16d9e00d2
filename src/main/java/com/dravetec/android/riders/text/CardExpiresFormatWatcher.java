/*
 * Does all its work in afterTextChanged and rewrites the whole text only when the formatted form
 * differs; the other two callbacks are empty.
 */
package com.dravetec.android.riders.text;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps typed digits as month/two-digit year: "0327" becomes "03/27". Text that already holds
 * the slash, such as the picker's "3/27", is left as it is.
 */
public class CardExpiresFormatWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Once a slash is present nothing is reformatted, so after "03/2" is shown, further digits
        // are neither checked nor cut to four.
        if (s.toString().contains("/"))
            return;
        String digits = s.toString().replaceAll("\\D", "");
        if (digits.length() > 4)
            digits = digits.substring(0, 4);
        String formatted = digits.length() > 2 ? digits.substring(0, 2) + "/" + digits.substring(2) : digits;
        // The replace fires this watcher again. The new text then holds a slash or equals its
        // formatted form, so the second pass changes nothing.
        if (!formatted.equals(s.toString()))
            s.replace(0, s.length(), formatted);
    }
}
