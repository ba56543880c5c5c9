/*
 * Stores and reads settings in one private SharedPreferences file, "adp_preferences"; save keeps
 * Boolean values as booleans and every other value as its String form, and load hands back
 * whatever type is stored, so callers cast it themselves.
 */
package se.garsatix.nlt;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings, over SharedPreferences.
 */
public class ADPPreferences {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("adp_preferences", Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, Object value) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Non-Boolean values lose their type here: an Integer 5 is read back as the String
            // "5".
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    public static Object load(Context context, String key, Object defaultValue) {
        Object value = preferences(context).getAll().get(key);
        return value != null ? value : defaultValue;
    }
}
