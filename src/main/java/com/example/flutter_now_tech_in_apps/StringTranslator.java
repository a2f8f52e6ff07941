/*
 * Looks a key up in the stored translation table and turns "%@" and "{}" placeholders into "%s"
 * for Java formatting. When no translation is found, the key itself is returned.
 */
package com.example.flutter_now_tech_in_apps;

import android.content.Context;

import org.json.JSONObject;

public abstract class StringTranslator {
    public static String translate(Context context, String key) {
        JSONObject translation = AppPreferences.Companion.getTranslation(context);
        if (translation != null) {
            try {
                if (translation.has(key)) {
                    // For example "Hi %@, {} new" becomes "Hi %s, %s new". replaceAll takes a
                    // regex, so the braces have to be escaped.
                    return translation.getString(key).replaceAll("%@", "%s").replaceAll("\\{\\}", "%s");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This is reached when there is no stored table, the key is absent, or reading the value
        // throws.
        return key;
    }
}
