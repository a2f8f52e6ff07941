/*
 * Receives Firebase Cloud Messaging pushes and turns their data payload into an in-app broadcast.
 * When no registered receiver takes that broadcast, it posts a system notification with action
 * buttons instead. onMessageReceived resets the per-message fields and fills them from the data
 * map and the notification block. It drops messages with no alert id or with an id already in a
 * shared 100-entry history, then converts the body from a UTC timestamp to local time.
 * displayNotification and createNotificationChannel read those same instance fields, so they must
 * run only after onMessageReceived has filled them for the current message.
 */
package com.pridalor.nm.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.CircularArray;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.util.FCMUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.StartupActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.format.DateTimeFormatter;

public class FCMService extends FirebaseMessagingService {
    private static final String TAG = FCMService.class.getSimpleName();

    /**
     * Per-message state: reset at the start of every onMessageReceived, then read by
     * displayNotification for the same message.
     */
    private String alertId = "";
    private String badge = "";
    private String title = "";
    private String body = "";
    private String channel_id = "";
    private String android_channel_id = "";
    private String sound = "";
    private String msg = "";
    /**
     * Action descriptors from the "actions" payload, re-ordered by ascending priority; null when
     * the key is absent, empty or fails to parse as an array.
     */
    private JSONArray action = null;
    private JSONObject actionInfo = null;
    /**
     * True when any action has the identifier SetReminder; passed to StartupActivity on the tap
     * intent and on every button intent.
     */
    private boolean isReminderNotification = false;

    /**
     * Static, so the history of recent alert ids outlives any single service instance; created
     * lazily by initCircularArray and used to drop duplicate deliveries.
     */
    private static CircularArray<String> alertIds = null;
    /**
     * Unread count parsed from the badge value; 0 when the badge is empty.
     */
    private int unreadCount = 0;

    /**
     * Before activation completes the new token is only logged; afterwards FCMUtil.handleToken
     * registers it with the server and refreshes the stored unread count, with no listener to call
     * back.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "FCM token: " + token);

        if (Globals.activationComplete){
            FCMUtil.handleToken(getApplicationContext(), null, token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Every field is cleared first because one service instance can handle many messages;
        // otherwise a key missing from this payload would keep the previous message's value.
        isReminderNotification = false;
        alertId = "";
        badge = "";
        title = "";
        body = "";
        channel_id = "";
        android_channel_id = "";
        sound = "";
        msg = "";
        action = null;
        actionInfo = null;

        try{
            Map<String, String> data = remoteMessage.getData();
            // Each key is copied only if present, so absent keys keep the empty defaults set
            // above.
            if(data.size() > 0) {
                if(data.containsKey("AlertId")) {
                    alertId = data.get("AlertId");
                }
                if(data.containsKey("badge")) {
                    badge = data.get("badge");
                }
                if(data.containsKey("title")) {
                    title = data.get("title");
                }
                if(data.containsKey("body")) {
                    body = data.get("body");
                }
                if(data.containsKey("channel_id")) {
                    channel_id = data.get("channel_id");
                }
                if(data.containsKey("android_channel_id")) {
                    android_channel_id = data.get("android_channel_id");
                }
                if(data.containsKey("sound")) {
                    sound = data.get("sound");
                }
                if (data.containsKey("actions")) {
                    try {
                        String actionString = data.get("actions");
                        if (actionString != null && !actionString.isEmpty()) {
                            action = new JSONArray(actionString);

                            // The actions are copied into a list so they can be sorted, and the
                            // reminder flag is set during the same scan.
                            ArrayList<JSONObject> list = new ArrayList<>();
                            for (int i = 0; i < action.length(); i++) {
                                JSONObject jsonObject = action.getJSONObject(i);
                                if(jsonObject.has("identifier")) {
                                    if(jsonObject.getString("identifier").equals("SetReminder")){
                                        isReminderNotification = true;
                                    }
                                }
                                list.add(jsonObject);
                            }

                            // Sorts by ascending priority, e.g. priorities 3, 1, 2 become 1, 2, 3.
                            // If either object lacks an integer priority, the comparator returns 0
                            // and treats the pair as equal. Collections.sort is stable, so equal
                            // entries keep payload order.
                            Collections.sort(list, (o1, o2) -> {
                                try {
                                    int val1 = o1.getInt("priority");
                                    int val2 = o2.getInt("priority");
                                    if (val1 > val2) return 1;
                                    if (val1 < val2) return -1;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return 0;
                            });

                            JSONArray temp = new JSONArray();
                            for(JSONObject entry : list) {
                                temp.put(entry);
                            }
                            action = temp;
                        }
                    } catch (Exception e) {
                        // If the array itself fails to parse, action stays null; if a later entry
                        // fails, action keeps the parsed but unsorted array.
                        e.printStackTrace();
                    }
                }
                if (data.containsKey("actionInfo")) {
                    try {
                        String actionInfoString = data.get("actionInfo");
                        if (actionInfoString != null && !actionInfoString.isEmpty()) {
                            actionInfo = new JSONObject(actionInfoString);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TAG, "FCM message: data -> " + data.toString());
            }

            // A notification block overrides the data map's title and body; its getters may return
            // null, which the later null checks on title and body account for.
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if(notification != null) {
                title = notification.getTitle();
                body = notification.getBody();
                Log.d(TAG, "FCM message: notification -> " + notification.toString());
            }

            //do not display if there is no alertId or the alertId history is found
            initCircularArray();
            // A blank alert id, or one already recorded, ends processing here, so an alert is
            // shown at most once while its id remains in the history.
            if (alertId == null || alertId.trim().isEmpty() || alertIds.find(alertId)) {
                return;
            }
            // The id is recorded before display, so a failure further on still marks it as seen.
            alertIds.add(alertId);

            unreadCount = 0;
            if (badge != null && !badge.trim().isEmpty()) {
                // The badge must be an integer string; otherwise parseInt throws, and the outer
                // catch ends processing before any broadcast.
                unreadCount = Integer.parseInt(badge);
            }

            //convert local time from UTC
            try {
                // A body matching year-month-day hours:minutes:seconds is read as UTC and
                // reformatted in the device's zone, month first for English and day first
                // otherwise. A body that does not parse is left unchanged because the exception is
                // caught.
                DateTimeFormatter inputFormatter = DateTimeFormatter
                        .ofPattern("uuuu-MM-dd HH:mm:ss");
                DateTimeFormatter formatter = (Lib.isLanguageEN()) ?
                        DateTimeFormatter.ofPattern("MM/dd/uuuu h:mm a") :
                        DateTimeFormatter.ofPattern("dd/MM/uuuu h:mm a");

                LocalDateTime datetime = LocalDateTime.parse(body, inputFormatter);
                body = datetime.atOffset(ZoneOffset.UTC)
                        .atZoneSameInstant(ZoneId.systemDefault())
                        .format(formatter);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // msg joins title and body with a newline but leaves out a body equal to the title,
            // e.g. title "Alert" and body "Alert" give just "Alert".
            msg = (title != null) ? title : "";
            if (body != null && !msg.equals(body)) {
                msg += "\n" + body;
            }

            // The in-app broadcast carries the same message, id, count, actions and action info
            // that the View more button passes to StartupActivity.
            Intent pushNotificationReceivedUI = new Intent("MSG_FCM_RECEIVE");
            pushNotificationReceivedUI.putExtra("MESSAGE", msg);
            pushNotificationReceivedUI.putExtra("ALERT_ID", alertId);
            pushNotificationReceivedUI.putExtra("UNREAD_COUNT", unreadCount);
            if (action != null) {
                pushNotificationReceivedUI.putExtra("ACTIONS", action.toString());
            }
            if (actionInfo != null) {
                pushNotificationReceivedUI.putExtra("ACTION_INFO", actionInfo.toString());
            }

            try{
                // Stores the raw badge string, even when empty; a failure here is logged and does
                // not stop delivery.
                Globals.setUnreadAlertCount(this, badge);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // show a system notification only when no in-app receiver handled the broadcast
            if(!LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotificationReceivedUI)){
                displayNotification();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and posts the system notification from the fields filled by onMessageReceived;
     * tapping the notification opens StartupActivity with the alert id and the reminder flag.
     */
    private void displayNotification() {
        Intent intent =  new Intent(this, StartupActivity.class);
        intent.setAction("Content");
        intent.putExtra("ALERT_ID", alertId);
        intent.putExtra("IS_REMINDER_NOTIFICATION", isReminderNotification);

        // Every PendingIntent here uses the alert id's hash as request code, so within one
        // notification they are told apart by intent action. FLAG_UPDATE_CURRENT replaces the
        // extras of a live PendingIntent only with the same action and request code.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, alertId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // On platforms before O, or when channel setup throws, this is an empty string; pre-O
        // platforms ignore the channel id.
        String channelId = createNotificationChannel(sound, android_channel_id, channel_id);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.icon)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                        .setContentTitle(title)
                        .setColor(Color.GRAY)
                        .setContentText(body)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Buttons are added only when both actions and actionInfo parsed, because every button
        // intent carries actionInfo.
        if (action != null && actionInfo != null) {
            // with more than three actions, show the first two and a "view more" button
            boolean isViewMore = false;
            int count = action.length();
            // E.g. five actions give buttons for the first two by priority plus View more; three
            // or fewer actions get one button each.
            if (action.length() > 3) {
                isViewMore = true;
                count = 2;
            }
            for (int i = 0; i < count; i++) {
                // An entry missing identifier or btnLblTag throws here and is skipped without
                // losing the other buttons.
                try {
                    JSONObject jsonObject = action.getJSONObject(i);
                    String identifier = jsonObject.getString("identifier");
                    String actionLabel = jsonObject.getString("btnLblTag");

                    // Label order: the localized string for the tag, then the string resource of
                    // that name, then the tag itself.
                    int resId = getResources().getIdentifier(actionLabel, "string", getPackageName());
                    // getIdentifier returns 0 when no string resource has that name, so only the
                    // localized lookup is tried.
                    if (resId < 1) {
                        String actionLabelTemp = LocStringUtil.getString(actionLabel);
                        if (!actionLabelTemp.equals("")) {
                            actionLabel = actionLabelTemp;
                        }
                    } else {
                        String actionLabelTemp = LocStringUtil.getString(actionLabel);
                        if (!actionLabelTemp.equals("")) {
                            actionLabel = actionLabelTemp;
                        } else {
                            actionLabelTemp = getString(resId);
                            if (!actionLabelTemp.equals("")) {
                                actionLabel = actionLabelTemp;
                            }
                        }
                    }

                    Intent tempIntent = new  Intent(this, StartupActivity.class);
                    tempIntent.setAction(identifier);
                    tempIntent.putExtra("ACTION", identifier);
                    tempIntent.putExtra("ACTION_LABEL", actionLabel);
                    tempIntent.putExtra("ACTION_INFO", actionInfo.toString());
                    tempIntent.putExtra("ALERT_ID", alertId);
                    tempIntent.putExtra("IS_REMINDER_NOTIFICATION", isReminderNotification);

                    PendingIntent temPendingIntent =
                            PendingIntent.getActivity(this, alertId.hashCode(), tempIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    // Icon 0 gives a text-only button; this local name shadows the action field
                    // only inside the try block.
                    NotificationCompat.Action action = new NotificationCompat.Action.Builder(0, actionLabel, temPendingIntent).build();
                    notificationBuilder.addAction(action);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (isViewMore) {
                // View more carries the full message, count and sorted action list, so
                // StartupActivity can offer every action, not only the two buttons shown.
                Intent tempIntent =  new Intent(this, StartupActivity.class);
                tempIntent.setAction("ViewMore");

                tempIntent.putExtra("ACTION", "ViewMore");
                tempIntent.putExtra("MESSAGE", msg);
                tempIntent.putExtra("ALERT_ID", alertId);
                tempIntent.putExtra("UNREAD_COUNT", unreadCount);
                if (action != null) {
                    tempIntent.putExtra("ACTIONS", action.toString());
                }
                if (actionInfo != null) {
                    tempIntent.putExtra("ACTION_INFO", actionInfo.toString());
                }

                PendingIntent temPendingIntent =
                        PendingIntent.getActivity(this, alertId.hashCode(), tempIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                String actionLabel = LocStringUtil.getString(this, R.string.VIEW_MORE_TAG);
                NotificationCompat.Action action = new NotificationCompat.Action.Builder(0, actionLabel, temPendingIntent).build();
                notificationBuilder.addAction(action);
            }
        }

        // The numeric alert id becomes the notification id, so a later post with the same id
        // replaces the shown notification. A blank id cannot reach here, and a non-numeric id
        // throws to the catch in onMessageReceived, so nothing is posted.
        int pushId = 0;
        if (alertId != null && !alertId.trim().isEmpty()) {
            pushId = Integer.parseInt(this.alertId);
        }
        NotificationManagerCompat.from(this).notify(pushId, notificationBuilder.build());
    }

    /**
     * Registers the channel for this message and returns its id. It uses the custom id with the
     * bundled alert sound when either payload channel id names it, and the default id otherwise;
     * both use a display name built from the app name.
     */
    private String createNotificationChannel(String sound, String android_channel_id, String channel_id){
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            try {
                String defaultId = getString(R.string.default_notification_channel_id);
                String defaultChannel = getString(R.string.custom_notification_channel_name, Branding.aboutAppName);
                boolean isCustom = false;

                if (android_channel_id.equals(getString(R.string.custom_notification_channel_id)) ||
                        channel_id.equals(getString(R.string.custom_notification_channel_id))) {
                    defaultId = getString(R.string.custom_notification_channel_id);
                    isCustom = true;
                }

                // Android keeps the sound and behaviour of a channel id that already exists, so
                // the settings below take effect only when the id is first created.
                NotificationChannel notificationChannel = new NotificationChannel(defaultId, defaultChannel, NotificationManager.IMPORTANCE_DEFAULT);

                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);

                if (isCustom) {
                    // The sound is an android.resource URI pointing at this package's raw alert
                    // resource.
                    notificationChannel.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.alert),new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());
                }
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                return defaultId;
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure yields an empty id, the same result as on pre-O devices.
                return "";
            }
        }
        return "";
    }

    /**
     * Creates the shared 100-entry alert id history on first call; later calls keep the existing
     * one.
     */
    public static void initCircularArray(){
        if (alertIds == null) {
            int size = 100;
            alertIds = new CircularArray<>(size);
        }
    }
}
