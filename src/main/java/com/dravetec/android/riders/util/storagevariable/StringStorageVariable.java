/*
 * Stores a String under its key with getString and putString. The base class calls read() only
 * once the key exists, so the null fallback never reaches get().
 */
package com.dravetec.android.riders.util.storagevariable;

import android.content.Context;
import android.content.SharedPreferences;

public class StringStorageVariable extends StorageVariable<String> {

    public StringStorageVariable(Context context, String storageName, String key, String defaultValue) {
        super(context, storageName, key, defaultValue);
    }

    @Override
    protected String read() {
        return preferences.getString(key, null);
    }

    @Override
    protected void write(SharedPreferences.Editor editor, String value) {
        editor.putString(key, value);
    }
}
