/*
 * Checks what FCMService broadcasts to the running app for a given push, using PushTestBase's push
 * helpers to call the service and a local receiver that records every broadcast with the action
 * "MSG_FCM_RECEIVE". JUnit runs the superclass @Before first, so freshProcess clears the seen-id
 * set and the LocalBroadcastManager singleton before listen registers on the new instance. Each
 * test then asserts on the recorded intents' extras, in the order they arrived.
 */
package com.pridalor.nm.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridalor.nm.service.FCMService;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** What FCMService hands the running app, with a receiver standing where the app's would be. */
public class PushRulesTest extends PushTestBase {
    /**
     * JUnit makes a new test instance per test, so this starts empty each time, and its index is
     * the order in which accepted pushes were broadcast.
     */
    private final List<Intent> received = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // push idles the main looper after each call, so a broadcast queued there is recorded
            // before push returns.
            received.add(intent);
        }
    };

    @Before
    public void listen() {
        // The action must match what FCMService sends, or nothing is recorded and every size
        // assertion fails.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, new IntentFilter("MSG_FCM_RECEIVE"));
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
    }

    @Test
    public void anEmptyOrRecentlySeenAlertIdIsDropped() {
        push("AlertId", "", "title", "No id", "body", "No id");
        push("AlertId", "700", "title", "First", "body", "First");
        push("AlertId", "700", "title", "Again", "body", "Again");
        assertEquals(1, received.size());
        for (int id = 701; id <= 800; id++) {
            push("AlertId", String.valueOf(id), "title", "Other", "body", "Other");
        }
        push("AlertId", "700", "title", "Long after", "body", "Long after");
        assertEquals(102, received.size());
        assertEquals("Long after", received.get(101).getStringExtra("MESSAGE"));
    }

    @Test
    public void aSecondPushToTheSameServiceKeepsNoneOfTheFirstOnesFields() {
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        push(service, "AlertId", "705", "badge", "3", "title", "First", "body", "With actions",
                "actions", actions("ShowMember", "1"), "actionInfo", "{\"memberId\":\"301\"}");
        push(service, "AlertId", "706", "body", "Plain");
        Intent second = received.get(1);
        // MESSAGE is the title, a newline and the body, so an absent title leaves a leading
        // newline.
        assertEquals("\nPlain", second.getStringExtra("MESSAGE"));
        // The default -1 tells a missing extra from a zero one, so this requires the count to be
        // present and reset to 0, not the first push's 3.
        assertEquals(0, second.getIntExtra("UNREAD_COUNT", -1));
        assertFalse(second.hasExtra("ACTIONS") || second.hasExtra("ACTION_INFO"));
    }

    @Test
    public void aNotificationPayloadWithoutTitleOrBodyStillReachesTheApp() {
        push("AlertId", "730", "gcm.n.e", "1", "gcm.n.body", "Body only");
        push("AlertId", "731", "gcm.n.e", "1", "gcm.n.title", "Title only");
        assertEquals("\nBody only", received.get(0).getStringExtra("MESSAGE"));
        assertEquals("Title only", received.get(1).getStringExtra("MESSAGE"));
    }

    @Test
    public void actionsComeSortedByPriorityWithTiesInTheirSentOrder() throws JSONException {
        push("AlertId", "710", "title", "T", "body", "B", "actions",
                actions("SendSample", "3", "ShowMember", "1", "AttendEvent", "2", "SetReminder", "1"), "actionInfo", "{}");
        JSONArray actions = new JSONArray(received.get(0).getStringExtra("ACTIONS"));
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < actions.length(); i++) {
            order.append(actions.getJSONObject(i).getString("identifier")).append(' ');
        }
        // The trailing space comes from the append after each identifier.
        assertEquals("ShowMember SetReminder AttendEvent SendSample ", order.toString());
    }

    @Test
    public void aUtcDateBodyIsShownInLocalTime() {
        TimeZone zone = TimeZone.getDefault();
        // Restored in finally so a failing push can't leave the zone set for later tests. The
        // assertions run after it because the intents are already recorded.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            push("AlertId", "720", "title", "Meeting", "body", "2024-01-15 14:05:00");
            push("AlertId", "721", "title", "Note", "body", "Tomorrow at 2");
        } finally {
            TimeZone.setDefault(zone);
        }
        // In January New York is UTC-5, so 14:05 UTC shows as 9:05 AM. A body that isn't such a
        // date passes through unchanged.
        assertEquals("Meeting\n01/15/2024 9:05 AM", received.get(0).getStringExtra("MESSAGE"));
        assertEquals("Note\nTomorrow at 2", received.get(1).getStringExtra("MESSAGE"));
    }
}
