/*
 * Stores a Float under its key with getFloat and putFloat. The base class calls read() only once
 * the key exists, so the 0f fallback never reaches get().
 */
package com.dravetec.android.riders.util.storagevariable;

import android.content.Context;
import android.content.SharedPreferences;

public class FloatStorageVariable extends StorageVariable<Float> {

    public FloatStorageVariable(Context context, String storageName, String key, Float defaultValue) {
        super(context, storageName, key, defaultValue);
    }

    @Override
    protected Float read() {
        return preferences.getFloat(key, 0f);
    }

    @Override
    protected void write(SharedPreferences.Editor editor, Float value) {
        editor.putFloat(key, value);
    }
}
