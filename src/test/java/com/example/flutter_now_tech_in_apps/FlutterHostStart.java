package com.example.flutter_now_tech_in_apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.example.flutter_now_tech_in_apps.notification.NotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The Flutter host's start (run by the README's command, not by the tests): a push becomes a notification,
 * whose tap starts MainActivity with the stand-in engine; then this plays the Dart side for one call,
 * notifyFlutter on "pushNotificationChannel", and prints the reply.
 */
public class FlutterHostStart extends FlutterHostTestBase {
    @Test
    public void start() {
        Robolectric.setupService(NotificationService.class).handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("AlertId", "100").putExtra("title", "New lead").putExtra("body", "Call Dana back"));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getNotification(100);
        System.out.println("== notification: " + shown.extras.getString(Notification.EXTRA_TITLE));

        start(shadowOf(shown.contentIntent).getSavedIntent());
        System.out.println("== MainActivity started; Dart calls " + PUSH + ".notifyFlutter()");
        Reply reply = call(PUSH, "notifyFlutter", null);
        System.out.println("== reply: " + (reply.answered ? reply.value : "none"));
    }
}
