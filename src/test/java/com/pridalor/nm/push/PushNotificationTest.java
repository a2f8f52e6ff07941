package com.pridalor.nm.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pridalor.nm.R;
import com.pridalor.nm.view.WebPageFragment;

import org.junit.Test;

import java.util.List;

public class PushNotificationTest extends PushTestBase {

    private NotificationManager manager() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Intent intentOf(android.app.PendingIntent pending) {
        return shadowOf(pending).getSavedIntent();
    }

    /** The user taps the notification (or one of its buttons) while the app is in the background. */
    private void tapInBackground(android.app.PendingIntent pending) {
        controller.restart();
        controller.newIntent(intentOf(pending));
        controller.resume();
    }

    @Test
    public void aPushNobodyTakesIsPostedAndItsTapOpensTheAlert() {
        openHome();
        controller.pause().stop();
        push("AlertId", "511", "badge", "2", "title", "New shake flavour", "body", "Tap to read more.",
                "actions", actions("ShowMember", "2", "ViewEventDetail", "1", "AttendEvent", "3"),
                "actionInfo", "{\"eventId\":\"402\",\"memberId\":\"301\"}");
        List<Notification> posted = shadowOf(manager()).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals(activity.getString(R.string.default_notification_channel_id), n.getChannelId());
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
        assertEquals(3, n.actions.length);
        assertEquals("ViewEventDetail", n.actions[0].title.toString());
        assertEquals("ShowMember", n.actions[1].title.toString());
        assertEquals("AttendEvent", n.actions[2].actionIntent == null ? null : intentOf(n.actions[2].actionIntent).getAction());
        assertEquals("Content", intentOf(n.contentIntent).getAction());
        // Android refuses a PendingIntent without a mutability flag from target SDK 31 on.
        assertTrue(shadowOf(n.contentIntent).isImmutable() && shadowOf(n.actions[0].actionIntent).isImmutable());

        tapInBackground(n.contentIntent);
        waitForScreen(WebPageFragment.class);
        waitFor("the alert read", () -> "READ".equals(stored("Alerts", "AlertId", 511).get("Status").getAsString()));
        assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
    }
}
