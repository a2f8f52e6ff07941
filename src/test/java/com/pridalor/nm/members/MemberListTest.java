/*
 * UI tests of the prospects list. Each test opens the list with openProspects, then drives search,
 * the filter and sort sheet, row icons, edit mode or sharing. Row names are checked in screen
 * order through names(), and saved records through stored(). Each step builds on the list state
 * the previous step left. Ids 301 to 304 are the rows in first-name order.
 */
package com.pridalor.nm.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.pridalor.nm.R;
import com.pridalor.nm.view.MainViewFragment;
import com.pridalor.nm.view.MediaGridFragment;
import com.pridalor.nm.view.MemberDetailsFragment;
import com.pridalor.nm.view.MemberListFragment;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;

public class MemberListTest extends MembersTestBase {

    @Test
    public void searchFilterAndSortChangeTheShownProspects() {
        // The entry must be in the backend before openProspects loads the list; it puts member 304
        // first in the default order and under the Activity sort.
        JsonObject latest = new JsonObject();
        latest.addProperty("MemberHistoryId", 699);
        latest.addProperty("MemberId", 304);
        latest.addProperty("Date", "2024-05-01 12:00");
        latest.addProperty("Status", "Note");
        latest.addProperty("Text", "Phone call");
        latest.addProperty("IsEditable", 1);
        backend.data().getAsJsonArray("Histories").add(latest);
        openProspects();
        assertEquals(Arrays.asList("David Kim", "Ann Lee", "Chloe Martin", "Ben Ortiz"), names());

        EditText search = top().getView().findViewById(R.id.et_search_list);
        // Only member 302 is expected to match, yet no name contains " or " as typed, so the query
        // must be trimmed and matched without case; the check icon then brings all four rows back.
        search.setText(" or ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("Ben Ortiz"), names());
        top().getView().findViewById(R.id.img_icon_search_check).performClick();
        assertEquals(4, names().size());

        // Hot keeps only member 301; choices made in the sheet take effect only on Apply.
        tapRow("Filter and sort");
        tapRow("Hot");
        tap("Apply");
        assertEquals(Arrays.asList("Ann Lee"), names());

        // NO FILTER drops the earlier Hot choice, and First name orders the rows from 301 to 304.
        tapRow("Filter and sort");
        tapRow("NO FILTER");
        tapRow("First name");
        tap("Apply");
        assertEquals(Arrays.asList("Ann Lee", "Ben Ortiz", "Chloe Martin", "David Kim"), names());

        tapRow("Filter and sort");
        tapRow("Activity");
        tap("Apply");
        assertEquals(Arrays.asList("David Kim", "Ann Lee", "Ben Ortiz", "Chloe Martin"), names());

        // Clear discards both the pending Parked choice and the earlier sort, giving back the
        // order the list opened with.
        tapRow("Filter and sort");
        tapRow("Parked");
        tap("Clear");
        assertEquals(Arrays.asList("David Kim", "Ann Lee", "Chloe Martin", "Ben Ortiz"), names());
    }

    @Test
    public void aProspectAskedForByIdOpensInItsDetails() {
        // The request comes from the home screen after the list has loaded once, and it must still
        // show member 302.
        openProspects();
        activity.onBackPressed();
        waitForScreen(MainViewFragment.class);
        activity.showMemberDetail(302, false);
        waitForScreen(MemberDetailsFragment.class);
        waitForText("Ben Ortiz");
    }

    @Test
    public void aProspectAskedForByIdOpensOnceNotOnEveryReload() {
        // Each shareWithAndReload call fails if a reload reopens the details asked for earlier
        // instead of leaving the list on top.
        openProspects();
        activity.onBackPressed();
        waitForScreen(MainViewFragment.class);
        activity.showMemberDetail(302, false);
        waitForScreen(MemberDetailsFragment.class);
        activity.onBackPressed();
        shareWithAndReload("Ann Lee", "Annie");
        // Asked for again while the list is shown.
        activity.showMemberDetail(304, false);
        waitForScreen(MemberDetailsFragment.class);
        activity.onBackPressed();
        shareWithAndReload("Annie Lee", "Anna");
    }

    /**
     * name must be member 301's current row name, because the backend edit and the awaited Lee
     * name both target that record. The half-second settle lets any details screen started by the
     * reload appear before the final check.
     */
    private void shareWithAndReload(String name, String newFirstName) {
        waitForScreen(MemberListFragment.class);
        row(name).findViewById(R.id.memberListMoreIV).performClick();
        tapRow("Share content");
        waitForScreen(MediaGridFragment.class);
        // The record changes before the grid reports closing, so only a fresh load from the
        // backend can show the new name.
        stored(301).addProperty("FirstName", newFirstName);
        ((MediaGridFragment) top()).getListener().onClosedView();
        activity.onBackPressed();
        waitFor("the reloaded list", () -> top() instanceof MemberListFragment && names().contains(newFirstName + " Lee"));
        settle(500);
        assertTrue(top() instanceof MemberListFragment);
    }

    @Test
    public void stateAndFutureFollowUpFromTheListAreSaved() {
        openProspects();
        // The photo icon opens the status sheet, and choosing Customer is saved as ProspectState
        // 4.
        row("Ann Lee").findViewById(R.id.memberListPhotoIV).performClick();
        waitForText("Update status");
        tapRow("Customer");
        waitFor("the new state", () -> stored(301).get("ProspectState").getAsInt() == 4);

        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_MONTH, -1);
        row("Ben Ortiz").findViewById(R.id.memberListFollowUpTV).performClick();
        pickDateTime(past);
        waitForText("The date must be in the future.");
        tap("OK");
        assertFalse(stored(302).has("ReminderScheduleDateTime"));

        Calendar future = Calendar.getInstance();
        future.add(Calendar.YEAR, 1);
        future.set(Calendar.HOUR_OF_DAY, 9);
        future.set(Calendar.MINUTE, 30);
        settle(2000); // a second tap within two seconds is ignored
        row("Ben Ortiz").findViewById(R.id.memberListFollowUpTV).performClick();
        pickDateTime(future);
        waitFor("the follow-up", () -> stored(302).has("ReminderScheduleDateTime"));
        // The saved value is the picked local time in UTC; in a zone two hours ahead of UTC, 09:30
        // is saved as 07:30.
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US);
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        assertEquals(utc.format(future.getTime()), stored(302).get("ReminderScheduleDateTime").getAsString());
    }

    @Test
    public void deletingOneAndEditModeMarkingAndDeleting() {
        openProspects();
        // A long press asks to delete just this prospect, and Yes removes both record 302 and its
        // row.
        row("Ben Ortiz").performLongClick();
        waitForText("Are you sure you want to delete Ben Ortiz?");
        tap("Yes");
        waitFor("the deletion", () -> stored(302) == null);
        waitFor("the list without Ben", () -> Arrays.asList("Ann Lee", "Chloe Martin", "David Kim").equals(names()));

        // In edit mode a row tap selects the row instead of opening it; Mark hot saves
        // ProspectState 2 on 304 only, and Parked later saves 5 on every selected record.
        tapRow("Edit");
        row("David Kim").performClick();
        top().getView().findViewById(R.id.memberListEditModeMarkHotB).performClick();
        waitFor("David hot", () -> stored(304).get("ProspectState").getAsInt() == 2);

        tapRow("Edit");
        top().getView().findViewById(R.id.memberListEditModeMarkSelectAllB).performClick();
        top().getView().findViewById(R.id.memberListEditModeMarkParkedB).performClick();
        waitFor("all parked", () -> stored(301).get("ProspectState").getAsInt() == 5
                && stored(303).get("ProspectState").getAsInt() == 5 && stored(304).get("ProspectState").getAsInt() == 5);

        tapRow("Edit");
        // When rows are picked by hand, the question gives their count; after Select all it gives
        // none.
        row("Ann Lee").performClick();
        row("Chloe Martin").performClick();
        top().getView().findViewById(R.id.memberListEditModeDeleteB).performClick();
        waitForText("Do you want to delete 2 prospects?");
        tap("Yes");
        waitFor("two deleted", () -> stored(301) == null && stored(303) == null);

        settle(2000); // a second tap on Select all within two seconds is ignored
        tapRow("Edit");
        top().getView().findViewById(R.id.memberListEditModeMarkSelectAllB).performClick();
        top().getView().findViewById(R.id.memberListEditModeDeleteB).performClick();
        waitForText("Delete the selected prospects?");
        tap("Yes");
        waitFor("all deleted", () -> stored(304) == null);
        waitFor("the emptied list", () -> names().isEmpty());
        assertNull(stored(301));
    }

    @Test
    public void sharingContentOpensTheMediaForTheProspectAndReloadsTheListAfter() {
        openProspects();
        row("Ben Ortiz").findViewById(R.id.memberListMoreIV).performClick();
        tapRow("Share content");
        waitForScreen(MediaGridFragment.class);
        // What the send leaves on the server, then the grid's report that it is done.
        stored(302).addProperty("FirstName", "Benito");
        ((MediaGridFragment) top()).getListener().onClosedView();
        // Back from the grid, the list reloads and shows record 302's new first name.
        activity.onBackPressed();
        waitForScreen(MemberListFragment.class);
        waitFor("the reloaded list", () -> names().contains("Benito Ortiz"));
    }
}
