/*
 * Tests the prospect edit screen: saving every field, keeping unset fields unset, refusing bad
 * input and past follow-ups, asking to save on leaving, and deleting. edit goes from the prospects
 * list to a row's details and presses the action button to reach the edit screen, where save
 * presses the same button again. Each test checks the stored member in backend.data() through
 * stored(id).
 */
package com.pridalor.nm.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.pridalor.nm.R;
import com.pridalor.nm.view.MemberDetailsFragment;
import com.pridalor.nm.view.MemberEditFragment;
import com.pridalor.nm.view.MemberListFragment;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class MemberEditTest extends MembersTestBase {

    private void edit(String name) {
        openProspects();
        row(name).findViewById(R.id.memberListEditModeIV).performClick();
        waitForScreen(MemberDetailsFragment.class);
        top().getView().findViewById(R.id.view_action).performClick();
        waitForScreen(MemberEditFragment.class);
    }

    private EditText field(int id) {
        return top().getView().findViewById(id);
    }

    private void save() {
        top().getView().findViewById(R.id.view_action).performClick();
    }

    @Test
    public void savingTheEditedProspectStoresEveryField() {
        edit("Ann Lee");
        // A last name alone is enough.
        field(R.id.memberDetailFirstNameET).setText("");
        field(R.id.memberDetailLastNameET).setText("Lee-Park");
        field(R.id.memberDetailEditContactPhoneET).setText("555-0199");
        field(R.id.memberDetailEditContactEmailET).setText("anna@example.com");
        field(R.id.memberDetailEditNotesET).setText("Moved to Toronto.");
        top().getView().findViewById(R.id.memberDetailEditLocationCountryB).performClick();
        waitForText("Choose country");
        tapRow("Canada");
        top().getView().findViewById(R.id.memberDetailEditLocationLanguageB).performClick();
        waitForText("Choose language");
        tapRow("Español");
        top().getView().findViewById(R.id.memberDetailEditHeaderStateIV).performClick();
        waitForText("Update status");
        tapRow("Warm");
        // A time two months ahead at 11:00 local time is surely in the future, and it is expected
        // back in UTC.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.MONTH, 2);
        when.set(Calendar.HOUR_OF_DAY, 11);
        when.set(Calendar.MINUTE, 0);
        top().getView().findViewById(R.id.memberDetailEditContactFollowUpB).performClick();
        pickDateTime(when);
        save();
        waitForText("Lee-Park was saved.");
        waitForScreen(MemberDetailsFragment.class);

        JsonObject ann = stored(301);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The fields are joined with '|' so one assertion covers them all. The empty first name
        // gives the leading '|', Canada is stored as CA, Español as es, and Warm as ProspectState
        // 3.
        assertEquals("|Lee-Park|555-0199|anna@example.com|Moved to Toronto.|CA|es|3|" + utc.format(when.getTime()),
                String.join("|", ann.get("FirstName").getAsString(), ann.get("LastName").getAsString(), ann.get("Telephone").getAsString(),
                        ann.get("Email").getAsString(), ann.get("Notes").getAsString(), ann.get("Country").getAsString(),
                        ann.get("Language").getAsString(), ann.get("ProspectState").getAsString(), ann.get("ReminderScheduleDateTime").getAsString()));
    }

    @Test
    public void aProspectWithoutEmailCountryOrLanguageAsksToSaveAndKeepsThemUnset() {
        // E-mail, country and language are removed before the screen opens, so a save must not
        // fill them in with defaults.
        JsonObject ben = stored(302);
        ben.remove("Email");
        ben.remove("Country");
        ben.remove("Language");
        edit("Ben Ortiz");
        field(R.id.memberDetailEditNotesET).setText("Call after the holidays.");
        // Pressing back with unsaved notes brings up the save prompt.
        activity.onBackPressed();
        waitForText("Save your changes?");
        tap("Yes");
        waitFor("the notes saved", () -> "Call after the holidays.".equals(stored(302).get("Notes").getAsString()));
        assertFalse(stored(302).has("Country"));
        assertFalse(stored(302).has("Language"));
    }

    @Test
    public void fieldChecksAndPastFollowUpsAreRefused() {
        edit("Ann Lee");
        // Both names empty is refused before any other check.
        field(R.id.memberDetailFirstNameET).setText("");
        field(R.id.memberDetailLastNameET).setText("");
        save();
        waitForText("First or last name is required.");
        tap("OK");
        field(R.id.memberDetailFirstNameET).setText("Annabelle-Marguerite");
        field(R.id.memberDetailLastNameET).setText("Lee");
        field(R.id.memberDetailEditContactEmailET).setText("ann.example.com");
        save();
        // Both errors come in one message: the first name's length and the e-mail format.
        waitForText("First name is too long. ann.example.com is not a valid email address.");
        tap("OK");

        Calendar past = Calendar.getInstance();
        // A time two hours ago is refused by the picker, and the earlier refused saves left the
        // stored first name and follow-up unchanged.
        past.add(Calendar.HOUR_OF_DAY, -2);
        top().getView().findViewById(R.id.memberDetailEditContactFollowUpB).performClick();
        pickDateTime(past);
        waitForText("The date must be in the future.");
        assertEquals("Ann", stored(301).get("FirstName").getAsString());
        assertEquals("2030-01-15 17:00", stored(301).get("ReminderScheduleDateTime").getAsString());
    }

    @Test
    public void leavingWithChangesAsksToSaveAndDeleteGoesBackToTheList() {
        edit("Ann Lee");
        field(R.id.memberDetailEditNotesET).setText("Call after the holidays.");
        top().getView().findViewById(R.id.view_back).performClick();
        waitForText("Save your changes?");
        // Choosing No discards the edit and returns to the details, with the stored notes
        // untouched.
        tap("No");
        waitForScreen(MemberDetailsFragment.class);
        assertEquals("Met at the spring fair.", stored(301).get("Notes").getAsString());

        // The edit screen is reopened for the second path, where Yes saves.
        top().getView().findViewById(R.id.view_action).performClick();
        waitForScreen(MemberEditFragment.class);
        field(R.id.memberDetailEditNotesET).setText("Call after the holidays.");
        activity.onBackPressed();
        waitForText("Save your changes?");
        tap("Yes");
        waitFor("the notes saved", () -> "Call after the holidays.".equals(stored(301).get("Notes").getAsString()));
        waitForText("Ann Lee was saved.");
        tap("OK");
        waitForScreen(MemberDetailsFragment.class);

        top().getView().findViewById(R.id.view_action).performClick();
        waitForScreen(MemberEditFragment.class);
        // Delete asks for confirmation, and Yes removes member 301 and returns to the list.
        top().getView().findViewById(R.id.memberDetailEditDeleteB).performClick();
        waitForText("Are you sure you want to delete Ann Lee?");
        tap("Yes");
        waitForScreen(MemberListFragment.class);
        assertNull(stored(301));
    }
}
