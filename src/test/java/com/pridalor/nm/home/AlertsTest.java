/*
 * Checks the first trip to Alerts. A help page carried as HTML in the webPageViewHtmlStr argument
 * comes first. After backing out to the list, opening an alert shows it full screen, the backend
 * records a receipt and READ status, and the global unread count drops to 2.
 */
package com.pridalor.nm.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.view.AlertListFragment;
import com.pridalor.nm.view.WebPageFragment;

import org.junit.Test;

public class AlertsTest extends HomeTestBase {
    /**
     * Returns the backend's live record for an id, and fails the test when the id is absent so
     * later has and get calls never see null.
     */
    private JsonObject alert(int id) {
        for (JsonElement a : backend.data().getAsJsonArray("Alerts")) {
            if (a.getAsJsonObject().get("AlertId").getAsInt() == id) {
                return a.getAsJsonObject();
            }
        }
        throw new AssertionError("no alert " + id);
    }

    @Test
    public void theFirstVisitShowsHelpThenAnAlertOpensFullScreenAndIsMarkedRead() {
        home();
        tapIn(top().getView(), "Alerts");
        waitForScreen(WebPageFragment.class);
        assertTrue("first-time help", top().getArguments().getString("webPageViewHtmlStr").contains("Tap an alert to read it"));
        activity.onBackPressed();
        waitForScreen(AlertListFragment.class);
        waitForText("New shake flavour");
        tapIn(top().getView(), "New shake flavour");
        waitForScreen(WebPageFragment.class);
        // Status is asserted only after ReceiptDate appears, because the read is recorded through
        // a request that completes later.
        waitFor("the receipt", () -> alert(511).has("ReceiptDate"));
        assertEquals("READ", alert(511).get("Status").getAsString());
        waitFor("the unread count", () -> "2".equals(Globals.sUnreadAlerts));
    }
}
