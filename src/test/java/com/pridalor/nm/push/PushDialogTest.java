/*
 * Checks the dialog a push raises while the app runs: its title and body, the unread line built
 * from the badge, its buttons, and what View makes the backend record.
 */
package com.pridalor.nm.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.view.WebPageFragment;

import org.junit.Test;

public class PushDialogTest extends PushTestBase {

    @Test
    public void aPushInTheRunningAppShowsTheDialogAndViewOpensTheAlert() {
        openHome();
        push("AlertId", "511", "badge", "4", "title", "New shake flavour", "body", "Tap to read more.",
                "actions", actions("ShowMember", "1"), "actionInfo", "{\"memberId\":\"301\"}");
        // Badge 4 gives three other alerts, the badge minus the shown one, while
        // Globals.sUnreadAlerts keeps the badge as the string 4.
        waitForText("New shake flavour\nTap to read more.\n\nYou have 3 other unread alerts");
        assertEquals("4", Globals.sUnreadAlerts);
        assertTrue(visibleTexts().containsAll(java.util.Arrays.asList("ShowMember", "View", "Close")));
        tap("View");
        waitForScreen(WebPageFragment.class);
        // View opens a web page and marks alert 511 READ with a ReceiptDate.
        waitFor("the alert read", () -> "READ".equals(stored("Alerts", "AlertId", 511).get("Status").getAsString()));
        waitFor("the receipt", () -> stored("Alerts", "AlertId", 511).has("ReceiptDate"));
    }

    @Test
    public void anAlertTheServerCannotFindIsLogged() {
        openHome();
        // Alert 999 has no backend record, so View leaves a Logs entry naming it.
        push("AlertId", "999", "badge", "1", "title", "Gone", "body", "Gone");
        waitForText("Gone");
        tap("View");
        waitFor("the server log", () -> backend.data().has("Logs")
                && backend.data().getAsJsonArray("Logs").toString().contains("FCM: cannot find AlertId 999"));
    }

    @Test
    public void theUnreadLineCountsOnlyTheOtherAlertsInTheRightNumber() {
        openHome();
        push("AlertId", "512", "badge", "1", "title", "Restock", "body", "Back in stock.",
                "actions", actions("ShowMember", "1"), "actionInfo", "{\"memberId\":\"301\"}");
        waitForText("Restock\nBack in stock.");
        assertTrue(visibleTexts().contains("Restock\nBack in stock."));
        push("AlertId", "513", "badge", "2", "title", "Sale", "body", "Ends today.",
                "actions", actions("ShowMember", "1"), "actionInfo", "{\"memberId\":\"301\"}");
        waitForText("Sale\nEnds today.");
        assertTrue(visibleTexts().contains("Sale\nEnds today.\n\nYou have 1 other unread alert"));
    }
}
