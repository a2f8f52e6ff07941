// Stand-in for the obfuscated name k_2 of androidx.core.app.NotificationManagerCompat, as the Flutter host
// classes call it. The real class is final, so each member hands on to it.
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

public final class k_2 {
    private final NotificationManagerCompat manager;

    private k_2(NotificationManagerCompat manager) {
        this.manager = manager;
    }

    // from
    public static k_2 f(Context context) {
        return new k_2(NotificationManagerCompat.from(context));
    }

    // cancel
    public void b(int id) {
        manager.cancel(id);
    }

    // cancelAll
    public void d() {
        manager.cancelAll();
    }

    // createNotificationChannel
    public void e(NotificationChannel channel) {
        manager.createNotificationChannel(channel);
    }

    // notify
    public void h(int id, Notification notification) {
        manager.notify(id, notification);
    }
}
