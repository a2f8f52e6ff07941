/*
 * Keeps two strings in the private "PREFERENCES" shared preferences file: the tree URI of a picked
 * folder and a JSON translation table. The setters write with apply(), which updates the in-memory
 * copy at once and the disk later. The getters treat a missing or empty value as null, so storing
 * "" works as clearing the value. The translation getter parses the stored text into a new
 * JSONObject on every call, and malformed text surfaces as a JSONException.
 */
package com.example.flutter_now_tech_in_apps;

import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public abstract class AppPreferences {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final String getFolderUri(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            // The default "" lets an absent key and a cleared key both take the same null branch
            // below.
            String string = context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).getString("SharedPreferencesFolderUri", "");
            if (string == null || string.length() == 0) {
                return null;
            }
            return string;
        }

        public final JSONObject getTranslation(Context context) {
            try {
                Intrinsics.checkNotNullParameter(context, "context");
                String string = context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).getString("TRANSLATION_KEY", "");
                if (string == null || string.length() == 0) {
                    return null;
                }
                // There is no caching, so a setTranslation followed by this call sees the new
                // table. A JSONException from bad text is passed on through sneakyThrow, even
                // though no throws clause declares it.
                return new JSONObject(string);
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        public final void setFolderUri(Context context, String uri) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(uri, "uri");
            // Any string is stored as given, with no check that it is a valid URI. An empty string
            // makes getFolderUri return null afterwards.
            context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).edit().putString("SharedPreferencesFolderUri", uri).apply();
        }

        public final void setTranslation(Context context, String translation) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(translation, "translation");
            // The text is not validated here, so bad JSON is only detected later, when
            // getTranslation parses it.
            context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).edit().putString("TRANSLATION_KEY", translation).apply();
        }

        // Rethrows a checked exception such as JSONException without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
