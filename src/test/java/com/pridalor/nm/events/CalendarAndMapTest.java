/*
 * Checks two event actions that hand off to other apps: exporting an event to a calendar as a
 * file, and the map screen's directions and map-type dialog. Each test first registers an app with
 * Robolectric's package manager so the activity has a target. It then reads the intent the
 * activity started and the data it carries.
 */
package com.pridalor.nm.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.pridalor.nm.R;
import com.pridalor.nm.view.EventDetailsFragment;
import com.pridalor.nm.view.MapViewFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;

public class CalendarAndMapTest extends EventsTestBase {
    @Test
    public void addToCalendarOffersTheEventsFileFromTheBackendToACalendarApp() throws Exception {
        // Registers a calendar activity that accepts ACTION_VIEW with the default category for
        // content URIs, so the exported file's view intent can resolve to it.
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName calendar = new ComponentName("com.example.calendar", "com.example.calendar.Import");
        pm.addActivityIfNotPresent(calendar);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        pm.addIntentFilterForActivity(calendar, filter);
        openEvents();
        // 402 is the event id; EventListTest opens the same event by this id.
        activity.addEventToCalendar(402);
        waitFor("the calendar chooser", () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real view intent, and that intent's data is the content URI of the
        // exported event.ics.
        Uri file = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        assertEquals("content", file.getScheme());
        assertTrue(file.getPath().endsWith("event.ics"));
        // The file is read again from the external cache directory to check that it holds the
        // event's summary and its UTC start time.
        String ics = new String(Files.readAllBytes(new File(activity.getExternalCacheDir(), "event.ics").toPath()), "UTF-8");
        assertTrue(ics.contains("SUMMARY:Product training") && ics.contains("DTSTART:20300402T160000Z"));
    }

    @Test
    public void theMapOffersItsTypesAndDirectionsWhenAMapsAppIsInstalled() {
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        // Installing a package with this name is the condition under which the map screen's
        // actions are expected.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
        openEvents();
        tapAny("Product training");
        waitForScreen(EventDetailsFragment.class);
        tapAny("233 S Wacker Dr, Chicago, IL 60601, US");
        waitForScreen(MapViewFragment.class);

        // The directions action starts a navigation intent whose query is the latitude and
        // longitude pair.
        click(R.id.view_action_2);
        assertEquals("google.navigation:q=41.8853,-87.6216",
                Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
        // The other action opens a dialog that lists the map types.
        click(R.id.view_action_1);
        waitForText("Satellite");
        // the map never loads here: OK closes the dialog without a type to change
        tap("OK");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
