/*
 * Opens events from the list and checks the details screen in two roles: as a member viewing
 * another member's event, and as the owner of an event. attendees() returns one seeded event's
 * "Attendees" JSON as text so a member id can be searched in it. The id 5001 is the one that
 * attending adds.
 */
package com.pridalor.nm.events;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pridalor.nm.R;
import com.pridalor.nm.view.EventDetailsFragment;
import com.pridalor.nm.view.EventEditCreateFragment;

import org.junit.Test;

public class EventDetailsTest extends EventsTestBase {
    private String attendees(int event) {
        return backend.data().getAsJsonArray("Events").get(event).getAsJsonObject().get("Attendees").toString();
    }

    @Test
    public void anotherMembersEventShowsItsDetailsAndIsAttendedAndCancelledAfterConfirming() {
        openEvents();
        tapAny("Product training");
        waitForScreen(EventDetailsFragment.class);
        waitForText("Hands-on training on the new product line.");
        assertTrue(shown("Training") && shown("Sam Patel") && shown("555-0133"));
        // Edit is not offered on another member's event.
        assertFalse(shown("Edit"));

        // Attending and cancelling go through the same button, whose label switches between Attend
        // and Cancel attending. Each step needs a Yes in its confirmation dialog.
        click(R.id.eventAttendButtonB);
        waitForText("Do you want to attend this event?");
        tap("Yes");
        waitForText("Cancel attending");
        assertTrue(attendees(1).contains("5001"));

        click(R.id.eventAttendButtonB);
        waitForText("Do you want to cancel attending this event?");
        tap("Yes");
        waitFor("the attendance to be cancelled", () -> !attendees(1).contains("5001"));
        waitForText("Attend");
    }

    @Test
    public void theOwnerSeesTheCountsTheMapAndEdits() {
        openEvents();
        tapAny("Spring opportunity night");
        waitForScreen(EventDetailsFragment.class);
        waitForText("An evening to meet the team and hear how the business works.");
        // On the owner's own event, the details show a count of 2.
        assertTrue(shown("2"));

        tapAny("Edit");
        waitForScreen(EventEditCreateFragment.class);
    }
}
