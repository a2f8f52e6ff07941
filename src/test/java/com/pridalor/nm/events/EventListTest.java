/*
 * Checks the event list: search, the month view, filtering by category and by distance from a
 * postal code, deletion by long press, and opening an event by id. The default locale is saved
 * when the test object is created and restored after each test, because the kilometre test
 * switches it to Spanish. Backend events are edited before openEvents where a test needs a
 * particular date or state.
 */
package com.pridalor.nm.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.view.EventDetailsFragment;
import com.pridalor.nm.view.MainViewFragment;

import org.junit.After;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class EventListTest extends EventsTestBase {
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void searchNarrowsTheListAndTheMonthViewShowsTheTappedDaysEvents() {
        // Local noon today is formatted in UTC for the backend. When the app converts it back to
        // local time, the event falls on today's day number in the month view.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject today = backend.data().getAsJsonArray("Events").get(1).getAsJsonObject();
        today.addProperty("Date", utc.format(noon.getTime()));
        openEvents();
        waitForText("Product training");

        EditText search = activity.findViewById(R.id.et_search_list);
        // "hands-on" occurs in Product training's description, not in its title, so the search
        // also covers descriptions.
        search.setText("hands-on");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(200);
        assertTrue(shown("Product training"));
        assertFalse(shown("Spring opportunity night"));

        tapAny("Month");
        // The chosen list mode is kept in Globals.eventListViewType.
        assertEquals(Types.ViewType.VIEW_MONTH, Globals.eventListViewType);
        // Tapping today's day number lists only that day's events.
        tapAny(String.valueOf(noon.get(Calendar.DAY_OF_MONTH)));
        waitForText("Product training");
        assertFalse(shown("Spring opportunity night"));
    }

    @Test
    public void filtersByCategoryAndByDistanceFromAPostalCode() {
        openEvents();
        tapAny("Filter");
        tapAny("Training");
        tap("Apply");
        waitFor("only the training", () -> shown("Product training") && !shown("Spring opportunity night"));

        tapAny("Filter");
        tap("Clear");
        waitForText("Spring opportunity night");

        // a category picked but not applied is dropped when the menu closes
        tapAny("Filter");
        tapAny("Training");
        activity.onBackPressed();
        tapAny("Filter");
        tap("Apply");
        settle(500);
        assertTrue(shown("Spring opportunity night"));

        tapAny("Filter");
        ((EditText) activity.findViewById(R.id.et_zip_code)).setText("10001");
        ((EditText) activity.findViewById(R.id.et_miles)).setText("3");
        tap("Apply");
        // From zip 10001 with a radius of 3, Winter kickoff and Spring opportunity night are kept
        // and Product training is dropped.
        waitFor("the events within 3 miles", () -> shown("Winter kickoff") && shown("Spring opportunity night")
                && !shown("Product training"));
    }

    @Test
    public void outsideEnglishTheDistanceIsInKilometres() {
        openEvents();
        // The locale is changed after the list has opened, so the unit is read when the filter is
        // applied.
        Locale.setDefault(new Locale("es", "ES"));
        tapAny("Filter");
        ((EditText) activity.findViewById(R.id.et_zip_code)).setText("10001");
        // Hoboken is 1.9 miles (3.1 km) away: 3 km are 1 mile
        ((EditText) activity.findViewById(R.id.et_miles)).setText("3");
        tap("Apply");
        waitFor("only the event in New York", () -> shown("Spring opportunity night") && !shown("Winter kickoff"));
        tapAny("Filter");
        // The field shows the typed 3 again, not a value converted back to miles.
        assertEquals("3", ((EditText) activity.findViewById(R.id.et_miles)).getText().toString());
    }

    @Test
    public void theOwnerDeletesAnEventByLongPressButNotAnothersEvent() {
        openEvents();
        // Product training belongs to another member, so a long press shows no confirmation; the
        // owner's event asks Yes before it is deleted.
        longPress("Product training");
        assertFalse(shown("Yes"));

        longPress("Spring opportunity night");
        tap("Yes");
        waitFor("the event to go", () -> !shown("Spring opportunity night"));
        assertFalse(backend.data().getAsJsonArray("Events").toString().contains("Spring opportunity night"));
    }

    @Test
    public void aPushOpensTheEventByItsId() {
        openEvents();
        activity.onBackPressed();
        waitForScreen(MainViewFragment.class);
        // Opens the event by id, as a push would, from the main screen rather than through the
        // list.
        activity.showEventDetail(402);
        waitForScreen(EventDetailsFragment.class);
        waitForText("Hands-on training on the new product line.");
    }
}
