/*
 * Drives the three-way-call helper list through the UI and checks both the screen and the JSON the
 * backend holds. Each test starts at the helper list with openHelpers and then covers search, the
 * Active/Pending filter menu, a polled call request and its cancellation, deletion by long press,
 * and adding a helper by distributor id. The filter test depends on menu state carried across
 * openings, because a picked row only takes effect when Apply is pressed. Backend checks expect
 * two seeded helpers, and polls() reads only the first call request.
 */
package com.pridalor.nm.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pridalor.nm.R;
import com.pridalor.nm.view.ThreeWayCallAddHelperFragment;
import com.pridalor.nm.view.ThreeWayCallListFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class ThreeWayCallsTest extends CallsTestBase {

    /**
     * Opens the filter menu through ll_right_action, then runs the pending main-looper tasks so
     * the menu rows exist before a test clicks them.
     */
    private void openFilter() {
        activity.findViewById(R.id.ll_right_action).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsTheHelpersAndSearchesByName() {
        openHelpers();
        assertTrue(visibleTexts().contains("Tom Becker"));
        EditText search = activity.findViewById(R.id.et_search_list);
        // "gom" must match "Maria Gomez" despite the capital G, while "Tom Becker" must drop out,
        // so the search matches part of a name without regard to case.
        search.setText("gom");
        // The query is submitted by firing the IME search action, and the looper is idled
        // afterwards so the filtered list is redrawn before the assertions.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
        assertTrue(visibleTexts().contains("Maria Gomez"));
        assertFalse(visibleTexts().contains("Tom Becker"));
    }

    @Test
    public void theFilterKeepsActiveOrPendingHelpersOnlyOnceApplied() {
        openHelpers();
        // Row labels are looked up inside this menu view only, so the same text elsewhere on
        // screen cannot be clicked by mistake.
        View menu = activity.findViewById(R.id.ns_action_scroll);
        openFilter();
        click(find(menu, "Pending"), "Pending");
        assertTrue("a picked row waits for Apply", visibleTexts().contains("Maria Gomez"));
        click("Apply");
        // Once applied, Pending hides Maria Gomez and keeps Tom Becker, and Active below does the
        // reverse; together these two results tell the filters apart.
        assertFalse(visibleTexts().contains("Maria Gomez"));
        assertTrue(visibleTexts().contains("Tom Becker"));

        openFilter();
        click(find(menu, "Active"), "Active");
        click("Apply");
        assertTrue(visibleTexts().contains("Maria Gomez"));
        assertFalse(visibleTexts().contains("Tom Becker"));

        // a row picked and then left by closing the menu is not applied on the next Apply
        openFilter();
        click(find(menu, "Pending"), "Pending");
        activity.findViewById(R.id.dark_hover).performClick();
        ShadowLooper.idleMainLooper();
        // The menu reopens with Active still in effect, so Apply gives the same result as the
        // previous Active pass.
        openFilter();
        click("Apply");
        assertTrue(visibleTexts().contains("Maria Gomez"));
        assertFalse(visibleTexts().contains("Tom Becker"));

        openFilter();
        // Clear removes the filter, so both helpers are listed again.
        click("Clear");
        assertTrue(visibleTexts().contains("Maria Gomez") && visibleTexts().contains("Tom Becker"));
    }

    @Test
    public void aCallRequestIsPolledUntilTheHelperAnswers() {
        openHelpers();
        click("Helper request call");
        // Two states are awaited in order: the calling state with a cancel button first, then the
        // answered state with a Clear action once a status poll reports the answer.
        waitTimed("the attempt", () -> visibleTexts().contains("Calling Maria Gomez"));
        assertTrue(visibleTexts().contains("Helper cancel call"));
        waitTimed("the answer", () -> visibleTexts().contains("Call requested with Maria Gomez"));
        assertTrue(visibleTexts().contains("Maria Gomez is calling you now to join the call."));
        assertTrue(visibleTexts().contains("Clear"));
    }

    @Test
    public void cancellingACallStopsThePolling() {
        // These backend settings are written before the helper list opens, so the call request
        // made below already runs with them.
        backend.data().addProperty("CallStatusDelaySeconds", 1);
        backend.data().addProperty("CallConnectSeconds", 60);
        openHelpers();
        click("Helper request call");
        // At least two polls must have happened before cancelling, which shows that polling
        // repeats.
        waitTimed("two polls", () -> polls() >= 2);
        int atCancel = polls();
        click("Helper cancel call");
        assertTrue(visibleTexts().contains("Helper request call"));
        // A poll may already be queued when cancel is tapped, so the count may rise by one at
        // most. For example, 2 at cancel can become 3 but not 4, and the count must then stay
        // fixed over the next 3000 ms.
        pass(2500);
        int polls = polls();
        assertTrue("at most the poll already scheduled follows", polls <= atCancel + 1);
        pass(3000);
        assertEquals(polls, polls());
    }

    /**
     * Returns the "Polls" count stored on the first entry of the backend's "CallRequests". It
     * gives 0 when there is no request yet or the entry has no "Polls" field, so a wait can begin
     * before the first request exists.
     */
    private int polls() {
        JsonArray calls = backend.data().getAsJsonArray("CallRequests");
        JsonObject call = calls.size() == 0 ? null : calls.get(0).getAsJsonObject();
        return call == null || !call.has("Polls") ? 0 : call.get("Polls").getAsInt();
    }

    @Test
    public void aLongPressDeletesTheHelperAfterConfirming() {
        openHelpers();
        View row = find(root(), "Maria Gomez");
        // The text view is not itself long-clickable, so the loop climbs to the nearest ancestor
        // that carries the long-click handling.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        waitForText("Are you sure you want to delete Maria Gomez?");
        click("Yes");
        // Deleting one of the two seeded helpers leaves one in the backend array.
        waitFor("the delete", () -> backend.data().getAsJsonArray("Helpers").size() == 1);
        assertFalse(visibleTexts().contains("Maria Gomez"));
        assertTrue(visibleTexts().contains("Tom Becker"));
    }

    @Test
    public void aLongPressOnARowLeavingTheListDoesNothing() {
        openHelpers();
        // The row is captured while Tom Becker is still listed; the search that follows removes
        // him, so the long press lands on a row that has left the list and must not open the
        // delete dialog.
        View row = find(root(), "Tom Becker");
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        EditText search = activity.findViewById(R.id.et_search_list);
        search.setText("gom");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        row.performLongClick();
        ShadowLooper.idleMainLooper();
        assertFalse(visibleTexts().contains("Are you sure you want to delete Tom Becker?"));
        assertTrue(visibleTexts().contains("Maria Gomez"));
    }

    @Test
    public void addingAHelperConfirmsTheNameThenListsTheHelper() {
        openHelpers();
        click("Add helper");
        waitForScreen(ThreeWayCallAddHelperFragment.class);
        ((EditText) activity.findViewById(R.id.distributorIdTEId)).setText("D1003");
        activity.findViewById(R.id.sendThreeWayButtonAdd).performClick();
        waitForText("Add the helper Priya Shah?");
        click("Yes");
        waitForScreen(ThreeWayCallListFragment.class);
        waitForText("We asked Priya Shah to be your helper.");
        waitForText("Priya Shah");
        // The new helper is appended after the two seeded helpers, at index 2.
        JsonObject added = backend.data().getAsJsonArray("Helpers").get(2).getAsJsonObject();
        assertEquals("D1003", added.get("DistributorId").getAsString());
    }

    @Test
    public void anUnknownIdShowsTheBackendsMessage() {
        openHelpers();
        click("Add helper");
        waitForScreen(ThreeWayCallAddHelperFragment.class);
        ((EditText) activity.findViewById(R.id.distributorIdTEId)).setText("D9999");
        activity.findViewById(R.id.sendThreeWayButtonAdd).performClick();
        waitForText("No distributor has the id D9999.");
        assertTrue(top() instanceof ThreeWayCallAddHelperFragment);
        assertEquals(2, backend.data().getAsJsonArray("Helpers").size());
    }
}
