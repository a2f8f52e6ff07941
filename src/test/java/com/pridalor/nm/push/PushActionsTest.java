/*
 * Tests each push action as tapped from the in-app push dialog. pushAction opens home, sends a
 * push carrying one action and its actionInfo JSON, waits for the dialog body and taps the button
 * labelled with the action name. Tests then check the screen reached, the dialogs shown, the
 * started intents or the backend records read with stored(collection, key, id). Where an event is
 * opened first, the action must act on the id in the push rather than on the screen already open.
 */
package com.pridalor.nm.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.CheckBox;

import com.pridalor.nm.R;

import com.pridalor.nm.model.SendViews;
import com.pridalor.nm.view.EventDetailsFragment;
import com.pridalor.nm.view.MemberDetailsFragment;
import com.pridalor.nm.view.SendFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;

/** Each action of a push, from the in-app dialog. */
public class PushActionsTest extends PushTestBase {

    /**
     * Use this only for a test's first push, since it opens home; later pushes use pushAndTap with
     * a new alert id.
     */
    private void pushAction(String action, String actionInfo) {
        openHome();
        pushAndTap("520", action, actionInfo);
    }

    private void pushAndTap(String alertId, String action, String actionInfo) {
        // Every push here has the same body, which is the text waited for before the tap.
        push("AlertId", alertId, "badge", "1", "title", "Reminder", "body", "A push with an action",
                "actions", actions(action, "1"), "actionInfo", actionInfo);
        waitForText("A push with an action");
        tap(action);
    }

    /** Another event's details are on top when the event's push comes. */
    private void openEventDetails(int eventId, String title) {
        // The id is sent as a JSON string, so 402 gives {"eventId":"402"}.
        pushAction("ViewEventDetail", "{\"eventId\":\"" + eventId + "\"}");
        waitForScreen(EventDetailsFragment.class);
        waitForText(title);
    }

    @Test
    public void showMemberOpensTheProspect() {
        pushAction("ShowMember", "{\"memberId\":\"302\"}");
        waitForScreen(MemberDetailsFragment.class);
        waitForText("Ben");
    }

    @Test
    public void viewEventDetailOpensTheEvent() {
        openEventDetails(402, "Product training");
    }

    @Test
    public void attendEventTellsTheServerAboutThePushedEventWhileAnotherIsOpen() {
        openEventDetails(401, "Spring opportunity night");
        // Event 401 is open, but the confirmation and the Attendees entry 5001 must belong to
        // event 403 from the push.
        pushAndTap("521", "AttendEvent", "{\"eventId\":\"403\"}");
        waitForText("You are attending \"Leadership summit\"");
        assertTrue(stored("Events", "EventId", 403).getAsJsonArray("Attendees").toString().contains("5001"));
    }

    @Test
    public void addEventToCalendarOpensTheEventsCalendarFile() {
        // A matching activity for content-scheme VIEW intents is registered so the app's calendar
        // file has somewhere to open. The app is then expected to start a chooser wrapping a VIEW
        // intent whose data ends in event.ics.
        ComponentName calendar = new ComponentName("org.example.calendar", "org.example.calendar.Import");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(calendar);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(calendar, filter);
        pushAction("AddEventToCalendar", "{\"eventId\":\"401\"}");
        waitFor("the chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(String.valueOf(view.getData()), view.getData().toString().endsWith("event.ics"));
    }

    /**
     * Picks the date and hour of when, with the minute always 0, confirming each picker as it
     * appears.
     */
    private void pickDate(Calendar when) {
        waitFor("the date picker", () -> dialog() instanceof DatePickerDialog);
        DatePickerDialog date = (DatePickerDialog) dialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the time picker", () -> dialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) dialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void setReminderTakesOnlyAFutureDateAndStoresIt() {
        pushAction("SetReminder", "{\"memberId\":\"304\"}");
        Calendar past = Calendar.getInstance();
        // A date one day back is refused with a message, and nothing is saved on member 304.
        past.add(Calendar.DATE, -1);
        pickDate(past);
        waitForText("The date must be in the future.");
        assertFalse(stored("Members", "MemberId", 304).has("ReminderScheduleDateTime"));

        // After OK, a second push, alert 521 without a badge, offers the action again. A date two
        // days ahead is accepted, and the confirmation names the member.
        tap("OK");
        push("AlertId", "521", "title", "Again", "body", "Again",
                "actions", actions("SetReminder", "1"), "actionInfo", "{\"memberId\":\"304\"}");
        waitForText("Again");
        tap("SetReminder");
        Calendar future = Calendar.getInstance();
        future.add(Calendar.DATE, 2);
        pickDate(future);
        waitForText("Follow-up with David Kim set for");
        assertNotEquals("0000-00-00 00:00", stored("Members", "MemberId", 304).get("ReminderScheduleDateTime").getAsString());
    }

    @Test
    public void sendSampleOpensTheSamplesAlertFlowForTheProspect() {
        pushAction("SendSample", "{\"sku\":\"SMP-BAR-US\",\"memberId\":\"301\",\"country\":\"US\",\"language\":\"en\"}");
        waitForText("Please confirm");
        // The confirmation lists the sample's name along with member 301's name and email from
        // actionInfo.
        assertTrue(visibleTexts().containsAll(Arrays.asList("Protein bar sample", "Ann Lee", "ann.lee@example.com")));
    }

    @Test
    public void inviteEventGoesThroughTheSendWizardToTheInvitationOfThePushedEvent() {
        openEventDetails(402, "Product training");
        pushAndTap("521", "InviteEvent", "{\"eventId\":\"401\"}");
        waitForScreen(SendFragment.class);
        // Event 402 is open, yet the send wizard's first entry must carry the pushed event 401.
        SendViews entry = top().getArguments().<SendViews>getParcelableArrayList("views").get(0);
        assertEquals(401, entry.getJsonInformation().optInt("memberTemplateEventId"));
        editTexts().get(0).setText("Eve");
        editTexts().get(1).setText("Stone");
        editTexts().get(2).setText("555-0177");
        click("Next");
        waitForText("Eve Stone");
        ((CheckBox) top().getView().findViewById(R.id.cb_consent)).setChecked(true);
        click("Next");
        // An SMS app is registered for this smsto number so the text-message route resolves. After
        // Yes, the started intent targets that number and event 401 holds three invitees.
        ResolveInfo sms = new ResolveInfo();
        sms.activityInfo = new ActivityInfo();
        sms.activityInfo.packageName = "com.example.sms";
        sms.activityInfo.name = "Compose";
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:555-0177")), sms);
        click("Text message");
        click("Send");
        waitForText("Your phone's messages app opens with the text ready: just press send.");
        tap("Yes");
        assertEquals("smsto:555-0177", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(3, stored("Events", "EventId", 401).getAsJsonArray("Invitees").size());
    }
}
