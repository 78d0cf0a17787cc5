package com.torbera.miuithemeeditor;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * The app's saved settings: the SharedPreferences file "prefs", objects kept as Gson JSON.
 * init must run first (MainActivity.onCreate).
 */
public class Prefs {
    private static final Gson gson = new Gson();
    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public static void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Saves obj as JSON. A null obj is saved as the JSON text "null".
     */
    public static void putObjectGson(String key, Object obj) {
        putString(key, gson.toJson(obj));
    }

    /**
     * The theme list saved under key, or null when nothing is saved there: no value, the default
     * def, JSON null or text that is not a theme list.
     */
    public static List<ThemesPreview> getThemePreviewList(String key, String def) {
        String json = prefs.getString(key, def);
        if (json == null || json.isEmpty() || json.equals(def)) {
            return null;
        }
        Type type = new TypeToken<List<ThemesPreview>>() {
        }.getType();
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
