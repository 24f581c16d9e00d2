/*
 * Stores any object as a JSON string in SharedPreferences and caches it after the first get().
 * read() parses the text with the given Class. For an array class it copies the parsed array into
 * an ArrayList, so T must then be a List type. get() and set() keep value and loaded in step, so
 * later calls to get() skip parsing.
 */
package com.dravetec.android.riders.util.storagevariable;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps an object as Gson JSON. An array type (Card[].class) stands for a list: the stored JSON
 * array is read back as a mutable ArrayList. The object read or set is handed back until the next
 * set, so changes made to it are stored by setting it again.
 */
public class ObjectStorageVariable<T> extends StorageVariable<T> {
    /**
     * One Gson instance, shared by every variable of every type.
     */
    private static Gson gson = new Gson();

    private final Class<?> type;
    private T value;
    private boolean loaded;

    public ObjectStorageVariable(Context context, String storageName, String key, T defaultValue, Class<?> type) {
        super(context, storageName, key, defaultValue);
        this.type = type;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected T read() {
        Object result = gson.fromJson(preferences.getString(key, null), type);
        if (type.isArray()) {
            result = new ArrayList<Object>(Arrays.asList((Object[]) result));
        }
        return (T) result;
    }

    @Override
    protected void write(SharedPreferences.Editor editor, T value) {
        editor.putString(key, gson.toJson(value));
    }

    @Override
    public T get() {
        if (!loaded) {
            value = super.get();
            loaded = true;
        }
        return value;
    }

    @Override
    public void set(T value) {
        super.set(value);
        this.value = value;
        // After set(null) the key has been removed, so loaded stays false and the next get() reads
        // again and returns the default.
        loaded = value != null;
    }
}
