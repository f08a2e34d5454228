package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** The reminders' notification channel (Android 8 and later). */
public final class ChannelHelper {
    public static final String CHANNEL_ID = "reminders";

    /** Nothing needs setting up before the channel is made; kept as the step that precedes it. */
    public static void prepare() {
    }

    public static NotificationChannel newChannel() {
        return new NotificationChannel(CHANNEL_ID, "Напоминания", NotificationManager.IMPORTANCE_HIGH);
    }

    public static Notification.Builder newBuilder(Context c) {
        return new Notification.Builder(c, CHANNEL_ID);
    }
}
