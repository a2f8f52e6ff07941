/*
 * Exercises the event form for a new event and for editing an existing one. The tests cover
 * required-field checks, the category pick, refusal of a past date, and the save prompt shown when
 * leaving with changes. newEvent() waits for the title field as well as the screen, because the
 * form's views can appear after the fragment is already on top. Results are checked against the
 * backend's "Events" array.
 */
package com.pridalor.nm.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.pridalor.nm.R;
import com.pridalor.nm.view.EventDetailsFragment;
import com.pridalor.nm.view.EventEditCreateFragment;
import com.pridalor.nm.view.EventListFragment;
import com.pridalor.nm.view.SendFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class EventEditCreateTest extends EventsTestBase {
    private void newEvent() {
        openEvents();
        tapAny("New event");
        waitForScreen(EventEditCreateFragment.class);
        waitFor("the form", () -> view(R.id.titleTEId) != null);
    }

    @Test
    public void aNewEventIsCreatedAndTheOwnerIsAskedToInvite() {
        newEvent();
        ((EditText) view(R.id.titleTEId)).setText("Summer barbecue");
        ((EditText) view(R.id.zipCodeTEId)).setText("60601");
        // Saving with only a title and zip code is refused with a "required" message, which must
        // be dismissed with OK before the category is picked.
        click(R.id.view_action);
        waitForText("required");
        tap("OK");

        click(R.id.categoryETId);
        tapAny("Training");
        // Advancing the main looper by 300 ms runs the tasks scheduled by the category pick before
        // save is tapped.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        click(R.id.view_action);
        waitForScreen(EventListFragment.class);
        // The save returns to the list and asks whether to send invitations; answering Yes leads
        // into the send wizard.
        waitForText("The event was saved. Do you want to send invitations now?");
        assertTrue(backend.data().getAsJsonArray("Events").toString().contains("Summer barbecue"));
        tap("Yes");
        waitForScreen(SendFragment.class);
    }

    @Test
    public void aDateInThePastIsRefused() {
        newEvent();
        // The field text is kept so the test can show that the refused date leaves the field
        // unchanged.
        String before = ((EditText) view(R.id.dateTEId)).getText().toString();
        click(R.id.dateTEId);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Yesterday's date is set directly on the picker. Confirming it opens a time picker, and
        // the date is only judged after that second dialog is confirmed too.
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        waitForText("The event date must be in the future.");
        assertEquals(before, ((EditText) view(R.id.dateTEId)).getText().toString());
    }

    @Test
    public void theOwnerEditsAndLeavingWithChangesAsksToSave() {
        openEvents();
        tapAny("Spring opportunity night");
        waitForScreen(EventDetailsFragment.class);
        tapAny("Edit");
        waitForScreen(EventEditCreateFragment.class);
        waitFor("the form", () -> view(R.id.titleTEId) != null);
        ((EditText) view(R.id.titleTEId)).setText("Spring kickoff night");
        activity.onBackPressed();
        waitForText("Save your changes?");
        tap("Yes");
        waitForScreen(EventDetailsFragment.class);
        waitForText("Spring kickoff night");
        assertTrue(backend.data().getAsJsonArray("Events").toString().contains("Spring kickoff night"));
    }

    @Test
    public void leavingTheEditOfAnEventWithoutAStateAsksToSave() {
        // The first seeded event loses its "State" before the screens open, so the form loads an
        // event with no state.
        backend.data().getAsJsonArray("Events").get(0).getAsJsonObject().remove("State");
        openEvents();
        tapAny("Spring opportunity night");
        waitForScreen(EventDetailsFragment.class);
        tapAny("Edit");
        waitForScreen(EventEditCreateFragment.class);
        // Back is pressed only after the state field has text. That filled field differs from the
        // stored event, which has none, and the save prompt is expected.
        waitFor("the states", () -> view(R.id.stateETId) != null && ((EditText) view(R.id.stateETId)).length() > 0);
        activity.onBackPressed();
        waitForText("Save your changes?");
        // No leaves without saving and returns to the details screen.
        tap("No");
        waitForScreen(EventDetailsFragment.class);
    }
}
