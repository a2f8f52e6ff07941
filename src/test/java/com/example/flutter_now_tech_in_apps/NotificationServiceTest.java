/*
 * Drives the app's push handling under Robolectric. Each test builds a receive intent and hands it
 * to NotificationService.handleIntent, then reads back what the shadowed NotificationManager holds
 * and the DATA map inside each PendingIntent. Alert pushes are keyed by AlertId, and chat pushes
 * carry a JSON payload under the sendbird key. Tests that change the default time zone or locale
 * rely on setUp saving both and restore putting them back.
 */
package com.example.flutter_now_tech_in_apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.flutter_now_tech_in_apps.notification.NotificationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Pushes go in as Firebase hands them to a messaging service: an intent through its handleIntent. */
public class NotificationServiceTest extends FlutterHostTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private NotificationService service;
    private TimeZone zone;
    private Locale locale;

    @Before
    public void setUp() {
        service = Robolectric.setupService(NotificationService.class);
        // Saved before any test changes them, so New York time or the US locale set by one test
        // does not leak into later tests in the same JVM.
        zone = TimeZone.getDefault();
        locale = Locale.getDefault();
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    /**
     * Extras come as key, value pairs of strings, and an odd count throws
     * ArrayIndexOutOfBoundsException at the last key. Calling handleIntent directly feeds the
     * intent in without the messaging framework.
     */
    private void push(String... keysAndValues) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.handleIntent(intent);
    }

    private static Map<?, ?> data(PendingIntent pendingIntent) {
        // The service packs its payload into one serializable DATA extra, and this casts it to a
        // Map so single entries can be checked.
        return (Map<?, ?>) shadowOf(pendingIntent).getSavedIntent().getSerializableExtra("DATA");
    }

    @Test
    public void alertPushBecomesANotificationOpeningMainActivityWithActionButtonsAndViewMore() {
        // Only OPEN_TAG and VIEW_MORE_TAG have translations, so the Call button is expected to
        // keep its raw tag CALL_TAG as its label.
        AppPreferences.Companion.setTranslation(app, "{\"OPEN_TAG\":\"Open it\",\"VIEW_MORE_TAG\":\"More\"}");
        // The four actions have priorities 2, 1, 3 and 4. The notification is expected to show the
        // two lowest in order (Open, then Call), plus a View More button that carries the rest.
        push("AlertId", "42", "title", "New lead", "body", "Call Dana back", "badge", "5", "actions",
                "[{\"identifier\":\"Call\",\"btnLblTag\":\"CALL_TAG\",\"priority\":2},"
                        + "{\"identifier\":\"Open\",\"btnLblTag\":\"OPEN_TAG\",\"priority\":1},"
                        + "{\"identifier\":\"Later\",\"btnLblTag\":\"LATER_TAG\",\"priority\":3},"
                        + "{\"identifier\":\"Skip\",\"btnLblTag\":\"SKIP_TAG\",\"priority\":4}]");

        Notification shown = shadowOf(manager).getNotification(42);
        assertEquals("New lead", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Call Dana back", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent content = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), content.getComponent().getClassName());
        assertEquals("42", data(shown.contentIntent).get("ALERT_ID"));
        assertEquals("false", data(shown.contentIntent).get("SENDBIRD_NOTIFICATION"));

        assertEquals(3, shown.actions.length);
        assertEquals("Open it", shown.actions[0].title);
        assertEquals("Open", data(shown.actions[0].actionIntent).get("ACTION"));
        assertEquals("CALL_TAG", shown.actions[1].title);
        assertEquals("More", shown.actions[2].title);
        Map<?, ?> viewMore = data(shown.actions[2].actionIntent);
        assertEquals("ViewMore", viewMore.get("ACTION"));
        // The badge of 5 is passed on as UNREAD_COUNT, and the full actions JSON travels with View
        // More, so even Skip, at priority 4, can still be reached.
        assertEquals("5", viewMore.get("UNREAD_COUNT"));
        assertTrue(((String) viewMore.get("ACTIONS")).contains("Skip"));
    }

    @Test
    public void chatPushesAreGroupedPerChannel() {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // The message ids 1000000201 to 1000000203 are expected to give notification ids 201 to
        // 203, their last four digits, each grouped under its channel URL.
        push("sendbird", chat("team_url", "Team", 1000000201L, "Ann", "Hi"));
        push("sendbird", chat("team_url", "Team", 1000000202L, "Bo", "Hello"));
        push("sendbird", chat("sales_url", "Sales", 1000000203L, "Cy", "Deal"));

        assertEquals("team_url", shadowOf(manager).getNotification(201).getGroup());
        assertEquals("team_url", shadowOf(manager).getNotification(202).getGroup());
        assertEquals("sales_url", shadowOf(manager).getNotification(203).getGroup());
        // Exactly one group summary is expected per channel, so the two team messages still yield
        // one team_url summary. Sorting makes the check independent of posting order.
        List<String> summaries = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
                summaries.add(notification.getGroup());
            }
        }
        summaries.sort(null);
        assertEquals(List.of("sales_url", "team_url"), summaries);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
                // A summary's content intent carries its channel URL as SENDBIRD_URL, so tapping
                // it opens that channel.
                assertEquals(notification.getGroup(), shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("SENDBIRD_URL"));
            }
        }

        // Another message whose id ends in the same four digits is shown too.
        push("sendbird", chat("team_url", "Team", 2000000201L, "Di", "Later"));
        // 2000000201 also maps to 201, so the newer text now stands under that id.
        assertEquals("Later", shadowOf(manager).getNotification(201).extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Values are pasted into the JSON unescaped, so they must not contain quotes or backslashes.
     * unread_message_count is fixed at 1.
     */
    private static String chat(String url, String channel, long messageId, String sender, String text) {
        return "{\"channel\":{\"channel_url\":\"" + url + "\",\"name\":\"" + channel + "\"},\"message_id\":" + messageId
                + ",\"sender\":{\"name\":\"" + sender + "\"},\"unread_message_count\":1,\"message\":\"" + text + "\"}";
    }

    @Test
    public void eachAlertNotificationKeepsItsOwnIdActionsAndTaskFlag() {
        // IsTask is given only for 50, so 51 is expected to read "0". The action intent of 50
        // keeps its own ALERT_ID, not the later push's.
        push("AlertId", "50", "title", "Task", "IsTask", "1", "actions", "[{\"identifier\":\"Open\",\"btnLblTag\":\"OPEN_TAG\"}]");
        push("AlertId", "51", "title", "Note", "actions", "[{\"identifier\":\"Open\",\"btnLblTag\":\"OPEN_TAG\"}]");

        Notification older = shadowOf(manager).getNotification(50);
        assertEquals("50", data(older.contentIntent).get("ALERT_ID"));
        assertEquals("50", data(older.actions[0].actionIntent).get("ALERT_ID"));
        assertEquals("1", data(older.contentIntent).get("IsTask"));
        assertEquals("0", data(shadowOf(manager).getNotification(51).contentIntent).get("IsTask"));
    }

    @Test
    public void aRepeatIsDroppedAndAUtcDateBodyIsShownInLocalTime() {
        // New York then ran at UTC-5, so a body of 17:30 UTC is expected as 12:30 PM, in US
        // month/day/year form with a 12-hour clock.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Locale.setDefault(Locale.US);
        push("AlertId", "77", "title", "Event moved", "body", "2024-03-05 17:30:00");
        // This repeat has the same AlertId 77, so it is dropped: the title stays Event moved and
        // only one notification exists.
        push("AlertId", "77", "title", "Event moved again", "body", "2024-03-06 17:30:00");

        Notification shown = shadowOf(manager).getNotification(77);
        assertEquals("Event moved", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("03/05/2024 12:30 PM", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void whileMainActivityIsInTheForegroundAPushIsOnlyBroadcast() {
        List<Intent> received = new ArrayList<>();
        BroadcastReceiver listener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, new IntentFilter("MSG_FCM_RECEIVE"));
        start(new Intent());

        push("AlertId", "91", "title", "Seen in the app");
        // LocalBroadcastManager delivers on the main looper, so the looper must be idled before
        // the received list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification(91));
        assertEquals(1, received.size());

        // Once paused, the activity no longer counts as being in front, and the next push is
        // posted as a notification.
        controller.pause();
        push("AlertId", "92", "title", "Seen outside");
        assertNotNull(shadowOf(manager).getNotification(92));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
    }
}
