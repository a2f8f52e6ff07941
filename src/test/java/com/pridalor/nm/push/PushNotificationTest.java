/*
 * Checks pushes that arrive while the activity is stopped, each of which is posted as a system
 * notification. The notification's channel, icon, buttons and wrapped intents are inspected
 * through Robolectric shadows. tapInBackground replays a tap by restarting the activity,
 * delivering the intent the PendingIntent holds as a new intent, then resuming. The tests then
 * check the screen, the backend and that the notification was cleared.
 */
package com.pridalor.nm.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pridalor.nm.R;
import com.pridalor.nm.view.WebPageFragment;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class PushNotificationTest extends PushTestBase {

    private NotificationManager manager() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns the Intent saved inside the PendingIntent, so its action and extras can be read.
     */
    private static Intent intentOf(PendingIntent pending) {
        return shadowOf(pending).getSavedIntent();
    }

    /** The user taps the notification (or one of its buttons) while the app is in the background. */
    private void tapInBackground(PendingIntent pending) {
        controller.restart();
        controller.newIntent(intentOf(pending));
        controller.resume();
    }

    @Test
    public void aPushNobodyTakesIsPostedAndItsTapOpensTheAlert() {
        openHome();
        // Stopping the activity leaves no in-app dialog to take the push, so it is posted instead.
        controller.pause().stop();
        push("AlertId", "511", "badge", "2", "title", "New shake flavour", "body", "Tap to read more.",
                "actions", actions("ShowMember", "2", "ViewEventDetail", "1", "AttendEvent", "3"),
                "actionInfo", "{\"eventId\":\"402\",\"memberId\":\"301\"}");
        List<Notification> posted = shadowOf(manager()).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        // With no channel_id in the push, the default channel is used.
        assertEquals(activity.getString(R.string.default_notification_channel_id), n.getChannelId());
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
        // Buttons are ordered by their numbers: ViewEventDetail 1, ShowMember 2, AttendEvent 3.
        // Each button intent's action is its action name, and the tap's intent action is Content.
        assertEquals(3, n.actions.length);
        assertEquals("ViewEventDetail", n.actions[0].title.toString());
        assertEquals("ShowMember", n.actions[1].title.toString());
        assertEquals("AttendEvent", intentOf(n.actions[2].actionIntent).getAction());
        assertEquals("Content", intentOf(n.contentIntent).getAction());
        // Android refuses a PendingIntent without a mutability flag from target SDK 31 on.
        assertTrue(shadowOf(n.contentIntent).isImmutable() && shadowOf(n.actions[0].actionIntent).isImmutable());
        // A later alert with the same buttons leaves this notification's tap and buttons on alert 511.
        push("AlertId", "512", "title", "Welcome", "body", "Welcome",
                "actions", actions("ShowMember", "2", "ViewEventDetail", "1", "AttendEvent", "3"), "actionInfo", "{\"eventId\":\"401\"}");
        assertEquals("511", intentOf(n.actions[2].actionIntent).getStringExtra("ALERT_ID"));

        // The tap opens alert 511, marks it READ and clears the notification.
        tapInBackground(n.contentIntent);
        waitForScreen(WebPageFragment.class);
        waitFor("the alert read", () -> "READ".equals(stored("Alerts", "AlertId", 511).get("Status").getAsString()));
        assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
    }

    @Test
    public void moreThanThreeActionsGiveTwoAndViewMoreAndEachButtonDoesItsAction() {
        openHome();
        controller.pause().stop();
        push("AlertId", "530", "badge", "1", "title", "Follow up", "body", "Follow up with Ann",
                "channel_id", activity.getString(R.string.custom_notification_channel_id),
                "actions", actions("SetReminder", "4", "AttendEvent", "1", "ShowMember", "3", "ViewEventDetail", "2"),
                "actionInfo", "{\"eventId\":\"402\",\"memberId\":\"301\"}");
        Notification n = shadowOf(manager()).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.custom_notification_channel_id), n.getChannelId());
        assertEquals(3, n.actions.length);
        assertEquals("AttendEvent", n.actions[0].title.toString());
        assertEquals("ViewEventDetail", n.actions[1].title.toString());
        assertEquals("View more", n.actions[2].title.toString());
        assertTrue(intentOf(n.actions[0].actionIntent).getBooleanExtra("IS_REMINDER_NOTIFICATION", false));

        // That button records attendee 5001 on event 402 and clears the notification.
        tapInBackground(n.actions[0].actionIntent);
        waitForText("You are attending \"Product training\"");
        assertTrue(stored("Events", "EventId", 402).getAsJsonArray("Attendees").toString().contains("5001"));
        assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());

        // View more opens the in-app dialog with the two actions left off, SetReminder and
        // ShowMember, plus View and Close.
        tap("OK");
        controller.pause().stop();
        tapInBackground(n.actions[2].actionIntent);
        waitForText("Follow up\nFollow up with Ann");
        assertTrue(visibleTexts().containsAll(Arrays.asList("SetReminder", "ShowMember", "View", "Close")));
    }
}
