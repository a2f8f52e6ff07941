/*
 * Robolectric tests of MainActivity's method and event channels, played from the Dart side through
 * FlutterHostTestBase.call and the engine's DartExecutor. Each test starts the activity with its
 * own intent, often one made by tapped to look like a tapped notification, then checks the reply
 * and the Android side effects: started activities, clipboard text, posted or cancelled
 * notifications, badge broadcasts and the application state. ShadowPackageManager provides the
 * apps the share paths look for.
 */
package com.example.flutter_now_tech_in_apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivityTest extends FlutterHostTestBase {
    /**
     * Builds a map from alternating keys and values, such as map("a", 1, "b", 2); keys must be
     * Strings, and an odd count throws at the last key.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * DATA holds a HashMap copy, which intent extras can serialise; it is the map the
     * notifyFlutter and event channel tests expect back.
     */
    private static Intent tapped(String alertId, String action) {
        return new Intent().putExtra("ALERT_ID", alertId)
                .putExtra("DATA", new HashMap<>(map("ALERT_ID", alertId, "ACTION", action)));
    }

    @Test
    public void translationKeysAreStoredForTheAppsTexts() {
        start(new Intent());
        // The "{}" placeholder sent from Dart is expected to be stored as Java's "%s".
        assertTrue(call(FLUTTER_MOBILE, "translation", map("keys", map("VIEW_MORE_TAG", "More for {}"))).answered);
        assertEquals("More for %s", StringTranslator.translate(activity, "VIEW_MORE_TAG"));
    }

    @Test
    public void onSendShareSendsEmailOrMessageWithOrWithoutAMethodApp() {
        start(new Intent());
        // An SMS app that handles smsto SENDTO, and a com.whatsapp package whose activity handles
        // https views of api.whatsapp.com, so WhatsAppUtil's chat intent resolves instead of
        // falling back to the launch intent.
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        ComponentName sms = new ComponentName("com.example.sms", "com.example.sms.Compose");
        packages.addActivityIfNotPresent(sms);
        packages.addIntentFilterForActivity(sms, filter(Intent.ACTION_SENDTO, "smsto", null));
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        packages.installPackage(whatsApp);
        ComponentName chat = new ComponentName("com.whatsapp", "com.whatsapp.Chat");
        packages.addActivityIfNotPresent(chat);
        packages.addIntentFilterForActivity(chat, filter(Intent.ACTION_VIEW, "https", "api.whatsapp.com"));

        // The escaped "\\n" is sent as a backslash and an n, and the test expects a real newline
        // in the started intent.
        Map<String, Object> email = map("type", "email", "emailAddress", "dana@example.com",
                "emailSubject", "Tonight", "emailText", "Hi\\nDana");
        assertTrue(call(FLUTTER_MOBILE, "onSendShare", email).answered);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("dana@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi\nDana", mail.getStringExtra(Intent.EXTRA_TEXT));
        // With a MethodApp of 2 added, the next started activity must still carry the subject.
        email.put("method", map("MethodApp", 2));
        call(FLUTTER_MOBILE, "onSendShare", email);
        assertEquals("Tonight", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));

        Map<String, Object> message = map("type", "message", "phoneNumber", "5551234", "smsText", "See you\\nsoon");
        call(FLUTTER_MOBILE, "onSendShare", message);
        Intent text = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("smsto:5551234"), text.getData());
        assertEquals("See you\nsoon", text.getStringExtra("sms_body"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The SMS text is also expected on the clipboard.
        assertEquals("See you\nsoon", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // 3 is the number WhatsAppUtil.exists passes to Lib.isAppInstalled; the test expects a
        // chat intent for the com.whatsapp package carrying phone and text, and the clipboard
        // updated to the new text.
        message.put("method", map("MethodApp", 3));
        message.put("smsText", "On my way");
        call(FLUTTER_MOBILE, "onSendShare", message);
        Intent whatsAppChat = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsAppChat.getPackage());
        // A single number, already digits only, is what makes WhatsAppUtil open the chat URL
        // rather than just the app.
        assertEquals("5551234", whatsAppChat.getData().getQueryParameter("phone"));
        assertEquals("On my way", whatsAppChat.getData().getQueryParameter("text"));
        assertEquals("On my way", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    private static IntentFilter filter(String action, String scheme, String host) {
        IntentFilter filter = new IntentFilter(action);
        // Implicit startActivity only matches filters with CATEGORY_DEFAULT; a null host lets the
        // filter match any host.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        if (host != null) {
            filter.addDataAuthority(host, null);
        }
        return filter;
    }

    @Test
    public void unreadCountPostsTheCountNotificationOrCancelsAllAndBroadcastsTheBadge() {
        start(new Intent());
        // "%@" in the stored title is where the count goes, so 3 is expected to give "3 unread".
        AppPreferences.Companion.setTranslation(activity, "{\"NOTIFICATION_CENTER_TITLE\":\"%@ unread\"}");
        NotificationManager manager = activity.getSystemService(NotificationManager.class);

        assertTrue(call(FLUTTER_MOBILE, "unreadMsgCnt", map("unreadCnt", "3")).answered);
        Notification count = shadowOf(manager).getNotification(1);
        assertEquals("3 unread", count.extras.getString(Notification.EXTRA_TITLE));
        // No translation is stored for the text key, so the key itself is expected as the text.
        assertEquals("NOTIFICATION_CENTER_TEXT", count.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, count.number);
        assertEquals(3, lastBadge().getIntExtra("badge_count", -1));
        assertEquals(MainActivity.class.getName(), lastBadge().getStringExtra("badge_count_class_name"));

        // A dot of 0 is expected to cancel every notification and broadcast a badge of 0; a dot of
        // 2 reposts notification 1 with number 2.
        assertTrue(call(PUSH, "updateNotificationDot", map("dot", 0)).answered);
        assertEquals(0, shadowOf(manager).size());
        assertEquals(0, lastBadge().getIntExtra("badge_count", -1));
        call(PUSH, "updateNotificationDot", map("dot", 2));
        assertEquals(2, shadowOf(manager).getNotification(1).number);
    }

    private Intent lastBadge() {
        // Broadcasts sent through the application, newest last.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void notifyFlutterRepliesWithTheLaunchingNotificationsDataAndClearsIt() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Posted before start, so the test can see notifyFlutter cancel the notification named by
        // the launch intent's ALERT_ID.
        manager.notify(42, new Notification());
        start(tapped("42", "Open"));

        Reply reply = call(PUSH, "notifyFlutter", null);
        assertEquals(map("ALERT_ID", "42", "ACTION", "Open"), reply.value);
        assertNull(shadowOf(manager).getNotification(42));
        // DATA is removed from the intent, so a second call is answered with null.
        assertFalse(activity.getIntent().hasExtra("DATA"));
        Reply again = call(PUSH, "notifyFlutter", null);
        assertTrue(again.answered);
        assertNull(again.value);
    }

    @Test
    public void eventChannelStreamsTheDataOfResumeAndNewIntentsWhileListened() {
        start(tapped("7", "Open"));
        List<Object> events = new ArrayList<>();
        // Each event the activity emits on this channel is added to events.
        dart.listen(PUSH_EVENTS, null, events::add, new Reply());

        // A resume emits the current intent's data, and a new intent followed by a resume emits
        // the new data; two events in order are expected.
        controller.pause().resume();
        controller.newIntent(tapped("8", "Call"));
        controller.pause().resume();
        assertEquals(Arrays.asList(map("ALERT_ID", "7", "ACTION", "Open"), map("ALERT_ID", "8", "ACTION", "Call")), events);

        // After cancel, a new intent must add no event.
        dart.cancel(PUSH_EVENTS, null, new Reply());
        controller.newIntent(tapped("9", "Open"));
        assertEquals(2, events.size());
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        start(new Intent());
        // Both method channels are expected to answer an unknown method with notImplemented.
        assertTrue(call(FLUTTER_MOBILE, "shareToMoon", null).notImplemented);
        assertTrue(call(PUSH, "shareToMoon", null).notImplemented);
    }

    @Test
    public void pauseAndResumeSetTheAppState() {
        start(new Intent());
        controller.pause();
        // The application state is expected to follow the activity's pause and resume.
        assertEquals("Background", BaseApplication.getAppState());
        controller.resume();
        assertEquals("Foreground", BaseApplication.getAppState());
    }
}
