/*
 * Base of the typed preference variables. Each subclass supplies read() and write() for its type,
 * and get() and set() wrap them with the rules for the default and for removal.
 */
package com.dravetec.android.riders.util.storagevariable;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One value kept under its key in the named SharedPreferences. Nothing stored gives the default;
 * set(null) removes the key. toString() is the value's text, so the variable can be concatenated.
 */
public abstract class StorageVariable<T> {
    protected final SharedPreferences preferences;
    protected final String key;
    private final T defaultValue;

    StorageVariable(Context context, String storageName, String key, T defaultValue) {
        this.preferences = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
        this.key = key;
        this.defaultValue = defaultValue;
    }

    protected abstract T read();

    protected abstract void write(SharedPreferences.Editor editor, T value);

    public T get() {
        // contains() is checked first, so a stored key always wins over the default and read()
        // never has to tell a missing key from a stored value.
        return preferences.contains(key) ? read() : defaultValue;
    }

    public void set(T value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            write(editor, value);
        }
        // apply() changes the in-memory preferences at once and writes to disk in the background,
        // so a following get() already sees the new value.
        editor.apply();
    }

    @Override
    public String toString() {
        return String.valueOf(get());
    }
}
