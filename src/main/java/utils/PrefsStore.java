/*
 * Singleton wrapper over one private SharedPreferences file that stores common boxed types
 * natively and anything else as Gson JSON. init must run before get or put, since it creates
 * prefs, editor and gson.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

public class PrefsStore {

    private static PrefsStore instance;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Gson gson;

    // Doubles are stored as their raw long bits
    private double getDouble(String key, double defValue) {
        // The default is converted to bits as well, so a missing key returns defValue unchanged.
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits(defValue)));
    }

    public static synchronized PrefsStore getInstance() {
        if (null == instance) {
            instance = new PrefsStore();
        }
        return instance;
    }

    private void putDouble(String key, double value) {
        // For example, 1.0 is stored as the long 0x3FF0000000000000, so reading this key with
        // Long.class returns that number, not 1.
        editor.putLong(key, Double.doubleToRawLongBits(value));
    }

    public <T> T get(String key, Class<T> cls) {
        // Missing keys give 0, false or an empty string for these types. A double must be
        // requested as Double.class to undo the bit storage.
        if ((cls == Integer.class)) {
            return (T) Integer.valueOf(prefs.getInt(key, 0));
        } else if (cls == Boolean.class) {
            return (T) Boolean.valueOf(prefs.getBoolean(key, false));
        } else if (cls == Float.class) {
            return (T) Float.valueOf(prefs.getFloat(key, 0f));
        } else if (cls == String.class) {
            return (T) prefs.getString(key, "");
        } else if (cls == Long.class) {
            return (T) Long.valueOf(prefs.getLong(key, 0));
        } else if (cls == Double.class) {
            return (T) Double.valueOf(getDouble(key, 0));
        }

        final String string = prefs.getString(key, "");
        // Any other class is parsed from a JSON string, and a missing or empty string gives null.
        if (TextUtils.isEmpty(string)) return null;
        return gson.fromJson(string, cls);
    }

    public PrefsStore put(String key, Object value) {
        // A null value is ignored, so it cannot remove an existing key.
        if (value == null) return this;
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Double) {
            putDouble(key, (Double) value);
        } else {
            editor.putString(key, gson.toJson(value));
        }

        // commit writes synchronously on the calling thread before this returns for chaining.
        editor.commit();

        return this;
    }

    public void init(Context context) {
        prefs = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        editor = prefs.edit();
        gson = new Gson();
    }
}
