/*
 * Checks the auto-login expiry stored as AUTO_LOGIN_UNTIL_DATE in prefs across app restarts.
 * aDayLater moves time forward to trigger the daily login, and stopping or replacing the backend
 * gives a refused or unreachable server. The tests assert on the expiry, the stored session and
 * whether the app stays activated.
 */
package com.pridalor.nm.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pridalor.nm.view.ActivationFragment;
import com.pridalor.nm.view.MainViewFragment;

import org.junit.Test;

import backend.Backend;

public class AutoLoginTest extends SessionTestBase {
    private static final long DAY = 86400000L;

    private long until() {
        // Returns 0 when no expiry is stored.
        return prefs().getLong("AUTO_LOGIN_UNTIL_DATE", 0);
    }

    @Test
    public void theDailyLoginWithTheStoredSessionSetsTheNewExpiryFromTheReply() {
        activate();
        long until = until();
        assertTrue(until > System.currentTimeMillis() + 29 * DAY);
        backend.data().addProperty("RequireLoginDays", 10);

        restart();
        waitForScreen(MainViewFragment.class);
        settle(500);
        assertEquals("no second login on the same day", until, until());

        aDayLater();
        restart();
        waitFor("the daily login", () -> until() < System.currentTimeMillis() + 11 * DAY);
        assertTrue(until() > System.currentTimeMillis() + 9 * DAY);
        waitForScreen(MainViewFragment.class);
        waitForText("Dana Reyes");
    }

    @Test
    public void pastTheExpiryTheAppLogsOut() {
        activate();
        // An expiry one second in the past sends the app back to activation on restart.
        prefs().edit().putLong("AUTO_LOGIN_UNTIL_DATE", System.currentTimeMillis() - 1000).commit();
        restart();
        waitForScreen(ActivationFragment.class);
        assertFalse(prefs().getBoolean("ActivationComplete", false));
    }

    @Test
    public void aRefusedLoginWipesTheDataAndReturnsToActivation() {
        activate();
        backend.stop();
        // A newly started backend on the same port replaces the one the account activated against,
        // and the next day's login is refused.
        backend = Backend.start(8085);
        aDayLater();
        restart();
        waitForScreen(ActivationFragment.class);
        waitFor("the wiped session", () -> !prefs().contains("SessionId"));
        assertFalse(prefs().getBoolean("ActivationComplete", false));
    }

    @Test
    public void aDailyLoginThatCannotReachTheServerShowsAnErrorAndKeepsTheActivation() {
        activate();
        backend.stop();
        aDayLater();
        // A zero retry wait lets the failure show without delay. The backend is started again at
        // the end so the field holds a running one.
        prefs().edit().putInt("SharedPreferencesConnectRetryWaitSec", 0).commit();
        restart();
        waitForText("Something went wrong. Please try again.");
        assertTrue(prefs().getBoolean("ActivationComplete", false));
        assertTrue(prefs().getString("SessionId", "").length() > 0);
        backend = Backend.start(8085);
    }
}
