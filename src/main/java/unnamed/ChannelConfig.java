/*
 * Sets a reminder channel's description, the default notification sound played with event usage,
 * and vibration. Android fixes these settings once a channel is created, so this must run first.
 */
package unnamed;

import android.app.NotificationChannel;
import android.media.AudioAttributes;
import android.provider.Settings;

public final class ChannelConfig {
    /** A reminder rings with the default notification sound and vibrates. */
    public static void apply(NotificationChannel channel) {
        channel.setDescription("Напоминания Домового");
        channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build());
        channel.enableVibration(true);
    }
}
