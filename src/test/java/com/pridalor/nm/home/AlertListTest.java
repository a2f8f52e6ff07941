/*
 * Drives the alert list screen against the test backend. Each test reaches the list, then acts on
 * rows through clicks, the long-press menu, edit mode, the search box and the filter panel. It
 * checks both what the list shows and the alert records the backend now holds. status reads an
 * alert's Status straight from the backend data, so assertions see server-side effects rather than
 * screen state. Tests that lower AlertPageSize get short pages that end in a "View more" row.
 */
package com.pridalor.nm.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.view.AlertListFragment;
import com.pridalor.nm.view.WebPageFragment;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/** A tall screen, so that every row of a page is laid out. */
@Config(qualifiers = "w400dp-h2400dp")
public class AlertListTest extends HomeTestBase {
    /**
     * Re-read on each call because top() changes after navigation, so a cached view would go
     * stale.
     */
    private View list() {
        return top().getView();
    }

    /**
     * The first Alerts visit opens a help page over the list, so back is pressed once to reach
     * AlertListFragment. Waiting for a known title makes sure the first page has loaded before the
     * test acts.
     */
    private void openList() {
        home();
        tapIn(top().getView(), "Alerts");
        waitForScreen(WebPageFragment.class);
        activity.onBackPressed();
        waitForScreen(AlertListFragment.class);
        waitForText("New shake flavour");
    }

    /**
     * Scans the backend's Alerts array linearly. An unknown id fails the test at once instead of
     * returning null, so waitFor conditions never dereference null.
     */
    private String status(int id) {
        for (JsonElement a : backend.data().getAsJsonArray("Alerts")) {
            if (a.getAsJsonObject().get("AlertId").getAsInt() == id) {
                return a.getAsJsonObject().get("Status").getAsString();
            }
        }
        throw new AssertionError("no alert " + id);
    }

    /**
     * Climbs from the text view up to the RecyclerView's direct child, which is the view that
     * carries the row's click and long-click handling. If find returns null, the first getParent
     * call throws.
     */
    private View row(String title) {
        View v = find(list(), title);
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Long-presses the row and picks the option of its menu. */
    private void rowMenu(String title, int option) {
        row(title).performLongClick();
        // The long press is expected to show an AlertDialog list. In these tests option 0 toggles
        // read state and option 1 moves the alert to the trash.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // performItemClick needs the item view, so the adapter builds one for that position.
        // Idling the main looper then runs the resulting work before the caller checks anything.
        items.performItemClick(items.getAdapter().getView(option, null, items), option, option);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits until the named option is laid out in rv_filter before tapping it, because the panel
     * fills in after the right action is clicked.
     */
    private void filter(String which) {
        list().findViewById(R.id.ll_right_action).performClick();
        waitFor("the filters", () -> find(activity.findViewById(R.id.rv_filter), which) != null);
        tapIn(activity.findViewById(R.id.rv_filter), which);
        tap("Apply");
    }

    /**
     * Matches a whole shown text exactly, not a substring.
     */
    private boolean shows(String text) {
        return visibleTexts().contains(text);
    }

    @Test
    public void olderAlertsLoadAndTheServerSearchesAndFilters() {
        // Set before the list opens, so the very first load is paged: two alerts followed by "View
        // more" as the last child.
        backend.data().addProperty("AlertPageSize", 2);
        openList();
        RecyclerView rows = list().findViewById(R.id.rv_alerts);
        // The last child is the "View more" row; clicking it loads the next page.
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        waitForText("Training schedule");
        // After the second page, exactly one "View more" row remains, and it lacks the status icon
        // that ordinary rows show.
        assertEquals(1, Collections.frequency(visibleTexts(), "View more"));
        assertFalse(row("View more").findViewById(R.id.alertListIconStatusIV).isShown());
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        waitForText("Top sellers of March");
        // After the third page no more row is left, so every seeded alert is now loaded.
        assertFalse(shows("View more"));
        EditText search = list().findViewById(R.id.et_search_list);
        search.setText("shake");
        // The keyboard's search action sends the query. The wait also checks that a non-matching
        // title disappears, which separates a real search result from the unchanged list.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the search", () -> !shows("Welcome to the team app") && shows("New shake flavour"));
        // Here img_icon_search_check ends the search, and the full list returns.
        list().findViewById(R.id.img_icon_search_check).performClick();
        waitForText("Welcome to the team app");
        filter("Read");
        waitFor("read alerts", () -> shows("Spring opportunity night") && !shows("New shake flavour"));
        filter("Deleted");
        waitFor("the trash", () -> shows("Your helper accepted") && !shows("Spring opportunity night"));
        rowMenu("Your helper accepted", 1);
        // Option 1 on an alert already in the trash yields a message instead of a second delete.
        waitForText("This alert is already in the trash.");
    }

    @Test
    public void theMoreRowOfAFilteredListHasNoRowMenuAndLoadsOnlyMatchingAlerts() {
        openList();
        // Set after the list has opened, so only the filtered reload that follows is paged.
        backend.data().addProperty("AlertPageSize", 2);
        filter("Unread");
        waitFor("a page of unread alerts", () -> shows("View more") && !shows("Spring opportunity night"));
        // Saves the latest dialog so the test can show that the long press on the more row opens
        // none.
        Dialog shown = ShadowDialog.getLatestDialog();
        row("View more").performLongClick();
        ShadowLooper.idleMainLooper();
        assertSame(shown, ShadowDialog.getLatestDialog());
        // The next page must still honour the Unread filter, so the read alert stays absent.
        row("View more").performClick();
        waitForText("Training schedule");
        assertFalse(shows("Spring opportunity night"));
    }

    @Test
    public void rowMenuAndEditModeChangeTheAlertsOnTheServer() {
        openList();
        // Option 0 toggles: the first call marks 511 read, and the second marks it unread again.
        rowMenu("New shake flavour", 0);
        waitFor("read", () -> "READ".equals(status(511)));
        rowMenu("New shake flavour", 0);
        waitFor("unread", () -> "UNREAD".equals(status(511)));
        rowMenu("Spring opportunity night", 1);
        waitFor("deleted", () -> "DELETED".equals(status(510)));
        waitFor("the row gone", () -> !shows("Spring opportunity night"));
        // view_action enters edit mode, where a row click selects the row instead of opening it.
        list().findViewById(R.id.view_action).performClick();
        row("Welcome to the team app").performClick();
        tap("Mark as read");
        // Only 512 was selected, so 511 keeps UNREAD, as asserted next. The unread count reads 2
        // once the list has reloaded.
        waitFor("bulk read and the list reloaded", () -> "READ".equals(status(512)) && "2".equals(Globals.sUnreadAlerts));
        assertEquals("UNREAD", status(511));
        list().findViewById(R.id.view_action).performClick();
        tap("Select all");
        // Move to trash asks for confirmation first; after Yes, every selected alert ends DELETED.
        tap("Move to trash");
        waitForText("Move the selected alerts to the trash?");
        tap("Yes");
        waitFor("all deleted", () -> "DELETED".equals(status(511)) && "DELETED".equals(status(512)) && "DELETED".equals(status(509)));
    }

    @Test
    public void theListFollowsAnOpenedAlertThatIsReadThenDeleted() {
        openList();
        // Opening an alert is expected to mark it read on the server.
        tapIn(list(), "New shake flavour");
        waitForScreen(WebPageFragment.class);
        waitFor("read", () -> "READ".equals(status(511)));
        WebView page = top().getView().findViewById(R.id.webView);
        // The page's client handles the delete link itself and returns true. It deletes 511 and
        // goes back to the list, where that row is no longer shown.
        assertTrue(Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "pridalor:Alert:Delete:511"));
        waitForScreen(AlertListFragment.class);
        waitFor("deleted", () -> "DELETED".equals(status(511)));
        assertFalse(shows("New shake flavour"));
    }
}
