package com.pridalor.nm.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * At most one success tip a day: a tip is due when none has been shown on the current local
 * date.
 */
public class SuccessTipsUtil {
    private static final String PREF_LAST_TIP_DATE = "SharedPreferenceSuccessTipDate";

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static boolean shouldDisplayTip(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        return !today().equals(prefs.getString(PREF_LAST_TIP_DATE, null));
    }

    public static void tipHasBeenDisplayed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        prefs.edit().putString(PREF_LAST_TIP_DATE, today()).apply();
    }
}
