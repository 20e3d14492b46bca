// Stand-in for EasyPrefs (com.pixplicity.easyprefs.library.Prefs), which no registry serves:
// static access to one SharedPreferences file chosen by the Builder.
package com.pixplicity.easyprefs.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.LinkedHashSet;
import java.util.Set;

public final class Prefs {
    private static SharedPreferences prefs;

    private Prefs() {}

    private static SharedPreferences get() {
        if (prefs == null) throw new IllegalStateException("Prefs.Builder().build() was not called");
        return prefs;
    }

    public static long getLong(String key, long defValue) { return get().getLong(key, defValue); }

    public static void putLong(String key, long value) { get().edit().putLong(key, value).apply(); }

    /** Returns a new mutable set in the order it was stored, or defValue when the key is absent. */
    public static Set<String> getOrderedStringSet(String key, Set<String> defValue) {
        // The set is kept as one JSON array string under the key, unlike EasyPrefs, which stores a
        // length and one entry per index; a key written in that layout reads as defValue here.
        String json = get().getString(key, null);
        if (json == null) return defValue;
        Set<String> set = new LinkedHashSet<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) set.add(array.getString(i));
        } catch (JSONException e) {
            return defValue;
        }
        return set;
    }

    public static void putOrderedStringSet(String key, Set<String> value) {
        get().edit().putString(key, new JSONArray(value).toString()).apply();
    }

    public static class Builder {
        private Context context;
        private int mode = Context.MODE_PRIVATE;
        private String prefsName;
        private boolean useDefault;

        public Builder setContext(Context context) { this.context = context; return this; }

        public Builder setMode(int mode) { this.mode = mode; return this; }

        public Builder setPrefsName(String prefsName) { this.prefsName = prefsName; return this; }

        public Builder setUseDefaultSharedPreference(boolean useDefault) { this.useDefault = useDefault; return this; }

        public void build() {
            if (context == null) throw new IllegalStateException("Context not set");
            String name = prefsName != null ? prefsName : context.getPackageName();
            prefs = useDefault ? PreferenceManager.getDefaultSharedPreferences(context) : context.getSharedPreferences(name, mode);
        }
    }
}
