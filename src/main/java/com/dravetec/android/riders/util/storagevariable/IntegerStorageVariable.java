/*
 * Stores an Integer under its key with getInt and putInt. The base class calls read() only once
 * the key exists, so the 0 fallback never reaches get().
 */
package com.dravetec.android.riders.util.storagevariable;

import android.content.Context;
import android.content.SharedPreferences;

public class IntegerStorageVariable extends StorageVariable<Integer> {

    public IntegerStorageVariable(Context context, String storageName, String key, Integer defaultValue) {
        super(context, storageName, key, defaultValue);
    }

    @Override
    protected Integer read() {
        return preferences.getInt(key, 0);
    }

    @Override
    protected void write(SharedPreferences.Editor editor, Integer value) {
        editor.putInt(key, value);
    }
}
