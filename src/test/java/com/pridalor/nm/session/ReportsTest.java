/*
 * Tests the backend logs: type 70 reports install or upgrade once per version, and type 95 is the
 * hourly log on resume. It also checks the heartbeat sent on the next day's launch.
 */
package com.pridalor.nm.session;

import static org.junit.Assert.assertEquals;

import com.pridalor.nm.view.MainViewFragment;

import org.junit.Test;

public class ReportsTest extends SessionTestBase {

    @Test
    public void installAndUpgradeAreReportedOnce() {
        startApp();
        waitFor("the install report", () -> logs(70, "UpgradeType", "UPGRADE_TYPE_INSTALL") == 1);
        restart();
        settle(500);
        // A null field counts every type 70 entry, so the restart must add no second report.
        assertEquals(1, logs(70, null, null));
        // An older stored version makes the next start count as an upgrade.
        prefs().edit().putString("SharedPreferenceVersion", "0.1").commit();
        restart();
        waitFor("the upgrade report", () -> logs(70, "UpgradeType", "UPGRADE_TYPE_UPGRADE") == 1);
    }

    @Test
    public void theHourlyLogOnResumeAndTheHeartbeatWhenATipIsDue() {
        backend.data().addProperty("RequireLoginDays", 0);
        activate();
        controller.pause().resume();
        waitFor("the hourly log", () -> logs(95, "Text", "Hourly call") == 1 && prefs().contains("HOURLY_SERVER_LOG"));
        // A second resume within the hour adds no second type 95 entry.
        controller.pause().resume();
        settle(500);
        assertEquals("one an hour", 1, logs(95, null, null));
        assertEquals(false, backend.data().getAsJsonObject("Account").has("LastHeartBeat"));

        // The last login is moved back a day and the app restarts, after which the heartbeat must
        // reach the account.
        aDayLater();
        restart();
        waitForScreen(MainViewFragment.class);
        waitFor("the heartbeat", () -> backend.data().getAsJsonObject("Account").has("LastHeartBeat"));
    }
}
