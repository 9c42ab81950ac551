/*
 * Stores and reads single typed values in one private SharedPreferences file, opened from the
 * given context on every call. getPreference picks the typed getter from the exact runtime class
 * of the default. putPreference picks the typed setter from the type of the value. Both accept
 * only Boolean, Float, Integer, Long and String and throw a RuntimeException for anything else.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * @description: SharePreference is mainly to save some simple data, used after application restart
 * can be accessed by the values of the settings.
 */
public class PreferenceUtils {

    /**
     * query whether a KEY exists with in SharedPreferences
     */
    public static boolean containsPreference(Context context, String key) {
        // Reports the key whatever type it was stored with.
        return context.getSharedPreferences("com.peltalin.tdlink.hm_preferences", Context.MODE_PRIVATE)
                .contains(key);
    }

    /**
     * Get preferences
     *
     * @param key     Key of SharedPreferences
     * @param defaul  default value of SharedPreferences
     */
    public static Object getPreference(Context context, String key, Object defaul) {
        // Classes are compared exactly, so a null default throws NullPointerException here. A
        // default of any other class, such as Double, reaches the exception below. If the key was
        // stored with a type other than the default's, SharedPreferences throws
        // ClassCastException.
        if (defaul.getClass() == Boolean.class) {
            return context.getSharedPreferences("com.peltalin.tdlink.hm_preferences", Context.MODE_PRIVATE)
                    .getBoolean(key, (Boolean) defaul);
        } else if (defaul.getClass() == Float.class) {
            return context.getSharedPreferences("com.peltalin.tdlink.hm_preferences", Context.MODE_PRIVATE)
                    .getFloat(key, (Float) defaul);
        } else if (defaul.getClass() == Integer.class) {
            return context.getSharedPreferences("com.peltalin.tdlink.hm_preferences", Context.MODE_PRIVATE)
                    .getInt(key, (Integer) defaul);
        } else if (defaul.getClass() == Long.class) {
            return context.getSharedPreferences("com.peltalin.tdlink.hm_preferences", Context.MODE_PRIVATE)
                    .getLong(key, (Long) defaul);
        } else if (defaul.getClass() == String.class) {
            return context.getSharedPreferences("com.peltalin.tdlink.hm_preferences", Context.MODE_PRIVATE)
                    .getString(key, (String) defaul);
        } else {
            throw new RuntimeException("Restore fail");
        }
    }

    /**
     * save the KEY value
     *
     * @param key     Key of SharedPreferences
     * @param value   Value of SharedPreferences
     */
    public static void putPreference(Context context, String key, Object value) {
        SharedPreferences.Editor editor;
        // A null value is an instance of none of these types, so it ends in the Save fail
        // exception.
        if (value instanceof Boolean) {
            editor = context.getSharedPreferences("com.peltalin.tdlink.hm_preferences", Context.MODE_PRIVATE)
                    .edit().putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor = context.getSharedPreferences("com.peltalin.tdlink.hm_preferences", Context.MODE_PRIVATE)
                    .edit().putFloat(key, (Float) value);
        } else if (value instanceof Integer) {
            editor = context.getSharedPreferences("com.peltalin.tdlink.hm_preferences", Context.MODE_PRIVATE)
                    .edit().putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor = context.getSharedPreferences("com.peltalin.tdlink.hm_preferences", Context.MODE_PRIVATE)
                    .edit().putLong(key, (Long) value);
        } else if (value instanceof String) {
            editor = context.getSharedPreferences("com.peltalin.tdlink.hm_preferences", Context.MODE_PRIVATE)
                    .edit().putString(key, (String) value);
        } else {
            Log.e("aho", "aho111:" + key);
            throw new RuntimeException("Save fail");
        }

        // commit writes synchronously on the calling thread and returns a success flag, which this
        // method discards.
        editor.commit();
    }

}
