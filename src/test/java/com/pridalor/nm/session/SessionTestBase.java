package com.pridalor.nm.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pridalor.nm.AppTestBase;
import com.pridalor.nm.view.ActivationFragment;
import com.pridalor.nm.view.MainViewFragment;

import org.robolectric.shadows.ShadowLooper;

/** Activation, restarts and the stored preferences, for the session tests. */
public abstract class SessionTestBase extends AppTestBase {

    protected void fillAndActivate(String loginId, String password) {
        waitForScreen(ActivationFragment.class);
        waitFor("the activation form", () -> editTexts().size() >= 2);
        editTexts().get(0).setText(loginId);
        editTexts().get(1).setText(password);
        tap("Activate");
    }

    protected void activate() {
        startApp();
        fillAndActivate(LOGIN_ID, PASSWORD);
        waitForScreen(MainViewFragment.class);
        settle(300);
    }

    /** Leaves the app and starts it again, as on another launch (the old screen is stopped, not destroyed). */
    protected void restart() {
        controller.pause().stop();
        startApp();
    }

    protected SharedPreferences prefs() {
        return activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }

    /** Stores a day before today as the last daily login, as on the next launch a day later (no tip page covers the screen). */
    protected void aDayLater() {
        backend.data().remove("SuccessTips");
        prefs().edit().putLong("AUTO_LOGGED_DATE", System.currentTimeMillis() - 2 * 86400000L)
                .putString("SharedPreferenceSuccessTipDate", "2000-01-01").commit();
    }

    protected void setSeed(String key, String json) {
        backend.data().add(key, JsonParser.parseString(json));
    }

    protected long logs(int type, String field, String value) {
        if (!backend.data().has("Logs")) {
            return 0;
        }
        long n = 0;
        for (JsonElement e : backend.data().getAsJsonArray("Logs")) {
            if (e.getAsJsonObject().get("Type").getAsInt() == type
                    && (field == null || value.equals(e.getAsJsonObject().get(field).getAsString()))) {
                n++;
            }
        }
        return n;
    }

    /** Taps the clickable view that holds the text (a menu row). */
    protected void tapRow(String text) {
        clickable(text).performClick();
        ShadowLooper.idleMainLooper();
    }
}
