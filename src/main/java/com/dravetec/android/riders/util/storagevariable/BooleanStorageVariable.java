/*
 * Binds a Boolean to one SharedPreferences key, with StorageVariable supplying the preferences and
 * the key; this subclass only picks getBoolean and putBoolean.
 */
package com.dravetec.android.riders.util.storagevariable;

import android.content.Context;
import android.content.SharedPreferences;

public class BooleanStorageVariable extends StorageVariable<Boolean> {

    public BooleanStorageVariable(Context context, String storageName, String key, Boolean defaultValue) {
        super(context, storageName, key, defaultValue);
    }

    @Override
    protected Boolean read() {
        return preferences.getBoolean(key, false);
    }

    @Override
    protected void write(SharedPreferences.Editor editor, Boolean value) {
        editor.putBoolean(key, value);
    }
}
