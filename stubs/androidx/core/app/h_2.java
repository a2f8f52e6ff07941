// Stand-in for the obfuscated name h_2 of androidx.core.app.NotificationCompat and the nested classes the
// Flutter host classes call: e_2 = NotificationCompat.Builder, f_2 = NotificationCompat.InboxStyle (both
// subclass the real class), a_2.a_3 = NotificationCompat.Action.Builder (final, so held inside).
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class h_2 extends NotificationCompat {
    public static class e_2 extends NotificationCompat.Builder {
        public e_2(Context context, String channelId) {
            super(context, channelId);
        }

        // addAction
        public e_2 b(NotificationCompat.Action action) {
            addAction(action);
            return this;
        }

        // build
        public Notification c() {
            return build();
        }

        // setAutoCancel
        public e_2 f(boolean autoCancel) {
            setAutoCancel(autoCancel);
            return this;
        }

        // setBadgeIconType
        public e_2 g(int icon) {
            setBadgeIconType(icon);
            return this;
        }

        // setColor
        public e_2 i(int argb) {
            setColor(argb);
            return this;
        }

        // setContentIntent
        public e_2 j(PendingIntent intent) {
            setContentIntent(intent);
            return this;
        }

        // setContentText
        public e_2 k(CharSequence text) {
            setContentText(text);
            return this;
        }

        // setContentTitle
        public e_2 l(CharSequence title) {
            setContentTitle(title);
            return this;
        }

        // setGroup
        public e_2 p(String groupKey) {
            setGroup(groupKey);
            return this;
        }

        // setGroupSummary
        public e_2 q(boolean isGroupSummary) {
            setGroupSummary(isGroupSummary);
            return this;
        }

        // setLargeIcon
        public e_2 r(Bitmap icon) {
            setLargeIcon(icon);
            return this;
        }

        // setNumber
        public e_2 u(int number) {
            setNumber(number);
            return this;
        }

        // setPriority
        public e_2 v(int priority) {
            setPriority(priority);
            return this;
        }

        // setSmallIcon
        public e_2 x(int icon) {
            setSmallIcon(icon);
            return this;
        }

        // setStyle
        public e_2 z(NotificationCompat.Style style) {
            setStyle(style);
            return this;
        }
    }

    public static class f_2 extends NotificationCompat.InboxStyle {
        // setSummaryText
        public f_2 h(CharSequence summaryText) {
            setSummaryText(summaryText);
            return this;
        }
    }

    // Holds the Action builder only, as a_2.a_3.
    public static final class a_2 {
        private a_2() {
        }

        public static final class a_3 {
            private final NotificationCompat.Action.Builder builder;

            public a_3(int icon, CharSequence title, PendingIntent intent) {
                builder = new NotificationCompat.Action.Builder(icon, title, intent);
            }

            // build
            public NotificationCompat.Action a() {
                return builder.build();
            }
        }
    }
}
