/*
 * Receives Firebase Cloud Messaging messages and turns them into notifications that open
 * MainActivity. onMessageReceived first resets the instance fields. It then fills them from either
 * a Sendbird chat payload (a "sendbird" JSON string) or a flat alert payload. Messages with an
 * empty id, or with a key already held in a static CircularArray of recent ids, are dropped. It
 * reformats a timestamp body, sends a local "MSG_FCM_RECEIVE" broadcast and may then call
 * showNotification. showNotification reads those same fields to choose a channel, post a
 * per-channel group summary for chat messages, and attach tap and action intents. It therefore
 * depends on onMessageReceived having filled them just before.
 */
package com.example.flutter_now_tech_in_apps.notification;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.CircularArray;
import com.pridalor.nm.libs.Lib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.flutter_now_tech_in_apps.BaseApplication;
import com.example.flutter_now_tech_in_apps.MainActivity;
import com.example.flutter_now_tech_in_apps.StringTranslator;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationService extends FirebaseMessagingService {
    private static final String TAG = NotificationService.class.getSimpleName();
    /**
     * Holds the keys of messages already handled in this process. It is created lazily by
     * initRecentMessageIds and, being static, is shared by every service instance.
     */
    private static CircularArray<String> recentMessageIds = null;
    /**
     * This is the last group id handed out, so the first chat channel seen gets 1.
     */
    private static int nextGroupId = 0;
    /**
     * Maps a chat channel URL to its group id, so each message from one channel reuses one summary
     * notification id. The map is not persisted and is lost when the process ends.
     */
    private static HashMap groupIdsByChannel = null;
    private NotificationManagerCompat notificationManager;
    private String alertId = "";
    private String fullMessageId = "";
    private String title = "";
    private String body = "";
    private String sendbirdUrl = "";
    private String channelName = null;
    private String channelId = "";
    private String androidChannelId = "";
    private String soundName = "";
    private String message = "";
    private boolean isReminder = false;
    private boolean isSendbird = false;
    private boolean isTask = false;
    /**
     * -1 means the message carried no count. It is passed on as "-1" in the view-more data.
     */
    private int unreadCount = -1;
    private JSONArray actions = null;
    private JSONObject actionInfo = null;

    /**
     * Orders actions by ascending "priority". If either object lacks an int priority, the error is
     * logged and the pair counts as equal.
     */
    private static int compareByPriority(JSONObject first, JSONObject second) {
        try {
            return Integer.compare(first.getInt("priority"), second.getInt("priority"));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    // Uses the sound channel when either channel id asks for it, otherwise the default channel.
    private String createNotificationChannel(String sound, String androidChannel, String dataChannel) {
        boolean customSound;
        try {
            // The custom channel id is matched against both payload ids and selects the custom
            // sound channel.
            String selectedChannelId = getString(R.string.default_notification_channel_id);
            // The label uses the custom channel name resource with "" as its format argument,
            // whichever channel id is chosen.
            String channelLabel = getString(R.string.custom_notification_channel_name, "");
            if (androidChannel.equals(getString(R.string.custom_notification_channel_id)) || dataChannel.equals(getString(R.string.custom_notification_channel_id))) {
                customSound = true;
                selectedChannelId = getString(R.string.custom_notification_channel_id);
            } else {
                customSound = false;
            }
            // Android keeps a channel's sound and importance once it exists, so changes here don't reach installs that already created this id.
            NotificationChannel notificationChannel = new NotificationChannel(selectedChannelId, channelLabel, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            if (customSound) {
                // The sound is the raw alert resource, addressed through an android.resource URI
                // built from the package name and the resource id.
                notificationChannel.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.alert), new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            }
            if (this.notificationManager == null) {
                this.notificationManager = NotificationManagerCompat.from(this);
            }
            this.notificationManager.createNotificationChannel(notificationChannel);
            return selectedChannelId;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the caller gets "" as the channel id and still builds its notifications
            // with it.
            return "";
        }
    }

    private void showNotification() {
        int groupId;
        int notificationId;
        if (this.notificationManager == null) {
            this.notificationManager = NotificationManagerCompat.from(this);
        }
        // The PendingIntents here differ by action and request code; action identifiers must not
        // be "Content", "ContentGroup" or "ViewMore".
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("ALERT_ID", this.alertId);
        // The tap intent's data map holds only strings. isTask goes in as "1" or "0" and booleans
        // as "true" or "false".
        HashMap data = new HashMap();
        data.put("IS_DAREMINDER_NOTIFICATION", String.valueOf(this.isReminder));
        data.put("SENDBIRD_NOTIFICATION", String.valueOf(this.isSendbird));
        data.put("IsTask", String.valueOf(this.isTask ? 1 : 0));
        data.put("ALERT_ID", String.valueOf(this.alertId));
        data.put("SENDBIRD_URL", String.valueOf(this.sendbirdUrl));
        intent.putExtra("DATA", data);
        // A chat payload leaves both payload channel ids empty, so chat messages always use the
        // default channel.
        String notificationChannelId = createNotificationChannel(this.soundName, this.androidChannelId, this.channelId);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId).setSmallIcon(R.drawable.icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon)).setContentTitle(this.title).setColor(Color.GRAY)
                .setContentText(this.body).setPriority(NotificationCompat.PRIORITY_DEFAULT);
        String url;
        // Chat messages with a channel URL are grouped per channel under a summary. Every other
        // message is simply set to auto-cancel when tapped.
        if (this.isSendbird && (url = this.sendbirdUrl) != null && !url.isEmpty()) {
            if (groupIdsByChannel == null) {
                groupIdsByChannel = new HashMap();
            }
            Intent groupIntent = new Intent(this, MainActivity.class);
            // For example, the first channel seen gets group id 1 and a second channel gets 2. A
            // later message from the first channel reuses 1.
            if (!groupIdsByChannel.containsKey(this.sendbirdUrl)) {
                int newGroupId = nextGroupId + 1;
                nextGroupId = newGroupId;
                groupIdsByChannel.put(this.sendbirdUrl, Integer.valueOf(newGroupId));
                groupId = newGroupId;
            } else {
                try {
                    Integer storedGroupId = (Integer) groupIdsByChannel.get(this.sendbirdUrl);
                    if (storedGroupId != null) {
                        groupId = storedGroupId.intValue();
                    } else {
                        groupId = -1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    groupId = -1;
                }
            }
            groupIntent.putExtra("GROUP_ID", groupId);
            groupIntent.setAction("ContentGroup");
            groupIntent.putExtra("IS_REMINDER_NOTIFICATION", this.isReminder);
            groupIntent.putExtra("SENDBIRD_NOTIFICATION", this.isSendbird);
            groupIntent.putExtra("SENDBIRD_URL", this.sendbirdUrl);
            // The group id is used as the request code, so each channel's summary intent is kept
            // apart from the others.
            PendingIntent pendingIntent = Build.VERSION.SDK_INT >= 31 ? PendingIntent.getActivity(this, groupId, groupIntent, PendingIntent.FLAG_MUTABLE) : PendingIntent.getActivity(this, groupId, groupIntent, PendingIntent.FLAG_MUTABLE);
            // The summary's title and summary text are the channel name from the chat payload,
            // which may be null.
            NotificationCompat.Builder groupBuilder = new NotificationCompat.Builder(this, notificationChannelId).setGroup(this.sendbirdUrl).setGroupSummary(true).setContentIntent(pendingIntent).setAutoCancel(true).setSmallIcon(R.drawable.icon).setContentTitle(this.channelName);
            Notification groupNotification = groupBuilder.setStyle(new NotificationCompat.InboxStyle().setSummaryText(this.channelName)).setColor(Color.GRAY).build();
            // Without the POST_NOTIFICATIONS grant, this returns from the whole method. Neither
            // the summary nor the message itself is posted.
            if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // The group id doubles as the summary's notification id, so each new message replaces
            // that channel's summary instead of adding another.
            this.notificationManager.notify(groupId, groupNotification);
            intent.putExtra("GROUP_ID", groupId);
            // Setting the channel URL as the group places this message under the summary posted
            // just above.
            builder.setGroup(this.sendbirdUrl);
        } else {
            builder.setAutoCancel(true);
        }
        intent.setAction("Content");
        // The request code comes from the alert id, so each alert keeps its own extras.
        builder.setContentIntent(Build.VERSION.SDK_INT >= 31 ? PendingIntent.getActivity(this, this.alertId.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getActivity(this, this.alertId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
        JSONArray actionArray = this.actions;
        if (actionArray != null) {
            int length = actionArray.length();
            // With more than three actions only two are shown, plus a "view more" action.
            boolean hasMoreActions = actionArray.length() > 3;
            if (hasMoreActions) {
                // For example, five actions show indices 0 and 1 and then the view-more button.
                // Exactly three actions show all three and no view-more button.
                length = 2;
            }
            for (int index = 0; index < length; index++) {
                // A malformed action is logged and skipped, and the remaining actions still get
                // buttons.
                try {
                    JSONObject action = this.actions.getJSONObject(index);
                    String identifier = action.getString("identifier");
                    // The button label is a translation key. If no translation exists, the key
                    // itself appears on the button.
                    String label = StringTranslator.translate(this, action.getString("btnLblTag"));
                    Intent actionIntent = new Intent(this, MainActivity.class);
                    actionIntent.setAction(identifier);
                    actionIntent.putExtra("ALERT_ID", this.alertId);
                    HashMap actionData = new HashMap();
                    actionData.put("ACTION", identifier);
                    actionData.put("ACTION_LABEL", label);
                    // When there is no action info, String.valueOf stores the text "null" instead
                    // of leaving the entry out.
                    actionData.put("ACTION_INFO", String.valueOf(this.actionInfo));
                    actionData.put("ALERT_ID", String.valueOf(this.alertId));
                    actionData.put("IS_DAREMINDER_NOTIFICATION", String.valueOf(this.isReminder));
                    actionIntent.putExtra("DATA", actionData);
                    PendingIntent actionPendingIntent = Build.VERSION.SDK_INT >= 31 ? PendingIntent.getActivity(this, this.alertId.hashCode(), actionIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getActivity(this, this.alertId.hashCode(), actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.addAction(new NotificationCompat.Action.Builder(0, label, actionPendingIntent).build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (hasMoreActions) {
                Intent viewMoreIntent = new Intent(this, MainActivity.class);
                viewMoreIntent.putExtra("ALERT_ID", this.alertId);
                viewMoreIntent.setAction("ViewMore");
                HashMap viewMoreData = new HashMap();
                viewMoreData.put("ACTION", "ViewMore");
                viewMoreData.put("TITLE", this.title);
                viewMoreData.put("MESSAGE", this.message);
                viewMoreData.put("ALERT_ID", String.valueOf(this.alertId));
                viewMoreData.put("UNREAD_COUNT", String.valueOf(this.unreadCount));
                JSONArray allActions = this.actions;
                if (allActions != null) {
                    // The full sorted list goes into the data, not just the actions that were
                    // hidden.
                    viewMoreData.put("ACTIONS", allActions.toString());
                }
                JSONObject info = this.actionInfo;
                if (info != null) {
                    viewMoreData.put("ACTION_INFO", info.toString());
                }
                viewMoreIntent.putExtra("DATA", viewMoreData);
                PendingIntent viewMorePendingIntent = Build.VERSION.SDK_INT >= 31 ? PendingIntent.getActivity(this, this.alertId.hashCode(), viewMoreIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getActivity(this, this.alertId.hashCode(), viewMoreIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // The label comes from the VIEW_MORE_TAG translation key, or is that key itself
                // when untranslated.
                builder.addAction(new NotificationCompat.Action.Builder(0, StringTranslator.translate(this, "VIEW_MORE_TAG"), viewMorePendingIntent).build());
            }
        }
        // A non-numeric alert id makes parseInt throw; the catch in onMessageReceived then drops the
        // notification.
        String id = this.alertId;
        if (id != null && !id.trim().isEmpty()) {
            notificationId = Integer.parseInt(this.alertId);
        } else {
            notificationId = 0;
        }
        // Posting replaces any visible notification that has the same id.
        this.notificationManager.notify(notificationId, builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // The same service instance may handle later messages, so every field is cleared first.
        // Otherwise values from an earlier message would carry into this one.
        this.isReminder = false;
        this.isSendbird = false;
        this.isTask = false;
        this.fullMessageId = "";
        this.alertId = "";
        this.title = "";
        this.body = "";
        // sendbirdUrl starts as null here, unlike its "" field initializer. The isSendbird branch
        // in showNotification checks for null.
        this.sendbirdUrl = null;
        this.channelName = null;
        this.channelId = "";
        this.androidChannelId = "";
        this.soundName = "";
        this.message = "";
        this.unreadCount = -1;
        this.actions = null;
        this.actionInfo = null;
        try {
            Map data = remoteMessage.getData();
            Log.d(TAG, "onMessageReceived: " + data);
            // An empty data map skips both parsers. A notification block below can still set the
            // title and body, but alertId stays empty, so the message is dropped.
            if (data.size() > 0) {
                if (data.containsKey("sendbird")) {
                    String sendbirdPayload = (String) data.get("sendbird");
                    // A key that is present but null ends processing with no notification at all.
                    if (sendbirdPayload == null) {
                        return;
                    }
                    JSONObject payload = new JSONObject(sendbirdPayload);
                    if (payload.has("channel")) {
                        // These casts throw if the JSON holds other types. The outer catch then
                        // logs the error and drops the message.
                        JSONObject channel = (JSONObject) payload.get("channel");
                        this.sendbirdUrl = (String) channel.get("channel_url");
                        this.channelName = (String) channel.get("name");
                    }
                    if (payload.has("message_id")) {
                        // message_id is read as a long, so an id that is not numeric throws and
                        // the message is dropped.
                        this.alertId = Long.toString(payload.getLong("message_id"));
                        this.fullMessageId = this.alertId;
                        // Only the last four digits are kept as the notification id.
                        if (this.alertId.length() > 4) {
                            // For example 1234567890 becomes "7890"; ids ending in the same four
                            // digits share a notification id.
                            this.alertId = this.alertId.substring(this.alertId.length() - 4);
                        }
                    }
                    if (payload.has("sender")) {
                        this.title = (String) ((JSONObject) payload.get("sender")).get("name");
                    }
                    if (payload.has("unread_message_count")) {
                        this.unreadCount = payload.getInt("unread_message_count");
                    }
                    if (payload.has("message")) {
                        this.body = (String) payload.get("message");
                    }
                    this.isSendbird = true;
                    this.isReminder = false;
                } else {
                    // Alert payloads carry each field as a flat string in the data map. Absent
                    // keys keep their reset values.
                    if (data.containsKey("AlertId")) {
                        this.alertId = (String) data.get("AlertId");
                    }
                    if (data.containsKey("IsTask")) {
                        if (((String) data.get("IsTask")).equals("1")) {
                            this.isTask = true;
                        } else {
                            this.isTask = false;
                        }
                    }
                    if (data.containsKey("badge")) {
                        try {
                            String badge = (String) data.get("badge");
                            if (badge != null && !badge.trim().isEmpty()) {
                                // A badge that is not numeric is logged, and the count stays -1.
                                this.unreadCount = Integer.parseInt(badge);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (data.containsKey("title")) {
                        this.title = (String) data.get("title");
                    }
                    if (data.containsKey("body")) {
                        this.body = (String) data.get("body");
                    }
                    if (data.containsKey("channel_id")) {
                        this.channelId = (String) data.get("channel_id");
                    }
                    if (data.containsKey("android_channel_id")) {
                        this.androidChannelId = (String) data.get("android_channel_id");
                    }
                    if (data.containsKey("sound")) {
                        this.soundName = (String) data.get("sound");
                    }
                    if (data.containsKey("actions")) {
                        // Actions arrive as a JSON array string. The priority sort decides which
                        // two get buttons when more than three are sent.
                        JSONArray actionArray = new JSONArray((String) data.get("actions"));
                        if (actionArray.length() > 0) {
                            ArrayList<JSONObject> sortedActions = new ArrayList<>();
                            for (int index = 0; index < actionArray.length(); index++) {
                                sortedActions.add(actionArray.getJSONObject(index));
                            }
                            // Collections.sort is stable, so actions with equal or missing
                            // priorities keep the order they were sent in.
                            Collections.sort(sortedActions, (first, second) -> {
                                return compareByPriority(first, second);
                            });
                            JSONArray sortedArray = new JSONArray();
                            Iterator<JSONObject> iterator = sortedActions.iterator();
                            while (iterator.hasNext()) {
                                sortedArray.put(iterator.next());
                            }
                            this.actions = sortedArray;
                            // The sorted list is written back into the message's own data map.
                            data.put("actions", sortedArray.toString());
                        }
                    }
                    if (data.containsKey("actionInfo")) {
                        try {
                            String actionInfoJson = (String) data.get("actionInfo");
                            if (actionInfoJson != null && !actionInfoJson.isEmpty()) {
                                this.actionInfo = new JSONObject(actionInfoJson);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            // Without actionInfo, the whole data map is turned into the action
                            // info object. If that fails, the field stays null.
                            this.actionInfo = new JSONObject(data);
                        } catch (Exception ignored) {
                        }
                    }
                    this.isSendbird = false;
                }
            }
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            // A notification block overrides the title and body from either payload, and its
            // getters may return null.
            if (notification != null) {
                this.title = notification.getTitle();
                this.body = notification.getBody();
            }
            initRecentMessageIds();
            String id = this.alertId;
            // Chat messages are deduplicated by the full message id and alerts by AlertId, so the
            // four-digit cut does not merge distinct chat messages here.
            String recentKey = this.fullMessageId.isEmpty() ? this.alertId : this.fullMessageId;
            if (id == null || id.trim().isEmpty() || recentMessageIds.find(recentKey)) {
                return;
            }
            // The key is recorded before display, so a message that fails later in this method is
            // still treated as seen and is not shown on redelivery.
            recentMessageIds.add(recentKey);
            // A body holding a UTC timestamp is shown in local time.
            try {
                // The pattern must match the whole body, otherwise parse throws and the body stays
                // as sent. Output is month-first when Lib.isLanguageEN() is true, else day-first.
                DateTimeFormatter utcFormat = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");
                DateTimeFormatter displayFormat = Lib.isLanguageEN() ? DateTimeFormatter.ofPattern("MM/dd/uuuu h:mm a") : DateTimeFormatter.ofPattern("dd/MM/uuuu h:mm a");
                // The parsed time is read as UTC and converted to the device's zone. The "h:mm a"
                // part gives 12-hour time with an AM/PM marker.
                this.body = LocalDateTime.parse(this.body, utcFormat).atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault()).format(displayFormat);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String formattedBody = this.body;
            this.message = formattedBody;
            if (this.title != null && this.title.equals(formattedBody)) {
                // When the body equals the title, message becomes null, so the view-more data does
                // not repeat the same text.
                this.message = null;
            }
            Intent intent = new Intent("MSG_FCM_RECEIVE");
            // When sendBroadcast returns true the notification is only posted while the app state
            // is "Background"; when false it is always posted.
            if (LocalBroadcastManager.getInstance(this).sendBroadcast(intent)) {
                if (BaseApplication.Companion.getAppState().equals("Background")) {
                    showNotification();
                }
            } else {
                showNotification();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token) {
        // The new token is only passed to the superclass here and is not stored or sent.
        super.onNewToken(token);
    }

    public void initRecentMessageIds() {
        if (recentMessageIds == null) {
            // This is created once per process, and the same instance then serves every later
            // message.
            recentMessageIds = new CircularArray<>(100);
        }
    }
}
